/*
 * Checks how ReminderPlanner turns the stored JSON document into a time-ordered list of
 * ReminderEvent, and how scheduleReminders turns that list into AlarmManager alarms. The document
 * holds a session, settings, snapshot lessons and cue, focus, and delivered markers. The plan
 * tests pass a fixed clock and zone, so every expected time is a local wall-clock instant built by
 * at. The alarm test first writes the document through SecureStore, because scheduleReminders
 * reads it from there. It then compares the alarm count with a fresh plan of the same data.
 */
package app.reader;

import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobScheduler;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import top.valdera.watch.TestEnv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The planning rules, and how the plan becomes alarms. */
@RunWith(RobolectricTestRunner.class)
public class ReminderPlannerTest {
    /**
     * A fixed zone keeps every expected instant independent of the machine's default zone.
     */
    private static final ZoneId ZONE = ZoneId.of("Asia/Shanghai");
    // Monday 2025-03-03 08:00 local.
    private static final long NOW = ZonedDateTime.of(2025, 3, 3, 8, 0, 0, 0, ZONE).toInstant().toEpochMilli();

    /**
     * Epoch millis for a local time on the given day of NOW's month, in ZONE.
     */
    private static long at(int day, int hour, int minute) {
        return ZonedDateTime.of(2025, 3, day, hour, minute, 0, 0, ZONE).toInstant().toEpochMilli();
    }

