/*
 * Starts the app. It applies the stored or SIM-derived language before any view is inflated, loads
 * the two fonts the fragments use, and binds ScheduleService through ScheduleClient for the
 * activity's lifetime. It then fills the menu frame and the content frame. The first content
 * screen depends on connectivity, a stored number and the launch intent's "Fragment" extra. Later
 * screens arrive through switchContent, which also hides the menu. changeLanguage stores the
 * choice and relaunches the activity, so onCreate applies the new language.
 */
package lt.lordenix.virtualusnumeriai;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import java.util.Locale;

import lt.lordenix.virtualusnumeriai.fragments.GprsValidationFragment;
import lt.lordenix.virtualusnumeriai.fragments.ManageFragment;
import lt.lordenix.virtualusnumeriai.fragments.MenuFragment;
import lt.lordenix.virtualusnumeriai.fragments.NoConnectionFragment;
import lt.lordenix.virtualusnumeriai.fragments.ValidationFragment;
import lt.lordenix.virtualusnumeriai.service.ScheduleClient;
import lt.lordenix.virtualusnumeriai.service.VnRebootReceiver;

/**
 * Holds the side menu and the content screen, the stored number and language, the fonts and the
 * connection to ScheduleService.
 */
public class MainActivity extends FragmentActivity {

	public SimValidation simValidation;
	public MenuFragment menuFragment;
	public ScheduleClient scheduleClient;
	public Typeface BotonFont, BotonMed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before the locale step: languageToLoad falls back to the SIM's country
		// when no language is stored.
		simValidation = new SimValidation(this);

		// The stored language (else the SIM's country) picks the resources every view is inflated in
		Configuration config = getResources().getConfiguration();
		config.setLocale(new Locale(simValidation.languageToLoad));
		getResources().updateConfiguration(config, getResources().getDisplayMetrics());

		BotonFont = Typeface.createFromAsset(getAssets(), "fonts/Boton-Regular.ttf");
		BotonMed = Typeface.createFromAsset(getAssets(), "fonts/Boton-Medium.ttf");
		setContentView(R.layout.main);

		// The service is bound here and unbound in onDestroy, so the binding lasts as long as this
		// activity instance.
		scheduleClient = new ScheduleClient(this);
		scheduleClient.doBindService();

		// The menu is added first, so its view exists before the content's onCreateView uses it
		menuFragment = new MenuFragment();
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.menu_frame, menuFragment)
				.replace(R.id.content_frame, firstFragment())
				.commit();
	}

	/**
	 * Chooses the opening screen in a fixed order. Being offline gives NoConnectionFragment even
	 * when a number is stored. A stored number gives ManageFragment when the extra is
	 * "ManageFragment", and ValidationFragment otherwise. Without a number, connected mobile data
	 * with no Wi-Fi gives GprsValidationFragment; anything else, e.g. Wi-Fi and mobile both
	 * connected, gives ValidationFragment.
	 */
	private Fragment firstFragment() {
		if (!new ConnectionDetector(this).isConnectingToInternet()) {
			return new NoConnectionFragment();
		}
		if (simValidation.isSimValid()) {
			if ("ManageFragment".equals(getIntent().getStringExtra("Fragment"))) {
				return new ManageFragment();
			}
			return new ValidationFragment();
		}
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
		NetworkInfo mobileInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		// A device without a mobile network reports null here, which counts as not connected.
		boolean mobile = mobileInfo != null && mobileInfo.isConnected();
		if (mobile && !wifi) {
			return new GprsValidationFragment();
		}
		return new ValidationFragment();
	}

	@Override
	protected void onDestroy() {
		scheduleClient.doUnbindService();
		super.onDestroy();
	}

	public void toggleMenu() {
		View menu = findViewById(R.id.menu_frame);
		// Each call flips the menu between VISIBLE and GONE. GONE also frees the menu's space in
		// the layout.
		menu.setVisibility(menu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}

	public void switchContent(Fragment fragment) {
		// Every content change also closes the menu, so a menu choice never leaves the menu
		// covering the new screen.
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
		findViewById(R.id.menu_frame).setVisibility(View.GONE);
	}

	public void changeLanguage(String language) {
		// commit writes synchronously, so the language is stored before restart starts the
		// instance that reads it.
		getSharedPreferences(VnRebootReceiver.PREFS_NAME, MODE_PRIVATE).edit().putString(SimValidation.LANGUAGE, language).commit();
		restart();
	}

	public void restart() {
		// The new instance goes through onCreate again and picks up the stored language and the
		// current connection state.
		finish();
		startActivity(new Intent(this, MainActivity.class));
	}
}
