/*
 * Shows a month calendar above a list of the selected day's events, fetched from a web service and
 * cached in the local Evento table. onCreateView sizes and configures the calendar and wires the
 * scroll, date and month listeners. It then calls getEvents for today and installs the two
 * selection decorators. getEvents requests a three-month window, replaces the stored events on
 * success and builds one dot decorator per event day; on failure it rebuilds the dots from stored
 * events of the shown month. Scrolling the list down collapses the calendar to week rows through a
 * height animation, and scrolling back to the top expands it again, with canviantEstil suppressing
 * scroll-driven switches and month reloads while an animation runs.
 */
package com.syvinix.katoen.calendar;

import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syvinix.civitas.library.CalendarDay;
import com.syvinix.civitas.library.CalendarMode;
import com.syvinix.civitas.library.MaterialCalendarView;
import com.syvinix.civitas.library.OnDateSelectedListener;
import com.syvinix.civitas.library.OnMonthChangedListener;
import com.syvinix.katoen.MainActivity;
import com.syvinix.katoen.R;
import com.syvinix.katoen.models.Evento;
import com.syvinix.katoen.requests.WSConnect;
import com.syvinix.katoen.utils.MultilanguageWeekDayFormatter;
import com.syvinix.katoen.utils.SpacesItemDecorationCards;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalendarFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Host activity captured in onCreate, used as the request context and for resources and toasts
     * inside the network callbacks.
     */
    private MainActivity mainActivity;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Today's date in a calendar built with a Catalan/Spain locale, set in onCreateView; it seeds
     * the shown month, the initial selection and the today marker.
     */
    private Calendar dateActual;
    /**
     * Height in pixels of one calendar row; the calendar is 8 rows tall in month mode and 3 in
     * week mode, and both animations use these two heights.
     */
    private int tile_test_height;
    private MaterialCalendarView calendarView;
    /**
     * True while a height animation between the modes is running; set in onAnimationStart and
     * cleared in onAnimationEnd.
     */
    private boolean canviantEstil = false;
    /**
     * Records whether onScrolled fired since the last drag began, so an idle state reached without
     * any movement can fall back to the recycler view's own direction flag.
     */
    private boolean scrolled = false;
    private LinearLayoutManager linearLayoutManager;

    private List<Evento> eventsList;
    private EventsListAdapter mAdapter;

    /**
     * Mode the fragment believes is shown; both change methods compare against it, so asking for
     * the current mode again starts no animation.
     */
    private CalendarMode calendarMode = CalendarMode.MONTHS;

    /**
     * Marks today in the primary color, while selectedDecoratorDay marks the user's selection and
     * is moved by removing, updating and re-adding it.
     */
    private SelectedDecorator selectedDecorator;
    private SelectedDecorator selectedDecoratorDay;

    public static CalendarFragment getInstance() {
        return new CalendarFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the host to be MainActivity; any other host throws ClassCastException
        // here.
        mainActivity = (MainActivity) getActivity();
        eventsList = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View v = inflater.inflate(R.layout.calendar_activity, container, false);

        dateActual = Calendar.getInstance(new Locale("ca", "ES"));

        final ScrollableRecyclerView recyclerView = v.findViewById(R.id.recyclerViewEvents);

        // A downward scroll (dy > 0) collapses to week mode at once, while an upward scroll
        // expands only when the first item is visible, so the calendar stays collapsed while the
        // list is still mid-way.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                scrolled = true;
                if (!canviantEstil) {
                    if (dy > 0) {
                        changeToWeekMode();
                    } else if (dy < 0) {
                        // Comprovam que el primer item visible es el primer de tots
                        if (linearLayoutManager.findFirstVisibleItemPosition() == 0) {
                            changeToMonthMode();
                        }
                    }
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // A new drag clears scrolled; if the list then settles idle without any onScrolled
                // call, as with a drag that moves nothing, isToWeekView decides which mode to
                // show.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    scrolled = false;
                } else if (newState == RecyclerView.SCROLL_STATE_IDLE && !scrolled) {
                    if (((ScrollableRecyclerView) recyclerView).isToWeekView()) {
                        changeToWeekMode();
                    } else {
                        changeToMonthMode();
                    }
                }
            }
        });

        mSwipeRefreshLayout = v.findViewById(R.id.swipe_container);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        // The pull gesture is disabled, so the layout serves only as the spinner shown while
        // getEvents runs.
        mSwipeRefreshLayout.setEnabled(false);

        linearLayoutManager = new LinearLayoutManager(getActivity());

        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.addItemDecoration(new SpacesItemDecorationCards(0, 12));
        mAdapter = new EventsListAdapter(getActivity(), eventsList);
        recyclerView.setAdapter(mAdapter);

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // A row gets a sixth of half the screen height minus 100dp. E.g. a display 1920 px high at
        // 480 dpi: 100dp is 300 px, so (960 - 300) / 6 = 110 px per row, and the month view is 880
        // px tall.
        tile_test_height = (size.y / 2 - (int) convertDpToPixel(100)) / 6;

        calendarView = v.findViewById(R.id.calendarView);
        calendarView.setTileHeigh(tile_test_height);
        calendarView.setCalendarDisplayMode(CalendarMode.MONTHS);

        calendarView.setFirstDayOfWeek(Calendar.MONDAY);
        calendarView.setCurrentDate(dateActual);
        calendarView.setSelectedDate(dateActual);

        calendarView.setSelectionColor(Color.WHITE);

        calendarView.setWeekDayFormatter(new MultilanguageWeekDayFormatter());
        calendarView.setTitleMonths(R.array.months);
        calendarView.setArrowColor(getResources().getColor(R.color.colorPrimary));
        calendarView.setHeaderTextAppearance(R.style.CalendarTitle);
        calendarView.setWeekDayTextAppearance(R.style.CalendarWeekDays);

        // This starting height must equal the start of the week animation (tile_test_height * 8)
        // so the collapse begins without a jump.
        calendarView.getLayoutParams().height = tile_test_height * 8;

        // Selecting a day reads only the stored events, then moves the selection marker by
        // removing the decorator, changing its day and adding it back so the calendar redraws it.
        calendarView.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(MaterialCalendarView widget, CalendarDay date,
                                       boolean selected) {
                getDayItems(date.getDay(), date.getMonth(), date.getYear());
                calendarView.removeDecorator(selectedDecoratorDay);
                selectedDecoratorDay.changeCalendarDay(date);
                calendarView.addDecorator(selectedDecoratorDay);
            }

        });

        // Paging to another month fetches that month's window, except while a week/month animation
        // is running.
        calendarView.setOnMonthChangedListener(new OnMonthChangedListener() {
            @Override
            public void onMonthChanged(MaterialCalendarView widget, CalendarDay date) {
                if (!canviantEstil) {
                    getEvents(date);
                }
            }
        });

        // setSelectedDecorators clears every decorator before adding the two selection markers, so
        // it runs here, before the asynchronous response can add event dots.
        getEvents(CalendarDay.from(dateActual));

        setSelectedDecorators();

        return v;
    }

    /**
     * Fetches events from the first day of the month before date to the last day of the month
     * after it, sent as dd-MM-yyyy strings.
     */
    private void getEvents(CalendarDay date) {
        mSwipeRefreshLayout.setRefreshing(true);

        // Shifting by one month with add() rolls the year when needed, so for a January date the
        // lower bound falls in December of the previous year.
        Calendar firstDayMinus1Month = new GregorianCalendar();
        firstDayMinus1Month.setTime(date.getDate());
        firstDayMinus1Month.add(Calendar.MONTH, -1);

        Calendar lastDayPlus1Month = new GregorianCalendar();
        lastDayPlus1Month.setTime(date.getDate());
        lastDayPlus1Month.add(Calendar.MONTH, 1);

        // Calendar.MONTH is zero-based, hence the + 1. E.g. for any day in March, date1 is
        // 01-02-yyyy, taking February's minimum day, and date2 is 30-04-yyyy, taking April's
        // actual length.
        String date1 = String.format(Locale.ENGLISH,
                "%02d-%02d-%d",
                firstDayMinus1Month.getActualMinimum(Calendar.DAY_OF_MONTH),
                firstDayMinus1Month.get(Calendar.MONTH) + 1,
                firstDayMinus1Month.get(Calendar.YEAR));
        String date2 = String.format(Locale.ENGLISH,
                "%02d-%02d-%d",
                lastDayPlus1Month.getActualMaximum(Calendar.DAY_OF_MONTH),
                lastDayPlus1Month.get(Calendar.MONTH) + 1,
                lastDayPlus1Month.get(Calendar.YEAR));

        // On success with error false, the stored events are replaced and dot decorators are built
        // in the same pass; with error true nothing is stored and only the spinner stops.
        WSConnect.getEvents(mainActivity, date1, date2, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (!response.getBoolean("error")) {
                        JSONArray resultat = response.getJSONArray("result");
                        List<EventDecorator> eventDecorators = new ArrayList<>();

                        //Bulk inserts using active android transaction
                        try {
                            // One transaction covers the delete and every insert. A JSONException
                            // mid-loop skips setTransactionSuccessful, so the stored events stay.
                            ActiveAndroid.beginTransaction();
                            new Delete().from(Evento.class).execute();
                            for (int i = 0; i < resultat.length(); i++) {
                                JSONObject eventJson = resultat.getJSONObject(i);
                                Evento e = new Evento(eventJson);
                                e.save();

                                // The event's date is turned into a CalendarDay so it can be
                                // compared with the days held by the decorators built so far.
                                Date data = e.getDate();

                                Calendar c = new GregorianCalendar();
                                c.setTime(data);

                                CalendarDay day = CalendarDay.from(c);

                                boolean daySaved = false;

                                // Events on the same day share one decorator, found by a linear
                                // scan on CalendarDay equality. E.g. three events on the 5th give
                                // one decorator holding three colors, and a fifth event on one day
                                // adds no dot.
                                for (int x = 0; x < eventDecorators.size(); x++) {
                                    if (eventDecorators.get(x).getCalendarDay().equals(day)) {
                                        eventDecorators.get(x).addColor(Color.parseColor(e.getColor()));
                                        daySaved = true;
                                    }
                                }

                                if (!daySaved) {

                                    // Dot radius and margin are both 2dp, converted to pixels for
                                    // the current screen density.
                                    EventDecorator eventDecorator = new EventDecorator((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, mainActivity.getResources().getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, mainActivity.getResources().getDisplayMetrics()), day);
                                    eventDecorator.addColor(Color.parseColor(e.getColor()));
                                    eventDecorators.add(eventDecorator);
                                }
                            }
                            ActiveAndroid.setTransactionSuccessful();
                        } finally {
                            ActiveAndroid.endTransaction();
                        }

                        // Process the result
                        if (calendarView != null) {
                            calendarView.addDecorators(eventDecorators);
                            // The day list is refreshed only when the selected date lies in the
                            // shown month; the day comes from the selection, the month and year
                            // from the shown page.
                            if (calendarView.getSelectedDate().getMonth() == calendarView.getCurrentDate().getMonth()) {
                                getDayItems(calendarView.getSelectedDate().getDay(), calendarView.getCurrentDate().getMonth(), calendarView.getCurrentDate().getYear());
                            }
                        }
                    }
                    mSwipeRefreshLayout.setRefreshing(false);
                } catch (JSONException e) {
                    // A malformed response only stops the spinner and leaves the calendar's
                    // existing dots.
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request shows a short toast, then builds dots from the local table,
                // filtered on the date_month and date_year columns that getDayItems also queries.
                Toast.makeText(mainActivity, mainActivity.getResources().getString(R.string.server_error), Toast.LENGTH_SHORT).show();

                List<EventDecorator> eventDecorators = new ArrayList<>();

                // Fall back to the locally stored events of the current month
                List<Evento> eventos = new Select().from(Evento.class).where("date_month = ?", calendarView.getCurrentDate().getMonth()).where("date_year = ?", calendarView.getCurrentDate().getYear()).execute();

                // Groups events by day in the same way as the success path, so the stored data
                // yields the same dots as a fresh response would for that month.
                for (Evento e : eventos) {

                    Date data = e.getDate();

                    Calendar c = new GregorianCalendar();
                    c.setTime(data);

                    CalendarDay day = CalendarDay.from(c);

                    boolean daySaved = false;

                    for (int x = 0; x < eventDecorators.size(); x++) {
                        if (eventDecorators.get(x).getCalendarDay().equals(day)) {
                            eventDecorators.get(x).addColor(Color.parseColor(e.getColor()));
                            daySaved = true;
                        }
                    }

                    if (!daySaved) {

                        EventDecorator eventDecorator = new EventDecorator((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, mainActivity.getResources().getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, mainActivity.getResources().getDisplayMetrics()), day);
                        eventDecorator.addColor(Color.parseColor(e.getColor()));
                        eventDecorators.add(eventDecorator);
                    }

                    // Process the result
                    calendarView.addDecorators(eventDecorators);
                    if (calendarView.getSelectedDate().getMonth() == calendarView.getCurrentDate().getMonth()) {
                        getDayItems(calendarView.getSelectedDate().getDay(), calendarView.getCurrentDate().getMonth(), calendarView.getCurrentDate().getYear());
                    }
                }
                // The spinner stops even when the local table holds no events for the month.
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    public void onRefresh() {
    }

    /**
     * Replaces the adapter's contents with the stored events whose date_day, date_month and
     * date_year match; callers pass CalendarDay's day, month and year values.
     */
    private void getDayItems(int day, int month, int year) {
        List<Evento> eventos = new Select().from(Evento.class).where("date_day = ?", day).where("date_month = ?", month).where("date_year = ?", year).execute();
        mAdapter.setData(eventos);
    }

    private void getMonthItems(int month, int year) {
        List<Evento> eventos = new Select().from(Evento.class).where("date_month = ?", month).where("date_year = ?", year).execute();
        mAdapter.setData(eventos);
    }

    /**
     * Clears every decorator, then adds today's marker in the primary color and the selection
     * marker in selector_code, both sized 12dp in pixels; the selection marker starts on the
     * calendar's current selection.
     */
    private void setSelectedDecorators() {
        calendarView.removeDecorators();
        selectedDecorator = new SelectedDecorator(CalendarDay.from(dateActual), getResources().getColor(R.color.colorPrimary), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics()));
        selectedDecoratorDay = new SelectedDecorator(calendarView.getSelectedDate(), getResources().getColor(R.color.selector_code), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics()));
        calendarView.addDecorator(selectedDecorator);
        calendarView.addDecorator(selectedDecoratorDay);
    }

    /**
     * Scales by densityDpi / 160 (DENSITY_DEFAULT). E.g. 100dp at 320 dpi is 100 * 2 = 200 px.
     */
    public float convertDpToPixel(float dp) {
        return dp * ((float) getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * Shrinks the calendar from 8 to 3 rows over 500 ms and switches the widget to week display
     * only when the animation ends, so the month grid stays visible while it collapses.
     */
    private void changeToWeekMode() {
        if (calendarMode != CalendarMode.WEEKS) {
            HeightAnimation heightAnimation = new HeightAnimation(calendarView, tile_test_height * 8, tile_test_height * 3);
            heightAnimation.setDuration(500);
            heightAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    canviantEstil = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The mode field is updated only after the animation ends, so a repeated
                    // request during the animation starts another collapse.
                    calendarView.setCalendarDisplayMode(CalendarMode.WEEKS);
                    calendarMode = CalendarMode.WEEKS;
                    canviantEstil = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            calendarView.startAnimation(heightAnimation);
        }
    }

    /**
     * Waits 250 ms, then grows the calendar from 3 to 8 rows over 500 ms.
     */
    private void changeToMonthMode() {
        if (calendarMode != CalendarMode.MONTHS) {
            HeightAnimation heightAnimation = new HeightAnimation(calendarView, tile_test_height * 3, tile_test_height * 8);
            heightAnimation.setStartOffset(250);
            heightAnimation.setDuration(500);
            heightAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    canviantEstil = true;
                    // Unlike the week switch, the month grid is set at the start, so the taller
                    // grid has content while the view expands.
                    calendarView.setCalendarDisplayMode(CalendarMode.MONTHS);
                    calendarMode = CalendarMode.MONTHS;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    canviantEstil = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            calendarView.startAnimation(heightAnimation);
        }
    }

}
