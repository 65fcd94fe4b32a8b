/*
 * Service that turns alarm requests into AlarmTask runs, either directly through setAlarm from a
 * bound client or, when started with caller "RebootReceiver", from a JSON string of saved alarms.
 * Each saved alarm is read field by field, its date parsed, and passed to setAlarm, where
 * AlarmTask keeps an existing alarm with the same id. The service asks to be restarted by
 * returning START_STICKY.
 */
package lt.lordenix.virtualusnumeriai.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that handles scheduling of services
 */
public class ScheduleService extends Service {

    private final IBinder mBinder = new ServiceBinder();

    public class ServiceBinder extends Binder {
        ScheduleService getService() {
            return ScheduleService.this;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart may deliver a null intent, so that case is skipped.
        if(intent != null){
            if (intent.getStringExtra("caller").equalsIgnoreCase("RebootReceiver")){
                String jAlarmsString = intent.getStringExtra("jAlarms");
                try {
                    // Expected shape is an object of objects, each holding DATE, TITLE, TEXT and
                    // MSISDN string values; the outer catch drops everything if the whole string
                    // is not valid JSON.
                    JSONObject jAlarms = new JSONObject(jAlarmsString);
                    String key;
                    for(Iterator<String> iter = jAlarms.keys(); iter.hasNext();) {
                        key = iter.next();
                        try {
                            // A malformed entry throws into the inner catch and only that entry is
                            // skipped.
                            JSONObject jAlarm = (JSONObject) jAlarms.get(key);
                            Iterator<String> jAlarmIter = jAlarm.keys();
                            String date = "";
                            String text = "";
                            String title = "";
                            String msisdn = "";
                            // Keys match ignoring case, and a missing key leaves its field as the
                            // empty string.
                            while(jAlarmIter.hasNext()) {
                                String alarmKey = jAlarmIter.next();
                                if (alarmKey.equalsIgnoreCase("DATE")){
                                    date = (String)jAlarm.get(alarmKey);
                                }
                                if (alarmKey.equalsIgnoreCase("TITLE")){
                                    title = (String)jAlarm.get(alarmKey);
                                }
                                if (alarmKey.equalsIgnoreCase("TEXT")){
                                    text = (String)jAlarm.get(alarmKey);
                                }
                                if (alarmKey.equalsIgnoreCase("MSISDN")){
                                    msisdn = (String)jAlarm.get(alarmKey);
                                }
                            }

                            Calendar alarmDate = Calendar.getInstance();
                            try {
                                // Same format as ScheduleClient; a bad or empty date leaves
                                // alarmDate at the current time.
                                Date parsed = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.ENGLISH).parse(date);
                                alarmDate.setTime(parsed);
                            } catch (ParseException e) {
                            }
                            setAlarm(alarmDate,title,text,msisdn);
                        } catch (JSONException e){
                        }
                    }
                } catch (JSONException e){
                }
            }
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    // Set the alarm for a notification
    public void setAlarm(Calendar c, String title, String text, String msisdn) {
        // Runs on the calling thread rather than in a new thread, even though AlarmTask is a
        // Runnable.
        new AlarmTask(this, c, title, text, msisdn).run();
    }
    
}
