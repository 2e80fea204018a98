/*
 * Shows one coach's courses as image cards. Each card has a download button and a video-list
 * button, and both follow download progress. On each resume a background worker loads the courses
 * in one of two ways. If the stored course count matches the coach's children count, it reads them
 * from the local SQLite tables. Otherwise it asks the server for the course ids and then fetches,
 * stores and shows each course. Workers build views but post every attach and removal to the UI
 * thread through runOnUiThread, so those changes apply in the order they were issued.
 */
package smart.trainer;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import smart.trainer.cache.BitmapLruCache;
import smart.trainer.cache.DiskLruImageCache;
import smart.trainer.cache.ImageFetcher;

public class ActivityCourses extends ActivityParent {

	/**
	 * Subdirectory name handed to the DiskLruImageCache built in onCreate.
	 */
	private static final String DISK_CACHE_SUBDIR = "courses";

	public static final String EXTRA_IMAGE = "extra_image";

	/**
	 * Read from shared preferences in onCreate and sent as the userid field when a course's videos
	 * are first fetched for download.
	 */
	String userid;

	/**
	 * Set once a load has posted the offline dialog, so the local pass shows it at most once
	 * however many courses lack an image. It is reset at the start of that pass.
	 */
	boolean messagedisplayed;
	Context context;
	LinearLayout llCourses, llProcessing;
	ScrollView svCourses;
	ImageView imgLoading;
	TextView lblProcessing;
	/**
	 * Shorter side of the display in pixels, set by getDimensions. Placeholders are 0.8 × and 0.6
	 * × this value, and 0.8 × it is sent to the server as the requested image width.
	 */
	int shortest;
	/**
	 * Coach whose courses are listed, from the "coachid" intent extra, or 0 when the extra is
	 * absent. Every course query and course-list request filters on it.
	 */
	int coachid;
	private DiskLruImageCache mDiskLruimageCache;
	private ImageFetcher mImageFetcher;
	private static final String COACH_IMAGE_CACHE_DIR = "coachimages";
	/**
	 * Size cap for the disk image cache: 1024 × 1024 × 10 = 10,485,760 bytes.
	 */
	private static final int DISK_CACHE_SIZE = 1024 * 1024 * 10;
	/**
	 * Cleared in onDestroy. The server-path loops in getCourses test it before each course.
	 */
	boolean isActivityAlive = true;
	// The worker of the latest getCourses; an earlier one, still loading, stops adding rows.
	volatile Thread coursesthread;
	/**
	 * Guards the handshake in which a worker, inside displayRectangle, waits until the UI thread
	 * has attached its placeholder.
	 */
	ReentrantLock lock = new ReentrantLock();
	Condition condition = lock.newCondition();
	NotificationManager notificationManager;
	private String cimage = "";

	private String mImageUrl;
	private final String TAG = "^^^ get_Courses ^^^";
	private BitmapLruCache mMemoryCache = new BitmapLruCache();
	private final Object mDiskCacheLock = new Object();
	private boolean mDiskCacheStarting = true;
	private Bitmap.CompressFormat mCompressFormat = Bitmap.CompressFormat.PNG;
	private int mCompressQuality = 70;

	/**
	 * Binds the layout shared by the list and processing panels, reads the intent extras and
	 * measures the screen. The actual loading waits for onResume. The title is upper-cased with
	 * Locale.US, so it does not change with the device language.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coaches_or_courses_or_videos);
		setTitle(getIntent().getStringExtra("coachname").toUpperCase(Locale.US) + " COURSES");
		svCourses = (ScrollView) findViewById(R.id.svCoachesOrCoursesOrVideos);
		lblProcessing = (TextView) findViewById(R.id.lblProcessing);
		llCourses = (LinearLayout) findViewById(R.id.llCoachesOrCoursesOrVideos);
		llProcessing = (LinearLayout) findViewById(R.id.llProcessing);
		imgLoading = (ImageView) findViewById(R.id.imgLoading);
		coachid = getIntent().getIntExtra("coachid", 0);
		context = this;
		getDimensions();
		getActionBar().setDisplayHomeAsUpEnabled(true);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		userid = getSharedPreferences("smarttrainer", MODE_PRIVATE).getString("userid", "");
		mDiskLruimageCache = new DiskLruImageCache(context, DISK_CACHE_SUBDIR,
				DISK_CACHE_SIZE, mCompressFormat, mCompressQuality);
		// downloadedOnly picks the colour scheme: a white background with black text, or the dark
		// 0xFF313131 background with white text. The loading logo drawable is chosen to match.
		boolean downloadedOnly = getIntent().getBooleanExtra("downloadedOnly", false);

		if (downloadedOnly) {
			svCourses.setBackgroundColor(Color.WHITE);
			lblProcessing.setTextColor(ColorStateList.valueOf(Color.BLACK));
		} else {
			svCourses.setBackgroundColor(0xFF313131);
			lblProcessing.setTextColor(ColorStateList.valueOf(Color.WHITE));
		}

		imgLoading.setBackgroundResource(downloadedOnly ? R.drawable.smarttrainer_logo_load : R.drawable.smarttrainer_logo_load_white);

	}

	/**
	 * Every resume reloads the list from scratch. The new worker replaces coursesthread, which
	 * stops any earlier worker from adding more rows.
	 */
	protected void onResume() {
		super.onResume();
		getCourses();

	}

	/**
	 * Clearing on pause means onResume rebuilds the list instead of showing stale cards. The
	 * removal is posted, so it runs after any attaches already queued.
	 */
	protected void onPause() {
		super.onPause();
		removeViews(llCourses);
	}

