/*
 * Drives the app end to end under Robolectric against a local backend that each test starts in
 * setUp and stops in tearDown. The tests cover splash routing, login refusals, first-password
 * setup, password recovery by mailed code, the drawer's screens and logout, screens opened from
 * push messages, and the push token. Screens are reached through TestApp's launch, loginAs, start
 * and nextStarted, and filled through its type and openDrawerItem. Results are read from the
 * fragment held in R.id.container, from Robolectric shadows for toasts, dialogs, notifications and
 * started intents, from SharedPreferencesHelper, and from the ActiveAndroid User table.
 */
package com.syvinix.katoen;

import static com.syvinix.katoen.TestApp.idleFor;
import static com.syvinix.katoen.TestApp.launch;
import static com.syvinix.katoen.TestApp.loginAs;
import static com.syvinix.katoen.TestApp.nextStarted;
import static com.syvinix.katoen.TestApp.openDrawerItem;
import static com.syvinix.katoen.TestApp.start;
import static com.syvinix.katoen.TestApp.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.google.firebase.messaging.RemoteMessage;
import com.syvinix.katoen.about.About;
import com.syvinix.katoen.calendar.CalendarFragment;
import com.syvinix.katoen.encuestas.EncuestasFragment;
import com.syvinix.katoen.firebase.MyFirebaseMessagingService;
import com.syvinix.katoen.incidencias.IncidenciasFragment;
import com.syvinix.katoen.login.ChangePassword;
import com.syvinix.katoen.login.Login;
import com.syvinix.katoen.login.RestoreCode;
import com.syvinix.katoen.models.User;
import com.syvinix.katoen.notificaciones.NotificacionesFragment;
import com.syvinix.katoen.utils.SharedPreferencesHelper;

import java.util.List;