    /**
     * Builds the document the planner reads: a session with a device id, the given settings, the
     * lessons under snapshot, and a cue whose text becomes the cue reminder's body.
     */
    private static JSONObject data(JSONObject settings, JSONObject... lessons) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject lesson : lessons) list.put(lesson);
        return new JSONObject().put("session", new JSONObject().put("deviceId", "d1"))
                .put("settings", settings)
                .put("snapshot", new JSONObject().put("lessons", list)
                        .put("cue", new JSONObject().put("title", "今日提示").put("text", "复习第三章")));
    }

    /**
     * Every lesson shares one location, which ends the class-start body.
     */
    private static JSONObject lesson(String title, long startsAt, long endsAt) throws Exception {
        return new JSONObject().put("title", title).put("location", "A101").put("startsAt", startsAt).put("endsAt", endsAt);
    }

    /**
     * Markers name an event by kind and id, such as class:, cue: or focus:f2, and the delivered
     * list is matched against them.
     */
    private static List<String> markers(List<ReminderEvent> events) {
        List<String> out = new ArrayList<>();
        for (ReminderEvent event : events) out.add(event.marker);
        return out;
    }

    @Test
    public void lessonsCueAndFocusArePlannedInTimeOrder() throws Exception {
        // With classMinutes 5, the 09:00 lesson warns at 08:55 and the 10:00 one at 09:55, and the
        // ends ring at 09:45 and 10:45. The lessons are given out of order, so the result shows
        // the planner sorts.
        JSONObject data = data(new JSONObject().put("classMinutes", 5).put("cueHour", 19).put("cueMinute", 30),
                lesson("物理", at(3, 10, 0), at(3, 10, 45)), lesson("数学", at(3, 9, 0), at(3, 9, 45)));
        // The focus started at NOW with 25 minutes planned, so its end event lands at 08:25 and
        // sorts first.
        data.put("focus", new JSONObject().put("id", "f1").put("planned", 25 * 60000L)
                .put("endsAt", NOW + 25 * 60000L).put("paused", false));
        List<ReminderEvent> events = ReminderPlanner.plan(data, NOW, ZONE);

        assertEquals(at(3, 8, 25), events.get(0).atMillis);
        assertTrue(events.get(0).focus);
        assertEquals("本次专注 25 分钟已完成", events.get(0).body);
        ReminderEvent start = events.get(1);
        assertEquals(at(3, 8, 55), start.atMillis);
        assertEquals("数学", start.title);
        assertEquals("5 分钟后上课 · 09:00–09:45 · A101", start.body);
        assertTrue(start.marker.startsWith("class:"));
        assertEquals(at(3, 9, 45), events.get(2).atMillis);
        assertEquals(at(3, 9, 55), events.get(3).atMillis);
        assertEquals(at(3, 10, 45), events.get(4).atMillis);
        // The cue is the sixth event, after the morning's five; six more daily cues make 5 + 7 =
        // 12.
        ReminderEvent cue = events.get(5);
        assertEquals(at(3, 19, 30), cue.atMillis);
        assertEquals("复习第三章", cue.body);
        // One cue a day up to the horizon: 7 days from 08:00 holds 7 cues.
        assertEquals(12, events.size());
        // Adjacent pairs are compared with <=, so equal times pass but no later event may come
        // before an earlier one.
        for (int i = 1; i < events.size(); i++) assertTrue(events.get(i - 1).atMillis <= events.get(i).atMillis);

        // Class start and end follow their switches; a paused focus has no end alarm.
        data.put("settings", new JSONObject().put("classes", false).put("classEnd", false));
        // Replacing settings also drops cueHour, yet cue markers still appear, so cues are planned
        // even without a cueHour.
        data.getJSONObject("focus").put("paused", true);
        // Passing the marker as the message names the event if a class or focus alarm slips
        // through.
        for (String marker : markers(ReminderPlanner.plan(data, NOW, ZONE))) assertTrue(marker, marker.startsWith("cue:"));
    }

    @Test
    public void quietHoursDeliveredPastAndSignedOutAreLeftOut() throws Exception {
        // Quiet hours run from 22 to 7, wrapping midnight, and cueHour 23 puts every cue inside
        // them.
        JSONObject data = data(new JSONObject().put("classMinutes", 0).put("quietStart", 22).put("quietEnd", 7)
                        .put("cueHour", 23),
                lesson("晚课", at(3, 21, 0), at(3, 22, 30)), lesson("早课", at(4, 6, 30), at(4, 7, 15)),
                lesson("已过", at(3, 7, 0), at(3, 7, 45)));
        // This focus ends at 23:10, inside quiet hours, and has no paused flag; it is still kept.
        data.put("focus", new JSONObject().put("id", "f2").put("planned", 60000L).put("endsAt", at(3, 23, 10)));
        List<ReminderEvent> events = ReminderPlanner.plan(data, NOW, ZONE);
        List<String> kept = markers(events);
        // 21:00 start and 07:15 end stay; 22:30, 06:30 and the 23:00 cues are quiet; focus always rings.
        assertEquals(3, events.size());
        // The lesson that ended at 07:45 is before NOW and yields nothing. So the first event is
        // the 21:00 start, which comes before the window opens.
        assertEquals(at(3, 21, 0), events.get(0).atMillis);
        assertEquals("focus:f2", kept.get(1));
        // 07:15 is past quietEnd 7, so the morning lesson's end survives while its 06:30 start
        // does not.
        assertEquals(at(4, 7, 15), events.get(2).atMillis);

        // A window that does not wrap midnight; a delivered marker is not planned again.
        data.put("settings", new JSONObject().put("quietStart", 9).put("quietEnd", 22).put("classMinutes", 0));
        // Any event whose marker is listed in delivered is skipped, so focus:f2 drops out here.
        data.put("delivered", new JSONArray().put("focus:f2"));
        // With quiet hours 9 to 22, the 21:00 start is quiet while 22:30, 06:30 and 07:15 are not.
        // Those three fill the count, so no cue is left.
        assertEquals(3, ReminderPlanner.plan(data, NOW, ZONE).size());

        // Without a session the planner returns an empty list, whatever else the document holds.
        data.remove("session");
        assertTrue(ReminderPlanner.plan(data, NOW, ZONE).isEmpty());
    }

    @Test
    public void alarmsAreExactWhenAllowedAndAllAreCancelled() throws Exception {
        // Starts the shared test environment before any store is opened.
        TestEnv.start();
        Application app = RuntimeEnvironment.getApplication();
        SecureStore store = new SecureStore(app, "watch-v1");
        long now = System.currentTimeMillis();
        // Times are relative to the real clock because scheduleReminders, unlike plan, takes no
        // clock.
        JSONObject data = data(new JSONObject().put("quietStart", 0).put("quietEnd", 0),
                lesson("化学", now + 3_600_000L, now + 6_300_000L));
        data.put("focus", new JSONObject().put("id", "f3").put("planned", 60000L).put("endsAt", now + 60000L));
        store.writeState(data);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

        // Without exact-alarm permission, each alarm has no AlarmClockInfo, is allowed while idle
        // and uses RTC_WAKEUP.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        ReminderPlanner.scheduleReminders(app);
        int planned = alarms.getScheduledAlarms().size();
        // There is one alarm for each event of a plan made now in the default zone.
        assertEquals(ReminderPlanner.plan(data, System.currentTimeMillis(), ZoneId.systemDefault()).size(), planned);
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            assertNull(alarm.getAlarmClockInfo());
            assertTrue(alarm.isAllowWhileIdle());
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        }

        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // An empty focus object has no end time, which removes the focus event. The count drops by
        // exactly one, so rescheduling replaces the earlier alarms rather than adding to them.
        store.writeState(store.getData().put("focus", new JSONObject()));
        ReminderPlanner.scheduleReminders(app);
        assertEquals(planned - 1, alarms.getScheduledAlarms().size());
        // With permission, every alarm carries AlarmClockInfo.
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) assertNotNull(alarm.getAlarmClockInfo());

        // Cancelling also removes the periodic sync job and the armed flag, not only the alarms.
        ReminderPlanner.cancelReminders(app);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertNull(app.getSystemService(JobScheduler.class).getPendingJob(ReminderPlanner.SYNC_JOB_ID));
        assertFalse(app.getSharedPreferences("reminder-alarms", 0).contains("armed"));
    }
}
