/*
 * Sends one action for the stored number and a product code off the main thread. doInBackground
 * posts action, msisdn and the first argument as product through AsyncLoader.post. The reply, ""
 * after an I/O failure, goes back to SubscribeFragment.onTaskResponse with no view.
 */
package lt.lordenix.virtualusnumeriai;

import android.app.Activity;
import android.os.AsyncTask;

import lt.lordenix.virtualusnumeriai.fragments.SubscribeFragment;

/**
 * Orders the given product (VN1, VN7, VN30) for the validated number.
 */
public class SubscribeThread extends AsyncTask<String, Void, String> {

	private Activity activity;
	private String action;
	private SubscribeFragment fragment;

	public SubscribeThread(Activity activity, String action, SubscribeFragment fragment) {
		this.activity = activity;
		this.action = action;
		this.fragment = fragment;
	}

	@Override
	protected String doInBackground(String... params) {
		String msisdn = new SimValidation(activity).msisdn;
		return AsyncLoader.post(activity, "action", action, "msisdn", msisdn, "product", params[0]);
	}

	@Override
	protected void onPostExecute(String response) {
		fragment.onTaskResponse(response, null);
	}
}
