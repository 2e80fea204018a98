/*
 * Tests the screens after sign-in. ActivitySync writes the server's catalogue and the user's
 * indicators into the local tables and then opens ActivityMain. ActivityMain has profile, sport
 * and content tabs, a tutorial dialog, a menu and a quit prompt. Most tests start from
 * Util.syncedUser with a main sport and a sports list, click views, and poll with Util.waitUntil
 * where results follow background work. Checks read drawables by resource id, dialog messages,
 * preferences and table rows through Util.query. Some call the server through Util.post to confirm
 * what was uploaded.
 */
package smart.trainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;


@RunWith(RobolectricTestRunner.class)
public class MainTest {

	@Before
	public void setUp() throws Exception {
		Util.server();
	}

	private static AlertDialog latestAlert() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	private static int resource(View view) {
		// The resource id the ImageView's drawable was created from, so icons can be compared with
		// R.drawable constants.
		return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void syncWritesTheCatalogueAndIndicatorsThenOpensMain() throws Exception {
		String userid = Util.register(Util.email(), "secret", "1", "1,3");
		// Course 1002 purchased and video 10004 watched on the server. Sync must bring down
		// purchased=1 and watched=1 for exactly those rows.
		Util.server().setPurchased(userid, "1002");
		Util.post("action", "updatewatched", "userid", userid, "videoid", "10004");
		Util.prefs().edit().putString("userid", userid).putBoolean("online", true).commit();
		// Wi-Fi, so sync runs without the mobile-data warning covered by the next test.
		Util.network(ConnectivityManager.TYPE_WIFI);
		ActivitySync sync = Robolectric.buildActivity(ActivitySync.class).setup().get();
		// ActivityMain is expected to be started already; idle lets the sync screen settle before
		// its labels are read.
		assertEquals(ActivityMain.class.getName(), Util.nextStarted().getComponent().getClassName());
		Util.idle();
		assertEquals("94%", Util.text(sync, R.id.lblPercentage));
		assertEquals("", Util.text(sync, R.id.lblErrors));
		assertEquals("101,102,105,106", Util.query("select coachid from coach order by coachid"));
		// Only coach 106 is stored as coming soon.
		assertEquals("0,0,0,1", Util.query("select comingsoon from coach order by coachid"));
		assertEquals("1001,1002,1003,1007,1008", Util.query("select courseid from course order by courseid"));
		assertEquals("2", Util.query("select children from course where courseid=1002"));
		assertEquals("1002", Util.query("select courseid from course where purchased=1"));
		assertEquals("10004", Util.query("select videoid from video where watched=1"));
		// Video fields joined with commas: name, lessonid 1 and size 0.8.
		assertEquals("Rugby lesson 1,1,0.8", Util.query("select videoname||','||lessonid||','||videosize from video where videoid=10001"));
		assertEquals("1,3", Util.query("select sportid from sport where statusid>0 order by sportid"));
	}

	@Test
	public void syncOnAMobileNetworkWarnsFirst() throws Exception {
		Util.prefs().edit().putString("userid", Util.register(Util.email(), "secret", "5", "5"))
				.putBoolean("online", true).commit();
		Util.network(ConnectivityManager.TYPE_MOBILE);
		ActivitySync sync = Robolectric.buildActivity(ActivitySync.class).setup().get();
		// On mobile data a warning comes before syncing. Its positive button is expected to finish
		// the screen.
		assertEquals("No Wi-Fi connection detected, Cellular Data rates will apply.", message(latestAlert()));
		latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Util.idle();
		assertTrue(sync.isFinishing());

		sync = Robolectric.buildActivity(ActivitySync.class).setup().get();
		// On the second run the negative button syncs and opens ActivityMain, with coach 108
		// stored.
		latestAlert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals(ActivityMain.class.getName(), Util.nextStarted().getComponent().getClassName());
		assertEquals("108", Util.query("select coachid from coach"));
	}

	@Test
	public void skippingTheSyncGoesOfflineToMain() throws Exception {
		Util.prefs().edit().putString("userid", Util.register(Util.email(), "secret", "5", "5"))
				.putBoolean("online", true).putBoolean("activated", true).commit();
		Util.network(ConnectivityManager.TYPE_WIFI);
		// Skipping is expected to go to ActivityMain with online turned off and alwaysSkip set.
		ActivitySync sync = Robolectric.buildActivity(ActivitySync.class).setup().get();
		sync.findViewById(R.id.imgSkip).performClick();
		assertEquals(ActivityMain.class.getName(), Util.nextStarted().getComponent().getClassName());
		assertFalse(Util.prefs().getBoolean("online", true));
		assertTrue(Util.prefs().getBoolean("alwaysSkip", false));
	}

	@Test
	public void profileTabShowsTheUserAndItsModeFollowsTheConnectivityScreen() throws Exception {
		Util.syncedUser("2", "2");
		ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
		ActivityMain main = controller.get();
		// The stored user's full name and the online mode icon are expected, and activated is set.
		Util.waitUntil(() -> Util.text(main, R.id.lblFullName).equals("Ann Lee"));
		assertEquals(R.drawable.button_online_profile, resource(main.findViewById(R.id.imgMode)));
		assertTrue(Util.prefs().getBoolean("activated", false));

		// The mode icon opens ActivityConnectivity with loggedin. Returning online=false through
		// receiveResult must switch both mode icons to their offline drawables.
		main.findViewById(R.id.imgMode).performClick();
		Intent intent = Util.nextStarted();
		assertEquals(ActivityConnectivity.class.getName(), intent.getComponent().getClassName());
		assertTrue(intent.getBooleanExtra("loggedin", false));
		shadowOf(main).receiveResult(intent, Activity.RESULT_OK, new Intent().putExtra("online", false));
		Util.waitUntil(() -> resource(main.findViewById(R.id.imgProfileMode)) == R.drawable.profile_off);
		assertEquals(R.drawable.button_offline_profile, resource(main.findViewById(R.id.imgMode)));

		// A saved profile (request 1) leaves the mode as it is.
		main.findViewById(R.id.imgMode).performClick();
		// Switching back online first gives a known mode before the profile result is checked.
		shadowOf(main).receiveResult(Util.nextStarted(), Activity.RESULT_OK, new Intent().putExtra("online", true));
		Util.waitUntil(() -> resource(main.findViewById(R.id.imgMode)) == R.drawable.button_online_profile);
		shadowOf(main).clickMenuItem(R.id.edit_profile);
		shadowOf(main).receiveResult(Util.nextStarted(), Activity.RESULT_OK, new Intent());
		Util.idle();
		assertEquals(R.drawable.button_online_profile, resource(main.findViewById(R.id.imgMode)));
	}

	@Test
	public void aPickedPictureIsCroppedStoredAndUploaded() throws Exception {
		String userid = Util.syncedUser("2", "2");
		String before = Util.query("select hex(userimage) from user");
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		main.findViewById(R.id.imgProfilePicture).performClick();
		// The picture click starts a chooser, and a 600 by 400 gallery picture comes back as its
		// result.
		Intent pick = Util.nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, pick.getAction());
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Util.galleryPicture(600, 400)));
		Util.waitUntil(() -> latestAlert() != null && message(latestAlert()).equals("Your profile information was uploaded successfully."));
		// Upload success is reported by a dialog, and the stored user picture must differ from
		// before.
		assertFalse(before.equals(Util.query("select hex(userimage) from user")));
		assertTrue(Util.query("select hex(userimage) from user").startsWith("FFD8"));
		// Field 7 of the getuserinfo reply, split on newlines, is the picture as a data URI.
		String picture = Util.post("action", "getuserinfo", "userid", userid, "width", "1").split("\n")[7];
		assertTrue(picture.startsWith("data:image/png;base64,/9j/"));

		// Offline, a picked picture is expected to give the could-not-upload message.
		Util.prefs().edit().putBoolean("online", false).commit();
		ActivityMain offline = Robolectric.buildActivity(ActivityMain.class).setup().get();
		offline.findViewById(R.id.imgProfilePicture).performClick();
		shadowOf(offline).receiveResult(Util.nextStarted(), Activity.RESULT_OK, new Intent().setData(Util.galleryPicture(300, 500)));
		Util.waitUntil(() -> latestAlert() != null && message(latestAlert()).startsWith("Your profile picture could not be uploaded"));
	}

	@Test
	public void sportTabListsTenSportsAndActivatesAnInactiveOne() throws Exception {
		String userid = Util.syncedUser("4", "4");
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		LinearLayout sports = main.findViewById(R.id.llSports);
		main.findViewById(R.id.lblSport).performClick();
		// The list opens with ten entries tagged by sport id, main sport 4 first.
		Util.waitUntil(() -> sports.getVisibility() == View.VISIBLE && sports.getChildCount() == 10);
		assertEquals("4", sports.getChildAt(0).getTag());

		sports.findViewWithTag("8").performClick();
		// Sport 8 is not active, so clicking it asks first.
		assertEquals("Do you want to activate Hockey?", message(latestAlert()));
		latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Accepting must set statusid 1 for sport 8, store the three videos of course 1013, and
		// rebuild the list with 8 right after the main sport.
		Util.waitUntil(() -> Util.query("select statusid from sport where sportid=8").equals("1")
				&& Util.query("select count(*) from video where courseid=1013").equals("3")
				&& sports.getChildCount() == 10 && "8".equals(sports.getChildAt(1).getTag()));
		// The server then lists sports 4 and 8 on consecutive lines of getuserinfo.
		assertTrue(Util.post("action", "getuserinfo", "userid", userid, "width", "1").contains("\n4\n8\n"));

		// Once active, clicking sport 8 opens ActivityCoaches with sportid 8.
		sports.findViewWithTag("8").performClick();
		Intent intent = Util.nextStarted();
		assertEquals(ActivityCoaches.class.getName(), intent.getComponent().getClassName());
		assertEquals(8, intent.getIntExtra("sportid", 0));
	}

	@Test
	public void sportTabOfflineRules() throws Exception {
		Util.syncedUser("6", "6");
		Util.prefs().edit().putBoolean("online", false).commit();
		// With the main sport at statusid 0 offline, opening the tab itself gives offlineMode.
		Util.exec("update sport set statusid=0 where sportid=6");
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		main.findViewById(R.id.lblSport).performClick();
		Util.waitUntil(() -> latestAlert() != null);
		assertEquals(main.getString(R.string.offlineMode), message(latestAlert()));
		// Restored to 2, the list shows, but clicking sport 6 or sport 7 (not synced) still gives
		// offlineMode while offline.
		Util.exec("update sport set statusid=2 where sportid=6");
		ActivityMain offline = Robolectric.buildActivity(ActivityMain.class).setup().get();
		LinearLayout sports = offline.findViewById(R.id.llSports);
		offline.findViewById(R.id.lblSport).performClick();
		Util.waitUntil(() -> sports.getChildCount() == 10);
		sports.findViewWithTag("6").performClick();
		assertEquals(offline.getString(R.string.offlineMode), message(latestAlert()));
		sports.findViewWithTag("7").performClick();
		assertEquals(offline.getString(R.string.offlineMode), message(latestAlert()));
	}

	@Test
	public void contentTabPagesTheUsersCoursesByTen() throws Exception {
		Util.syncedUser("1", "1,2,3,4,5,6,7,8,9,10");
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		main.findViewById(R.id.lblContent).performClick();
		// Before any video has downloaded=2, the tab shows the single child of llTutorial; after
		// the updates below, the second click lists courses.
		Util.waitUntil(() -> ((LinearLayout) main.findViewById(R.id.llTutorial)).getChildCount() == 1);

		Util.exec("update video set downloaded=2 where lessonid=1");
		Util.exec("update video set watched=1 where courseid=1006 and lessonid=1");
		int courses = Integer.parseInt(Util.query("select count(*) from course"));
		assertTrue(courses > 10);
		LinearLayout content = main.findViewById(R.id.llContent);
		main.findViewById(R.id.lblContent).performClick();
		// Waits for course 1006's bar and for the trailing FrameLayout, the view-more item.
		Util.waitUntil(() -> content.findViewWithTag("rect1006") != null && content.findViewWithTag("rect1006").findViewWithTag("bar") != null
				&& content.getChildAt(content.getChildCount() - 1) instanceof android.widget.FrameLayout);
		android.widget.FrameLayout viewMore = (android.widget.FrameLayout) content.getChildAt(content.getChildCount() - 1);
		// The view-more item shows the shown count over the total, that is, "10/" plus the number
		// of courses.
		assertEquals("10/" + courses, ((TextView) viewMore.getChildAt(1)).getText().toString());
		// One watched lesson-1 video of three gives progress 1 with max 3.
		assertEquals(1, ((android.widget.SeekBar) content.findViewWithTag("rect1006").findViewWithTag("bar")).getProgress());
		assertEquals(3, ((android.widget.SeekBar) content.findViewWithTag("rect1006").findViewWithTag("bar")).getMax());
		// 1001 is not among the first ten and appears only after view more.
		assertEquals(null, content.findViewWithTag("rect1001"));
		viewMore.performClick();
		Util.waitUntil(() -> content.findViewWithTag("rect1001") != null && content.findViewWithTag("rect1001").findViewWithTag("bar") != null);

		((ViewGroup) ((ViewGroup) content.findViewWithTag("rect1001")).getChildAt(0)).getChildAt(0).performClick();
		Intent intent = Util.nextStarted();
		assertEquals(ActivityVideos.class.getName(), intent.getComponent().getClassName());
		assertEquals(1001, intent.getIntExtra("courseid", 0));
		// A course opened from this tab passes downloadedOnly true to ActivityVideos.
		assertTrue(intent.getBooleanExtra("downloadedOnly", false));
	}

	@Test
	public void contentTabSkipsACourseWhosePictureCantBeHadAndStaysOpen() throws Exception {
		Util.syncedUser("1", "1");
		Util.exec("update video set downloaded=2 where courseid=1001");
		// A purchased course that the server doesn't know: its picture fetch fails.
		Util.exec("insert into course (courseid, coachid, coursename, purchased, comingsoon) values (9999, 101, 'A Lost Course', 1, 0)");
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		main.findViewById(R.id.lblContent).performClick();
		LinearLayout content = main.findViewById(R.id.llContent);
		Util.waitUntil(() -> content.findViewWithTag("rect1001") != null && content.findViewWithTag("rect1001").findViewWithTag("bar") != null);
		// The sleep and idle give the failing picture fetch time to end; the panel must stay
		// visible with the server error dialog shown.
		Thread.sleep(300);
		Util.idle();
		assertEquals(View.VISIBLE, content.getVisibility());
		assertEquals("There was an error connecting to the server.", message(latestAlert()));
	}

	@Test
	public void menuTutorialAndBack() throws Exception {
		Util.syncedUser("3", "3");
		// whatsnew 0 makes the tutorial open on start, and it is expected to become 2 so that a
		// later ActivityMain opens without it.
		Util.prefs().edit().putInt("whatsnew", 0).commit();
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		MyDialogFragment tutorial = (MyDialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
		assertNotNull(tutorial);
		assertEquals(2, Util.prefs().getInt("whatsnew", 0));
		android.support.v4.view.ViewPager pager = tutorial.getView().findViewById(R.id.vpTutorial);
		// Next, then the fifth dot, bring the pager to index 4, where the button shows active_done
		// and closes the dialog.
		tutorial.getView().findViewById(R.id.imgNextDone).performClick();
		tutorial.getView().findViewById(R.id.imgDot5).performClick();
		Util.idle();
		assertEquals(4, pager.getCurrentItem());
		assertEquals(R.drawable.active_done, resource(tutorial.getView().findViewById(R.id.imgNextDone)));
		tutorial.getView().findViewById(R.id.imgNextDone).performClick();
		Util.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") == null);
		assertNull(Robolectric.buildActivity(ActivityMain.class).setup().get().getSupportFragmentManager().findFragmentByTag("dialog"));

		// About shows app_version, edit profile opens ActivityProfile, and tutorial reopens the
		// dialog.
		shadowOf(main).clickMenuItem(R.id.about);
		assertEquals(main.getString(R.string.app_version), message(latestAlert()));
		shadowOf(main).clickMenuItem(R.id.edit_profile);
		assertEquals(ActivityProfile.class.getName(), Util.nextStarted().getComponent().getClassName());
		shadowOf(main).clickMenuItem(R.id.tutorial);
		Util.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") != null);

		// Back asks before quitting: the negative button keeps the activity and the positive one
		// finishes it.
		main.onBackPressed();
		assertEquals("Are you sure you want to quit smart trainer?", message(latestAlert()));
		latestAlert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Util.idle();
		assertFalse(main.isFinishing());
		main.onBackPressed();
		latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Util.idle();
		assertTrue(main.isFinishing());

		ActivityMain other = Robolectric.buildActivity(ActivityMain.class).setup().get();
		// Log out is expected to open ActivitySignIn and set stay to false.
		shadowOf(other).clickMenuItem(R.id.log_out);
		assertEquals(ActivitySignIn.class.getName(), Util.nextStarted().getComponent().getClassName());
		assertFalse(Util.prefs().getBoolean("stay", true));
	}
}
