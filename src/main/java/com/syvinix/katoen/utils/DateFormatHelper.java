/*
 * Parses and formats dates with SimpleDateFormat patterns held as constants, and also gives the
 * current time in seconds and a Calendar for a Date. Each call builds a new formatter, so no
 * SimpleDateFormat, which is not thread-safe, is shared between threads.
 */
package com.syvinix.katoen.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateFormatHelper {

    public static final String FORMATO_DIA_MES = "dd-MMM";
    public static final String FORMATO_DIA_MES_ANYO = "dd/MM/yyyy";
    /**
     * Text in single quotes is literal, so 14:05 formats as "14:05 h".
     */
    public static final String FORMATO_HORA_MINUTO = "HH:mm' h'";

    public static final String FORMATO_MINUTO_SEGUNDO = "mm:ss";

    public static final String FORMATO_NOTIFICACION_NO_ANYO = "dd MMMM";
    public static final String FORMATO_NOTIFICACION_ANYO = "dd MMMM, yyyy";
    public static final String FORMATO_ANYO = "yyyy";

    public static final String FORMATO_EVENT_DATE = "EEEE',' dd MMMM 'de' yyyy";

    public static final String FORMATO_INCIDENCIA_ITEM_DAY = "dd MMM";
    public static final String FORMATO_INCIDENCIA_ITEM_HOUR = "HH:mm";

    public static final String FORMATO_DIA_MES_ANYO_HORA_MINUTO = "dd-MM-yyyy/HH:mm";
    public static final String FORMATO_DETAIL_INCIDENCIA_PROCESS = "HH:mm '-' dd MMMM yyyy";

    public static final String FORMATO_EVENT_ITEM_DAY = "dd";
    public static final String FORMATO_EVENT_ITEM_MONTH = "'de' MMM";

    public static final String FORMATO_FROM_SERVER = "yyyy-MM-dd HH:mm:ss";

    public static Date getDateFromString(String format, String stringDate){
        Date date = null;
        // Parsing uses English, so month and day names in the input are read as English whatever
        // the device locale is.
        SimpleDateFormat sdf =
                new SimpleDateFormat(format, Locale.ENGLISH);
        try {
            date = sdf.parse(stringDate);
        } catch (ParseException e) {
            return null;
        }

        return date;
    }

    public static String getFormattedDateFromDate(Locale locale, Date date, String format){

        SimpleDateFormat sdf =
                new SimpleDateFormat(format, locale);

        return sdf.format(date);

    }

    /**
     * Integer division drops the milliseconds, so 12,999 ms gives 12 seconds.
     */
    public static long getNow(){
        return Calendar.getInstance().getTimeInMillis() / 1000;
    }

    public static Calendar getCalendarFromDate(Date date){
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal;
    }

}
