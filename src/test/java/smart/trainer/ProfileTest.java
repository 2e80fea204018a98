/*
 * Drives the profile screen of a user who was registered, signed in and synced in setUp, by
 * clicking its rows, filling the dialog each row opens and pressing save. Results are checked
 * three ways: on the screen's labels, in the app's local database through Util.query, and on the
 * server through Util.post calls for the user's info and for a sign-in. Work the app does off the
 * main thread is awaited with Util.waitUntil, which idles the main looper between checks, while
 * dialog steps only need Util.idle.
 */
package smart.trainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	private String userid;

	@Before
	public void setUp() throws Exception {
		// The user registers with main sport "2" and other sports "2,4". Util.syncedUser leaves
		// the phone signed in online over wifi, and it fails unless sync reaches the main screen,
		// so each test starts from a synced catalogue.
		userid = Util.syncedUser("2", "2,4");
	}

	/**
	 * Returns the most recently shown AlertDialog, or null before any has appeared, which is why
	 * waits check for null before reading a message.
	 */
	private static AlertDialog alert() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Assumes a dialog is already showing, and reads its message through the shadow.
	 */
	private static String message() {
		return shadowOf(alert()).getMessage().toString();
	}

	/** Opens a row's dialog, lets the user fill it in, and presses OK. */
	private static void edit(ActivityProfile activity, int row, java.util.function.Consumer<ViewGroup> fill) {
		// The row's click must open its dialog at once, since the latest dialog is taken straight
		// after it.
		activity.findViewById(row).performClick();
		AlertDialog dialog = alert();
		fill.accept((ViewGroup) shadowOf(dialog).getView());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs what the OK press posted to the main looper, so the labels are updated
		// before the caller asserts.
		Util.idle();
	}

	private static void password(ActivityProfile activity, int row, String tag, String text) {
		// The dialog's field is found by its tag, not by an id.
		edit(activity, row, view -> ((EditText) view.findViewWithTag(tag)).setText(text));
	}

	private static void name(ActivityProfile activity, String first, String last) {
		edit(activity, R.id.llFullName, view -> {
			((EditText) view.findViewWithTag("firstname")).setText(first);
			((EditText) view.findViewWithTag("lastname")).setText(last);
		});
	}

	@Test
	public void editedProfileIsSavedOnTheServerAndThePhone() throws Exception {
		ActivityProfile activity = Robolectric.buildActivity(ActivityProfile.class).setup().get();
		assertEquals("Ann Lee", Util.text(activity, R.id.lblFullName));
		assertEquals("Golf", Util.text(activity, R.id.lblMainSport));
		assertEquals("Cricket", Util.text(activity, R.id.lblOtherSports));
		// Save starts disabled and turns on only once something in the profile has changed.
		assertFalse(activity.findViewById(R.id.btnSaveProfile).isEnabled());

		activity.findViewById(R.id.imgProfilePicture).performClick();
		// The picture click starts a picking intent. Answering it with a 500 by 700 gallery
		// picture enables save only after the picture is handled, hence the wait.
		Intent pick = Util.nextStarted();
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Util.galleryPicture(500, 700)));
		Util.waitUntil(() -> activity.findViewById(R.id.btnSaveProfile).isEnabled());

		name(activity, "Bea", "Kay");
		edit(activity, R.id.llMainSport, view -> ((RadioGroup) view.findViewWithTag("radiogroup")).check(4));
		assertEquals("Tennis", Util.text(activity, R.id.lblMainSport));
		edit(activity, R.id.llOtherSports, view -> ((CheckBox) view.findViewWithTag("Hockey")).setChecked(true));
		assertEquals("Golf, Cricket, Hockey", Util.text(activity, R.id.lblOtherSports));
		password(activity, R.id.llOldPassword, "oldpassword", "secret");
		// The new-password row shows once an old password has been given.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.llNewPassword).getVisibility());
		password(activity, R.id.llNewPassword, "newpassword", "better");


		activity.findViewById(R.id.btnSaveProfile).performClick();
		// Saving ends with a success dialog, and the local rows, the screen's result code and the
		// server are checked only after it appears.
		Util.waitUntil(() -> alert() != null && message().equals("Your profile information was uploaded successfully."));
		assertEquals("Bea,Kay", Util.query("select userfirstname||','||userlastname from user"));
		assertEquals("5", Util.query("select sportid from sport where statusid=2"));
		assertEquals("2,4,8", Util.query("select sportid from sport where statusid=1 order by sportid"));
		assertFalse(activity.findViewById(R.id.btnSaveProfile).isEnabled());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		String info = Util.post("action", "getuserinfo", "userid", userid, "width", "1");
		// The server's reply is line based: "1", then the userid, and the third line is passed as
		// the e-mail for signing in with the new password below.
		assertTrue(info.startsWith("1\n" + userid + "\n"));
		assertTrue(info.contains("\nBea\nKay\n5\n2, 4, 8\ndata:image/png;base64,/9j/"));
		assertTrue(Util.post("action", "signin", "email", info.split("\n")[2], "password", "better").startsWith("1\n"));
	}

	@Test
	public void aFirstMainSportAndAPictureSmallerThanTheCropCanBeSaved() throws Exception {
		// Setting every main-sport row to the other status leaves the user with no main sport.
		Util.exec("update sport set statusid=1 where statusid=2");
		ActivityProfile activity = Robolectric.buildActivity(ActivityProfile.class).setup().get();
		// Pressing OK without a choice keeps save disabled, and picking one enables it.
		edit(activity, R.id.llMainSport, view -> { });
		assertFalse(activity.findViewById(R.id.btnSaveProfile).isEnabled());
		edit(activity, R.id.llMainSport, view -> ((RadioGroup) view.findViewWithTag("radiogroup")).check(1));
		assertEquals("Golf", Util.text(activity, R.id.lblMainSport));
		assertTrue(activity.findViewById(R.id.btnSaveProfile).isEnabled());

		activity.findViewById(R.id.imgProfilePicture).performClick();
		// A 60 by 90 picture, narrower than the crop, keeps its 60 pixel width and is cut to 60 by
		// 60, as the width wait and the height check show.
		shadowOf(activity).receiveResult(Util.nextStarted(), Activity.RESULT_OK, new Intent().setData(Util.galleryPicture(60, 90)));
		ImageView picture = activity.findViewById(R.id.imgProfilePicture);
		Util.waitUntil(() -> picture.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 60);
		assertEquals(60, ((BitmapDrawable) picture.getDrawable()).getBitmap().getHeight());
	}

	@Test
	public void saveChecksTheFieldsAndShowsTheServersRefusal() throws Exception {
		ActivityProfile activity = Robolectric.buildActivity(ActivityProfile.class).setup().get();
		name(activity, "", "");
		password(activity, R.id.llOldPassword, "oldpassword", "secret");
		activity.findViewById(R.id.btnSaveProfile).performClick();
		// Field checks answer without the server, so idling is enough. The three messages come in
		// one dialog, one per line.
		Util.idle();
		assertEquals("Please enter your first name.\nPlease enter your last name.\nPlease enter your new password.", message());

		name(activity, "Ann", "Lee");
		password(activity, R.id.llOldPassword, "oldpassword", "wrong");
		password(activity, R.id.llNewPassword, "newpassword", "better");
		activity.findViewById(R.id.btnSaveProfile).performClick();
		// A wrong old password is refused by the server, and the old password still signs in
		// afterwards, so the account is left unchanged.
		Util.waitUntil(() -> message().equals("The old password is incorrect."));
		assertTrue(Util.post("action", "signin", "email", Util.query("select useremail from user"), "password", "secret").startsWith("1\n"));

		// With the online flag off, save shows the offline message at once, with no idle before
		// the assertion.
		Util.prefs().edit().putBoolean("online", false).commit();
		activity.findViewById(R.id.btnSaveProfile).performClick();
		assertEquals(activity.getString(R.string.offlineMode), message());
	}
}
