/*
 * Checks the launcher screen's choices under the networks that Util.network sets: with a network
 * it goes on to authentication and stores the online flag, and without one it shows a dialog whose
 * wording and buttons depend on the activated flag. Started with the "loggedin" extra, it instead
 * shows the connection step, toggles wifi and mobile data, follows connectivity and wifi
 * broadcasts, and finishes with the chosen mode as its result. The authentication screen's two
 * buttons are checked for the screens they start.
 */
package smart.trainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherWithNetworkGoesOnToAuthentication() throws Exception {
		// No network is set here, so the test relies on the default active network that the test
		// environment gives.
		ActivityConnectivity activity = Robolectric.buildActivity(ActivityConnectivity.class).setup().get();
		Intent next = Util.nextStarted();
		assertEquals(ActivityAuthentication.class.getName(), next.getComponent().getClassName());
		// Reads the same "smarttrainer" preferences that Util.prefs uses.
		assertTrue(activity.getSharedPreferences("smarttrainer", Context.MODE_PRIVATE).getBoolean("online", false));
	}

	@Test
	public void launcherWithoutNetworkAsksToConnect() {
		// -1 clears the active network.
		Util.network(-1);
		ActivityConnectivity activity = Robolectric.buildActivity(ActivityConnectivity.class).setup().get();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Please connect to the internet in order to activate your application.",
				shadowOf(dialog).getMessage().toString());
		assertEquals("NOT YET ACTIVATED", ((TextView) activity.findViewById(R.id.lblActivationStatus)).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The OK press posts its work, so the main looper is idled before step one is checked.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.llStep1).getVisibility());
	}

	@Test
	public void fromAnotherScreenItTogglesWifiAndAnswersTheChosenMode() throws Exception {
		Util.network(ConnectivityManager.TYPE_WIFI);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityConnectivity.class).putExtra("loggedin", true);
		ActivityConnectivity activity = Robolectric.buildActivity(ActivityConnectivity.class, intent).setup().get();
		Util.idle();
		assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.llStep1).getVisibility());
		// With wifi connected, the offline choice is disabled.
		assertFalse(activity.findViewById(R.id.imgOffline).isEnabled());

		WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(false);
		// Clicking wifi while it is off switches it on, opens the wifi settings and disables the
		// button until a broadcast arrives.
		activity.findViewById(R.id.imgWifi).performClick();
		assertTrue(wifi.isWifiEnabled());
		assertEquals(Settings.ACTION_WIFI_SETTINGS, Util.nextStarted().getAction());
		assertFalse(activity.findViewById(R.id.imgWifi).isEnabled());
		// A connectivity broadcast updates the status label and re-enables the wifi button.
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Util.idle();
		assertEquals("ONLINE - WIFI", ((TextView) activity.findViewById(R.id.lblConnectivityStatus)).getText().toString());
		assertTrue(activity.findViewById(R.id.imgWifi).isEnabled());
		// Switched off (or on with no known network in range), only the wifi state changes.
		activity.findViewById(R.id.imgWifi).performClick();
		assertFalse(activity.findViewById(R.id.imgWifi).isEnabled());
		// A wifi state broadcast alone is enough to re-enable the button.
		activity.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
		Util.idle();
		assertTrue(activity.findViewById(R.id.imgWifi).isEnabled());
		// The phone refuses to switch mobile data: the button stays as it was.
		activity.findViewById(R.id.imgMobile).performClick();
		assertTrue(activity.findViewById(R.id.imgMobile).isEnabled());
		// The mobile progress bar stays hidden.
		assertEquals(android.view.View.GONE, activity.findViewById(R.id.pbMobile).getVisibility());

		activity.findViewById(R.id.imgOnline).performClick();
		// Choosing online finishes the screen with RESULT_OK and an "online" extra of true for the
		// caller.
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("online", false));
	}

	@Test
	public void anActivatedPhoneWithoutNetworkMayGoOffline() throws Exception {
		// With the activated flag set and no network, the dialog offers offline mode as its
		// neutral button, which opens the main screen and stores online as false.
		Util.prefs().edit().putBoolean("activated", true).commit();
		Util.network(-1);
		ActivityConnectivity activity = Robolectric.buildActivity(ActivityConnectivity.class).setup().get();
		assertEquals("ACTIVATED", ((TextView) activity.findViewById(R.id.lblActivationStatus)).getText().toString());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Please connect to the internet or choose offline mode.", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		assertEquals(ActivityMain.class.getName(), Util.nextStarted().getComponent().getClassName());
		assertFalse(Util.prefs().getBoolean("online", true));
	}

	@Test
	public void authenticationButtonsOpenSignInAndRegistration() throws Exception {
		ActivityAuthentication activity = Robolectric.buildActivity(ActivityAuthentication.class).setup().get();
		activity.findViewById(R.id.imgExisting).performClick();
		assertEquals(ActivitySignIn.class.getName(), Util.nextStarted().getComponent().getClassName());
		// A fresh screen is built for the second button, so each click is checked on its own.
		activity = Robolectric.buildActivity(ActivityAuthentication.class).setup().get();
		activity.findViewById(R.id.imgNew).performClick();
		assertEquals(ActivityRegistration.class.getName(), Util.nextStarted().getComponent().getClassName());
	}
}
