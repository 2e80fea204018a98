/*
 * Robolectric tests for the video list, the downloads screen, the cancel dialog, the downloader
 * service and the player, run against HTTP answers at localhost:8089 and the app's database. Each
 * test seeds a user and rows of the video table, where downloaded is 0 for not queued, 1 for
 * queued with a queueddatetime, and 2 for stored. It then drives an activity or DownloaderService
 * and checks rows through Util.query, files under DownloaderService.getOutputPath(), broadcasts
 * and started intents. Progress reaches the screens as smart.trainer.DownloaderBroadcast intents
 * carrying videoid and progress. Cancellation travels through the "cancelled" string set in the
 * preferences.
 */
package smart.trainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The Config swaps PostedNotifications in for NotificationManager's shadow in every test, so
 * assertions can read a notification after the downloader has replaced or removed it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VideosTest.PostedNotifications.class)
public class VideosTest {

	/** Keeps every notification the app posts, also those it cancels later. */
	@Implements(NotificationManager.class)
	public static class PostedNotifications extends ShadowNotificationManager {
		/**
		 * Static so tests reach it without the shadow instance; it outlives each test, which is
		 * why setUp empties it.
		 */
		static final List<Notification> posted = new ArrayList<Notification>();

		/**
		 * Records the notification first and then delegates, so ShadowNotificationManager still
		 * tracks the active notifications as usual.
		 */
		@Implementation
		protected void notify(String tag, int id, Notification notification) {
			synchronized (posted) {
				posted.add(notification);
			}
			super.notify(tag, id, notification);
		}
	}

	@Before
	public void setUp() throws Exception {
		Util.server();
		// Without this, PostedNotifications.posted.get(0) could return a notification from an
		// earlier test.
		PostedNotifications.posted.clear();
	}

