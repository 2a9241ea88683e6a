// Stand-in for PrimeDatePicker's RangeDaysPickCallback (see PrimeDatePicker).
package com.aminography.primedatepicker.picker.callback;

import com.aminography.primecalendar.PrimeCalendar;

public interface RangeDaysPickCallback {
    void onRangeDaysPicked(PrimeCalendar startDay, PrimeCalendar endDay);
}
