// Stand-in for PrimeCalendar's CivilCalendar (see PrimeCalendar): the Gregorian calendar, now.
package com.aminography.primecalendar.civil;

import com.aminography.primecalendar.PrimeCalendar;

public class CivilCalendar extends PrimeCalendar {}
