/*
 * Base for the Robolectric tests. Before each test it sets the SIM country to "lt", registers a
 * real ScheduleService binder for MainActivity's bindService, and makes AsyncTask background work
 * run on the calling thread. Subclasses start VnServer on api_url's port, or replace it with fixed
 * replies through serve. They seed the stored number with validated, shape connectivity with
 * network, then launch MainActivity and drive clicks and dialogs. Each of those steps idles the
 * main looper, so every posted result has been handled before an assertion runs. stopServer closes
 * whichever server a test started.
 */
package lt.lordenix.virtualusnumeriai;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import lt.lordenix.virtualusnumeriai.service.ScheduleService;
import lt.lordenix.virtualusnumeriai.service.VnRebootReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.VnServer;

/** Does the host's part for the tests: SIM, network, the bound ScheduleService, inline AsyncTasks. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	/** The number that the server's mobile network reports for the phone. */
	protected static final String PHONE = "37061234567";

	protected Application app;
	protected VnServer server;
	private HttpServer replies;
	private MainActivity launched;

	@Before
	public void setUpHost() {
		app = RuntimeEnvironment.getApplication();
		simCountry("lt");
		// The service's binder is registered for its component, so ScheduleClient's doBindService
		// gets a live binder under Robolectric.
		ScheduleService service = Robolectric.setupService(ScheduleService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ScheduleService.class), service.onBind(new Intent(app, ScheduleService.class)));
		// The executor runs each task's doInBackground at execute(). Its result is still posted to
		// the main looper, which idle() drains.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void stopServer() {
		// Both checks are needed because only some tests start a server, and only serve creates
		// replies.
		if (server != null) server.stop();
		if (replies != null) replies.stop(0);
	}

	private int port() {
		// The port comes from the same api_url that AsyncLoader.post connects to, so the app
		// always reaches the server a test started.
		return android.net.Uri.parse(app.getString(R.string.api_url)).getPort();
	}

	/** Starts the server stand-in at the address that api_url names. */
	protected void startServer() throws IOException {
		server = new VnServer(port(), PHONE);
		server.start();
	}

	/** In place of the stand-in, answers each request with the reply that names its action or method. */
	protected void serve(String... json) throws IOException {
		// The running server is stopped first so its port is free for the HttpServer bound to it
		// next.
		server.stop();
		replies = HttpServer.create(new InetSocketAddress("127.0.0.1", port()), 0);
		replies.createContext("/", exchange -> {
			// The name is the value of the first form field. "method=gprsvalidation&msisdn=1"
			// splits on = and & into [method, gprsvalidation, msisdn, 1], so index 1 gives
			// gprsvalidation.
			String name = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("[=&]")[1];
			byte[] body = {};
			for (String reply : json) {
				// The last reply containing the quoted name wins. With no match the body stays
				// empty, and the app receives "".
				if (reply.contains("\"" + name + "\"")) body = reply.getBytes(StandardCharsets.UTF_8);
			}
			// With HttpServer, a length of 0 means chunked encoding. Writing no bytes still ends
			// in an empty body.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		replies.start();
	}

	protected void simCountry(String iso) {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso(iso);
	}

	protected void validated(String msisdn) {
		// This writes the same key SimValidation reads, so the next launch sees a validated
		// number.
		app.getSharedPreferences(VnRebootReceiver.PREFS_NAME, 0).edit().putString("MSISDN", msisdn).commit();
	}

	protected String storedMsisdn() {
		return app.getSharedPreferences(VnRebootReceiver.PREFS_NAME, 0).getString("MSISDN", "");
	}

	/** Wi-Fi connected, or only mobile data (Robolectric's default), or no network at all. */
	protected void network(boolean wifi, boolean mobile) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiInfo = info(ConnectivityManager.TYPE_WIFI, wifi);
		NetworkInfo mobileInfo = info(ConnectivityManager.TYPE_MOBILE, mobile);
		// Wi-Fi is the active network when connected, then mobile, otherwise none. network(true,
		// true) therefore makes Wi-Fi active while mobile also reads connected, which sends
		// MainActivity to ValidationFragment.
		shadowOf(cm).setActiveNetworkInfo(wifi ? wifiInfo : mobile ? mobileInfo : null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifiInfo);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobileInfo);
	}

	private NetworkInfo info(int type, boolean connected) {
		// The arguments are detailed state, type, subtype 0, available and state; only the
		// connected flag differs between calls.
		return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
	}

	/** Validates the phone at the server and orders the products there; the app has the number stored. */
	protected void order(String... products) {
		// These requests go through the app's own post, so they are encoded as the app encodes
		// them. Their replies are dropped: only the server's state matters to the test.
		AsyncLoader.post(app, "method", "gprsvalidation");
		for (String product : products) {
			AsyncLoader.post(app, "action", "subscribe", "msisdn", PHONE, "product", product);
		}
		validated(PHONE);
	}

	/** Launches MainActivity as the reminder notification does, on Manage. */
	protected MainActivity openManage() {
		return launch(new Intent(app, MainActivity.class).putExtra("Fragment", "ManageFragment"));
	}

	protected MainActivity launch() {
		return launch(new Intent(app, MainActivity.class));
	}

	protected MainActivity launch(Intent intent) {
		// setup() takes the activity through create, start and resume. idle() then delivers
		// whatever onCreate and the first screen queued, such as a launch-time request's reply.
		launched = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		idle();
		return launched;
	}

	/** A string in the language the last launched activity shows. */
	protected String string(int id) {
		// The activity's resources carry the locale set in its onCreate, so expected strings match
		// the language on screen.
		return launched.getString(id);
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected Fragment content(MainActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	protected void click(MainActivity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	protected AlertDialog dialog() {
		// The latest dialog must be an AlertDialog, or this cast fails.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	protected String dialogText() {
		return ((TextView) dialog().findViewById(R.id.dialog_body)).getText().toString();
	}

	/** Presses a button of the latest dialog, which then closes or starts its request. */
	protected void press(int button) {
		// Idling after the click lets any request the button started finish before the next
		// assertion runs.
		dialog().findViewById(button).performClick();
		idle();
	}
}
