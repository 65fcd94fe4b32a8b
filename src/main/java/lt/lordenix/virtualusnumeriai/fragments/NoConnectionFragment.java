/*
 * Offline screen with three buttons, all handled by one onClick: open the device settings,
 * re-check connectivity, or toggle the menu. On creation it locks the menu's subscribe and manage
 * buttons through disableAll. A successful re-check toggles the menu and unlocks those buttons
 * only when simValidation reports the SIM as valid.
 */
package lt.lordenix.virtualusnumeriai.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import lt.lordenix.virtualusnumeriai.ConnectionDetector;
import lt.lordenix.virtualusnumeriai.MainActivity;
import lt.lordenix.virtualusnumeriai.R;

public class NoConnectionFragment extends Fragment implements View.OnClickListener {

	public NoConnectionFragment(){
		// Keeps this instance across configuration changes.
		setRetainInstance(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.noconnection_fragment, container, false);
		
		Button networkButton = (Button) view.findViewById(R.id.network_button);
		networkButton.setOnClickListener(this);
		
		Button checkButton = (Button) view.findViewById(R.id.check_button);
		checkButton.setOnClickListener(this);
		
		Button menuButton = (Button) view.findViewById(R.id.menu_button);
		menuButton.setOnClickListener(this);
		
		MainActivity mainActivity = (MainActivity)getActivity();
		// Locks subscribe and manage while this screen is shown.
		mainActivity.menuFragment.disableAll();

		return view;
	}
	
	@Override
	public void onSaveInstanceState (Bundle outState){
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
		case R.id.menu_button:
			MainActivity mainActivity = (MainActivity)getActivity();
			mainActivity.toggleMenu();
			break;
		case R.id.check_button:
			checkNetworkConnectivity();
			break;
		case R.id.network_button:
			showNetworkSettings();
			break;
		}
		
	}
	
	private void checkNetworkConnectivity(){
		// Create Connection detector
		ConnectionDetector conDetector = new ConnectionDetector(getActivity());
		// Check internet connection
		boolean connected = conDetector.isConnectingToInternet();
		// When still offline, nothing happens and no message is shown.
		if (connected){
			MainActivity mainActivity = (MainActivity)getActivity();
			mainActivity.toggleMenu();
			boolean simValid = mainActivity.simValidation.isSimValid();
			// If connected but the SIM is not valid, the menu is toggled but its buttons stay
			// locked.
			if (simValid){
				mainActivity.menuFragment.enableAll();
			}
		}
	}
	
	private void showNetworkSettings(){
		// Opens the general settings screen rather than a network-specific page.
		startActivity(new Intent(Settings.ACTION_SETTINGS));
	}
	
}
