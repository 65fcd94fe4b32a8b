/*
 * Runs the screen where the user registers the phone's number, either over mobile data or by SMS,
 * and shows the outcome. onCreateView inflates the layout, applies fonts taken from MainActivity,
 * warns when there is no connection, and switches to the validated look if the SIM is already
 * valid. Button presses go through onClick to sendValidation, which starts a ValidateThread. The
 * thread's JSON reply comes back through onTaskResponse, which dispatches on the reply's "method"
 * field to a handler that shows a dialog and, for a data success, stores the number and calls
 * setValid. The view and fragment fields are set in onCreateView and are read by later calls, so
 * those calls depend on the view having been created first.
 */
package lt.lordenix.virtualusnumeriai.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import lt.lordenix.virtualusnumeriai.ConnectionDetector;
import lt.lordenix.virtualusnumeriai.MainActivity;
import lt.lordenix.virtualusnumeriai.R;
import lt.lordenix.virtualusnumeriai.SimValidation;
import lt.lordenix.virtualusnumeriai.ValidateThread;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Retains its instance across configuration changes, and requires a MainActivity host because
 * fonts, simValidation, menuFragment and navigation are all read from it.
 */
@SuppressLint("ValidFragment")
public class ValidationFragment extends Fragment implements OnClickListener {
	
	/**
	 * Root layout inflated in onCreateView. setValid looks its buttons up here, and data
	 * validation hands it to ValidateThread.
	 */
	private View view;
	/**
	 * Name of the private shared-preferences file where a successful data validation writes the
	 * "MSISDN" key.
	 */
	private static final String PREFS_NAME = "VIRTUAL NUMBERS";
	/**
	 * Self reference passed to every ValidateThread so its reply can reach onTaskResponse. It
	 * stays null until onCreateView assigns it.
	 */
	private ValidationFragment fragment;

