/*
 * After a broadcast, reads the saved alarms JSON from private preferences and, if any is stored,
 * starts ScheduleService with it tagged as coming from RebootReceiver so the alarms are set again.
 */
package lt.lordenix.virtualusnumeriai.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Class that after boot reschedules app alarms in ScheduleService
 */

public class VnRebootReceiver extends BroadcastReceiver {

    public static final String PREFS_NAME = "VIRTUAL NUMBERS";
    public static final String PREFS_ALARM = "VN ALARMS";

    @Override
    public void onReceive(Context context, Intent intent) {
        /* Pass the stored alarms to ScheduleService */
        SharedPreferences mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String jAlarmsString = mPrefs.getString(PREFS_ALARM, "").trim();
        // An empty or whitespace-only entry means no saved alarms, so the service is not started.
        if (jAlarmsString != null && !jAlarmsString.isEmpty()) {
            Intent scheduleIntent = new Intent(context, ScheduleService.class);
            scheduleIntent.putExtra("caller", "RebootReceiver");
            scheduleIntent.putExtra("jAlarms", jAlarmsString);
            context.startService(scheduleIntent);
        }
    }
}
