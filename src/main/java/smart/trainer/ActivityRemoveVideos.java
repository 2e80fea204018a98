/*
 * Shows a course's videos as cards beside selection dots, so the user can pick downloaded ones and
 * delete their local files; the screen returns whether any listed video was watched. onResume
 * starts getvideos on a worker thread. It draws the list from the local video table when the row
 * count matches the course's stored children count, and otherwise fetches ids and details from the
 * server, caches them and draws them. Every view change from a worker thread is posted to the UI
 * thread through addView, removeViews or runOnUiThread, and these posts run in order, so each
 * placeholder exists before the card that replaces it. Taps on selectable rows edit the
 * comma-separated selectedvideos string, which removeSelectedVideos feeds to one SQL update and to
 * file deletions before finishing, while download broadcasts find cards by their tags and recolour
 * or reset them.
 */
package smart.trainer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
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
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class ActivityRemoveVideos extends ActivityParent {
	/**
	 * Cleared in onDestroy; the online fetch loop in getvideos checks it before each video, so a
	 * closed screen stops sending requests.
	 */
	boolean isActivityAlive = true;
	LinearLayout llProcessing, llVideos, llMain;
	TextView lblProcessing;
	ScrollView svVideos;
	Context context;
	/**
	 * shortest is the shorter display side in pixels, set by getDimensions; every card size is a
	 * fraction of it, and 0.8 of it is sent to the server as the image width.
	 */
	int courseid, shortest;
	/**
	 * selectedvideos holds the ids of the selected rows joined by commas with no spaces, for
	 * example "12,15"; empty means nothing is selected. The removal code puts it unchanged inside
	 * an SQL IN list and splits it to build file names.
	 */
	String userid, coursename, selectedvideos;
	ImageView imgRemoveVideos, imgLoading;
	NotificationManager notificationManager;
	/**
	 * areThumbnailsLoaded is set only after a full list pass, and downloadOrPlayVideo refuses to
	 * act until then; anywatched only ever turns true and becomes the "anywatched" extra of the
	 * result.
	 */
	boolean areThumbnailsLoaded = false, downloadedOnly, anywatched = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_coaches_or_courses_or_videos);
		// The coursename extra must be present, because toUpperCase on a missing extra throws
		// during creation.
		coursename = getIntent().getStringExtra("coursename");
		setTitle(coursename.toUpperCase(Locale.US) + " VIDEOS");

		svVideos = (ScrollView) findViewById(R.id.svCoachesOrCoursesOrVideos);
		llVideos = (LinearLayout) findViewById(R.id.llCoachesOrCoursesOrVideos);
		llVideos.setPadding(0, 10, 0, 10);
		llProcessing = (LinearLayout) findViewById(R.id.llProcessing);
		lblProcessing = (TextView) findViewById(R.id.lblProcessing);
		imgLoading = (ImageView) findViewById(R.id.imgLoading);

		// A missing extra gives 0, which is then used as the course id in queries and requests.
		courseid = getIntent().getIntExtra("courseid", 0);
		context = this;

		// Must run before getvideos starts from onResume, because placeholder sizes, card sizes
		// and the requested image width all read shortest.
		getDimensions();

		getActionBar().setDisplayHomeAsUpEnabled(true);

		notificationManager = (NotificationManager) getSystemService(
				android.content.Context.NOTIFICATION_SERVICE);
		
		// Sent as the userid field of each getvideo request; it is an empty string when nothing is
		// stored.
		SharedPreferences sharedpreferences = getSharedPreferences("smarttrainer",Context.MODE_PRIVATE);
        userid = sharedpreferences.getString("userid","");
        selectedvideos = "";
        
		// Set to true here, so the branch below picks the white list background with black text,
		// and displayrectangle picks the matching dark border and white box.
		downloadedOnly = true;

		if (downloadedOnly) {
			svVideos.setBackgroundColor(Color.WHITE);
			lblProcessing.setTextColor(ColorStateList.valueOf(Color.BLACK));
		} else {
			svVideos.setBackgroundColor(0xff313131);
			lblProcessing.setTextColor(ColorStateList.valueOf(Color.WHITE));
		}

		imgLoading.setBackgroundResource(downloadedOnly ? R.drawable.smarttrainer_logo_load
				: R.drawable.smarttrainer_logo_load_white);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item, including the home-up arrow enabled in onCreate, closes the screen
		// without setting a result.
		super.onOptionsItemSelected(item);
		finish();
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so returning to this screen rebuilds the list from scratch and
		// drops any selection.
		getvideos();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		isActivityAlive = false;
	}

	/**
	 * which picks the visible panel: 1 shows the list, 2 shows the processing panel, and 0 leaves
	 * both as they are. A non-null, non-empty message also opens an OK dialog. Everything is
	 * posted to the UI thread, so worker threads can call this; for example, showLinearLayout(0,
	 * text) only shows the dialog.
	 */
	private void showLinearLayout(final int which, final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Both panels are hidden first, so exactly one is visible for 1 and for 2.
				if (which != 0) {
					llVideos.setVisibility(View.GONE);
					llProcessing.setVisibility(View.GONE);
				}

				switch (which) {
				case 1:
					llVideos.setVisibility(View.VISIBLE);
					break;
				case 2:
					llProcessing.setVisibility(View.VISIBLE);
					break;
				}

				if (message != null && !message.equals("")) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							context).setTitle("SmartTrainer")
							.setMessage(message)
							.setNegativeButton("OK", null);

					AlertDialog alertdialog = builder.create();
					alertdialog.show();
				}
			}
		});
	}

	/**
	 * getRectSize gives the display size in pixels; for example, 1080 by 1920 sets shortest to
	 * 1080, so cards become 864 pixels wide.
	 */
	private void getDimensions() {
		WindowManager windowmanager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Rect rectangle = new Rect();

		windowmanager.getDefaultDisplay().getRectSize(rectangle);
		int width = rectangle.width();
		int height = rectangle.height();

		shortest = width < height ? width : height;
	}

	/**
	 * Opens ActivityDownloads on top of this screen.
	 */
	private void showDownloads() {
		Intent intent = new Intent(this, ActivityDownloads.class);
		startActivity(intent);
	}

	/**
	 * Does nothing while selectedvideos is empty, which matches the disabled image toggleSelected
	 * gives the remove button. Otherwise it asks for confirmation in an untitled custom dialog
	 * whose Yes label starts the removal and No label only dismisses.
	 */
	private void promptRemoveSelectedVideos() {
		if (!selectedvideos.equals("")){
			final Dialog dialog = new Dialog(context);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog_remove_videos);

			TextView lblNo = (TextView) dialog.findViewById(R.id.lblNo);
			lblNo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			TextView lblYes = (TextView) dialog.findViewById(R.id.lblYes);
			lblYes.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					removeSelectedVideos();
					dialog.dismiss();
				}
			});

			dialog.show();
		}
	}

	/**
	 * Runs on a worker thread: it clears the list, shows the processing panel, resets downloaded
	 * to 0 for every selected id in one statement and deletes each id's ".smart" file in the
	 * output folder. It then returns RESULT_OK with the anywatched flag and closes the screen.
	 */
	private void removeSelectedVideos() {
		Thread thread = new Thread() {
			@Override
			public void run() {
				android.os.Process
						.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

				// The clear and the panel switch are posted before the database work, so the list
				// disappears while the removal runs.
				removeViews(llVideos);
				showLinearLayout(2, null);
				
				DatabaseOpenHelper dboh = null;
				SQLiteDatabase db = null;

				try {
					dboh = new DatabaseOpenHelper(context);
					db = dboh.getWritableDatabase();
					
					// The comma list becomes the IN set directly; for "12,15" this runs update
					// video set downloaded = 0 where videoid in (12,15).
					db.execSQL("update video set downloaded = 0 where videoid in (" + selectedvideos + ");");
					
					// For example, "12,15" splits into "12" and "15", which gives the files
					// <output path>12.smart and <output path>15.smart; a file that does not exist
					// is skipped.
					String[] selectedvideosarray = selectedvideos.split(",");

		    		int selectedvideosarraylength = selectedvideosarray.length;
		    		
    				for (int i = 0; i < selectedvideosarraylength; i++){
    					File file = new File(getOutputPath() + selectedvideosarray[i] + ".smart");
    					if (file.exists()){
    						file.delete();
    					}
    				}
    				
    				// The caller receives anywatched as a result extra, holding whatever the list
    				// loads so far have gathered.
    				Intent intent = new Intent();
    				intent.putExtra("anywatched", anywatched);
    				setResult(Activity.RESULT_OK, intent);
    				
    				finish();
				} catch (Exception e) {
					showLinearLayout(1, "There was an error removing the selected videos.");
					getvideos();
				} finally {
					if (db != null) db.close();
					if (dboh != null) dboh.close();
				}
			}
		};

		thread.start();
	}
	
	/**
	 * Creates the hidden .smart folder under external storage when it is missing; the trailing
	 * slash lets callers append a file name directly.
	 */
	public static String getOutputPath() {
		String path = Environment.getExternalStorageDirectory().getPath();
		path += "/.smart/";
		File f = new File(path);
		if (!f.exists())
			f.mkdirs();
		return path;
	}

	/**
	 * Loads the list on a worker thread. The course's stored children count is compared with the
	 * number of cached video rows. When both are nonzero and equal, the cache is drawn; otherwise,
	 * when online, the ids and details come from the server and are cached. Each path first draws
	 * every placeholder, then replaces each one with its card, and only then marks the thumbnails
	 * as loaded.
	 */
	private void getvideos() {
		Thread thread = new Thread() {
			@Override
			public void run() {
				android.os.Process
						.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

				// All later adds are posted after this clear, so the clear cannot remove any of
				// them.
				removeViews(llVideos);
				showLinearLayout(2, null);

				DatabaseOpenHelper dboh = null;
				SQLiteDatabase db = null;
				Cursor consistencycursor = null, cursor = null;

				try {
					dboh = new DatabaseOpenHelper(context);
					db = dboh.getWritableDatabase();

					// The children column holds the video count last stored by the online branch
					// below; a missing row or a null value counts as 0 and forces a refetch.
					consistencycursor = db.query("course",
							new String[] { "children" }, "courseid=?",
							new String[] { String.valueOf(courseid) }, null,
							null, null);
					
					int ichildrencount = 0;
					
					if (consistencycursor.getCount() != 0){
						boolean moved = consistencycursor.moveToFirst();
						if (moved){
							String schildrencount = consistencycursor.getString(0);
							
							// A value that is not a whole number throws here, and the catch below
							// reports it as a connection error.
							ichildrencount = schildrencount == null ? 0
									: Integer.parseInt(schildrencount);
						}
					}
					
					// This bar at the top holds the remove and cancel buttons, sized at 0.8 of the
					// shortest side by 60 pixels; for example, shortest 1080 gives 864 by 60.
					LinearLayout llRemoveVideos = new LinearLayout(context);
					llRemoveVideos.setLayoutParams(new ViewGroup.LayoutParams(
							(int)(shortest * 0.8), 60));
					
					// The list is built with every dot unselected, so the selection starts empty.
					selectedvideos = "";
					// Kept in a field so toggleSelected can swap its image between disabled and
					// red as the selection changes.
					imgRemoveVideos = new ImageView(context);
					imgRemoveVideos.setImageResource(R.drawable.remove_videos_disabled);
					imgRemoveVideos.setAdjustViewBounds(true);
					imgRemoveVideos.setLayoutParams(new ViewGroup.LayoutParams(
							LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
					imgRemoveVideos.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							promptRemoveSelectedVideos();
						}
					});
					
					ImageView imgCancel = new ImageView(context);
					imgCancel.setImageResource(R.drawable.remove_videos_cancel);
					imgCancel.setAdjustViewBounds(true);
					LinearLayout.LayoutParams lpCancel = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.MATCH_PARENT);
					lpCancel.setMargins(10, 0, 0, 0);
					imgCancel.setLayoutParams(lpCancel);
					imgCancel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Cancel closes the screen without setting a result.
							finish();
						}
					});
					
			    	// Posted in this order, so the button bar becomes the first child of llVideos,
			    	// above every row.
			    	addView(llRemoveVideos, imgRemoveVideos);
			    	addView(llRemoveVideos, imgCancel);
			    	addView(llVideos, llRemoveVideos);
			    	
					// Rows come back ordered by lessonid, and the column indexes used below are 0
					// videoid, 1 downloaded, 2 watched, 3 videosize, 4 videoimage and 5 videoname.
					cursor = db.query("video", new String[] { "videoid",
							"downloaded", "watched", "videosize", "videoimage", "videoname"},
							"courseid=?", new String[] { String.valueOf(courseid) }, null,
							null, "lessonid");

					int cursorcount = cursor.getCount();

					// For example, 5 cached rows with children 6 refetch, and so does a null
					// children value; 6 rows with children 6 are drawn from the cache.
					if (cursorcount == 0 || ichildrencount == 0
							|| cursorcount != ichildrencount) {
						if (isOnlineMode()) {
							// getvideolist returns null when the reply does not start with "1" or
							// the request fails early; videolist.length then throws, and the catch
							// shows the connection error.
							int[] videolist = getvideolist(courseid);
									
							showLinearLayout(1, null);
								
							int videolistlength = videolist.length;

							ContentValues values = new ContentValues();
							// Stores the fetched count so the next load can compare it with the
							// number of cached rows.
							values.put("children", videolistlength);
							db.update("course", values, "courseid=?",
									new String[]{ String.valueOf(courseid) });

							// Placeholders here are drawn with downloaded false, so they get no
							// click listener, with a separator between rows but none after the
							// last one.
							for (int i = 0; i < videolistlength; i++) {
								displayrectangle(String.valueOf(videolist[i]), false);
								if (i < videolistlength - 1)
									displayseparator();
							}

							// Sends one request per video in list order; each getvideo caches its
							// row and swaps its card into the placeholder, and the loop stops
							// early once the activity is destroyed.
							for (int i = 0; i < videolistlength && isActivityAlive; i++) {
								getvideo(courseid, videolist[i]);
							}
							
							areThumbnailsLoaded = true;
						} else {
							// When offline, nothing is requested or cached on this pass.
							showOfflineMessage();
						}
					} else {
						// In the cache path, the first pass draws placeholders and the second pass
						// fills them in the same cursor order.
						showLinearLayout(1, null);
						
						for (int i = 0; i < cursorcount; i++) {
							boolean moved = false;
							if (i == 0) {
								moved = cursor.moveToFirst();
							} else {
								moved = cursor.moveToNext();
							}
							
							if (moved) {
								// Only rows whose downloaded value is 2 get a click listener, so
								// only finished downloads can be picked for removal.
								displayrectangle(String.valueOf(cursor.getInt(0)),cursor.getInt(1)==2);
								if (i<cursor.getCount()-1) displayseparator();
							}
						}

						for (int i = 0; i < cursorcount; i++) {
							boolean moved = false;
							if (i == 0) {
								moved = cursor.moveToFirst();
							} else {
								moved = cursor.moveToNext();
							}

							if (moved) {
								String videoid = String.valueOf(cursor.getInt(0));
								int downloaded = cursor.getInt(1);
								int watched = cursor.getInt(2);
								// Any cached row with watched 1 sets the flag, and nothing clears
								// it during a load.
								anywatched = anywatched || watched == 1;
								String videosize = String.valueOf(cursor.getDouble(3));
								
								String videoimage = "";
								// Cached blobs are turned back into Base64 because displayvideo
								// takes the image as a Base64 string.
								byte[] imageattempt = cursor.getBlob(4);
								
								if (imageattempt != null){
									videoimage = Base64.encodeToString(imageattempt, Base64.DEFAULT);
								} else {
									// When the image is missing, it is fetched and stored
									// synchronously on this thread and then read back from the
									// table. If that fetch fails or the blob is still null,
									// videoimage stays empty and the card is drawn without a
									// picture.
									getvideoimage(Integer.parseInt(videoid));

									Cursor imagecursor = db.query("video", new String[] { "videoimage" },
													"videoid=?", new String[] { videoid }, null, null,null);

									if (imagecursor.moveToFirst() && imagecursor.getBlob(0) != null) {
										videoimage = Base64.encodeToString(imagecursor.getBlob(0),Base64.DEFAULT);
									}
			
									if (imagecursor != null)imagecursor.close();
								}
								
								String videoname = cursor.getString(5);
								String lessonid = "";

								displayvideo(videoid, videosize, videoimage, videoname, lessonid, downloaded, watched);
							}
						}
						
						// Set only after every card has been posted, so downloadOrPlayVideo stays
						// blocked for the whole load.
						areThumbnailsLoaded = true;
					}
				} catch (Exception e) {
					// Any failure in either path ends here, including parse errors and a null id
					// list, and shows the list with a connection error.
					showLinearLayout(1, "There was an error connecting to the server.");
				} finally {
					// Both cursors, the database and the helper are closed on every path; the null
					// checks cover failures that happen before they were opened.
					if (consistencycursor != null) consistencycursor.close();
					if (cursor != null) cursor.close();
					if (db != null) db.close();
					if (dboh != null) dboh.close();
				}
			}
		};

		thread.start();
	}

	/**
	 * Posts action getvideoimage with the id and a width of 0.8 of the shortest side. On a reply
	 * starting with "1", it decodes the Base64 text after the first 24 characters and writes the
	 * bytes to this video's videoimage column. Any other reply, or an exception, shows the
	 * connection error and leaves the row unchanged. It runs on the caller's thread.
	 */
	private void getvideoimage(int videoid) {
		DatabaseOpenHelper dboh = null;
		SQLiteDatabase db = null;

		try {
			dboh = new DatabaseOpenHelper(context);
			db = dboh.getWritableDatabase();
			
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(getResources().getString(R.string.app_androidapi));
			
			ArrayList<NameValuePair> namevaluepairs = new ArrayList<NameValuePair>();
			
			namevaluepairs.add(new BasicNameValuePair("action","getvideoimage"));
			namevaluepairs.add(new BasicNameValuePair("videoid",String.valueOf(videoid)));
			// String.valueOf of a double, so shortest 1080 sends "864.0".
			namevaluepairs.add(new BasicNameValuePair("width",String.valueOf(shortest*0.8)));
			UrlEncodedFormEntity urlencodedformentity = new UrlEncodedFormEntity(namevaluepairs);
			httppost.setEntity(urlencodedformentity);
			HttpResponse httpresponse = httpclient.execute(httppost);
			String response = EntityUtils.toString(httpresponse.getEntity());
			
			if (response.substring(0,1).equals("1")){
				byte[] decodedString = Base64.decode(response.substring(24),Base64.DEFAULT);
				
				ContentValues values = new ContentValues();
				values.put("videoimage",decodedString);
				db.update("video",values,"videoid=?",new String[]{String.valueOf(videoid)});
			} else {
				showLinearLayout(1, "There was an error connecting to the server.");
			}
			
			if (urlencodedformentity != null)urlencodedformentity.consumeContent();
		} catch (Exception e) {
			showLinearLayout(1, "There was an error connecting to the server.");
		} finally {
			if (db != null) db.close();
			if (dboh != null) dboh.close();
		}
	}
	
	/**
	 * Posts action getvideoids for the course. A reply starting with "1" is read from its third
	 * character as newline-separated lines, and every even-indexed line is taken as an id; an odd
	 * last line is dropped by the integer halving. For example, "1\n12\nx\n15\ny" gives four lines
	 * and the ids {12, 15}. Another reply, or a failure before the array exists, shows the error
	 * and returns null.
	 */
	private int[] getvideolist(int courseid) {
		int[] videoids = null;

		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(getResources().getString(R.string.app_androidapi));

			ArrayList<NameValuePair> namevaluepairs = new ArrayList<NameValuePair>();
			
			namevaluepairs.add(new BasicNameValuePair("action", "getvideoids"));
			namevaluepairs.add(new BasicNameValuePair("courseid", String.valueOf(courseid)));

			UrlEncodedFormEntity urlencodedformentity = new UrlEncodedFormEntity(namevaluepairs);
			httppost.setEntity(urlencodedformentity);
			HttpResponse httpresponse = httpclient.execute(httppost);
			String response = EntityUtils.toString(httpresponse.getEntity());

			if (response.substring(0, 1).equals("1")) {
				String[] videos = response.substring(2).split("\n");
				int videoslength = videos.length;
				int videoidslength = videoslength / 2;

				videoids = new int[videoidslength];

				for (int i = 0; i < videoidslength; i++) {
					// A non-numeric even line throws after the array was allocated, so the error
					// dialog shows and the array is returned with that entry and all later ones
					// left at 0.
					videoids[i] = Integer.parseInt(videos[i * 2]);
				}
			} else {
				showLinearLayout(1,"There was an error connecting to the server.");
			}
			
			if (urlencodedformentity != null)urlencodedformentity.consumeContent();
		} catch (Exception e) {
			showLinearLayout(1,"There was an error connecting to the server.");
		}

		return videoids;
	}

	private void getvideo(int courseid, int videoid) {
		DatabaseOpenHelper dboh = null;
		SQLiteDatabase db = null;

		try {
			dboh = new DatabaseOpenHelper(context);
			db = dboh.getWritableDatabase();
			
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(getResources().getString(R.string.app_androidapi));
			ArrayList<NameValuePair> namevaluepairs = new ArrayList<NameValuePair>();
			
			namevaluepairs.add(new BasicNameValuePair("action","getvideo"));
			namevaluepairs.add(new BasicNameValuePair("videoid",String.valueOf(videoid)));
			namevaluepairs.add(new BasicNameValuePair("userid",String.valueOf(userid)));
			namevaluepairs.add(new BasicNameValuePair("width",String.valueOf(shortest*0.8)));
			
			UrlEncodedFormEntity urlencodedformentity = new UrlEncodedFormEntity(namevaluepairs);
			httppost.setEntity(urlencodedformentity);
			
			String response = EntityUtils.toString(httpclient.execute(httppost).getEntity());
			
			if (response.substring(0, 1).equals("1")) {
				if (response.substring(0, 1).equals("1")) {
					String[] video = response.substring(2).split("\n");
					String watched = video[1];
					// A watched value of "1" from any fetched video sets the flag for the activity
					// result.
					anywatched = anywatched || watched.equals("1");
					String videosize = video[2];
					// The first 22 characters of the image line are dropped before Base64
					// decoding, and the trimmed string is also what displayvideo decodes again.
					String videoimage = video[3].substring(22);
					byte[] decodedString = Base64.decode(videoimage,Base64.DEFAULT);
					String videoname = video[4];
					String lessonid = video[5];

					ContentValues values = new ContentValues();
					values.put("videoid", videoid);
					values.put("courseid", courseid);
					values.put("videoimage", decodedString);
					values.put("videosize", videosize);
					values.put("videoname", videoname);
					values.put("lessonid", lessonid);
					values.put("watched", watched);

					// Delete then insert leaves one row per videoid, replacing whatever was cached
					// for it except its download state, which is kept and shown.
					int downloaded = storedDownloaded(db, videoid);
					values.put("downloaded", downloaded);
					db.delete("video", "videoid=?", new String[]{ String.valueOf(videoid) });
					db.insert("video", null, values);

					// Integer.parseInt throws for a non-numeric watched value; the row is already
					// written by then, so the cache keeps it while the card stays a spinner and
					// the error dialog shows.
					displayvideo(String.valueOf(videoid), videosize, videoimage,
							videoname, lessonid, downloaded, Integer.parseInt(watched));
				}
			} else {
				showLinearLayout(1,
						"There was an error connecting to the server.");
			}
			
			if (urlencodedformentity != null)urlencodedformentity.consumeContent();
		} catch (Exception e) {
			showLinearLayout(1, "There was an error connecting to the server.");
		} finally {
			if (db != null) db.close();
			if (dboh != null) dboh.close();
		}
	}
	
	/**
	 * Flips one row's selection, called on the UI thread with llOuter as the tapped row. The dot's
	 * content description holds the state, "0" for unselected and "1" for selected. Selecting
	 * appends the id to selectedvideos, and unselecting rebuilds the string without any entry
	 * equal to the id; for example, "12,15" with 12 unselected becomes "15".
	 */
	private void toggleSelected(final String videoid, View llOuter){
		ImageView imgDot = (ImageView) llOuter.findViewWithTag("imgDot");
		String contentdescription = imgDot.getContentDescription().toString();
		imgDot.setImageResource(contentdescription.equals("0") ? R.drawable.remove_video_red : R.drawable.remove_video_grey);
		imgDot.setContentDescription(contentdescription.equals("0") ? "1" : "0");
		
		if (contentdescription.equals("0")){
			// The first id goes in bare and later ones get a leading comma, so the string never
			// starts or ends with a comma.
			selectedvideos += (!selectedvideos.equals("") ? "," + videoid : videoid);
		} else {
			String[] selectedvideosarray = selectedvideos.split(",");
			selectedvideos = "";
			
    		int selectedvideosarraylength = selectedvideosarray.length;
    		
			for (int i = 0; i < selectedvideosarraylength; i++){
				// Every copy of the id is skipped, so a duplicate entry would also be removed.
				if (contentdescription.equals("1") && selectedvideosarray[i].equals(videoid)) continue;
				selectedvideos += (selectedvideos.equals("") ? selectedvideosarray[i] : "," + selectedvideosarray[i]);
			}
		}
		
		// An empty selection shows the disabled image, and promptRemoveSelectedVideos also ignores
		// taps in that case.
		imgRemoveVideos.setImageResource(selectedvideos.equals("") ? R.drawable.remove_videos_disabled : R.drawable.remove_videos_red);
	}
	
	/**
	 * Draws one row with a selection dot and a bordered box holding a spinner. The border is
	 * tagged "rect" plus the id, so displayvideo can later swap the spinner for the card. Worker
	 * threads can call this because each attach goes through addView.
	 */
	private void displayrectangle(final String videoid, boolean downloaded) {
		LinearLayout llOuter = new LinearLayout(context);
		llOuter.setLayoutParams(new ViewGroup.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		llOuter.setOrientation(LinearLayout.HORIZONTAL);
		
		if (downloaded) llOuter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleSelected(videoid,v);
			}
        });
		
		LinearLayout llLeft = new LinearLayout(context);
		// With shortest 1080, the dot column is 143 pixels wide and holds a 108-pixel dot, and the
		// box is 864 by 432 inside a 1-pixel frame.
		llLeft.setLayoutParams(new ViewGroup.LayoutParams((int)(shortest*0.133), LayoutParams.MATCH_PARENT));
		llLeft.setGravity(Gravity.CENTER_VERTICAL);
		
		ImageView imgDot = new ImageView(context);
		imgDot.setLayoutParams(new ViewGroup.LayoutParams((int)(shortest*0.1), ViewGroup.LayoutParams.WRAP_CONTENT));
		imgDot.setImageResource(downloaded ? R.drawable.remove_video_grey : R.drawable.remove_video_disabled);
		// The tag lets toggleSelected find the dot inside the tapped row, and the "0" description
		// is its unselected state.
		imgDot.setTag("imgDot");
		imgDot.setContentDescription("0");
		
		LinearLayout llBorder = new LinearLayout(context);
		// The border and the box use opposite colours, so the box's 1-pixel margins show as a thin
		// frame.
		llBorder.setBackgroundColor(downloadedOnly ? 0xff313131 : Color.WHITE);
		LinearLayout.LayoutParams lpBorder = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpBorder.setMargins(0, 10, 0, 10);
		llBorder.setLayoutParams(lpBorder);
		llBorder.setTag("rect" + videoid);

		LinearLayout llCenter = new LinearLayout(context);
		llCenter.setBackgroundColor(downloadedOnly ? Color.WHITE : 0xff313131);
		llCenter.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams lpCenter = new LinearLayout.LayoutParams(
				(int) (shortest * 0.8), (int) (shortest * 0.4));
		lpCenter.setMargins(1, 1, 1, 1);
		llCenter.setLayoutParams(lpCenter);

		ProgressBar pbLoading = new ProgressBar(context);

		// Children are attached before their parents, all through queued posts that run in this
		// order, and the row appears only with the last post.
		addView(llLeft, imgDot); 
		addView(llOuter, llLeft); 
		addView(llCenter, pbLoading);
		addView(llBorder, llCenter);
		addView(llOuter, llBorder);
		addView(llVideos, llOuter);
	}

	/**
	 * Callers add this only between rows, never after the last one.
	 */
	private void displayseparator() {
		ImageView imgSeparator = new ImageView(context);
		imgSeparator.setImageResource(R.drawable.separator);
		addView(llVideos, imgSeparator);
	}

	/**
	 * Builds one video card off the UI thread and posts it into its placeholder. llVideo's content
	 * description carries the card's record as "id,downloaded,watched,name". The download,
	 * progress and cancel code read and rewrite its second field, where 0 means not downloaded, 1
	 * queued or downloading, and 2 downloaded. Tagged child views let receiveDownloaderData and
	 * cancel find parts of the card later.
	 */
	private void displayvideo(final String videoid, final String videosize, String videoimage, final String videoname,
			final String lessonid, int downloaded, int watched) {
		final LinearLayout llContainer = new LinearLayout(context);
		llContainer.setLayoutParams(new ViewGroup.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		// The container's tag is the bare id, which receiveDownloaderData and cancel use to find
		// this card inside llVideos.
		llContainer.setTag(String.valueOf(videoid));

		LinearLayout llVideo = new LinearLayout(context);
		llVideo.setOrientation(LinearLayout.VERTICAL);
		llVideo.setLayoutParams(new ViewGroup.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		llVideo.setContentDescription(videoid + "," + String.valueOf(downloaded) + "," + String.valueOf(watched) + "," + videoname);

		Float.parseFloat(videosize);
		llVideo.setBackgroundColor(0xffd6d6d6);

		// An empty or undecodable image gives a null bitmap and an empty banner, while invalid
		// Base64 text throws to the caller.
		byte[] decodedString = Base64.decode(videoimage,Base64.DEFAULT);
		Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0,
				decodedString.length);

		ImageView imgBanner = new ImageView(context);
		imgBanner.setImageBitmap(decodedByte);
		imgBanner.setLayoutParams(new ViewGroup.LayoutParams(
				(int) (shortest * 0.8), LayoutParams.WRAP_CONTENT));

		LinearLayout llDownloadBar = new LinearLayout(context);
		llDownloadBar.setOrientation(LinearLayout.HORIZONTAL);
		llDownloadBar.setGravity(Gravity.CENTER);
		
		LinearLayout llIcons = new LinearLayout(context);
		llIcons.setOrientation(LinearLayout.HORIZONTAL);
		llIcons.setTag("icons");
		// The icon row starts hidden, and cancelProgress is the code here that shows it.
		llIcons.setVisibility(View.GONE);
		
		LinearLayout llDownloadIcon = new LinearLayout(context);
		llDownloadIcon.setLayoutParams(new LinearLayout.LayoutParams(0,LayoutParams.WRAP_CONTENT,1));
		llDownloadIcon.setGravity(Gravity.CENTER);
		llDownloadIcon.setTag("llDownloadIcon");
		
		ImageView imgDownloadIcon = new ImageView(context);
		imgDownloadIcon.setTag("downloadicon");
		imgDownloadIcon.setPadding(0, 10, 0, 10);

		LinearLayout llWatchedIcon = new LinearLayout(context);
		llWatchedIcon.setLayoutParams(new LinearLayout.LayoutParams(0,LayoutParams.MATCH_PARENT,1));
		llWatchedIcon.setGravity(Gravity.CENTER);
		llWatchedIcon.setBackgroundColor(0xff59b436);
		
		ImageView imgWatchedIcon = new ImageView(context);
		imgWatchedIcon.setImageResource(R.drawable.watched);
		imgWatchedIcon.setTag("watchedicon");
		imgWatchedIcon.setPadding(0, 10, 0, 10);
		
		SeekBar sbProgress = new SeekBar(context);
		sbProgress.setVisibility(View.GONE);
		sbProgress.setMax(100);
		sbProgress.setProgress(0);
		sbProgress.setTag("bar");
		sbProgress.setEnabled(false);
		sbProgress.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar));
		sbProgress.setThumb(getResources().getDrawable( R.drawable.spaceball));
		sbProgress.setPadding(25, 0, 0, 0);
		sbProgress.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
		
		ImageView imgCancel = new ImageView(context);
		imgCancel.setVisibility(View.GONE);
		imgCancel.setTag("cancel");
		imgCancel.setBackgroundResource(R.drawable.cancel);
		final int finalvideoid = Integer.parseInt(videoid);
		imgCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	cancelDownload(finalvideoid);
            }
        });
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.setMargins(25, 25, 25, 25);
		imgCancel.setLayoutParams(lp);
		
		ProgressBar pbCircle = new ProgressBar(context);
		pbCircle.setTag("circle");
		pbCircle.setVisibility(View.GONE);

		FrameLayout flDownloadProgress = new FrameLayout(context);
		// The setLayoutParams call a few lines below replaces these 100-by-100 params with
		// wrap-content ones that have 10-pixel vertical margins.
		flDownloadProgress.setLayoutParams(new ViewGroup.LayoutParams(100,100));
		flDownloadProgress.setTag("framelayout");
		LinearLayout.LayoutParams lpDownloadProgress = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpDownloadProgress.setMargins(0, 10, 0, 10);
		flDownloadProgress.setLayoutParams(lpDownloadProgress);
		flDownloadProgress.setVisibility(View.GONE);
		
		// Three 100-pixel layers stack in the frame in add order: this image, the ProgressCircle,
		// then the overlay image on top.
		ImageView imgUnderlay = new ImageView(context);
		imgUnderlay.setImageResource(R.drawable.circular_progress_bg);
		imgUnderlay.setLayoutParams(new ViewGroup.LayoutParams(100,100));
		imgUnderlay.setAdjustViewBounds(true);
		
		ProgressCircle pcProgress = new ProgressCircle(context);
		pcProgress.setTag("progresscircle");
		pcProgress.setLayoutParams(new ViewGroup.LayoutParams(100,100));

		ImageView imgOverlay = new ImageView(context);
		imgOverlay.setImageResource(R.drawable.circular_progress);
		imgOverlay.setLayoutParams(new ViewGroup.LayoutParams(100,100));
		imgOverlay.setAdjustViewBounds(true);
		
		switch (downloaded) {
		case 0:
			imgDownloadIcon.setImageResource(R.drawable.download);
			break;
		case 1:
			// A queued video whose id equals the stored "downloading" value (default 0) shows the
			// spinner instead of the queued icon.
			if (getSharedPreferences("smarttrainer",Context.MODE_PRIVATE).getInt("downloading", 0 )==Integer.parseInt(videoid)){
				imgDownloadIcon.setVisibility(View.GONE);
				pbCircle.setVisibility(View.VISIBLE);
			} else {
				imgDownloadIcon.setImageResource(R.drawable.queued);
			}
			break;
		case 2:
			imgDownloadIcon.setImageResource(R.drawable.downloaded);
			// Downloaded cards get the same green that updateProgress reaches at 100.
			llVideo.setBackgroundColor(0xff86be70);
			break;
		}
		
		switch (watched) {
		case 0:
			llWatchedIcon.setVisibility(View.GONE);
			break;
		case 1:
			// A watched, downloaded card shows only the watched cell, and an unwatched card hides
			// that cell.
			if (downloaded==2)llDownloadIcon.setVisibility(View.GONE);
			break;
		}
		
		addView(flDownloadProgress, imgUnderlay);
		addView(flDownloadProgress, pcProgress);
		addView(flDownloadProgress, imgOverlay);
		
		addView(llVideo, imgBanner);
		addView(llDownloadBar, sbProgress);
		addView(llDownloadBar, imgCancel);
		addView(llVideo, llDownloadBar);
		addView(llDownloadIcon, imgDownloadIcon);
		addView(llDownloadIcon, flDownloadProgress);
		addView(llIcons, llDownloadIcon);
		
		addView(llWatchedIcon, imgWatchedIcon);
		addView(llIcons, llWatchedIcon);
		addView(llVideo, llIcons);
		
		// Added last, so the spinner comes after the icon and the progress frame inside the
		// download cell.
		addView(llDownloadIcon, pbCircle);
		addView(llContainer, llVideo);

		// The lookup is posted to the UI thread after the tasks that attach the placeholder, so it
		// finds it there; the placeholder spinner is then swapped for the finished card.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LinearLayout llBorder = (LinearLayout) llVideos.findViewWithTag("rect" + videoid);
				// Gone when the list was cleared meanwhile.
				if (llBorder != null) {
					llBorder.removeAllViews();
					llBorder.addView(llContainer);
				}
			}
		});
	}

	/**
	 * Posts the attach to the UI thread so worker threads can build views; posts run in the order
	 * they are made, which the list-building code relies on.
	 */
	private void addView(final ViewGroup parent, final View child) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				parent.addView(child);
			}
		});
	}
	
	/**
	 * Also posted, so a clear queued before later adds removes only the views that were attached
	 * before it.
	 */
	private void removeViews(final ViewGroup parent){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				parent.removeAllViews();
			}
		});
	}

	/**
	 * Acts on a card's record only after the list has finished loading. When the video is not
	 * downloaded, it asks to confirm the download and shows the size to two decimals, so 12.5
	 * reads "12.50MB". When it is downloaded, it plays the video, and when it is queued, it does
	 * nothing. Before loading finishes, only a please-wait dialog appears.
	 */
	private void downloadOrPlayVideo(final View view, float videosize) {
		if (areThumbnailsLoaded){
			final String[] contentdescription = ((String) view.getContentDescription()).split(",");
	
			int downloaded = Integer.parseInt(contentdescription[1]);
	
			switch (downloaded) {
			case 0:
				if (isOnlineMode()){
					AlertDialog.Builder builder = new AlertDialog.Builder(context)
						.setTitle("SmartTrainer")
						.setMessage("This video is "	+ String.format("%.02f", videosize) + "MB in size. Are you sure you want to download it?")
						.setPositiveButton("OK",new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,	int which) {
								downloadVideo(view, Integer.parseInt(contentdescription[0]), contentdescription[3]);
							}
						})
						.setNegativeButton("Cancel", null);
	
					AlertDialog alertdialog = builder.create();
					alertdialog.show();
				} else {
					showOfflineMessage();
				}
				break;
			case 2:
				playVideo(Integer.parseInt(contentdescription[0]));
				break;
			}
		} else {
			showLinearLayout(0,"Please wait for all videos to load.");
		}
	}

	/**
	 * Marks the row as queued with SQLite's current UTC time, starts downloaderservice, sets the
	 * record's downloaded field to 1 and shows the queued icon. view must be the card's llVideo,
	 * since this reads its description and its downloadicon child.
	 */
	private void downloadVideo(View view, int videoid, String videoname) {
		DatabaseOpenHelper updaterhelper = new DatabaseOpenHelper(context);
		SQLiteDatabase updater = updaterhelper.getReadableDatabase();
		updater.execSQL("update video set downloaded = 1, queueddatetime = datetime('now') where videoid = '" + String.valueOf(videoid) + "'");
		updater.close();
		updaterhelper.close();
		
		startService(downloaderservice);
		
		String[] contentdescriptions = ((String) view.getContentDescription()).split(",");
		contentdescriptions[1] = "1";
		
		String contentdescription = contentdescriptions[0] + "," + contentdescriptions[1] + "," + contentdescriptions[2] + "," + contentdescriptions[3];
		view.setContentDescription(contentdescription);
		
		ImageView imgDownloadIcon = (ImageView) view.findViewWithTag("downloadicon");
        imgDownloadIcon.setImageResource(R.drawable.queued);
	}
	
	//receiving downloader messages...
	@Override
	protected void receiveDownloaderData(Intent intent, boolean debug) {
		super.receiveDownloaderData(intent, debug);
		
		// A missing or 0 videoid is ignored. The card is found by its id tag; when no such card is
		// on screen, the lookups throw and the empty catch drops the message, and progress
		// defaults to 0.
		int videoid = intent.getIntExtra("videoid", 0);
		
		if (videoid != 0){
			try {
	            LinearLayout llContainer = (LinearLayout) llVideos.findViewWithTag(String.valueOf(videoid));
	            LinearLayout llVideo = (LinearLayout) llContainer.getChildAt(0);
	            SeekBar sbProgress = (SeekBar) llContainer.findViewWithTag("bar");
	            ProgressBar pbCircle= (ProgressBar) llContainer.findViewWithTag("circle");
	            ImageView imgIcon = (ImageView) llContainer.findViewWithTag("downloadicon");
	            LinearLayout llIcons = (LinearLayout) llContainer.findViewWithTag("icons");
	            final ImageView imgCancel = (ImageView) llContainer.findViewWithTag("cancel");
	            int progress = intent.getIntExtra("progress", 0);
	            FrameLayout flProgress= (FrameLayout) llContainer.findViewWithTag("framelayout");
	            ProgressCircle pcProgress= (ProgressCircle) llContainer.findViewWithTag("progresscircle");
	            LinearLayout llDownloadIcon= (LinearLayout) llContainer.findViewWithTag("llDownloadIcon");
	            updateProgress(videoid, llVideo, sbProgress, pbCircle, imgIcon, imgCancel, progress, llIcons, flProgress, pcProgress, llDownloadIcon);
			} catch (Exception e){}
		}
	}

	/**
	 * Asks for confirmation first; Yes calls cancel with the captured id, and No only closes the
	 * dialog.
	 */
	public void cancelDownload(final int videoid){
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
			.setTitle("SmartTrainer")
			.setMessage("Are you sure you want to cancel this download?")
			.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,	int which) {
					cancel(videoid);
				}
			})
			.setNegativeButton("No", null);

		AlertDialog alertdialog = builder.create();
		alertdialog.show();
	}

	/**
	 * setCancelled is called first with the id as a string, then the card is reset to not
	 * downloaded. There is no catch here, so the card must be on screen.
	 */
	private void cancel(int videoid){
        setCancelled(String.valueOf(videoid), true);
        
        LinearLayout llContainer = (LinearLayout) llVideos.findViewWithTag(String.valueOf(videoid));
        LinearLayout llVideo = (LinearLayout) llContainer.getChildAt(0);
        SeekBar sbProgress = (SeekBar) llContainer.findViewWithTag("bar");
        ImageView imgIcon = (ImageView) llContainer.findViewWithTag("downloadicon");
        ImageView imgCancel= (ImageView) llContainer.findViewWithTag("cancel");
        LinearLayout llIcons= (LinearLayout) llContainer.findViewWithTag("icons");
        FrameLayout flProgress= (FrameLayout) llContainer.findViewWithTag("framelayout");
        cancelProgress(llVideo, sbProgress, imgIcon, imgCancel, flProgress, llIcons);
	}
	
	/**
	 * Returns the external storage path plus "/.smart/", creating the folder first when it is
	 * missing.
	 */
	public static String getPath() {
    	String path = Environment.getExternalStorageDirectory().getPath();
    	path += "/.smart/";
    	File f = new File(path);
    	if (!f.exists()) f.mkdirs();
    	return path;
    }
	
	/**
	 * Runs on the UI thread. A progress of -1 shows the spinner and hides the icon. At 100 it
	 * hides the progress frame, sets the record's downloaded field to 2, hides the download cell
	 * when the card is watched and shows the downloaded icon. Any other value shows the progress
	 * circle at that value.
	 */
	private void updateProgress(final int videoid, final LinearLayout linearlayout, final SeekBar seekbar, final ProgressBar progressbar,
			final ImageView image, final ImageView cancel, final int progress, final LinearLayout llIcons, 
			final FrameLayout flProgress, final ProgressCircle pcProgress, final LinearLayout llDownloadIcon) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Blends the card background per channel from 0xffd6d6d6 at 0 to 0xff86be70 at
				// 100, with integer division truncating toward zero. For example, at 50 red is
				// (134-214)*50/100+214 = 174, green is 202 and blue is 163, which gives #ffaecaa3.
				int r1 = Integer.parseInt("d6", 16);
				int g1 = Integer.parseInt("d6", 16);
				int b1 = Integer.parseInt("d6", 16);

				int r2 = Integer.parseInt("86", 16);
				int g2 = Integer.parseInt("be", 16);
				int b2 = Integer.parseInt("70", 16);

				int r3 = ((r2 - r1) * progress) / 100 + r1;
				int g3 = ((g2 - g1) * progress) / 100 + g1;
				int b3 = ((b2 - b1) * progress) / 100 + b1;

				// For progress from 0 to 100, each channel stays between 0x70 and 0xd6, so
				// toHexString always gives two digits and the colour string has eight.
				String r4 = Integer.toHexString(r3);
				String g4 = Integer.toHexString(g3);
				String b4 = Integer.toHexString(b3);

				// A progress of -1 leaves the background as it is.
				if (progress != -1){
					String backgroundcolor = "#ff" + r4 + g4 + b4;
					linearlayout.setBackgroundColor(Color.parseColor(backgroundcolor));
				}
					
				switch (progress) {
					case -1:
						progressbar.setVisibility(View.VISIBLE);
						image.setVisibility(View.GONE);
						break;
					case 100:
						flProgress.setVisibility(View.GONE);
						String[] contentdescriptions = ((String) linearlayout.getContentDescription()).split(",");
				        contentdescriptions[1] = "2";
				        
				        if (contentdescriptions[2].equals("1")){
				        	llDownloadIcon.setVisibility(View.GONE);
				        }
				        
						String contentdescription = contentdescriptions[0] + "," + contentdescriptions[1] + "," + contentdescriptions[2] + "," + contentdescriptions[3];
						linearlayout.setContentDescription(contentdescription);
						image.setVisibility(View.VISIBLE);
						image.setImageResource(R.drawable.downloaded);
						break;
					default:
						flProgress.setVisibility(View.VISIBLE);
						pcProgress.setProgress(progress);
						pcProgress.invalidate();
						progressbar.setVisibility(View.GONE);
						image.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Puts the card back in its not-downloaded state on the UI thread: the record's downloaded
	 * field becomes "0", the background turns grey and the icon row is shown. The progress frame,
	 * bar and cancel image are hidden, and the download icon is restored.
	 */
	private void cancelProgress(final LinearLayout linearlayout, final SeekBar seekbar, final ImageView image, final ImageView cancel,
			final FrameLayout flProgress, final LinearLayout llIcons) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String[] contentdescriptions = ((String) linearlayout.getContentDescription()).split(",");
		        contentdescriptions[1] = "0";
		        
				String contentdescription = contentdescriptions[0] + "," + contentdescriptions[1] + "," + contentdescriptions[2] + "," + contentdescriptions[3];
				linearlayout.setContentDescription(contentdescription);
				linearlayout.setBackgroundColor(0xffd6d6d6);
				llIcons.setVisibility(View.VISIBLE);
				flProgress.setVisibility(View.GONE);
				image.setImageResource(R.drawable.download);
				seekbar.setVisibility(View.GONE);
				cancel.setVisibility(View.GONE);
			}
		});
	}
	
	/**
	 * Opens ActivityVideo with this id as the "videoid" extra.
	 */
	private void playVideo(int videoid){
		Intent intent = new Intent(this, ActivityVideo.class);
		intent.putExtra("videoid",videoid);
		startActivity(intent);
	}
}
