/*
 * Builds the side menu: subscribe and manage buttons, each paired with an "off" twin, four
 * language buttons and an exit button, all set in the activity's BotonFont. Every click goes
 * through one onClick switch. Screen buttons create a new SubscribeFragment or ManageFragment for
 * MainActivity.switchContent, language buttons call MainActivity.changeLanguage, and exit finishes
 * the activity. Other screens call disableAll, disableManageButtons or enableAll to swap
 * visibility between the live pair and their twins. Those calls use the button fields, so they
 * need onCreateView to have run first.
 */
package lt.lordenix.virtualusnumeriai.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import lt.lordenix.virtualusnumeriai.MainActivity;
import lt.lordenix.virtualusnumeriai.R;

public class MenuFragment extends Fragment implements View.OnClickListener {

	/**
	 * The two off buttons get no click listener, so while they are shown, tapping them does
	 * nothing.
	 */
	private Button subscribeButton, manageButton, ltButton, lvButton, eeButton, ruButton, subscribeButtonOff, manageButtonOff;	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.menu, container, false);

		MainActivity mainActivity = (MainActivity)getActivity();
		// The current language's button is greyed; only its text colour changes, and it stays
		// clickable.
		String language = mainActivity.simValidation.languageToLoad;
		
		manageButton = (Button) view.findViewById(R.id.manage_button);
		manageButton.setOnClickListener(this);
		manageButton.setTypeface(mainActivity.BotonFont);
		
		subscribeButton = (Button) view.findViewById(R.id.subscribe_button);
		subscribeButton.setOnClickListener(this);
		subscribeButton.setTypeface(mainActivity.BotonFont);
		
		manageButtonOff = (Button) view.findViewById(R.id.manage_button_off);
		subscribeButtonOff = (Button) view.findViewById(R.id.subscribe_button_off);
		manageButtonOff.setTypeface(mainActivity.BotonFont);
		subscribeButtonOff.setTypeface(mainActivity.BotonFont);
		
		ltButton = (Button) view.findViewById(R.id.bt_lt);
		ltButton.setOnClickListener(this);
		ltButton.setTypeface(mainActivity.BotonFont);
		if (language.equalsIgnoreCase("lt"))
			ltButton.setTextColor(getResources().getColor(R.color.soft_grey));
		
		lvButton = (Button) view.findViewById(R.id.bt_lv);
		lvButton.setOnClickListener(this);
		lvButton.setTypeface(mainActivity.BotonFont);
		if (language.equalsIgnoreCase("lv"))
			lvButton.setTextColor(getResources().getColor(R.color.soft_grey));
		
		eeButton = (Button) view.findViewById(R.id.bt_ee);
		eeButton.setOnClickListener(this);
		eeButton.setTypeface(mainActivity.BotonFont);
		if (language.equalsIgnoreCase("ee"))
			eeButton.setTextColor(getResources().getColor(R.color.soft_grey));
		
		ruButton = (Button) view.findViewById(R.id.bt_ru);
		ruButton.setOnClickListener(this);
		ruButton.setTypeface(mainActivity.BotonFont);
		if (language.equalsIgnoreCase("ru"))
			ruButton.setTextColor(getResources().getColor(R.color.soft_grey));
		
		TextView copyright = (TextView) view.findViewById(R.id.copyright);
		copyright.setTypeface(mainActivity.BotonFont);
		
		Button exitButton = (Button) view.findViewById(R.id.exit_button);
		exitButton.setOnClickListener(this);
		exitButton.setTypeface(mainActivity.BotonFont);
		
		return view;
	}

	@Override
	public void onClick(View v) {
		
		// Stays null for exit and the language buttons, so only subscribe and manage lead to a
		// fragment switch.
		Fragment newContent = null;
		
		switch (v.getId()) {
		case R.id.subscribe_button:
			newContent = new SubscribeFragment();
			break;
		case R.id.manage_button:
			newContent = new ManageFragment();
			break;
		case R.id.exit_button:
			exit_app();
			break;
		case R.id.bt_lt:
			changeLanguage("lt");
			break;
		case R.id.bt_lv:
			changeLanguage("lv");
			break;
		case R.id.bt_ee:
			changeLanguage("ee");
			break;
		case R.id.bt_ru:
			changeLanguage("ru");
			break;
		}
		
		if (newContent != null){
			switchFragment(newContent);
		}
	}
	
	public void disableAll(){
		
		getActivity().runOnUiThread(new Runnable() {
			
			public void run()
			{
				// Hides both live buttons and shows both off twins.
				manageButton.setVisibility(View.GONE);
				manageButtonOff.setVisibility(View.VISIBLE);
				subscribeButton.setVisibility(View.GONE);
				subscribeButtonOff.setVisibility(View.VISIBLE);
			}

        });
		
	}
	
	public void disableManageButtons(){

		getActivity().runOnUiThread(new Runnable() {
			
			public void run()
			{
				// Performs the same swap as disableAll: both live buttons hidden, both twins
				// shown.
				manageButton.setVisibility(View.GONE);
				manageButtonOff.setVisibility(View.VISIBLE);
				subscribeButton.setVisibility(View.GONE);
				subscribeButtonOff.setVisibility(View.VISIBLE);
			}

        });
		
	}
	
	public void enableAll(){

		getActivity().runOnUiThread(new Runnable() {
			
			public void run()
			{
				// Reverses the swap: live buttons shown, twins hidden.
				manageButton.setVisibility(View.VISIBLE);
				manageButtonOff.setVisibility(View.GONE);
				subscribeButton.setVisibility(View.VISIBLE);
				subscribeButtonOff.setVisibility(View.GONE);
			}

        });
		
	}
	
	private void exit_app(){
		// If the host is not a MainActivity, or is null, exit does nothing.
		if(getActivity() instanceof MainActivity) {
			MainActivity mainActivity = (MainActivity)getActivity();
			mainActivity.finish();
		}
	}
	
	private void switchFragment(Fragment fragment){
		// Guards against clicks that arrive after the fragment has left its activity.
		if (getActivity() == null)
            return;
		
		if(getActivity() instanceof MainActivity) {
			MainActivity mainActivity = (MainActivity)getActivity();
			mainActivity.switchContent(fragment);
		}
	}
	
	private void changeLanguage(String language){
		// Same guards as switchFragment; the language change itself happens in MainActivity.
		if (getActivity() == null)
            return;
		
		if(getActivity() instanceof MainActivity) {
			MainActivity mainActivity = (MainActivity)getActivity();
			mainActivity.changeLanguage(language);
		}
	}
}
