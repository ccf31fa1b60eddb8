/*
 * Shows the calendar dialog on a bare activity, sets a date on its DatePicker and presses OK. The
 * listener must then get the year, the month plus one and the day, and the dialog must close.
 */
package com.obrobex.im.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.widget.DatePicker;

import com.obrobex.im.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * A plain Application keeps the app's own application class out of this test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LZCalendarDialogTest {

    @Test
    public void okGivesTheChosenDateWithOneBasedMonth() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final int[] chosen = new int[3];
        LZCalendarDialog.showCalendarSelectDialog(activity, new LZCalendarDialog.CalendarSelectClickListener() {
            @Override
            public void confirm(int selectYear, int selectMonth, int selectDay) {
                chosen[0] = selectYear;
                chosen[1] = selectMonth;
                chosen[2] = selectDay;
            }
        }, "lose time");
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((DatePicker) dialog.findViewById(R.id.lz_select_calendar_datepicker)).updateDate(2030, 2, 15);
        dialog.findViewById(R.id.lz_select_calendar_ok).performClick();
        assertArrayEquals(new int[] { 2030, 3, 15 }, chosen);
        assertFalse(dialog.isShowing());
    }
}
