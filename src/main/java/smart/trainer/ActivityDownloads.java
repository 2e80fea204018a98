/*
 * Lists the videos marked downloaded=1 in the local database as in-progress downloads, grouped
 * under one card per course, and keeps that list in step with broadcasts from the downloader
 * service. onResume rebuilds the whole list from the course and video tables.
 * receiveDownloaderData then moves each video's seek bar, and the cancel prompts write
 * downloaded=0 and add the video to the stored cancelled set. Rows are found again by view tags,
 * "c" plus the course id and "v" plus the video id, so those tags link the building code to the
 * update and cancel code. A course card is hidden once none of its videos is still downloading,
 * and the activity finishes once no video at all has downloaded=1.
 */
package smart.trainer;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

public class ActivityDownloads extends ActivityParent {
	
	/**
	 * llDownloads holds the course and video rows; llProcessing is shown while the list is being
	 * rebuilt.
	 */
	LinearLayout llDownloads, llProcessing;
	/**
	 * Set to this activity in onCreate and used to build views, dialogs and database helpers.
	 */
	Context context;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_downloads);
		
		llDownloads = (LinearLayout) this.findViewById(R.id.llDownloads);
		llProcessing = (LinearLayout) this.findViewById(R.id.llProcessing);
		
		context = this;
		
		// Enables the up arrow; onOptionsItemSelected finishes on any item, so the arrow works as
		// back.
		this.getActionBar().setDisplayHomeAsUpEnabled(true);		
	}
	
	@Override
	protected void onResume() {
		super.onResume(); //Important
		// super.onResume registers the downloader receiver and starts the downloader service
		// before the list is rebuilt, so the list is read fresh on every return to the screen.
		getDownloads();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item); //Important
		
		// Every menu item, the up arrow included, closes the screen; returning true marks the item
		// handled.
		finish();
		
		return true;
	}
	
	/**
	 * which picks the panel: 1 shows the download list, 2 the processing panel, and 0 leaves
	 * visibility as it is so that only the message is shown. A null or empty message shows no
	 * dialog. The work is posted to the UI thread so callers on other threads can use it.
	 */
	private void showLinearLayout(final int which, final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (which != 0) {
					//If layout passed, hide all other linearlayouts
					llDownloads.setVisibility(View.GONE);
					llProcessing.setVisibility(View.GONE);
				}
				switch (which) {
					case 1:
						llDownloads.setVisibility(View.VISIBLE);
						break;
					case 2:
						llProcessing.setVisibility(View.VISIBLE);
						break;
				}
				if (message!= null && !message.equals("")) {
					AlertDialog.Builder builder = new AlertDialog.Builder(context)
					.setTitle("SmartTrainer")
					.setMessage(message)
					.setNegativeButton("OK", null);
					 
					AlertDialog alertdialog = builder.create();
					alertdialog.show();
				}
			}
		});
	}
	
	/**
	 * Posts the add to the UI thread. addCourseDownload and addVideoDownload build each row
	 * through it, inner views first, then the finished row into llDownloads.
	 */
	private void addView(final ViewGroup parent, final View child) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				parent.addView(child);
			}
		});
	}
	
	private void removeViews(final ViewGroup parent) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				parent.removeAllViews();
			}
		});
	}
	
	/**
	 * Builds the gray course card tagged "c" plus courseid, which checkCourseDownloading later
	 * looks up to hide it. The cancel icon asks before cancelling every downloaded=1 video of the
	 * course.
	 */
	private void addCourseDownload(final int courseid, String coursename) {
		
		//Outer layout with gray background and padding
		LinearLayout llDownload = new LinearLayout(context);
		llDownload.setPadding(20, 20, 20, 20);
		llDownload.setBackgroundColor(0xFF333333);
		llDownload.setTag("c" + String.valueOf(courseid));
		llDownload.setOrientation(LinearLayout.VERTICAL);
		llDownload.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.WRAP_CONTENT));
		llDownload.setGravity(Gravity.CENTER);
		
		LinearLayout llHorizontal = new LinearLayout(context);
		llHorizontal.setOrientation(LinearLayout.HORIZONTAL);
		llHorizontal.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.WRAP_CONTENT));
		
		//Course name
		TextView lblCoursename = new TextView(context);
		lblCoursename.setTextColor(Color.WHITE);
		lblCoursename.setTextSize(18);
		// Weight 1 lets the name take the width left over beside the cancel icon.
		lblCoursename.setLayoutParams(new LinearLayout.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.WRAP_CONTENT, 1));
		lblCoursename.setText(coursename);
		
		//Cancel button
		ImageView imgCancel = new ImageView(context);
		imgCancel.setImageResource(R.drawable.cancel_light);
		imgCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				promptCourseCancel(courseid);
			}
		});
		
		addView(llHorizontal, lblCoursename);
		addView(llHorizontal, imgCancel);
		
		addView(llDownload, llHorizontal);
		addView(llDownloads, llDownload);
		
	}
	
	/**
	 * Builds one video row tagged "v" plus videoid, holding the name, a disabled seek bar from 0
	 * to 100 tagged "seekbar", a cancel icon and a one-pixel separator. receiveDownloaderData
	 * finds the row and the bar by these tags to move the progress.
	 */
	private void addVideoDownload(final int videoid, final String videoname) {
		
		//Outer layout
		LinearLayout llDownload = new LinearLayout(context);
		llDownload.setTag("v" + String.valueOf(videoid));
		llDownload.setOrientation(LinearLayout.VERTICAL);
		llDownload.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.WRAP_CONTENT));
		
		LinearLayout llHorizontal = new LinearLayout(context);
		llHorizontal.setOrientation(LinearLayout.HORIZONTAL);
		llHorizontal.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.WRAP_CONTENT));
		
		LinearLayout llVertical = new LinearLayout(context);
		llVertical.setOrientation(LinearLayout.VERTICAL);
		llVertical.setLayoutParams(new LinearLayout.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
				ActionBar.LayoutParams.WRAP_CONTENT, 1));
		
		//Video name
		TextView lblVideoname = new TextView(context);
		lblVideoname.setPadding(20, 20, 20, 20);
		lblVideoname.setText(videoname);
		
		//Download progress seekbar
		SeekBar sbProgress = new SeekBar(context);
		sbProgress.setPadding(20, 0, 0, 20);
		sbProgress.setTag("seekbar");
		sbProgress.setMax(100);
		sbProgress.setProgress(0);
		// Disabled so the user cannot drag it; only download broadcasts set its value.
		sbProgress.setEnabled(false);
		sbProgress.setProgressDrawable(this.getResources().getDrawable(R.drawable.seekbar));
		sbProgress.setThumb(this.getResources().getDrawable(R.drawable.spaceball));
		
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(2, 2);
		layoutParams.setMargins(20, 20, 20, 20);
		
		//Cancel button
		ImageView imgCancel = new ImageView(context);
		imgCancel.setPadding(20, 70, 20, 20);
		imgCancel.setImageResource(R.drawable.cancel);
		imgCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				promptVideoCancel(videoid);
			}
		});
		
		//Gray separator
		LinearLayout llSeparator = new LinearLayout(context);
		llSeparator.setBackgroundColor(0xFF444444);
		llSeparator.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
				1));
		
		addView(llVertical, lblVideoname);
		addView(llVertical, sbProgress);
		
		addView(llHorizontal, llVertical);
		addView(llHorizontal, imgCancel);
		
		addView(llDownload, llHorizontal);
		addView(llDownload, llSeparator);
		
		addView(llDownloads, llDownload);
		
	}
	
	/**
	 * Shows the processing panel and clears the list, then walks every course. For each course it
	 * scans the downloaded=1 videos twice: once to see whether any belongs to the course, and
	 * again to add those rows under its card. For example, courses 1 and 2 with videos (course 1,
	 * video 10) and (course 1, video 11) give a card c1 with rows v10 and v11, and no card for
	 * course 2.
	 */
	private void getDownloads() {
		showLinearLayout(2, null);
		removeViews(llDownloads);
		
		DatabaseOpenHelper coursereaderhelper = null, videoreaderhelper = null;
		SQLiteDatabase coursereader = null, videoreader = null;
		Cursor coursecursor = null, videocursor = null;
		boolean containsvideos;
		
		try {
			coursereaderhelper = new DatabaseOpenHelper(context);
			videoreaderhelper = new DatabaseOpenHelper(context);
			coursereader = coursereaderhelper.getReadableDatabase();
			videoreader = videoreaderhelper.getReadableDatabase();
			
			coursecursor = coursereader.query("course", new String[] {"courseid", "coursename"},
					null, null, null, null, null);
			videocursor = videoreader.query("video", new String[] {"courseid", "videoid", "videoname"},
					"downloaded=?", new String[] {"1"}, null, null, null);
			
			// With no downloaded=1 video the list stays empty; the finally block still closes the
			// database objects and shows the list panel.
			if(videocursor.getCount() == 0) {
				return;
			} else {
				//Populate list of in progress downloads
				for(int course = 0; course < coursecursor.getCount(); course++ ) {
					containsvideos = false;
					// The first pass moves to the first row and later passes step on; a false move
					// skips that index.
					if((course == 0) ? coursecursor.moveToFirst() : coursecursor.moveToNext()) {
						for(int video = 0; video < videocursor.getCount(); video++) {
							if((video == 0) ? videocursor.moveToFirst() : videocursor.moveToNext()) {
								// Once a match is found, containsvideos stays true for the rest of
								// the scan.
								if(containsvideos || coursecursor.getInt(0) == videocursor.getInt(0)) containsvideos = true;
							}
						}
						if(containsvideos) addCourseDownload(coursecursor.getInt(0), coursecursor.getString(1));
						//Add videos under current course to view
						for (int video = 0; video < videocursor.getCount(); video++) {
							if((video == 0) ? videocursor.moveToFirst() : videocursor.moveToNext()) {
								if(coursecursor.getInt(0) == videocursor.getInt(0))
									addVideoDownload(videocursor.getInt(1), videocursor.getString(2));
							}
						}
					}
				}
			}
		} catch (Exception e) {
			
		} finally {
			videocursor.close();
			coursecursor.close();
			videoreader.close();
			coursereader.close();
			videoreaderhelper.close();
			coursereaderhelper.close();
			// Runs on every path, so the processing panel is swapped back for the list even after
			// the early return or a caught exception.
			showLinearLayout(1, null);
		}
	}
	
	@Override
	protected void receiveDownloaderData(Intent intent, boolean debug) {
		// The base version shows a dialog only when debug is true.
		super.receiveDownloaderData(intent, debug); //Important
		
		final int videoid = intent.getIntExtra("videoid", 0);
		
		try {
			// A broadcast without a videoid extra reads as 0 and is ignored.
			if(videoid != 0) {
				final LinearLayout llDownload = (LinearLayout) llDownloads.findViewWithTag("v" + String.valueOf(videoid));
				final SeekBar sbProgress = (SeekBar) llDownload.findViewWithTag("seekbar");
				final int progress = intent.getIntExtra("progress", 0);
				// A value of 100 means the download finished: the row is hidden and the course is
				// checked, which hides its card or finishes the screen when nothing is left. Any
				// other value just moves the bar.
				if(progress == 100) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							llDownload.setVisibility(View.GONE);
						}
					});
					checkCourseDownloadingFromVideoId(videoid);
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							sbProgress.setProgress(progress);
						}
					});
				}
			}
		} catch (Exception e) {
			
		}
		
	}
	
	/**
	 * Asks before cancelling; only the Yes button cancels, and No just dismisses the dialog.
	 */
	private void promptCourseCancel(final int courseid) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
    	.setTitle("SmartTrainer")
    	.setMessage("Are you sure you want to cancel " +
    			"downloading all videos in this course?")
    	.setPositiveButton("Yes",
    			new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    			cancelCourseDownload(courseid);
    		}
    	}
    			)
    			.setNegativeButton("No", null);
    	
		AlertDialog alertdialog = builder.create();
		alertdialog.show();
	}
	
	private void promptVideoCancel(final int videoid) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
		.setTitle("SmartTrainer")
		.setMessage("Are you sure you want to cancel " +
				"downloading this video?")
		.setPositiveButton("Yes",
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				cancelVideoDownload(videoid);
			}
		}
				)
				.setNegativeButton("No", null);
		
		AlertDialog alertdialog = builder.create();
		alertdialog.show();
	}
	
	/**
	 * Reads the course's videos still marked downloaded=1 and cancels each one through
	 * cancelVideoDownload, which opens its own database helper for every write.
	 */
	private void cancelCourseDownload(final int courseid) {

		DatabaseOpenHelper readerhelper = null;
		SQLiteDatabase reader = null;
		Cursor cursor = null;
		try {
			readerhelper = new DatabaseOpenHelper(context);
			reader = readerhelper.getReadableDatabase();
			cursor = reader.query("video", new String[] {"videoid"},
					"courseid=? and downloaded=?",
					new String[] {String.valueOf(courseid), "1"},
					null, null, null);
			//Iterate through videos in course
			for (int i = 0; i < cursor.getCount(); i++) {
				if ( (i == 0) ? cursor.moveToFirst() : cursor.moveToNext() ) {
					cancelVideoDownload(cursor.getInt(0));
				}
			}
		} catch (Exception e) {
			
		} finally {
			cursor.close();
			reader.close();
			readerhelper.close();
		}
		
	}
	
	/**
	 * Marks the video downloaded=0 so that later list rebuilds and course checks no longer count
	 * it. It then records the video in the cancelled set, hides its row and checks whether the
	 * course still has downloads.
	 */
	private void cancelVideoDownload(final int videoid) {

		DatabaseOpenHelper writerhelper = null;
		SQLiteDatabase writer = null;
		ContentValues contentvalues;
		
		try {
			writerhelper = new DatabaseOpenHelper(context);
			writer = writerhelper.getWritableDatabase();
			contentvalues = new ContentValues();
			
			contentvalues.put("downloaded", "0");
			writer.update("video", contentvalues, "videoid=?",
					new String[] {String.valueOf(videoid)});
			
		} catch (Exception e) {
			
		} finally {
			writer.close();
			writerhelper.close();
		}

		// The set is stored before checkCourseDownloading reads it.
		setCancelled(String.valueOf(videoid), true);
		
		final LinearLayout llDownload = (LinearLayout) llDownloads.findViewWithTag("v" + String.valueOf(videoid));
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				llDownload.setVisibility(View.GONE);
			}
		});
		
		//Check if no more videos in course, if none then hide course layout
		checkCourseDownloadingFromVideoId(videoid);
	}
	
	/**
	 * Looks up the course of the video; a video with no row leaves the screen unchanged.
	 */
	private void checkCourseDownloadingFromVideoId(int videoid) {
		
		DatabaseOpenHelper readerhelper = null;
		SQLiteDatabase reader = null;
		Cursor cursor = null;
		
		try {
			readerhelper = new DatabaseOpenHelper(this);
			reader = readerhelper.getReadableDatabase();
			cursor = reader.query("video", new String[] {"courseid"},
					"videoid=?", new String[] {String.valueOf(videoid)},
					null, null, null);
			if (cursor.moveToFirst()) {
				//If video found, get course id and check if still downloading
				int courseid = cursor.getInt(0);
				checkCourseDownloading(courseid);
			}
		} catch (Exception e) {
			
		} finally {
			cursor.close();
			reader.close();
			readerhelper.close();
		}
	}
	
	/**
	 * A course counts as downloading when any of its downloaded=1 videos is outside the stored
	 * cancelled set. For videos 5 (cancelled) and 7 (not cancelled), video 5 leaves downloading
	 * false, and video 7 sets it true, after which it stays true because the else branch is taken.
	 * A course with no downloaded=1 video keeps downloading false, so its card is hidden.
	 */
	private void checkCourseDownloading(final int courseid) {
		DatabaseOpenHelper readerhelper = null, allreaderhelper = null;
		SQLiteDatabase reader = null, allreader = null;
		Cursor cursor = null, allcursor = null;
		boolean downloading = false;
		try {
			readerhelper = new DatabaseOpenHelper(this);
			allreaderhelper = new DatabaseOpenHelper(this);
			reader = readerhelper.getReadableDatabase();
			allreader = readerhelper.getReadableDatabase();
			cursor = reader.query("video", new String[] {"videoid"},
					"courseid=? and downloaded=?",
					new String[] {String.valueOf(courseid), "1"},
					null, null, null);
			allcursor = reader.query("video", new String[] {"videoid"},
					"downloaded=?", new String[] {"1"}, null, null, null);
			//Iterate through videos in course, if downloading is false and a video
			//is being downloaded set it to true
			if (cursor.moveToFirst()) {
				SharedPreferences sharedpreferences = getSharedPreferences("smarttrainer", MODE_PRIVATE);
				Set<String> cancelledSet = sharedpreferences.getStringSet("cancelled", new HashSet<String>());
				for (int i = 0; i < cursor.getCount(); i++) {
					if ( (i == 0) ? cursor.moveToFirst() : cursor.moveToNext() ) {
						int videoid = cursor.getInt(0);
						if (!downloading && cancelledSet.contains(String.valueOf(videoid))) {
							downloading = false;
						} else {
							downloading = true;
						}
					}
				}
			}
			//Close the activity if no videos are downloading at all
			if(!allcursor.moveToFirst()) {
				// An empty query over all videos means nothing is downloading at all, so the
				// screen closes.
				finish();
			}
			//Hide course card if course is no longer downloading videos
			if(!downloading) {
				// The card is found by the "c" tag that addCourseDownload set.
				final LinearLayout llDownload = (LinearLayout) llDownloads.findViewWithTag("c" + String.valueOf(courseid));
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						llDownload.setVisibility(View.GONE);
					}
				});
			}
		} catch (Exception e) {
			
		} finally {
			allcursor.close();
			cursor.close();
			allreader.close();
			reader.close();
			allreaderhelper.close();
			readerhelper.close();
		}
		
	}
	
}
