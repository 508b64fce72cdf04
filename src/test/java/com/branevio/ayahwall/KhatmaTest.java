/*
 * Covers the khatma planner on tab 5 and Khatma as the receiver of its daily reminder. Plans are
 * picked from a list dialog by item index, and progress counts pages out of 604. The reminder
 * alarm, found through alarmFor, is armed at the chosen minute, re-armed after each alarm, and
 * removed when the plan is cancelled.
 */
package com.branevio.ayahwall;

import android.app.DatePickerDialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Tab 5 and the Khatma receiver. */
public class KhatmaTest extends AppTest {

    @Test public void thirtyDayPlanGivesTodaysPortionAndMarksItDone() {
        MainActivity a = open(5);
        // a date in the past is refused with a hint
        tap(a, "ابدأ ختمة");
        // Item 3 asks for an end date, which opens a date picker.
        item(3);
        DatePickerDialog past = (DatePickerDialog) ShadowDialog.getLatestDialog();
        past.updateDate(2020, 0, 1);
        past.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // A past end date is refused with a toast and no plan.
        assertEquals("اختار تاريخ جاي", ShadowToast.getTextOfLatestToast());
        tap(a, "ابدأ ختمة");
        item(0);
        // Item 0 is the thirty-day plan; 604 / 30 = 20.13, rounded up to 21 pages a day.
        assertTrue(shows(a, "ورد النهارده: ٢١ صفحة، من صفحة ١ إلى ٢١"));
        tap(a, "تمّ ورد النهارده");
        assertEquals(21, Khatma.done(app));
        assertTrue(Khatma.markedToday(app));
        // 21 of 604 is 3.48%, shown as ٣٪.
        assertTrue(shows(a, "التقدّم: ٢١ صفحة من ٦٠٤ (٣٪)"));
        assertTrue(shows(a, "خلّصت ورد النهارده"));
        tap(a, "افتح المصحف عند الورد");
        // With 21 pages done, the mushaf opens at page 22.
        assertEquals(22, shadowOf(app).getNextStartedActivity().getIntExtra("page", 0));
        tap(a, "ابدأ من الأول");
        assertEquals(0, Khatma.done(app));
        assertTrue(shows(a, "من صفحة ١ إلى"));
    }

    @Test public void reminderArmsAtItsTimeAndNotifiesUnlessReadToday() {
        ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        MainActivity a = open(5);
        tap(a, "ابدأ ختمة");
        item(0);
        tap(a, "تذكير هادي مرة في اليوم لو لسه ما قريتش");
        // The time row is matched on its leading text, since the time after it varies.
        find(a.getWindow().getDecorView(), "الساعة ", false).performClick();
        TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
        d.updateTime(21, 15);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The reminder is stored as minutes after midnight: 21 × 60 + 15 = 1275.
        assertEquals(21 * 60 + 15, Khatma.remindMin(app));
        ShadowAlarmManager.ScheduledAlarm at = alarmFor(Khatma.class);
        Calendar c = Calendar.getInstance();
        // The alarm's trigger time, read in local time, must land on 21:15.
        c.setTimeInMillis(at.triggerAtTime);
        assertEquals(21, c.get(Calendar.HOUR_OF_DAY));
        assertEquals(15, c.get(Calendar.MINUTE));

        // Calling onReceive directly runs the reminder without waiting for the alarm.
        new Khatma().onReceive(app, new Intent());
        assertEquals("ورد النهارده", nm.getNotification(33).extras.getString("android.title"));
        assertEquals("٢١ صفحة، من صفحة ١", nm.getNotification(33).extras.getString("android.text"));
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        Khatma.markDone(app, 21);
        new Khatma().onReceive(app, new Intent());
        // Once today is marked, the receiver posts nothing.
        assertNull(nm.getNotification(33));
        // re-armed after each alarm; cancelling the plan removes it
        assertNotNull(alarmFor(Khatma.class));
        a.showTab(5);
        tap(a, "إلغاء الختمة");
        // Cancelling the plan removes the alarm as well.
        assertNull(alarmFor(Khatma.class));
    }
}
