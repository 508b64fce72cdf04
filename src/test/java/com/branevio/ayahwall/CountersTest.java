/*
 * Checks tab 6, the tasbeeh, whose count, goal and running total live in Tasbeeh, and tab 9, where
 * each SalawatPage form keeps its own count, goal and total by form index. Both pages count taps
 * on the parent of the text showing the count, found while that text still reads ٠.
 */
package com.branevio.ayahwall;

import android.view.View;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Tab 6, the tasbeeh, and tab 9, the salawat forms. */
public class CountersTest extends AppTest {

    @Test public void tasbeehCountsToItsGoalKeepsTheTotalAndResets() {
        MainActivity a = open(6);
        // The goal is picked before the phrase; the phrase's full vowelled text then shows.
        tap(a, "٣٣");
        tap(a, "الحمد لله");
        assertTrue(shows(a, "الْحَمْدُ لِلَّهِ"));
        View ring = (View) find(a.getWindow().getDecorView(), "٠").getParent();
        // Thirty-three taps reach the goal of ٣٣ and bring up the done message.
        for (int i = 0; i < 33; i++) ring.performClick();
        assertTrue(shows(a, "تمّ العدد ٣٣ ✓"));
        // A 34th tap keeps counting past the goal and hides the done message.
        ring.performClick();
        assertTrue(shows(a, "٣٤"));
        assertFalse(shows(a, "تمّ العدد"));
        tap(a, "تصفير العدّاد");
        assertEquals(0, Tasbeeh.count(app));
        // Resetting zeroes the count but keeps the total at 34.
        assertEquals(34, Tasbeeh.total(app));
        assertTrue(shows(a, "المجموع الكلي: ٣٤"));
        // a new goal starts the count again
        ring.performClick();
        tap(a, "١٠٠");
        assertEquals(0, Tasbeeh.count(app));
        // target reads 2 after ١٠٠ is chosen, so it holds the choice's position, and the new goal
        // zeroes the count.
        assertEquals(2, Tasbeeh.target(app));
    }

    @Test public void salawatFormHasItsOwnCounterGoalAndFadl() {
        MainActivity a = open(9);
        // The list view shows the fadl texts before any form is opened.
        assertTrue(shows(a, SalawatPage.fadlList(app).get(1)));
        SalawatPage.Form f = SalawatPage.forms(app).get(1);
        ((View) find(a.getWindow().getDecorView(), f.title).getParent()).performClick();
        idle();
        assertTrue(shows(a, f.fadl));
        View ring = (View) find(a.getWindow().getDecorView(), "٠").getParent();
        for (int i = 0; i < 3; i++) ring.performClick();
        assertEquals(3, SalawatPage.count(app, 1));
        assertTrue(shows(a, "المجموع الكلي: ٣"));
        // A long press zeroes this form's count.
        ring.performLongClick();
        assertEquals(0, SalawatPage.count(app, 1));
        ring.performClick();
        tap(a, "١٠٠");
        assertEquals(1, SalawatPage.goal(app, 1));
        assertEquals(0, SalawatPage.count(app, 1));
        // The total is the three taps plus the one before the goal change; form 0's total stays at
        // 0.
        assertEquals(4, SalawatPage.total(app, 1));
        assertEquals(0, SalawatPage.total(app, 0));
        tap(a, "‹  رجوع للصيغ");
        // Going back to the list shows each form's total.
        assertTrue(shows(a, "المجموع: ٤"));
    }
}
