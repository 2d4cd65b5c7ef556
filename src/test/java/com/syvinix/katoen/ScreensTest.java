/*
 * Exercises the staff user's drawer screens against a local backend: the complaints list with its
 * filters, refresh and form button; single and multi-question polls; the calendar's dots, day
 * events, week and month modes and month paging; and the paged news list with its links. setUp
 * starts a backend and logs in as staff, leaving MainActivity in main for every test. Several
 * tests stop the backend or restart it with an edited seed to cause server errors, so tearDown
 * stops whichever one was started last. Helpers bind list rows by scrolling and idling, read
 * labels, run view animations by hand and drag lists with synthetic touches.
 */
package com.syvinix.katoen;

import static com.syvinix.katoen.TestApp.idleFor;
import static com.syvinix.katoen.TestApp.loginAs;
import static com.syvinix.katoen.TestApp.nextStarted;
import static com.syvinix.katoen.TestApp.openDrawerItem;
import static com.syvinix.katoen.TestApp.start;
import static com.syvinix.katoen.TestBackend.await;
import static com.syvinix.katoen.TestBackend.failInto;
import static com.syvinix.katoen.TestBackend.idleUntil;
import static com.syvinix.katoen.TestBackend.into;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.LineBackgroundSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.activeandroid.query.Select;

