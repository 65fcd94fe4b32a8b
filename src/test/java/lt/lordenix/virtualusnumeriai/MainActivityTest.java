/*
 * Checks which screen MainActivity opens for each mix of connectivity, stored number and launch
 * extra. It also covers how the menu opens, switches and exits, how a language button restarts the
 * app, and what the offline screen's buttons do. No server is started in this class.
 */
package lt.lordenix.virtualusnumeriai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;

import lt.lordenix.virtualusnumeriai.fragments.GprsValidationFragment;
import lt.lordenix.virtualusnumeriai.fragments.ManageFragment;
import lt.lordenix.virtualusnumeriai.fragments.NoConnectionFragment;
import lt.lordenix.virtualusnumeriai.fragments.SubscribeFragment;
import lt.lordenix.virtualusnumeriai.fragments.ValidationFragment;

import org.junit.Test;

public class MainActivityTest extends AppTest {

	@Test
	public void offlineStartsOnNoConnection() {
		validated("37061234567");
		// Offline wins over the stored number, because firstFragment checks the connection first.
		network(false, false);
		MainActivity activity = launch();
		assertTrue(content(activity) instanceof NoConnectionFragment);
		// While offline, the menu shows its disabled subscribe button.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.subscribe_button_off).getVisibility());
		click(activity, R.id.network_button);
		// network_button sends the user to the system settings screen.
		assertEquals(android.provider.Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		click(activity, R.id.menu_button);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.menu_frame).getVisibility());
	}

	@Test
	public void notificationOpensManageForValidatedNumber() {
		validated("37061234567");
		MainActivity activity = openManage();
		assertTrue(content(activity) instanceof ManageFragment);
	}

	@Test
	public void validatedNumberStartsOnValidatedState() {
		validated("37061234567");
		MainActivity activity = launch();
		assertTrue(content(activity) instanceof ValidationFragment);
		// With a number stored, ValidationFragment shows the validated state: the SMS button is
		// hidden, and the paragraph ends with the number.
		assertEquals(View.GONE, activity.findViewById(R.id.sms_validation).getVisibility());
		assertTrue(((android.widget.TextView) activity.findViewById(R.id.validation_paragraph)).getText().toString().endsWith("37061234567"));
	}

	@Test
	public void mobileDataStartsGprsValidation() {
		// Robolectric's default network is mobile data only, and no number is stored, so
		// firstFragment returns GprsValidationFragment.
		MainActivity activity = launch();
		assertTrue(content(activity) instanceof GprsValidationFragment);
	}

	@Test
	public void wifiStartsManualValidationWithMenuOff() {
		// Wi-Fi and mobile are both connected, so the app starts on manual validation. With no
		// number stored, the menu offers only the disabled manage button.
		network(true, true);
		MainActivity activity = launch();
		assertTrue(content(activity) instanceof ValidationFragment);
		assertEquals(View.GONE, activity.findViewById(R.id.subscribe_button).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.manage_button).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.manage_button_off).getVisibility());
	}

	@Test
	public void menuOpensSubscribeAndManageOnceValidated() {
		validated("37061234567");
		network(true, false);
		MainActivity activity = launch();
		click(activity, R.id.menu_button);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.menu_frame).getVisibility());
		click(activity, R.id.subscribe_button);
		assertTrue(content(activity) instanceof SubscribeFragment);
		// Picking a menu entry goes through switchContent, which closes the menu.
		assertEquals(View.GONE, activity.findViewById(R.id.menu_frame).getVisibility());
		click(activity, R.id.manage_button);
		assertTrue(content(activity) instanceof ManageFragment);
		click(activity, R.id.menu_button);
		click(activity, R.id.exit_button);
		// The exit button finishes the activity.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void languageButtonRestartsInThatLanguage() {
		MainActivity activity = launch();
		click(activity, R.id.bt_ru);
		assertTrue(activity.isFinishing());
		// The relaunch uses the intent the restart actually started, so it reads the language
		// stored by the button.
		MainActivity restarted = launch(shadowOf(activity).getNextStartedActivity());
		assertEquals("Заказать", ((Button) restarted.findViewById(R.id.subscribe_button)).getText().toString());
		// The active language's button is drawn in soft_grey, and the other language's button is
		// not.
		assertEquals(restarted.getResources().getColor(R.color.soft_grey), ((Button) restarted.findViewById(R.id.bt_ru)).getCurrentTextColor());
		assertTrue(restarted.getResources().getColor(R.color.soft_grey) != ((Button) restarted.findViewById(R.id.bt_lt)).getCurrentTextColor());
	}

	@Test
	public void offlineCheckOpensMenuOnceOnline() {
		validated("37061234567");
		network(false, false);
		MainActivity activity = launch();
		// The network comes back after launch. check_button then rechecks it and opens the menu
		// with both actions enabled, since a number is stored.
		network(true, false);
		click(activity, R.id.check_button);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.menu_frame).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.subscribe_button).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.manage_button).getVisibility());
	}
}
