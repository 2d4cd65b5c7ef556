/*
 * Static helpers that store, read and clear the ActiveAndroid tables for notifications, the user,
 * surveys and complaints. Each bulk insert wraps all its saves in one transaction, which is marked
 * successful only after the loop finishes, so an exception from any save ends the transaction
 * without a commit. Reads rebuild object graphs by hand with per-row queries: surveys get their
 * questions and answers, and complaints get their category, terminal, current state and state
 * history. Multi-table deletes run as separate statements with no transaction around them.
 */
package com.syvinix.katoen.models;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.syvinix.katoen.utils.Constants;

import java.util.List;

public class DatabaseHelper {

    /**
     *
     * Table notifications helpers
     *
     */

    public static void insertNotifiaciones(List<Notificacion> notifications) {
        try {
            ActiveAndroid.beginTransaction();
            for(Notificacion notification : notifications){
                notification.save();
            }
            // This line is reached only if every save succeeded. The endTransaction in finally
            // then commits; without this call it rolls the transaction back.
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    public static void deleteAllNotificaciones() {
        new Delete().from(Notificacion.class).execute();
    }

    /**
     *
     * User table helpers
     *
     */

    public static void deleteUser() {
        new Delete().from(User.class).execute();
    }


    /**
     *
     * Surveys tables helpers
     *
     */

    public static void deleteAllEncuestas() {
        // Clears the same three tables that insertEncuestas fills, as three independent deletes.
        new Delete().from(Encuesta.class).execute();
        new Delete().from(Pregunta.class).execute();
        new Delete().from(Respuesta.class).execute();
    }

    /**
     * Saves each survey, then each of its questions, then each question's answers, all in one
     * transaction. Only objects reachable through getQuestionsList and getAnswersList are stored.
     */
    public static void insertEncuestas(List<Encuesta> encuestas) {
        try {
            ActiveAndroid.beginTransaction();
            for(Encuesta encuesta : encuestas){
                encuesta.save();
                for(Pregunta question : encuesta.getQuestionsList()){
                    question.save();
                    for(Respuesta answer : question.getAnswersList()){
                        answer.save();
                    }
                }
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    /**
     * Loads every survey and attaches its questions, matched on idEncuesta, and each question's
     * answers, matched on idPregunta. With S surveys and Q questions in total it runs 1 + S + Q
     * queries; for example, 2 surveys with 3 questions each take 1 + 2 + 6 = 9.
     */
    public static List<Encuesta> getAllEncuestas() {
        List<Encuesta> item = new Select().from(Encuesta.class).execute();
        for( int i = 0; i < item.size(); i++){
            List<Pregunta> question = new Select().from(Pregunta.class).where("idEncuesta = ?", item.get(i).getIdEncuesta() ).execute();
            for( int j = 0; j < question.size(); j++){
                List<Respuesta> answer = new Select().from(Respuesta.class).where("idPregunta = ?", question.get(j).getIdPregunta() ).execute();
                question.get(j).setAnswersList(answer);
            }
            item.get(i).setQuestionsList(question);
        }
        return item;
    }

    /**
     * Uses the same assembly as getAllEncuestas, but for the single survey whose idEncuesta
     * matches the argument.
     */
    public static Encuesta getEncuesta( int idEncuesta ) {
        Encuesta item = new Select()
                .from(Encuesta.class).where("idEncuesta = ?", idEncuesta).executeSingle();

        List<Pregunta> question = new Select().from(Pregunta.class).where("idEncuesta = ?", item.getIdEncuesta() ).execute();
        for( int j = 0; j < question.size(); j++){
            List<Respuesta> answer = new Select().from(Respuesta.class).where("idPregunta = ?", question.get(j).getIdPregunta() ).execute();
            question.get(j).setAnswersList(answer);
        }
        item.setQuestionsList( question );
        return item;
    }


    /**
     *
     * Complaint tables helpers
     *
     */

    public static void deleteAllComplaints() {
        // Removes every complaint together with all state history and media rows, which are the
        // tables that insertAllIncidencias fills.
        new Delete().from(Incidencia.class).execute();
        new Delete().from(StateHistory.class).execute();
        new Delete().from(StateHistoryMedia.class).execute();
    }

    /**
     * Clears the lookup tables, each of which is refilled by its own insertAll helper below.
     */
    public static void deleteAllSelectsComplaints() {
        new Delete().from(IncidenciaTerminal.class).execute();
        new Delete().from(IncidenciaZone.class).execute();
        new Delete().from(Terminal_Zone.class).execute();
        new Delete().from(IncidenciaCategory.class).execute();
        new Delete().from(IncidenciaPuntoEntrega.class).execute();
    }

    public static void deleteAllStates() {
        new Delete().from(State.class).execute();
    }

    public static void deleteAllBusinessEntities() {
        new Delete().from(BusinessEntity.class).execute();
    }

    public static void deleteAllBusinessUnits() {
        new Delete().from(BusinessUnit.class).execute();
    }

    /**
     * Each insertAll helper from here on follows the same pattern: one transaction around one save
     * per element, committed only if the whole loop completes.
     */
    public static void insertAllIncidenciaTerminals(List<IncidenciaTerminal> terminals) {
        try {
            ActiveAndroid.beginTransaction();
            for (IncidenciaTerminal terminal : terminals) {
                terminal.save();
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    public static void insertAllIncidenciaZones(List<IncidenciaZone> zones) {
        try {
            ActiveAndroid.beginTransaction();
            for (IncidenciaZone zone : zones) {
                zone.save();
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    public static void insertAll_Terminal_Zone_Rel(List<Terminal_Zone> terminalZones) {
        try {
            ActiveAndroid.beginTransaction();
            for (Terminal_Zone terminalZone : terminalZones) {
                terminalZone.save();
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    public static void insertAllIncidenciaCategories(List<IncidenciaCategory> categories) {
        try {
            ActiveAndroid.beginTransaction();
            for (IncidenciaCategory category : categories) {
                category.save();
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    public static void insertAllStates(List<State> states) {
        try {
            ActiveAndroid.beginTransaction();
            for (State state : states) {
                state.save();
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    public static void insertAllBusinessEntities(List<BusinessEntity> businessEntities) {
        try {
            ActiveAndroid.beginTransaction();
            for (BusinessEntity businessEntity : businessEntities) {
                businessEntity.save();
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    public static void insertAllBusinessUnits(List<BusinessUnit> businessUnits) {
        try {
            ActiveAndroid.beginTransaction();
            for (BusinessUnit businessUnit : businessUnits) {
                businessUnit.save();
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    public static void insertAllPuntosEntrega(List<IncidenciaPuntoEntrega> puntosEntrega) {
        try {
            ActiveAndroid.beginTransaction();
            for (IncidenciaPuntoEntrega puntoEntrega : puntosEntrega) {
                puntoEntrega.save();
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    /**
     * Saves each complaint and its history through insertIncidencia inside a single transaction
     * for the whole list, so a failure midway leaves none of the complaints committed.
     */
    public static void insertAllIncidencias(List<Incidencia> incidencias) {
        try {
            ActiveAndroid.beginTransaction();
            for (Incidencia incidencia : incidencias) {
                insertIncidencia(incidencia);
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    /**
     * Saves every media row of each state history, then that history, then the complaint itself.
     * It opens no transaction of its own, so insertAllIncidencias supplies one, while
     * insertIncidenciaRaw is the self-contained variant.
     */
    public static void insertIncidencia(Incidencia incidencia) {
        for(StateHistory stateHistory: incidencia.getListStates()){
            for(StateHistoryMedia mediaElement: stateHistory.getMediaList()){
                mediaElement.save();
            }
            stateHistory.save();
        }
        incidencia.save();
    }

    /**
     * Uses the same save order as insertIncidencia, wrapped in its own transaction for storing a
     * single complaint.
     */
    public static void insertIncidenciaRaw(Incidencia incidencia) {
        try {
            ActiveAndroid.beginTransaction();
            for (StateHistory stateHistory : incidencia.getListStates()) {
                for (StateHistoryMedia mediaElement : stateHistory.getMediaList()) {
                    mediaElement.save();
                }
                stateHistory.save();
            }
            incidencia.save();
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    /**
     * Deletes from the bottom up. The histories are read first because media rows are matched by
     * idStateHistory, which can no longer be looked up once the history rows are gone. The
     * histories are then deleted by idComplaint, and the complaint by idIncidencia.
     */
    public static void deleteComplaint(int idComplaint) {
        List<StateHistory> stateHistories = new Select().from(StateHistory.class)
                .where("idComplaint = ?", idComplaint)
                .execute();
        for(StateHistory stateHistory : stateHistories){
            new Delete().from(StateHistoryMedia.class)
                    .where("idStateHistory = ?", stateHistory.getIdStateHistory())
                    .execute();
        }
        new Delete().from(StateHistory.class)
                .where("idComplaint = ?", idComplaint)
                .execute();

        new Delete().from(Incidencia.class)
                .where("idIncidencia = ?", idComplaint)
                .execute();
    }

    public static List<Incidencia> getAllIncidencias(int filter) {
        String whereClause = "";
        // 2: created by me, 3: assigned to me, anything else: no filter
        switch (filter){
            case Constants.FILTER_MY_INCIDENCIAS:
                whereClause = "createdByMySelf = 1";
                break;
            case Constants.FILTER_INCIDENCIAS_TO_ME:
                whereClause = "assignedToMySelf = 1";
                break;
        }
        List<Incidencia> item = new Select().from(Incidencia.class)
                .where(whereClause)
                .execute();
        // Each complaint gets its category, terminal and current state through id lookups. The
        // media lists of its state histories are not loaded here, unlike on the save path.
        for (int i = 0; i < item.size(); i++) {
            IncidenciaCategory category = new Select().from(IncidenciaCategory.class)
                    .where("idCategory = ?", item.get(i).getIdCategory())
                    .executeSingle();
            IncidenciaTerminal terminal = new Select().from(IncidenciaTerminal.class)
                    .where("idTerminal = ?", item.get(i).getIdTerminal())
                    .executeSingle();
            State state = new Select().from(State.class)
                    .where("idState = ?", item.get(i).getActualState())
                    .executeSingle();
            item.get(i).setCategory(category);
            item.get(i).setTerminal(terminal);
            item.get(i).setCurrentState(state);

            // Histories are linked by idComplaint, the same key that deleteComplaint uses.
            List<StateHistory> stateHistories = new Select().from(StateHistory.class)
                    .where("idComplaint = ?", item.get(i).getIdIncidencia())
                    .execute();
            item.get(i).setListStates(stateHistories);
        }
        return item;
    }
}
