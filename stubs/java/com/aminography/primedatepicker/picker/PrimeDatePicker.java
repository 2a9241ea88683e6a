// Stand-in for PrimeDatePicker (not served by the registries here): a dialog fragment with a start and an
// end day picker, neither past the maximum date, that hands the picked range, earlier day first, to its
// RangeDaysPickCallback. Only the members this app calls.
package com.aminography.primedatepicker.picker;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import com.aminography.primecalendar.PrimeCalendar;
import com.aminography.primecalendar.civil.CivilCalendar;
import com.aminography.primedatepicker.picker.callback.RangeDaysPickCallback;
import com.aminography.primedatepicker.picker.theme.base.ThemeFactory;
import java.util.Calendar;

public class PrimeDatePicker extends DialogFragment {
    private PrimeCalendar initialDate;
    private PrimeCalendar maxPossibleDate;
    private int firstDayOfWeek = Calendar.SUNDAY;
    private RangeDaysPickCallback callback;

    public static Builder bottomSheetWith(PrimeCalendar initialDate) {
        return new Builder(initialDate);
    }

    public static class Builder {
        private final PrimeDatePicker picker = new PrimeDatePicker();

        Builder(PrimeCalendar initialDate) {
            picker.initialDate = initialDate;
        }

        public Builder pickRangeDays(RangeDaysPickCallback callback) {
            picker.callback = callback;
            return this;
        }

        public Builder maxPossibleDate(PrimeCalendar date) {
            picker.maxPossibleDate = date;
            return this;
        }

        public Builder firstDayOfWeek(int day) {
            picker.firstDayOfWeek = day;
            return this;
        }

        /**
         * The theme is ignored here, unlike PrimeDatePicker, which styles the picker with it.
         */
        public Builder applyTheme(ThemeFactory theme) {
            return this;
        }

        public PrimeDatePicker build() {
            return picker;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = requireContext();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        DatePicker start = dayPicker(context);
        DatePicker end = dayPicker(context);
        Button done = new Button(context);
        done.setText("OK");
        done.setOnClickListener(v -> {
            PrimeCalendar startDay = day(start);
            PrimeCalendar endDay = day(end);
            dismiss();
            if (startDay.getTimeInMillis() <= endDay.getTimeInMillis()) {
                callback.onRangeDaysPicked(startDay, endDay);
            } else {
                callback.onRangeDaysPicked(endDay, startDay);
            }
        });
        layout.addView(label(context, "Start day"));
        layout.addView(start);
        layout.addView(label(context, "End day"));
        layout.addView(end);
        layout.addView(done);
        ScrollView scroll = new ScrollView(context);
        scroll.addView(layout);
        return scroll;
    }

    private static TextView label(Context context, String text) {
        TextView label = new TextView(context);
        label.setText(text);
        return label;
    }

    private DatePicker dayPicker(Context context) {
        DatePicker picker = new DatePicker(context);
        picker.init(initialDate.get(Calendar.YEAR), initialDate.get(Calendar.MONTH),
                initialDate.get(Calendar.DAY_OF_MONTH), null);
        if (maxPossibleDate != null) {
            picker.setMaxDate(maxPossibleDate.getTimeInMillis());
        }
        picker.setFirstDayOfWeek(firstDayOfWeek);
        return picker;
    }

    private static PrimeCalendar day(DatePicker picker) {
        PrimeCalendar day = new CivilCalendar();
        day.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
        return day;
    }
}
