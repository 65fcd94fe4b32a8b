/*
 * Shows three subscription offers, asks for confirmation when one is picked, sends the matching
 * product code through a SubscribeThread, and turns the JSON reply into a success, error or
 * no-connection dialog. onCreateView wires the buttons to onClick, which either toggles the
 * activity's menu or calls subscribeNumber with a product code and its confirmation text.
 * Confirming starts SubscribeThread with the action "subscribe" and this fragment, and
 * onTaskResponse routes a reply to subscribeResponse, errorResponse or connectionError. Each
 * dialog is built on the UI thread and styled with the host MainActivity's BotonFont, so the
 * fragment must be attached to a MainActivity.
 */
package lt.lordenix.virtualusnumeriai.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import lt.lordenix.virtualusnumeriai.MainActivity;
import lt.lordenix.virtualusnumeriai.R;
import lt.lordenix.virtualusnumeriai.SubscribeThread;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener, so a single onClick dispatches on the clicked view's id.
 */
public class SubscribeFragment extends Fragment implements OnClickListener {
    private View view;
    /**
     * Holds this fragment so the anonymous listeners, where this means the listener, can hand the
     * fragment to SubscribeThread; it is set in onCreateView, so it stays null until the view is
     * created.
     */
    private SubscribeFragment fragment;
    /**
     * Product codes passed to the thread: the day button sends VN1, the week button VN7 and the
     * month button VN30.
     */
    final String vndProduct = "VN1";
    final String vnwProduct = "VN7";
    final String vnmProduct = "VN30";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		view = inflater.inflate(R.layout.subscribe_fragment, container, false); 
		fragment = this;
		Button menuButton = (Button) view.findViewById(R.id.menu_button);
		menuButton.setOnClickListener(this);
		Button vndButton = (Button) view.findViewById(R.id.subscribe_day);
		vndButton.setOnClickListener(this);
		Button vnwButton = (Button) view.findViewById(R.id.subscribe_week);
		vnwButton.setOnClickListener(this);
		Button vnmButton = (Button) view.findViewById(R.id.subscribe_month);
		vnmButton.setOnClickListener(this);
		//Fonts
		MainActivity mainActivity = (MainActivity) getActivity();
		TextView subscribeTitle = (TextView) view.findViewById(R.id.subscribe_title);
		TextView vndParagraph = (TextView) view.findViewById(R.id.vnd_paragraph);
		TextView vnwParagraph = (TextView) view.findViewById(R.id.vnw_paragraph);
		TextView vnmParagraph = (TextView) view.findViewById(R.id.vnm_paragraph);
		// Only when the SIM country code is "ee", in any letter case, do the three offer
		// paragraphs switch to their _ee strings; other countries keep the layout's text.
		if(mainActivity.simValidation.countryIso.equalsIgnoreCase("ee")){
			vndParagraph.setText(R.string.bt_vn_day_ee);
			vnwParagraph.setText(R.string.bt_vn_week_ee);
			vnmParagraph.setText(R.string.bt_vn_month_ee);
		}
		// Every label and subscribe button gets the activity's shared typeface; the menu button
		// keeps its own.
		subscribeTitle.setTypeface(mainActivity.BotonFont);
		vndParagraph.setTypeface(mainActivity.BotonFont);
		vnwParagraph.setTypeface(mainActivity.BotonFont);
		vnmParagraph.setTypeface(mainActivity.BotonFont);
		vndButton.setTypeface(mainActivity.BotonFont);
		vnwButton.setTypeface(mainActivity.BotonFont);
		vnmButton.setTypeface(mainActivity.BotonFont);
		return view;
	}
	
		
	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	}
	
	@Override
	public void onClick(View view) {
		// Ids not listed here fall through to default and do nothing.
		switch (view.getId()) {
		case R.id.menu_button:
			MainActivity mainActivity = (MainActivity) getActivity();
			mainActivity.toggleMenu();
			break;
		case R.id.subscribe_day:
			// The product code is sent with the request; the string resource is only
			// the confirmation text.
			subscribeNumber(vndProduct, getString(R.string.order_vn1));
			break;
		case R.id.subscribe_week:
			subscribeNumber(vnwProduct, getString(R.string.order_vn7));
			break;
		case R.id.subscribe_month:
			subscribeNumber(vnmProduct, getString(R.string.order_vn30));
			break;
		default:
			break;
		}
	}
	
	/**
	 * Shows a non-cancellable confirmation dialog carrying dialogText; nothing is sent unless the
	 * positive button is pressed, and the negative button only closes the dialog. Both parameters
	 * are final so the inner classes can capture them.
	 */
	private void subscribeNumber(final String productName, final String dialogText){
		// Posting to the UI thread lets this be called from any thread; when already on the UI
		// thread the runnable runs at once.
		getActivity().runOnUiThread(new Runnable() { 
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // Get the layout inflater
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                View dialogView = inflater.inflate(R.layout.dialog_confirmation, null);
                builder.setView(dialogView);
                final AlertDialog alert = builder.create();
                // Sets the same layout again with zero spacing on all four sides so the custom
                // view fills the dialog.
                alert.setView(dialogView, 0, 0, 0, 0);
                // Back presses and outside touches cannot close it, so the dialog's own buttons
                // are the only way out.
                alert.setCancelable(false);
                alert.show();
                // The lookups below run after show(), when the dialog's content view has been set
                // up.
                MainActivity mainActivity = (MainActivity) getActivity();
    	    	//Fonts
    	    	TextView dialogBody = (TextView) alert.findViewById(R.id.dialog_body);
    	    	dialogBody.setText(dialogText);
    	    	dialogBody.setTypeface(mainActivity.BotonFont);
    	    	Button dialog_negative = (Button) alert.findViewById(R.id.dialog_negative);
    	    	dialog_negative.setTypeface(mainActivity.BotonFont); 
    	    	dialog_negative.setOnClickListener(new OnClickListener() {
    	 	         @Override
    	 	         public void onClick(View v) {
    	 	        	alert.dismiss();
    	 	         }
    	 	    });
    	    	Button dialog_positive = (Button) alert.findViewById(R.id.dialog_positive);
    	    	dialog_positive.setTypeface(mainActivity.BotonFont);
    	    	dialog_positive.setOnClickListener(new OnClickListener() {
    	 	         @Override
    	 	         public void onClick(View v) {
    	 	        	alert.dismiss();
    	 	        	// The product code is the only execute argument; the thread also gets the
    	 	        	// activity, the action name "subscribe" and this fragment through the
    	 	        	// field captured in onCreateView.
    	 	        	new SubscribeThread(getActivity(), "subscribe", fragment).execute(productName);
    	 	         }
    	 	    });
            } 
        });
	}
	
	/**
	 * An empty reply counts as a lost connection; a reply that fails to parse, has no action, or
	 * has an action other than "subscribe" in any case goes to errorResponse.
	 */
	public void onTaskResponse(String jsonResponse, View view) {
		if(!jsonResponse.isEmpty()){
	   		 try {
	   			 JSONObject jsonToParse = new JSONObject(jsonResponse);
	   			 String action = jsonToParse.getString("action"); 
	   			 // The raw string, not the parsed object, is passed on, so subscribeResponse
	   			 // parses it a second time.
	   			 if(action.equalsIgnoreCase("subscribe")) subscribeResponse(jsonResponse);    	
	   			 else errorResponse();
	   		 } catch (JSONException e) {
    				errorResponse();
    			}
	   	}
	   	else connectionError();
	}
	
	private void subscribeResponse(String jsonResponse){
		try {
			JSONObject obj = new JSONObject(jsonResponse);
			String status = obj.getString("status");
			// virtual_number is read before status is checked, so a reply without it throws
			// JSONException and shows the generic error even when status is "200".
			final String virtual_number = obj.getString("virtual_number");
			// Status is compared as text: "200" leads to the success dialog and any other value to
			// errorResponse. For example, status "200" with virtual_number "X" shows the success
			// message containing X.
			if(status.equalsIgnoreCase("200")){
				getActivity().runOnUiThread(new Runnable() { 
	                public void run() {
	                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	                    // Get the layout inflater
	                    LayoutInflater inflater = LayoutInflater.from(getActivity());
	                    View dialogView = inflater.inflate(R.layout.dialog_alert, null);
	                    builder.setView(dialogView);
	                    final AlertDialog alert = builder.create();
	                    alert.setView(dialogView, 0, 0, 0, 0);
	                    alert.setCancelable(false);
	                    alert.show();
	                    MainActivity mainActivity = (MainActivity) getActivity();
	        	    	//Fonts
	        	    	TextView dialogBody = (TextView) alert.findViewById(R.id.dialog_body);
	        	    	// The message is the virtual_number label, the number from the reply and
	        	    	// the success label, joined with single spaces.
	        	    	dialogBody.setText(getActivity().getString(R.string.virtual_number) + " " + virtual_number + " " + getActivity().getString(R.string.successfully_ordered)); 
	        	    	dialogBody.setTypeface(mainActivity.BotonFont);
	        	    	Button dialog_positive = (Button) alert.findViewById(R.id.dialog_positive);
	        	    	dialog_positive.setTypeface(mainActivity.BotonFont);
	        	    	dialog_positive.setOnClickListener(new OnClickListener() {
	        	 	         @Override
	        	 	         public void onClick(View v) {
	        	 	        	// Confirming success swaps the main content to ManageFragment
	        	 	        	// before the dialog is closed.
	        	 	        	Fragment newContent = new ManageFragment();
	        	 	    		MainActivity activity = (MainActivity) getActivity();
	        	 	    		activity.switchContent(newContent);
	        	 	        	alert.dismiss();
	        	 	         }
	        	 	    });
	                } 
	            });
			}
			else errorResponse();
		} catch (JSONException e) {
			errorResponse();
		}
	}
	
	/**
	 * Shows the no-internet dialog; both of its buttons only close it, and no request is retried.
	 */
	private void connectionError(){
		getActivity().runOnUiThread(new Runnable() { 
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // Get the layout inflater
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                View dialogView = inflater.inflate(R.layout.dialog_connection, null);
                builder.setView(dialogView);
                final AlertDialog alert = builder.create();
                alert.setView(dialogView, 0, 0, 0, 0);
                alert.setCancelable(false);
                alert.show();
                MainActivity mainActivity = (MainActivity) getActivity();
    	    	//Fonts
    	    	TextView dialogBody = (TextView) alert.findViewById(R.id.dialog_body);
    	    	dialogBody.setText(getString(R.string.no_internet_connection)); 
    	    	dialogBody.setTypeface(mainActivity.BotonFont);
    	    	Button dialog_negative = (Button) alert.findViewById(R.id.dialog_negative);
    	    	dialog_negative.setTypeface(mainActivity.BotonFont); 
    	    	dialog_negative.setOnClickListener(new OnClickListener() {
    	 	         @Override
    	 	         public void onClick(View v) {
    	 	        	alert.dismiss();
    	 	         }
    	 	    });
    	    	Button dialog_positive = (Button) alert.findViewById(R.id.dialog_positive);
    	    	dialog_positive.setTypeface(mainActivity.BotonFont);
    	    	dialog_positive.setOnClickListener(new OnClickListener() {
    	 	         @Override
    	 	         public void onClick(View v) {
    	 	        	alert.dismiss();
    	 	         }
    	 	    });
            } 
        });
	}
	
	/**
	 * Generic failure dialog with a single button that closes it; reached for unparsable replies,
	 * unknown actions, missing fields and non-"200" statuses.
	 */
	private void errorResponse(){
		getActivity().runOnUiThread(new Runnable() { 
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // Get the layout inflater
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                View dialogView = inflater.inflate(R.layout.dialog_alert, null);
                builder.setView(dialogView);
                final AlertDialog alert = builder.create();
                alert.setView(dialogView, 0, 0, 0, 0);
                alert.setCancelable(false);
                alert.show();
                MainActivity mainActivity = (MainActivity) getActivity();
    	    	//Fonts
    	    	TextView dialogBody = (TextView) alert.findViewById(R.id.dialog_body);
    	    	dialogBody.setText(getString(R.string.alert_error)); 
    	    	dialogBody.setTypeface(mainActivity.BotonFont);
    	    	Button dialog_positive = (Button) alert.findViewById(R.id.dialog_positive);
    	    	dialog_positive.setTypeface(mainActivity.BotonFont);
    	    	dialog_positive.setOnClickListener(new OnClickListener() {
    	 	         @Override
    	 	         public void onClick(View v) {
    	 	        	alert.dismiss();
    	 	         }
    	 	    });
            } 
        });
	}
}