import backend.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * The Robolectric application, used to read stored preferences and to build intents and system
     * services outside any screen.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set anew in each setUp; tests read its data, such as issued restore codes and received push
     * tokens, to check what the app sent.
     */
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        // A new backend before each test gives the app's requests a server to reach, and its data
        // can be inspected afterwards.
        backend = TestBackend.start();
    }

    @After
    public void tearDown() {
        // JUnit runs this even after a failed test, so no server started by a test outlives it.
        backend.stop();
    }

    /**
     * Returns the fragment now committed in the main screen's container, or null before any has
     * been; the tests tell which screen is showing by its class.
     */
    private static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void splashRoutesByTheStoredUser() throws Exception {
        // With no stored user the splash opens Login; once loginAs has stored one, the second
        // launch at the end goes straight to MainActivity, so routing follows the stored user.
        assertTrue(launch() instanceof Login);
        MainActivity main = (MainActivity) loginAs("client@example.test", "client123");
        // A client's first screen after login is the complaints list.
        assertTrue(shown(main) instanceof IncidenciasFragment);
        assertTrue(launch() instanceof MainActivity);
    }

    @Test
    public void loginRefusesAnEmptyFieldAndAWrongPassword() throws Exception {
        // Only the email is typed, so the first click meets an empty password and is refused at
        // once by toast, with no idling needed.
        Activity login = launch();
        type(login, R.id.input_email, "staff@example.test");
        login.findViewById(R.id.button_login).performClick();
        assertEquals(login.getString(R.string.login_error_empty), ShadowToast.getTextOfLatestToast());
        type(login, R.id.input_password, "wrong");
        login.findViewById(R.id.button_login).performClick();
        // The wrong password needs a round trip to the backend, so the test idles until the
        // refusal toast appears instead of asserting straight away.
        TestBackend.idleUntil(() -> "Usuario o contraseña incorrectos".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Usuario o contraseña incorrectos", ShadowToast.getTextOfLatestToast());
        // A refused login starts no activity and leaves no User row stored.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(new Select().from(User.class).executeSingle());
    }

    @Test
    public void clientGetsThreeDrawerItemsAndStaffSix() throws Exception {
        MainActivity client = (MainActivity) loginAs("client@example.test", "client123");
        // A client's drawer has three entries, so position 2 is the last one, logout; confirming
        // its dialog sends the app to the splash.
        assertEquals(3, ((RecyclerView) client.findViewById(R.id.recycler_drawer)).getAdapter().getItemCount());
        // Login keeps the token the backend returned in shared preferences.
        assertEquals("token-client", SharedPreferencesHelper.getToken(context));
        openDrawerItem(client, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(SplashScreen.class.getName(), nextStarted(client).getComponent().getClassName());
        // After the client has logged out, logging in as staff gives six drawer entries.
        MainActivity staff = (MainActivity) loginAs("staff@example.test", "staff123");
        assertEquals(6, ((RecyclerView) staff.findViewById(R.id.recycler_drawer)).getAdapter().getItemCount());
    }

    @Test
    public void firstPasswordIsSetBeforeGoingIn() throws Exception {
        // A user who must set a first password is routed to ChangePassword instead of
        // MainActivity.
        Activity change = loginAs("new@example.test", "first123");
        assertTrue(change instanceof ChangePassword);
        type(change, R.id.input_new_password, "mine456");
        type(change, R.id.input_repeat_password, "mine457");
        change.findViewById(R.id.button_change_password).performClick();
        // Repeats that differ by one character are refused by toast at once, with no idling
        // needed.
        assertEquals(change.getString(R.string.change_password_error_different), ShadowToast.getTextOfLatestToast());
        type(change, R.id.input_repeat_password, "mine456");
        change.findViewById(R.id.button_change_password).performClick();
        // Once both fields match, the screen that follows is MainActivity.
        assertTrue(start(nextStarted(change)) instanceof MainActivity);
        User stored = new Select().from(User.class).executeSingle();
        // The stored user no longer needs a password reset, which is why the next launch skips
        // ChangePassword and opens MainActivity.
        assertFalse(stored.needResetPasswordNumber());
        assertTrue(launch() instanceof MainActivity);
    }

    @Test
    public void forgottenPasswordIsRestoredWithTheMailedCode() throws Exception {
        Activity login = launch();
        type(login, R.id.input_email, "staff@example.test");
        login.findViewById(R.id.forgot_password).performClick();
        Intent toCode = nextStarted(login);
        // The email typed on Login reaches RestoreCode in the EXTRA_RESTORE_CODE_MAIL extra.
        assertEquals("staff@example.test", toCode.getStringExtra("EXTRA_RESTORE_CODE_MAIL"));
        RestoreCode restore = start(toCode);
        type(restore, R.id.input_code, "123");
        restore.findViewById(R.id.buttonRestoreCode).performClick();
        // "123" is refused at once with error_wrong_code; no idling precedes the assertion.
        assertEquals(restore.getString(R.string.error_wrong_code), ShadowToast.getTextOfLatestToast());
        String code = backend.getData().getRestoreCode("staff@example.test");
        // Types a six-digit code sure to differ from the issued one: 111111 if the backend issued
        // 000000, else 000000.
        type(restore, R.id.input_code, "000000".equals(code) ? "111111" : "000000");
        restore.findViewById(R.id.buttonRestoreCode).performClick();
        // A well-formed but wrong code takes a round trip and ends with error_invalid_code; the
        // screen must take touches again afterwards.
        TestBackend.idleUntil(() -> restore.getString(R.string.error_invalid_code).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(restore.getString(R.string.error_invalid_code), ShadowToast.getTextOfLatestToast());
        assertTrue(touchable(restore));
        // The issued code, read back from the backend, opens ChangePassword; the new password then
        // leads back to Login and works for the next login.
        type(restore, R.id.input_code, backend.getData().getRestoreCode("staff@example.test"));
        restore.findViewById(R.id.buttonRestoreCode).performClick();
        ChangePassword change = start(nextStarted(restore));
        type(change, R.id.input_new_password, "again789");
        type(change, R.id.input_repeat_password, "again789");
        change.findViewById(R.id.button_change_password).performClick();
        assertTrue(start(nextStarted(change)) instanceof Login);
        assertTrue(loginAs("staff@example.test", "again789") instanceof MainActivity);
    }

    /**
     * True when FLAG_NOT_TOUCHABLE is clear in the window's attributes; the tests use it to check
     * that a screen accepts touches again once a request has ended.
     */
    private static boolean touchable(Activity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0;
    }

    @Test
    public void refusedUserTypeStillBuildsTheMainScreen() throws Exception {
        loginAs("client@example.test", "client123");
        User user = new Select().from(User.class).executeSingle();
        // A stored user with no type and a token the backend does not know make MainActivity's own
        // requests refuse the user.
        user.setType(null);
        user.save();
        SharedPreferencesHelper.saveToken(context, "stale-token");
        MainActivity main = start(new Intent(context, MainActivity.class));
        // The container fills only after some idling, so the test waits for any fragment before
        // checking its class.
        TestBackend.idleUntil(() -> shown(main) != null);
        assertTrue(shown(main) instanceof IncidenciasFragment);
        // Even so the screen is built with six drawer entries, the same count as staff, and its
        // window stays touchable.
        assertEquals(6, ((RecyclerView) main.findViewById(R.id.recycler_drawer)).getAdapter().getItemCount());
        assertTrue(touchable(main));
    }

    @Test
    public void drawerOpensEveryScreenAndLogoutReturnsToLogin() throws Exception {
        MainActivity main = (MainActivity) loginAs("staff@example.test", "staff123");
        // Staff drawer positions: 0 complaints, 1 polls, 2 calendar, 3 news, 4 about, 5 logout.
        openDrawerItem(main, 1);
        assertTrue(shown(main) instanceof EncuestasFragment);
        openDrawerItem(main, 2);
        assertTrue(shown(main) instanceof CalendarFragment);
        openDrawerItem(main, 3);
        assertTrue(shown(main) instanceof NotificacionesFragment);
        openDrawerItem(main, 4);
        assertTrue(shown(main) instanceof About);
        WebView info = main.findViewById(R.id.info_wv);
        // About fills its WebView through loadDataWithBaseURL, and the shadow keeps the last data
        // passed, so the heading can be checked without rendering.
        assertTrue(shadowOf(info).getLastLoadDataWithBaseURL().data.contains("<h1>Información</h1>"));
        openDrawerItem(main, 0);
        assertTrue(shown(main) instanceof IncidenciasFragment);
        openDrawerItem(main, 5);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles so the work left behind by logout runs before the started intent is read.
        idleFor(100);
        Intent splash = shadowOf(main).getNextStartedActivity();
        assertEquals(SplashScreen.class.getName(), splash.getComponent().getClassName());
        // Logout clears the token and deletes the stored User.
        assertEquals("", SharedPreferencesHelper.getToken(context));
        assertNull(new Select().from(User.class).executeSingle());
    }

    /**
     * Clears earlier notifications, feeds the messaging service a data message of the given type
     * with a title and a body, and returns the first notification then posted, or null if none
     * was. Cancelling first makes get(0) the one this call produced and not one left over from an
     * earlier push.
     */
    private Notification push(String type) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        service.onMessageReceived(new RemoteMessage.Builder("app@fcm").addData("type", type)
                .addData("title", "Aviso").addData("msg", "Mensaje").build());
        List<Notification> all = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        return all.isEmpty() ? null : all.get(0);
    }

    @Test
    public void pushOpensItsScreenOnlyWithASession() throws Exception {
        // With no logged-in user, a push of type 2 posts no notification.
        assertNull(push("2"));
        loginAs("staff@example.test", "staff123");
        // Push types 1 to 4 map in order to these screens, so screens[type - 1] picks the expected
        // one; for example, type 2 gives NotificacionesFragment.
        Class<?>[] screens = {IncidenciasFragment.class, NotificacionesFragment.class, EncuestasFragment.class, CalendarFragment.class};
        MainActivity main = null;
        for (int type = 1; type <= 4; type++) {
            Notification notification = push(String.valueOf(type));
            // The notification's content intent carries the type in EXTRA_SHOW_FRAGMENT, and
            // starting it opens MainActivity on that screen.
            Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
            assertEquals(type, intent.getIntExtra("EXTRA_SHOW_FRAGMENT", 0));
            main = start(intent);
            assertTrue(screens[type - 1].isInstance(shown(main)));
        }
        // The drawer still switches screens on an activity that a push opened.
        openDrawerItem(main, 3);
        assertTrue(shown(main) instanceof NotificacionesFragment);

        // Extras without a screen open none, on resume as at the start.
        Intent launch = new Intent(context, MainActivity.class).putExtra("from", "launcher");
        // This launch carries an extra but no EXTRA_SHOW_FRAGMENT, so it must open the default
        // complaints list.
        ActivityController<MainActivity> plain = Robolectric.buildActivity(MainActivity.class, launch).setup();
        TestBackend.settle(300);
        // A recreated screen keeps its one drawer, screen and back stack entry.
        Bundle state = new Bundle();
        // Saves state through pause, stop and destroy, then builds a new activity from that
        // bundle; a further pause and resume must not add a second drawer, screen or back-stack
        // entry.
        plain.pause().saveInstanceState(state).stop().destroy();
        plain = Robolectric.buildActivity(MainActivity.class, launch).setup(state);
        idleFor(100);
        plain.pause().resume();
        idleFor(100);
        FragmentManager fragments = plain.get().getSupportFragmentManager();
        assertEquals(1, fragments.getBackStackEntryCount());
        // Two fragments: the drawer and the shown screen.
        assertEquals(2, fragments.getFragments().size());
        assertTrue(shown(plain.get()) instanceof IncidenciasFragment);
    }

    @Test
    public void newPushTokenIsStoredUnsentThenSentOnce() throws Exception {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // A token arriving before any login is stored and marked as not yet sent.
        service.onNewToken("device-token-1");
        assertEquals("device-token-1", SharedPreferencesHelper.getRegistrationID(context));
        assertFalse(SharedPreferencesHelper.isRegistrationIDSended(context));
        loginAs("client@example.test", "client123");
        // Login then sends it; the backend records it under id 1, and the sent flag turns true.
        assertEquals("device-token-1", backend.getData().getPushToken(1));
        assertTrue(SharedPreferencesHelper.isRegistrationIDSended(context));
    }
}
