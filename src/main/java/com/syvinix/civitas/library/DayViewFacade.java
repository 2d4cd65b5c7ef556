package com.syvinix.civitas.library;

import java.util.ArrayList;
import java.util.List;

/**
 * What a decorator may change on a day: the spans laid over its number.
 */
public class DayViewFacade {

    private final List<Object> spans = new ArrayList<>();

    public void addSpan(Object span) {
        spans.add(span);
    }

    List<Object> getSpans() {
        return spans;
    }
}
