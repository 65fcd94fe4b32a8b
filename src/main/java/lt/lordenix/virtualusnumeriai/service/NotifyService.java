/*
 * Service started by the alarm intent: when the INTENT_NOTIFY extra is true it posts a
 * dismiss-on-tap notification with the passed title and text, then stops itself. The alarm id from
 * the "msisdn" extra becomes the notification id, so a later alarm with the same id replaces the
 * earlier notification. Binding returns ServiceBinder, which hands out this instance.
 */
package lt.lordenix.virtualusnumeriai.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;

import lt.lordenix.virtualusnumeriai.MainActivity;

/**
 * Class that handles notifications
 */
public class NotifyService extends Service {

    public static final String INTENT_NOTIFY = "lt.lordenix.virtualusnumeriai.service.INTENT_NOTIFY";
    private NotificationManager mNM;
    private final IBinder mBinder = new ServiceBinder();


    public class ServiceBinder extends Binder {
        NotifyService getService() {
            return NotifyService.this;
        }
    }

    @Override
    public void onCreate() {
        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean notify = intent.getBooleanExtra(INTENT_NOTIFY, false);
        if (notify) {
            CharSequence title = intent.getStringExtra("title");
            CharSequence text = intent.getStringExtra("text");
            // Stored by AlarmTask as an int; 0 if the extra is missing.
            int alarmId = intent.getIntExtra("msisdn",0);
            showNotification(title, text, alarmId);

        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private void showNotification(CharSequence title, CharSequence text, int alarmId) {
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        int icon = android.R.drawable.ic_dialog_alert;
        long when = System.currentTimeMillis();

        // Tapping opens MainActivity with the "Fragment" extra set to ManageFragment; request code
        // 0 is shared by every notification.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class).putExtra("Fragment", "ManageFragment"), 0);

        Notification notification = new Notification.Builder(this).setSmallIcon(icon).setTicker(text).setWhen(when)
                .setContentTitle(title).setContentText(text).setContentIntent(contentIntent).build();

        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        notification.sound = sound;

        mNM.notify(alarmId, notification);

        // Each start handles one notification, so the service stops after posting it.
        stopSelf();

    }
}
