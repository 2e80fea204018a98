/*
 * Plays a lesson video, or, in embedded mode, passes a featured-video address to whatever app
 * handles a view intent, and records when the user has watched it. onCreate reads the "embedded"
 * and "videoid" extras and starts playback. onResume polls playback progress every 100 ms through
 * the shared handler. onPause stops the polling and, once the watched flag is set, runs
 * updateWatched. updateWatched writes watched=1 to the local video row and, in online mode, posts
 * an "updatewatched" action to the app's API on a background thread.
 */
package smart.trainer;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.widget.MediaController;
import android.widget.VideoView;

import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class ActivityVideo extends ActivityParent {
	VideoView vvVideo;
	int videoid = 0;
	/**
	 * Set by the progress poll or, for non-embedded playback, by completion. It is read by
	 * onResume, to decide whether to poll, and by onPause, to decide whether to save.
	 */
	boolean watched = false;
	boolean embedded = false;
	/**
	 * Set just before updateWatched runs, so repeated pauses of the same instance save the watched
	 * state at most once.
	 */
	boolean updated = false;
	
	// Marks the video as watched once playback passes the halfway point
	Runnable runnable = new Runnable() {
	    @Override
	    public void run() {
	        // Positions are in milliseconds, and doubles keep the percentage from truncating. At
	        // 61000 of 120000 ms the value is about 50.8, so watched becomes true and polling
	        // stops. At exactly 60000 it is 50, which is not above 50, so the poll reschedules
	        // itself.
	        double current = vvVideo.getCurrentPosition();
	        double duration = vvVideo.getDuration();
	        if ((current * 100 / duration) > 50) watched = true;
	        else handler.postDelayed(this, 100);
	    }
	};
	/**
	 * Created while the activity is built, so it posts the polling runnable to that thread's
	 * looper.
	 */
	Handler handler = new Handler();
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        vvVideo = (VideoView) findViewById(R.id.vvVideo);
        vvVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        	@Override
        	public void onCompletion(MediaPlayer mp) {
                // Embedded playback never marks the video watched on completion. Both kinds of
                // playback close the activity, which leads to onPause.
                if (!embedded) watched = true;
        		finish();
        	}
        });
        // Missing extras fall back to embedded false and videoid 0.
        embedded = getIntent().getBooleanExtra("embedded", false);
        videoid = getIntent().getIntExtra("videoid", 0);
        Cursor cVideos = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        cVideos.moveToFirst();
        vvVideo.setMediaController(new MediaController(this));
        if (embedded) {
			// In embedded mode no local path is set. A separate thread launches the featured-video
			// address in another app and then closes this activity.
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
		            Intent intent = new Intent(Intent.ACTION_VIEW);
		            intent.setData(Uri.parse(getResources().getString(R.string.app_featured_video)));
					startActivity(intent);
					finish();
				}
			});
			thread.start();
        }
        else {
        	// The file name is the numeric video id in the downloader's folder, e.g. videoid 12
        	// becomes "<external storage>/.smart/12.smart".
        	vvVideo.setVideoPath(DownloaderService.getOutputPath() + String.valueOf(videoid) + ".smart");
        }
        vvVideo.requestFocus();
        cVideos.close();
        vvVideo.start();
        
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Polling restarts only while the halfway point has not yet been reached.
        if (!watched) handler.postDelayed(runnable, 100);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Stops the poll while the activity is not in the foreground. onResume posts it again.
        handler.removeCallbacks(runnable);
        if (!updated && watched) {
            updated = true;
            updateWatched();
        }
    }

    private void updateWatched() {
        DatabaseOpenHelper updaterhelper = new DatabaseOpenHelper(this);
        SQLiteDatabase updater = updaterhelper.getWritableDatabase();
        ContentValues contentvalues = new ContentValues();
        contentvalues.put("watched", 1);
        // Only the row whose videoid matches is changed. If no row matches, nothing is written.
        updater.update("video", contentvalues, "videoid=?", new String[] { String.valueOf(videoid) });
        updater.close();
        updaterhelper.close();
        if (isOnlineMode()) {
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// The user id comes from the "smarttrainer" preferences and is an empty
						// string if none was stored.
						String userid = getSharedPreferences("smarttrainer", MODE_PRIVATE).getString("userid", "");
				        HttpClient httpclient = new DefaultHttpClient();
				        HttpPost httppost = new HttpPost(getResources().getString(R.string.app_androidapi));
						ArrayList<NameValuePair> namevaluepairs = new ArrayList<NameValuePair>();
						namevaluepairs.add(new BasicNameValuePair("action", "updatewatched"));
						namevaluepairs.add(new BasicNameValuePair("userid", userid));
						namevaluepairs.add(new BasicNameValuePair("videoid", String.valueOf(videoid)));
						UrlEncodedFormEntity urlencodedformentity = new UrlEncodedFormEntity(namevaluepairs);
			            httppost.setEntity(urlencodedformentity);
			            // The response body is read and ignored. Any exception is swallowed, so a
			            // failed request leaves only the local flag set.
			            HttpResponse response = httpclient.execute(httppost);
			            HttpEntity entity = response.getEntity();
			            @SuppressWarnings("unused")
			            String responsestring = EntityUtils.toString(entity);
			            if (urlencodedformentity != null) urlencodedformentity.consumeContent();
					}
					catch (Exception exception) { // do nothing
					}
				}
			});
			thread.start();
        }
    }
}
