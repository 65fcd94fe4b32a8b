/*
 * Posts a validation request off the main thread through AsyncLoader.post. Unlike the other tasks,
 * it sends the field name "method" and not the stored number. The reply, "" after an I/O failure,
 * returns on the main thread together with the optional view given at construction.
 */
package lt.lordenix.virtualusnumeriai;

import android.app.Activity;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.view.View;

import lt.lordenix.virtualusnumeriai.fragments.GprsValidationFragment;
import lt.lordenix.virtualusnumeriai.fragments.ValidationFragment;

/**
 * Sends a validation request: gprsvalidation with no number, smsvalidation with the entered one.
 * The reply goes to the ValidationFragment or GprsValidationFragment that started it.
 */
public class ValidateThread extends AsyncTask<String, Void, String> {

	private Activity activity;
	private String method;
	private Fragment fragment;
	private View view;

	public ValidateThread(Activity activity, String method, Fragment fragment) {
		this(activity, method, fragment, null);
	}

	public ValidateThread(Activity activity, String method, Fragment fragment, View view) {
		this.activity = activity;
		this.method = method;
		this.fragment = fragment;
		this.view = view;
	}

	@Override
	protected String doInBackground(String... params) {
		// Called with no arguments, the request carries only the method; execute(number) also
		// sends that number as msisdn.
		if (params.length == 0) {
			return AsyncLoader.post(activity, "method", method);
		}
		return AsyncLoader.post(activity, "method", method, "msisdn", params[0]);
	}

	@Override
	protected void onPostExecute(String response) {
		// Any fragment that is not a GprsValidationFragment is cast to ValidationFragment, so the
		// constructor must receive one of these two types.
		if (fragment instanceof GprsValidationFragment) {
			((GprsValidationFragment) fragment).onTaskResponse(response, view);
		} else {
			((ValidationFragment) fragment).onTaskResponse(response, view);
		}
	}
}
