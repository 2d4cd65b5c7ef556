/*
 * Builds a calendar view in code and rebuilds every weekday label and day tile on each render
 * call. Every setter that changes what tiles show calls render. move, setCurrentDate and
 * setCalendarDisplayMode first store in currentDate the first day to show, using firstShown.
 * Tapping a tile stores its day in selectedDate, re-renders so the selection colour moves, then
 * tells the date listener. The arrows call move, which re-renders and then tells the month
 * listener.
 */
package com.syvinix.civitas.library;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvinix.civitas.library.format.DayFormatter;
import com.syvinix.civitas.library.format.WeekDayFormatter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

/**
 * A month (six weeks) or week calendar: a header with arrows and the month's name and year, a row
 * of weekday names, and a tile per day. Tapping a tile selects its day; the arrows move a month
 * (a week in week mode). Each tile's number carries the spans of every decorator that accepts its
 * day. Each tile is tagged with its CalendarDay.
 */
public class MaterialCalendarView extends LinearLayout {

    /**
     * Row and tile height in pixels, as LayoutParams take it.
     */
    private static final int DEFAULT_TILE_HEIGHT = 120;

    private final TextView title;
    private final TextView previous;
    private final TextView next;
    private final LinearLayout weekDays;
    private final LinearLayout grid;
    /**
     * Decorators are asked in list order for each shown tile on every render.
     */
    private final List<DayViewDecorator> decorators = new ArrayList<>();

    private CalendarMode mode = CalendarMode.MONTHS;
    private int firstDayOfWeek = Calendar.SUNDAY;
    private int tileHeight = DEFAULT_TILE_HEIGHT;
    private int selectionColor = Color.BLACK;
    private int weekDayAppearance;
    private String[] monthNames;
    private WeekDayFormatter weekDayFormatter = WeekDayFormatter.DEFAULT;
    /**
     * After move, setCurrentDate or setCalendarDisplayMode, this is the first day of the month
     * shown, or of the week in week mode. Its month and year also give the title.
     */
    private CalendarDay currentDate;
    /**
     * Moving to another month does not change this. A selected day outside the shown range is
     * simply not marked.
     */
    private CalendarDay selectedDate;
    private OnDateSelectedListener dateListener;
    private OnMonthChangedListener monthListener;

    public MaterialCalendarView(Context context) {
        this(context, null);
    }

