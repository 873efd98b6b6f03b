package br.com.solrivan.projeto360.v2;

import android.app.Dialog;

import br.com.solrivan.projeto360.v2.activities.LoginActivity;
import br.com.solrivan.projeto360.v2.activities.SplashScreenActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTest {

    @Test
    public void withoutStoredUserOpensLoginOnceStorageIsGranted() throws Exception {
        SplashScreenActivity splash = splash();
        splash.onRequestPermissionsResult(1, new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, new int[]{-1});
        assertNull(next(splash));

        grant(splash);
        assertTrue(next(splash) instanceof LoginActivity);
    }

    @Test
    public void cancellingThePlayServicesDialogClosesTheApp() {
        SplashScreenActivity splash = splash();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        dialog.cancel();
        idle();
        assertTrue(splash.isFinishing());
    }
}
