/*
 * Robolectric tests of the splash screen's start-up: it asks for storage permission and opens
 * login only once that is granted, and it skips the request when the permission is already held.
 * Cancelling the Play Services dialog closes the app.
 */
package br.com.solrivan.projeto360.v2;

import android.Manifest;
import android.app.Dialog;

import br.com.solrivan.projeto360.v2.activities.LoginActivity;
import br.com.solrivan.projeto360.v2.activities.SplashScreenActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTest {

    @Test
    public void withoutStoredUserOpensLoginOnceStorageIsGranted() throws Exception {
        SplashScreenActivity splash = splash();
        // A result of -1, the denied value, must not move on to any screen; grant then answers the
        // same request with the permission granted.
        splash.onRequestPermissionsResult(1, new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, new int[]{-1});
        assertNull(next(splash));

        grant(splash);
        assertTrue(next(splash) instanceof LoginActivity);
    }

    @Test
    public void withStorageAlreadyGrantedOpensLoginWithoutAskingAgain() throws Exception {
        // The permission is granted on the application before the splash is built, so the activity
        // finds it already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        SplashScreenActivity splash = splash();
        assertNull(shadowOf(splash).getLastRequestedPermission());
        assertTrue(next(splash) instanceof LoginActivity);
    }

    @Test
    public void cancellingThePlayServicesDialogClosesTheApp() {
        SplashScreenActivity splash = splash();
        // The Play Services dialog is already showing once the splash is set up.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        dialog.cancel();
        idle();
        assertTrue(splash.isFinishing());
    }
}
