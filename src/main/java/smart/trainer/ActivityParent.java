/*
 * Base activity for the app's screens. It records screen start and stop with analytics, and
 * between onResume and onPause it listens for connectivity changes and for the downloader
 * service's "smart.trainer.DownloaderBroadcast" broadcasts, starting that service on every resume.
 * Downloader broadcasts are passed to receiveDownloaderData, which subclasses override. When the
 * network drops while the stored "online" preference is true, the preference is set to false and a
 * dialog offers the connectivity screen. The "smarttrainer" preferences also hold the "cancelled"
 * set of video ids that the download screens read.
 */
package smart.trainer;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.HashSet;
import java.util.Set;

public class ActivityParent extends FragmentActivity {
	
	protected String offlineMode;
	
	BroadcastReceiver connectivityreceiver;
	IntentFilter connectivityfilter;
	
	BroadcastReceiver downloaderreceiver;
	IntentFilter downloaderfilter;
	Intent downloaderservice;
	
	ConnectivityManager connectivitymanager;
	
	/**
	 * Cleared in onPause and set in onResume; the connectivity receiver acts only while it is
	 * true.
	 */
	boolean activityrunning = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Loaded once here and shown as the message text by showOfflineMessage.
		offlineMode = getResources().getString(R.string.offlineMode);
		
		connectivitymanager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		
		connectivityreceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Only reacts in online mode, and displayDialog sets online to false, so a lost
				// connection brings up one dialog until online mode is turned back on.
				if(activityrunning && isOnlineMode()) {
					if(!isConnected()) attemptConnect();
				}
			}
		};
		
		connectivityfilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		
		downloaderreceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				receiveDownloaderData(intent, false);
			}
		};
		
		downloaderfilter = new IntentFilter("smart.trainer.DownloaderBroadcast");
		
		downloaderservice = new Intent(ActivityParent.this, DownloaderService.class);
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		activityrunning = false;
		
		try {
			// unregisterReceiver throws when the receiver is not registered, so the exception is
			// swallowed; onDestroy repeats these calls after onPause has already unregistered.
			unregisterReceiver(connectivityreceiver);
		} catch (Exception e) {
			
		}
		
		try {
			unregisterReceiver(downloaderreceiver);
		} catch (Exception e) {
			
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		activityrunning = true;
		
		registerReceiver(connectivityreceiver, connectivityfilter);
		registerReceiver(downloaderreceiver, downloaderfilter);
		
		// Started on every resume, so the downloader service is running whenever a screen is
		// visible.
		startService(downloaderservice);
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		try {
			unregisterReceiver(connectivityreceiver);
		} catch (Exception e) {
			
		}
		try {
			unregisterReceiver(downloaderreceiver);
		} catch (Exception e) {
			
		}
	}
	
	private void showConnectivity() {
		Intent intent = new Intent(this, ActivityConnectivity.class);
		intent.putExtra("loggedin", true);
		// Opens the connectivity screen with request code 2 and loggedin set to true, sliding it
		// in from the right.
		startActivityForResult(intent, 2);
		overridePendingTransition(R.anim.inright, R.anim.outleft);
	}
	
	protected boolean isOnlineMode() {
		SharedPreferences sharedpreferences = getSharedPreferences("smarttrainer", MODE_PRIVATE);
		// An unset preference counts as offline.
		return sharedpreferences.getBoolean("online", false);
	}
	
	/**
	 * Adds a video to the stored "cancelled" set, or takes it out when it is queued again, so that a
	 * cancel stops only the download it was meant for. The set the preferences return must not be
	 * changed in place, so a copy is written, and commit stores it before this returns.
	 */
	protected void setCancelled(String videoid, boolean cancelled) {
		SharedPreferences sharedpreferences = getSharedPreferences("smarttrainer", MODE_PRIVATE);
		Set<String> cancelledset = new HashSet<String>(sharedpreferences.getStringSet("cancelled", new HashSet<String>()));
		if (cancelled) cancelledset.add(videoid); else cancelledset.remove(videoid);
		sharedpreferences.edit().putStringSet("cancelled", cancelledset).commit();
	}
	
	/** The download state stored for a video, 0 when it has no row yet. */
	protected static int storedDownloaded(SQLiteDatabase db, int videoid) {
		Cursor cursor = db.query("video", new String[] { "downloaded" }, "videoid=?", new String[] { String.valueOf(videoid) }, null, null, null);
		int downloaded = cursor.moveToFirst() ? cursor.getInt(0) : 0;
		cursor.close();
		return downloaded;
	}
	
	protected boolean isConnected() {
		return (connectivitymanager.getActiveNetworkInfo() != null &&
				connectivitymanager.getActiveNetworkInfo().isConnected()) ? true : false;
	}
	
	protected boolean isMobileConnection() {
		// isConnected is checked first, so getType is reached only once an active network was
		// found.
		return (isOnlineMode() && isConnected() &&
				connectivitymanager.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_MOBILE) ?
						true : false;
	}
	
	private void attemptConnect() {
		// The thread does no work of its own; it only posts DisplayDialogRunnable, which calls
		// displayDialog on the UI thread.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				//Show the offline dialog on the UI thread
				runOnUiThread(new DisplayDialogRunnable(ActivityParent.this));
			}
		});
		thread.start();
	}
	
	final void displayDialog() {
		//Set app to offline mode
		SharedPreferences sharedpreferences = getSharedPreferences("smarttrainer", MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedpreferences.edit();
		// Writing offline first means hook sees the new mode and further connectivity broadcasts
		// are ignored.
		editor.putBoolean("online", false);
		editor.commit();
		
		hook();
		
		//Display dialog with connect button
		AlertDialog.Builder builder = new AlertDialog.Builder(ActivityParent.this);
		builder.setTitle("No internet connection detected");
		builder.setMessage("Please connect to the internet in order to continue using the application in online mode.");
		builder.setNegativeButton("OK", null);
		builder.setPositiveButton("Connect", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				showConnectivity();
			}
		});
		AlertDialog alertdialog = builder.create();
		alertdialog.show();
	}
	
	/**
	 * Empty by default; subclasses override it to react when displayDialog switches the app to
	 * offline mode.
	 */
	protected void hook() {
		
	}
	
	protected void displayCellularWarning() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
		.setTitle("SmartTrainer")
		.setMessage("No Wi-Fi connection detected, Cellular Data rates will apply.")
		.setPositiveButton("Cancel",
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The button labelled Cancel closes the screen, while Continue only dismisses the
				// dialog.
				finish();
			}
		}
				)
				.setNegativeButton("Continue", null);
		
		AlertDialog alertdialog = builder.create();
		alertdialog.show();
	}
	
	protected void receiveDownloaderData(Intent intent, boolean debug) {
		// The downloader receiver always passes false, so the base class shows nothing for
		// broadcasts; subclasses override this method to handle them.
		if(debug) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setTitle("SmartTrainer")
			.setMessage(intent.getStringExtra("message"))
			.setNegativeButton("OK", null);
			 
			AlertDialog alertdialog = builder.create();
			alertdialog.show();
		}
	}
	
	protected void showOfflineMessage() {
		// Screens call this from their worker threads too; the dialog is built on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(ActivityParent.this)
				.setTitle("SmartTrainer")
				.setMessage(offlineMode)
				.setNegativeButton("OK", null)
				.setPositiveButton("Connect",
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showConnectivity();
					}
				}
						);
				AlertDialog alertdialog = builder.create();
				alertdialog.show();
			}
		});
	}
	
}
