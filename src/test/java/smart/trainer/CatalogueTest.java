/*
 * Tests the coach and course lists, which fill placeholders tagged "rect" plus the row's id. Rows
 * come from the server when nothing is stored, or from the local tables once Util.syncedUser has
 * stored them. Coach pictures go to a disk cache under a key saved in the preferences by coach id.
 * Offline, a picture that can't be found is expected to raise the offlineMode message. The
 * download tests check that accepting a course queues its videos, starts DownloaderService and
 * follows progress broadcasts. Tests wait through row() before touching a row, since rows fill in
 * after background work.
 */
package smart.trainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import smart.trainer.cache.ImageChecksum;

@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {

	@Before
	public void setUp() throws Exception {
		Util.server();
	}

	/**
	 * The intents are built separately so a test can also hand them to Robolectric.buildActivity
	 * and keep the controller for pause and resume.
	 */
	private static Intent coachesIntent(int sportid, String sportname) {
		return new Intent(RuntimeEnvironment.getApplication(), ActivityCoaches.class)
				.putExtra("sportid", sportid).putExtra("sportname", sportname);
	}

	private static Intent coursesIntent(int coachid, String coachname) {
		return new Intent(RuntimeEnvironment.getApplication(), ActivityCourses.class)
				.putExtra("coachid", coachid).putExtra("coachname", coachname);
	}

	private static ActivityCoaches coaches(int sportid, String sportname) throws Exception {
		return Util.open(ActivityCoaches.class, coachesIntent(sportid, sportname));
	}

	private static ActivityCourses courses(int coachid, String coachname) throws Exception {
		return Util.open(ActivityCourses.class, coursesIntent(coachid, coachname));
	}

	/** The row that a coach or course shows once loaded, inside its placeholder "rect"+id. */
	private static ViewGroup row(Activity activity, String id) throws Exception {
		ViewGroup list = activity.findViewById(R.id.llCoachesOrCoursesOrVideos);
		// Polls until the placeholder exists and has a content child whose first view is no longer
		// a ProgressBar, that is, until the row has replaced its spinner.
		Util.waitUntil(() -> {
			ViewGroup rect = list.findViewWithTag("rect" + id);
			ViewGroup content = rect == null ? null : (ViewGroup) rect.getChildAt(0);
			return content != null && content.getChildCount() > 0 && !(content.getChildAt(0) instanceof android.widget.ProgressBar);
		});
		// Returns the first child of the placeholder's content. The tests treat it as the row, and
		// for a coach it holds the picture at index 0 and the name at index 1.
		return (ViewGroup) ((ViewGroup) ((ViewGroup) list.findViewWithTag("rect" + id)).getChildAt(0)).getChildAt(0);
	}

	private static String message() {
		// Reads the most recent dialog, so tests call ShadowDialog.reset when an earlier dialog
		// could be mistaken for the one expected.
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	@Test
	public void coachesComeFromTheServerThenFromTheStoredRowsAndOpenTheirCourses() throws Exception {
		// Registered and online but not synced, so coaches come from the server and are written to
		// the coach table.
		Util.prefs().edit().putString("userid", Util.register(Util.email(), "secret", "1", "1"))
				.putBoolean("online", true).commit();
		ActivityCoaches server = coaches(1, "Rugby");
		row(server, "101");
		row(server, "102");
		assertEquals("Sam Botha,Lee Naidoo", Util.query("select coachname from coach order by coachid"));
		// The stored picture is checked by its leading bytes, read as hex.
		assertTrue(Util.query("select hex(coachimage) from coach where coachid=102").startsWith("89504E47"));

		// The sync stores the sport's coach count, so the next visit reads the stored rows.
		Util.syncedUser("1", "1");
		ActivityCoaches local = coaches(1, "Rugby");
		row(local, "101");
		ViewGroup coach = row(local, "102");
		ImageView picture = (ImageView) coach.getChildAt(0);
		assertTrue(((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() > 0);
		assertEquals("LEE NAIDOO", ((TextView) coach.getChildAt(1)).getText().toString().toUpperCase());
		// The cache key is stored in the preferences under the coach id, and 32 characters is the
		// length of a hex MD5. DiskLruCache keeps a key's single value in a file named key plus
		// ".0" in the coaches folder.
		String key = Util.prefs().getString("102", "");
		assertEquals(32, key.length());
		assertTrue(new File(local.getCacheDir(), "coaches/" + key + ".0").exists());

		// Clicking the row opens ActivityCourses with coachid 102.
		coach.performClick();
		Intent intent = Util.nextStarted();
		assertEquals(ActivityCourses.class.getName(), intent.getComponent().getClassName());
		assertEquals(102, intent.getIntExtra("coachid", 0));
	}

	@Test
	public void storedCoachesAreReadAgainOnEachVisitAndAPictureMissingOfflineHidesOnlyItsCoach() throws Exception {
		Util.syncedUser("1", "1");
		ActivityController<ActivityCoaches> screen = Robolectric.buildActivity(ActivityCoaches.class, coachesIntent(1, "Rugby")).setup();
		row(screen.get(), "102");
		Util.exec("update coach set coachname='Lee Naidoo-Smith' where coachid=102");
		// The name is changed in the table while the screen is up, and the row must show it after
		// pause and resume, so the list is read again on resume.
		screen.pause().resume();
		Util.waitUntil(() -> ((TextView) row(screen.get(), "102").getChildAt(1)).getText().toString().equals("Lee Naidoo-Smith"));

		// Offline, the first coach by name has no picture anywhere; the next one still shows from the cache.
		Util.exec("update coach set coachimage=null where coachid=102");
		// Dropping preference "102" removes the cache lookup for that coach too, so it has neither
		// a stored picture nor a cached one.
		Util.prefs().edit().remove("102").putBoolean("online", false).commit();
		ActivityCoaches offline = coaches(1, "Rugby");
		assertEquals("SAM BOTHA", ((TextView) row(offline, "101").getChildAt(1)).getText().toString().toUpperCase());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.offlineMode), message());
	}

	@Test
	public void theCacheKeyIsTheMd5OfTheStoredPicture() throws Exception {
		Util.syncedUser("4", "4");
		ActivityCoaches activity = coaches(4, "Cricket");
		row(activity, "107");
		// The stored picture text is read back with getCoachDB and hashed here, so the key saved
		// under "107" must be the MD5 of exactly that text.
		String base64 = ActivityCoaches.getCoachDB("107", activity, "", 0);
		assertEquals(ImageChecksum.getMD5EncryptedString(base64), Util.prefs().getString("107", ""));
		// A known digest of "abc" fixes the output format: lower-case hex with two digits per
		// byte, 32 characters in all.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", ImageChecksum.getMD5EncryptedString("abc"));
	}

	@Test
	public void offlineTheListsNeedStoredPictures() throws Exception {
		// Offline with no stored rows, both lists are expected to show offlineMode. The reset
		// keeps the second check from reading the first dialog.
		Util.prefs().edit().putString("userid", "1").putBoolean("online", false).commit();
		coaches(5, "Tennis");
		Util.waitUntil(() -> ShadowDialog.getLatestDialog() != null);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.offlineMode), message());
		ShadowDialog.reset();
		courses(108, "Robin Venter");
		Util.waitUntil(() -> ShadowDialog.getLatestDialog() != null);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.offlineMode), message());

		// Synced rows without course pictures: the coach shows from the cache, its courses don't open.
		Util.syncedUser("5", "5");
		// The online visit fills the cache first; the reset before the offline visit lets
		// message() see only the dialog raised by the click.
		row(coaches(5, "Tennis"), "108");
		Util.prefs().edit().putBoolean("online", false).commit();
		ShadowDialog.reset();
		ActivityCoaches offline = coaches(5, "Tennis");
		row(offline, "108").performClick();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.offlineMode), message());
	}

	@Test
	public void aComingSoonCourseShowsAsSuchOnBothPaths() throws Exception {
		Util.prefs().edit().putString("userid", Util.register(Util.email(), "secret", "2", "2"))
				.putBoolean("online", true).commit();
		// Runs twice, first from the server and then, after syncedUser, from stored rows. Both
		// paths must mark course 1005 as coming soon and let 1004 open ActivityVideos.
		for (int visit = 0; visit < 2; visit++) {
			ActivityCourses activity = courses(103, "Kim Dlamini");
			ViewGroup soon = row(activity, "1005");
			ViewGroup available = row(activity, "1004");
			assertNotNull(soon.findViewWithTag("llOption1"));
			// The coming-soon row's first child holds two views, while an available row's holds
			// one.
			assertEquals(2, ((ViewGroup) soon.getChildAt(0)).getChildCount());
			assertEquals(1, ((ViewGroup) available.getChildAt(0)).getChildCount());
			soon.performClick();
			Util.idle();
			assertEquals("Coming Soon!", message());
			available.performClick();
			Intent intent = Util.nextStarted();
			assertEquals(ActivityVideos.class.getName(), intent.getComponent().getClassName());
			assertEquals(1004, intent.getIntExtra("courseid", 0));
			if (visit == 0) {
				// The first visit stores comingsoon=1 for 1005. syncedUser then makes the second
				// visit read the stored rows.
				assertEquals("1", Util.query("select comingsoon from course where courseid=1005"));
				Util.syncedUser("2", "2");
			}
		}
	}

	@Test
	public void aCourseListLeftWhileLoadingIsBuiltOnceAndACourseWhosePictureCantBeHadLeavesTheOthersListed() throws Exception {
		Util.syncedUser("1", "1");
		row(courses(101, "Sam Botha"), "1001");
		for (int id = 9001; id <= 9003; id++) {
			// Three copies of course 1001 under new ids; children becomes 5, matching 1001, 1002
			// and the three copies.
			Util.exec("insert into course (courseid, coachid, coursename, courseimage, comingsoon) select " + id + ", coachid, 'Rugby Extra " + id + "', courseimage, comingsoon from course where courseid=1001");
		}
		Util.exec("update coach set children=5 where coachid=101");
		// Only create() runs here, so the test can take the lock before anything starts loading.
		ActivityController<ActivityCourses> screen = Robolectric.buildActivity(ActivityCourses.class, coursesIntent(101, "Sam Botha")).create();
		// The first load is held at its first placeholder; the person leaves and comes back meanwhile.
		ActivityCourses activity = screen.get();
		// lock and condition are fields of ActivityCourses, and holding the lock through start and
		// resume keeps the loader from moving on.
		activity.lock.lock();
		screen.start().postCreate(null).resume().visible();
		activity.lock.unlock();
		// Spins until the loader waits on condition at its first placeholder; the loop exits still
		// holding the lock.
		while (true) {
			activity.lock.lock();
			if (activity.lock.hasWaiters(activity.condition)) {
				break;
			}
			activity.lock.unlock();
			Thread.sleep(1);
		}
		// The pause and resume happen while the first load is parked, and only then is the loader
		// released.
		screen.pause().resume();
		activity.lock.unlock();
		for (String id : new String[] { "1001", "1002", "9001", "9002", "9003" }) {
			row(activity, id);
		}
		// The sleep and idle let any second build finish, so the count below would catch
		// duplicates: five rect placeholders, each with one child.
		Thread.sleep(500);
		Util.idle();
		ViewGroup list = activity.findViewById(R.id.llCoachesOrCoursesOrVideos);
		int rows = 0;
		for (int i = 0; i < list.getChildCount(); i++) {
			if (String.valueOf(list.getChildAt(i).getTag()).startsWith("rect")) {
				rows++;
				assertEquals(1, ((ViewGroup) list.getChildAt(i)).getChildCount());
			}
		}
		assertEquals(5, rows);

		// A stored course that the server doesn't know: its picture fetch fails, the other courses still show.
		Util.exec("insert into course (courseid, coachid, coursename, courseimage, children, comingsoon) values (9999, 101, 'A Lost Course', null, 0, 0)");
		Util.exec("update coach set children=6 where coachid=101");
		ActivityCourses again = courses(101, "Sam Botha");
		row(again, "1001");
		row(again, "1002");
		assertEquals("There was an error connecting to the server.", message());
	}

	@Test
	public void downloadingACourseQueuesItsVideosAndStartsTheDownloader() throws Exception {
		Util.syncedUser("1", "1");
		ActivityCourses activity = courses(101, "Sam Botha");
		ViewGroup course = row(activity, "1001");
		// Cleared so that getNextStartedService below returns the service this download starts.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		course.findViewWithTag("image").performClick();
		Util.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		// The prompt states the course size with two decimals.
		assertEquals("This course is 3.00MB in size. Are you sure you want to download it?", message());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Util.idle();
		// Accepting marks each of the course's three videos downloaded=1, starts DownloaderService
		// and shows the queued icon.
		assertEquals("1,1,1", Util.query("select downloaded from video where courseid=1001"));
		assertEquals(DownloaderService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		assertEquals(R.drawable.queued, shadowOf(((ImageView) course.findViewWithTag("image")).getDrawable()).getCreatedFromResId());

		// A progress broadcast for video 10002 at 40 is expected to move this course's bar to 40
		// and show its text, which opens ActivityDownloads.
		activity.sendBroadcast(new Intent("smart.trainer.DownloaderBroadcast").putExtra("videoid", 10002).putExtra("progress", 40));
		Util.waitUntil(() -> ((SeekBar) course.findViewWithTag("bar")).getProgress() == 40);
		assertEquals(View.VISIBLE, course.findViewWithTag("text").getVisibility());
		course.findViewWithTag("text").performClick();
		assertEquals(ActivityDownloads.class.getName(), Util.nextStarted().getComponent().getClassName());
	}

	@Test
	public void aCourseWithoutStoredVideosGetsThemFromTheServerForItsDownload() throws Exception {
		Util.prefs().edit().putString("userid", Util.register(Util.email(), "secret", "3", "3"))
				.putBoolean("online", true).commit();
		// Course 1007 has no stored videos here, so asking to download it fetches 10017 to 10019
		// from the server and stores them before the prompt appears.
		ActivityCourses activity = courses(105, "Jo Pillay");
		ViewGroup course = row(activity, "1007");
		course.findViewWithTag("image").performClick();
		Util.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		assertEquals("10017,10018,10019", Util.query("select videoid from video where courseid=1007 order by videoid"));
		assertTrue(message().startsWith("This course is 2.90MB"));
	}
}