	/**
	 * Opens ActivityVideos for one course with a fixed course name; downloadedOnly is passed
	 * through as the screen's filter flag.
	 */
	private static ActivityVideos videos(int courseid, boolean downloadedOnly) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityVideos.class)
				.putExtra("courseid", courseid).putExtra("coursename", "Course").putExtra("downloadedOnly", downloadedOnly);
		return Util.open(ActivityVideos.class, intent);
	}

	/**
	 * Tiles are tagged with the video id as a string and can appear after the activity is shown,
	 * so the lookup waits for the tag before returning the view.
	 */
	private static ViewGroup tile(Activity activity, String videoid) throws Exception {
		ViewGroup list = activity.findViewById(R.id.llCoachesOrCoursesOrVideos);
		Util.waitUntil(() -> list.findViewWithTag(videoid) != null);
		return list.findViewWithTag(videoid);
	}

	/**
	 * Returns null when no alert dialog has been shown since the last ShadowAlertDialog.reset(),
	 * which is what the waits on alert() != null rely on.
	 */
	private static AlertDialog alert() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String message() {
		return shadowOf(alert()).getMessage().toString();
	}

	/**
	 * Puts a video straight into the queue (downloaded=1) with the given time, bypassing the
	 * screens; the downloader orders the queue by this text, so "08:00:00" is served before
	 * "09:00:00".
	 */
	private static void queue(String videoid, String when) {
		DatabaseOpenHelper helper = new DatabaseOpenHelper(RuntimeEnvironment.getApplication());
		helper.getWritableDatabase().execSQL("update video set downloaded=1, queueddatetime=? where videoid=?", new Object[] { when, videoid });
		helper.close();
	}

	/**
	 * Starts DownloaderService with start id 1 and waits for two things in order. First it waits
	 * until no row is still queued. Then it waits until the service has stopped, because the queue
	 * can empty before the service stops itself.
	 */
	private static void runDownloader() throws Exception {
		Robolectric.buildService(DownloaderService.class).create().startCommand(0, 1);
		Util.waitUntil(() -> Util.query("select count(*) from video where downloaded=1").equals("0"));
		Util.waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService() != null);
	}

	/**
	 * The whole response for the video at localhost:8089, used as the expected content of a
	 * downloaded file.
	 */
	private static byte[] served(String videoid) throws Exception {
		try (InputStream in = new URL("http://localhost:8089/videos/" + videoid + ".mp4").openStream()) {
			return in.readAllBytes();
		}
	}

	/**
	 * The file a video is downloaded to and played from: output path, then the id, then ".smart".
	 */
	private static File file(String videoid) {
		return new File(DownloaderService.getOutputPath() + videoid + ".smart");
	}

	/**
	 * Util.query joins result rows with commas, so "10009,10010,10011" means three rows in
	 * lessonid order.
	 */
	@Test
	public void videosComeFromTheServerAndATileQueuesItsDownload() throws Exception {
		Util.prefs().edit().putString("userid", Util.register(Util.email(), "secret", "2", "2"))
				.putBoolean("online", true).commit();
		ActivityVideos activity = videos(1004, false);
		ViewGroup tile = tile(activity, "10010");
		tile(activity, "10011");
		assertEquals("10009,10010,10011", Util.query("select videoid from video where courseid=1004 order by lessonid"));
		tile.performClick();
		// Tapping a tile that is not queued asks first and quotes the video's size.
		assertEquals("This video is 0.60MB in size. Are you sure you want to download it?", message());
		alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Util.idle();
		assertEquals("1", Util.query("select downloaded from video where videoid=10010"));
		// Confirming queues the row (downloaded becomes 1) and starts DownloaderService.
		assertEquals(DownloaderService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		tile.performClick();
		// Tapping a tile that is already queued opens the downloads screen instead of asking
		// again.
		assertEquals(ActivityDownloads.class.getName(), Util.nextStarted().getComponent().getClassName());

		activity.sendBroadcast(new Intent("smart.trainer.DownloaderBroadcast").putExtra("videoid", 10010).putExtra("progress", 40));
		// The circle's progress is in degrees: 40 percent of 360 gives 144.
		Util.waitUntil(() -> ((ProgressCircle) tile.findViewWithTag("pcProgress")).progress == 144);
		activity.sendBroadcast(new Intent("smart.trainer.DownloaderBroadcast").putExtra("videoid", 10010).putExtra("progress", 100));
		// At progress 100 the tile's content description switches to the stored state: id 10010,
		// state 2. A tap then opens the player for that id.
		Util.waitUntil(() -> tile.getContentDescription().toString().startsWith("10010,2,"));
		tile.performClick();
		Intent play = Util.nextStarted();
		assertEquals(ActivityVideo.class.getName(), play.getComponent().getClassName());
		assertEquals(10010, play.getIntExtra("videoid", 0));
	}

	@Test
	public void storedVideosFetchMissingPicturesAndOfflineNeedThem() throws Exception {
		Util.syncedUser("1", "1");
		ActivityVideos activity = videos(1001, false);
		tile(activity, "10003");
		tile(activity, "10001");
		// Three non-null pictures means every video of course 1001 got one while online.
		assertEquals("3", Util.query("select count(videoimage) from video where courseid=1001"));

		Util.prefs().edit().putBoolean("online", false).commit();
		// The reset clears the last dialog, so the wait below sees only the dialog this screen
		// raises while offline.
		ShadowAlertDialog.reset();
		videos(1002, false);
		Util.waitUntil(() -> alert() != null);
		assertEquals(activity.getString(R.string.offlineMode), message());
		ShadowAlertDialog.reset();
		videos(1006, false);
		Util.waitUntil(() -> alert() != null);
		assertEquals(activity.getString(R.string.offlineMode), message());
	}

	/**
	 * The queue holds 99999 at 08:00, 10001 at 09:00 and 10002 at 10:00.
	 */
	@Test
	public void theDownloaderFetchesTheOldestQueuedVideoFirstIntoItsFile() throws Exception {
		Util.syncedUser("1", "1");
		queue("10002", "2013-06-07 10:00:00");
		queue("10001", "2013-06-07 09:00:00");
		// The oldest is a video that the server won't serve: it leaves the queue and the others follow.
		Util.exec("insert into video (videoid, courseid, videoname, downloaded, queueddatetime) values (99999, 1001, 'Lost lesson', 1, '2013-06-07 08:00:00')");
		runDownloader();
		assertEquals("0", Util.query("select downloaded from video where videoid=99999"));
		assertEquals("2,2", Util.query("select downloaded from video where videoid in (10001,10002) order by videoid"));
		assertTrue(Arrays.equals(served("10001"), Files.readAllBytes(file("10001").toPath())));
		// The catalogue size of 10002 gives exactly 1,000,000 bytes on disk.
		assertEquals(1000000, file("10002").length());
		List<Integer> finished = new ArrayList<Integer>();
		for (Intent broadcast : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (broadcast.getIntExtra("progress", 0) == 100) {
				finished.add(broadcast.getIntExtra("videoid", 0));
			}
		}
		// Only completion broadcasts (progress 100) are kept; their order proves oldest-first,
		// with nothing completed for 99999.
		assertEquals(Arrays.asList(10001, 10002), finished);

		// Index 0 being lesson 1 means the unserved video posted no notification before it. The
		// notification's first action must carry both the id and the name that ActivityCancel
		// shows.
		Notification notification = PostedNotifications.posted.get(0);
		assertEquals("Downloading Rugby lesson 1", notification.extras.getString(Notification.EXTRA_TITLE));
		Intent cancel = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
		assertEquals(ActivityCancel.class.getName(), cancel.getComponent().getClassName());
		assertEquals(10001, cancel.getIntExtra("videoid", 0));
		assertEquals("Rugby lesson 1", cancel.getStringExtra("videoname"));
	}

	@Test
	public void aCancelledVideoStopsAndReturnsToTheCatalogue() throws Exception {
		Util.syncedUser("1", "1");
		queue("10003", "2013-06-07 09:00:00");
		Util.prefs().edit().putStringSet("cancelled", new HashSet<String>(Arrays.asList("10003", "99"))).commit();
		runDownloader();
		assertEquals("0", Util.query("select downloaded from video where videoid=10003"));
		// The downloader removes from the set only the id it acted on; "99" matches no queued
		// video and stays.
		assertEquals(new HashSet<String>(Arrays.asList("99")), Util.prefs().getStringSet("cancelled", null));
		// The file is smaller than 1,200,000 bytes, showing the download stopped partway.
		assertTrue(file("10003").length() < 1200000);
	}

	@Test
	public void aVideoCancelledWhileQueuedDownloadsWhenQueuedAgain() throws Exception {
		Util.syncedUser("1", "1");
		// A stale cancel for 10002 is present before the video is queued; the download must still
		// finish in full.
		Util.prefs().edit().putStringSet("cancelled", new HashSet<String>(Arrays.asList("10002"))).commit();
		ActivityVideos activity = videos(1001, false);
		ViewGroup tile = tile(activity, "10002");
		tile(activity, "10003");
		tile.performClick();
		alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		runDownloader();
		assertTrue(Arrays.equals(served("10002"), Files.readAllBytes(file("10002").toPath())));
		Util.waitUntil(() -> tile.getContentDescription().toString().startsWith("10002,2,"));
	}

	/**
	 * The first 300,000 bytes are already on disk, and the service is told it was interrupted
	 * there, so it must ask the server for only the remainder.
	 */
	@Test
	public void anInterruptedDownloadResumesWithARange() throws Exception {
		Util.syncedUser("1", "1");
		queue("10001", "2013-06-07 09:00:00");
		byte[] whole = served("10001");
		try (FileOutputStream out = new FileOutputStream(file("10001"))) {
			out.write(whole, 0, 300000);
		}
		// create() runs without a start command so the interrupted fields can be set before
		// onStartCommand reads them.
		DownloaderService service = Robolectric.buildService(DownloaderService.class).create().get();
		service.interruptedvideoid = 10001;
		service.interruptedoffset = 300000;
		service.onStartCommand(new Intent(service, DownloaderService.class), 0, 1);
		Util.waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService() != null);
		assertEquals("2", Util.query("select downloaded from video where videoid=10001"));
		assertTrue(Arrays.equals(whole, Files.readAllBytes(file("10001").toPath())));
		// -2 marks "none found yet"; only the first broadcast with a non-negative progress is
		// kept.
		int first = -2;
		for (Intent broadcast : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (first == -2 && broadcast.hasExtra("progress") && broadcast.getIntExtra("progress", 0) >= 0) {
				first = broadcast.getIntExtra("progress", 0);
			}
		}
		// A first progress of 37 rather than 0 shows progress counts the 300,000 bytes that were
		// already on disk.
		assertEquals(37, first);
	}

	/**
	 * Rows are tagged "v" plus the video id and "c" plus the course id. 10001 to 10003 belong to
	 * course 1001 and 10004 to course 1002.
	 */
	@Test
	public void theDownloadsScreenCancelsAVideoAndAWholeCourse() throws Exception {
		Util.syncedUser("1", "1");
		for (String videoid : new String[] { "10001", "10002", "10003", "10004" }) {
			queue(videoid, "2013-06-07 09:00:00");
		}
		ActivityDownloads activity = Robolectric.buildActivity(ActivityDownloads.class).setup().get();
		LinearLayout list = activity.findViewById(R.id.llDownloads);
		Util.waitUntil(() -> list.findViewWithTag("v10004") != null);
		assertTrue(list.findViewWithTag("c1001") != null && list.findViewWithTag("c1002") != null);

		activity.sendBroadcast(new Intent("smart.trainer.DownloaderBroadcast").putExtra("videoid", 10002).putExtra("progress", 60));
		// A progress broadcast moves the row's seekbar straight to the percentage.
		Util.waitUntil(() -> ((android.widget.SeekBar) list.findViewWithTag("v10002").findViewWithTag("seekbar")).getProgress() == 60);

		// The cancel control is the second child of the row's first child.
		ViewGroup video = list.findViewWithTag("v10004");
		((ViewGroup) video.getChildAt(0)).getChildAt(1).performClick();
		assertEquals("Are you sure you want to cancel downloading this video?", message());
		alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Course 1002 had only 10004, so cancelling that video hides the whole course header.
		Util.waitUntil(() -> list.findViewWithTag("c1002").getVisibility() == View.GONE);
		assertEquals("0", Util.query("select downloaded from video where videoid=10004"));

		ViewGroup course = list.findViewWithTag("c1001");
		((ViewGroup) course.getChildAt(0)).getChildAt(1).performClick();
		assertEquals("Are you sure you want to cancel downloading all videos in this course?", message());
		alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Util.waitUntil(() -> course.getVisibility() == View.GONE);
		assertEquals("0,0,0", Util.query("select downloaded from video where courseid=1001"));
		// Cancelling the course unqueues all three of its videos and adds their ids to the set,
		// which still holds 10004 from the single cancel.
		assertEquals(new HashSet<String>(Arrays.asList("10001", "10002", "10003", "10004")), Util.prefs().getStringSet("cancelled", null));
	}

	/**
	 * ActivityCancel asks as soon as it starts. Yes records the id in "cancelled" and finishes; No
	 * finishes and records nothing.
	 */
	@Test
	public void cancellingFromTheNotificationAsksFirst() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityCancel.class)
				.putExtra("videoid", 10005).putExtra("videoname", "Rugby lesson 2");
		ActivityCancel yes = Robolectric.buildActivity(ActivityCancel.class, intent).setup().get();
		assertEquals("Are you sure you want to cancel downloading 'Rugby lesson 2'?", message());
		alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Util.idle();
		assertTrue(yes.isFinishing());
		assertEquals(new HashSet<String>(Arrays.asList("10005")), Util.prefs().getStringSet("cancelled", null));

		// The same intent is reused with its videoid replaced by 10006; the unchanged set proves
		// No recorded nothing.
		ActivityCancel no = Robolectric.buildActivity(ActivityCancel.class, intent.putExtra("videoid", 10006)).setup().get();
		alert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Util.idle();
		assertTrue(no.isFinishing());
		assertEquals(new HashSet<String>(Arrays.asList("10005")), Util.prefs().getStringSet("cancelled", null));
	}

	@Test
	public void removingDownloadedVideosDeletesTheirFiles() throws Exception {
		Util.syncedUser("1", "1");
		queue("10001", "2013-06-07 09:00:00");
		queue("10002", "2013-06-07 09:00:01");
		runDownloader();
		// The stored video count no longer matches the course's: both screens fetch the videos again and keep their download state.
		Util.exec("update course set children=9 where courseid=1001");
		// Course 1001 now claims nine videos while three are stored, which triggers the refetch
		// described above.
		ActivityVideos downloaded = videos(1001, true);
		ViewGroup list = downloaded.findViewById(R.id.llCoachesOrCoursesOrVideos);
		tile(downloaded, "10003");
		// The refetched tile still reports state 2 for 10001.
		assertTrue(tile(downloaded, "10001").getContentDescription().toString().startsWith("10001,2,"));
		((ViewGroup) list.getChildAt(0)).getChildAt(0).performClick();
		Intent remove = Util.nextStarted();
		assertEquals(ActivityRemoveVideos.class.getName(), remove.getComponent().getClassName());

		// The mismatch is set again before the remove screen opens, so that screen also refetches.
		Util.exec("update course set children=9 where courseid=1001");
		org.robolectric.android.controller.ActivityController<ActivityRemoveVideos> screen = Robolectric.buildActivity(ActivityRemoveVideos.class, remove).setup();
		ActivityRemoveVideos activity = screen.get();
		ViewGroup rows = activity.findViewById(R.id.llCoachesOrCoursesOrVideos);
		Util.waitUntil(() -> rows.findViewWithTag("10003") != null);
		// A video selected before the person leaves is no longer selected when the list is shown again.
		View first = rows.findViewWithTag("10001");
		((View) rows.findViewWithTag("rect10001").getParent()).performClick();
		// Pausing and resuming rebuilds the rows. The wait demands a new view for 10001, and its
		// old selection must not carry over.
		screen.pause().resume();
		Util.waitUntil(() -> rows.findViewWithTag("10001") != null && rows.findViewWithTag("10001") != first && rows.findViewWithTag("10003") != null);
		((View) rows.findViewWithTag("rect10002").getParent()).performClick();
		((ViewGroup) rows.getChildAt(0)).getChildAt(0).performClick();
		// Only 10002 is selected when removal is confirmed, so only its file is deleted and its
		// row reset to 0.
		ShadowDialog.getLatestDialog().findViewById(R.id.lblYes).performClick();
		Util.waitUntil(activity::isFinishing);
		assertFalse(file("10002").exists());
		assertTrue(file("10001").exists());
		assertEquals("2,0", Util.query("select downloaded from video where videoid in (10001,10002) order by videoid"));
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

		// Feeding the remove screen's result back to the list screen makes it show the
		// confirmation message.
		shadowOf(downloaded).receiveResult(remove, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
		Util.waitUntil(() -> alert() != null);
		assertEquals("The selected videos have been removed.", message());
	}

	@Test
	public void playingPastHalfMarksTheVideoWatched() throws Exception {
		String userid = Util.syncedUser("1", "1");
		Util.media("", 0, 0);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityVideo.class).putExtra("videoid", 10002);
		org.robolectric.android.controller.ActivityController<ActivityVideo> controller = Robolectric.buildActivity(ActivityVideo.class, intent).setup();
		VideoView view = controller.get().findViewById(R.id.vvVideo);
		assertEquals(DownloaderService.getOutputPath() + "10002.smart", shadowOf(view).getVideoPath());
		// 61 seconds of a 120-second video is past the halfway point of 60 seconds.
		shadowOf(view).setDuration(120000);
		view.seekTo(61000);
		// Idling the main looper for 200 ms lets the player's scheduled position check run before
		// the pause.
		org.robolectric.shadows.ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
		controller.pause();
		assertEquals("1", Util.query("select watched from video where videoid=10002"));
		// The getvideo reply starts with the success flag 1, the id 10002 and the watched flag 1,
		// so the mark has reached the server too.
		Util.waitUntil(() -> Util.post("action", "getvideo", "videoid", "10002", "userid", userid, "width", "1").startsWith("1\n10002\n1\n"));

		// With "embedded" set, the player does not play locally; it hands the featured video's URL
		// string to ACTION_VIEW.
		Intent featured = new Intent(RuntimeEnvironment.getApplication(), ActivityVideo.class).putExtra("embedded", true);
		Robolectric.buildActivity(ActivityVideo.class, featured).setup();
		Intent view2 = Util.nextStarted();
		assertEquals(Intent.ACTION_VIEW, view2.getAction());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_featured_video), view2.getDataString());
	}

	@Test
	public void theFeaturedVideoOpensOnlyOnline() throws Exception {
		Util.syncedUser("1", "1");
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		main.findViewById(R.id.imgFeaturedVideo).performClick();
		Intent intent = Util.nextStarted();
		assertTrue(intent.getBooleanExtra("embedded", false));
		Util.prefs().edit().putBoolean("online", false).commit();
		// Offline, the same tap shows the offline message instead of starting the player.
		main.findViewById(R.id.imgFeaturedVideo).performClick();
		assertEquals(main.getString(R.string.offlineMode), message());
	}
}
