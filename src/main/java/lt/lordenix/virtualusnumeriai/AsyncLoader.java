/*
 * Runs ManageFragment's server actions off the main thread. doInBackground reads the stored number
 * through SimValidation, builds the field list and calls the static post. onPostExecute then
 * passes the reply body, or "" after an I/O failure, to ManageFragment.onTaskResponse on the main
 * thread, together with the view given at construction (null for the three-argument constructor).
 * SubscribeThread and ValidateThread reuse post, so every request the app sends is encoded and
 * read back here.
 */
package lt.lordenix.virtualusnumeriai;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import lt.lordenix.virtualusnumeriai.fragments.ManageFragment;

/**
 * Sends one of ManageFragment's actions for the validated number, and for a virtual number when
 * one is given, and hands the reply to the fragment with the view that started it.
 */
public class AsyncLoader extends AsyncTask<String, Void, String> {

	private Activity activity;
	private String action;
	private ManageFragment fragment;
	private View view;

	public AsyncLoader(Activity activity, String action, ManageFragment fragment) {
		this(activity, action, fragment, null);
	}

	public AsyncLoader(Activity activity, String action, ManageFragment fragment, View view) {
		this.activity = activity;
		this.action = action;
		this.fragment = fragment;
		this.view = view;
	}

	@Override
	protected String doInBackground(String... params) {
		String msisdn = new SimValidation(activity).msisdn;
		// Callers must pass at least one argument. An empty first argument sends only action and
		// msisdn; any other value is sent as virtual_number as well.
		if (params[0].isEmpty()) {
			return post(activity, "action", action, "msisdn", msisdn);
		}
		return post(activity, "action", action, "msisdn", msisdn, "virtual_number", params[0]);
	}

	@Override
	protected void onPostExecute(String response) {
		fragment.onTaskResponse(response, view);
	}

	/**
	 * POSTs the name and value pairs as a form to the api_url server; returns the reply body, or ""
	 * when the request failed.
	 */
	static String post(Context context, String... fields) {
		try {
			StringBuilder form = new StringBuilder();
			// The fields are read as name, value pairs, so their count must be even. Each part is
			// URL-encoded as UTF-8, e.g. ("action", "a b", "msisdn", "1") gives
			// action=a+b&msisdn=1.
			for (int i = 0; i < fields.length; i += 2) {
				if (i > 0) form.append('&');
				form.append(URLEncoder.encode(fields[i], "UTF-8")).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
			}
			// The address is read from the api_url resource on every call, so the app and the
			// tests reach the same server.
			HttpURLConnection connection = (HttpURLConnection) new URL(context.getString(R.string.api_url)).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			// With output enabled, asking for the output stream turns the default GET into a POST
			// that carries the form as its body.
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();

			// getInputStream throws an IOException for an HTTP error status (400 and up), so such
			// a reply also ends in "" rather than in its body.
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			StringBuilder response = new StringBuilder();
			String line;
			// readLine strips the line breaks, so a reply of several lines comes back joined into
			// one string.
			while ((line = reader.readLine()) != null) {
				response.append(line);
			}
			reader.close();
			return response.toString();
		} catch (IOException e) {
			return "";
		}
	}
}
