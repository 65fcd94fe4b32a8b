/*
 * Schedules a one-shot wall-clock alarm that later starts NotifyService with a title and text,
 * keyed by an id cut from a phone number; run() schedules nothing if a pending intent for that id
 * already exists.
 */
package lt.lordenix.virtualusnumeriai.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

/**
 * Class that sets an alarm which starts NotifyService at the given date
 */
public class AlarmTask implements Runnable {

    private final AlarmManager am;
    private final Calendar date;
    private final String title;
    private final String text;
    private final int alarmId;
    private final Context context;

    /**
     * Digits after the eighth become alarmId, so msisdn needs nine or more digits and the rest
     * must fit an int: "+12 3456 78901" gives "12345678901", then "901", so the id is 901.
     */
    public AlarmTask(Context context, Calendar date, String title, String text, String msisdn) {
        this.context = context;
        this.am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        this.date = date;
        this.title = title;
        this.text = text;
        // Digits after the first eight identify the alarm
        this.alarmId = Integer.parseInt(msisdn.replaceAll("\\D+","").substring(8));
    }

    @Override
    public void run() {
        // Check whether a notification exists
        Intent checkIntent = new Intent(context, NotifyService.class);
        // Null means no PendingIntent with this id and target exists; extras are ignored in the
        // match, so an older alarm with a different date or text still blocks this one.
        boolean alarmUp = (PendingIntent.getService(context, alarmId, checkIntent, PendingIntent.FLAG_NO_CREATE) != null);

        if (!alarmUp) {
            Intent intent = new Intent(context, NotifyService.class);
            intent.putExtra(NotifyService.INTENT_NOTIFY, true);
            intent.putExtra("title", title);
            intent.putExtra("text", text);
            intent.putExtra("msisdn", alarmId);
            PendingIntent pendingIntent = PendingIntent.getService(context, alarmId, intent, 0);
            am.set(AlarmManager.RTC, date.getTimeInMillis(), pendingIntent);
        }

    }
}
