/*
 * Drives validation, subscription and the Manage actions end to end. A VnServer listens on
 * api_url's port before each test and keeps validated phones and their virtual numbers, so the
 * app's real requests reach it. Tests assert on dialog texts, the stored number and the rows
 * Manage draws. Some tests replace the server with fixed replies through serve, or stop it, to
 * reach the error paths. Because tasks run inline and each launch, click and press idles the
 * looper, every assertion sees the reply already handled.
 */
package lt.lordenix.virtualusnumeriai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import lt.lordenix.virtualusnumeriai.fragments.ManageFragment;
import lt.lordenix.virtualusnumeriai.fragments.SubscribeFragment;

import org.junit.Before;
import org.junit.Test;

/** Validation, subscribe and manage through MainActivity against the server stand-in. */
public class ServerJobsTest extends AppTest {

	@Before
	public void startServerStandIn() throws Exception {
		startServer();
	}

	@Test
	public void gprsAutoValidationStoresNumberAndOpensSubscribe() {
		// On the default mobile-only network, GprsValidationFragment validates at launch. The
		// server's reply stores PHONE and opens Subscribe with both menu actions enabled.
		MainActivity activity = launch();
		assertEquals(PHONE, storedMsisdn());
		assertTrue(content(activity) instanceof SubscribeFragment);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.subscribe_button).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.manage_button).getVisibility());
	}

	@Test
	public void gprsAutoValidationShowsErrorForReplyWithoutStatus() throws Exception {
		// The reply names the method but has no status, so the app shows alert_error and stores
		// nothing.
		serve("{\"method\":\"gprsvalidation\",\"msisdn\":\"" + PHONE + "\"}");
		launch();
		assertEquals(string(R.string.alert_error), dialogText());
		assertEquals("", storedMsisdn());
	}

	@Test
	public void gprsButtonValidatesOnMobileData() {
		network(true, true);
		MainActivity activity = launch();
		// The launch on Wi-Fi shows the validation screen with the GPRS button. Switching to
		// mobile only lets the click validate.
		network(false, true);
		click(activity, R.id.gprs_validation);
		assertEquals(string(R.string.registration_success), dialogText());
		assertEquals(PHONE, storedMsisdn());
		// After success the GPRS button is shown inactive, and the dialog's positive button opens
		// Subscribe.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.gprs_validation_inactive).getVisibility());
		press(R.id.dialog_positive);
		assertTrue(content(activity) instanceof SubscribeFragment);
	}

	@Test
	public void gprsButtonOffersSettingsOnWifiAndExitWhenOffline() {
		network(true, true);
		MainActivity activity = launch();
		click(activity, R.id.gprs_validation);
		// On Wi-Fi the button asks the user to change settings, and the negative answer just
		// closes the dialog.
		assertEquals(string(R.string.alert_wifi), dialogText());
		press(R.id.dialog_negative);
		network(false, false);
		click(activity, R.id.gprs_validation);
		assertEquals(string(R.string.no_internet_connection), dialogText());
		press(R.id.dialog_negative);
		// Offline, the dialog's negative answer finishes the activity.
		assertTrue(activity.isFinishing());
	}

	/** A Wi-Fi-only device has no mobile network info. */
	private void wifiOnly(boolean connected) {
		network(connected, false);
		// network(connected, false) still reports a disconnected mobile network, so it is replaced
		// with null, as on a device without mobile data.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
	}

	@Test
	public void gprsButtonOnWifiOnlyDeviceShowsExitDialogWhenOffline() {
		wifiOnly(true);
		MainActivity activity = launch();
		wifiOnly(false);
		click(activity, R.id.gprs_validation);
		// A missing mobile network info still leads to the offline dialog instead of a request.
		assertEquals(string(R.string.no_internet_connection), dialogText());
	}

	/** Enters the number in the SMS prompt on a phone of that country; the dialog shows the outcome. */
	private void assertSmsValidation(String country, String entered, int outcome) {
		simCountry(country);
		network(true, true);
		MainActivity activity = launch();
		click(activity, R.id.sms_validation);
		((EditText) dialog().findViewById(R.id.input_msisdn)).setText(entered);
		press(R.id.dialog_positive);
		assertEquals(string(outcome), dialogText());
	}

	@Test
	public void smsValidationSendsWellFormedNumbers() {
		// Lithuania accepts a +370 number. Estonia accepts 372 followed by 8 digits or by 7
		// digits, with or without "+", and the server accepts all three.
		assertSmsValidation("lt", "+37061234567", R.string.sms_success);
		assertSmsValidation("ee", "37251234567", R.string.sms_success);
		assertSmsValidation("ee", "+3725123456", R.string.sms_success);
	}

	@Test
	public void smsValidationRejectsNumbersOutsideTheCountryRules() {
		// A number from the other country fails the app's check, and the prompt answers with
		// full_phone_number.
		assertSmsValidation("lt", "37251234567", R.string.full_phone_number);
		assertSmsValidation("ee", "37061234567", R.string.full_phone_number);
	}

	@Test
	public void smsValidationShowsServerRefusal() {
		// Passes the app's Estonian rule, but the space makes it no number the server knows
		assertSmsValidation("ee", "372 5123456", R.string.alert_error);
	}

	@Test
	public void subscribeDayWeekMonthShowsNumberThenManageListsIt() {
		MainActivity activity = launch();
		int[] buttons = {R.id.subscribe_day, R.id.subscribe_week, R.id.subscribe_month};
		// The first pass starts on Subscribe, reached by auto-validation at launch. Later passes
		// reopen it from the menu because each order ends on Manage.
		for (int i = 0; i < buttons.length; i++) {
			if (i > 0) {
				click(activity, R.id.subscribe_button);
			}
			click(activity, buttons[i]);
			// The first press confirms the order; the reply dialog names the new number, e.g. i =
			// 2 gives 37060000003.
			press(R.id.dialog_positive);
			String number = "3706000000" + (i + 1);
			assertTrue(dialogText().contains(number));
			press(R.id.dialog_positive);
			assertTrue(content(activity) instanceof ManageFragment);
			// Manage reloads after each order, so it lists one more row each time, shown with a
			// leading "+".
			assertEquals(i + 1, list(activity).getChildCount());
			assertEquals("+" + number, text(row(activity, i), R.id.virtualMsisdn));
		}
		assertEquals(string(R.string.vn_month_name), text(row(activity, 2), R.id.virtualName));
	}

	@Test
	public void subscribeShowsConnectionErrorWithServerStopped() {
		MainActivity activity = launch();
		// Validation already succeeded at launch, so only the order meets the stopped server. Its
		// "" reply shows no_internet_connection.
		server.stop();
		click(activity, R.id.subscribe_week);
		press(R.id.dialog_positive);
		assertEquals(string(R.string.no_internet_connection), dialogText());
	}

	@Test
	public void subscribeShowsErrorForCallerServerDoesNotKnow() {
		// The number is stored only in the app; this fresh server never validated it. The test
		// therefore reaches Subscribe through switchContent, and the server refuses the order with
		// alert_error.
		validated(PHONE);
		network(true, true);
		MainActivity activity = launch();
		activity.switchContent(new SubscribeFragment());
		idle();
		click(activity, R.id.subscribe_day);
		press(R.id.dialog_positive);
		assertEquals(string(R.string.alert_error), dialogText());
	}

	/** Validates the phone and orders the products at the server, then opens Manage. */
	private MainActivity manage(String... products) {
		// The app has the number stored only after the server holds the orders, so Manage lists
		// them on its first load.
		order(products);
		return openManage();
	}

	private LinearLayout list(MainActivity activity) {
		return (LinearLayout) activity.findViewById(R.id.manage_fragment);
	}

	private View row(MainActivity activity, int index) {
		return list(activity).getChildAt(index);
	}

	private String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private void clickInRow(View row, int id) {
		row.findViewById(id).performClick();
		idle();
	}

	@Test
	public void manageListsRowsWithMoreLessAndRefresh() {
		MainActivity activity = manage("VN1", "VN7");
		assertEquals(2, list(activity).getChildCount());
		View first = row(activity, 0);
		// An active row shows its status in virtualMore. Pressing it shows virtualAbout, and
		// virtualLess hides it again.
		assertEquals(string(R.string.active), text(first, R.id.virtualMore));
		assertEquals(string(R.string.vn_day_name), text(first, R.id.virtualName));
		clickInRow(first, R.id.virtualMore);
		assertEquals(View.VISIBLE, first.findViewById(R.id.virtualAbout).getVisibility());
		assertEquals(View.GONE, first.findViewById(R.id.virtualMore).getVisibility());
		clickInRow(first, R.id.virtualLess);
		assertEquals(View.GONE, first.findViewById(R.id.virtualAbout).getVisibility());
		assertEquals(View.VISIBLE, first.findViewById(R.id.virtualMore).getVisibility());

		// The VN30 order is placed on the server behind the app's back, so only the refresh button
		// brings the third row.
		AsyncLoader.post(app, "action", "subscribe", "msisdn", PHONE, "product", "VN30");
		click(activity, R.id.updateManager);
		assertEquals(3, list(activity).getChildCount());
		assertEquals("+37060000003", text(row(activity, 2), R.id.virtualMsisdn));
	}

	@Test
	public void managePausesThenResumes() {
		MainActivity activity = manage("VN7");
		View row = row(activity, 0);
		clickInRow(row, R.id.vn_pause);
		assertEquals(string(R.string.alert_suspend), dialogText());
		// The first press confirms the pause. The row then shows stopped and swaps the pause
		// button for resume, and the second press closes the result dialog.
		press(R.id.dialog_positive);
		assertEquals(string(R.string.alert_pause_success), dialogText());
		assertEquals(string(R.string.stopped), text(row, R.id.virtualMore));
		assertEquals(View.VISIBLE, row.findViewById(R.id.vn_resume).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.vn_pause).getVisibility());
		press(R.id.dialog_positive);

		clickInRow(row, R.id.vn_resume);
		press(R.id.dialog_positive);
		assertEquals(string(R.string.alert_resume_success), dialogText());
		// Once resumed, the expanded row reports active in virtualLess and shows pause again.
		assertEquals(string(R.string.active), text(row, R.id.virtualLess));
		assertEquals(View.VISIBLE, row.findViewById(R.id.vn_pause).getVisibility());
	}

	@Test
	public void manageExtendMovesEndDateByThePeriod() throws Exception {
		MainActivity activity = manage("VN7");
		View row = row(activity, 0);
		java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		java.util.Calendar end = java.util.Calendar.getInstance();
		end.setTime(format.parse(text(row, R.id.virtualEnd)));
		end.add(java.util.Calendar.DAY_OF_MONTH, 7);
		// The expected new end is the current end plus 7 days, in the same format that virtualEnd
		// shows.
		String extended = format.format(end.getTime());

		clickInRow(row, R.id.vn_extend);
		assertEquals(string(R.string.extend_vn) + " " + extended + " " + string(R.string.ep_vn7_lt), dialogText());
		press(R.id.dialog_positive);
		assertEquals(string(R.string.alert_extend_success), dialogText());
		assertEquals(extended, text(row, R.id.virtualEnd));
		// virtualEndDate shows the first 16 characters, "yyyy-MM-dd HH:mm", so it drops the
		// seconds.
		assertEquals(extended.substring(0, 16), text(row, R.id.virtualEndDate));
		press(R.id.dialog_positive);

		// A second extension counts from the new end date
		end.add(java.util.Calendar.DAY_OF_MONTH, 7);
		clickInRow(row, R.id.vn_extend);
		assertEquals(string(R.string.extend_vn) + " " + format.format(end.getTime()) + " " + string(R.string.ep_vn7_lt), dialogText());
	}

	@Test
	public void manageCancelOfLastNumberReloadsIntoEmptyWindow() {
		MainActivity activity = manage("VN1", "VN30");
		// The refresh here does not change the two rows that openManage already loaded.
		click(activity, R.id.updateManager);
		for (int i = 0; i < 2; i++) {
			// Row 1 still exists after cancelling row 0, so cancelling while another number
			// remains leaves the list as it is. Only the last cancel reloads it.
			View row = row(activity, i);
			clickInRow(row, R.id.vn_cancel);
			press(R.id.dialog_positive);
			assertEquals(string(R.string.alert_cancel_success), dialogText());
		}
		assertEquals(1, list(activity).getChildCount());
		// After the reload, the window holds a single TextView saying there are no virtual
		// numbers.
		assertEquals(string(R.string.no_virtual_numbers), ((TextView) row(activity, 0)).getText().toString());
	}

	@Test
	public void manageShowsTheRowsAfterAnEntryItCannotRead() throws Exception {
		validated(PHONE);
		// The first entry has only a number and a status, so Manage skips it and draws the second.
		// The cancel reply reports status 200.
		serve("{\"action\":\"interface_active\",\"status\":\"200\",\"data\":[{\"virtual_number\":\"37060000001\",\"active\":\"1\"},"
				+ "{\"virtual_number\":\"37060000002\",\"active\":\"2\",\"start_date\":\"2026-12-01 10:00:00\",\"end_date\":\"2026-12-31 10:00:00\",\"name\":\"Month\",\"code\":\"VN30\"}]}",
				"{\"action\":\"cancel_subscription\",\"status\":\"200\"}");
		MainActivity activity = openManage();
		assertEquals(1, list(activity).getChildCount());
		View row = row(activity, 0);
		assertEquals("+37060000002", text(row, R.id.virtualMsisdn));
		// Cancelling the one row shown reloads the list
		clickInRow(row, R.id.vn_cancel);
		press(R.id.dialog_positive);
		// A different view object in row 0 shows that the list was rebuilt rather than edited in
		// place.
		assertNotSame(row, row(activity, 0));
	}

	@Test
	public void manageShowsErrorWhenServerRefusesAction() {
		MainActivity activity = manage("VN1");
		// The number is cancelled on the server without the app knowing, so the server refuses the
		// pause. The row keeps showing active.
		AsyncLoader.post(app, "action", "cancel_subscription", "msisdn", PHONE, "virtual_number", "37060000001");
		clickInRow(row(activity, 0), R.id.vn_pause);
		press(R.id.dialog_positive);
		assertEquals(string(R.string.alert_error), dialogText());
		assertEquals(string(R.string.active), text(row(activity, 0), R.id.virtualMore));
	}

	@Test
	public void manageRetriesAfterConnectionError() throws Exception {
		server.stop();
		validated(PHONE);
		MainActivity activity = openManage();
		// The load fails with the server down, so the list stays empty behind the error dialog.
		assertEquals(string(R.string.no_internet_connection), dialogText());
		assertEquals(0, list(activity).getChildCount());
		startServer();
		order("VN1");
		// The dialog's positive button retries the load. It now reaches the restarted server,
		// which has VN1 ordered.
		press(R.id.dialog_positive);
		assertEquals(1, list(activity).getChildCount());
		assertEquals("+37060000001", text(row(activity, 0), R.id.virtualMsisdn));
	}
}
