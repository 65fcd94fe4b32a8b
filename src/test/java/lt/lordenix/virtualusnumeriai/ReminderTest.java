/*
 * Tests the reminder chain. Loading Manage's list schedules one alarm for each active number and
 * stores the alarm set in preferences. A boot broadcast makes VnRebootReceiver start
 * ScheduleService with the stored set, which sets the same alarms again. An alarm's PendingIntent
 * starts NotifyService, and its notification opens MainActivity on Manage. Every test starts from
 * the server state built by the @Before method.
 */
package lt.lordenix.virtualusnumeriai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import lt.lordenix.virtualusnumeriai.fragments.ManageFragment;
import lt.lordenix.virtualusnumeriai.service.NotifyService;
import lt.lordenix.virtualusnumeriai.service.ScheduleService;
import lt.lordenix.virtualusnumeriai.service.VnRebootReceiver;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Reminders from Manage's list loads, their return after a reboot, and the notification. */
public class ReminderTest extends AppTest {

	private AlarmManager alarmManager;
	private MainActivity activity;

	/** Opens Manage on an active VN1, an active VN7 and a stopped VN30. */
	@Before
	public void openManageOnThreeNumbers() throws Exception {
		startServer();
		alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// The three orders get numbers ending in 1, 2 and 3. Pausing the third one leaves two
		// active numbers, so two alarms are expected.
		order("VN1", "VN7", "VN30");
		AsyncLoader.post(app, "action", "pause_subscription", "msisdn", PHONE, "virtual_number", "37060000003");
		activity = openManage();
	}

	/** The alarms' times, earliest first. */
	private List<Long> alarmTimes() {
		List<Long> times = new ArrayList<>();
		for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
			times.add(alarm.triggerAtTime);
		}
		// sort(null) uses natural Long order, so the earliest alarm comes first.
		times.sort(null);
		return times;
	}

	/** The row's end date, moved by the amount of the calendar field. */
	private long endOfRow(int row, int field, int amount) throws Exception {
		android.widget.LinearLayout list = (android.widget.LinearLayout) activity.findViewById(R.id.manage_fragment);
		String end = ((android.widget.TextView) list.getChildAt(row).findViewById(R.id.virtualEnd)).getText().toString();
		Calendar c = Calendar.getInstance();
		// The pattern must match the text in virtualEnd; parse can throw ParseException, hence
		// throws Exception.
		c.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(end));
		c.add(field, amount);
		return c.getTimeInMillis();
	}

	/** The service that was started last; the binding's entry stands first. */
	private Intent lastStartedService() {
		List<Intent> started = shadowOf(app).getAllStartedServices();
		return started.get(started.size() - 1);
	}

	/** What a reboot loses: every alarm and its PendingIntent. */
	private void dropAlarms() {
		for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
			// Both the alarm and its PendingIntent are cancelled, so neither survives, just as
			// after a reboot.
			alarmManager.cancel(alarm.operation);
			alarm.operation.cancel();
		}
	}

	@Test
	public void listLoadSchedulesActiveNumbersAndStoresTheSet() throws Exception {
		// Worked example: row 0 (VN1) is reminded two hours before its end, about a day ahead. Row
		// 1 (VN7) is reminded one day before its end, about six days ahead. That is also the
		// sorted order. The stopped VN30 gets no alarm.
		assertEquals(List.of(endOfRow(0, Calendar.HOUR_OF_DAY, -2), endOfRow(1, Calendar.DAY_OF_MONTH, -1)), alarmTimes());
		JSONObject stored = new JSONObject(app.getSharedPreferences(VnRebootReceiver.PREFS_NAME, 0).getString(VnRebootReceiver.PREFS_ALARM, ""));
		assertEquals(2, stored.length());
		// Only the two active numbers are stored; ALARM_1 holds the second active row's number.
		assertEquals("37060000002", stored.getJSONObject("ALARM_1").getString("MSISDN"));
	}

	@Test
	public void secondLoadSchedulesNothingNew() throws Exception {
		List<Long> first = alarmTimes();
		// A reload of the same list leaves the alarms as they were: no duplicates and no moved
		// times.
		click(activity, R.id.updateManager);
		assertEquals(first, alarmTimes());
		// The numbers stand as scheduled, so even without their alarms a load sets none again
		dropAlarms();
		click(activity, R.id.updateManager);
		assertEquals(List.of(), alarmTimes());
	}

	@Test
	public void rebootBringsStoredAlarmsBack() throws Exception {
		List<Long> scheduled = alarmTimes();
		dropAlarms();
		// The boot broadcast should make VnRebootReceiver start ScheduleService; the next lines
		// check that.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		Intent restore = lastStartedService();
		assertEquals(ScheduleService.class.getName(), restore.getComponent().getClassName());
		// ScheduleService is run with the receiver's intent and sets the stored alarms again at
		// the same times.
		Robolectric.buildService(ScheduleService.class, restore).create().startCommand(0, 1);
		assertEquals(scheduled, alarmTimes());
	}

	@Test
	public void alarmPostsNotificationThatOpensManage() throws Exception {
		// The earliest alarm is VN1's, so the notification should name the number ending in 1.
		PendingIntent operation = shadowOf(alarmManager).peekNextScheduledAlarm().operation;
		operation.send();
		Intent notify = lastStartedService();
		Robolectric.buildService(NotifyService.class, notify).create().startCommand(0, 1);

		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		assertEquals(string(R.string.notification_title), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("37060000001"));
		// The notification's saved intent carries the Fragment extra, so launching it opens
		// Manage.
		MainActivity opened = launch(shadowOf(notification.contentIntent).getSavedIntent());
		assertTrue(content(opened) instanceof ManageFragment);
	}
}
