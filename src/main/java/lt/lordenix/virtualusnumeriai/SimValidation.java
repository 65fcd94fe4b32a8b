/*
 * Reads the SIM country and takes a snapshot of the stored number and language at construction.
 * The shared preferences file is the one named by VnRebootReceiver.PREFS_NAME. isSimValid reads
 * the number afresh each time, while msisdn keeps the value read at construction. Every write uses
 * commit, so the change is stored before the call returns.
 */
package lt.lordenix.virtualusnumeriai;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import lt.lordenix.virtualusnumeriai.service.VnRebootReceiver;

/**
 * The SIM's country and what is stored in the "VIRTUAL NUMBERS" preferences: the validated number,
 * the chosen language, the scheduled alarm keys and the alarm set that VnRebootReceiver reads.
 */
public class SimValidation {

	public static final String LANGUAGE = "LANGUAGE";
	private static final String MSISDN = "MSISDN";

	public String countryIso;
	public String msisdn;
	public String languageToLoad;
	private SharedPreferences settings;

	public SimValidation(Context context) {
		settings = context.getSharedPreferences(VnRebootReceiver.PREFS_NAME, Context.MODE_PRIVATE);
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		countryIso = telephonyManager.getSimCountryIso();
		msisdn = settings.getString(MSISDN, "");
		// Without a stored language, the SIM's country code is used as the language code, e.g.
		// "lt".
		languageToLoad = settings.getString(LANGUAGE, countryIso);
	}

	// Read from the preferences each time, as a validation may have stored the number since
	public boolean isSimValid() {
		return !settings.getString(MSISDN, "").isEmpty();
	}

	public void resetPreferences() {
		settings.edit().remove(MSISDN).commit();
		// The field is cleared too, so this object's msisdn agrees with the preferences after the
		// removal.
		msisdn = "";
	}

	public boolean getPreference(String name) {
		// A name that was never set reads as false.
		return settings.getBoolean(name, false);
	}

	public void setPreference(String name, boolean value) {
		settings.edit().putBoolean(name, value).commit();
	}

	public void setAlarmPreferences(String jAlarms) {
		settings.edit().putString(VnRebootReceiver.PREFS_ALARM, jAlarms).commit();
	}

	public void resetAlarmPreferences() {
		settings.edit().remove(VnRebootReceiver.PREFS_ALARM).commit();
	}
}