	/**
	 * Every menu item closes the screen, including the up arrow enabled in onCreate.
	 */
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		super.onOptionsItemSelected(menuItem);
		finish();
		return true;
	}

	protected void onDestroy() {
		super.onDestroy();
		isActivityAlive = false;
	}

	/**
	 * which selects the visible panel: 1 shows the course list, 2 shows the processing panel, any
	 * other non-zero value hides both, and 0 leaves visibility unchanged. A non-null, non-empty
	 * message is also shown in an OK dialog. Everything runs on the UI thread, so workers may call
	 * this.
	 */
	private void showLinearLayout(final int which, final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (which != 0) {
					llCourses.setVisibility(View.GONE);
					llProcessing.setVisibility(View.GONE);
				}

				switch (which) {
				case 1:
					llCourses.setVisibility(View.VISIBLE);
					break;
				case 2:
					llProcessing.setVisibility(View.VISIBLE);
					break;
				}
				if (message != null && !message.equals("")) {
					AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle("SmartTrainer").setMessage(message)
							.setNegativeButton("OK", null);
					AlertDialog alertdialog = builder.create();
					alertdialog.show();
				}
			}
		});
	}

	/**
	 * Example: a 720 × 1280 display gives shortest 720. Placeholders are then 576 × 432, and
	 * requests send the width "576.0", because String.valueOf on a double keeps the decimal.
	 */
	private void getDimensions() {
		WindowManager windowmanager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Rect rectangle = new Rect();
		windowmanager.getDefaultDisplay().getRectSize(rectangle);

		int width = rectangle.width();
		int height = rectangle.height();

		shortest = width < height ? width : height;
	}

	/**
	 * Fetches one course image into the courseimage blob of that course row. It is called from the
	 * getCourses worker, which then reads the row back to see whether the image arrived. Network
	 * and database calls here block the calling thread.
	 */
	private void getcourseimage(int courseid) {
		UrlEncodedFormEntity urlencodedformentity = null;
		SQLiteDatabase writer = null;
		DatabaseOpenHelper writerhelper = null;
		try {
			writerhelper = new DatabaseOpenHelper(context);
			writer = writerhelper.getWritableDatabase();

			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(getResources().getString(R.string.app_androidapi));
			ArrayList<NameValuePair> namevaluepairs = new ArrayList<NameValuePair>();
			namevaluepairs.add(new BasicNameValuePair("action", "getcourseimage"));
			namevaluepairs.add(new BasicNameValuePair("courseid", String.valueOf(courseid)));
			namevaluepairs.add(new BasicNameValuePair("width", String.valueOf(shortest * 0.8)));
			urlencodedformentity = new UrlEncodedFormEntity(namevaluepairs);
			httppost.setEntity(urlencodedformentity);
			HttpResponse httpresponse = httpclient.execute(httppost);
			String response = EntityUtils.toString(httpresponse.getEntity());

			// A reply starting with "1" counts as success: the first 24 characters are skipped and
			// the rest is Base64-decoded. Any other reply, or any exception such as an empty reply
			// failing substring, shows the connection dialog and leaves the row unchanged.
			if (response.substring(0, 1).equals("1")) {
				response = response.substring(24);
				byte[] decodedString = Base64.decode(response, Base64.DEFAULT);
				ContentValues values = new ContentValues();
				values.put("courseimage", decodedString);

				writer.update("course", values, "courseid=?", new String[] { String.valueOf(courseid) });
			} else {
				showLinearLayout(1, "There was an error connecting to the server.");
			}
			if (urlencodedformentity != null) {
				urlencodedformentity.consumeContent();
			}
		} catch (Exception e) {
			showLinearLayout(1, "There was an error connecting to the server.");
		} finally {
			// The database and helper are closed whether or not the request succeeded.
			if (writer != null) {
				writer.close();
			}
			if (writerhelper != null) {
				writerhelper.close();
			}

		}
	}

	/**
	 * Runs the whole load on a new background thread so network and database work stay off the UI
	 * thread. The case analysis starts at the count comparison further down.
	 */
	private void getCourses() {
		Log.d("^^^ get_Courses ^^^", "inside get coaches");

		Thread thread = new Thread(new Runnable() {
			public void run() {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				// The clear and the switch to the processing panel are posted before any of this
				// worker's additions, so the UI thread applies them first.
				removeViews(llCourses);
				showLinearLayout(2, null);
				DatabaseOpenHelper writerhelper = null;
				SQLiteDatabase writer = null;
				Cursor cursor = null, consistencycursor = null;
				try {
					writerhelper = new DatabaseOpenHelper(context);
					// This one read handle serves the coach query, the course query and the image
					// re-read after getcourseimage. It is closed only in the finally block.
					writer = writerhelper.getReadableDatabase();
					consistencycursor = writer.query("coach", new String[] { "children" }, "coachid=?",
							new String[] { String.valueOf(coachid) }, null, null, null);
					// The coach's children column holds its expected course count as text. With no
					// coach row or a null value the count stays 0, which forces the server path. A
					// non-numeric value throws, and the outer catch shows the error text.
					int ichildrencount = 0;
					if (consistencycursor.getCount() != 0
							&& consistencycursor.moveToFirst()) {
						String schildrencount = consistencycursor.getString(0);
						ichildrencount = schildrencount == null ? 0
								: Integer.parseInt(schildrencount);
					}
					// Rows sort by comingsoon first, so courses flagged 0 come before those
					// flagged 1. They then sort by upper-cased name with every "THE " removed:
					// "The Core" sorts as "CORE" and "Into the Wild" as "INTO WILD".
					cursor = writer
							.query("course", new String[] { "courseid",
									"replace(upper(coursename), 'THE ', '') as newcoursename",
									"courseimage", "children","comingsoon" }, "coachid=?",
									new String[] { String.valueOf(coachid) }, null, null,
									"comingsoon, newcoursename");

					// Local rows are used only when there is at least one row, the children count
					// is non-zero, and the two are equal. For example, children "3" with 3 rows
					// reads locally, but 2 rows falls back to the server.
					int cursorcount = cursor.getCount();
					if (cursorcount != 0 && ichildrencount != 0
							&& cursorcount == ichildrencount) {
						// A 20 × 20 spacer and the heading open the list. The label is posted into
						// the heading before the heading is posted into the list, and the UI
						// thread keeps that order.
						LinearLayout llBumper = new LinearLayout(context);
						llBumper.setLayoutParams(new ActionBar.LayoutParams(20,
								20));

						LinearLayout llHeading = new LinearLayout(context);
						llHeading.setLayoutParams(new ActionBar.LayoutParams(
								ActionBar.LayoutParams.WRAP_CONTENT,
								ActionBar.LayoutParams.WRAP_CONTENT));
						llHeading.setBackgroundResource(R.drawable.heading_dark);
						TextView lblHeading = new TextView(context);
						lblHeading.setLayoutParams(new ActionBar.LayoutParams(
								ActionBar.LayoutParams.WRAP_CONTENT,
								ActionBar.LayoutParams.WRAP_CONTENT));
						llHeading.setPadding(25, 20, 25, 20);
						lblHeading.setText("Browse & Download Available Courses:");
						lblHeading.setTextColor(Color.WHITE);
						addView(llCourses, llBumper);
						addView(llHeading, lblHeading);
						addView(llCourses, llHeading);

						showLinearLayout(1, null);
						// First pass: one placeholder per course, with separators between them.
						// Each displayRectangle blocks until its placeholder is attached, so the
						// second pass can find it by tag.
						for (int i = 0; i < cursorcount && coursesthread == Thread.currentThread(); i++) {
							boolean moved = i == 0 ? cursor.moveToFirst()
									: cursor.moveToNext();
							if (moved) {
								displayRectangle(String.valueOf(cursor.getInt(0)));
								if (i != cursorcount - 1) {
									displaySeparator();
								}
							}

						}

						messagedisplayed = false;
						// Second pass: works out each course's state and swaps its placeholder for
						// the real card. Like the first pass, it stops once a newer getCourses has
						// replaced coursesthread.
						for (int i = 0; i < cursorcount && coursesthread == Thread.currentThread(); i++) {
							boolean moved = i == 0 ? cursor.moveToFirst()
									: cursor.moveToNext();
							if (moved) {

								int c_courseid = cursor.getInt(0);
								String c_coursename = cursor.getString(1);
								boolean goahead = true;
								byte[] blob = cursor.getBlob(2);
								String c_courseimage = "";
								int c_coursechildren = cursor.getInt(3);
								int c_comingsoon = cursor.getInt(4);

								Log.d("--ActivityCourses--",
										"Comming soon int :"
												+ cursor.getInt(4));
								boolean watched, downloadable;

								// Each course opens and closes its own helper and connection just
								// for its video rows.
								DatabaseOpenHelper videoreaderhelper = new DatabaseOpenHelper(
										context);
								SQLiteDatabase videoreader = videoreaderhelper
										.getReadableDatabase();

								Cursor videocursor = videoreader.query(
										"video", new String[] { "downloaded",
												"watched" }, "courseid=?",
										new String[] { String.valueOf(cursor
												.getInt(0)) }, null, null, null);
								downloadable = false;
								boolean downloading = false;
								boolean c_downloaded = true;
								watched = true;
								// Combines the course's video rows. downloading becomes true if
								// any video has downloaded 1, c_downloaded stays true only if
								// every video has downloaded 2 or more, and watched stays true
								// only if every video has watched 1. For example, states 2 and 1
								// give status 1. A course with no video rows is not downloadable,
								// not downloaded and not watched.
								if (videocursor.getCount() != 0) {
									downloadable = true;
									int videocursorlength = videocursor.getCount();
									for (int j = 0; j < videocursorlength; j++) {
										if (j == 0) {
											videocursor.moveToFirst();
										} else {
											videocursor.moveToNext();
										}
										downloading = downloading || videocursor.getInt(0) == 1;
										c_downloaded = c_downloaded && videocursor.getInt(0) >= 2;
										watched = watched ? videocursor
												.getInt(1) == 1 : watched;
									}

								} else {
									c_downloaded = false;
									watched = false;
								}
								videocursor.close();
								videoreader.close();
								videoreaderhelper.close();

								// A stored image is re-encoded to Base64 because displayCourse
								// takes text. Without one, online mode fetches it now. Offline,
								// the course is skipped and the offline dialog is posted, at most
								// once per pass.
								if (blob != null) {
									c_courseimage = Base64.encodeToString(cursor.getBlob(2), Base64.DEFAULT);
								} else if (isOnlineMode()) {
									getcourseimage(c_courseid);
									Cursor imagecursor = writer
											.query("course",
													new String[] { "courseimage" },
													"courseid=?",
													new String[] { String
															.valueOf(c_courseid) },
													null, null, null);

									// A failed fetch leaves no image; that course is not drawn.
									if (imagecursor.moveToFirst() && imagecursor.getBlob(0) != null) {
										c_courseimage = Base64.encodeToString(imagecursor
												.getBlob(0), Base64.DEFAULT);
									} else {
										goahead = false;
									}
									if (imagecursor != null) {
										imagecursor.close();
									}
								} else {
									goahead = false;
									if(!messagedisplayed)
									{
								
									runOnUiThread(new Runnable() {
										public void run() {
											showOfflineMessage();
										}
									});
									messagedisplayed = true;
									
									}
								}
								
								if(goahead)
								{
								try{
								Log.e("--ActivityCourses--","comingsoon value:::::::" + c_comingsoon);
								// Status is 2 when fully downloaded, otherwise 1 if any video is
								// downloading, otherwise 0. An OutOfMemoryError while building the
								// card skips only that course, and its spinner placeholder stays
								// in the list.
								displayCourse(String.valueOf(c_courseid),
										c_downloaded ? 2 : downloading ? 1 : 0,
												watched ? 1 : 0, c_coursename,
												c_courseimage, c_coursechildren,
												
											c_comingsoon==1, downloadable);
								}
								catch (OutOfMemoryError e) {
									Log.e("Out of Memory", "out of mem activity coaches diplay coach");
								}
								}
								
							}
						}

					} else {
						// Server path: fetch the ids, add placeholders, then make one request per
						// course, which stores the course and shows its card. Offline without
						// complete local data, only the offline message is shown.
						if (isOnlineMode()) {
							int[] courselist = getcourselist(coachid);
							showLinearLayout(1, null);
							// A failed list request has shown its message and lists no courses.
							int courselistlength = courselist == null ? 0 : courselist.length;
							// isActivityAlive stops both loops once onDestroy has run, and a newer
							// worker stops them too.
							for (int i = 0; i < courselistlength
									&& isActivityAlive && coursesthread == Thread.currentThread(); i++) {
								displayRectangle(String
										.valueOf(courselist[i]));
								if (i != courselistlength - 1) {
									displaySeparator();
								}
							}

							for (int i = 0; i < courselistlength
									&& isActivityAlive && coursesthread == Thread.currentThread(); i++) {
								getCourse(coachid, courselist[i]);
							}
						} else {
							showOfflineMessage();
						}
					}
				} catch (Exception e) {
					// Any exception ends the load and shows its text in a dialog. which 0 leaves
					// the panels as they were.
					showLinearLayout(0, e.toString());
				} finally {
					if (consistencycursor != null) {
						consistencycursor.close();
					}
					if (cursor != null) {
						cursor.close();
					}
					if (writer != null) {
						writer.close();
					}
					if (writerhelper != null) {
						writerhelper.close();
					}
				}
			}
		});
		// Assigned before start, so the new worker's loop checks pass from its first iteration
		// while any earlier worker's checks fail.
		coursesthread = thread;
		thread.start();
	}

	/**
	 * Builds a white-bordered dark box, 0.8 × 0.6 × shortest, holding a spinner and tagged "rect"
	 * plus the course id; displayCourse later empties and fills it. An interrupted wait throws
	 * InterruptedException, which ends the load through getCourses' catch.
	 */
	private void displayRectangle(String courseid) throws InterruptedException {
		LinearLayout llBorder = new LinearLayout(context);
		llBorder.setBackgroundColor(Color.WHITE);
		LinearLayout.LayoutParams lpBorder = new LinearLayout.LayoutParams(
				ActionBar.LayoutParams.WRAP_CONTENT,
				ActionBar.LayoutParams.WRAP_CONTENT);
		lpBorder.setMargins(0, 10, 0, 10);
		llBorder.setLayoutParams(lpBorder);
		llBorder.setTag("rect" + courseid);

		LinearLayout llCenter = new LinearLayout(context);
		llCenter.setBackgroundColor(0xFF313131);
		llCenter.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams lpCenter = new LinearLayout.LayoutParams(
				(int) (shortest * 0.8), (int) (shortest * 0.6));
		lpCenter.setMargins(1, 1, 1, 1);
		llCenter.setLayoutParams(lpCenter);

		ProgressBar pbLoading = new ProgressBar(context);
		// The inner views are posted before the border itself is attached, so they are already in
		// place when the waiting worker resumes.
		addView(llCenter, pbLoading);
		addView(llBorder, llCenter);
		// Holds the lock while posting so the signal cannot arrive before the wait, then waits
		// until the placeholder has been added on the UI thread, where displayCourse finds it.
		lock.lock();
		try {
			addViewAndSignalAll(llCourses, llBorder);
			condition.await();
		} finally {
			lock.unlock();
		}
	}

	private void displaySeparator() {
		ImageView imgSeparator = new ImageView(context);
		imgSeparator.setImageResource(R.drawable.separator);
		addView(llCourses, imgSeparator);
	}

	/**
	 * Builds a course card and places it in the placeholder tagged "rect" plus courseid. It may
	 * run on a worker thread because every attach is posted. downloaded is 0 for none, 1 for
	 * queued or downloading, and 2 for all downloaded. watched is 1 when every video has been
	 * watched.
	 */
	private void displayCourse(String courseid, final int downloaded,
			int watched, String coursename, String courseimage, int children,  boolean comingsoon,
			boolean downloadable) {

		Log.d("__activity courses__", "Comming soon"+comingsoon);
		LinearLayout llContainer = new LinearLayout(context);
		// The bare courseid tag lets receiveDownloaderData find this container and take its first
		// child, llCourse. llCourse's descendants carry the tags that updateProgress looks up.
		llContainer.setTag(courseid);
		llContainer
				.setLayoutParams(new ActionBar.LayoutParams(
						ActionBar.LayoutParams.WRAP_CONTENT,
						ActionBar.LayoutParams.WRAP_CONTENT));
		final LinearLayout llCourse = new LinearLayout(context);
		llCourse.setOrientation(LinearLayout.VERTICAL);
		llCourse.setLayoutParams(new ActionBar.LayoutParams(
				ActionBar.LayoutParams.WRAP_CONTENT,
				ActionBar.LayoutParams.WRAP_CONTENT));
		// The "id,name" description is read back by getvideos and listVideos when the card or a
		// finished-download icon is tapped.
		llCourse.setContentDescription(String.valueOf(courseid) + "," + coursename);
		if(!comingsoon)
			llCourse.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					getvideos((String) view.getContentDescription());
				}
			});
		else
			llCourse.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					showComingSoon();
				}
			});
			
		FrameLayout flCourse = new FrameLayout(context);
		// The Base64 text decodes back to image bytes. The coming-soon branch below draws from
		// this bitmap.
		byte[] decodedString = Base64.decode(courseimage, Base64.DEFAULT);
		Bitmap bitmapOriginal  = BitmapFactory.decodeByteArray(decodedString, 0,
				decodedString.length);
		ImageView imgCourse = new ImageView(context);
		imgCourse.setLayoutParams(new ActionBar.LayoutParams(
				ActionBar.LayoutParams.WRAP_CONTENT,
				ActionBar.LayoutParams.WRAP_CONTENT));

		if(comingsoon)
		 {
			// Drawing through a ColorMatrix with saturation 0 gives a same-sized grey copy, used
			// only for coming-soon cards.
			Bitmap bitmapGrayscale = Bitmap.createBitmap(bitmapOriginal.getWidth(), bitmapOriginal.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmapGrayscale);
			Paint paint = new Paint();
			ColorMatrix matrix = new ColorMatrix();
			matrix.setSaturation(0);
			ColorMatrixColorFilter colorMatrixFilter = new ColorMatrixColorFilter(matrix);
			paint.setColorFilter(colorMatrixFilter);
			canvas.drawBitmap(bitmapOriginal, 0, 0, paint);
			imgCourse.setImageBitmap(bitmapGrayscale);
		}
		else
		{
			imgCourse.setImageBitmap(bitmapOriginal);
		}
	
		// The "coming soon..." label is built for every card but added over the image only when
		// comingsoon. The FrameLayout stacks it on top of the picture.
		LinearLayout llComingSoon = new LinearLayout(context);
		llComingSoon.setGravity(Gravity.CENTER);
		TextView lblComingSoon = new TextView(context);
		lblComingSoon.setTextSize(18);
		lblComingSoon.setTypeface(null, Typeface.BOLD);
		lblComingSoon.setBackgroundResource(R.drawable.coming_soon_background);
		lblComingSoon.setTextColor(Color.WHITE);
		lblComingSoon.setText("coming soon...");
		final LinearLayout llOptions = new LinearLayout(context);
		llOptions.setLayoutParams(new LinearLayout.LayoutParams(
				ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.WRAP_CONTENT));
		llOptions.setOrientation(LinearLayout.HORIZONTAL);
		// The two option cells each have weight 1, so they split the row width evenly. Their tags
		// let updateProgress find them.
		final LinearLayout llOption1 = new LinearLayout(context);
		llOption1.setLayoutParams(new LinearLayout.LayoutParams(
				ActionBar.LayoutParams.WRAP_CONTENT,
				ActionBar.LayoutParams.MATCH_PARENT, 1));
		llOption1.setOrientation(LinearLayout.VERTICAL);
		llOption1.setTag("llOption1");
		llOption1.setGravity(Gravity.CENTER);
		LinearLayout llOption2 = new LinearLayout(context);
		llOption2.setBackgroundColor(downloadable ? 0xFF86BE70 : 0xFFD6D6D6);
		llOption2.setLayoutParams(new LinearLayout.LayoutParams(
				ActionBar.LayoutParams.WRAP_CONTENT,
				ActionBar.LayoutParams.WRAP_CONTENT, 1));
		llOption2.setTag("llOption2");
		llOption2.setGravity(Gravity.CENTER);
		ImageView imgOption1 = new ImageView(context);
		imgOption1.setPadding(0, 25, 0, 25);
		imgOption1.setTag("image");
		// The "courseid,downloaded" description is passed to getvideosfordownload, which uses only
		// the part before the comma.
		imgOption1.setContentDescription(String.valueOf(courseid) + ","
				+ String.valueOf(downloaded));
		// The range 0 to 100 matches the percentages in progress broadcasts. The bar is disabled,
		// so it only displays progress.
		final SeekBar seekbar = new SeekBar(context);
		seekbar.setMax(100);
		seekbar.setProgress(0);
		seekbar.setTag("bar");
		seekbar.setEnabled(false);
		seekbar.setVisibility(View.GONE);
		seekbar.setProgressDrawable(getResources().getDrawable(
				R.drawable.seekbar));
		seekbar.setThumb(getResources().getDrawable(R.drawable.spaceball));
		seekbar.setPadding(20, 40, 20, 40);
		ImageView imgOption2 = new ImageView(context);
		imgOption2.setPadding(0, 25, 0, 25);
		imgOption2.setImageResource(downloadable ? R.drawable.listview
				: R.drawable.listview_grey);
		final TextView lblDownloading = new TextView(context);
		lblDownloading.setLayoutParams(new LinearLayout.LayoutParams(
				ActionBar.LayoutParams.WRAP_CONTENT,
				ActionBar.LayoutParams.WRAP_CONTENT));
		lblDownloading.setText("Downloading...");
		lblDownloading.setTag("text");
		lblDownloading.setVisibility(View.GONE);
		
		// Tapping the "Downloading..." label opens the downloads screen, except on coming-soon
		// cards.
		if(!comingsoon)
		lblDownloading.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent(context, ActivityDownloads.class);
				startActivity(intent);
			}
		});
		ProgressBar pbInitiating = new ProgressBar(context);

		pbInitiating.setVisibility(View.GONE);
		pbInitiating.setTag("initiating");
		
		// Status 0 gives a grey download button that starts a download when online. Status 1 shows
		// the queued icon, which opens the downloads screen. Status 2 sets a green list icon but
		// hides the whole download cell.
		switch (downloaded) {
		case 0:
			imgOption1.setImageResource(R.drawable.download);
			llOption1.setBackgroundColor(0xFFD6D6D6);
			imgOption1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					if (isOnlineMode()) {
						getvideosfordownload(llCourse, (String) view
								.getContentDescription());
					} else {
						showOfflineMessage();
					}
				}
			});
			break;
		case 1:
			imgOption1.setImageResource(R.drawable.queued);
			imgOption1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					Intent intent = new Intent(context, ActivityDownloads.class);
					startActivity(intent);
				}
			});
			llOption1.setBackgroundColor(0xFFD6D6D6);
			break;
		case 2:
			imgOption1.setImageResource(R.drawable.listview);
			llOption1.setBackgroundColor(0xFF86BE70);
			llOption1.setVisibility(View.GONE);
			break;
		}

		// These colours overwrite those set from downloadable. Unwatched cards get a green list
		// icon, or grey if coming soon, and watched cards get the complete icon on a brighter
		// green.
		switch (watched) {
		case 0:
			if(!comingsoon)
			{
				imgOption2.setImageResource(R.drawable.listview);
				llOption2.setBackgroundColor(0xFF86BE70);
			}
			else{
				imgOption2.setImageResource(R.drawable.listview_grey);
				llOption2.setBackgroundColor(0xFFD6D6D6);
		
			}
			
			break;
		case 1:
			imgOption2.setImageResource(R.drawable.complete);
			llOption2.setBackgroundColor(0xFF59B436);
			break;
		}

		addView(llOption1, imgOption1);
		addView(llOption1, seekbar);
		addView(llOption1, lblDownloading);
		addView(llOption1, pbInitiating);
		addView(llOption2, imgOption2);
		// A card that is not downloadable hides the download cell whatever its status. This
		// applies to every card built by the server path, which passes false.
		if (!downloadable) {
			llOption1.setVisibility(View.GONE);
		}
		
		addView(llOptions, llOption1);
		addView(llOptions, llOption2);
		addView(llComingSoon, lblComingSoon);
		addView(flCourse, imgCourse);
		if(comingsoon)
			addView(flCourse, llComingSoon);
		
		addView(llCourse, flCourse);
		addView(llCourse, llOptions);
		addView(llContainer, llCourse);
		// If no placeholder has this tag, the card is built but never attached. Otherwise the
		// clear and the add are both posted, so the spinner is removed before the card goes in.
		LinearLayout llBorder = (LinearLayout) llCourses
				.findViewWithTag("rect" + courseid);
		if (llBorder != null) {
			removeViews(llBorder);
			addView(llBorder, llContainer);
		}
	}

	/**
	 * Requests the coach's course ids. A reply starting with "1" is split after its first two
	 * characters into one id per line; for example, "1\n4\n9" gives {4, 9}. Any other reply or any
	 * exception, including a non-numeric line, shows the connection dialog and returns null.
	 */
	private int[] getcourselist(int coachid) {
		HttpClient httpclient;
		HttpPost httppost;
		ArrayList<NameValuePair> namevaluepairs;
		UrlEncodedFormEntity urlencodedformentity = null;
		HttpResponse httpresponse;
		String response;
		int[] courseids = null;
		try {
			httpclient = new DefaultHttpClient();
			httppost = new HttpPost(getResources().getString(
					R.string.app_androidapi));
			namevaluepairs = new ArrayList<NameValuePair>();
			namevaluepairs.add(new BasicNameValuePair("action", "getcourseids"));
			namevaluepairs.add(new BasicNameValuePair("coachid", String
					.valueOf(coachid)));
			urlencodedformentity = new UrlEncodedFormEntity(namevaluepairs);
			httppost.setEntity(urlencodedformentity);
			httpresponse = httpclient.execute(httppost);
			response = EntityUtils.toString(httpresponse.getEntity());
			if (response.substring(0, 1).equals("1")) {
				response = response.substring(2);
				String[] courses = response.split("\n");

				int courseslength = courses.length;
				courseids = new int[courseslength];
				for (int i = 0; i < courseslength; i++) {
					courseids[i] = Integer.parseInt(courses[i]);
				}
			} else {

				showLinearLayout(1,
						"There was an error connecting to the server.");
			}
			if (urlencodedformentity != null) {
				urlencodedformentity.consumeContent();
			}
		} catch (Exception e) {

			showLinearLayout(1, "There was an error connecting to the server.");
		}
		return courseids;
	}

	private void getCourse(int coachid, int courseid) {

		HttpClient httpclient;
		HttpPost httppost;
		ArrayList<NameValuePair> namevaluepairs;
		UrlEncodedFormEntity urlencodedformentity = null;
		HttpResponse httpresponse;
		String response;
		SQLiteDatabase writer = null;
		DatabaseOpenHelper writerhelper = null;
		try {
			writerhelper = new DatabaseOpenHelper(context);
			writer = writerhelper.getWritableDatabase();
			httpclient = new DefaultHttpClient();
			httppost = new HttpPost(getResources().getString(
					R.string.app_androidapi));
			namevaluepairs = new ArrayList<NameValuePair>();
			namevaluepairs.add(new BasicNameValuePair("action", "getcourse"));
			Log.d("--Activity Courses--", "Action: getcoourse");
			namevaluepairs.add(new BasicNameValuePair("courseid", String
					.valueOf(courseid)));
			Log.d("--Activity Courses--", "courseid :"+String.valueOf(courseid));
			
			namevaluepairs.add(new BasicNameValuePair("width", String
					.valueOf(shortest * 0.8)));
			Log.d("--Activity Courses--", "width : "+String.valueOf(shortest * 0.8));
			
			urlencodedformentity = new UrlEncodedFormEntity(namevaluepairs);
			httppost.setEntity(urlencodedformentity);
			httpresponse = httpclient.execute(httppost);
			response = EntityUtils.toString(httpresponse.getEntity());
			if (response.substring(0, 1).equals("1")) {
				response = response.substring(2);
				String[] course = response.split("\n");
				String coursename = course[1], coursecomingsoon="1";
				
				
				// The stored comingsoon becomes "1" when the flag line is empty or "0", and "0"
				// for any other value. For example, a server "1" stores "0" and gives a clickable
				// card.
				if(!course[2].isEmpty())
				{
				if(course[2].equals("0"))
					coursecomingsoon = "1";
				else
					coursecomingsoon = "0";
				}
				
				
				// The Base64 text after a fixed 22-character prefix is passed to displayCourse as
				// text and stored in the database as decoded bytes.
				String courseimage = course[3].substring(22);
				byte[] decodedString = Base64.decode(courseimage,
						Base64.DEFAULT);
				ContentValues values = new ContentValues();
				values.put("courseid", String.valueOf(courseid));
				values.put("coachid", coachid);
				values.put("coursename", coursename);
				values.put("courseimage", decodedString);
				values.put("comingsoon", coursecomingsoon);
				
				// Deleting and then inserting creates the row if it is missing and replaces it if
				// it exists, so repeated loads never duplicate a course.
				writer.delete("course", "courseid=?",
						new String[] { String.valueOf(courseid) });
				writer.insert("course", null, values);
				
				Log.e("--Activity Courses--", "comingsoon value : "+coursecomingsoon);
				// Server-path cards start with status 0, unwatched and not downloadable, so the
				// download cell is hidden.
				displayCourse(String.valueOf(courseid), 0, 0, coursename,
						courseimage, 0,  coursecomingsoon.equals("1"), false);
			} else {

				showLinearLayout(1,
						"There was an error connecting to the server.");
			}
			if (urlencodedformentity != null) {
				urlencodedformentity.consumeContent();
			}
		} catch (Exception e) {

			showLinearLayout(1, "There was an error connecting to the server.");
		} finally {
			if (writer != null) {
				writer.close();
			}
			if (writerhelper != null) {
				writerhelper.close();
			}
		}
	}
	
	
	
	/**
	 * Dialog shown when a coming-soon card is tapped. It is posted to the UI thread so any thread
	 * may call it.
	 */
	private void showComingSoon() {
		runOnUiThread(new Runnable() {
			public void run() {
			
				AlertDialog.Builder builder = new AlertDialog.Builder(context)
						.setTitle("SmartTrainer").setMessage("Coming Soon!")
						.setNegativeButton("OK", null);
				AlertDialog alertdialog = builder.create();
				alertdialog.show();
			}
		});
	}

	/**
	 * Hides the processing panel and asks for confirmation, with the size shown to two decimals;
	 * for example, 3.256 becomes "3.26MB". OK runs downloadcourse on the UI thread, and Cancel
	 * leaves every video untouched.
	 */
	private void promptDownload(final LinearLayout view, final String course,
			final String[] videos, final float size) {
		showLinearLayout(1, null);
		runOnUiThread(new Runnable() {
			public void run() {

				AlertDialog.Builder builder = new AlertDialog.Builder(context)
						.setTitle("SmartTrainer").setMessage("This course is "

								+ String.format("%.02f", size) + "MB in size. "

								+ "Are you sure you want to download it?")
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
								downloadcourse(view, course, videos, size);
							}
						}).setNegativeButton("Cancel", null);

				AlertDialog alertdialog = builder.create();

				alertdialog.show();
			}
		});
	}

	/**
	 * On a worker, makes sure the course's video rows exist and then asks the server for every
	 * video id and size. It drops ids already marked locally and prompts with the remaining total.
	 * Only the id before the comma in course is used here; the whole string is passed on
	 * unchanged.
	 */
	private void getvideosfordownload(final LinearLayout view,
			final String course) {
		showLinearLayout(2, null);
		final int courseid = Integer.parseInt(course.split(",")[0]);
		Thread thread = new Thread(new Runnable() {

			public void run() {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				DatabaseOpenHelper readerhelper = new DatabaseOpenHelper(context), writerhelper = new DatabaseOpenHelper(
						context);
				SQLiteDatabase reader = readerhelper.getReadableDatabase(), writer = writerhelper
						.getWritableDatabase();

				Cursor cursor = reader.query("video", new String[] {
						"videoid", "downloaded", "watched" }, "courseid=?",
						new String[] { String.valueOf(courseid) }, null, null,
						null);
				UrlEncodedFormEntity urlencodedformentity0 = null;
				try {
					List<Integer> downloadedVideos = new ArrayList<Integer>();
					// With no local rows, video details are fetched and each video is inserted
					// with downloaded and watched "0". Reply lines come in groups of six: offset 0
					// is the id, 2 the size, 3 the image with a 22-character prefix removed, 4 the
					// name and 5 the lesson id. A non-"1" reply inserts nothing, but the id
					// request below still runs.
					if (cursor.getCount() == 0) {
						HttpClient httpclient0 = new DefaultHttpClient();
						HttpPost httppost0 = new HttpPost(getResources()
								.getString(R.string.app_androidapi));
						ArrayList<NameValuePair> namevaluepairs0 = new ArrayList<NameValuePair>();
						namevaluepairs0.add(new BasicNameValuePair("action",
								"getvideos"));
						namevaluepairs0.add(new BasicNameValuePair("courseid",
								String.valueOf(courseid)));
						namevaluepairs0.add(new BasicNameValuePair("userid",
								String.valueOf(userid)));
						namevaluepairs0.add(new BasicNameValuePair("width",
								String.valueOf(shortest * 0.8)));
						urlencodedformentity0 = new UrlEncodedFormEntity(
								namevaluepairs0);
						httppost0.setEntity(urlencodedformentity0);
						HttpResponse httpresponse0 = httpclient0
								.execute(httppost0);
						String response0 = EntityUtils.toString(httpresponse0
								.getEntity());

						if (response0.substring(0, 1).equals("1")) {
							response0 = response0.substring(2);
							String[] videos = response0.split("\n");
							String encodedString;
							byte[] decodedString;
							int videoslength = videos.length;
							for (int i = 0; i < videoslength; i += 6) {
								encodedString = videos[i + 3].substring(22);
								decodedString = Base64
										.decode(encodedString, Base64.DEFAULT);
								videos[i + 3] = encodedString;
								ContentValues values = new ContentValues();
								values.put("videoid", videos[i]);
								values.put("courseid", courseid);
								values.put("downloaded", "0");
								values.put("watched", "0");
								values.put("videoimage", decodedString);
								values.put("videosize", videos[i + 2]);
								values.put("videoname", videos[i + 4]);
								values.put("lessonid", videos[i + 5]);
								writer.insert("video", null, values);
							}

						}
						if (urlencodedformentity0 != null) {
							urlencodedformentity0.consumeContent();
						}
					} else {
						// With existing rows, any video whose downloaded is not 0 is left out of
						// the request. When rows were just inserted, downloadedVideos stays empty,
						// so every video is offered.
						int cursorlength = cursor.getCount();
						for (int i = 0; i < cursorlength; i++) {
							boolean moved = i == 0 ? cursor.moveToFirst()
									: cursor.moveToNext();
							if (moved) {
								if (cursor.getInt(1) != 0) {
									downloadedVideos.add(cursor.getInt(0));
								}
							}
						}
					}

					HttpClient httpclient = new DefaultHttpClient();
					HttpPost httppost = new HttpPost(getResources().getString(
							R.string.app_androidapi));
					ArrayList<NameValuePair> namevaluepairs = new ArrayList<NameValuePair>();
					namevaluepairs.add(new BasicNameValuePair("action",
							"getvideoids"));
					namevaluepairs.add(new BasicNameValuePair("courseid",
							String.valueOf(courseid)));
					urlencodedformentity0 = new UrlEncodedFormEntity(
							namevaluepairs);
					httppost.setEntity(urlencodedformentity0);
					HttpResponse httpresponse = httpclient.execute(httppost);
					String response = EntityUtils.toString(httpresponse
							.getEntity());

					// The getvideoids reply alternates id and size lines. The first pass counts
					// and sums the kept pairs, and the second copies them into an exactly sized
					// array. For example, 5, 12.5, 6, 3.25 with video 5 excluded gives {"6",
					// "3.25"} and a total of 3.25. If nothing remains, the prompt still appears
					// with 0.00MB.
					if (response.substring(0, 1).equals("1")) {
						response = response.substring(2);
						String[] videos0 = response.split("\n");
						float totalsize = 0.0f;
						int arraySize = 0, videostemplength = videos0.length, inserted = 0;
						for (int i = 0; i < videostemplength; i += 2) {
							if (!downloadedVideos.contains((Integer
									.parseInt(videos0[i])))) {
								arraySize += 2;
								totalsize += Float.valueOf(videos0[i + 1]);
							}
						}
						String[] videos = new String[arraySize];
						for (int i = 0; i < videostemplength; i += 2) {
							if (!downloadedVideos.contains((Integer
									.parseInt(videos0[i])))) {
								videos[inserted] = videos0[i];
								videos[inserted + 1] = videos0[i + 1];
								inserted += 2;
							}
						}
						promptDownload(view, course, videos, totalsize);
					} else {
						showLinearLayout(1,
								"We could not download the course at this time.");
					}
				} catch (Exception e) {
					showLinearLayout(1, e.toString());
				} finally {
					// The cursor and connections were opened before the try, so they are closed
					// here on every path.
					cursor.close();
					writer.close();
					reader.close();
					writerhelper.close();
					readerhelper.close();
				}
			}

		});
		thread.start();
	}

	/**
	 * Runs on the UI thread from the dialog's OK button. Each id at an even index is marked
	 * downloaded 1 with the current SQLite time as queueddatetime, and its cancelled flag is
	 * cleared. Then downloaderservice starts and the card's icon switches to queued, which opens
	 * the downloads screen.
	 */
	private void downloadcourse(final LinearLayout view, String course,
			String[] videos, float totalsize) {
		DatabaseOpenHelper updaterhelper = new DatabaseOpenHelper(context);
		SQLiteDatabase updater = updaterhelper.getReadableDatabase();
		int videoslength = videos.length;
		for (int i = 0; i < videoslength; i += 2) {
			updater.execSQL("update video "
					+ "set downloaded = 1, queueddatetime = datetime('now') "
					+ "where videoid = ?", new Object[] { videos[i] });
			setCancelled(videos[i], false);
		}
		updater.close();
		updaterhelper.close();
		startService(downloaderservice);
		runOnUiThread(new Runnable() {
			public void run() {
				ImageView imgOption1 = (ImageView) view.findViewWithTag("image");
				imgOption1.setImageResource(R.drawable.queued);
				imgOption1.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						Intent intent = new Intent(context,
								ActivityDownloads.class);
						startActivity(intent);
					}
				});
			}
		});
	}

	/**
	 * Routes a downloader broadcast to a card: video row to course id to the container tagged with
	 * that id to its first child. A videoid of 0 is ignored. A video with no local row gives
	 * course id 0, which matches no card.
	 */
	protected void receiveDownloaderData(Intent intent, boolean debug) {
		super.receiveDownloaderData(intent, debug);
		int videoid = intent.getIntExtra("videoid", 0);
		if (videoid != 0) {
			DatabaseOpenHelper readerhelper = null;
			SQLiteDatabase reader = null;
			Cursor cursor = null;
			try {
				readerhelper = new DatabaseOpenHelper(context);
				reader = readerhelper.getReadableDatabase();
				cursor = reader.query("video", new String[] { "courseid" },
						"videoid=?", new String[] { String.valueOf(videoid) },
						null, null, null);
				int courseid = cursor.moveToFirst() ? cursor.getInt(0) : 0;
				LinearLayout llCourse = (LinearLayout) ((LinearLayout) llCourses
						.findViewWithTag(String.valueOf(courseid)))
						.getChildAt(0);
				// Progress is -1 while a download is starting, 100 when a video finishes, and
				// otherwise a percentage.
				int progress = intent.getIntExtra("progress", 0);
				updateProgress(courseid, llCourse, progress);
			} catch (Exception e) {
				// The course may not be shown on this screen
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (reader != null) {
					reader.close();
				}
				if (readerhelper != null) {
					readerhelper.close();
				}
			}
		}
	}

	/**
	 * At 100, downloaded stays true only if every video row of the course has downloaded 2; a
	 * course with no rows stays true. For example, states 2, 2 and 1 give false, so the card goes
	 * back to a download button.
	 */
	private void updateProgress(int courseid,
			final LinearLayout linearlayout, final int progress) {
		boolean downloaded = true;
		if (progress == 100) {
			DatabaseOpenHelper readerhelper = null;
			SQLiteDatabase reader = null;
			Cursor cursor = null;
			try {
				readerhelper = new DatabaseOpenHelper(context);
				reader = readerhelper.getReadableDatabase();
				cursor = reader.query("video", new String[] { "downloaded" },
						"courseid=?", new String[] { String.valueOf(courseid) },
						null, null, null);
				if (cursor.getCount() != 0) {
					int cursorlength = cursor.getCount();
					for (int i = 0; i < cursorlength; i++) {
						if (i == 0) {
							cursor.moveToFirst();
						} else {
							cursor.moveToNext();
						}

						downloaded = downloaded ? cursor.getInt(0) == 2
								: downloaded;
					}
				}
			} catch (Exception e) {

			} finally {
				cursor.close();
				reader.close();
				readerhelper.close();
			}
		}

		final boolean downloadedfinal = downloaded;
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					ProgressBar pbInitiating = (ProgressBar) linearlayout
							.findViewWithTag("initiating");
					LinearLayout llOption1 = (LinearLayout) linearlayout
							.findViewWithTag("llOption1");
					LinearLayout llOption2 = (LinearLayout) linearlayout
							.findViewWithTag("llOption2");
					SeekBar seekbar = (SeekBar) linearlayout
							.findViewWithTag("bar");
					ImageView image = (ImageView) linearlayout
							.findViewWithTag("image");
					TextView lblDownloading = (TextView) linearlayout
							.findViewWithTag("text");

					// -1 swaps the icon for the starting spinner. 100 hides the label and shows
					// the icon, as a list icon with the download cell hidden when the course is
					// complete, otherwise as a download icon. Any other value hides the spinner
					// and icon, shows the label and moves the bar.
					switch (progress) {
					case -1:
						image.setVisibility(View.GONE);
						pbInitiating.setVisibility(View.VISIBLE);
						break;
					case 100:
						if (downloadedfinal) {
							llOption1.setVisibility(View.GONE);
						}
						lblDownloading.setVisibility(View.GONE);
						image.setVisibility(View.VISIBLE);
						image
								.setImageResource(downloadedfinal ? R.drawable.listview
										: R.drawable.download);
						image
								.setOnClickListener(downloadedfinal ? new View.OnClickListener() {
									public void onClick(View view) {
										getvideos((String) linearlayout
												.getContentDescription());
									}
								} : new View.OnClickListener() {
									public void onClick(View view) {
										if (isOnlineMode()) {
											getvideosfordownload(
													linearlayout,
													(String) view
															.getContentDescription());
										} else {
											showOfflineMessage();
										}
									}
								});
						break;
					default:
						pbInitiating.setVisibility(View.GONE);
						image.setVisibility(View.GONE);
						lblDownloading.setVisibility(View.VISIBLE);
						seekbar.setProgress(progress);
						break;
					}

				} catch (Exception e) {
					// If any lookup or cast fails, a dialog is shown and the panels keep their
					// visibility.
					showLinearLayout(0,
							"There was an error receiving downloader data.");
				}
			}
		});
	}

	/**
	 * Builds the ".smart" directory path under external storage and creates it if it is not there.
	 * The returned path ends in a slash, so callers can append a file name.
	 */
	public static String getPath() {
		String path = Environment.getExternalStorageDirectory().getPath();
		path += "/.smart/";
		File f = new File(path);
		if (!f.exists()) {
			f.mkdirs();
		}
		return path;
	}

	/**
	 * Online, the video list opens at once. Offline, it opens only if the course has video rows
	 * and every row has an image blob. The check stops at the first missing image.
	 */
	private void getvideos(String course) {
		if (isOnlineMode()) {

			listVideos(course);

		} else {
			Cursor cursor = null;
			DatabaseOpenHelper reader = null;
			SQLiteDatabase writer = null;
			try {
				reader = new DatabaseOpenHelper(context);
				writer = reader.getWritableDatabase();
				cursor = writer.query("video",
						new String[] { "videoimage" }, "courseid=?",
						new String[] { course.split(",")[0] }, null, null,
						null);
				int cursorcount = cursor.getCount();
				if (cursorcount != 0) {
					boolean imagespresent = true;
					for (int i = 0; i < cursorcount && imagespresent; i++) {
						if (cursor.moveToPosition(i)) {
							imagespresent = cursor.getBlob(0) != null ? true
									: false;
						}
					}

					if (imagespresent) {
						listVideos(course);
					} else {
						showOfflineMessage();
					}
				} else {
					showOfflineMessage();
				}
			} catch (Exception e) {
				showLinearLayout(0, "There was an error reading from "
						+ "the database. ");
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (writer != null) {
					writer.close();
				}
				if (reader != null) {
					reader.close();
				}
			}
		}
	}

	/**
	 * Parses the "id,name" string into intent extras. Only the text between the first and second
	 * comma is passed as coursename.
	 */
	private void listVideos(String course) {
		Intent intent = new Intent(this, ActivityVideos.class);
		intent.putExtra("courseid", Integer.parseInt(course.split(",")[0]));
		intent.putExtra("coursename", course.split(",")[1]);
		startActivity(intent);
	}

	/**
	 * Posts the attach to the UI thread. Posts from one thread run in the order they were made,
	 * which the two-pass rendering relies on.
	 */
	private void addView(final ViewGroup parent, final View child) {
		runOnUiThread(new Runnable() {
			public void run() {
				parent.addView(child);
			}
		});
	}

	/**
	 * The view is added and waiters are signalled under the same lock, so a thread woken in
	 * displayRectangle resumes only after the placeholder is attached.
	 */
	private void addViewAndSignalAll(final ViewGroup parent, final View child) {
		runOnUiThread(new Runnable() {
			public void run() {
				lock.lock();
				try {
					parent.addView(child);
					condition.signalAll();
				} finally {
					lock.unlock();
				}
			}
		});
	}

	/**
	 * Posted like addView, so it runs after attaches already queued and before those queued later.
	 */
	private void removeViews(final ViewGroup parent) {
		runOnUiThread(new Runnable() {
			public void run() {
				parent.removeAllViews();
			}
		});
	}
}
