// Stand-in for PrimeCalendar (not served by the registries here): a day and time kept in a
// java.util.Calendar, with only the members this app calls.
package com.aminography.primecalendar;

import java.util.Calendar;
import java.util.Date;

public abstract class PrimeCalendar {
    private final Calendar calendar = Calendar.getInstance();

    public Date getTime() {
        return calendar.getTime();
    }

    public long getTimeInMillis() {
        return calendar.getTimeInMillis();
    }

    public int get(int field) {
        return calendar.get(field);
    }

    public void add(int field, int amount) {
        calendar.add(field, amount);
    }

    public void set(int year, int month, int dayOfMonth) {
        calendar.clear();
        calendar.set(year, month, dayOfMonth);
    }
}