    public MaterialCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        // The direction is passed to move: -1 goes back one step and 1 goes forward.
        previous = headerButton("\u2039", -1);
        next = headerButton("\u203A", 1);
        title = new TextView(context);
        title.setGravity(Gravity.CENTER);
        header.addView(previous);
        header.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        header.addView(next);
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        weekDays = new LinearLayout(context);
        addView(weekDays, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        grid = new LinearLayout(context);
        grid.setOrientation(VERTICAL);
        addView(grid, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // The view starts on today, with today selected. render needs every view field set, so it
        // runs last.
        currentDate = CalendarDay.from(CalendarUtils.getInstance());
        selectedDate = currentDate;
        render();
    }

    private TextView headerButton(String text, final int direction) {
        TextView button = new TextView(getContext());
        button.setText(text);
        button.setTextSize(28);
        button.setPadding(32, 0, 32, 0);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                move(direction);
            }
        });
        return button;
    }

    /** Moves one month, or one week in week mode, and tells the month listener. */
    private void move(int direction) {
        Calendar calendar = currentDate.getCalendar();
        // The date is normalised again after the add. In month mode, a constructor date of the
        // 31st plus one month lands on the shorter month's last day, and firstShown then sets day
        // 1.
        calendar.add(mode == CalendarMode.WEEKS ? Calendar.WEEK_OF_YEAR : Calendar.MONTH, direction);
        currentDate = firstShown(CalendarDay.from(calendar));
        render();
        if (monthListener != null) {
            // The listener is called after render, so the view it receives already shows the new
            // range.
            monthListener.onMonthChanged(this, currentDate);
        }
    }

    /** The first day shown for a day: its month's first day, or its week's in week mode. */
    private CalendarDay firstShown(CalendarDay day) {
        Calendar calendar = day.getCalendar();
        if (mode == CalendarMode.WEEKS) {
            // Steps back at most six days. For example, with firstDayOfWeek SUNDAY (1) and a
            // Wednesday (4), it goes back three days.
            while (calendar.get(Calendar.DAY_OF_WEEK) != firstDayOfWeek) {
                calendar.add(Calendar.DAY_OF_MONTH, -1);
            }
        } else {
            calendar.set(Calendar.DAY_OF_MONTH, 1);
        }
        return CalendarDay.from(calendar);
    }

    private void render() {
        // monthNames is indexed by the 0-based month, so an array set through setTitleMonths needs
        // twelve entries in calendar order.
        title.setText((monthNames != null ? monthNames[currentDate.getMonth()]
                : currentDate.getCalendar().getDisplayName(Calendar.MONTH, Calendar.LONG, java.util.Locale.getDefault()))
                + " " + currentDate.getYear());

        weekDays.removeAllViews();
        for (int i = 0; i < 7; i++) {
            TextView name = new TextView(getContext());
            if (weekDayAppearance != 0) {
                name.setTextAppearance(getContext(), weekDayAppearance);
            }
            name.setGravity(Gravity.CENTER);
            // Calendar numbers weekdays 1 (Sunday) to 7. With firstDayOfWeek MONDAY (2) and i = 6,
            // (2 - 1 + 6) % 7 + 1 = 1, which is Sunday, so the row ends on Sunday.
            name.setText(weekDayFormatter.format((firstDayOfWeek - 1 + i) % 7 + 1));
            weekDays.addView(name, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }

        grid.removeAllViews();
        Calendar day = currentDate.getCalendar();
        // Backs up to the first day of the week that holds currentDate. In month mode this puts
        // the month's first day in the top row.
        while (day.get(Calendar.DAY_OF_WEEK) != firstDayOfWeek) {
            day.add(Calendar.DAY_OF_MONTH, -1);
        }
        // Six rows always fit a month: it starts at most six days into a row, and 6 + 31 = 37 is
        // no more than 42.
        int weeks = mode == CalendarMode.WEEKS ? 1 : 6;
        for (int w = 0; w < weeks; w++) {
            LinearLayout row = new LinearLayout(getContext());
            for (int d = 0; d < 7; d++) {
                CalendarDay calendarDay = CalendarDay.from(day);
                // In month mode, days of the neighbouring months become blank views, so columns
                // stay aligned. In week mode every day gets a tile, even when the week crosses two
                // months.
                boolean shown = mode == CalendarMode.WEEKS || calendarDay.getMonth() == currentDate.getMonth();
                row.addView(shown ? tile(calendarDay) : new View(getContext()),
                        new LayoutParams(0, tileHeight, 1));
                day.add(Calendar.DAY_OF_MONTH, 1);
            }
            grid.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, tileHeight));
        }
    }

    private TextView tile(final CalendarDay calendarDay) {
        TextView tile = new TextView(getContext());
        tile.setTag(calendarDay);
        tile.setGravity(Gravity.CENTER);
        SpannableString label = new SpannableString(DayFormatter.DEFAULT.format(calendarDay));
        for (DayViewDecorator decorator : decorators) {
            if (decorator.shouldDecorate(calendarDay)) {
                DayViewFacade facade = new DayViewFacade();
                decorator.decorate(facade);
                for (Object span : facade.getSpans()) {
                    // Each span covers the whole number, from index 0 to its length.
                    label.setSpan(span, 0, label.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        tile.setText(label);
        // equals compares year, month and day, so a selection made from any Calendar matches its
        // tile.
        if (calendarDay.equals(selectedDate)) {
            tile.setTextColor(selectionColor);
        }
        tile.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The date listener always receives true for selected.
                selectedDate = calendarDay;
                render();
                if (dateListener != null) {
                    dateListener.onDateSelected(MaterialCalendarView.this, calendarDay, true);
                }
            }
        });
        return tile;
    }

    public void setTileHeigh(int height) {
        tileHeight = height;
        render();
    }

    public void setCalendarDisplayMode(CalendarMode calendarMode) {
        // Switching back to months uses currentDate as the anchor. If a week starts in the
        // previous month, that earlier month is shown.
        mode = calendarMode;
        // Week mode shows the selected day's week when it lies in the month shown.
        CalendarDay anchor = mode == CalendarMode.WEEKS && selectedDate.getMonth() == currentDate.getMonth()
                && selectedDate.getYear() == currentDate.getYear() ? selectedDate : currentDate;
        currentDate = firstShown(anchor);
        render();
    }

    public void setFirstDayOfWeek(int day) {
        // render walks back to the new first weekday, so the shown rows move to match it.
        firstDayOfWeek = day;
        render();
    }

    public void setCurrentDate(Calendar calendar) {
        // Stores the first day of the given day's month, or of its week in week mode, not the day
        // itself.
        currentDate = firstShown(CalendarDay.from(calendar));
        render();
    }

    public CalendarDay getCurrentDate() {
        return currentDate;
    }

    public void setSelectedDate(Calendar calendar) {
        // Only the mark moves. The shown month stays as it is.
        selectedDate = CalendarDay.from(calendar);
        render();
    }

    public CalendarDay getSelectedDate() {
        return selectedDate;
    }

    public void setSelectionColor(int color) {
        selectionColor = color;
        render();
    }

    public void setWeekDayFormatter(WeekDayFormatter formatter) {
        weekDayFormatter = formatter;
        render();
    }

    public void setTitleMonths(int arrayRes) {
        monthNames = getResources().getStringArray(arrayRes);
        render();
    }

    public void setArrowColor(int color) {
        // render never rebuilds the arrows, so their colour lasts without a re-render.
        previous.setTextColor(color);
        next.setTextColor(color);
    }

    public void setHeaderTextAppearance(int resId) {
        // render only changes the title's text, so this appearance is kept across renders.
        title.setTextAppearance(getContext(), resId);
    }

    public void setWeekDayTextAppearance(int resId) {
        // Kept in a field because render recreates the weekday labels. The value 0 leaves their
        // default appearance.
        weekDayAppearance = resId;
        render();
    }

    public void setOnDateChangedListener(OnDateSelectedListener listener) {
        // Replaces any earlier listener. Passing null stops the calls.
        dateListener = listener;
    }

    public void setOnMonthChangedListener(OnMonthChangedListener listener) {
        monthListener = listener;
    }

    public void addDecorator(DayViewDecorator decorator) {
        // The list allows duplicates, so a decorator added twice adds its spans twice.
        decorators.add(decorator);
        render();
    }

    public void addDecorators(Collection<? extends DayViewDecorator> newDecorators) {
        decorators.addAll(newDecorators);
        render();
    }

    public void removeDecorator(DayViewDecorator decorator) {
        // List.remove drops only the first equal entry.
        decorators.remove(decorator);
        render();
    }

    public void removeDecorators() {
        decorators.clear();
        render();
    }
}
