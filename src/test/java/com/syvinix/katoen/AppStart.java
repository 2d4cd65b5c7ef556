package com.syvinix.katoen;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as the launcher does, SplashScreen under Robolectric as the host, against the
 * backend stand-in already running (see README), and prints the screen it routes to. With
 * -Dkatoen.email and -Dkatoen.password it then logs in and prints the screen that follows, or
 * Login's message when it opens none.
 * Not one of the tests: run it by name.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Activity screen = TestApp.launch();
        System.out.println("Routed to: " + screen.getClass().getSimpleName());
        String email = System.getProperty("katoen.email");
        if (email != null) {
            try {
                screen = TestApp.loginAs(email, System.getProperty("katoen.password", ""));
            } catch (AssertionError noScreen) {
                // A refused login opens no screen; Login's toast tells why.
                System.out.println("Login opened no screen: " + ShadowToast.getTextOfLatestToast());
                return;
            }
            System.out.println("After login: " + screen.getClass().getSimpleName());
        }
    }
}
