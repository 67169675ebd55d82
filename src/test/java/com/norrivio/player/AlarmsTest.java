/*
 * Checks, through the page's JavaScript interface, that alarms become RTC_WAKEUP broadcasts to
 * AlarmReceiver at the chosen hour and minute, either one-off or weekly. It also checks that they
 * can be cancelled one at a time or all at once. When an alarm fires, the device must wake and
 * MainActivity must start in a new task, receiving any selected file.
 */
package com.norrivio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Calendar;
import java.util.List;

public class AlarmsTest extends AppTestCase {
    private static final long HOUR = 3600000L;

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void pageSchedulesAndCancelsWakeUpAlarms() throws Exception {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        long now = System.currentTimeMillis();
        Calendar passed = Calendar.getInstance();
        passed.add(Calendar.MINUTE, -2);
        int hour = passed.get(Calendar.HOUR_OF_DAY);
        int minute = passed.get(Calendar.MINUTE);
        // The time is two minutes in the past, so today's slot is already gone. A third argument
        // of 0 is expected to give a one-off alarm about a day ahead, and today's weekday a weekly
        // one about a week ahead. The last argument is the id that cancelAlarm uses later.
        js(activity, "createAlarm", hour, minute, 0, 1);
        js(activity, "createAlarm", hour, minute, passed.get(Calendar.DAY_OF_WEEK), 2);

        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        assertEquals(2, scheduled.size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) {
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
            Intent fired = shadowOf(alarm.operation).getSavedIntent();
            assertEquals(AlarmReceiver.class.getName(), fired.getComponent().getClassName());
            assertTrue(shadowOf(alarm.operation).isBroadcastIntent());
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.getTriggerAtMs());
            assertEquals(hour, at.get(Calendar.HOUR_OF_DAY));
            assertEquals(minute, at.get(Calendar.MINUTE));
            // The trigger is two minutes earlier on the clock, so the one-off wait is 24 h minus
            // about 2 min, inside (23 h, 24 h]. The weekly wait is likewise just under 168 h.
            long wait = alarm.getTriggerAtMs() - now;
            if (alarm.getIntervalMs() == 0) {
                assertTrue(wait > 23 * HOUR && wait <= 24 * HOUR);
            } else {
                assertEquals(7 * 24 * HOUR, alarm.getIntervalMs());
                assertTrue(wait > 167 * HOUR && wait <= 168 * HOUR);
                // A weekly alarm goes off again in the weeks after.
                alarm.operation.send();
                alarm.operation.send();
            }
        }

        js(activity, "cancelAlarm", 1);
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals(7 * 24 * HOUR, alarms().getScheduledAlarms().get(0).getIntervalMs());
        js(activity, "createAlarm", 7, 30, 0, 3);
        assertEquals(2, alarms().getScheduledAlarms().size());
        js(activity, "cancelAllAlarms");
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void firedAlarmWakesTheDeviceAndOpensTheApp() throws Exception {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        js(activity, "createAlarm", 7, 30, 0, 1);
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertFalse(opened.hasExtra("selectedOdFile"));

        // A delivery that carries selectedOdFile must pass it on to the started activity. Exactly
        // one activity start follows, as the null check after it shows.
        new AlarmReceiver().onReceive(app, new Intent().putExtra("selectedOdFile", "episode-3.mp3"));
        assertEquals("episode-3.mp3", shadowOf(app).getNextStartedActivity().getStringExtra("selectedOdFile"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
