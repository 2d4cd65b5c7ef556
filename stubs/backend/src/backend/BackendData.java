// Stand-in for the app's web service (see Backend.java): its state and rules. Users, reference
// data, complaints with their state histories and media, polls with recorded answers, events with
// each user's viewed flag, news and contents, all in memory, seeded from seed.json.
package backend;

import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendData {

    /** An uploaded photo or video. */
    public static class Media {
        final String mimeType;
        final byte[] content;

        Media(String mimeType, byte[] content) {
            this.mimeType = mimeType;
            this.content = content;
        }
    }

    private static final Pattern ID_PATH = Pattern.compile("(complaints|events)/(\\d+)/(\\w+)");
    private static final Pattern POLL_PARAM = Pattern.compile("questions\\[(\\d+)]\\[(id_answer|text)]");
    private static final int COMPRAS = 15;
    private static final int TIQUET = 18;

    private final JSONObject seed;
    private final JSONArray users;
    private final JSONArray complaints;
    private final JSONArray events;
    private final List<JSONObject> pollAnswers = new ArrayList<>();
    private final Map<String, String> restoreCodes = new HashMap<>();
    private final Map<Integer, String> pushTokens = new HashMap<>();
    private final Set<String> viewedEvents = new HashSet<>();
    private final Map<String, Media> media = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextId = 1000;

    public BackendData(JSONObject seed) throws JSONException {
        this.seed = seed;
        users = seed.getJSONArray("users");
        complaints = seed.getJSONArray("complaints");
        events = new JSONArray();
        JSONArray seedEvents = seed.getJSONArray("events");
        for (int i = 0; i < seedEvents.length(); i++) {
            JSONObject event = new JSONObject(seedEvents.getJSONObject(i).toString());
            Calendar day = Calendar.getInstance();
            day.add(Calendar.DAY_OF_MONTH, event.getInt("day_offset"));
            String[] time = event.getString("time").split(":");
            day.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time[0]));
            day.set(Calendar.MINUTE, Integer.parseInt(time[1]));
            day.set(Calendar.SECOND, 0);
            event.put("date", format(day.getTime()));
            events.put(event);
        }
        JSONArray seedAnswers = seed.getJSONArray("poll_answers");
        for (int i = 0; i < seedAnswers.length(); i++) {
            pollAnswers.add(seedAnswers.getJSONObject(i));
        }
    }

    static JSONObject ok(Object result) throws JSONException {
        return new JSONObject().put("error", false).put("result", result);
    }

    static JSONObject error(String message) {
        try {
            return new JSONObject().put("error", true).put("errorDetail", new JSONArray().put(message));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String format(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(date);
    }

    private String now() {
        return format(new Date());
    }

    /** An uploaded file, or for the seed's own files ("seed-...") a plain grey JPEG. */
    synchronized Media getMedia(String name) {
        if (media.containsKey(name) || !name.startsWith("seed-")) {
            return media.get(name);
        }
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(64, 64,
                java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                image.setRGB(x, y, 0x808080);
            }
        }
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(image, "jpg", out);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return new Media("image/jpeg", out.toByteArray());
    }

    /** The restore code last made for this e-mail, as the mail would carry it. */
    public synchronized String getRestoreCode(String email) {
        return restoreCodes.get(email);
    }

    public synchronized String getPushToken(int idUser) {
        return pushTokens.get(idUser);
    }

    private JSONObject userByToken(String token) throws JSONException {
        for (int i = 0; i < users.length(); i++) {
            if (!token.isEmpty() && token.equals(users.getJSONObject(i).getString("api_token"))) {
                return users.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject userByEmail(String email) throws JSONException {
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("email").equalsIgnoreCase(String.valueOf(email))) {
                return users.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject publicUser(JSONObject user) throws JSONException {
        JSONObject copy = new JSONObject(user.toString());
        copy.remove("password");
        return copy;
    }

    /** Answers one API call; null when the path is unknown. */
    synchronized JSONObject handle(String path, Map<String, String> params, Map<String, Media> files,
                                   String token, String mediaBase) throws JSONException {
        switch (path) {
            case "users/login": {
                JSONObject user = userByEmail(params.get("email"));
                if (user == null || !user.getString("password").equals(params.get("password"))) {
                    return error("Usuario o contraseña incorrectos");
                }
                return ok(publicUser(user));
            }
            case "users/restore-password-request": {
                JSONObject user = userByEmail(params.get("email"));
                if (user == null) {
                    return error("No existe ningún usuario con este correo");
                }
                String code = String.format(Locale.ENGLISH, "%06d", random.nextInt(1000000));
                restoreCodes.put(user.getString("email"), code);
                System.err.println("Restore code for " + user.getString("email") + ": " + code);
                return ok(true);
            }
            case "users/restore-code":
                // A mailed code answers whether the one entered is it; an unknown e-mail is an error.
                if (userByEmail(params.get("email")) == null) {
                    return error("No existe ningún usuario con este correo");
                }
                return ok(new JSONObject().put("is_valid", validCode(params)));
            case "users/restore-password": {
                if (!validCode(params)) {
                    return error("El código no es correcto");
                }
                JSONObject user = userByEmail(params.get("email"));
                user.put("password", params.get("password"));
                user.put("reset_password_at_next_login", 0);
                restoreCodes.remove(user.getString("email"));
                return ok(true);
            }
            default:
                break;
        }
        JSONObject user = userByToken(token);
        if (user == null) {
            return error("Unauthenticated");
        }
        int me = user.getInt("id");
        Matcher idPath = ID_PATH.matcher(path);
        if (idPath.matches()) {
            int id = Integer.parseInt(idPath.group(2));
            switch (idPath.group(3)) {
                case "viewed":
                    viewedEvents.add(me + ":" + id);
                    return ok(true);
                case "assign":
                    return assign(findComplaint(id), me, mediaBase);
                case "complete":
                    return complete(findComplaint(id), me, params, files, mediaBase);
                case "update":
                    return update(findComplaint(id), me, params, files, mediaBase);
                default:
                    return null;
            }
        }
        switch (path) {
            case "users/first-password":
                if (params.get("password") == null || params.get("password").isEmpty()) {
                    return error("La contraseña no puede estar vacía");
                }
                user.put("password", params.get("password"));
                user.put("reset_password_at_next_login", 0);
                return ok(publicUser(user));
            case "users/type":
                return ok(user.getInt("type"));
            case "users/token-push":
                pushTokens.put(me, params.get("token_push"));
                return ok(true);
            case "news":
                return news(Integer.parseInt(params.get("page")), Integer.parseInt(params.get("per_page")), mediaBase);
            case "events":
                return events(me, params.get("date_from"), params.get("date_until"));
            case "polls":
                return ok(polls(me));
            case "polls/answer":
                return answerPoll(me, params);
            case "complaints": {
                JSONArray result = new JSONArray();
                for (int i = complaints.length() - 1; i >= 0; i--) {
                    result.put(complaintJson(complaints.getJSONObject(i), me, mediaBase));
                }
                return ok(result);
            }
            case "complaints/selects":
                return ok(selects());
            case "complaints/add":
                return add(user, params, files, mediaBase);
            case "contents":
                return ok(seed.getJSONArray("contents"));
            default:
                return null;
        }
    }

    private boolean validCode(Map<String, String> params) throws JSONException {
        JSONObject user = userByEmail(params.get("email"));
        String code = user == null ? null : restoreCodes.get(user.getString("email"));
        return code != null && code.equals(params.get("reset_password_code"));
    }

    private JSONObject news(int page, int perPage, String mediaBase) throws JSONException {
        JSONArray all = seed.getJSONArray("news");
        JSONArray data = new JSONArray();
        // Newest first
        for (int i = all.length() - 1 - (page - 1) * perPage; i >= 0 && data.length() < perPage; i--) {
            JSONObject item = new JSONObject(all.getJSONObject(i).toString());
            if (!item.getString("url_image").isEmpty()) {
                item.put("url_image", mediaBase + item.getString("url_image"));
            }
            data.put(item);
        }
        int lastPage = Math.max(1, (all.length() + perPage - 1) / perPage);
        return ok(new JSONObject().put("data", data).put("current_page", page).put("last_page", lastPage));
    }

    private JSONObject events(int me, String from, String until) throws JSONException {
        Date start;
        Date end;
        try {
            SimpleDateFormat day = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
            start = day.parse(from);
            end = new Date(day.parse(until).getTime() + 24L * 3600 * 1000);
        } catch (ParseException | NullPointerException e) {
            return error("Fechas incorrectas");
        }
        JSONArray result = new JSONArray();
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = new JSONObject(events.getJSONObject(i).toString());
            Date date;
            try {
                date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(event.getString("date"));
            } catch (ParseException e) {
                throw new JSONException(e.toString());
            }
            if (!date.before(start) && date.before(end)) {
                event.remove("day_offset");
                event.remove("time");
                event.put("viewed", viewedEvents.contains(me + ":" + event.getInt("id")) ? 1 : 0);
                result.put(event);
            }
        }
        return ok(result);
    }

    private JSONArray polls(int me) throws JSONException {
        JSONArray result = new JSONArray();
        JSONArray polls = seed.getJSONArray("polls");
        String now = now();
        for (int p = 0; p < polls.length(); p++) {
            JSONObject poll = polls.getJSONObject(p);
            int idPoll = poll.getInt("id");
            boolean answered = false;
            JSONArray questions = new JSONArray();
            JSONArray seedQuestions = poll.getJSONArray("questions");
            for (int q = 0; q < seedQuestions.length(); q++) {
                JSONObject question = seedQuestions.getJSONObject(q);
                int idQuestion = question.getInt("id");
                int total = 0;
                Map<Integer, Integer> counts = new HashMap<>();
                JSONArray mine = new JSONArray();
                Set<Integer> chosen = new HashSet<>();
                for (JSONObject answer : pollAnswers) {
                    if (answer.getInt("question") == idQuestion) {
                        total++;
                        counts.merge(answer.getInt("answer"), 1, Integer::sum);
                        if (answer.getInt("user") == me) {
                            answered = true;
                            chosen.add(answer.getInt("answer"));
                            mine.put(new JSONObject().put("poll_question_user_answer_answer",
                                    new JSONObject().put("id_answer", answer.getInt("answer"))
                                            .put("text", answer.optString("text"))));
                        }
                    }
                }
                JSONArray answers = new JSONArray();
                JSONArray seedAnswers = question.getJSONArray("answers");
                for (int a = 0; a < seedAnswers.length(); a++) {
                    JSONObject answer = seedAnswers.getJSONObject(a);
                    int idAnswer = answer.getInt("id");
                    answers.put(new JSONObject().put("id", idAnswer).put("question_id", idQuestion)
                            .put("title", answer.getString("title")).put("type", answer.getInt("type"))
                            .put("chosen_by_me", chosen.contains(idAnswer) ? 1 : 0)
                            .put("percentage", total == 0 ? 0 : 100.0 * counts.getOrDefault(idAnswer, 0) / total));
                }
                questions.put(new JSONObject().put("id", idQuestion).put("poll_id", idPoll)
                        .put("title", question.getString("title")).put("answers", answers)
                        .put("polls_questions_user_answers", mine));
            }
            result.put(new JSONObject().put("id", idPoll).put("title", poll.getString("title"))
                    .put("expired", poll.getString("end_date").compareTo(now) < 0 ? 1 : 0)
                    .put("end_date", poll.getString("end_date")).put("anonymous", poll.getInt("anonymous"))
                    .put("answered_by_me", answered ? 1 : 0).put("simple", seedQuestions.length() == 1 ? 1 : 0)
                    .put("questions", questions));
        }
        return result;
    }

    private JSONObject answerPoll(int me, Map<String, String> params) throws JSONException {
        JSONObject poll = null;
        JSONArray polls = seed.getJSONArray("polls");
        for (int p = 0; p < polls.length(); p++) {
            if (String.valueOf(polls.getJSONObject(p).getInt("id")).equals(params.get("id_poll"))) {
                poll = polls.getJSONObject(p);
            }
        }
        if (poll == null) {
            return error("La encuesta no existe");
        }
        if (poll.getString("end_date").compareTo(now()) < 0) {
            return error("La encuesta ha finalizado");
        }
        Map<Integer, JSONObject> answers = new HashMap<>();
        for (Map.Entry<String, String> param : params.entrySet()) {
            Matcher m = POLL_PARAM.matcher(param.getKey());
            if (m.matches()) {
                int question = Integer.parseInt(m.group(1));
                JSONObject answer = answers.computeIfAbsent(question, k -> new JSONObject());
                answer.put("user", me).put("question", question);
                answer.put(m.group(2).equals("text") ? "text" : "answer",
                        m.group(2).equals("text") ? param.getValue() : Integer.parseInt(param.getValue()));
            }
        }
        if (answers.isEmpty()) {
            return error("No se ha escogido ninguna respuesta");
        }
        JSONArray questions = poll.getJSONArray("questions");
        Set<Integer> pollQuestions = new HashSet<>();
        for (int q = 0; q < questions.length(); q++) {
            pollQuestions.add(questions.getJSONObject(q).getInt("id"));
        }
        pollAnswers.removeIf(a -> a.optInt("user") == me && pollQuestions.contains(a.optInt("question")));
        for (JSONObject answer : answers.values()) {
            if (pollQuestions.contains(answer.getInt("question"))) {
                pollAnswers.add(answer);
            }
        }
        return ok(polls(me));
    }

    private JSONObject selects() throws JSONException {
        JSONArray zones = seed.getJSONArray("zones");
        JSONArray terminals = new JSONArray();
        JSONArray seedTerminals = seed.getJSONArray("terminals");
        for (int t = 0; t < seedTerminals.length(); t++) {
            JSONObject terminal = new JSONObject(seedTerminals.getJSONObject(t).toString());
            JSONArray zoneIds = terminal.getJSONArray("zones");
            JSONArray terminalZones = new JSONArray();
            for (int z = 0; z < zoneIds.length(); z++) {
                for (int i = 0; i < zones.length(); i++) {
                    JSONObject zone = zones.getJSONObject(i);
                    if (zone.getInt("id") == zoneIds.getInt(z)) {
                        terminalZones.put(new JSONObject(zone.toString()).put("pivot", new JSONObject()
                                .put("terminal_id", terminal.getInt("id")).put("zone_id", zone.getInt("id"))));
                    }
                }
            }
            terminals.put(terminal.put("zones", terminalZones));
        }
        return new JSONObject().put("zones", zones).put("terminals", terminals)
                .put("categories", seed.getJSONArray("categories")).put("states", seed.getJSONArray("states"))
                .put("businessEntities", seed.getJSONArray("businessEntities"))
                .put("businessUnits", seed.getJSONArray("businessUnits"));
    }

    private JSONObject findComplaint(int id) throws JSONException {
        for (int i = 0; i < complaints.length(); i++) {
            if (complaints.getJSONObject(i).getInt("id") == id) {
                return complaints.getJSONObject(i);
            }
        }
        return null;
    }

    private String userName(int id) throws JSONException {
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.getInt("id") == id) {
                return user.getString("name") + " " + user.getString("surname");
            }
        }
        return "";
    }

    /** The complaint as the app reads it, its history newest first. */
    private JSONObject complaintJson(JSONObject c, int me, String mediaBase) throws JSONException {
        JSONObject json = new JSONObject();
        for (String key : new String[]{"id", "description", "urgent", "terminal_id", "zone_id", "category_id",
                "delivery_point_id", "business_entity_id", "business_unit_id", "user_detected", "model", "type",
                "brand", "provider", "quantity", "price", "actual_state", "created_at"}) {
            json.put(key, c.get(key));
        }
        json.put("user_creator", userName(c.getInt("creator")));
        json.put("created_by_me", c.getInt("creator") == me ? 1 : 0);
        json.put("assigned_to_me", c.getInt("assigned") == me ? 1 : 0);
        JSONArray history = c.getJSONArray("history");
        JSONArray states = new JSONArray();
        for (int i = history.length() - 1; i >= 0; i--) {
            JSONObject entry = history.getJSONObject(i);
            JSONArray mediaJson = new JSONArray();
            JSONArray entryMedia = entry.getJSONArray("media");
            for (int m = 0; m < entryMedia.length(); m++) {
                JSONObject item = entryMedia.getJSONObject(m);
                mediaJson.put(new JSONObject().put("id", item.getInt("id")).put("state_history_id", entry.getInt("id"))
                        .put("url_media", mediaBase + item.getString("file")));
            }
            states.put(new JSONObject().put("id", entry.getInt("id")).put("complaint_id", c.getInt("id"))
                    .put("state_id", entry.getInt("state_id")).put("description", entry.getString("description"))
                    .put("created_at", entry.getString("created_at")).put("media", mediaJson));
        }
        return json.put("states_history", states);
    }

    /** Stores the uploaded parts media[0..] and gives them as history media. */
    private JSONArray storeMedia(Map<String, Media> files) throws JSONException {
        JSONArray stored = new JSONArray();
        for (int i = 0; files.containsKey("media[" + i + "]"); i++) {
            Media part = files.get("media[" + i + "]");
            int id = nextId++;
            String name = id + (part.mimeType.startsWith("video") ? ".mp4" : ".jpg");
            media.put(name, part);
            stored.put(new JSONObject().put("id", id).put("file", name));
        }
        return stored;
    }

    private void addHistory(JSONObject c, int state, String description, JSONArray entryMedia) throws JSONException {
        c.put("actual_state", state);
        c.getJSONArray("history").put(new JSONObject().put("id", nextId++).put("state_id", state)
                .put("description", description).put("created_at", now()).put("media", entryMedia));
    }

    private static boolean shopping(JSONObject c) throws JSONException {
        int category = c.getInt("category_id");
        return category == COMPRAS || category == TIQUET;
    }

    private void setFields(JSONObject c, Map<String, String> p) throws JSONException {
        c.put("description", p.getOrDefault("description", ""));
        c.put("urgent", intParam(p, "urgent"));
        c.put("terminal_id", intParam(p, "terminal"));
        c.put("zone_id", intParam(p, "zone"));
        c.put("category_id", intParam(p, "category"));
        c.put("delivery_point_id", intParam(p, "delivery_point"));
        c.put("business_entity_id", intParam(p, "businnes_entity"));
        c.put("business_unit_id", intParam(p, "id_business_unit"));
        c.put("user_detected", p.getOrDefault("user_detected", ""));
        c.put("model", p.getOrDefault("model", ""));
        c.put("type", p.getOrDefault("type", ""));
        c.put("brand", p.getOrDefault("brand", ""));
        c.put("provider", p.getOrDefault("provider", ""));
        c.put("quantity", intParam(p, "quantity"));
        c.put("price", p.containsKey("price") ? Double.parseDouble(p.get("price")) : 0);
    }

    private static int intParam(Map<String, String> p, String key) {
        String value = p.get(key);
        return value == null || value.isEmpty() ? 0 : Integer.parseInt(value);
    }

    private JSONObject add(JSONObject user, Map<String, String> params, Map<String, Media> files,
                           String mediaBase) throws JSONException {
        if (params.getOrDefault("description", "").trim().isEmpty()) {
            return error("La descripción es obligatoria");
        }
        int me = user.getInt("id");
        JSONObject c = new JSONObject().put("id", nextId++).put("creator", me).put("assigned", 0)
                .put("created_at", now()).put("history", new JSONArray());
        setFields(c, params);
        int base = shopping(c) ? 4 : 0;
        addHistory(c, base + 1, "", storeMedia(files));
        if (intParam(params, "user_creator_will_fix_it") == 1) {
            c.put("assigned", me);
            addHistory(c, base + 2, "", new JSONArray());
            if (intParam(params, "user_creator_already_fixed_it") == 1) {
                addHistory(c, base + 3, "", new JSONArray());
            }
        }
        complaints.put(c);
        return ok(complaintJson(c, me, mediaBase));
    }

    private JSONObject update(JSONObject c, int me, Map<String, String> params, Map<String, Media> files,
                              String mediaBase) throws JSONException {
        if (c == null || c.getInt("creator") != me) {
            return error("No puedes editar esta incidencia");
        }
        setFields(c, params);
        Set<Integer> keep = new HashSet<>();
        for (int i = 0; params.containsKey("media_to_keep[" + i + "]"); i++) {
            keep.add(Integer.parseInt(params.get("media_to_keep[" + i + "]")));
        }
        JSONObject creation = c.getJSONArray("history").getJSONObject(0);
        JSONArray kept = new JSONArray();
        JSONArray old = creation.getJSONArray("media");
        for (int i = 0; i < old.length(); i++) {
            if (keep.contains(old.getJSONObject(i).getInt("id"))) {
                kept.put(old.getJSONObject(i));
            }
        }
        JSONArray added = storeMedia(files);
        for (int i = 0; i < added.length(); i++) {
            kept.put(added.getJSONObject(i));
        }
        creation.put("media", kept);
        return ok(complaintJson(c, me, mediaBase));
    }

    private JSONObject assign(JSONObject c, int me, String mediaBase) throws JSONException {
        if (c == null || (c.getInt("actual_state") != 1 && c.getInt("actual_state") != 5)) {
            return error("La incidencia ya está asignada");
        }
        c.put("assigned", me);
        addHistory(c, c.getInt("actual_state") + 1, "", new JSONArray());
        return ok(complaintJson(c, me, mediaBase));
    }

    private JSONObject complete(JSONObject c, int me, Map<String, String> params, Map<String, Media> files,
                                String mediaBase) throws JSONException {
        if (c == null || c.getInt("assigned") != me
                || (c.getInt("actual_state") != 2 && c.getInt("actual_state") != 6)) {
            return error("No puedes completar esta incidencia");
        }
        addHistory(c, c.getInt("actual_state") + 1, params.getOrDefault("description", ""), storeMedia(files));
        return ok(complaintJson(c, me, mediaBase));
    }
}
