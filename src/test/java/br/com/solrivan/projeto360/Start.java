/*
 * Drives the app through Robolectric from the splash onward and prints each screen it reaches. It
 * grants the storage permission by calling the result callback directly. It then repeatedly drains
 * the main looper and builds whatever activity the current one started, so it follows the app's
 * own navigation chain.
 */
package br.com.solrivan.projeto360;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import br.com.solrivan.projeto360.v2.activities.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android does, under Robolectric: the splash, the storage permission granted as
 * a user would, then each screen the app opens, printed with its title. It asserts nothing.
 * Run: mvn test -Dtest=Start (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // setup runs create, start and resume, as the system would when showing the activity.
        Activity activity = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        print(activity);
        ((SplashScreenActivity) activity).onRequestPermissionsResult(1,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Bounded to 100 rounds, so with 50 ms sleeps it waits at most about 5 seconds in total
        // when nothing new opens.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            // Intents without an explicit component, such as ones meant for other apps, are
            // skipped, and so are rounds where nothing was started, to leave time for background
            // work.
            if (next == null || next.getComponent() == null) {
                Thread.sleep(50);
                continue;
            }
            // The new screen becomes current, so the next round looks at what it starts.
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            print(activity);
        }
    }

    private static void print(Activity activity) {
        System.out.println("screen: " + activity.getClass().getSimpleName() + " - " + activity.getTitle());
    }
}