import com.syvinix.civitas.library.CalendarDay;
import com.syvinix.civitas.library.MaterialCalendarView;
import com.syvinix.civitas.library.spans.DotSpan;
import com.syvinix.katoen.about.About;
import com.syvinix.katoen.encuestas.EncuestaMultiple;
import com.syvinix.katoen.encuestas.EncuestasFragment;
import com.syvinix.katoen.encuestas.ListPreguntasAdapter;
import com.syvinix.katoen.incidencias.CreateIncidencia;
import com.syvinix.katoen.incidencias.IncidenciasFragment;
import com.syvinix.katoen.models.Evento;
import com.syvinix.katoen.models.Incidencia;
import com.syvinix.katoen.models.Notificacion;
import com.syvinix.katoen.models.State;
import com.syvinix.katoen.notificaciones.ListNotificacionesAdapter;
import com.syvinix.katoen.notificaciones.WebView;
import com.syvinix.katoen.requests.WSConnect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import backend.Backend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The drawer's screens, run from the app's start as the staff user. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * The Robolectric application, for calls made outside a screen, such as direct WSConnect
     * requests.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Reassigned whenever a test restarts the backend, so tearDown always stops the current one.
     */
    private Backend backend;
    /**
     * The staff user's MainActivity, opened fresh by setUp for each test.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        backend = TestBackend.start();
        main = (MainActivity) loginAs("staff@example.test", "staff123");
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Scrolls to the position and idles so the RecyclerView binds a holder there; for a row off
     * screen, findViewHolderForAdapterPosition would otherwise return null and this call would
     * throw.
     */
    private static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        idleFor(100);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Reads the text of the TextView with the given id under parent.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Reads each complaint row's number label in adapter order, scrolling row by row so that every
     * row is bound.
     */
    private List<String> complaintNumbers() {
        RecyclerView list = main.findViewById(R.id.lv_incidencias);
        List<String> numbers = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            numbers.add(text(row(list, i), R.id.item_incidencia));
        }
        return numbers;
    }

    @Test
    public void complaintsListFiltersRefreshesAndOpensTheForm() throws Exception {
        // The reference data and the complaints download side by side; the list names states
        // once both are in, as a tap on the "all" filter shows.
        idleUntil(() -> ((RecyclerView) main.findViewById(R.id.lv_incidencias)).getAdapter().getItemCount() == 6
                && new Select().from(State.class).where("idState = ?", 8).executeSingle() != null);
        // Seed order is newest first, so in 6…1 position 3 holds complaint 3, which must show the
        // completed state in green together with its resolution and terminal.
        main.findViewById(R.id.filter_allIncidencias).performClick();
        assertEquals(Arrays.asList("6", "5", "4", "3", "2", "1"), complaintNumbers());
        View completed = row(main.findViewById(R.id.lv_incidencias), 3);
        assertEquals("Completada", text(completed, R.id.item_estado));
        assertEquals(Color.parseColor("#4CAF50"), ((TextView) completed.findViewById(R.id.item_estado)).getCurrentTextColor());
        assertEquals("Cambiado el motor de la puerta", text(completed, R.id.resolution_text));
        assertEquals("Terminal Tarragona", text(completed, R.id.item_terminal));

        // The "mine" filter keeps complaints 4 and 3, and the "assigned to me" filter keeps only
        // 2.
        main.findViewById(R.id.filter_myIncidencias).performClick();
        assertEquals(Arrays.asList("4", "3"), complaintNumbers());
        main.findViewById(R.id.filter_incidenciasToMe).performClick();
        assertEquals(Arrays.asList("2"), complaintNumbers());

        Incidencia incidencia = new Incidencia();
        incidencia.setDescription("Nueva desde otro móvil");
        incidencia.setIdCategory(2);
        AtomicReference<JSONObject> answer = new AtomicReference<>();
        // Adds a complaint straight through WSConnect, as another device would, with into and
        // failInto sharing one reference that await then waits on.
        WSConnect.addComplaints(context, incidencia, false, into(answer), failInto(answer));
        await(answer);
        main.findViewById(R.id.filter_allIncidencias).performClick();
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipe_container);
        ((SwipeRefreshLayout.OnRefreshListener) main.getSupportFragmentManager().findFragmentById(R.id.container)).onRefresh();
        idleUntil(() -> !swipe.isRefreshing());
        assertEquals(7, complaintNumbers().size());

        // The floating button starts CreateIncidencia.
        main.findViewById(R.id.fab).performClick();
        Intent form = nextStarted(main);
        assertEquals(CreateIncidencia.class.getName(), form.getComponent().getClassName());
    }

    /**
     * Opens drawer entry 1 and waits until the list holds five polls, since they arrive by
     * request.
     */
    private RecyclerView openPolls() throws Exception {
        openDrawerItem(main, 1);
        RecyclerView polls = main.findViewById(R.id.rv_encuestas);
        idleUntil(() -> polls.getAdapter().getItemCount() == 5);
        return polls;
    }

    /**
     * Collects the percentage label of each option in a done poll's results layout, in option
     * order.
     */
    private static List<String> percentages(View done) {
        LinearLayout options = done.findViewById(R.id.layout_encuesta_done_options);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < options.getChildCount(); i++) {
            texts.add(text(options.getChildAt(i), R.id.txt_encuesta_done_option_percent));
        }
        return texts;
    }

    @Test
    public void simplePollsAreAnsweredInlineWithAChoiceOrFreeText() throws Exception {
        RecyclerView polls = openPolls();
        // Row 2 is already answered and shows the done-date label, while row 0 is open and shows
        // the plain date label.
        assertTrue(text(row(polls, 2), R.id.txt_data_encuesta_done).startsWith(main.getString(R.string.txt_fecha_done_encuesta)));
        assertTrue(text(row(polls, 0), R.id.txt_data_encuesta).startsWith(main.getString(R.string.txt_fecha_encuesta)));

        View open = row(polls, 0);
        open.findViewById(R.id.btn_encuesta_enviar).performClick();
        // Sending with no option chosen is refused by toast at once.
        assertEquals(main.getString(R.string.txt_noselected_encuesta), ShadowToast.getTextOfLatestToast());
        LinearLayout options = open.findViewById(R.id.layout_encuesta_options);
        options.getChildAt(1).findViewById(R.id.layout_option_item).performClick();
        open.findViewById(R.id.btn_encuesta_enviar).performClick();
        // After the choice is sent, the row is rebound as results, which show the new vote in the
        // tallies.
        idleUntil(() -> main.getString(R.string.txt_done_encuesta).equals(ShadowToast.getTextOfLatestToast()));
        // The extra idle lets the list rebind the row after the toast has appeared.
        idleFor(200);
        assertEquals(Arrays.asList("33%", "66%", "0%"), percentages(row(polls, 0)));

        View training = row(polls, 4);
        LinearLayout choices = training.findViewById(R.id.layout_encuesta_options);
        // Row 4's third option takes free text, typed after choosing it.
        choices.getChildAt(2).findViewById(R.id.layout_option_item).performClick();
        ((EditText) choices.getChildAt(2).findViewById(R.id.editable_answer)).setText("Soldadura");
        // Clearing the toasts stops the wait below from matching the toast left by the first send.
        ShadowToast.reset();
        training.findViewById(R.id.btn_encuesta_enviar).performClick();
        idleUntil(() -> main.getString(R.string.txt_done_encuesta).equals(ShadowToast.getTextOfLatestToast()));
        idleFor(200);
        View done = row(polls, 4);
        // The sent choice holds all of this poll's votes, and its results echo the typed answer.
        assertEquals(Arrays.asList("0%", "0%", "100%"), percentages(done));
        LinearLayout doneOptions = done.findViewById(R.id.layout_encuesta_done_options);
        assertEquals("Soldadura", text(doneOptions.getChildAt(2), R.id.your_answer));
    }

    @Test
    public void screensLeftBeforeTheirServerErrorsArriveStayUp() throws Exception {
        backend.stop();
        // Restarts the backend with a seed lacking polls and zones, so the requests for them fail.
        JSONObject seed = new JSONObject(Backend.readSeed());
        seed.remove("polls");
        seed.remove("zones");
        backend = TestBackend.start(seed.toString());
        FragmentManager fragments = main.getSupportFragmentManager();
        // commitNow swaps at once, so the polls and complaints screens start their requests and
        // are gone before the replies arrive.
        fragments.beginTransaction().replace(R.id.container, EncuestasFragment.getInstance()).commitNow();
        fragments.beginTransaction().replace(R.id.container, IncidenciasFragment.getInstance()).commitNow();
        fragments.beginTransaction().replace(R.id.container, About.getInstance()).commitNow();
        // The error toast must still appear, and after settling it must remain the latest with the
        // activity alive.
        idleUntil(() -> main.getString(R.string.server_error).equals(ShadowToast.getTextOfLatestToast()));
        TestBackend.settle(300);
        assertEquals(main.getString(R.string.server_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void multiQuestionPollIsSentAndTurnsReadOnly() throws Exception {
        RecyclerView polls = openPolls();
        // Tapping row 3's container starts EncuestaMultiple, a screen with three questions.
        row(polls, 3).findViewById(R.id.container).performClick();
        EncuestaMultiple poll = start(nextStarted(main));
        RecyclerView questions = poll.findViewById(R.id.rv_encuestas);
        assertEquals(3, questions.getAdapter().getItemCount());
        ((LinearLayout) row(questions, 0).findViewById(R.id.layout_encuesta_options)).getChildAt(0)
                .findViewById(R.id.layout_option_item).performClick();
        ((LinearLayout) row(questions, 1).findViewById(R.id.layout_encuesta_options)).getChildAt(1)
                .findViewById(R.id.layout_option_item).performClick();
        ((EditText) row(questions, 2).findViewById(R.id.editable_answer)).setText("Más luz en el muelle");
        // Rows bound again show what was chosen and typed.
        questions.getAdapter().notifyDataSetChanged();
        // Idles so the rebind runs before the typed answer is read back.
        idleFor(100);
        assertEquals("Más luz en el muelle", text(row(questions, 2), R.id.editable_answer));
        // A send that gets no answer gives the screen back.
        backend.stop();
        // With the backend stopped this send fails and must end with server_error.
        shadowOf(poll).clickMenuItem(R.id.menu_send_encuesta);
        idleUntil(() -> poll.getString(R.string.server_error).equals(ShadowToast.getTextOfLatestToast()));
        // A zero result means FLAG_NOT_TOUCHABLE is clear, so the screen takes touches again after
        // the failure.
        assertEquals(0, poll.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        backend = TestBackend.start();
        // The send item stays visible after the failure, so the same answers can be sent again
        // once the backend is back.
        assertTrue(shadowOf(poll).getOptionsMenu().findItem(R.id.menu_send_encuesta).isVisible());
        shadowOf(poll).clickMenuItem(R.id.menu_send_encuesta);
        idleUntil(() -> poll.getString(R.string.txt_done_encuesta).equals(ShadowToast.getTextOfLatestToast()));
        idleFor(200);
        // After a successful send the send item is hidden and every row shows results; the
        // free-text question echoes what was typed.
        assertFalse(shadowOf(poll).getOptionsMenu().findItem(R.id.menu_send_encuesta).isVisible());
        View free = row(questions, 2);
        assertNotNull(free.findViewById(R.id.layout_encuesta_done_options));
        assertEquals("Más luz en el muelle", text(((LinearLayout) free.findViewById(R.id.layout_encuesta_done_options))
                .getChildAt(0), R.id.your_answer));
        assertEquals(Arrays.asList("100%", "0%"), percentages(row(questions, 0)));
        // The same rows shown in the other mode get that mode's layout.
        ListPreguntasAdapter adapter = (ListPreguntasAdapter) questions.getAdapter();
        // Passing the same list back with mode 0 rebinds the rows with the option layout instead
        // of the results layout.
        adapter.setData(adapter.getData(), 0);
        idleFor(100);
        assertNotNull(row(questions, 0).findViewById(R.id.layout_encuesta_options));
    }

    /** The number of dots on each day of the calendar's month, as the seed's events give them. */
    private static Map<CalendarDay, Integer> expectedDots(CalendarDay month) {
        // Day offsets from today, one per event: two today, one in two days, four in five days,
        // one four days back, one 31 days ahead and one 30 days back.
        int[] offsets = {0, 0, 2, 5, 5, 5, 5, -4, 31, -30};
        Map<CalendarDay, Integer> dots = new HashMap<>();
        for (int offset : offsets) {
            Calendar day = Calendar.getInstance();
            day.add(Calendar.DAY_OF_MONTH, offset);
            CalendarDay calendarDay = CalendarDay.from(day);
            // Only days inside the shown month count, and merge adds 1 per repeat, so the offsets
            // 0, 0 give that day a count of 2.
            if (calendarDay.getMonth() == month.getMonth() && calendarDay.getYear() == month.getYear()) {
                dots.merge(calendarDay, 1, Integer::sum);
            }
        }
        return dots;
    }

    private static void assertDots(MaterialCalendarView calendar) {
        // Walks day by day from the current date's calendar until the month changes, checking each
        // tile.
        Map<CalendarDay, Integer> expected = expectedDots(calendar.getCurrentDate());
        Calendar day = calendar.getCurrentDate().getCalendar();
        int month = day.get(Calendar.MONTH);
        while (day.get(Calendar.MONTH) == month) {
            CalendarDay calendarDay = CalendarDay.from(day);
            TextView tile = calendar.findViewWithTag(calendarDay);
            // A month fetched again lays its dots again, each over its twin, so only their
            // presence is compared here.
            int dots = ((Spanned) tile.getText()).getSpans(0, tile.length(), DotSpan.class).length;
            // The day's string is the failure message, so a mismatch names the day.
            assertEquals(calendarDay.toString(), expected.containsKey(calendarDay), dots > 0);
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    /** Runs the view animation that the host would run while drawing frames. */
    private static void finishAnimation(View view) {
        // Starts the animation at the current time and steps its transformation 16 ms at a time
        // until it reports that it has ended, then idles so the work posted at its end runs.
        Animation animation = view.getAnimation();
        long time = SystemClock.uptimeMillis();
        animation.setStartTime(time);
        Transformation transformation = new Transformation();
        while (animation.getTransformation(time, transformation)) {
            time += 16;
        }
        idleFor(100);
    }

    /**
     * Sends a down, two moves and an up at x 100 over 150 ms, the first move halfway; the drag is
     * upward when fromY is greater than toY.
     */
    private static void drag(RecyclerView list, float fromY, float toY) {
        long time = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, 100, (fromY + toY) / 2, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_MOVE, 100, toY, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 150, MotionEvent.ACTION_UP, 100, toY, 0));
        idleFor(100);
    }

    @Test
    public void agendaShowsDotsDayEventsAndPagesMonths() throws Exception {
        // Kept so the end of the test can check that the calendar's weekday names left the default
        // locale unchanged.
        java.util.Locale locale = java.util.Locale.getDefault();
        openDrawerItem(main, 2);
        MaterialCalendarView calendar = main.findViewById(R.id.calendarView);
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipe_container);
        // The month's events load by request; dots are checked only once the refresh has ended.
        idleUntil(() -> !swipe.isRefreshing());
        assertDots(calendar);
        CalendarDay today = CalendarDay.from(Calendar.getInstance());
        TextView todayTile = calendar.findViewWithTag(today);
        DotSpan[] todayDots = ((Spanned) todayTile.getText()).getSpans(0, todayTile.length(), DotSpan.class);
        // Today has two events, so its tile carries two dots.
        assertEquals(2, todayDots.length);
        // Today's mark and the selected day's mark, both on today at the start.
        assertEquals(4, ((Spanned) todayTile.getText()).getSpans(0, todayTile.length(), LineBackgroundSpan.class).length);
        Calendar busy = Calendar.getInstance();
        busy.add(Calendar.DAY_OF_MONTH, 5);
        TextView busyTile = calendar.findViewWithTag(CalendarDay.from(busy));
        // Five days ahead may fall in the next month and then has no tile in this view; when it is
        // shown it carries four dots.
        if (busyTile != null) {
            assertEquals(4, ((Spanned) busyTile.getText()).getSpans(0, busyTile.length(), DotSpan.class).length);
        }

        todayTile.performClick();
        RecyclerView events = main.findViewById(R.id.recyclerViewEvents);
        idleFor(100);
        // Tapping today lists its two events below the calendar.
        assertEquals(2, events.getAdapter().getItemCount());
        View first = row(events, 0);
        assertEquals(View.VISIBLE, first.findViewById(R.id.event_unviewed).getVisibility());
        first.performClick();
        // Opening the first event clears its unviewed mark once the backend has answered.
        idleUntil(() -> row(events, 0).findViewById(R.id.event_unviewed).getVisibility() == View.GONE);
        AtomicReference<JSONObject> answer = new AtomicReference<>();
        // Dates go as day-month-year with a 1-based month, so day 7 with getMonth() 2 gives
        // "07-03-" and then the year; ENGLISH keeps the digits ASCII.
        String day = String.format(java.util.Locale.ENGLISH, "%02d-%02d-%d", today.getDay(), today.getMonth() + 1, today.getYear());
        WSConnect.getEvents(context, day, day, into(answer), failInto(answer));
        JSONArray todays = await(answer).getJSONArray("result");
        int viewed = 0;
        for (int i = 0; i < todays.length(); i++) viewed += todays.getJSONObject(i).getInt("viewed");
        // Of today's two events only the opened one is marked viewed on the backend.
        assertEquals(1, viewed);

        // Dragging the events list up by 200 collapses the calendar to one week row and keeps
        // today selected; dragging it back down restores six rows.
        drag(events, 300, 100);
        finishAnimation(calendar);
        assertEquals(today, calendar.getSelectedDate());
        ViewGroup grid = (ViewGroup) calendar.getChildAt(2);
        assertEquals(1, grid.getChildCount());
        drag(events, 100, 300);
        finishAnimation(calendar);
        assertEquals(6, grid.getChildCount());

        ViewGroup header = (ViewGroup) calendar.getChildAt(0);
        // The header's third child pages forward; (month + 1) % 12 wraps December, whose
        // getMonth() is 11, to 0.
        header.getChildAt(2).performClick();
        idleUntil(() -> !swipe.isRefreshing());
        assertEquals((today.getMonth() + 1) % 12, calendar.getCurrentDate().getMonth());
        assertDots(calendar);

        backend.stop();
        // With the backend stopped, paging back fails with server_error, yet the calendar still
        // returns to this month and shows its dots.
        header.getChildAt(0).performClick();
        idleUntil(() -> main.getString(R.string.server_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(today.getMonth(), calendar.getCurrentDate().getMonth());
        assertDots(calendar);
        // Catalan weekday names leave the app's locale as it was.
        assertEquals(locale, java.util.Locale.getDefault());

        // A reply with an entry that fails to parse keeps the stored events.
        int stored = new Select().from(Evento.class).<List<Evento>>execute().size();
        assertTrue(stored > 0);
        JSONObject seed = new JSONObject(Backend.readSeed());
        // Removing the first event's color makes that entry fail to parse; after the next month is
        // fetched, the stored count must be unchanged.
        seed.getJSONArray("events").getJSONObject(0).remove("color");
        backend = TestBackend.start(seed.toString());
        header.getChildAt(2).performClick();
        idleUntil(() -> !swipe.isRefreshing());
        assertEquals(stored, new Select().from(Evento.class).<List<Evento>>execute().size());
    }

    /**
     * Parses the number after "Noticia " in each title, so "Noticia 12" gives 12; the check relies
     * on the seed's titles having that form.
     */
    private static List<Integer> newsIds(ListNotificacionesAdapter adapter) {
        List<Integer> ids = new ArrayList<>();
        for (Notificacion item : adapter.getData()) {
            ids.add(Integer.parseInt(item.getTitulo().substring("Noticia ".length())));
        }
        return ids;
    }

    /** Taps the row's first link of the type and gives the address the web view then loads. */
    private String openedPage(View row, Class<? extends ClickableSpan> type) throws Exception {
        TextView body = row.findViewById(R.id.cuerpo);
        ((Spanned) body.getText()).getSpans(0, body.length(), type)[0].onClick(body);
        WebView page = start(nextStarted(main));
        ViewGroup content = page.findViewById(android.R.id.content);
        // The opened screen's first content child is the WebView, and its shadow gives the last
        // URL loaded.
        return shadowOf((android.webkit.WebView) content.getChildAt(0)).getLastLoadedUrl();
    }

    @Test
    public void newsArePagedRefreshedAndLinkToTheirWebPages() throws Exception {
        openDrawerItem(main, 3);
        RecyclerView list = main.findViewById(R.id.rv_notificaciones);
        ListNotificacionesAdapter adapter = (ListNotificacionesAdapter) list.getAdapter();
        // Each scroll to the last row can start loading the next page; the loop stops once twelve
        // items are in, or after ten tries.
        for (int i = 0; i < 10 && adapter.getData().size() < 12; i++) {
            list.scrollToPosition(adapter.getItemCount() - 1);
            TestBackend.settle(300);
        }
        assertEquals(Arrays.asList(12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1), newsIds(adapter));
        assertEquals(12, adapter.getItemCount());
        // The first item has an image and the second has none, so the rows' layouts differ.
        assertNotNull(row(list, 0).findViewById(R.id.image));
        assertNull(row(list, 1).findViewById(R.id.image));

        ((SwipeRefreshLayout.OnRefreshListener) main.getSupportFragmentManager().findFragmentById(R.id.container)).onRefresh();
        // A refresh replaces the paged list with the first page, the five newest items.
        idleUntil(() -> adapter.getData().size() == 5);
        assertEquals(Arrays.asList(12, 11, 10, 9, 8), newsIds(adapter));

        // A hashtag span opens that hashtag's page and a callout span opens the named account's
        // page, each in the app's WebView screen.
        assertEquals("https://twitter.com/hashtag/seguridad", openedPage(row(list, 3), com.syvinix.katoen.notificaciones.Hashtag.class));
        assertEquals("https://twitter.com/puerto_noticias", openedPage(row(list, 2), com.syvinix.katoen.notificaciones.CalloutLink.class));
    }
}
