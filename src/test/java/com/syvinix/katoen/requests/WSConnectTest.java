package com.syvinix.katoen.requests;

import static com.syvinix.katoen.TestBackend.await;
import static com.syvinix.katoen.TestBackend.failInto;
import static com.syvinix.katoen.TestBackend.into;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import com.syvinix.katoen.TestBackend;
import com.syvinix.katoen.models.Encuesta;
import com.syvinix.katoen.models.Incidencia;
import com.syvinix.katoen.models.Pregunta;
import com.syvinix.katoen.models.Respuesta;
import com.syvinix.katoen.models.StateHistory;
import com.syvinix.katoen.models.User;
import com.syvinix.katoen.utils.SharedPreferencesHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import backend.Backend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WSConnectTest {

    /**
     * The Robolectric application context serves Volley, the shared-preferences token store and
     * the cache folder that holds the media files.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        // A new backend on a free port for each test, built from the default seed, keeps changes
        // such as a new password, complaints or poll votes from reaching the next test.
        // TestBackend.start also points WSCall's base URL property at it.
        backend = TestBackend.start();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Returns the raw answer, error or not. A Volley failure arrives as {"volley": "..."}, which
     * has no "error" key, so the callers' getBoolean("error") throws a JSONException instead of
     * passing.
     */
    private JSONObject login(String email, String password) throws Exception {
        AtomicReference<JSONObject> answer = new AtomicReference<>();
        WSConnect.loginUser(context, email, password, into(answer), failInto(answer));
        return await(answer);
    }

    /**
     * Saves the token that later requests in the same test carry as the logged-in user.
     */
    private void loginAs(String email, String password) throws Exception {
        User user = new User(login(email, password).getJSONObject("result"));
        SharedPreferencesHelper.saveToken(context, user.getUserToken());
    }

    @Test
    public void loginAcceptsTheRightPasswordOnly() throws Exception {
        // The seeded staff account logs in with type "1" and token "token-staff". The same email
        // with a wrong password gives error true with exactly one errorDetail entry.
        JSONObject right = login("staff@example.test", "staff123");
        assertFalse(right.getBoolean("error"));
        User user = new User(right.getJSONObject("result"));
        assertEquals("1", user.getType());
        assertEquals("token-staff", user.getUserToken());
        JSONObject wrong = login("staff@example.test", "nope");
        assertTrue(wrong.getBoolean("error"));
        assertEquals(1, wrong.getJSONArray("errorDetail").length());
    }

    @Test
    public void restoreCodeSetsANewPassword() throws Exception {
        AtomicReference<JSONObject> answer = new AtomicReference<>();
        WSConnect.setRestorePasswordRequest(context, "client@example.test", into(answer), failInto(answer));
        assertFalse(await(answer).getBoolean("error"));
        String code = backend.getData().getRestoreCode("client@example.test");

        answer.set(null);
        // Sends a code that cannot match the real one. If the real code is "000000", "111111" is
        // sent; otherwise "000000" is sent. Either way is_valid must be false.
        WSConnect.setRestoreCode(context, "client@example.test", "000000".equals(code) ? "111111" : "000000",
                into(answer), failInto(answer));
        assertFalse(await(answer).getJSONObject("result").getBoolean("is_valid"));

        answer.set(null);
        WSConnect.setRestoreCode(context, "client@example.test", code, into(answer), failInto(answer));
        assertTrue(await(answer).getJSONObject("result").getBoolean("is_valid"));

        answer.set(null);
        WSConnect.setRestorePassword(context, "client@example.test", code, "fresh456", into(answer), failInto(answer));
        assertFalse(await(answer).getBoolean("error"));
        // After the reset, the seeded password is refused and only the new one is accepted.
        assertTrue(login("client@example.test", "client123").getBoolean("error"));
        assertFalse(login("client@example.test", "fresh456").getBoolean("error"));
    }

    private Uri file(String name, byte[] bytes) throws Exception {
        File file = new File(context.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return Uri.fromFile(file);
    }

    private Incidencia complaint(JSONObject answer) throws Exception {
        // The whole answer is the failure message, so a refused request shows the server's reason.
        assertFalse(answer.toString(), answer.getBoolean("error"));
        return new Incidencia(answer.getJSONObject("result"));
    }

    @Test
    public void complaintIsAddedWithMediaThenAssignedAndCompleted() throws Exception {
        loginAs("staff@example.test", "staff123");
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        // A blank 40×30 bitmap compressed at quality 90 gives a small JPEG that is still valid.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Incidencia incidencia = new Incidencia();
        incidencia.setDescription("Grúa averiada");
        incidencia.setIdCategory(1);
        incidencia.setIdTerminal(1);
        incidencia.setIdZone(1);
        // These exact bytes are compared with what the server stores. The upper-case .MP4 name
        // tests the case handling of the extension.
        byte[] clip = {0, 0, 0, 24, 'f', 't', 'y', 'p'};
        // The null between the two files adds no media. The creation state is expected to carry
        // exactly two media.
        incidencia.setMediaUris(new ArrayList<>(Arrays.asList(file("photo.jpg", jpeg.toByteArray()),
                null, file("clip.MP4", clip))));
        AtomicReference<JSONObject> answer = new AtomicReference<>();
        WSConnect.addComplaints(context, incidencia, false, into(answer), failInto(answer));
        Incidencia added = complaint(await(answer));
        // A new complaint starts in state 1 and is marked as created by the logged-in user.
        assertEquals(1, added.getActualState());
        assertTrue(added.getCreatedByMySelf());

        answer.set(null);
        WSConnect.getComplaints(context, into(answer), failInto(answer));
        JSONArray all = await(answer).getJSONArray("result");
        // Relies on the new complaint being first in the list.
        Incidencia found = new Incidencia(all.getJSONObject(0));
        assertEquals(added.getIdIncidencia(), found.getIdIncidencia());
        assertEquals("Grúa averiada", found.getDescription());
        // At this point the complaint has one state, so index 0 is the creation state. After
        // completion, index 0 holds the newest state.
        StateHistory creation = found.getListStates().get(0);
        assertEquals(2, creation.getMediaList().size());
        // The stored URL ends in lower-case .mp4 although the file was named clip.MP4.
        assertTrue(creation.getMediaList().get(1).getUrl_media().endsWith(".mp4"));
        // A video, whatever its extension's case, is sent as it is.
        try (java.io.InputStream sent = new java.net.URL(creation.getMediaList().get(1).getUrl_media()).openStream()) {
            assertArrayEquals(clip, sent.readAllBytes());
        }

        answer.set(null);
        WSConnect.assignComplaint(context, found.getIdIncidencia(), into(answer), failInto(answer));
        Incidencia assigned = complaint(await(answer));
        // Assigning moves the complaint to state 2 and marks it as assigned to the caller.
        assertEquals(2, assigned.getActualState());
        assertTrue(assigned.getAssignedToMySelf());

        answer.set(null);
        WSConnect.completeComplaint(context, found.getIdIncidencia(), "Reparada",
                Collections.singletonList(file("done.jpg", jpeg.toByteArray())), into(answer), failInto(answer));
        Incidencia completed = complaint(await(answer));
        // Completing with a note and one photo gives state 3. The newest state comes first and
        // holds that note and photo; the three states are creation, assignment and completion.
        assertEquals(3, completed.getActualState());
        StateHistory last = completed.getListStates().get(0);
        assertEquals("Reparada", last.getDescription());
        assertEquals(1, last.getMediaList().size());
        assertEquals(3, completed.getListStates().size());
    }

    @Test
    public void pollAnswerChangesThePercentages() throws Exception {
        loginAs("staff@example.test", "staff123");
        // Builds only the ids, links, titles and types that sendPollAnswer needs. Poll 1 gets
        // question 11 with one chosen free-text answer (type 2), id 113.
        Encuesta poll = new Encuesta(new JSONObject().put("id", 1));
        Pregunta question = new Pregunta(new JSONObject().put("id", 11).put("poll_id", 1).put("title", "q"));
        Respuesta other = new Respuesta(new JSONObject().put("id", 113).put("question_id", 11)
                .put("title", "Otro").put("type", 2));
        other.setEscogida(true);
        // The ampersand checks that the text reaches the server intact; it is asserted back below.
        other.setText("Martes & jueves");
        question.addAnswer(other);
        poll.addQuestion(question);
        AtomicReference<JSONObject> answer = new AtomicReference<>();
        WSConnect.sendPollAnswer(context, poll, into(answer), failInto(answer));
        // The answer is the whole poll list, and the poll just answered is expected at index 0.
        JSONObject first = await(answer).getJSONArray("result").getJSONObject(0);
        assertEquals(1, first.getInt("answered_by_me"));
        JSONObject q = first.getJSONArray("questions").getJSONObject(0);
        JSONArray answers = q.getJSONArray("answers");
        List<Double> percentages = new ArrayList<>();
        for (int i = 0; i < answers.length(); i++) {
            percentages.add(answers.getJSONObject(i).getDouble("percentage"));
        }
        // Exact double equality: each of the three answers must hold 100.0 / 3 after this vote.
        assertEquals(Arrays.asList(100.0 / 3, 100.0 / 3, 100.0 / 3), percentages);
        // The answer at index 2 is the one this user chose.
        assertEquals(1, answers.getJSONObject(2).getInt("chosen_by_me"));
        assertEquals("Martes & jueves", q.getJSONArray("polls_questions_user_answers").getJSONObject(0)
                .getJSONObject("poll_question_user_answer_answer").getString("text"));

        // A chosen free-text answer left empty does not stop the answers after it.
        Encuesta safety = new Encuesta(new JSONObject().put("id", 4));
        Pregunta free = new Pregunta(new JSONObject().put("id", 43).put("poll_id", 4).put("title", "q"));
        // Type 2 with no text set: chosen, but with empty free text.
        Respuesta empty = new Respuesta(new JSONObject().put("id", 431).put("question_id", 43).put("title", "t").put("type", 2));
        empty.setEscogida(true);
        free.addAnswer(empty);
        Pregunta choice = new Pregunta(new JSONObject().put("id", 41).put("poll_id", 4).put("title", "q"));
        // A plain choice answer (type 1) in a second question, sent after the empty free-text one.
        Respuesta yes = new Respuesta(new JSONObject().put("id", 411).put("question_id", 41).put("title", "t").put("type", 1));
        yes.setEscogida(true);
        choice.addAnswer(yes);
        safety.addQuestion(free);
        safety.addQuestion(choice);
        answer.set(null);
        WSConnect.sendPollAnswer(context, safety, into(answer), failInto(answer));
        JSONArray all = await(answer).getJSONArray("result");
        // Poll 4 is found by id, because its place in the list is not fixed.
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getInt("id") == 4) {
                assertEquals(1, all.getJSONObject(i).getJSONArray("questions").getJSONObject(0)
                        .getJSONArray("answers").getJSONObject(0).getInt("chosen_by_me"));
            }
        }
    }

    @Test
    public void newsArePagedToTheEnd() throws Exception {
        // News is read as the seeded client, which has no extra rights.
        loginAs("client@example.test", "client123");
        List<Integer> ids = new ArrayList<>();
        // Every page must report last_page 3. The ids gathered over the three pages must run from
        // 12 down to 1, newest first, with no gap or repeat between pages.
        for (int page = 1; page <= 3; page++) {
            AtomicReference<JSONObject> answer = new AtomicReference<>();
            WSConnect.getNews(context, page, into(answer), failInto(answer));
            JSONObject result = await(answer).getJSONObject("result");
            assertEquals(3, result.getInt("last_page"));
            JSONArray data = result.getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                ids.add(data.getJSONObject(i).getInt("id"));
            }
        }
        assertEquals(Arrays.asList(12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1), ids);
    }
}
