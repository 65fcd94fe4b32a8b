/*
 * Shows the user's virtual numbers as a list of expandable rows and lets each one be paused,
 * resumed, cancelled or extended through AsyncLoader requests. onCreateView inflates the screen
 * and asks for the "interface_active" list; a JSON reply passed to onTaskResponse is routed by its
 * "action" field to showActiveNumbers or to one of the per-number handlers. showActiveNumbers
 * queues a clear, one addVirtualNumberSet call per entry and then calculateAlarmNotifications on
 * the UI thread, so rows are rebuilt before alarms are computed. Each row button confirms in a
 * dialog and sends the row's number along with the clicked button, which comes back as the view
 * argument so the handler can walk up to that row and update it. The activeVn counter, shared by
 * these methods, triggers a fresh list load once cancellations bring it to zero.
 */
package lt.lordenix.virtualusnumeriai.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import lt.lordenix.virtualusnumeriai.AsyncLoader;
import lt.lordenix.virtualusnumeriai.MainActivity;
import lt.lordenix.virtualusnumeriai.R;
import lt.lordenix.virtualusnumeriai.service.ScheduleClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManageFragment extends Fragment {
    /**
     * Root of the inflated screen, set in onCreateView; showActiveNumbers looks up the list
     * container through it, so a list response must not be handled before onCreateView has run.
     */
    private View view;
    /**
     * Self reference for the anonymous listeners and runnables below, where "this" would mean the
     * listener rather than the fragment that AsyncLoader must call back.
     */
    private ManageFragment fragment;
    public ScheduleClient scheduleClient;
    /**
     * Number of rows added since the last clear, whatever their status; the clear runnable resets
     * it, each built row adds one and each successful cancel removes one, reloading the list when
     * it reaches zero.
     */
    private int activeVn = 0;

    /**
     * Fragments need a public no-argument constructor so the system can recreate them, for example
     * after a configuration change.
     */
    public ManageFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the framework attaches the returned view to the container
        // itself; the container is passed only so the root gets proper layout params.
        view = inflater.inflate(R.layout.manage_fragment, container, false);
        fragment = this;

        Button menuButton = (Button) view.findViewById(R.id.menu_button);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast assumes the host activity is MainActivity; any other host would throw
                // ClassCastException here and at every similar cast below.
                MainActivity mainActivity = (MainActivity) getActivity();
                mainActivity.toggleMenu();
            }
        });


        // Manual refresh: sends the same "interface_active" request as the initial load, and its
        // response rebuilds the whole list.
        Button updateManagerBt = (Button) view.findViewById(R.id.updateManager);
        updateManagerBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "fragment" is used instead of "this", which inside this listener would be the
                // OnClickListener.
                AsyncLoader task = new AsyncLoader(getActivity(), "interface_active", fragment);
                task.execute("");
            }
        });

        MainActivity mainActivity = (MainActivity) getActivity();
        TextView manageTitle = (TextView)view.findViewById(R.id.manage_title);
        manageTitle.setTypeface(mainActivity.BotonFont);

        // Every creation of the view, including a return from the back stack, starts a fresh load,
        // so the list always reflects the server at that moment.
        AsyncLoader task = new AsyncLoader(getActivity(), "interface_active", this);
        task.execute("");

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Handles the list reply. The status is compared as text, so only a status reading exactly
     * "200" counts as success; a missing status or malformed body throws JSONException and shows
     * the error dialog.
     */
    private void showActiveNumbers(String response) {

        try {
            JSONObject obj = new JSONObject(response);
            if(obj.getString("status").equalsIgnoreCase("200")) {
                MainActivity mainActivity = (MainActivity) getActivity();
                // Alarm preferences are reset before any rows are queued;
                // calculateAlarmNotifications later writes the new alarm set with
                // setAlarmPreferences.
                mainActivity.simValidation.resetAlarmPreferences();

                // Everything after this point is posted to the UI thread in call order: first the
                // clear, then one row per entry, then the alarm pass. Because the clear runs
                // first, appending each row rebuilds the list in server order. Moving any add
                // ahead of the clear would drop rows.
                final LinearLayout rl = (LinearLayout)view.findViewById(R.id.manage_fragment);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        rl.removeAllViewsInLayout();
                        // The counter is reset inside the same runnable as the clear, so it always
                        // restarts from zero just before the first row of the new list is added.
                        activeVn = 0;
                    }
                });

                // A reply without a "data" key shows the empty placeholder instead. A "data" key
                // holding an empty array takes this branch, so the list is cleared, no placeholder
                // appears and activeVn stays 0.
                if(obj.has("data")) {
                    final JSONArray vnData = obj.getJSONArray("data");
                    for (int i = 0; i < vnData.length(); i++) {
                        // Each runnable needs its own final copy of the loop index; capturing the
                        // loop variable directly is not allowed in an anonymous class.
                        final int index = i;
                        final JSONObject vn = (JSONObject) vnData.get(i);
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                addVirtualNumberSet(vn, index, rl);
                            }
                        });
                    }

                    // Queued after every row runnable, so it runs once all rows are in place; it
                    // works from vnData itself, not from the rows it follows.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            calculateAlarmNotifications(vnData);
                        }
                    });
                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            addEmptyWindow(rl);
                        }
                    });
                }
            } else {
                // A non-200 status and a parse failure end the same way, in the generic error
                // dialog.
                errorResponse();
            }
        } catch (JSONException e) {
            errorResponse();
        }
    }

    /**
     * Success handler for a pause. "view" is the Pause button the user pressed; its parent holds
     * the Pause and Resume buttons and its grandparent is the whole row, which this walk through
     * getParent depends on.
     */
    private void vnPause(String response, final View view) {
        try {
            JSONObject obj = new JSONObject(response);
            if(obj.getString("status").equalsIgnoreCase("200")) {

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Hides the pressed Pause button and reveals Resume, so the row now offers
                        // the opposite action.
                        view.setVisibility(View.GONE);
                        View buttonsView = (View)view.getParent();
                        Button btnVnResume = (Button) buttonsView.findViewById(R.id.vn_resume);
                        btnVnResume.setVisibility(View.VISIBLE);

                        View vnView = (View)buttonsView.getParent();

                        // Both the collapsed and expanded labels carry the status text, so both
                        // are switched to "stopped" to stay consistent whichever one is visible.
                        TextView virtualMore = (TextView)vnView.findViewById(R.id.virtualMore);
                        TextView virtualLess = (TextView)vnView.findViewById(R.id.virtualLess);
                        virtualMore.setText(getString(R.string.stopped));
                        virtualMore.setTextColor(getResources().getColor(R.color.inactive));
                        virtualLess.setText(getString(R.string.stopped));
                        virtualLess.setTextColor(getResources().getColor(R.color.inactive));

                        // Builds an informational dialog from a custom layout; it cannot be
                        // cancelled, so only its positive button closes it.
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        final View layoutView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_alert, null);
                        builder.setView(layoutView);
                        final AlertDialog alert = builder.create();
                        // Zero view spacing removes the default padding AlertDialog puts around a
                        // custom view.
                        alert.setView(layoutView, 0, 0, 0, 0);
                        alert.setCancelable(false);
                        alert.show();

                        MainActivity mainActivity = (MainActivity) getActivity();
                        // The body and button are looked up after show(), which installs the
                        // dialog's content; before that these lookups would not find the views.
                        TextView dialog_body = (TextView)alert.findViewById(R.id.dialog_body);
                        dialog_body.setText(getString(R.string.alert_pause_success));
                        dialog_body.setTypeface(mainActivity.BotonFont);

                        Button dialog_positive = (Button) alert.findViewById(R.id.dialog_positive);
                        dialog_positive.setTypeface(mainActivity.BotonFont);
                        dialog_positive.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            alert.dismiss();
                            }
                        });
                    }
                });
            } else {
                errorResponse();
            }
        } catch (JSONException e) {
            errorResponse();
        }
    }

    /**
     * Success handler for a resume, mirroring vnPause: hides the pressed Resume button, shows
     * Pause again and marks both row labels active.
     */
    private void vnResume(String response, final View view) {
        try {
            JSONObject obj = new JSONObject(response);
            if(obj.getString("status").equalsIgnoreCase("200")) {

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        view.setVisibility(View.GONE);
                        // Same layout contract as in vnPause: the button's parent holds both
                        // buttons and its grandparent is the row.
                        View buttonsView = (View)view.getParent();
                        Button btnVnPause = (Button)buttonsView.findViewById(R.id.vn_pause);
                        btnVnPause.setVisibility(View.VISIBLE);

                        View vnView = (View)buttonsView.getParent();

                        TextView virtualMore = (TextView)vnView.findViewById(R.id.virtualMore);
                        TextView virtualLess = (TextView)vnView.findViewById(R.id.virtualLess);
                        virtualMore.setText(getString(R.string.active));
                        virtualMore.setTextColor(getResources().getColor(R.color.active));
                        virtualLess.setText(getString(R.string.active));
                        virtualLess.setTextColor(getResources().getColor(R.color.active));

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        final View layoutView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_alert, null);
                        builder.setView(layoutView);
                        final AlertDialog alert = builder.create();
                        alert.setView(layoutView, 0, 0, 0, 0);
                        alert.setCancelable(false);
                        alert.show();

                        MainActivity mainActivity = (MainActivity) getActivity();
                        TextView dialog_body = (TextView)alert.findViewById(R.id.dialog_body);
                        dialog_body.setText(getString(R.string.alert_resume_success));
                        dialog_body.setTypeface(mainActivity.BotonFont);

                        Button dialog_positive = (Button) alert.findViewById(R.id.dialog_positive);
                        dialog_positive.setTypeface(mainActivity.BotonFont);

                        dialog_positive.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                alert.dismiss();
                            }
                        });
                    }
                });
            } else {
                errorResponse();
            }
        } catch (JSONException e) {
            errorResponse();
        }
    }

    /**
     * Success handler for an extension. Both "status" and "end_date" are read before the status
     * check, so a reply missing either one throws and lands in the error dialog.
     */
    private void vnExtend(String response, final View view) {
        try {
            JSONObject obj = new JSONObject(response);
            String status = obj.getString("status");
            final String endDate = obj.getString("end_date");

            if(status.equalsIgnoreCase("200")) {

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Falls back to the raw server string, so if parsing fails the short label
                        // still shows something rather than staying unchanged.
                        String vnEndFormated = endDate;
                        try {
                            // kk is the 1–24 hour field. The short form below uses HH, so a
                            // midnight end time is displayed as 00 and the seconds are dropped.
                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.ENGLISH);
                            Date date = dateFormat.parse(endDate);

                            // The Calendar carries the parsed instant unchanged; only the output
                            // pattern differs from the input.
                            Calendar c = Calendar.getInstance();
                            c.setTime(date);

                            SimpleDateFormat dateShortFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
                            vnEndFormated = dateShortFormat.format(c.getTime());
                        } catch (ParseException e1) {
                        }

                        View buttonsView = (View)view.getParent();
                        View vnView = (View)buttonsView.getParent();

                        // The full end label is updated too, and the Extend button reads that
                        // label when it computes the next proposed date, so a second extension
                        // starts from the new end.
                        TextView virtualEnd = (TextView)vnView.findViewById(R.id.virtualEndDate);
                        TextView virtualEndFull = (TextView)vnView.findViewById(R.id.virtualEnd);
                        virtualEnd.setText(vnEndFormated);
                        virtualEndFull.setText(endDate);

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        final View layoutView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_alert, null);
                        builder.setView(layoutView);
                        final AlertDialog alert = builder.create();
                        alert.setView(layoutView, 0, 0, 0, 0);
                        alert.setCancelable(false);
                        alert.show();

                        MainActivity mainActivity = (MainActivity) getActivity();
                        TextView dialog_body = (TextView)alert.findViewById(R.id.dialog_body);
                        dialog_body.setText(getString(R.string.alert_extend_success));
                        dialog_body.setTypeface(mainActivity.BotonFont);

                        Button dialog_positive = (Button) alert.findViewById(R.id.dialog_positive);
                        dialog_positive.setTypeface(mainActivity.BotonFont);
                        dialog_positive.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                alert.dismiss();
                            }
                        });
                    }
                });
            } else {
                errorResponse();
            }
        } catch (JSONException e) {
            errorResponse();
        }
    }

    /**
     * Success handler for a cancellation. "view" is the pressed Cancel button; two steps up is the
     * row, which is hidden rather than removed from the list.
     */
    private void vnCancel(String response, final View view) {
        try {
            JSONObject obj = new JSONObject(response);
            if(obj.getString("status").equalsIgnoreCase("200")) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        view.setVisibility(View.GONE);
                        View about_vn = (View)view.getParent();
                        about_vn = (View)about_vn.getParent();
                        about_vn.setVisibility(View.GONE);

                        // With two rows shown, the first cancel leaves 1 and nothing reloads; the
                        // second brings it to 0 and a new list request is sent, whose reply shows
                        // either the remaining entries or the empty placeholder.
                        activeVn = activeVn - 1;
                        if(activeVn == 0) {
                            // The reload runs asynchronously, so the success dialog below is shown
                            // at once and the list is rebuilt when the reply arrives.
                            AsyncLoader task = new AsyncLoader(getActivity(), "interface_active", fragment);
                            task.execute("");
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        final View layoutView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_alert, null);
                        builder.setView(layoutView);
                        final AlertDialog alert = builder.create();
                        alert.setView(layoutView, 0, 0, 0, 0);
                        alert.setCancelable(false);
                        alert.show();

                        MainActivity mainActivity = (MainActivity) getActivity();
                        TextView dialog_body = (TextView)alert.findViewById(R.id.dialog_body);
                        dialog_body.setText(getString(R.string.alert_cancel_success));
                        dialog_body.setTypeface(mainActivity.BotonFont);

                        Button dialog_positive = (Button) alert.findViewById(R.id.dialog_positive);
                        dialog_positive.setTypeface(mainActivity.BotonFont);
                        dialog_positive.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                alert.dismiss();
                            }
                        });
                    }
                });
            } else {
                errorResponse();
            }
        } catch (JSONException e) {
            errorResponse();
        }
    }

    /**
     * This is the single callback for all loader requests. The "action" field of the response
     * picks the handler. An empty response is treated as a lost connection. Unparseable JSON shows
     * the error dialog, and unknown actions are ignored without any dialog.
     */
    public void onTaskResponse(String response, final View view) {
        // Any non-empty reply is parsed; the connection dialog's retry always reloads the list,
        // whatever request had been in progress.
        if(!response.isEmpty()) {
            try {
                // The reply is parsed here only to read "action"; each handler parses the full
                // string again for its own fields.
                JSONObject obj = new JSONObject(response);
                // A reply without "action" throws JSONException and shows the error dialog; an
                // action matching none of the branches below does nothing.
                String action = obj.getString("action");

                if(action.equalsIgnoreCase("interface_active")) {
                    showActiveNumbers(response);
                } else if(action.equalsIgnoreCase("pause_subscription")) {
                    vnPause(response, view);
                } else if(action.equalsIgnoreCase("resume_subscription")) {
                    vnResume(response, view);
                } else if(action.equalsIgnoreCase("cancel_subscription")) {
                    vnCancel(response, view);
                } else if(action.equalsIgnoreCase("extend_subscription")) {
                    vnExtend(response, view);
                }
            } catch (JSONException e) {
                errorResponse();
            }
        } else {
            connectionError();
        }
    }

    /**
     * Inserts the empty-list placeholder at the top of the container. It is only called right
     * after the clear, so in that path it is the only child.
     */
    public void addEmptyWindow(final LinearLayout rl) {

        LayoutInflater serviceinflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The container is passed only for layout params; the view is added explicitly below.
        View vnLayout = serviceinflater.inflate(R.layout.empty_vn, rl, false);

        rl.addView(vnLayout, 0);
    }

    /**
     * Works out a reminder time for each active number and schedules it once. One-day numbers
     * (VN1) are reminded two hours before the end, seven- and thirty-day numbers (VN7, VN30) one
     * day before; the full set is then stored as one JSON string.
     */
    private void calculateAlarmNotifications(final JSONArray vnData) {
        JSONObject jAlarms = new JSONObject();

        for (int i = 0; i < vnData.length(); i++) {
            try {
                // A missing field throws JSONException, which the catch at the end of this
                // iteration absorbs, so only that entry is skipped.
                JSONObject vnObject = (JSONObject)vnData.get(i);
                String msisdn = vnObject.getString("virtual_number");
                String vnStatus = vnObject.getString("active");
                String vnEnd = vnObject.getString("end_date");
                String vnCode = vnObject.getString("code");

                String title = getString(R.string.notification_title);
                String text = getString(R.string.notification_text);

                // String.replace swaps every occurrence of the literal $msisdn$ placeholder for
                // the number.
                text = text.replace("$msisdn$", msisdn);

                // Only entries whose "active" value reads "1" get an alarm; paused ("2") and
                // cancelled ("0") numbers are left out of both the schedule and the stored set.
                if(!vnStatus.equalsIgnoreCase("1")) {
                    continue;
                }
                // Stays empty when the code is none of VN1, VN7 or VN30 or when the end date fails
                // to parse; it is still stored and passed to setAlarm below.
                String vnEndFormated = "";

                if(vnCode.equalsIgnoreCase("VN1")) {
                    try {
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.ENGLISH);
                        Date date = dateFormat.parse(vnEnd);

                        Calendar c = Calendar.getInstance();
                        c.setTime(date);
                        // An end at 13:00:00 gives an alarm at 11:00:00 the same day; an end at
                        // 01:00:00 rolls back to 23:00:00 on the previous day, since Calendar
                        // carries the change across the date.
                        c.add(Calendar.HOUR_OF_DAY, -2);

                        // The output keeps the input pattern, kk included, so the alarm time can
                        // be read back with the same pattern; an hour of midnight formats as 24
                        // here.
                        SimpleDateFormat dateShortFormat = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.ENGLISH);
                        vnEndFormated = dateShortFormat.format(c.getTime());
                    } catch (ParseException e1) {
                    }
                } else if(vnCode.equalsIgnoreCase("VN7") || vnCode.equalsIgnoreCase("VN30")) {
                    try {
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.ENGLISH);
                        Date date = dateFormat.parse(vnEnd);

                        Calendar c = Calendar.getInstance();
                        c.setTime(date);
                        // A VN7 or VN30 number ending at 09:30:00 gets an alarm at 09:30:00 the
                        // day before.
                        c.add(Calendar.DAY_OF_MONTH, -1);

                        SimpleDateFormat dateShortFormat = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.ENGLISH);
                        vnEndFormated = dateShortFormat.format(c.getTime());
                    } catch (ParseException e1) {
                    }
                }

                JSONObject jAlarm = new JSONObject();
                try {
                    jAlarm.put("DATE", vnEndFormated);
                    jAlarm.put("TITLE", title);
                    jAlarm.put("TEXT", text);
                    jAlarm.put("MSISDN", msisdn);

                    // Keys use the array position, so skipped entries leave gaps: with three
                    // entries where the middle one is paused, the keys are ALARM_0 and ALARM_2.
                    jAlarms.put("ALARM_" + i, jAlarm);
                } catch (JSONException e) {
                }

                MainActivity mainActivity = (MainActivity) getActivity();
                // The preference name pairs the number with its alarm time, so the same alarm is
                // scheduled only once, while a new end date after an extension yields a new name
                // and a new alarm.
                String preferenceName = msisdn + "_" + vnEndFormated;
                boolean alarmExists = mainActivity.simValidation.getPreference(preferenceName);
                if(!alarmExists) {
                    // Scheduling goes through the activity's ScheduleClient, and the preference is
                    // set only after this call.
                    mainActivity.scheduleClient.setAlarm(vnEndFormated, title, text, msisdn);
                    mainActivity.simValidation.setPreference(preferenceName, true);
                }
            } catch (JSONException e) {
            }
        }

        // Written once after the loop, so the stored set holds every alarm built above in a single
        // value.
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.simValidation.setAlarmPreferences(jAlarms.toString());
    }

    /**
     * Builds one row for a number and appends it to the container. Any missing field throws
     * JSONException before the counter is touched, so a broken entry neither adds a row nor counts
     * toward activeVn.
     */
    public void addVirtualNumberSet(JSONObject vnObject, final int index, final LinearLayout rl) {
        try {
            final String msisdn = vnObject.getString("virtual_number");
            final String vnStatus = vnObject.getString("active");
            String vnStart = vnObject.getString("start_date");
            final String vnEnd = vnObject.getString("end_date");
            String vnName = vnObject.getString("name");
            final String vnCode = vnObject.getString("code");

            // Known plan codes replace the server's "name" with a localized label; any other code
            // keeps the server value.
            if(vnCode.equalsIgnoreCase("VN1")) {
                vnName = getString(R.string.vn_day_name);
            } else if(vnCode.equalsIgnoreCase("VN7")) {
                vnName = getString(R.string.vn_week_name);
            } else if(vnCode.equalsIgnoreCase("VN30")) {
                vnName = getString(R.string.vn_month_name);
            }

            // Stays empty if "end_date" does not parse, leaving the short end label blank while
            // the full label still shows the raw string.
            String vnEndFormated = "";

            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.ENGLISH);
                Date date = dateFormat.parse(vnEnd);

                Calendar c = Calendar.getInstance();
                c.setTime(date);

                // Same reformatting as in vnExtend: kk input, HH output without seconds, so
                // midnight shows as 00.
                SimpleDateFormat dateShortFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
                vnEndFormated = dateShortFormat.format(c.getTime());
            } catch (ParseException e1) {
            }

            LayoutInflater serviceinflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View vnLayout = serviceinflater.inflate(R.layout.about_vn, rl, false);

            final MainActivity mainActivity = (MainActivity) getActivity();

            TextView virtualMsisdn = (TextView)vnLayout.findViewById(R.id.virtualMsisdn);
            TextView virtualMore = (TextView)vnLayout.findViewById(R.id.virtualMore);
            TextView virtualLess = (TextView)vnLayout.findViewById(R.id.virtualLess);
            TextView virtualEnd = (TextView)vnLayout.findViewById(R.id.virtualEndDate);
            TextView virtualStartDate = (TextView)vnLayout.findViewById(R.id.virtualStartDate);
            TextView virtualStartDateTitle = (TextView)vnLayout.findViewById(R.id.virtualStartDateTitle);
            TextView virtualEndDateTitle = (TextView)vnLayout.findViewById(R.id.virtualEndTitle);
            TextView virtualEndFull = (TextView)vnLayout.findViewById(R.id.virtualEnd);
            TextView virtualType = (TextView)vnLayout.findViewById(R.id.virtualName);
            TextView virtualTypeTitle = (TextView)vnLayout.findViewById(R.id.virtualNameTitle);

            virtualMsisdn.setTypeface(mainActivity.BotonFont);
            virtualMore.setTypeface(mainActivity.BotonFont);
            virtualLess.setTypeface(mainActivity.BotonFont);
            virtualEnd.setTypeface(mainActivity.BotonFont);
            virtualStartDate.setTypeface(mainActivity.BotonFont);
            virtualEndFull.setTypeface(mainActivity.BotonFont);
            virtualEndDateTitle.setTypeface(mainActivity.BotonFont);
            virtualType.setTypeface(mainActivity.BotonFont);
            virtualTypeTitle.setTypeface(mainActivity.BotonFont);
            virtualStartDateTitle.setTypeface(mainActivity.BotonFont);

            // The number is shown with a leading plus sign, while the bare value captured in
            // msisdn is what the row's requests send.
            virtualMsisdn.setText("+" + msisdn);
            virtualEnd.setText(vnEndFormated);
            virtualStartDate.setText(vnStart);
            virtualType.setText(vnName);
            virtualEndFull.setText(vnEnd);

            // Status "1" is active, "2" stopped and "0" cancelled; any other value leaves the
            // labels as inflated.
            if(vnStatus.equalsIgnoreCase("1")) {
                virtualMore.setText(getString(R.string.active));
                virtualMore.setTextColor(getResources().getColor(R.color.active));
                virtualLess.setText(getString(R.string.active));
                virtualLess.setTextColor(getResources().getColor(R.color.active));
            } else if (vnStatus.equalsIgnoreCase("2")) {
                virtualMore.setText(getString(R.string.stopped));
                virtualMore.setTextColor(getResources().getColor(R.color.inactive));
                virtualLess.setText(getString(R.string.stopped));
                virtualLess.setTextColor(getResources().getColor(R.color.inactive));
            } else if(vnStatus.equalsIgnoreCase("0")) {
                virtualMore.setText(getString(R.string.canceled));
                virtualMore.setTextColor(getResources().getColor(R.color.inactive));
                virtualLess.setText(getString(R.string.canceled));
                virtualLess.setTextColor(getResources().getColor(R.color.inactive));
            }

            Button btnVnPause = (Button) vnLayout.findViewById(R.id.vn_pause);
            btnVnPause.setTypeface(mainActivity.BotonFont);
            // Pause asks for confirmation first. Click listeners already run on the UI thread, so
            // runOnUiThread here runs the body straight away.
            btnVnPause.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            final View layoutView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_confirmation, null);
                            builder.setView(layoutView);
                            final AlertDialog alert = builder.create();
                            alert.setView(layoutView, 0, 0, 0, 0);
                            alert.setCancelable(false);
                            alert.show();

                            MainActivity mainActivity = (MainActivity) getActivity();
                            TextView dialog_body = (TextView)alert.findViewById(R.id.dialog_body);
                            dialog_body.setText(getString(R.string.alert_suspend));
                            dialog_body.setTypeface(mainActivity.BotonFont);

                            Button dialog_negative = (Button) alert.findViewById(R.id.dialog_negative);
                            dialog_negative.setTypeface(mainActivity.BotonFont);
                            dialog_negative.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    alert.dismiss();
                                }
                            });

                            Button dialog_positive = (Button) alert.findViewById(R.id.dialog_positive);
                            dialog_positive.setTypeface(mainActivity.BotonFont);
                            dialog_positive.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View btView) {
                                    alert.dismiss();
                                    // The pressed Pause button v is passed rather than the
                                    // dialog's button btView, because vnPause walks up from it to
                                    // find this row.
                                    AsyncLoader task = new AsyncLoader(getActivity(), "pause_subscription", fragment, v);
                                    task.execute(msisdn);
                                }
                            });
                        }
                    });
                }
            });

            // Pause is offered only for active numbers.
            if(!vnStatus.equalsIgnoreCase("1")) {
                btnVnPause.setVisibility(View.GONE);
            }

            Button btnVnResume = (Button) vnLayout.findViewById(R.id.vn_resume);
            btnVnResume.setTypeface(mainActivity.BotonFont);
            btnVnResume.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            final View layoutView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_confirmation, null);
                            builder.setView(layoutView);
                            final AlertDialog alert = builder.create();
                            alert.setView(layoutView, 0, 0, 0, 0);
                            alert.setCancelable(false);
                            alert.show();

                            MainActivity mainActivity = (MainActivity) getActivity();
                            TextView dialog_body = (TextView)alert.findViewById(R.id.dialog_body);
                            dialog_body.setText(getString(R.string.alert_resume));
                            dialog_body.setTypeface(mainActivity.BotonFont);

                            Button dialog_negative = (Button) alert.findViewById(R.id.dialog_negative);
                            dialog_negative.setTypeface(mainActivity.BotonFont);
                            dialog_negative.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    alert.dismiss();
                                }
                            });

                            Button dialog_positive = (Button) alert.findViewById(R.id.dialog_positive);
                            dialog_positive.setTypeface(mainActivity.BotonFont);
                            dialog_positive.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View btView) {
                                    alert.dismiss();
                                    AsyncLoader task = new AsyncLoader(getActivity(), "resume_subscription", fragment, v);
                                    task.execute(msisdn);
                                }
                            });
                        }
                    });
                }
            });

            // Resume is shown for every status other than active, cancelled included; for active
            // rows its visibility is left as inflated.
            if(!vnStatus.equalsIgnoreCase("1")) {
                btnVnResume.setVisibility(View.VISIBLE);
            }

            // Cancel's visibility is never changed here, so it appears as inflated for every
            // status.
            Button btnVnCancel = (Button) vnLayout.findViewById(R.id.vn_cancel);
            btnVnCancel.setTypeface(mainActivity.BotonFont);
            btnVnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            final View layoutView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_confirmation, null);
                            builder.setView(layoutView);
                            final AlertDialog alert = builder.create();
                            alert.setView(layoutView, 0, 0, 0, 0);
                            alert.setCancelable(false);
                            alert.show();

                            MainActivity mainActivity = (MainActivity) getActivity();
                            TextView dialog_body = (TextView)alert.findViewById(R.id.dialog_body);
                            dialog_body.setText(getString(R.string.alert_cancel));
                            dialog_body.setTypeface(mainActivity.BotonFont);

                            Button dialog_negative = (Button) alert.findViewById(R.id.dialog_negative);
                            dialog_negative.setTypeface(mainActivity.BotonFont);
                            dialog_negative.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    alert.dismiss();
                                }
                            });

                            Button dialog_positive = (Button) alert.findViewById(R.id.dialog_positive);
                            dialog_positive.setTypeface(mainActivity.BotonFont);
                            dialog_positive.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View btView) {
                                    alert.dismiss();

                                    AsyncLoader task = new AsyncLoader(getActivity(), "cancel_subscription", fragment, v);
                                    task.execute(msisdn);
                                }
                            });
                        }
                    });
                }
            });

            Button btnVnExtend = (Button) vnLayout.findViewById(R.id.vn_extend);
            btnVnExtend.setTypeface(mainActivity.BotonFont);
            // Extend shows the proposed end date and price before anything is sent; only the
            // number goes to the server, and vnExtend displays the end date the server returns.
            btnVnExtend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String vnPriceFormated = null;
                            String extendDate = null;
                            MainActivity mainActivity = (MainActivity) getActivity();
                            String country = mainActivity.simValidation.countryIso;

                            try {
                                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.ENGLISH);
                                // Reads the full end label instead of the captured vnEnd, so after
                                // a successful extension the next proposal builds on the updated
                                // date.
                                Date date = dateFormat.parse(virtualEndFull.getText().toString());

                                Calendar c = Calendar.getInstance();
                                c.setTime(date);

                                if(vnCode.equalsIgnoreCase("VN30")) {
                                    // DAY_OF_MONTH addition carries into the next month: adding 30
                                    // days to the 20th of a 31-day month gives the 19th of the
                                    // following month.
                                    c.add(Calendar.DAY_OF_MONTH, 30);

                                    // Country "ee" selects the Estonian price string; every other
                                    // country, empty included, gets the Lithuanian one.
                                    if(country.equalsIgnoreCase("ee")) {
                                        vnPriceFormated = getString(R.string.ep_vn30_ee);
                                    } else {
                                        vnPriceFormated = getString(R.string.ep_vn30_lt);
                                    }
                                } else if(vnCode.equalsIgnoreCase("VN7")) {
                                    c.add(Calendar.DAY_OF_MONTH, 7);

                                    if(country.equalsIgnoreCase("ee")) {
                                        vnPriceFormated = getString(R.string.ep_vn7_ee);
                                    } else {
                                        vnPriceFormated = getString(R.string.ep_vn7_lt);
                                    }
                                } else if(vnCode.equalsIgnoreCase("VN1")) {
                                    c.add(Calendar.DAY_OF_MONTH, 1);

                                    if(country.equalsIgnoreCase("ee")) {
                                        vnPriceFormated = getString(R.string.ep_vn1_ee);
                                    } else {
                                        vnPriceFormated = getString(R.string.ep_vn1_lt);
                                    }
                                }

                                // The proposal keeps the seconds and uses HH, so it may differ in
                                // form from the short label shown in the row.
                                SimpleDateFormat dateShortFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                                extendDate = dateShortFormat.format(c.getTime());
                            } catch (ParseException e1) {
                            }

                            //Confirmation with the new end date and price
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            final View layoutView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_confirmation, null);
                            builder.setView(layoutView);
                            final AlertDialog alert = builder.create();
                            alert.setView(layoutView, 0, 0, 0, 0);
                            alert.setCancelable(false);
                            alert.show();

                            TextView dialog_body = (TextView)alert.findViewById(R.id.dialog_body);
                            dialog_body.setText(getString(R.string.extend_vn) + " " + extendDate + " " + vnPriceFormated);
                            dialog_body.setTypeface(mainActivity.BotonFont);

                            Button dialog_negative = (Button) alert.findViewById(R.id.dialog_negative);
                            dialog_negative.setTypeface(mainActivity.BotonFont);
                            dialog_negative.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    alert.dismiss();
                                }
                            });

                            Button dialog_positive = (Button) alert.findViewById(R.id.dialog_positive);
                            dialog_positive.setTypeface(mainActivity.BotonFont);
                            dialog_positive.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View btView) {
                                    alert.dismiss();

                                    // v is the pressed Extend button, so vnExtend can reach this
                                    // row's end-date labels through its parents.
                                    AsyncLoader task = new AsyncLoader(getActivity(), "extend_subscription", fragment, v);
                                    task.execute(msisdn);
                                }
                            });
                        }
                    });
                }
            });

            // The status label doubles as the expand toggle: tapping it reveals the details block
            // and the Less label, and hides itself and the button splitter. Two steps up from the
            // label is the row.
            Button btnVnMore = (Button)vnLayout.findViewById(R.id.virtualMore);
            btnVnMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View vnView = (View) v.getParent();
                    vnView = (View) vnView.getParent();

                    View vnAbout = vnView.findViewById(R.id.virtualAbout);
                    vnAbout.setVisibility(View.VISIBLE);

                    Button vnBtnLess = (Button) vnView.findViewById(R.id.virtualLess);
                    vnBtnLess.setVisibility(View.VISIBLE);

                    Button btnVnMore = (Button) vnView.findViewById(R.id.virtualMore);
                    btnVnMore.setVisibility(View.GONE);

                    ImageView btSplitter = (ImageView)vnView.findViewById(R.id.button_splitter);
                    btSplitter.setVisibility(View.GONE);
                }
            });

            // The collapse toggle undoes exactly what the expand toggle did, restoring the More
            // label and splitter and hiding the details.
            Button vnBtnLess = (Button)vnLayout.findViewById(R.id.virtualLess);
            vnBtnLess.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View vnView = (View) v.getParent();
                    vnView = (View) vnView.getParent();

                    View vnAbout = vnView.findViewById(R.id.virtualAbout);
                    vnAbout.setVisibility(View.GONE);

                    Button vnBtnMore = (Button) vnView.findViewById(R.id.virtualMore);
                    vnBtnMore.setVisibility(View.VISIBLE);

                    Button vnBtnLess = (Button) vnView.findViewById(R.id.virtualLess);
                    vnBtnLess.setVisibility(View.GONE);

                    ImageView btSplitter = (ImageView)vnView.findViewById(R.id.button_splitter);
                    btSplitter.setVisibility(View.VISIBLE);
                }
            });

            //Adding to var to control number of active VN
            activeVn++;
            // Rows are appended in server order. This relies on the clear having run before any
            // row is added; an entry that fails to parse adds no row.
            rl.addView(vnLayout);
        } catch (JSONException e) {
        }
    }

    /**
     * Shown when a reply is empty. It cannot be cancelled; the negative button only closes it,
     * while the positive one also sends a fresh list request.
     */
    private void connectionError() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                final View layoutView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_connection, null);
                builder.setView(layoutView);
                final AlertDialog alert = builder.create();
                alert.setView(layoutView, 0, 0, 0, 0);
                alert.setCancelable(false);
                alert.show();

                MainActivity mainActivity = (MainActivity) getActivity();
                TextView dialog_body = (TextView)alert.findViewById(R.id.dialog_body);
                dialog_body.setText(getString(R.string.no_internet_connection));
                dialog_body.setTypeface(mainActivity.BotonFont);

                Button dialog_negative = (Button) alert.findViewById(R.id.dialog_negative);
                dialog_negative.setTypeface(mainActivity.BotonFont);
                dialog_negative.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alert.dismiss();
                    }
                });

                Button dialog_positive = (Button) alert.findViewById(R.id.dialog_positive);
                dialog_positive.setTypeface(mainActivity.BotonFont);
                dialog_positive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alert.dismiss();

                        // The retry always requests the list, so a failed pause, resume, cancel or
                        // extend is not repeated and the rows are rebuilt from the server instead.
                        AsyncLoader task = new AsyncLoader(getActivity(), "interface_active", fragment);
                        task.execute("");
                    }
                });
            }
        });
    }

    /**
     * Generic failure dialog for bad JSON or non-200 replies. Unlike the others it does not call
     * setCancelable(false), so the back key can also close it.
     */
    private void errorResponse() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                final View layoutView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_alert, null);
                builder.setView(layoutView);
                final AlertDialog alert = builder.create();
                // Zero spacing again removes the default padding around the custom layout, and the
                // lookups after show() depend on the content installed by show().
                alert.setView(layoutView, 0, 0, 0, 0);
                alert.show();

                MainActivity mainActivity = (MainActivity) getActivity();
                TextView dialog_body = (TextView)alert.findViewById(R.id.dialog_body);
                dialog_body.setText(getString(R.string.alert_error));
                dialog_body.setTypeface(mainActivity.BotonFont);

                Button dialog_positive = (Button) alert.findViewById(R.id.dialog_positive);
                dialog_positive.setTypeface(mainActivity.BotonFont);
                dialog_positive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alert.dismiss();
                    }
                });
            }
        });
    }
}
