/*
 * Downloads queued videos one at a time in a background service. onStartCommand starts a worker
 * thread that repeatedly takes the oldest row of the video table whose downloaded column is 1. For
 * each one it asks the app's API for a URL with a form POST, streams the file to <videoid>.smart
 * under getOutputPath, then sets the row to 2 when finished or 0 when cancelled or refused.
 * Progress goes out as "smart.trainer.DownloaderBroadcast" broadcasts and as an ongoing
 * notification keyed by video id. Cancellation requests are read from the "cancelled" string set
 * in the "smarttrainer" preferences, and a SocketException leaves the row queued while the fields
 * below record where to resume.
 */
package smart.trainer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.IBinder;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class DownloaderService extends Service {
	NotificationManager notificationmanager;
	ConnectivityManager connectivitymanager;
	
	Context context;
	boolean running = false;
	/**
	 * Bytes that must arrive between progress updates; with 1024-byte reads that is roughly one
	 * update per 489 reads.
	 */
	long broadcastinterval = 500000;
	
	/**
	 * Set by the SocketException handler in downloadVideo so that the next download of the same id
	 * sends a Range header from interruptedoffset and appends to the existing file.
	 */
	int interruptedvideoid = 0;
	long interruptedoffset = 0;
	
	/**
	 * Milliseconds spent waiting for a network, added in 1000 ms steps by the worker thread.
	 */
	int waited = 0;
	
	public void onCreate() {
		super.onCreate();
		
		context = this;
		connectivitymanager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
		notificationmanager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
	}
	
	/**
	 * The broadcast message is chosen before running becomes true, so only the first call reports
	 * that the service has been started; later calls start no second thread.
	 */
	public int onStartCommand(Intent intent, int flags, int startid) {
		if (!running) {
			Thread thread = new Thread(getDownloaderRunnable(intent));
			thread.start();
		}
		
		Intent downloaderintent = new Intent();
		downloaderintent.setAction("smart.trainer.DownloaderBroadcast");
		downloaderintent.putExtra("message", running ? "The downloader service is already running." : "The downloader service has been started.");
		sendBroadcast(downloaderintent);
		
		running = true;
		
		return START_NOT_STICKY;
	}
	
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * Calls getActiveNetworkInfo twice; the first call guards the second against having no active
	 * network at all.
	 */
	private boolean isConnected() {
		return connectivitymanager.getActiveNetworkInfo() != null && connectivitymanager.getActiveNetworkInfo().isConnected();
	}
	
	private Runnable getDownloaderRunnable(final Intent safeintent) {
		return new Runnable() {
			public void run() {				
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				
				String[] nextqueuedvideo = getNextQueuedVideo();
				
				boolean waitedtoolong = false;
		        // The loop stops when no queued row is found (id "0") or after waiting offline too
		        // long; for example, the sixth one-second wait brings waited to 6000, which
		        // exceeds 5000.
		        while (Integer.parseInt(nextqueuedvideo[0]) != 0 && !waitedtoolong) {
		        	if (isConnected()) {
		            	downloadVideo(Integer.parseInt(nextqueuedvideo[0]), nextqueuedvideo[1]);
		            	nextqueuedvideo = getNextQueuedVideo();
		        	}
		        	else {
		        		try {
			        		// The wait uses the Runnable's own monitor, so it acts as a one-second
			        		// pause between connectivity checks.
			        		synchronized(this) {
		                        wait(1000);
			        		}
		        			waited += 1000;
		        		}
		                catch(Exception e) {
		                     e.printStackTrace();
		                }
		        		
		        		if (waited > 5000) {
		        			waitedtoolong = true;
		        			// Clearing the resume state makes a later run restart any interrupted
		        			// file from byte 0.
		        			interruptedvideoid = 0;
		        			interruptedoffset = 0;
		        		}
		        	}
		        }
		        
		        if (waitedtoolong) {
		        	// Removes any leftover progress notification for the video that was still
		        	// queued when the thread gave up.
		        	notificationmanager.cancel(Integer.parseInt(nextqueuedvideo[0]));
		        }
		        
		        stopService(safeintent);
		        
		        Intent downloaderintent = new Intent();
		        downloaderintent.setAction("smart.trainer.DownloaderBroadcast");
		        downloaderintent.putExtra("message", "The downloader service has been stopped.");
		        sendBroadcast(downloaderintent);
		        
		        return;
			}
		};
	}
	
	private String[] getNextQueuedVideo() {
		int nextqueuedvideoid = 0;
		String nextqueuedvideoname = "";
		DatabaseOpenHelper readerhelper = null;
		SQLiteDatabase reader = null;
		Cursor videocursor = null;
		
		try {
			readerhelper = new DatabaseOpenHelper(this);
			reader = readerhelper.getReadableDatabase();
			
			// Rows with downloaded=1 form the queue, oldest queueddatetime first, with lessonid
			// breaking ties.
			videocursor = reader.query("video", new String[] {"videoid", "videoname"}, "downloaded=?", new String[] {"1"}, null, null, "queueddatetime asc, lessonid asc");
			
			if (videocursor.moveToFirst()) {
				nextqueuedvideoid = videocursor.getInt(0);
				nextqueuedvideoname = videocursor.getString(1);
			}
			
			Intent downloaderintent = new Intent();
			downloaderintent.setAction("smart.trainer.DownloaderBroadcast");
			downloaderintent.putExtra("message", nextqueuedvideoid == 0 ? "No videos are scheduled for downloading." : "Video with id " + nextqueuedvideoid + " and name " + nextqueuedvideoname + " is scheduled for downloading.");
			sendBroadcast(downloaderintent);
		}
		catch (Exception e) {
			Intent downloaderintent = new Intent();
			downloaderintent.setAction("smart.trainer.DownloaderBroadcast");
			downloaderintent.putExtra("message", e.toString());
			sendBroadcast(downloaderintent);
		}
		finally {
			videocursor.close();
			reader.close();
			readerhelper.close();
		}
		
		// An id of "0" with an empty name tells the caller that nothing is queued, including when
		// the query threw.
		return new String[] {String.valueOf(nextqueuedvideoid), nextqueuedvideoname};
	}
	
	private void downloadVideo(int videoid, String videoname) {
		long downloaded = 0;
		
		try {
			// Progress -1 sends only the broadcast; updateDownloadProgress skips the notification
			// for it.
			updateDownloadProgress(videoid, videoname, -1);
			
			SharedPreferences sharedpreferences = getSharedPreferences("smarttrainer", MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedpreferences.edit();
			editor.putInt("downloading", videoid);
			editor.commit();
			
			HttpClient client = new DefaultHttpClient();
			HttpPost post = new HttpPost(getResources().getString(R.string.app_androidapi));
	        
			ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("action", "getvideopath"));
			pairs.add(new BasicNameValuePair("videoid", String.valueOf(videoid)));
	        
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(pairs);
			post.setEntity(entity);
	        
			String returnedvideopath = EntityUtils.toString(client.execute(post).getEntity());
			
			// The API reply must start with "1" to be usable; the URL is read after a
			// one-character separator, from index 2 onward.
			if (returnedvideopath.substring(0, 1).equals("1")) {
				URL url = new URL(returnedvideopath.substring(2));
		        HttpURLConnection connection = (HttpURLConnection)url.openConnection();
				
		        // resume an interrupted download where it left off
		        if (videoid == interruptedvideoid) {
		        	connection.setRequestProperty("Range", "bytes=" + String.valueOf(interruptedoffset) + "-");
		        }
		        
				connection.connect();
				
				InputStream inputstream = new BufferedInputStream(connection.getInputStream());
				// The file is opened in append mode only when resuming this id; otherwise any
				// earlier file is overwritten.
				OutputStream outputstream = new FileOutputStream(getOutputPath() + String.valueOf(videoid) + ".smart", videoid == interruptedvideoid);
				
				byte data[] = new byte[1024];
		        int count;
		        long lastdownloaded = 0;
				// On a resumed request the reported length covers only the remaining bytes, so the
				// offset is added back: offset 300000 plus 700000 remaining gives total 1000000
				// and an initial progress of 30%.
				long total = connection.getContentLength();
		        
				if (videoid == interruptedvideoid) {
					downloaded = interruptedoffset;
					total += interruptedoffset;
		        }
				
				updateDownloadProgress(videoid, videoname, (int)(downloaded * 100 / total));
				
				Set<String> cancelled = sharedpreferences.getStringSet("cancelled", new HashSet<String>());
				// The cancelled set is re-read only on each progress update, so a cancel request
				// takes effect up to about broadcastinterval bytes later.
				while (((count = inputstream.read(data)) != -1) && !cancelled.contains(String.valueOf(videoid))) {
					outputstream.write(data, 0, count);
					downloaded += count;
					
					if (downloaded > lastdownloaded + broadcastinterval) {
						lastdownloaded = downloaded;
						updateDownloadProgress(videoid, videoname, (int)(downloaded * 100 / total));
						
						cancelled = sharedpreferences.getStringSet("cancelled", new HashSet<String>());
					}
				}
				
				outputstream.flush();
				outputstream.close();
				inputstream.close();
				
				if (cancelled.contains(String.valueOf(videoid))) {
					// Status 0 takes the video out of the queue so that getNextQueuedVideo moves
					// on to the next one.
					setVideoStatusId(videoid, 0);
					
					cancelled = sharedpreferences.getStringSet("cancelled", new HashSet<String>());
					
					// A new set is built because the set returned by SharedPreferences must not be
					// modified in place; it holds every cancelled id except this one.
					Set<String> cancelledupdated = new HashSet<String>();
					for (String cancelledoriginal : cancelled) {
						if (!cancelledoriginal.equals(String.valueOf(videoid))) {
							cancelledupdated.add(cancelledoriginal);
						}
					}
					
					editor.putStringSet("cancelled", cancelledupdated);
					editor.commit();
				}
				else {
					setVideoStatusId(videoid, 2);
					updateDownloadProgress(videoid, videoname, 100);
				}
				
				// The notification is removed whether the download finished or was cancelled.
				notificationmanager.cancel(videoid);
			}
			else {
				// A video the server won't serve leaves the queue, so the next one is fetched.
				setVideoStatusId(videoid, 0);
			}
			
			if (entity != null) { entity.consumeContent(); }
		}
		catch (SocketException e) {
			// The row keeps downloaded=1, so the worker picks the same video again and resumes
			// from the bytes already written.
			interruptedvideoid = videoid;
			interruptedoffset = downloaded;
		}
		catch (Exception e) {
			// Any other failure drops the video from the queue rather than retrying it.
			setVideoStatusId(videoid, 0);
		}
	}
	
	/**
	 * Creates a hidden ".smart" folder under external storage if needed and returns its path with
	 * a trailing slash, ready for a file name to be appended.
	 */
	public static String getOutputPath() {
		String sdcard = Environment.getExternalStorageDirectory().getPath();
		String path = sdcard + "/.smart/";
		File smartpath = new File(path);
		if (!smartpath.exists()) { smartpath.mkdirs(); }
		
		return path;
	}
	
	/**
	 * Every call broadcasts the videoid and progress extras; the Downloads screen is opened when
	 * the notification is tapped.
	 */
	private void updateDownloadProgress(final int videoid, final String videoname, final int progress) {
		Intent downloaderintent = new Intent();
		downloaderintent.setAction("smart.trainer.DownloaderBroadcast");
		downloaderintent.putExtra("message", String.valueOf(progress) + "% has been downloaded for video with id " + videoid + " and name " + videoname + ".");
		downloaderintent.putExtra("videoid", videoid);
		downloaderintent.putExtra("progress", progress);
		sendBroadcast(downloaderintent);
		
		Intent intent = new Intent(context, ActivityDownloads.class);
		PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, 0);
		
		if (progress != -1) {
			Notification.Builder builder = new Notification.Builder(context);
			builder.setSmallIcon(R.drawable.launcher_icon).setContentTitle("Downloading " + videoname).setContentText("Tap to see what's downloading").setProgress(100, progress, false).setContentIntent(pIntent);
			// The Cancel action asks ActivityCancel to confirm cancelling this video.
			Intent cancelintent = new Intent(context, ActivityCancel.class).putExtra("videoid", videoid).putExtra("videoname", videoname);
			// Using videoid as the request code keeps each video's Cancel PendingIntent separate,
			// because intents that differ only in extras would otherwise share one.
			builder.addAction(R.drawable.cancel, "Cancel", PendingIntent.getActivity(context, videoid, cancelintent, 0));
			Notification notification = builder.getNotification();
			// FLAG_ONGOING_EVENT keeps the notification from being swiped away while the download
			// runs.
			notification.flags = Notification.FLAG_ONGOING_EVENT;
			notificationmanager.notify(videoid, notification);
		}
	}
	
	/**
	 * Writes the downloaded column for one video row and broadcasts the change, or broadcasts the
	 * exception text if the update fails.
	 */
	private void setVideoStatusId(int videoid, int statusid) {
		DatabaseOpenHelper writerhelper = null;
		SQLiteDatabase writer = null;
		
		try {
			writerhelper = new DatabaseOpenHelper(this);
			writer = writerhelper.getWritableDatabase();
			
			ContentValues videovalues = new ContentValues();
			videovalues.put("downloaded", String.valueOf(statusid));
			writer.update("video", videovalues, "videoid=?", new String[] {String.valueOf(videoid)});
			
			Intent downloaderintent = new Intent();
			downloaderintent.setAction("smart.trainer.DownloaderBroadcast");
			downloaderintent.putExtra("message", "Video with id " + videoid + " has been given a status id of " + statusid + ".");
			sendBroadcast(downloaderintent);
		}
		catch (Exception e) {
			Intent downloaderintent = new Intent();
			downloaderintent.setAction("smart.trainer.DownloaderBroadcast");
			downloaderintent.putExtra("message", e.toString());
			sendBroadcast(downloaderintent);
		}
		finally {
			writer.close();
			writerhelper.close();
		}
	}
}
