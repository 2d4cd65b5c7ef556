package com.syvinix.katoen;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;

/** Runs the app as the launcher starts it, following each screen to the next. */
public final class TestApp {

    private TestApp() {
    }

    /** Moves the clock frame by frame, so that each frame's work runs before the next. */
    public static void idleFor(long millis) {
        for (long i = 0; i < millis; i += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    /** The activity the given one started, waiting for a server answer if need be. */
    public static Intent nextStarted(Activity from) throws InterruptedException {
        Intent[] next = new Intent[1];
        // Intents for the host (such as the permission request) are passed over.
        TestBackend.idleUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null
                && next[0].getComponent() != null);
        assertNotNull("no screen was started", next[0]);
        return next[0];
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) throws Exception {
        // Frames come only as the clock moves, as on a device: the host's default of moving the
        // clock for every frame would spin the complaint button's endless pulse within one idle.
        ShadowChoreographer.setPaused(true);
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        TestBackend.settle(600);
        return activity;
    }

    /** Starts SplashScreen and follows it after its delay to the screen it routes to. */
    public static Activity launch() throws Exception {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        idleFor(2100);
        return start(nextStarted(splash));
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Logs in from the launcher and follows to the screen that login opens. */
    public static Activity loginAs(String email, String password) throws Exception {
        Activity login = launch();
        type(login, R.id.input_email, email);
        type(login, R.id.input_password, password);
        login.findViewById(R.id.button_login).performClick();
        return start(nextStarted(login));
    }

    /**
     * Opens the drawer, taps its item at position, and closes the drawer. The host draws no
     * frames, so the drawer's slide, which runs from its drawing, is done without animation.
     */
    public static void openDrawerItem(MainActivity activity, int position) {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        idleFor(100);
        RecyclerView items = activity.findViewById(R.id.recycler_drawer);
        items.findViewHolderForAdapterPosition(position).itemView.performClick();
        drawer.closeDrawer(GravityCompat.START, false);
        idleFor(500);
    }
}
