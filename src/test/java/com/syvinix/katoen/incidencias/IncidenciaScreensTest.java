/*
 * Drives the complaint screens (creating, detail, completing, editing and the media gallery) under
 * Robolectric against the local backend, then checks the views, the server's answers and the local
 * database. setUp starts the backend, empties FileProvider's static cache, and logs in through the
 * app's normal start. It then waits until the local tables hold six complaints for
 * getAllIncidencias(1) and the business unit with id 2. The helpers act as the host: they answer
 * camera and gallery intents with JPEG files, run VideoActivity with a written capture file, and
 * recreate a screen while its camera is open. After a screen sends, the tests fetch the server's
 * complaint list through WSConnect.getComplaints and compare fields.
 */
package com.syvinix.katoen.incidencias;

import static com.syvinix.katoen.TestBackend.await;
import static com.syvinix.katoen.TestBackend.failInto;
import static com.syvinix.katoen.TestBackend.idleUntil;
import static com.syvinix.katoen.TestBackend.into;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.syvinix.katoen.R;
import com.syvinix.katoen.TestBackend;
import com.syvinix.katoen.models.BusinessUnit;
import com.syvinix.katoen.models.DatabaseHelper;
import com.syvinix.katoen.models.Incidencia;
import com.syvinix.katoen.utils.LocationHelper;
import com.syvinix.katoen.utils.ZoomableImageGallery;
import com.syvinix.katoen.utils.ZoomableViewPager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import backend.Backend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IncidenciaScreensTest {

    /**
     * Application context, so helpers can reach the cache folder, the content resolver and the
     * backend calls before any screen exists.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A new backend is started for every test in setUp and stopped in tearDown.
     */
    private Backend backend;

    /** Logs in from the app's start; its complaints screen stores the reference data and complaints. */
    @Before
    public void setUp() throws Exception {
        // TestBackend.start also points WSCall.BASE_URL_PROPERTY at this backend, so it must run
        // before the login or any request.
        backend = TestBackend.start();
        // FileProvider keeps each authority's folders in a static map, which here outlives a
        // test and its data folder.
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        // sCache is private, and it is read with get(null) below because the field is static.
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        // The screen that login opens stores the reference data and complaints; the wait below
        // depends on that loading.
        com.syvinix.katoen.TestApp.loginAs("staff@example.test", "staff123");
        // idleUntil gives up after about ten seconds without failing, so missing seed data shows
        // up as a failure in the test itself rather than here.
        idleUntil(() -> DatabaseHelper.getAllIncidencias(1).size() == 6
                && new Select().from(BusinessUnit.class).where("idUnit = ?", 2).executeSingle() != null);
    }

    @After
    public void tearDown() {
        // Without this, each test would leave its backend running alongside the next test's.
        backend.stop();
    }

    /**
     * Fetches the whole list and scans it for the id, returning null if no entry matches. On a
     * Volley error, failInto stores an object with only a "volley" key, so getJSONArray("result")
     * throws and the test fails with that text.
     */
    private JSONObject serverComplaint(int id) throws Exception {
        AtomicReference<JSONObject> answer = new AtomicReference<>();
        com.syvinix.katoen.requests.WSConnect.getComplaints(context, into(answer), failInto(answer));
        JSONArray result = await(answer).getJSONArray("result");
        for (int i = 0; i < result.length(); i++) {
            if (result.getJSONObject(i).getInt("id") == id) return result.getJSONObject(i);
        }
        return null;
    }

    /**
     * 100 ms in 16 ms frames runs seven frames (at 0, 16, … 96), about 112 ms of clock.
     */
    private static void idle() {
        com.syvinix.katoen.TestApp.idleFor(100);
    }

    /**
     * Writes a 40×30 JPEG at quality 90 into the cache folder and returns its file Uri, which
     * addMedia hands back as a gallery pick.
     */
    private Uri jpegFile(String name) throws Exception {
        File file = new File(context.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }

    /** Taps a media slot, picks the source, and answers the started activity as the host would. */
    private void addMedia(Activity activity, int slot, int dialogButton, Uri galleryImage) throws Exception {
        activity.findViewById(slot).performClick();
        // The source chooser is the latest dialog. In these tests BUTTON_POSITIVE goes with the
        // camera path, BUTTON_NEUTRAL with a gallery image and BUTTON_NEGATIVE with video.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(dialogButton).performClick();
        idle();
        // The started intent is kept because receiveResult matches it to the request code the
        // screen used.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent data = null;
        // A gallery answer carries the picked Uri as its data; a camera answer carries no data,
        // and the photo must already be in the EXTRA_OUTPUT Uri that the screen chose.
        if (galleryImage != null) {
            data = new Intent().setData(galleryImage);
        } else {
            Uri output = started.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            try (OutputStream out = context.getContentResolver().openOutputStream(output)) {
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        // Delivers RESULT_OK to the screen's onActivityResult; the idle that follows lets the
        // screen load the file into its slot.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, data);
        idle();
    }

    /**
     * Opens the camera from a slot, recreates the screen as the host may while the camera is open,
     * and answers the new screen with the photo.
     */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T cameraAcrossRecreation(ActivityController<T> controller, int slot) throws Exception {
        controller.get().findViewById(slot).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The camera intent is read from the old instance, because it holds the output Uri that
        // the new instance must find filled.
        Intent camera = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        Bundle state = new Bundle();
        // Follows the host's order when it kills a screen in the background: pause, save state,
        // stop, destroy. Later asserts expect both the earlier media and the photo to be sent, so
        // the screen has to carry them through this bundle.
        controller.pause().saveInstanceState(state).stop().destroy();
        // setup(state) passes the saved bundle to the new instance, which is built with the same
        // class and intent.
        T activity = Robolectric.buildActivity((Class<T>) controller.get().getClass(), controller.getIntent()).setup(state).get();
        // The photo is written only after recreation, to the Uri chosen before it, as a camera
        // that outlived the screen would do.
        try (OutputStream out = context.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result reaches the new instance, not the destroyed one.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        idle();
        return activity;
    }

    /**
     * Matches items by their toString label. The idle after setSelection lets selection listeners
     * run, such as those that refill dependent spinners. An unknown name fails with that name.
     */
    private static void select(Spinner spinner, String name) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(name)) {
                spinner.setSelection(i);
                idle();
                return;
            }
        }
        throw new AssertionError(name);
    }

    /**
     * Labels in adapter order, so the list assertions also check the ordering.
     */
    private static List<String> items(Spinner spinner) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) names.add(spinner.getItemAtPosition(i).toString());
        return names;
    }

    /**
     * Waits up to ten seconds for the screen to finish. If it never does, the result-code assert
     * fails.
     */
    private void send(Activity activity) throws Exception {
        activity.findViewById(R.id.btn_send).performClick();
        idleUntil(() -> activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    /**
     * The position is pushed into the LocationHelper singleton before the screen is built, so the
     * screen already has it when it starts. At (39.45, -0.32) the first test expects "Terminal
     * Valencia" to be preselected. The other tests pass (0, 0) because the terminal does not
     * matter to them.
     */
    private ActivityController<CreateIncidencia> openCreate(double lat, double lon) {
        Location location = new Location("test");
        location.setLatitude(lat);
        location.setLongitude(lon);
        LocationHelper.getInstance(context).onLocationChanged(location);
        ActivityController<CreateIncidencia> controller = Robolectric.buildActivity(CreateIncidencia.class).setup();
        idle();
        return controller;
    }

    @Test
    public void normalComplaintWithCameraPhotoAndGalleryImageNearestTerminal() throws Exception {
        CreateIncidencia activity = openCreate(39.45, -0.32).get();
        Spinner terminal = activity.findViewById(R.id.spinnerTerminal);
        assertEquals("Terminal Valencia", terminal.getSelectedItem().toString());
        assertEquals(List.of("Muelle Norte", "Muelle Sur", "Oficinas"), items(activity.findViewById(R.id.spinnerZona)));
        assertEquals(List.of("Nave A", "Nave B"), items(activity.findViewById(R.id.deliveryPoint)));
        // Changing the terminal narrows the zones from three to two, which shows the zone list
        // depends on the selected terminal.
        select(terminal, "Terminal Tarragona");
        assertEquals(List.of("Muelle Sur", "Oficinas"), items(activity.findViewById(R.id.spinnerZona)));
        select(activity.findViewById(R.id.spinnerZona), "Oficinas");

        // With no description, sending only shows the description error toast; the screen stays
        // open for the rest of the test.
        activity.findViewById(R.id.btn_send).performClick();
        assertEquals(activity.getString(R.string.create_incidienca_error_descr), ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.description)).setText("Grieta en la pared");
        // The high-urgency button is what makes the server report urgent = 1 below.
        activity.findViewById(R.id.btn_high_urgency).performClick();
        // Slot 2 is filled before slot 1: each file keeps its own slot.
        addMedia(activity, R.id.mediaImage2, DialogInterface.BUTTON_NEUTRAL, jpegFile("gallery.jpg"));
        addMedia(activity, R.id.mediaImage1, DialogInterface.BUTTON_POSITIVE, null);
        addVideo(activity, R.id.mediaImage3);
        send(activity);

        // Read right after send, so index 0 of the newest-first list is the complaint this test
        // created.
        JSONObject created = latestComplaint();
        assertEquals("Grieta en la pared", created.getString("description"));
        // 2 and 4 are the server's ids for the terminal and zone selected above.
        assertEquals(2, created.getInt("terminal_id"));
        assertEquals(4, created.getInt("zone_id"));
        assertEquals(1, created.getInt("urgent"));
        assertEquals(1, created.getInt("actual_state"));
        // The only history entry at creation holds all the media. The video from slot 3 comes
        // third, so the order follows the slots and not the order of adding.
        JSONArray media = created.getJSONArray("states_history").getJSONObject(0).getJSONArray("media");
        assertEquals(3, media.length());
        assertTrue(media.getJSONObject(2).getString("url_media").endsWith(".mp4"));
    }

    /** Records a video through VideoActivity, the host's camera answering its capture. */
    private void addVideo(Activity activity, int slot) throws Exception {
        activity.findViewById(slot).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        Intent toVideo = shadowOf(activity).getNextStartedActivityForResult().intent;
        // VideoActivity starts the video capture itself during setup, so the capture intent can be
        // read at once.
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, toVideo).setup().get();
        Intent capture = shadowOf(video).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = context.getContentResolver().openOutputStream(output)) {
            // Any short byte sequence serves as the recorded file here.
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        }
        shadowOf(video).receiveResult(capture, Activity.RESULT_OK, null);
        // VideoActivity finishes as soon as the capture returns.
        assertTrue(video.isFinishing());
        // Relays VideoActivity's own result code and intent to the creating screen, as the host
        // does when a screen started for result finishes.
        shadowOf(activity).receiveResult(toVideo, shadowOf(video).getResultCode(), shadowOf(video).getResultIntent());
        idle();
    }

    /** The newest complaint as the server answers it (its list is newest first). */
    private JSONObject latestComplaint() throws Exception {
        AtomicReference<JSONObject> answer = new AtomicReference<>();
        com.syvinix.katoen.requests.WSConnect.getComplaints(context, into(answer), failInto(answer));
        // A failed request leaves no "result" array, so this throws instead of returning a wrong
        // complaint.
        return await(answer).getJSONArray("result").getJSONObject(0);
    }

    @Test
    public void createdComplaintKeepsItsMediaAcrossARecreationWithTheCameraOpen() throws Exception {
        ActivityController<CreateIncidencia> controller = openCreate(0, 0);
        // Slot 1 is filled from the gallery before the recreation, so the count of 2 below shows
        // that this media survived the saved state.
        addMedia(controller.get(), R.id.mediaImage1, DialogInterface.BUTTON_NEUTRAL, jpegFile("before.jpg"));
        CreateIncidencia activity = cameraAcrossRecreation(controller, R.id.mediaImage2);
        ((EditText) activity.findViewById(R.id.description)).setText("Farola fundida");
        send(activity);
        JSONObject created = latestComplaint();
        assertEquals("Farola fundida", created.getString("description"));
        assertEquals(2, created.getJSONArray("states_history").getJSONObject(0).getJSONArray("media").length());
    }

    @Test
    public void comprasNeedsAQuantityAndTiquetAPrice() throws Exception {
        CreateIncidencia activity = openCreate(0, 0).get();
        // Choosing "Compras" swaps the form: the items container appears and the zone spinner is
        // hidden.
        select(activity.findViewById(R.id.spinnerCategory), "Compras");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.compras_items_container).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.spinnerZona).getVisibility());
        ((EditText) activity.findViewById(R.id.description)).setText("Tóner");
        // Only the quantity error is shown at this point, so the description set above passes the
        // earlier check.
        activity.findViewById(R.id.btn_send).performClick();
        assertEquals(activity.getString(R.string.create_incidienca_error_quantity), ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.quantity)).setText("3");
        ((EditText) activity.findViewById(R.id.marca)).setText("HP");
        send(activity);
        JSONObject compras = latestComplaint();
        assertEquals(15, compras.getInt("category_id"));
        // The server puts a Compras complaint in state 5, while the normal complaint in the first
        // test starts in state 1.
        assertEquals(5, compras.getInt("actual_state"));
        assertEquals(3, compras.getInt("quantity"));
        assertEquals("HP", compras.getString("brand"));

        // A second create screen in the same test, with its own location set again.
        CreateIncidencia tiquet = openCreate(0, 0).get();
        select(tiquet.findViewById(R.id.spinnerCategory), "Tiquet");
        assertEquals(View.VISIBLE, tiquet.findViewById(R.id.tiquet_items_container).getVisibility());
        ((EditText) tiquet.findViewById(R.id.description)).setText("Taxi");
        tiquet.findViewById(R.id.btn_send).performClick();
        assertEquals(tiquet.getString(R.string.create_incidienca_error_price), ShadowToast.getTextOfLatestToast());
        ((EditText) tiquet.findViewById(R.id.price)).setText("1250");
        // The price field formats typed digits as cents: "1250" displays as "12,50", and the
        // server receives 12.5.
        assertEquals("12,50", ((EditText) tiquet.findViewById(R.id.price)).getText().toString());
        // "Administración" is expected to become business_unit_id 2, the unit that setUp waited to
        // find stored locally.
        select(tiquet.findViewById(R.id.businessUnit), "Administración");
        send(tiquet);
        JSONObject taxi = latestComplaint();
        assertEquals(18, taxi.getInt("category_id"));
        assertEquals(12.5, taxi.getDouble("price"), 0.001);
        assertEquals(2, taxi.getInt("business_unit_id"));
    }

    private IncidenciaDetail openDetail(int id) {
        // The complaint id goes in the "EXTRA_INCIDENCIA_ID" extra; the idle after setup lets the
        // screen fill its views.
        Intent intent = new Intent(context, IncidenciaDetail.class).putExtra("EXTRA_INCIDENCIA_ID", id);
        IncidenciaDetail activity = Robolectric.buildActivity(IncidenciaDetail.class, intent).setup().get();
        idle();
        return activity;
    }

    @Test
    public void detailShowsHeaderAndTimeline() throws Exception {
        IncidenciaDetail activity = openDetail(3);
        assertEquals("Puerta del muelle sur atascada", ((TextView) activity.findViewById(R.id.descriptionText)).getText().toString());
        assertEquals("Mantenimiento", ((TextView) activity.findViewById(R.id.categoryText)).getText().toString());
        // The creator line joins a fixed prefix with the creator's name from the seed data.
        assertEquals("Creada por Sergi Staff", ((TextView) activity.findViewById(R.id.creatorText)).getText().toString());
        LinearLayout states = activity.findViewById(R.id.statesLayout);
        assertTrue(states.getChildCount() > 0);
        List<String> texts = new ArrayList<>();
        collectTexts(states, texts);
        assertTrue(texts.toString(), texts.contains("Cambiado el motor de la puerta"));
        assertTrue(texts.toString(), texts.contains("Incidencia completada"));
        // Complaint 3 offers no action button, unlike complaints 1 and 2 in the next tests.
        assertEquals(View.GONE, activity.findViewById(R.id.action_button).getVisibility());
    }

    /**
     * Walks depth first, parent before children, and also collects any TextView subclass such as a
     * Button.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
                collectTexts(((android.view.ViewGroup) view).getChildAt(i), texts);
        }
    }

    @Test
    public void takingAComplaintAssignsItToMe() throws Exception {
        IncidenciaDetail activity = openDetail(1);
        View action = activity.findViewById(R.id.action_button);
        assertEquals(View.VISIBLE, action.getVisibility());
        action.performClick();
        // Waits for the success toast rather than for a screen change, because taking a complaint
        // keeps this screen open.
        idleUntil(() -> activity.getString(R.string.incidencia_asignada_msg).equals(ShadowToast.getTextOfLatestToast()));
        Incidencia local = new Select().from(Incidencia.class).where("idIncidencia = ?", 1).executeSingle();
        // The local row changes as well as the server: state 2 and assigned to this user. The
        // action button then offers resolving.
        assertEquals(2, local.getActualState());
        assertTrue(local.getAssignedToMySelf());
        assertEquals(2, serverComplaint(1).getInt("actual_state"));
        assertEquals(activity.getString(R.string.incidencia_action_resolver),
                ((TextView) activity.findViewById(R.id.text_action_button)).getText().toString());
    }

    @Test
    public void completingMyComplaintSendsTextAndPhoto() throws Exception {
        IncidenciaDetail detail = openDetail(2);
        // For complaint 2, the action opens CompleteIncidencia for a result instead of assigning.
        detail.findViewById(R.id.action_button).performClick();
        Intent started = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(CompleteIncidencia.class.getName(), started.getComponent().getClassName());
        ActivityController<CompleteIncidencia> controller = Robolectric.buildActivity(CompleteIncidencia.class, started).setup();
        ((EditText) controller.get().findViewById(R.id.descriptionText)).setText("Limpiado con sepiolita");
        addMedia(controller.get(), R.id.mediaImage1, DialogInterface.BUTTON_NEUTRAL, jpegFile("done.jpg"));
        CompleteIncidencia activity = cameraAcrossRecreation(controller, R.id.mediaImage2);
        // This screen sends through a menu item, so send() with btn_send cannot be used here.
        shadowOf(activity).clickMenuItem(R.id.send_advice);
        idleUntil(() -> activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        JSONObject server = serverComplaint(2);
        assertEquals(3, server.getInt("actual_state"));
        // Entry 0 of the history is the completion just sent, carrying its text and both media:
        // the gallery image and the camera photo taken across the recreation.
        JSONObject last = server.getJSONArray("states_history").getJSONObject(0);
        assertEquals("Limpiado con sepiolita", last.getString("description"));
        assertEquals(2, last.getJSONArray("media").length());
        Incidencia local = new Select().from(Incidencia.class).where("idIncidencia = ?", 2).executeSingle();
        assertEquals(3, local.getActualState());
    }

    @Test
    public void editingMyComplaintDropsOneMedia() throws Exception {
        IncidenciaDetail detail = openDetail(3);
        shadowOf(detail).clickMenuItem(R.id.edit_advice);
        Intent started = shadowOf(detail).getNextStartedActivityForResult().intent;
        EditIncidencia activity = Robolectric.buildActivity(EditIncidencia.class, started).setup().get();
        // The idle lets the edit screen preselect the stored terminal and zone before they are
        // read.
        idle();
        assertEquals("Terminal Tarragona", ((Spinner) activity.findViewById(R.id.spinnerTerminal)).getSelectedItem().toString());
        assertEquals("Muelle Sur", ((Spinner) activity.findViewById(R.id.spinnerZona)).getSelectedItem().toString());
        EditText description = activity.findViewById(R.id.description);
        assertEquals("Puerta del muelle sur atascada", description.getText().toString());
        description.setText("Puerta atascada otra vez");
        // A long press on a slot asks for confirmation, and BUTTON_POSITIVE removes that media.
        activity.findViewById(R.id.mediaImage1).performLongClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        send(activity);
        JSONObject server = serverComplaint(3);
        assertEquals("Puerta atascada otra vez", server.getString("description"));
        JSONArray history = server.getJSONArray("states_history");
        // This test reads the last history entry, whose media list shrinks from two to one after
        // the edit.
        JSONArray media = history.getJSONObject(history.length() - 1).getJSONArray("media");
        assertEquals(1, media.length());
        // The media left is the one with id 107, so the one removed is the one from slot 1.
        assertEquals(107, media.getJSONObject(0).getInt("id"));
        Incidencia local = new Select().from(Incidencia.class).where("idIncidencia = ?", 3).executeSingle();
        assertEquals("Puerta atascada otra vez", local.getDescription());
    }

    @Test
    public void mediaOpenInTheGallery() throws Exception {
        IncidenciaDetail detail = openDetail(1);
        detail.findViewById(R.id.mediaImage2).performClick();
        // nextStarted skips intents that have no component, and waits for the gallery to start.
        Intent started = com.syvinix.katoen.TestApp.nextStarted(detail);
        String[] urls = started.getStringArrayExtra("galleryImagesArray");
        assertEquals(2, urls.length);
        ZoomableImageGallery gallery = Robolectric.buildActivity(ZoomableImageGallery.class, started).setup().get();
        idle();
        ZoomableViewPager pager = gallery.findViewById(R.id.viewPager);
        assertEquals(2, pager.getAdapter().getCount());
        // Tapping slot 2 opens the pager at index 1, on the image that was tapped.
        assertEquals(1, pager.getCurrentItem());
        assertNotNull(pager.findViewById(R.id.full_screen_image));
        assertFalse(urls[0].endsWith(".mp4"));
    }
}
