/*
 * Checks that the About screen, once fully created under Robolectric, shows the app's name in
 * exactly one view under its content root.
 */
package com.meldelor.internetspeedstatus;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    @Test
    public void showsAppName() {
        Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        ArrayList<View> found = new ArrayList<>();
        // The search matches views whose text contains the name, ignoring case, so a count of 1
        // means the name is neither missing nor shown twice.
        about.findViewById(android.R.id.content).findViewsWithText(found, "Internet Speed Status", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
    }
}
