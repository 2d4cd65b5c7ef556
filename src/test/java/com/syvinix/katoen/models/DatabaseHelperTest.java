/*
 * Checks DatabaseHelper on the ActiveAndroid tables with no backend involved. Complaints are built
 * from JSON shaped like the server's answers, stored, and read back through the helper's filters.
 * Deleting one complaint must leave the other complaints' history and media rows in place. Polls
 * must be rebuilt with their questions and answers in order. A notification batch that throws
 * partway must leave no rows at all. Each test inserts its own data, and the exact counts assume
 * the tables start empty.
 */
package com.syvinix.katoen.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    /**
     * Each complaint gets one history entry with id id*100 and one media row with id id*10 linked
     * to it; for id 2 these are 200 and 20. mine and toMe become created_by_me and assigned_to_me.
     */
    private static JSONObject complaint(int id, int category, int terminal, int state, int mine, int toMe)
            throws JSONException {
        JSONArray media = new JSONArray().put(new JSONObject().put("id", id * 10)
                .put("state_history_id", id * 100).put("url_media", "http://h/m" + id + ".jpg"));
        JSONArray history = new JSONArray().put(new JSONObject().put("id", id * 100)
                .put("complaint_id", id).put("state_id", state).put("description", "")
                .put("created_at", "2026-12-01 10:00:00").put("media", media));
        return new JSONObject().put("id", id).put("description", "d" + id).put("category_id", category)
                .put("terminal_id", terminal).put("actual_state", state).put("created_by_me", mine)
                .put("assigned_to_me", toMe).put("created_at", "2026-12-01 10:00:00")
                .put("states_history", history);
    }

    /**
     * The category, terminal and state rows use the ids the complaints refer to (15, 3, 5).
     * Complaint 1 is created by me, complaint 2 is assigned to me, and complaint 3 is neither.
     */
    private static void insertComplaints() throws JSONException {
        DatabaseHelper.insertAllIncidenciaCategories(Arrays.asList(
                new IncidenciaCategory(new JSONObject().put("id", 15).put("name", "Compras"))));
        DatabaseHelper.insertAllIncidenciaTerminals(Arrays.asList(new IncidenciaTerminal(
                new JSONObject().put("id", 3).put("name", "T3").put("latitude", 41.3).put("longitude", 2.1))));
        DatabaseHelper.insertAllStates(Arrays.asList(new State(
                new JSONObject().put("id", 5).put("name", "Recibida").put("color", "#FF0000"))));
        DatabaseHelper.insertAllIncidencias(Arrays.asList(
                new Incidencia(complaint(1, 15, 3, 5, 1, 0)),
                new Incidencia(complaint(2, 15, 3, 5, 0, 1)),
                new Incidencia(complaint(3, 15, 3, 5, 0, 0))));
    }

    /**
     * Keeps the list's order, so the assertions check the ordering as well as the members.
     */
    private static List<Integer> ids(List<Incidencia> list) {
        List<Integer> ids = new ArrayList<>();
        for (Incidencia incidencia : list) {
            ids.add(incidencia.getIdIncidencia());
        }
        return ids;
    }

    @Test
    public void filtersComplaintsAndFillsTheirReferences() throws JSONException {
        insertComplaints();
        List<Incidencia> all = DatabaseHelper.getAllIncidencias(1);
        assertEquals(Arrays.asList(1, 2, 3), ids(all));
        // Filter 1 returns all three, filter 2 only the complaint created by me, and filter 3 only
        // the one assigned to me.
        assertEquals(Arrays.asList(1), ids(DatabaseHelper.getAllIncidencias(2)));
        assertEquals(Arrays.asList(2), ids(DatabaseHelper.getAllIncidencias(3)));
        Incidencia first = all.get(0);
        assertEquals("Compras", first.getCategory().getName());
        assertEquals("T3", first.getTerminal().getName());
        assertEquals("#FF0000", first.getCurrentState().getColor());
        // 100 is complaint 1's history id (1 * 100), so the history came back attached to its own
        // complaint.
        assertEquals(100, first.getListStates().get(0).getIdStateHistory());
    }

    @Test
    public void deleteComplaintRemovesOnlyItsOwnRows() throws JSONException {
        insertComplaints();
        DatabaseHelper.deleteComplaint(2);
        assertEquals(Arrays.asList(1, 3), ids(DatabaseHelper.getAllIncidencias(1)));
        List<StateHistory> histories = new Select().from(StateHistory.class).execute();
        // Two of the three history rows remain. The row with id 200, which belonged to complaint
        // 2, is gone together with its media.
        assertEquals(2, histories.size());
        List<StateHistoryMedia> media = new Select().from(StateHistoryMedia.class).execute();
        assertEquals(2, media.size());
        assertNull(new Select().from(StateHistoryMedia.class).where("idStateHistory = ?", 200).executeSingle());
    }

    /**
     * Each question gets two answers with ids q*10+1 and q*10+2, of types 1 and 2, and only the
     * first is chosen; question 22 gives 221 and 222. "simple" is set only when the poll has
     * exactly one question.
     */
    private static Encuesta poll(int id, int... questions) throws JSONException {
        Encuesta encuesta = new Encuesta(new JSONObject().put("id", id).put("title", "P" + id)
                .put("expired", 0).put("end_date", "2030-01-01 00:00:00").put("anonymous", 0)
                .put("answered_by_me", 1).put("simple", questions.length == 1 ? 1 : 0));
        for (int q : questions) {
            Pregunta pregunta = new Pregunta(new JSONObject().put("id", q).put("poll_id", id).put("title", "Q" + q));
            for (int a = 1; a <= 2; a++) {
                pregunta.addAnswer(new Respuesta(new JSONObject().put("id", q * 10 + a).put("question_id", q)
                        .put("title", "A").put("type", a).put("chosen_by_me", a == 1 ? 1 : 0).put("percentage", 50)));
            }
            encuesta.addQuestion(pregunta);
        }
        return encuesta;
    }

    @Test
    public void pollsAreRebuiltAsTrees() throws JSONException {
        DatabaseHelper.insertEncuestas(Arrays.asList(poll(1, 11), poll(2, 21, 22)));
        List<Encuesta> all = DatabaseHelper.getAllEncuestas();
        assertEquals(2, all.size());
        assertEquals(1, all.get(0).getQuestionsList().size());
        Encuesta multiple = DatabaseHelper.getEncuesta(2);
        assertFalse(multiple.isSimple());
        // answered_by_me = 1 is read back as isEnviada.
        assertTrue(multiple.isEnviada());
        assertEquals(Arrays.asList(21, 22), Arrays.asList(multiple.getQuestionsList().get(0).getIdPregunta(),
                multiple.getQuestionsList().get(1).getIdPregunta()));
        List<Respuesta> answers = multiple.getQuestionsList().get(1).getAnswersList();
        assertEquals(221, answers.get(0).getIdRespuesta());
        assertTrue(answers.get(0).isEscogida());
        assertEquals(2, answers.get(1).getType());
    }

    @Test
    public void batchThatFailsPartWayKeepsNothing() throws JSONException {
        List<Notificacion> news = new ArrayList<>();
        news.add(new Notificacion(new JSONObject().put("id", 1).put("title", "t").put("body", "b")
                .put("url_image", "").put("created_at", "2026-12-01 10:00:00")));
        // The null entry makes the second save throw after the first notification has been
        // handled.
        news.add(null);
        try {
            DatabaseHelper.insertNotifiaciones(news);
            fail();
        } catch (NullPointerException expected) {
            // the second save throws
        }
        List<Notificacion> stored = new Select().from(Notificacion.class).execute();
        // The first notification must also be gone, so the whole batch is undone when any save
        // fails.
        assertTrue(stored.isEmpty());
    }
}