	public ValidationFragment() {
		// A retained fragment is not recreated on rotation, so the fields above keep their values
		// while the activity is rebuilt.
		this.setRetainInstance(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		view = inflater.inflate(R.layout.validation_fragment, container, false);
		Button gprsButton = (Button) view.findViewById(R.id.gprs_validation);
		gprsButton.setOnClickListener(this);
		Button smsButton = (Button) view.findViewById(R.id.sms_validation);
		smsButton.setOnClickListener(this);
		Button menuButton = (Button) view.findViewById(R.id.menu_button);
		menuButton.setOnClickListener(this);
		
		// Every later cast to MainActivity assumes the same host type.
		final MainActivity mainActivity = (MainActivity) getActivity();
		TextView validationParagraph = (TextView) view.findViewById(R.id.validation_paragraph);
		TextView validationTitle = (TextView) view.findViewById(R.id.validation_title);
		TextView numberRegistration = (TextView) view.findViewById(R.id.number_registration_title);
		validationTitle.setTypeface(mainActivity.BotonFont);
		validationParagraph.setTypeface(mainActivity.BotonFont);
		numberRegistration.setTypeface(mainActivity.BotonMed);
		gprsButton.setTypeface(mainActivity.BotonFont);
		smsButton.setTypeface(mainActivity.BotonFont);
		
		ConnectionDetector connectionDetector = new ConnectionDetector(getActivity());
		// A missing connection only opens a dialog; building the view still continues below.
		boolean isInternetPresent = connectionDetector.isConnectingToInternet();
        if(!isInternetPresent) {
        	showNoConnection();
        }
		// Assigned before setValid and before any button can be pressed, so each ValidateThread
		// created later receives a non-null fragment.
		fragment = this;
		
		// Already valid: both validation buttons are swapped for inactive ones. Not valid: the
		// menu's manage buttons are disabled until a data validation succeeds.
		boolean simValid = mainActivity.simValidation.isSimValid();
        if (simValid) {
        	setValid();
        } else {
        	mainActivity.menuFragment.disableManageButtons();
        }
        
		return view;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Nothing extra is saved, because setRetainInstance keeps the fields alive instead.
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
			case R.id.menu_button:
				final MainActivity mainActivity = (MainActivity) getActivity();
				mainActivity.toggleMenu();
				break;
			case R.id.gprs_validation:
	            
				// The Wi-Fi and mobile network states decide which of three branches runs.
				ConnectivityManager connManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				NetworkInfo mMobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				
				// A data validation request is sent only when Wi-Fi is off and mobile data is
				// connected. With Wi-Fi on, the user is instead offered the system settings.
				if (mWifi.isConnected()) {
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_confirmation, null);
							builder.setView(dialogView);
							final AlertDialog alert = builder.create();
							// Zero spacing removes the default padding around the custom layout.
							alert.setView(dialogView, 0, 0, 0, 0);
							// Back and outside taps cannot close it, so the dialog ends only
							// through its own buttons.
							alert.setCancelable(false);
							alert.show();
							
							final MainActivity mainActivity = (MainActivity) getActivity();

							TextView dialogBody = (TextView) alert.findViewById(R.id.dialog_body);
							dialogBody.setText(getString(R.string.alert_wifi));
							dialogBody.setTypeface(mainActivity.BotonFont);
									
							Button dialog_negative = (Button) alert.findViewById(R.id.dialog_negative);
							dialog_negative.setTypeface(mainActivity.BotonFont);
							dialog_negative.setOnClickListener(new OnClickListener() {
								public void onClick(View btView) {
									alert.dismiss();
								}
							});
							Button dialog_positive = (Button) alert.findViewById(R.id.dialog_positive);
							dialog_positive.setTypeface(mainActivity.BotonFont);
							dialog_positive.setOnClickListener(new OnClickListener() {
								public void onClick(View btView) {
									alert.dismiss();
									startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
								}
							});
						}
					});
		        } else {
			    	// getNetworkInfo can return null for the mobile type, so it is checked before
			    	// isConnected.
			    	if (mMobile != null && mMobile.isConnected()) {
			    			sendValidation("gprsvalidation");
			    	} else {
				    	// There is no usable network: the negative button closes the activity and
				    	// the positive button restarts it.
				    	getActivity().runOnUiThread(new Runnable() {
							public void run() {
								AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
								View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_confirmation, null);
								builder.setView(dialogView);
								final AlertDialog alert = builder.create();
								alert.setView(dialogView, 0, 0, 0, 0);
								alert.setCancelable(false);
								alert.show();
								
								final MainActivity mainActivity = (MainActivity) getActivity();
		
								TextView dialogBody = (TextView) alert.findViewById(R.id.dialog_body);
								dialogBody.setText(getString(R.string.no_internet_connection));
								dialogBody.setTypeface(mainActivity.BotonFont);
										
								Button dialog_negative = (Button) alert.findViewById(R.id.dialog_negative);
								dialog_negative.setTypeface(mainActivity.BotonFont);
								dialog_negative.setOnClickListener(new OnClickListener() {
									public void onClick(View btView) {
										alert.dismiss();
										mainActivity.finish();
									}
								});
								Button dialog_positive = (Button) alert.findViewById(R.id.dialog_positive);
								dialog_positive.setTypeface(mainActivity.BotonFont);
								dialog_positive.setOnClickListener(new OnClickListener() {
									public void onClick(View btView) {
										alert.dismiss();
										mainActivity.restart();
									}
								});
							}
				    	});
			    	}
				}
				break;
			case R.id.sms_validation:
				// SMS validation does not check connectivity here. It goes straight to the number
				// prompt.
				sendValidation("smsvalidation");
				break;
		}
	}

	/**
	 * "smsvalidation" opens a prompt for the number, and the request is sent from its positive
	 * button. "gprsvalidation" starts the thread at once, with no argument. Any other method
	 * string does nothing.
	 */
	public void sendValidation(final String method) {
		if (method.equalsIgnoreCase("smsvalidation")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.msisdn_prompt, null);
			builder.setView(dialogView);
			final AlertDialog alert = builder.create();
			alert.setView(dialogView, 0, 0, 0, 0);
			alert.setCancelable(false);
			alert.show();

			final MainActivity mainActivity = (MainActivity) getActivity();
			TextView yourMsisdn = (TextView) alert.findViewById(R.id.your_msisdn);
			yourMsisdn.setTypeface(mainActivity.BotonFont);
	
			Button dialog_negative = (Button) alert.findViewById(R.id.dialog_negative);
			dialog_negative.setTypeface(mainActivity.BotonFont);
			dialog_negative.setOnClickListener(new OnClickListener() {
				public void onClick(View btView) {
					alert.dismiss();
				}
			});
	
			final EditText userInput = (EditText) alert.findViewById(R.id.input_msisdn);
			// For Estonia the hint is swapped to an Estonian example number. Every other country
			// keeps the layout's default hint.
			if (mainActivity.simValidation.countryIso.equalsIgnoreCase("ee")) {
				userInput.setHint(getString(R.string.msisdn_hint_ee));
			}
			Button dialog_positive = (Button) alert.findViewById(R.id.dialog_positive);
			dialog_positive.setTypeface(mainActivity.BotonFont);
			dialog_positive.setOnClickListener(new OnClickListener() {
				public void onClick(View btView) {
					// A fresh SimValidation for the current activity has its preferences reset
					// before the typed number is checked.
					SimValidation simValidation = new SimValidation(getActivity());
					simValidation.resetPreferences();
					String input_msisdn = userInput.getText().toString();
					// Stays empty when the input is too short for a prefix, so none of the prefix
					// tests below match and the error dialog is shown.
					String msisdn_start = "";
					
					// Lithuania: 11 characters starting with 3706, or 12 starting with +370 (the + is dropped)
					if (simValidation.countryIso.equalsIgnoreCase("lt")) {
						// Example: "37061234567" has 11 characters and starts with "3706", so it
						// is sent unchanged. "+37061234567" has 12 characters and prefix "+370",
						// so substring(1, 12) sends "37061234567". The 12-character branch does
						// not look at the digit after 370.
						if (input_msisdn.length()>4) msisdn_start=input_msisdn.substring(0, 4);
						if ((input_msisdn.length()==11) && msisdn_start.equalsIgnoreCase("3706")) {
							new ValidateThread(getActivity(), method, fragment).execute(input_msisdn);
						} else if ((input_msisdn.length()==12) && msisdn_start.equalsIgnoreCase("+370")) {
							input_msisdn = input_msisdn.substring(1, 12);
							new ValidateThread(getActivity(), method, fragment).execute(input_msisdn);
						} else {
							inputMsisdnError();
						}
					}
					// Estonia: 10 or 11 characters starting with 372, or 11 or 12 starting with +372 (the + is dropped)
					if (simValidation.countryIso.equalsIgnoreCase("ee")) {
						// Example: "3725123456" has 10 characters and prefix "372", so it is sent
						// as is. "+3725123456" has 11 characters and prefix "+37", so it fails the
						// first test. It matches startsWith("+372") in the second, and
						// substring(1) sends "3725123456".
						if (input_msisdn.length()>3) msisdn_start=input_msisdn.substring(0, 3);
						if (((input_msisdn.length()==10)||(input_msisdn.length()==11)) && msisdn_start.equalsIgnoreCase("372")) {
							new ValidateThread(getActivity(), method, fragment).execute(input_msisdn);
						} else if (((input_msisdn.length()==12)||(input_msisdn.length()==11)) && input_msisdn.startsWith("+372")) {
							input_msisdn = input_msisdn.substring(1);
							new ValidateThread(getActivity(), method, fragment).execute(input_msisdn);
						} else {
							inputMsisdnError();
						}
					}
					// Runs on every path, including after an error dialog. If the country is
					// neither "lt" nor "ee", no request is sent and the prompt simply closes.
					alert.dismiss();
				}
			});
		} else if (method.equalsIgnoreCase("gprsvalidation")) {
					// No number is passed for data validation. The thread gets the root view,
					// which comes back in onTaskResponse.
					new ValidateThread(getActivity(), method, fragment, view).execute();
		}
	}
		
	/**
	 * Expects a non-null response string. An empty string counts as a connection failure.
	 * Otherwise the handler is chosen by the response's own "method" field. An unknown method shows
	 * nothing; unparsable JSON or a missing method shows the error dialog.
	 */
	public void onTaskResponse(String jsonResponse, View view) {
		if (!jsonResponse.isEmpty()) {
			// Each handler is given the raw string and parses it again for its own fields.
			String method = "";
		    try {
		    	JSONObject jObject = new JSONObject(jsonResponse);
		    	method = jObject.getString("method");
		    	// A method other than the two known ones matches neither branch and is silently
		    	// ignored.
		    	if (method.equalsIgnoreCase("smsvalidation")) handleSmsValidation(jsonResponse);
		    	else if (method.equalsIgnoreCase("gprsvalidation")) handleGprsValidation(jsonResponse);
		   	} catch (JSONException e) {
		   		errorResponse();
		   	}
		} else {
			connectionError();
		}
	}

	/**
	 * Same text as showNoConnection, but both buttons only dismiss, leaving the activity running
	 * so the user can retry.
	 */
	private void connectionError() {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_connection, null);
				builder.setView(dialogView);
				final AlertDialog alert = builder.create();
				alert.setView(dialogView, 0, 0, 0, 0);
				alert.setCancelable(false);
				alert.show();
								
				final MainActivity mainActivity = (MainActivity) getActivity();
				TextView dialogBody = (TextView) alert.findViewById(R.id.dialog_body);
				dialogBody.setText(getString(R.string.no_internet_connection));
				dialogBody.setTypeface(mainActivity.BotonFont);
							
				Button dialog_negative = (Button) alert.findViewById(R.id.dialog_negative);
				dialog_negative.setTypeface(mainActivity.BotonFont);
				dialog_negative.setOnClickListener(new OnClickListener() {
					public void onClick(View btView) {
								alert.dismiss();
					}
				});
				Button dialog_positive = (Button) alert.findViewById(R.id.dialog_positive);
				dialog_positive.setTypeface(mainActivity.BotonFont);
				dialog_positive.setOnClickListener(new OnClickListener() {
					public void onClick(View btView) {
							alert.dismiss();
					}
				});
			}
		});
	}

	/**
	 * Single-button alert for a number that fails the country-specific length and prefix rules in
	 * sendValidation.
	 */
	private void inputMsisdnError() {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_alert, null);
				builder.setView(dialogView);
				final AlertDialog alert = builder.create();
				alert.setView(dialogView, 0, 0, 0, 0);
				alert.setCancelable(false);
				alert.show();
				final MainActivity mainActivity = (MainActivity) getActivity();
				TextView dialogBody = (TextView) alert.findViewById(R.id.dialog_body);
				dialogBody.setText(getString(R.string.full_phone_number));
				dialogBody.setTypeface(mainActivity.BotonFont);
				Button dialog_positive = (Button) alert.findViewById(R.id.dialog_positive);
				dialog_positive.setTypeface(mainActivity.BotonFont);
				dialog_positive.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						alert.dismiss();
					}
				});
			}
		});
	}
	
	/**
	 * SMS success only confirms with a message. It does not store anything or call setValid, so
	 * the screen stays unvalidated.
	 */
	private void handleSmsValidation(String jsonResponse) {
		String status = null;
		try {
			JSONObject jObject = new JSONObject(jsonResponse);
			// If "status" is missing, the exception is swallowed and status stays null.
			// "200".equalsIgnoreCase(null) is false, so that case falls through to errorResponse.
			status = jObject.getString("status");
			} catch (JSONException e) {}
		if ("200".equalsIgnoreCase(status)) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_alert, null);
					builder.setView(dialogView);
					final AlertDialog alert = builder.create();
					alert.setView(dialogView, 0, 0, 0, 0);
					alert.setCancelable(false);
					alert.show();

					final MainActivity mainActivity = (MainActivity) getActivity();

					TextView dialogBody = (TextView) alert.findViewById(R.id.dialog_body);
					dialogBody.setText(getString(R.string.sms_success));
					dialogBody.setTypeface(mainActivity.BotonFont);
					
					Button dialog_positive = (Button) alert.findViewById(R.id.dialog_positive);
					dialog_positive.setTypeface(mainActivity.BotonFont);
					dialog_positive.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							alert.dismiss();
						}
					});
				}
			});
		} else {
			errorResponse();
		}
	}
	
	/**
	 * Reads "status" and "msisdn". On "200" it resets SIM preferences, re-enables the menu, stores
	 * the number, then updates the screen and offers to move on to subscribing.
	 */
	private void handleGprsValidation(String jsonResponse) {
		String status = null;
		String msisdn = null;
		try {
			JSONObject jObject = new JSONObject(jsonResponse);
			status = jObject.getString("status");
			// If "status" is present but "msisdn" is missing, status keeps its value and msisdn
			// stays null.
			msisdn = jObject.getString("msisdn");
			} catch (JSONException e) {}
		if ("200".equalsIgnoreCase(status)) {
			MainActivity mainActivity = (MainActivity) getActivity();
			mainActivity.simValidation.resetPreferences();
			mainActivity.menuFragment.enableAll();
			SharedPreferences settings = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("MSISDN", msisdn);
			// commit writes synchronously, so the number is on disk before the UI update below
			// runs.
			editor.commit();
			// The preference work above runs on the calling thread. Only the view changes and the
			// dialog are posted to the UI thread.
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					// Switches the buttons to their inactive forms before the success dialog
					// appears.
					setValid();
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_alert, null);
					builder.setView(dialogView);
					final AlertDialog alert = builder.create();
					alert.setView(dialogView, 0, 0, 0, 0);
					alert.setCancelable(false);
					alert.show();

					final MainActivity mainActivity = (MainActivity) getActivity();

					TextView dialogBody = (TextView) alert.findViewById(R.id.dialog_body);
					dialogBody.setText(getString(R.string.registration_success));
					dialogBody.setTypeface(mainActivity.BotonFont);
					
					Button dialog_positive = (Button) alert.findViewById(R.id.dialog_positive);
					dialog_positive.setTypeface(mainActivity.BotonFont);
					dialog_positive.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							alert.dismiss();
							// Confirming replaces this screen with SubscribeFragment through the
							// activity's content switch.
							Fragment newContent = new SubscribeFragment();
							MainActivity activity = (MainActivity) getActivity();
							activity.switchContent(newContent);
						}
					});
				}
			});
		} else {
			errorResponse();
		}
	}

	/**
	 * Uses the view field, so it must run after onCreateView. The number comes from a new
	 * SimValidation and is appended after one space; a null msisdn would appear as the text
	 * "null".
	 */
	public void setValid() {
		SimValidation simValidation = new SimValidation(getActivity());
		String msisdn = simValidation.msisdn;
		TextView validationParagraph = (TextView) view.findViewById(R.id.validation_paragraph);
		validationParagraph.setText(getString(R.string.validation_success)+" "+msisdn);
		
		// Each active button is hidden with GONE and its inactive twin made visible, so the layout
		// keeps one button per slot.
		Button smsButtonInactive = (Button) view.findViewById(R.id.sms_validation_inactive);
		smsButtonInactive.setVisibility(View.VISIBLE);
		Button smsButton = (Button) view.findViewById(R.id.sms_validation);
		smsButton.setVisibility(View.GONE);
		
		Button gprsButtonInactive = (Button) view.findViewById(R.id.gprs_validation_inactive);
		gprsButtonInactive.setVisibility(View.VISIBLE);
		Button gprsButton = (Button) view.findViewById(R.id.gprs_validation);
		gprsButton.setVisibility(View.GONE);
	}

	/**
	 * Shown from onCreateView when ConnectionDetector reports no internet. The negative button
	 * finishes the activity and the positive button calls restart.
	 */
	public void showNoConnection() {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_connection, null);
				builder.setView(dialogView);
				final AlertDialog alert = builder.create();
				alert.setView(dialogView, 0, 0, 0, 0);
				alert.setCancelable(false);
				alert.show();
				
				final MainActivity mainActivity = (MainActivity) getActivity();

				TextView dialogBody = (TextView) alert.findViewById(R.id.dialog_body);
				dialogBody.setText(getString(R.string.no_internet_connection));
				dialogBody.setTypeface(mainActivity.BotonFont);
						
				Button dialog_negative = (Button) alert.findViewById(R.id.dialog_negative);
				dialog_negative.setTypeface(mainActivity.BotonFont);
				dialog_negative.setOnClickListener(new OnClickListener() {
					public void onClick(View btView) {
						alert.dismiss();
						mainActivity.finish();
					}
				});
				Button dialog_positive = (Button) alert.findViewById(R.id.dialog_positive);
				dialog_positive.setTypeface(mainActivity.BotonFont);
				dialog_positive.setOnClickListener(new OnClickListener() {
					public void onClick(View btView) {
						alert.dismiss();
						mainActivity.restart();
					}
				});
			}
		});
	}

	/**
	 * Generic failure alert with one dismiss button. It is reached from unparsable replies, a
	 * missing "method", and non-"200" statuses in either handler.
	 */
	private void errorResponse() {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_alert, null);
				builder.setView(dialogView);
				final AlertDialog alert = builder.create();
				alert.setView(dialogView, 0, 0, 0, 0);
				alert.setCancelable(false);
				alert.show();

				final MainActivity mainActivity = (MainActivity) getActivity();

				TextView dialogBody = (TextView) alert.findViewById(R.id.dialog_body);
				dialogBody.setText(getString(R.string.alert_error));
				dialogBody.setTypeface(mainActivity.BotonFont);
				Button dialog_positive = (Button) alert.findViewById(R.id.dialog_positive);
				dialog_positive.setTypeface(mainActivity.BotonFont);
				dialog_positive.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						alert.dismiss();
					}
				});
			}
		});
	}
}
