/*
 * Shows a validation screen that locks the menu's subscribe and manage buttons, then either opens
 * a blocking no-connection dialog or starts a ValidateThread with the method name
 * "gprsvalidation", handing it this fragment and its view. The reply comes back through
 * onTaskResponse, which parses the JSON and passes a matching "method" to handleGprsValidation. On
 * status "200" the handler resets the SIM validation preferences, unlocks the menu, stores the
 * returned msisdn under "MSISDN" and swaps in a SubscribeFragment. Dialogs and screen changes are
 * posted with runOnUiThread, so they run on the UI thread whichever thread delivers the reply.
 */
package lt.lordenix.virtualusnumeriai.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import lt.lordenix.virtualusnumeriai.ConnectionDetector;
import lt.lordenix.virtualusnumeriai.MainActivity;
import lt.lordenix.virtualusnumeriai.R;
import lt.lordenix.virtualusnumeriai.ValidateThread;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class GprsValidationFragment extends Fragment {
	
	/**
	 * Inflated layout, set in onCreateView and passed to ValidateThread along with this fragment.
	 */
	private View view;
	// SharedPreferences
	private static final String PREFS_NAME = "VIRTUAL NUMBERS";

	public GprsValidationFragment(){
		// Keeps this instance across configuration changes such as rotation, so the ValidateThread
		// started in onCreateView keeps a live fragment to report to.
		setRetainInstance(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.gprs_validation_fragment, container, false);
		
		MainActivity mainActivity = (MainActivity)getActivity();
		TextView title = (TextView) view.findViewById(R.id.validation_title);
		title.setTypeface(mainActivity.BotonFont);
		
		// The buttons stay locked until a successful validation calls enableAll in
		// handleGprsValidation; an error reply leaves them locked.
		mainActivity.menuFragment.disableManageButtons();
		
		ConnectionDetector connectionDetector = new ConnectionDetector(getActivity());
		
		boolean isInternetPresent = connectionDetector.isConnectingToInternet();
		 
		// When offline, no request is sent; the dialog only offers to quit or restart.
		if (!isInternetPresent){
			showNoConnection();
		} else {
			// A reply whose "method" is anything other than "gprsvalidation" is ignored in
			// onTaskResponse.
			new ValidateThread(getActivity(), "gprsvalidation", this, view).execute();
		}
		
		Button menuButton = (Button) view.findViewById(R.id.menu_button);
		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity mainActivity = (MainActivity)getActivity();
				mainActivity.toggleMenu();
			}
		});

		return view;
	}
	
	@Override
	public void onSaveInstanceState (Bundle outState){
		// Only delegates; nothing of this fragment is added to the bundle.
		super.onSaveInstanceState(outState);
	}
    
	// No internet connection alert dialog
	public void showNoConnection(){
		// The dialog is not cancelable, so the user has to pick one of its two buttons.
		getActivity().runOnUiThread(new Runnable() {
		public void run() {
	        	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	        	LayoutInflater inflate=LayoutInflater.from(getActivity());
	        	final View dialogLayout = inflate.inflate(R.layout.dialog_connection, null);	
	        	
	        	builder.setView(dialogLayout);
	        	final AlertDialog alert = builder.create();
	        	// Zero spacing removes the dialog's default padding around the custom layout.
	        	alert.setView(dialogLayout, 0, 0, 0, 0);
	        	alert.setCancelable(false);
	    		alert.show();
	    		
	    		final MainActivity mainActivity = (MainActivity)getActivity();
	    		
	    		// The dialog's views can only be looked up after show(), which builds its content.
	    		TextView dialogText = (TextView) alert.findViewById(R.id.dialog_body);
				dialogText.setText(getString(R.string.no_internet_connection));
				dialogText.setTypeface(mainActivity.BotonFont);
	    		
	    		Button dialog_negative = (Button) alert.findViewById(R.id.dialog_negative);
	        	dialog_negative.setTypeface(mainActivity.BotonFont);
	        	dialog_negative.setOnClickListener(new View.OnClickListener() {
	    			@Override
	    			public void onClick(View v) {
	    				alert.dismiss();
	    				// The negative button closes the whole activity, not just the dialog.
	    				mainActivity.finish();
	    			}
	            });
	        	
	        	Button dialog_positive = (Button) alert.findViewById(R.id.dialog_positive);
	        	dialog_positive.setTypeface(mainActivity.BotonFont);
	        	dialog_positive.setOnClickListener(new View.OnClickListener() {
	    			@Override
	    			public void onClick(View v) {
	    				alert.dismiss();
	    				// The positive button hands over to MainActivity.restart.
	    				mainActivity.restart();
	    			}
	            });
		    }
	    });
	}
	
	/**
	 * Replies that are not valid JSON, or that lack a "method" field, show the error dialog.
	 */
	public void onTaskResponse(String jsonResponse, View view) {
		try {
			JSONObject jObject = new JSONObject(jsonResponse);
			// Any other method value falls through with no dialog and no screen change.
			if (jObject.getString("method").equalsIgnoreCase("gprsvalidation")){
				handleGprsValidation(jsonResponse);
			}
		} catch (JSONException e) {
			errorResponse();
		}
	}
	
	/**
	 * Parses the reply again from the raw string rather than reusing the object from
	 * onTaskResponse.
	 */
	private void handleGprsValidation(String jsonResponse){
		String responseStatus = null, msisdn = null;
		try {
			JSONObject jObject = new JSONObject(jsonResponse);
			responseStatus = jObject.getString("status");
			// If "status" parses but "msisdn" is missing, the exception leaves msisdn null while
			// status keeps its value. So {"status":"200"} still counts as success and stores null.
			msisdn = jObject.getString("msisdn");
		} catch (JSONException e1) {
		}
		// Only status "200", compared ignoring case, counts as success; any other status, or none,
		// shows the error dialog.
		if ("200".equalsIgnoreCase(responseStatus)){
			MainActivity mainActivity = (MainActivity)getActivity();
			// Resets the SIM validation state before unlocking the menu.
			mainActivity.simValidation.resetPreferences();
			mainActivity.menuFragment.enableAll();
			
			// Uses the same "VIRTUAL NUMBERS" file as PREFS_NAME, private to this app.
			SharedPreferences settings = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("MSISDN", msisdn);
			// Commit the edits
			editor.commit();
			
			// The switch to SubscribeFragment is posted to the UI thread after the preferences are
			// committed.
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					Fragment newContent = new SubscribeFragment();
					MainActivity mainActivity = (MainActivity)getActivity();
					mainActivity.switchContent(newContent);
				}
		    });
		} else {
			errorResponse();
		}
	}
	
	/**
	 * A single-button dialog that only dismisses itself, leaving the user on this screen with the
	 * menu still locked.
	 */
	private void errorResponse(){
		getActivity().runOnUiThread(new Runnable() {
		public void run() {
	        	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	        	LayoutInflater inflate=LayoutInflater.from(getActivity());
	        	final View dialogLayout = inflate.inflate(R.layout.dialog_alert, null);	
	        	
	        	builder.setView(dialogLayout);
	        	final AlertDialog alert = builder.create();
	        	alert.setView(dialogLayout, 0, 0, 0, 0);
	        	alert.setCancelable(false);
	    		alert.show();
	    		
	    		final MainActivity mainActivity = (MainActivity)getActivity();
	    		
	    		TextView dialogText = (TextView) alert.findViewById(R.id.dialog_body);
				dialogText.setText(getString(R.string.alert_error));
				dialogText.setTypeface(mainActivity.BotonFont);
	    		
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
