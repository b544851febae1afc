/*
 * Launches the app through Start and checks that the main screen fills its option lists, judged by
 * spinner item counts and one item's text. Choosing the serial connect type must then fill the
 * baud-rate list.
 */
package com.talrenia.yk_printer_test;

import static org.junit.Assert.assertEquals;

import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Test
    public void startShowsTheMainScreenWithItsLists() throws Exception {
        Start start = new Start();
        MainActivity main = (MainActivity) start.activity();
        // The connect-type list must hold "wifi" at index 3; the other lists are checked by count
        // only.
        assertEquals("wifi", ((Spinner) main.findViewById(R.id.spinner_connect_type)).getItemAtPosition(3));
        assertEquals(3, ((Spinner) main.findViewById(R.id.sp_flowcontrol)).getCount());
        assertEquals(9, ((Spinner) main.findViewById(R.id.sp_bar_system)).getCount());
        assertEquals(2, ((Spinner) main.findViewById(R.id.sp_pin)).getCount());
        assertEquals(5, ((Spinner) main.findViewById(R.id.sp_sp_speed)).getCount());
        start.step("select:spinner_connect_type=serial");
        assertEquals(5, ((Spinner) main.findViewById(R.id.spinner_baud_rate)).getCount());
    }
}
