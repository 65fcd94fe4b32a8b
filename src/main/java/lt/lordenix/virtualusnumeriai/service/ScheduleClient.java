/*
 * Wraps binding to ScheduleService for a caller's Context and forwards alarm requests to it.
 * doBindService starts the bind, onServiceConnected later stores the service, and only then can
 * setAlarm or setAlarmForNotification reach it; doUnbindService releases the bind once.
 */
package lt.lordenix.virtualusnumeriai.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Class that handles the scheduleService and connection to it
 */
public class ScheduleClient {

    private ScheduleService mBoundService;
    private Context mContext;
    private boolean mIsBound;

    public ScheduleClient(Context context) {
        mContext = context;
    }

    public void doBindService() {
        mContext.bindService(new Intent(mContext, ScheduleService.class), mConnection, Context.BIND_AUTO_CREATE);
        // Set as soon as binding is requested, before the service is connected, so it tracks the
        // bind call rather than the connection.
        mIsBound = true;
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mBoundService = ((ScheduleService.ServiceBinder) service).getService();
        }

        public void onServiceDisconnected(ComponentName className) {
            mBoundService = null;
        }
    };

    // Calculate the time from input strings, and set the alarm in scheduleService
    public void setAlarm(String date, String title, String text, String msisdn) {
        Calendar alarmDate = Calendar.getInstance();
        try {
            // kk is hour of day from 1 to 24; if parsing fails the calendar keeps the current
            // time, so the alarm is set for now.
            Date parsed = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.ENGLISH).parse(date);
            alarmDate.setTime(parsed);
        } catch (ParseException e) {
        }

        setAlarmForNotification(alarmDate,title,text,msisdn);
    }

    // Set the alarm in scheduleService for the given date
    public void setAlarmForNotification(Calendar c, String title, String text, String msisdn) {
        mBoundService.setAlarm(c ,title,text,msisdn);
    }

    public void doUnbindService() {
        // The flag makes repeated unbind calls do nothing.
        if (mIsBound) {
            // Detach our existing connection.
            mContext.unbindService(mConnection);
            mIsBound = false;
        }
    }
}
