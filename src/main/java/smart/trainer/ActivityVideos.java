/*
 * Lists one course's videos as tiles and lets the user download, queue or play each one. Each time
 * the screen resumes, a background thread rebuilds the list. If the course's stored video count
 * matches its local video rows, it draws tiles from the local database and fetches any missing
 * thumbnail from the server. Otherwise it asks the server for the video ids, then stores and draws
 * each video as it arrives. The worker builds views but hands every attach and removal to the UI
 * thread, and it waits on a lock condition until each placeholder is attached, so the later tile
 * can find that placeholder by tag. Each tile's content description holds its id, download state,
 * watched flag and name; the tap handler and the downloader progress receiver read and rewrite it.
 */
package smart.trainer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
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

/**
 * Screen for one course's videos. It relies on members not declared here (isOnlineMode,
 * showOfflineMessage, setCancelled, downloaderservice, receiveDownloaderData), which come from
 * ActivityParent or its ancestors.
 */
@SuppressLint("NewApi")
public class ActivityVideos extends ActivityParent {

	/**
	 * coursename comes from the intent and is used in the title and passed to the remove screen;
	 * userid comes from preferences and is sent with each getvideo request.
	 */
	String coursename, userid;
	/**
	 * When true, the screen uses a white background with dark text, and getvideos adds a
	 * remove-videos button row above the tiles.
	 */
	boolean downloadedOnly;
	/**
	 * courseid falls back to 0 when the extra is missing. shortest is the shorter display side in
	 * pixels, and every tile size is a fraction of it.
	 */
	int courseid, shortest;
	ScrollView svVideos;
	LinearLayout llVideos, llProcessing;
	TextView lblProcessing;
	ImageView imgLoading, imgRemoveVideos;
	NotificationManager notificationManager;
	Context context;
	/**
	 * Cleared in onDestroy. Only the per-video server loop in getvideos checks it, so a running
	 * pass stops between two videos rather than mid-request.
	 */
	boolean isActivityAlive = true;
	/**
	 * Set to true at the end of either branch of getvideos, once every tile for that pass has been
	 * requested.
	 */
	boolean areThumbnailsLoaded = false;
	/**
	 * This lock and its condition form the handshake between displayrectangle on the worker and
	 * addViewAndSignalAll on the UI thread.
	 */
	ReentrantLock lock = new ReentrantLock();
	Condition condition = lock.newCondition();
	private ImageFetcher mImageFetcher;
	private String mImageUrl;
	private BitmapLruCache mMemoryCache = new BitmapLruCache();
	/**
	 * 1024 * 1024 * 10 = 10,485,760 bytes, used as the size limit of the disk cache created in
	 * onCreate.
	 */
	private static final int DISK_CACHE_SIZE = 1024 * 1024 * 10;
	private static final String COACH_IMAGE_CACHE_DIR = "coachimages";
	public static final String EXTRA_IMAGE = "extra_image";
	private Object mDiskCacheLock = new Object();
	private static final String DISK_CACHE_SUBDIR = "videos";
	private DiskLruImageCache mDiskLruimageCache;
	private Bitmap.CompressFormat mCompressFormat = Bitmap.CompressFormat.PNG;
	private int mCompressQuality = 70;
	private boolean MdiskCacheStarting = true;
	/**
	 * Reset at the start of the local drawing loop, so at most one offline message is shown per
	 * pass.
	 */
	boolean messagedisplayed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coaches_or_courses_or_videos);

		coursename = getIntent().getStringExtra("coursename");
		// The course name is upper-cased with Locale.US and suffixed, so "yoga" becomes the title
		// "YOGA VIDEOS".
		setTitle(new StringBuilder(coursename.toUpperCase(Locale.US)).append(" VIDEOS")
				.toString());

		//Link controls
		svVideos = (ScrollView) findViewById(R.id.svCoachesOrCoursesOrVideos);
		llVideos = (LinearLayout) findViewById(R.id.llCoachesOrCoursesOrVideos);
		llVideos.setPadding(0, 10, 0, 10);

		llProcessing = (LinearLayout) findViewById(R.id.llProcessing);
		lblProcessing = (TextView) findViewById(R.id.lblProcessing);
		imgLoading = (ImageView) findViewById(R.id.imgLoading);
		
		// With the default 0, every courseid query matches only rows stored under course 0.
		courseid = getIntent().getIntExtra("courseid", 0);
		// Store the context
		context = this;

		//Get dimenisons
		getDimensions();

		//Get Disk Cache
		mDiskLruimageCache = new DiskLruImageCache(context, DISK_CACHE_SUBDIR, DISK_CACHE_SIZE, mCompressFormat, mCompressQuality);

		//Set ActionBar
		getActionBar().setDisplayHomeAsUpEnabled(true);

		notificationManager=(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// userid is "" when none has been stored; it is still sent as the userid parameter.
		SharedPreferences settings = getSharedPreferences("smarttrainer", Activity.MODE_PRIVATE);
		userid = settings.getString("userid", "");

		// See if we only want to show downloaded Videos
		downloadedOnly = getIntent().getBooleanExtra("downloadedOnly", false);

		// The two palettes are inverses of each other. displayrectangle and the tile indicators
		// pick the opposite colours from the same flag.
		if (downloadedOnly) {
			svVideos.setBackgroundColor(Color.WHITE);
			lblProcessing.setTextColor(ColorStateList.valueOf(Color.BLACK));
		}
		else {
			svVideos.setBackgroundColor(0xFF313131);
			lblProcessing.setTextColor(ColorStateList.valueOf(Color.WHITE));
		}

		// Load the correct image
		if (downloadedOnly) {
			imgLoading.setBackgroundResource(R.drawable.smarttrainer_logo_load);
		}
		else {
			imgLoading.setBackgroundResource(R.drawable.smarttrainer_logo_load_white);
		}
	}

	/**
	 * Every menu item, including the action bar's home-up arrow, simply closes this screen.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		// Finish the activity
		finish();

		return true;
	}

	@Override
	protected void onResume() {
		// Runs on every resume, not just the first, so returning from the remove or downloads
		// screens rebuilds the whole list from scratch.
		super.onResume();

		//getVideos
		getvideos();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Tell the calls running in separate threads that activity is not running 
		isActivityAlive = false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled or failed result leaves the current list as it is.
		if (resultCode != RESULT_OK) {
			return;
		}

		switch (requestCode) {
		// Request code 1 is the one showRemovingVideos uses to start the remove screen.
		case 1:
			// Only change the videos if some where watched
			boolean anywatched = data.getBooleanExtra("anywatched", false);
			// which = 0 leaves the layout visibility unchanged and only shows the dialog; onResume
			// then redraws the list.
			if (anywatched) {
				showLinearLayout(0, "The selected videos have been removed.");
			}
			else {
				// Database work is moved off the UI thread; showLinearLayout and finish are then
				// called from this worker.
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						DatabaseOpenHelper databasehelper = null;
						SQLiteDatabase database = null;
						Cursor cursor = null;
						
						try {
							try {
								// open the database connection
								databasehelper= new DatabaseOpenHelper(context);
								database = databasehelper.getWritableDatabase();
								cursor = database.query("video",
										new String[] {"downloaded"},
										"courseid=?",
										new String[] {String.valueOf(courseid)},
										null,
										null,
										null);

								// declare variables
								int cursorcount = cursor.getCount();
								boolean anydownloaded = false;

								// loop through cursor values
								for (int i = 0; i < cursorcount; i++) {
									boolean moved = false;

									if (i == 0) {
										moved = cursor.moveToFirst();
									}
									else {
										moved = cursor.moveToNext();
									}

									if (moved) {
										// Once a row with downloaded = 2 is seen, the flag stays
										// true for the rest of the loop.
										if (anydownloaded || cursor.getInt(0) == 2) { anydownloaded = true; }
									}
								}

								// If no video of the course is still marked downloaded (2), the
								// downloaded-only list would be empty, so the screen closes
								// instead of showing a message.
								if (anydownloaded) {
									showLinearLayout(0, "The selected videos have been removed.");
								}
								else {
									finish();
								}

							}
							catch (Exception ex) {
								// Show error message
								showLinearLayout(0, "There was an error reading from the database.");
							}
						} finally {
							// Cursor, database and helper are closed in reverse order of opening,
							// each only if it was created before any failure.
							if (cursor != null) {
								cursor.close();
							}

							if (database != null) {
								database.close();
							}

							if (databasehelper != null) {
								databasehelper.close();
							}
						}
					}
				});
				thread.start();
			}
			break;
		}
	}

	// Which LinearLayout to display
	private void showLinearLayout(final int which, final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Make the currently visible linear layout invisible 
				if (which!=0) {
					llVideos.setVisibility(View.GONE);
					llProcessing.setVisibility(View.GONE);
				}

				// Set the new linear layout to be visible
				switch (which) {
				case 1:
					llVideos.setVisibility(View.VISIBLE);
					break;
				case 2:
					llProcessing.setVisibility(View.VISIBLE);
					break;
				}

				// A null or empty message shows no dialog; getvideos uses this to switch panels
				// silently.
				if (message != null && !message.equals("")) {
					AlertDialog.Builder builder = new AlertDialog.Builder(context)
					.setTitle("SmartTrainer")
					.setMessage(message)
					.setNegativeButton("OK", null);

					//Show alert dialog
					AlertDialog alertdialog = builder.create();
					alertdialog.show();
				}
			}
		});
	}

	/**
	 * Stores the shorter side of the default display, so a 720x1280 screen gives 720 in either
	 * orientation.
	 */
	private void getDimensions() {
		final WindowManager wm = (WindowManager) this.getSystemService(WINDOW_SERVICE);
		Rect rectangle = new Rect();
		wm.getDefaultDisplay().getRectSize(rectangle);
		int width = rectangle.width();
		int height = rectangle.height();
		shortest = width < height ? width : height;
	}

	private void showRemovingVideos() {
		Intent intent = new Intent(this, ActivityRemoveVideos.class);
		intent.putExtra("courseid", courseid);
		intent.putExtra("coursename", coursename);
		// Request code 1 routes the result to the matching case in onActivityResult.
		startActivityForResult(intent, 1);
	}

	private void showDownloads() {
		Intent intent = new Intent(this, ActivityDownloads.class);
		startActivity(intent);
	}

	/**
	 * Starts one background pass that clears the list, shows the loading panel, and then draws
	 * tiles either from local rows or from the server. All database handles are opened and closed
	 * inside the pass.
	 */
	private void getvideos() {
		//Start a new thread to get the videos
		Thread thread = new Thread() {
			@Override
			public void run() {
				// Set the priority to background
				android.os.Process.setThreadPriority(10);

				// Remove all views from the current layout
				removeViews(llVideos);

				// Show progress dialog
				showLinearLayout(2, null);

				DatabaseOpenHelper databasehelper = null;
				SQLiteDatabase database = null;
				Cursor cursor = null;
				Cursor childrencursor = null;
				try {
					// Open the database
					databasehelper= new DatabaseOpenHelper(context);
					database = databasehelper.getWritableDatabase();

					// Get the amount of children stored for the course
					childrencursor = database.query("course",
							new String[] {"children"},
							"courseid=?",
							new String[] {String.valueOf(courseid)},
							null,
							null,
							null);
					int ichildrencount = 0;
					if (childrencursor.getCount()!=0) {
						if (childrencursor.moveToFirst()) {
							String schildrencount = childrencursor.getString(0);

							// Make sure childrencount is not null
							if (schildrencount==null) {
								// A missing count is treated as 0, which forces the server path
								// below.
								schildrencount = "0";
							}

							// A non-numeric value throws here; the outer catch then shows the
							// server error message.
							ichildrencount = Integer.parseInt(schildrencount);
						}
					}

					// Get the Videos
					cursor = database.query("video",
							new String[] {"videoid", "downloaded", "watched", "videosize", "videoname"},
							"courseid=?",
							new String[] {String.valueOf(courseid)},
							null,
							null,
							"lessonid");

					int cursorcount = cursor.getCount();
					if (downloadedOnly) {
						boolean anythingdownloaded = false;

						if (cursorcount!=0) {
							for (int i=0; i< cursorcount; i++) {
								boolean moved = false;
								if (i==0) {
									moved=cursor.moveToFirst();
								}
								else {
									moved=cursor.moveToNext();
								}
								if (moved) {
									// Once any row with downloaded = 2 is seen, anythingdownloaded
									// stays true; otherwise it stays false.
									if (!anythingdownloaded && cursor.getInt(1)!=2) {
										anythingdownloaded = false;
									}
									else {
										anythingdownloaded = true;
									}
								}
							}
						}

						LinearLayout llRemoveVideos = new LinearLayout(context);
						// The button row is 90% of the shorter display side wide and 80 pixels
						// high.
						llRemoveVideos.setLayoutParams(new LayoutParams((int) (shortest * 0.9), 80));
						imgRemoveVideos = new ImageView(context);
						imgRemoveVideos.setImageResource(anythingdownloaded ? R.drawable.remove_videos_grey : R.drawable.remove_videos_disabled);
						// The listener is attached only when something is downloaded;
						// updateProgress attaches it later if a download finishes while the screen
						// is open.
						if (anythingdownloaded) {
							imgRemoveVideos.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									showRemovingVideos();
								}
							});
						}
						imgRemoveVideos.setAdjustViewBounds(true);
						imgRemoveVideos.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
						// The image is posted into the row before the row is posted into llVideos,
						// so the row arrives complete.
						addView(llRemoveVideos, imgRemoveVideos);
						addView(llVideos, llRemoveVideos);
					}
					
					// Check if database is empty or not equal to server
					if (cursorcount==0 || ichildrencount==0 || cursorcount!=ichildrencount) {
						// Different Amount of Videos on Server and Device
						Log.w("*****", "Found different amount of videos on server and on device.");
						// Offline, the mismatch branch only shows the offline message and draws no
						// tiles.
						if (isOnlineMode()) {
							// Get the list of Videos present on the server
							int[] videolist = getvideolist(courseid);

							// Show video linearlayout
							showLinearLayout(1, null);

							// Get the length; a failed list request has shown its message and lists none
							int videolistlength = videolist == null ? 0 : videolist.length;
							
							// Update the database
							ContentValues values = new ContentValues();
							// Recording the server's count lets the next pass take the local
							// branch once every listed video has a row.
							values.put("children", videolistlength);
							database.update("course", values, "courseid=?", new String[] {String.valueOf(courseid)});

							// Draw rectangles
							for (int i=0; i<videolistlength; i++) {
								// Draw Rectangle
								displayrectangle(String.valueOf(videolist[i]));

								// Draw Separator
								if (i<videolistlength-1) {
									displayseparator();
								}
							}

							//Get videos
							for (int i=0; i<videolistlength && isActivityAlive; i++) {
								getvideo(courseid, videolist[i]);
							}
							
							// Indicate that we can now start reloading the thumbnails
							areThumbnailsLoaded=true;
						}
						else {
							showOfflineMessage();
						}
					}
					else {
						// Same Amount of Videos on Server and Device
						Log.w("*****", "Found same amount of videos on server and on device.");
						
						// Show video linearlayout
						showLinearLayout(1, null);
						
						// Draw rectangles
						for (int i=0; i<cursorcount; i++) {
							boolean moved = false;
							if (i==0) {
								moved=cursor.moveToFirst();
							}
							else {
								moved=cursor.moveToNext();
							}
							if (moved) {
								// Draw Rectangle
								displayrectangle(String.valueOf(cursor.getInt(0)));
							}
						}

						// Rectangles have finished drawing at this point
						Log.w("******","All rectangels Drawn");

						//Show the videos
						messagedisplayed = false;
						for (int i=0; i<cursorcount; i++) {
							boolean moved = false;
							if (i==0) {
								moved=cursor.moveToFirst();
							}
							else {
								moved=cursor.moveToNext();
							}
							if (moved) {
								//Fill Array with values from cursor
								String videoid = String.valueOf(cursor.getInt(0));
								int downloaded = cursor.getInt(1);
								int watched = cursor.getInt(2);
								String videosize = String.valueOf(cursor.getDouble(3));
								String videoimage = "";
								// Set to false only when the image is missing and the device is
								// offline; that video's placeholder then stays empty.
								boolean goahead = true;
								
								// The image blob is read with its own query per video. Any failure
								// leaves imageattempt null, which sends the video down the fetch
								// path.
								byte[] imageattempt = null;
								Cursor newCursor = null;
								
								try {
									newCursor = database.query("video",
											new String[] {"videoimage"},
											"videoid=?",
											new String[] {videoid},
											null,
											null,
											null);
									newCursor.moveToFirst();
									imageattempt = newCursor.getBlob(0);
								}
								catch (Exception ex) {
									
								} finally {
									if (newCursor != null) {
										newCursor.close();
									}
								}
								
								if (imageattempt!=null) {
									Log.w("*****", "Found an image for video " + String.valueOf(i) + ".");
									// The blob is re-encoded to Base64 because displayvideo
									// expects Base64 text, which is what the server path passes.
									videoimage = Base64.encodeToString(imageattempt, Base64.DEFAULT);
								}
								else {
									Log.w("*****", "Image for video " + String.valueOf(i) + " was null.");
									if (isOnlineMode()) {
										
										// Download the image
										getvideoimage(Integer.parseInt(videoid));
										Cursor imagecursor = null;
										
										try {
											imagecursor = database.query("video",
													new String[] {"videoimage"},
													"videoid=?",
													new String[] {videoid},
													null,
													null,
													null);
											if (imagecursor.moveToFirst()) {
												// The flag 0 is Base64.DEFAULT, the same flag used
												// in the other branch.
												videoimage = Base64.encodeToString(imagecursor.getBlob(0), 0);
											}
										}
										catch (Exception ex) {
											
										} finally {
											if (imagecursor != null) {
												imagecursor.close();
											}
										}
									}
									else {
										goahead = false;
										if (!messagedisplayed) {
											// Posted to the UI thread and guarded by
											// messagedisplayed, so several offline videos produce
											// a single message.
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													showOfflineMessage();
												}
											});
											messagedisplayed = true;
										}
									}
								}
								String videoname = cursor.getString(4);
								// The local branch passes an empty lesson id to displayvideo.
								String lessonid = "";

								// Display the video
								if (goahead) {
									try {
										// Both errors are logged and the loop continues with the
										// next video, leaving that placeholder in place.
										displayvideo(videoid,
												videosize,
												videoimage,
												videoname,
												lessonid,
												downloaded,
												watched);
									}
									catch (NoSuchMethodError error) {
										Log.w("--Activity Coaches--", "" + error.toString());
									}
									catch (OutOfMemoryError error) {
										Log.w("--Activity Coaches--", "" + error.toString());
									}
								}
							}
						}
						
						// Signal that thumbnails are done loading
						areThumbnailsLoaded = true;
					}
				}
				catch (Exception ex) {
					// Any failure in the pass, including an interrupted wait in displayrectangle,
					// lands here; the list panel is shown with an error dialog.
					Log.w("*****", ex.toString());
					showLinearLayout(1, "There was an error connecting to the server. ");
				}
				finally {
					// Close cursor and database
					if (childrencursor != null) {
						childrencursor.close();
					}
					if (cursor != null) {
						cursor.close();
					}
					if (database != null) {
						database.close();
					}
					if (databasehelper != null) {
						databasehelper.close();
					}
				}
			}
		};
		thread.start();
	}

	/**
	 * Runs synchronously on the getvideos worker. It posts one request for the thumbnail at 80% of
	 * the shorter side and stores the decoded image in the video's existing row.
	 */
	private void getvideoimage(int videoid) {
		DatabaseOpenHelper databasehelper = null;
		SQLiteDatabase database = null;
		try {
			// open the database connection
			databasehelper= new DatabaseOpenHelper(context);
			database = databasehelper.getWritableDatabase();

			//Get data from server
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(getResources().getString(R.string.app_androidapi));
			ArrayList<NameValuePair> namevaluepairs = new ArrayList<NameValuePair>();
			namevaluepairs.add(new BasicNameValuePair("action", "getvideoimage"));
			namevaluepairs.add(new BasicNameValuePair("videoid", String.valueOf(videoid)));
			// shortest * 0.8 is a double, so 720 is sent as "576.0".
			namevaluepairs.add(new BasicNameValuePair("width", String.valueOf(shortest * 0.8)));

			UrlEncodedFormEntity urlencodedformentity = new UrlEncodedFormEntity(namevaluepairs);
			httppost.setEntity(urlencodedformentity);
			HttpResponse httpresponse = httpclient.execute(httppost);
			
			// Store data locally
			String response = EntityUtils.toString(httpresponse.getEntity());
			// The first character is the status; anything but "1" shows the error dialog. An empty
			// response throws and is reported by the catch below.
			if (response.substring(0,1).equals("1")) {
				// The payload after the first 24 characters is Base64-decoded and stored as raw
				// bytes.
				byte[] decodedstring = Base64.decode((response.substring(24)), 0);

				//Store in database
				ContentValues values = new ContentValues();
				values.put("videoimage", decodedstring);
				
				// update changes nothing if the video has no row yet.
				database.update("video", values, "videoid=?", new String[] {String.valueOf(videoid)});
			}
			else {
				showLinearLayout(1, "There was an error connecting to the server.");
			}
			if (urlencodedformentity!=null) {
				urlencodedformentity.consumeContent();
			}
		}
		catch (Exception ex) {
			// Unlike the other error paths, this dialog appends the exception's text.
			showLinearLayout(1, "There was an error connecting to the server." + ex.toString());
		}
		finally {
			if (database != null) {
				database.close();
			}
			if (databasehelper != null) {
				databasehelper.close();
			}
		}
	}

	/**
	 * Asks the server for a course's video ids. It returns null if the status is not "1" or if the
	 * call fails before the array is created; the caller treats null as an empty list.
	 */
	private int[] getvideolist(int courseid) {
		// Create response array
		int[] videoids = null;

		try {
			//Create connection and parameters
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(getResources().getString(R.string.app_androidapi));
			ArrayList<NameValuePair> namevaluepairs = new ArrayList<NameValuePair>();
			namevaluepairs.add(new BasicNameValuePair("action", "getvideoids"));
			namevaluepairs.add(new BasicNameValuePair("courseid", String.valueOf(courseid)));

			//Get response
			UrlEncodedFormEntity urlencodedformentity = new UrlEncodedFormEntity(namevaluepairs);
			httppost.setEntity(urlencodedformentity);
			HttpResponse httpresponse = httpclient.execute(httppost);

			//Get data from response
			String response = EntityUtils.toString(httpresponse.getEntity());
			if (response.substring(0,1).equals("1")) {
				// Parse the response
				String[] videos = response.substring(2).split("\n");
				int videoslength = videos.length;
				// Integer division drops an unpaired last line, so 5 lines give 2 ids.
				int videoidslength = videoslength / 2;
				videoids = new int[videoidslength];
				
				for (int i=0; i<videoidslength; i++) {
					videoids[i] = Integer.parseInt(videos[i * 2]);
				}
			}
			else {
				showLinearLayout(1, "There was an error connecting to the server.");
			}

			if (urlencodedformentity!=null) {
				urlencodedformentity.consumeContent();
			}
		}
		catch (Exception ex) {
			showLinearLayout(1, "There was an error connecting to the server.");
		}
		
		return videoids;
	}

	/**
	 * Fetches one video's details, replaces its local row and draws its tile. It runs on the
	 * getvideos worker, one call per listed id.
	 */
	private void getvideo(final int courseid, int videoid) {
		DatabaseOpenHelper databasehelper = null;
		SQLiteDatabase database = null;
		try {
			// open the database connection
			databasehelper= new DatabaseOpenHelper(context);
			database = databasehelper.getWritableDatabase();

			//Get data from server
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(getResources().getString(R.string.app_androidapi));
			ArrayList<NameValuePair> namevaluepairs = new ArrayList<NameValuePair>();
			namevaluepairs.add(new BasicNameValuePair("action", "getvideo"));
			namevaluepairs.add(new BasicNameValuePair("videoid", String.valueOf(videoid)));
			namevaluepairs.add(new BasicNameValuePair("userid", String.valueOf(this.userid)));
			namevaluepairs.add(new BasicNameValuePair("width", String.valueOf(shortest * 0.8)));

			UrlEncodedFormEntity urlencodedformentity = new UrlEncodedFormEntity(namevaluepairs);
			httppost.setEntity(urlencodedformentity);
			HttpResponse httpresponse = httpclient.execute(httppost);

			//Get data from response and enter into databases
			String videosize = "";
			String response = EntityUtils.toString(httpresponse.getEntity());
			if (response.substring(0,1).equals("1")) {
				if (response.substring(0,1).equals("1")) {
					String videoimage = "";
					String videoname = "";
					String lessonid = "";
					String watched = "";

					String[] video = response.substring(2).split("\n");
					watched = video[1];
					videosize = video[2];
					videoimage = video[3].substring(22);
					// The decoded bytes go to the database; the Base64 text itself is what
					// displayvideo receives.
					byte[] decodedstring = Base64.decode((videoimage), 0);
					videoname = video[4];
					lessonid = video[5];
					Log.e("-ACTIVITY VIDEOS-", "LessonID : " + lessonid);

					//Store in database
					ContentValues values = new ContentValues();
					values.put("videoid", videoid);
					values.put("courseid", courseid);
					values.put("videoimage", decodedstring);
					values.put("videosize", videosize);
					values.put("videoname", videoname);
					values.put("lessonid", lessonid);
					values.put("watched", watched);

					// Deleting before inserting leaves exactly one row per videoid. The stored
					// download state is kept, and the tile below is drawn with it.
					int downloaded = storedDownloaded(database, videoid);
					values.put("downloaded", downloaded);
					database.delete("video", "videoid=?", new String[] {String.valueOf(videoid)});
					database.insert("video", null, values);

					// The row is stored before watched is parsed. A non-numeric watched value
					// throws here, so the row is kept but no tile is drawn and the error dialog
					// appears.
					displayvideo(String.valueOf(videoid),
							videosize,
							videoimage,
							videoname,
							lessonid,
							downloaded,
							Integer.parseInt(watched));
				}
			}
			else {
				showLinearLayout(1, "There was an error connecting to the server.");
			}
			if (urlencodedformentity!=null) {
				urlencodedformentity.consumeContent();
			}
		}
		catch (Exception ex) {
			showLinearLayout(1, "There was an error connecting to the server.");
		}
		finally {
			if (database != null) {
				database.close();
			}
			if (databasehelper != null) {
				databasehelper.close();
			}
		}
	}

	/**
	 * Posts one grey placeholder with a spinner-free centre, tagged "rect" plus the video id, and
	 * blocks the worker until the UI thread has attached it. An interrupted wait throws to the
	 * getvideos catch.
	 */
	private void displayrectangle(String videoid) throws InterruptedException {
		// Create border of rectangle
		final LinearLayout llBorder = new LinearLayout(context);
		// The border uses the colour opposite the screen background so the placeholder stands out.
		llBorder.setBackgroundColor(downloadedOnly ? 0xFF313131 : Color.WHITE);
		LinearLayout.LayoutParams lpBorder = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpBorder.setMargins(0, 10, 0, 10);
		llBorder.setLayoutParams(lpBorder);
		// displayvideo finds this placeholder by the same "rect" + videoid tag.
		llBorder.setTag(new StringBuilder("rect").append(videoid).toString());

		// Create the thumbnail
		LinearLayout llCenter = new LinearLayout(context);
		llCenter.setBackgroundColor(Color.GRAY);
		llCenter.setGravity(Gravity.CENTER);
		// 90% by 45% of the shorter side, giving a 2:1 box; 720 gives 648 by 324 pixels.
		LinearLayout.LayoutParams lpCenter = new LinearLayout.LayoutParams((int)(shortest * 0.9), (int)(shortest * 0.45));
		lpCenter.setMargins(1, 1, 1, 1);
		llCenter.setLayoutParams(lpCenter);
		ProgressBar pbRectangle = new ProgressBar(context);
		
		// Add the thumbnail to the border
		addView(llBorder, llCenter, true);

		// Hold the lock while posting so the signal cannot arrive before the wait
		lock.lock();
		try {
			// Add the border view to the parent layout
			addViewAndSignalAll(llVideos, llBorder);

			// Wait for signal sent by the UI thread once the border is attached
			condition.await();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Posts a separator image after the tiles drawn so far; only the server branch calls it.
	 */
	private void displayseparator() {
		ImageView imgSeparator = new ImageView(context);
		imgSeparator.setImageResource(R.drawable.separator);
		addView(llVideos, imgSeparator);
	}

	/**
	 * Builds the full tile off the UI thread, posts its assembly, and swaps it into the
	 * placeholder tagged for the same video. Any exception is logged and leaves the placeholder as
	 * it is.
	 */
	private void displayvideo(final String videoid, final String videosize, String videoimage, final String videoname, String lessonid, final int downloaded, final int watched) {
		try {
			
			//LinearLayout for the video
			LinearLayout llVideo = new LinearLayout(context);
			llVideo.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			llVideo.setOrientation(LinearLayout.VERTICAL);
			llVideo.setBackgroundColor(0xFF404040);
			// receiveDownloaderData finds the tile by this plain videoid tag.
			llVideo.setTag(videoid);
			// The tile's state is held as "videoid,downloaded,watched,name", for example
			// "42,0,1,name". Later code splits it on commas and reads fields by index, and writes
			// field 1 back as the download state changes.
			llVideo.setContentDescription(new StringBuilder(videoid).append(",")
					.append(String.valueOf(downloaded)).append(",")
					.append(String.valueOf(watched)).append(",")
					.append(videoname).toString());
			// The size string is the String.valueOf of the stored double, such as "12.5", and is
			// parsed as a float on each tap.
			llVideo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					downloadOrPlayVideo(view, Float.parseFloat(videosize));
				}
			});

			//LinearLayout for the video's image and indicators
			LinearLayout llHorizontal = new LinearLayout(context);
			LinearLayout llLeft = new LinearLayout(context);
			llLeft.setOrientation(LinearLayout.VERTICAL);
			LinearLayout.LayoutParams lpLeft = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
			llLeft.setLayoutParams(lpLeft);
			llLeft.setBackgroundResource(R.drawable.video_background_stripes);

			//LinearLayout holding the watched indicator
			LinearLayout llWatchedIndicator = new LinearLayout(context);
			llWatchedIndicator.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
			llWatchedIndicator.setGravity(Gravity.CENTER);

			//ImageView for the watched indicator
			ImageView imgWatchedIndicator = new ImageView(context);
			// watched = 0 shows the not-watched marker; any other value counts as watched.
			imgWatchedIndicator.setImageResource((watched == 0) ? R.drawable.indicator_not_watched : R.drawable.indicator_watched);
			imgWatchedIndicator.setLayoutParams(new LayoutParams((int)(shortest * 0.1), LayoutParams.WRAP_CONTENT));
			imgWatchedIndicator.setAdjustViewBounds(true);

			//FrameLayout for downloaded indicator
			FrameLayout flDownloadedIndicator = new FrameLayout(context);
			flDownloadedIndicator.setLayoutParams(new LayoutParams((int)(shortest * 0.18), LayoutParams.WRAP_CONTENT));

			//Background for Downloaded Indicator
			ImageView imgDownloadedBackground = new ImageView(context);
			imgDownloadedBackground.setAdjustViewBounds(true);
			imgDownloadedBackground.setTag("imgDownloadedBackground");
			// Green means downloaded (state 2) and grey means any other state; light or dark
			// follows the screen palette.
			imgDownloadedBackground.setImageResource(downloaded == 2 ? (downloadedOnly ? R.drawable.button_video_green_light : R.drawable.button_video_green_dark)
					: (downloadedOnly ? R.drawable.button_video_grey_light : R.drawable.button_video_grey_dark));

			//ImageView for the downloaded indicator
			ImageView imgDownloadedIndicator = new ImageView(context);
			imgDownloadedIndicator.setAdjustViewBounds(true);
			FrameLayout.LayoutParams lpDownloadedIndicator = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			lpDownloadedIndicator.setMargins(0, 0, 2, 2);
			lpDownloadedIndicator.gravity = Gravity.CENTER;
			imgDownloadedIndicator.setLayoutParams(lpDownloadedIndicator);
			imgDownloadedIndicator.setTag("imgDownloadedIndicator");
			// State 0 shows the download icon and 1 the queued icon. Any other state shows play
			// when unwatched and replay when watched.
			imgDownloadedIndicator.setImageResource((downloaded == 0) ? R.drawable.indicator_download : (downloaded == 1) ? R.drawable.indicator_queued : (watched == 0) ? R.drawable.indicator_play : R.drawable.indicator_replay);

			//TextView for Videoname
			TextView lblVideoName = new TextView(context);
			lblVideoName.setText(videoname);
			lblVideoName.setTypeface(null, Typeface.BOLD);
			lblVideoName.setTextColor(Color.WHITE);
			lblVideoName.setPadding(10, 10, 10, 10);

			//ImageView for The videos image
			byte[] decodedstring = Base64.decode((videoimage), 0);
			Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedstring, 0, decodedstring.length);
			ImageView imgVideoImage = new ImageView(context);
			imgVideoImage.setImageBitmap(decodedByte);
			imgVideoImage.setAdjustViewBounds(true);
			imgVideoImage.setLayoutParams(new LayoutParams((int)(shortest * 0.7), LayoutParams.WRAP_CONTENT));

			// Add all Download Progress Elements In FrameLayout
			FrameLayout flDownloadProgress = new FrameLayout(context);
			flDownloadProgress.setTag("flDownloadProgress");
			FrameLayout.LayoutParams lpDownloadProgress = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lpDownloadProgress.setMargins(0, 0, 2, 2);
			lpDownloadProgress.gravity = Gravity.CENTER;
			flDownloadProgress.setLayoutParams(lpDownloadProgress);
			// Hidden until the receiver reports progress; the underlay, circle and overlay below
			// are stacked in it at 85 pixels.
			flDownloadProgress.setVisibility(View.GONE);

			// Download Progress Underlay
			ImageView imgUnderlay = new ImageView(context);
			imgUnderlay.setImageResource(R.drawable.circular_progress_bg);
			imgUnderlay.setLayoutParams(new LayoutParams(85, 85));
			imgUnderlay.setAdjustViewBounds(true);

			// Create ProgressCircle for Active Download
			ProgressCircle pcProgress = new ProgressCircle(context);
			pcProgress.setLayoutParams(new LayoutParams(85, 85));
			pcProgress.setTag("pcProgress");

			// Download Progress Overlay
			ImageView imgOverlay = new ImageView(context);
			imgOverlay.setImageResource(R.drawable.circular_progress);
			imgOverlay.setLayoutParams(new LayoutParams(85, 85));
			imgOverlay.setAdjustViewBounds(true);

			//ProgressBar to indicate download is initiating
			ProgressBar pbInitiating = new ProgressBar(context);
			pbInitiating.setTag("pbInitiating");
			// Shown only while the receiver reports progress -1, meaning the download is starting.
			pbInitiating.setVisibility(View.GONE);
			FrameLayout.LayoutParams lpInitiating = new FrameLayout.LayoutParams(100, 100);
			lpInitiating.setMargins(0, 0, 2, 2);
			lpInitiating.gravity = Gravity.CENTER;
			pbInitiating.setLayoutParams(lpInitiating);

			//ADD ALL SUBVIEWS TO main VIEW
			addView(llWatchedIndicator, imgWatchedIndicator);
			addView(flDownloadProgress, imgUnderlay);
			addView(flDownloadProgress, pcProgress);
			addView(flDownloadProgress, imgOverlay);
			addView(flDownloadedIndicator, imgDownloadedBackground);
			addView(flDownloadedIndicator, imgDownloadedIndicator);
			addView(flDownloadedIndicator, flDownloadProgress);
			addView(flDownloadedIndicator, pbInitiating);
			addView(llLeft, llWatchedIndicator);
			addView(llLeft, flDownloadedIndicator);
			addView(llHorizontal, llLeft);
			addView(llHorizontal, imgVideoImage);
			addView(llVideo, lblVideoName);
			addView(llVideo, llHorizontal);

			// Get current view in the main layout where video view should go
			LinearLayout llBorder = (LinearLayout) llVideos.findViewWithTag("rect" + videoid);

			// With no matching placeholder, the tile is built but never attached.
			if (llBorder != null) {
				// Remove the placeholder content of the current view
				removeViews(llBorder);

				// Start adding the video view to the main view
				addView(llBorder, llVideo);
			}

			// Add the animation to the video view
			Animation fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.infade);
			llVideo.startAnimation(fadeInAnimation);
		}
		catch(Exception ex) {
			Log.e("Exception", "" + ex.toString());
		}
	}

	/**
	 * Every view change from the worker goes through these posting helpers, because the views may
	 * only be touched on the UI thread.
	 */
	private void addView(final ViewGroup parent, final View child) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				parent.addView(child);
			}
		});
	}
	
	private void addView(final ViewGroup parent, final View child, final boolean displayLog) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				parent.addView(child);
				if (displayLog) { Log.w("********", "Drew rectangle"); }
			}
		});
	}

	/**
	 * Takes the same lock the worker holds in displayrectangle. The signal is therefore sent
	 * only once the worker sits in condition.await().
	 */
	private void addViewAndSignalAll(final ViewGroup parent, final View child) {
		runOnUiThread(new Runnable() {
			@Override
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
	 * Posted like the add helpers, so it is ordered with them on the UI thread.
	 */
	private void removeViews(final ViewGroup parent) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				parent.removeAllViews();
			}
		});
	}

	/**
	 * Acts on the download state stored in the tile's content description, not on the database
	 * value.
	 */
	private void downloadOrPlayVideo(final View view, float videosize) {
		final String[] contentdescription = ((String)view.getContentDescription()).split(",");
		int downloaded = Integer.parseInt(contentdescription[1]);
		switch (downloaded) {
		case 0:
			if (isOnlineMode()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setTitle("SmartTrainer")
				.setMessage("This video is " +String.format("%.02f",videosize) + "MB in size. Are you sure you want to download it?")
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						downloadVideo(view, Integer.parseInt(contentdescription[0]), contentdescription[3]);
					}
				})
				.setNegativeButton("Cancel", null);

				//Show alert dialog
				AlertDialog alertdialog = builder.create();
				alertdialog.show();
			}
			else {
				showOfflineMessage();
			}
			break;
		// A queued video opens the downloads screen instead of starting a second download.
		case 1:
			//Go to the downloads page
			Intent intent = new Intent(context, ActivityDownloads.class);
			startActivity(intent);
			break;
		case 2:
			playVideo(Integer.parseInt(contentdescription[0]));
			break;
		}
	}

	/**
	 * Runs on the UI thread from the dialog. It marks the video as queued in the database, clears
	 * its cancelled flag, starts the downloader service and updates the tile.
	 */
	private void downloadVideo(View view, int videoid, String videoname) {
		//Mark as queued in database
		DatabaseOpenHelper updaterhelper = new DatabaseOpenHelper(context);
		SQLiteDatabase updater = updaterhelper.getReadableDatabase();
		// Sets state 1 and stamps the queue time with SQLite's current UTC time.
		updater.execSQL("update video set downloaded = 1, queueddatetime = datetime('now') where videoid = '" + String.valueOf(videoid) + "'");
		updater.close();
		updaterhelper.close();
		setCancelled(String.valueOf(videoid), false);

		//Start downloader service
		startService(downloaderservice);

		//Change contentdescription
		String[] contentdescriptions = ((String) view.getContentDescription()).split(",");
		// After this, a tap on the same tile opens the downloads screen instead of asking again.
		contentdescriptions[1] = "1";
		String contentdescription = new StringBuilder(contentdescriptions[0]).append(",")
				.append(contentdescriptions[1]).append(",")
				.append(contentdescriptions[2]).append(",")
				.append(contentdescriptions[3]).toString();
		view.setContentDescription(contentdescription);

		//Find the indicator
		ImageView imgDownloadedIndicator = (ImageView) view.findViewWithTag("imgDownloadedIndicator");
		imgDownloadedIndicator.setImageResource(R.drawable.queued);
	}

	//////////////
	//RECIEVER
	//////////////

	@Override
	protected void receiveDownloaderData(Intent intent, boolean debug) {
		// Receives progress for one video and updates its tile if that tile is on this screen.
		super.receiveDownloaderData(intent, debug);

		//Show progress for which video
		int videoid = intent.getIntExtra("videoid", 0);
		// A missing videoid extra gives 0, and the message is then ignored.
		if (videoid!=0) {
			// Failures are swallowed; for example, a video without a tile here yields a null view
			// and the update is simply skipped.
			try {
				// A missing progress extra reads as 0, which takes the in-progress branch with an
				// empty circle.
				int progress = intent.getIntExtra("progress", 0);

				// Find the linearlayout tagged with that videoid
				LinearLayout llVideo = (LinearLayout) llVideos.findViewWithTag(String.valueOf(videoid));

				// Keep track of whether is watched or not
				boolean watched = ((String) llVideo.getContentDescription()).split(",")[2].equals("1");

				// Find all items in that view and update progress
				ImageView imgDownloadedBackground = (ImageView) llVideo.findViewWithTag("imgDownloadedBackground");
				ImageView imgDownloadedIndicator = (ImageView) llVideo.findViewWithTag("imgDownloadedIndicator");
				ProgressBar pbInitiating = (ProgressBar) llVideo.findViewWithTag("pbInitiating");
				FrameLayout flDownloadProgress = (FrameLayout) llVideo.findViewWithTag("flDownloadProgress");
				ProgressCircle pcProgress = (ProgressCircle) llVideo.findViewWithTag("pcProgress");

				// Update the progress for that video
				updateProgress(progress, watched, llVideo, imgDownloadedBackground, imgDownloadedIndicator, pbInitiating, flDownloadProgress, pcProgress);
			}
			catch (Exception ex) {

			}
		}
	}

	/**
	 * Returns the ".smart" folder under external storage with a trailing slash, creating the
	 * folder first if it does not exist.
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
	 * Applies one progress value on the UI thread: -1 means starting, 100 means finished, and any
	 * other value is a percentage drawn in the circle.
	 */
	private void updateProgress(final int progress, final boolean watched, final LinearLayout llVideo, final ImageView imgDownloadedBackground, final ImageView imgDownloadedIndicator, final ProgressBar pbInitiating, final FrameLayout flDownloadProgress, final ProgressCircle pcProgress) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				//If waiting for download to start
				switch (progress) {
				case -1:
					// The initiating spinner takes the place of the state icon until real progress
					// arrives.
					pbInitiating.setVisibility(View.VISIBLE);
					imgDownloadedIndicator.setVisibility(View.GONE);
					break;

					// If download finished
				case 100:
					// On completion the background turns green in the current palette.
					imgDownloadedBackground.setImageResource(downloadedOnly ? R.drawable.button_video_green_light : R.drawable.button_video_green_dark);

					// The remove button exists only in downloaded-only mode. It is enabled here
					// because something is now downloaded.
					if (imgRemoveVideos != null) {
						imgRemoveVideos.setImageResource(R.drawable.remove_videos_grey);
						imgRemoveVideos.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								showRemovingVideos();
							}
						});
					}

					flDownloadProgress.setVisibility(View.GONE);

					//Change contentdescription
					String[] contentdescriptions = ((String) llVideo.getContentDescription()).split(",");
					// State 2 makes the next tap play the video.
					contentdescriptions[1] = "2";
					String contentdescription = contentdescriptions[0] + "," + contentdescriptions[1] + "," + contentdescriptions[2] + "," + contentdescriptions[3];
					llVideo.setContentDescription(contentdescription);

					imgDownloadedIndicator.setVisibility(View.VISIBLE);
					// The icon returns as play or replay based on the watched field read from the
					// tile.
					imgDownloadedIndicator.setImageResource(watched ? R.drawable.indicator_replay : R.drawable.indicator_play);
					break;

					// If download in progress
				default:
					// Each percentage shows the circle, hides the spinner and icon, and redraws
					// the circle at the new value.
					flDownloadProgress.setVisibility(View.VISIBLE);
					pcProgress.setProgress(progress);
					pcProgress.invalidate();
					pbInitiating.setVisibility(View.GONE);
					imgDownloadedIndicator.setVisibility(View.GONE);
					break;
				}
			}
		});
	}

	/**
	 * Opens the player for one downloaded video; only downloadOrPlayVideo calls it, for state 2.
	 */
	private void playVideo(int videoid) {
		Intent intent = new Intent(this, ActivityVideo.class);
		intent.putExtra("videoid", videoid);
		startActivity(intent);
	}
}
