/*
 * Agenda event stored as an ActiveAndroid row. The JSON constructor parses the server date and
 * derives the split day, month and year columns from it. The viewed flag is the only field with a
 * setter, so reading an event can be recorded.
 */
package com.syvinix.katoen.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.syvinix.katoen.utils.DateFormatHelper;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An agenda event. date_day, date_month (0-11, as Calendar and CalendarDay number months) and
 * date_year are kept apart so that a day or a month can be queried.
 */
@Table(name = "Evento")
public class Evento extends Model {

    @Column(name = "idEvento")
    private int idEvento;
    @Column(name = "title")
    private String title = "";
    @Column(name = "description")
    private String description = "";
    /**
     * This default only applies to rows made with the no-arg constructor, because the JSON
     * constructor requires "color".
     */
    @Column(name = "color")
    private String color = "#000000";
    @Column(name = "date")
    private Date date;
    @Column(name = "date_day")
    private int dateDay;
    @Column(name = "date_month")
    private int dateMonth;
    @Column(name = "date_year")
    private int dateYear;
    @Column(name = "viewed")
    private boolean viewed;

    public Evento() {
        super();
    }

    public Evento(JSONObject json) throws JSONException {
        super();
        idEvento = json.getInt("id");
        title = json.getString("title");
        description = json.optString("description");
        color = json.getString("color");
        // A missing or 0 value gives false, and any non-zero number gives true.
        viewed = json.optInt("viewed") != 0;
        date = DateFormatHelper.getDateFromString(DateFormatHelper.FORMATO_FROM_SERVER, json.getString("date"));
        // The split columns come from the same parsed Date. For example, an event on the 5th of
        // March yields dateDay 5, dateMonth 2 and the year taken from the date.
        Calendar calendar = DateFormatHelper.getCalendarFromDate(date);
        dateDay = calendar.get(Calendar.DAY_OF_MONTH);
        dateMonth = calendar.get(Calendar.MONTH);
        dateYear = calendar.get(Calendar.YEAR);
    }

    public int getIdEvento() { return idEvento; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }
    public String getColor() { return color; }
    public Date getDate() { return date; }
    public boolean isViewed() { return viewed; }
    /**
     * This only changes the in-memory field; the row stays as it was until save() is called.
     */
    public void setViewed(boolean viewed) { this.viewed = viewed; }
}
