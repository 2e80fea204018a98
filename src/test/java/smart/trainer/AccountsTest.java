/*
 * Drives the sign-in and registration screens under Robolectric against the server that setUp
 * prepares through Util, and checks what each flow leaves behind. That means the next started
 * activity, the stored preferences, rows in the local tables, and what the server reports through
 * Util.post. Each test registers the accounts it needs or adds them as Google accounts, then opens
 * a screen, fills fields with Util.type and clicks. It asserts at once when the result follows the
 * click, or polls with Util.waitUntil when a panel appears after background work. Util.register
 * takes a main sport and a comma-separated list of sports, which the tests later find split by
 * statusid in the sport table.
 */
package smart.trainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

	/**
	 * Set before each test from Util.email(); the tests register this address or add it as a
	 * Google account.
	 */
	private String email;

	@Before
	public void setUp() throws Exception {
		Util.server();
		email = Util.email();
		Context context = RuntimeEnvironment.getApplication();
		// Gives the emulated phone a device id before any activity is built in a test.
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
	}

	/**
	 * The userid is written before the activity is built, because setup() takes it through create,
	 * start and resume. With null, nothing is written, which is how the device-registration test
	 * opens the screen.
	 */
	private ActivitySignIn signIn(String userid) {
		if (userid != null) {
			Util.prefs().edit().putString("userid", userid).commit();
		}
		return Robolectric.buildActivity(ActivitySignIn.class).setup().get();
	}

	/**
	 * The Google tests add the test address this way before clicking sign_in_button.
	 */
	private void addGoogleAccount(String name) {
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(name, "com.google"));
	}

	@Test
	public void signInStoresTheUserAndOpensSync() throws Exception {
		// Main sport 3 with sports 3,5,7. After sign-in, sport 3 is expected with statusid 2, and
		// sports 5 and 7 with statusid 1.
		String userid = Util.register(email, "secret", "3", "3,5,7");
		ActivitySignIn activity = signIn(userid);
		Util.type(activity, R.id.edtEmail, email);
		Util.type(activity, R.id.edtPassword, "secret");
		activity.findViewById(R.id.imgSignIn).performClick();
		// ActivitySync is expected to be started by the click itself, so no wait comes first.
		assertEquals(ActivitySync.class.getName(), Util.nextStarted().getComponent().getClassName());
		assertEquals(userid, Util.prefs().getString("userid", ""));
		assertEquals("3", Util.prefs().getString("sportid", ""));
		assertEquals(email, Util.query("select useremail from user"));
		assertEquals("3", Util.query("select sportid from sport where statusid=2"));
		assertEquals("5,7", Util.query("select sportid from sport where statusid=1 order by sportid"));
	}

	@Test
	public void deviceRegistrationEndsOnWelcomePanelWhoseContinueSyncs() throws Exception {
		Util.register(email, "secret", "1", "1");
		// With no userid stored, the screen is expected to carry the device-registration title and
		// to end on step 4 instead of going straight to sync.
		ActivitySignIn activity = signIn(null);
		assertEquals("DEVICE REGISTRATION", activity.getActionBar().getTitle().toString());
		Util.type(activity, R.id.edtEmail, email);
		Util.type(activity, R.id.edtPassword, "secret");
		activity.findViewById(R.id.imgSignIn).performClick();
		// Step 4 shows only after work that follows the click, hence the poll before clicking its
		// continue button.
		Util.waitUntil(() -> activity.findViewById(R.id.llStep4).getVisibility() == View.VISIBLE);
		activity.findViewById(R.id.imgContinue4).performClick();
		assertEquals(ActivitySync.class.getName(), Util.nextStarted().getComponent().getClassName());
	}

	@Test
	public void signInShowsValidationMessagesAndTheServersRefusal() throws Exception {
		Util.register(email, "secret", "1", "1");
		ActivitySignIn activity = signIn("1");
		Util.type(activity, R.id.edtEmail, "not-an-email");
		activity.findViewById(R.id.imgSignIn).performClick();
		Util.waitUntil(() -> activity.findViewById(R.id.llErrors1).getVisibility() == View.VISIBLE);
		// An invalid address with an empty password gives both messages joined by a newline, so
		// validation reports every failing field in one go.
		assertEquals("Please enter a valid e-mail address.\nPlease enter your password.", Util.text(activity, R.id.lblErrors1));

		Util.type(activity, R.id.edtEmail, email);
		Util.type(activity, R.id.edtPassword, "wrong");
		activity.findViewById(R.id.imgSignIn).performClick();
		// The server refuses the wrong password, and its message replaces the earlier validation
		// text in lblErrors1 while step 1 stays shown.
		Util.waitUntil(() -> Util.text(activity, R.id.lblErrors1).equals("The password is incorrect."));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.llStep1).getVisibility());
	}

	@Test
	public void forgotPasswordShowsTheServersMessageForKnownAndUnknownAddresses() throws Exception {
		Util.register(email, "secret", "1", "1");
		ActivitySignIn activity = signIn("1");
		Util.type(activity, R.id.edtEmail, email);
		// For the registered address, the sent message appears in step 1's label. A second fresh
		// address from Util.email() is then expected to land on step 3, with its message in
		// llErrors3.
		activity.findViewById(R.id.lblForgotPassword).performClick();
		Util.waitUntil(() -> Util.text(activity, R.id.lblErrors1).equals("Your password has been sent to your e-mail address."));

		Util.type(activity, R.id.edtEmail, Util.email());
		activity.findViewById(R.id.lblForgotPassword).performClick();
		Util.waitUntil(() -> activity.findViewById(R.id.llErrors3).getVisibility() == View.VISIBLE);
		assertEquals("There is no account for this e-mail address.", Util.text(activity, R.id.lblErrors3));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.llStep3).getVisibility());
	}

	@Test
	public void googleSignInOfAnExistingAccountOpensSync() throws Exception {
		String userid = Util.register(email, "secret", "2", "2,4");
		addGoogleAccount(email);
		ActivitySignIn activity = signIn(userid);
		// For an address already registered, Google sign-in goes straight to ActivitySync and
		// stores the registered userid and main sport 2.
		activity.findViewById(R.id.sign_in_button).performClick();
		assertEquals(ActivitySync.class.getName(), Util.nextStarted().getComponent().getClassName());
		assertEquals(userid, Util.prefs().getString("userid", ""));
		assertEquals("2", Util.query("select sportid from sport where statusid=2"));
	}

	@Test
	public void googleSignInOfANewAccountAsksForSportsThenSyncs() throws Exception {
		addGoogleAccount(email);
		ActivitySignIn activity = signIn("1");
		activity.findViewById(R.id.sign_in_button).performClick();
		// A new Google address is expected to reach step 5. Continuing with no sport chosen shows
		// the prompt, and spinner position 4 then lets it through.
		Util.waitUntil(() -> activity.findViewById(R.id.llStep5).getVisibility() == View.VISIBLE);
		activity.findViewById(R.id.imgContinue2).performClick();
		assertEquals("Please select your main sport.", Util.text(activity, R.id.lblErrors6));
		((Spinner) activity.findViewById(R.id.sSport)).setSelection(4);
		activity.findViewById(R.id.imgContinue2).performClick();
		assertEquals(ActivitySync.class.getName(), Util.nextStarted().getComponent().getClassName());
		String userid = Util.prefs().getString("userid", "");
		// getuserinfo answers newline-separated fields. The expected prefix is 1, the userid, the
		// email, two empty fields, then main sport 4 from spinner position 4.
		assertTrue(Util.post("action", "getuserinfo", "userid", userid, "width", "10").startsWith("1\n" + userid + "\n" + email + "\n\n\n4\n"));
	}

	@Test
	public void registrationValidatesEachFieldThenRegistersAndSyncs() throws Exception {
		ActivityRegistration activity = Robolectric.buildActivity(ActivityRegistration.class).setup().get();
		// Each step fills one more field and expects the message for the next missing one. The
		// form must therefore check fields in this order and stop at the first gap.
		String[][] steps = { { null, "Please enter a valid e-mail address." }, { "email", "Please enter your password." },
				{ "password", "Please enter your first name." }, { "name", "Please enter your surname." },
				{ "surname", "Please select your gender." } };
		for (String[] step : steps) {
			if (step[0] != null) {
				// Maps the step name to its field; surname is the fallback branch.
				int id = step[0].equals("email") ? R.id.edtEmail : step[0].equals("password") ? R.id.edtPassword
						: step[0].equals("name") ? R.id.edtName : R.id.edtSurname;
				// The email field gets the real address and the others get "x" plus the step name.
				// The password thus becomes "xpassword", which the sign-in check at the end posts.
				Util.type(activity, id, step[0].equals("email") ? email : "x" + step[0]);
			}
			activity.findViewById(R.id.imgContinue1).performClick();
			assertEquals(step[1], Util.text(activity, R.id.lblPopup));
		}
		((Spinner) activity.findViewById(R.id.sGender)).setSelection(2);
		((Spinner) activity.findViewById(R.id.sDay)).setSelection(30);
		((Spinner) activity.findViewById(R.id.sMonth)).setSelection(1);
		// Day position 30 with month position 1 is expected to be refused as a date of birth; day
		// position 0 below is accepted.
		activity.findViewById(R.id.imgContinue1).performClick();
		assertEquals("Please enter a valid date of birth.", Util.text(activity, R.id.lblPopup));
		((Spinner) activity.findViewById(R.id.sDay)).setSelection(0);
		activity.findViewById(R.id.imgContinue1).performClick();
		Util.waitUntil(() -> activity.findViewById(R.id.llStep2).getVisibility() == View.VISIBLE);
		((Spinner) activity.findViewById(R.id.sSport)).setSelection(6);
		activity.findViewById(R.id.imgContinue2).performClick();
		Util.waitUntil(() -> activity.findViewById(R.id.llStep4).getVisibility() == View.VISIBLE);
		// Sport spinner position 6 is expected to be stored as main sport 6 by the time step 4
		// shows.
		assertEquals("6", Util.query("select sportid from sport where statusid=2"));
		activity.findViewById(R.id.imgContinue4).performClick();
		assertEquals(ActivitySync.class.getName(), Util.nextStarted().getComponent().getClassName());
		// The server accepts the new account with the typed password, and its reply starts with
		// "1\n".
		assertTrue(Util.post("action", "signin", "email", email, "password", "xpassword").startsWith("1\n"));

		// A second registration of the same address, with the other fields filled and gender
		// chosen, passes the local checks and is refused by the server in llErrors1.
		ActivityRegistration again = Robolectric.buildActivity(ActivityRegistration.class).setup().get();
		for (int id : new int[] { R.id.edtEmail, R.id.edtPassword, R.id.edtName, R.id.edtSurname }) {
			Util.type(again, id, id == R.id.edtEmail ? email : "x");
		}
		((Spinner) again.findViewById(R.id.sGender)).setSelection(1);
		again.findViewById(R.id.imgContinue1).performClick();
		Util.waitUntil(() -> again.findViewById(R.id.llErrors1).getVisibility() == View.VISIBLE);
		assertEquals("This e-mail address is already registered.", Util.text(again, R.id.lblErrors1));
	}

	@Test
	public void registrationWithGoogleRegistersThroughStepTwoAndSyncs() throws Exception {
		addGoogleAccount(email);
		ActivityRegistration activity = Robolectric.buildActivity(ActivityRegistration.class).setup().get();
		activity.findViewById(R.id.sign_in_button).performClick();
		// Google registration skips step 1 and lands on step 2.
		Util.waitUntil(() -> activity.findViewById(R.id.llStep2).getVisibility() == View.VISIBLE);
		((Spinner) activity.findViewById(R.id.sSport)).setSelection(9);
		activity.findViewById(R.id.imgContinue2).performClick();
		assertEquals(ActivitySync.class.getName(), Util.nextStarted().getComponent().getClassName());
		// Spinner position 9 becomes main sport 9, and verifysport for the address is expected to
		// answer starting with 1.
		assertEquals("9", Util.query("select sportid from sport where statusid=2"));
		assertTrue(Util.post("action", "verifysport", "email", email).startsWith("1"));
	}

	@Test
	public void registrationWithGoogleOfARegisteredEmailKeepsItsSports() throws Exception {
		// Registered with main sport 3 and sports 3,6. Google registration of this address is
		// expected to open sync directly and leave the server's fields as they were.
		String userid = Util.register(email, "secret", "3", "3,6");
		addGoogleAccount(email);
		ActivityRegistration activity = Robolectric.buildActivity(ActivityRegistration.class).setup().get();
		activity.findViewById(R.id.sign_in_button).performClick();
		assertEquals(ActivitySync.class.getName(), Util.nextStarted().getComponent().getClassName());
		assertEquals(userid, Util.prefs().getString("userid", ""));
		assertTrue(Util.post("action", "getuserinfo", "userid", userid, "width", "10").startsWith("1\n" + userid + "\n" + email + "\nAnn\nLee\n3\n6\n"));
	}

	@Test
	public void termsAndConditionsOpenTheirAddress() throws Exception {
		ActivityRegistration activity = Robolectric.buildActivity(ActivityRegistration.class).setup().get();
		activity.findViewById(R.id.lblTermsAndConditions).performClick();
		Intent intent = Util.nextStarted();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// The address opened is the app_terms_and_conditions string itself, viewed with
		// ACTION_VIEW.
		assertEquals(activity.getString(R.string.app_terms_and_conditions), intent.getDataString());
	}

	@Test
	public void losingTheConnectionInOnlineModeSwitchesOfflineAndOffersToConnect() throws Exception {
		Util.prefs().edit().putBoolean("online", true).commit();
		ActivityRegistration activity = Robolectric.buildActivity(ActivityRegistration.class).setup().get();
		// The test changes the network with Util.network(-1) and then sends CONNECTIVITY_ACTION
		// itself.
		Util.network(-1);
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Util.waitUntil(() -> ShadowDialog.getLatestDialog() != null);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("No internet connection detected", shadowOf(dialog).getTitle().toString());
		// The no-connection dialog is expected, and online must already be cleared in the
		// preferences.
		assertEquals(false, Util.prefs().getBoolean("online", true));
		// The positive button opens ActivityConnectivity with loggedin true.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent intent = Util.nextStarted();
		assertEquals(ActivityConnectivity.class.getName(), intent.getComponent().getClassName());
		assertTrue(intent.getBooleanExtra("loggedin", false));
	}
}
