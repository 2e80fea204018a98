/*
 * Runs the app's main screen, switching between a profile tab, a content tab of downloaded,
 * watched or purchased courses, and a sports list. Data comes from local SQLite tables and, when
 * isOnlineMode() reports true, from form posts to the app_androidapi URL, whose replies start with
 * "1" on success. Worker threads and AsyncTasks do the database and network work and pass view
 * changes to the UI thread through addView, removeViews and showLinearLayout. getDimensions fills
 * shortest early in onCreate, and most sizes derive from it. The online flag lives in the
 * "smarttrainer" preferences, which setOnline rewrites.
 */
package smart.trainer;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.plus.PlusClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import smart.trainer.cache.BitmapLruCache;
import smart.trainer.cache.DiskLruImageCache;
import smart.trainer.cache.ImageFetcher;

/**
 * Extends ActivityParent, from which isOnlineMode, showOfflineMessage and the overridden hook
 * come.
 */
public class ActivityMain extends ActivityParent
{	
	private static final String DISK_CACHE_SUBDIR = "content";
	private static final String COACH_IMAGE_CACHE_DIR = "coachimages";
	/**
	 * Disk cache limit in bytes, 1024*1024*10 = 10,485,760. It is handed to the DiskLruImageCache
	 * built in onCreate together with the content subdirectory, PNG format and quality 70.
	 */
	private static final int DISK_CACHE_SIZE = 1024*1024*10;
	public static final String EXTRA_IMAGE = "extra_image";
	Context context;
	Bitmap bitmap;
	ImageView imgMode, imgProfileMode, imgProfilePicture;
	TextView lblContent, lblFullName, lblSport, lblProfile, txtContent;
	EditText edtFirstName, edtLastName;
	LinearLayout llContent, llProfile, llSports, llMain, llTutorial, llProcessing, llButton, llTextboxes;
	Uri uriImage;
	boolean online;
	String userid, email;
	/**
	 * Smaller and larger side of the display in pixels, set by getDimensions and zero until then.
	 * With a 720x1280 display shortest is 720, so a sport row is 180 px high, a course placeholder
	 * is 576x504 and the tutorial dialog is at most 576 px wide.
	 */
	int shortest=0, longest=0;
	static PlusClient mPlusClient;
	static BitmapFactory.Options options;
	ScrollView svMain;
	/**
	 * Parallel drawable tables indexed by sportid-1, so sport 1 maps to the first entry of each.
	 * The coloured table serves activated and main sports, and the grey one serves sports not yet
	 * activated. Each holds ten entries, so only sport ids 1 to 10 get a picture.
	 */
	int[] arrSportImages;
	int[] arrSportImagesGrey;
	boolean busyFetchingCoaches = false;
	/**
	 * Set while a getsports worker runs and cleared in its finally block, so taps and broadcasts
	 * that arrive meanwhile start no second worker.
	 */
	boolean busyFetchingSports = false;
	TelephonyManager telephonymanager;
	int mainsportid;
	IntentFilter activatedsportfilter;
	BroadcastReceiver activatedsportreceiver;
	boolean isActivityAlive = true;
	boolean myContentAlive = false;
	/**
	 * Reset before each batch of courses is filled in. displayCourse sets it the first time it
	 * skips a course for lack of an image while offline, so the offline message appears once per
	 * batch.
	 */
	boolean messagedisplayed;
	/**
	 * Evicted together with the disk cache when the user confirms quitting.
	 */
	private BitmapLruCache mMemoryCache = new BitmapLruCache();
	/**
	 * Built in onCreate over the content subdirectory and emptied on log out and on a confirmed
	 * quit.
	 */
	private DiskLruImageCache mDiskLruimageCache;
	private ImageFetcher mImageFetcher;
	private Object mDiskCacheLock = new Object();
	private CompressFormat mCompressFormat = CompressFormat.PNG;
	private int mCompressQuality = 70;
	private String mImageUrl;
	private boolean MdiskCacheStarting = true;
	ReentrantLock lock = new ReentrantLock();
	/**
	 * Handshake between the getContent worker and the UI thread. The worker waits on condition
	 * after posting each placeholder, and addViewAndSignalAll signals it once that placeholder is
	 * attached.
	 */
	Condition condition = lock.newCondition();
	/**
	 * Page size for the content tab. With 23 courses the first build shows 10, and each view more
	 * press adds up to 10 more, reaching 20 and then 23.
	 */
	int COURSES_AT_ONCE = 10;
	
    /**
     * Wires up the tab labels and buttons, reads userid, email and the online flag from the
     * "smarttrainer" preferences, measures the display and opens on the profile tab. The
     * ActivatedSport receiver is only created here; onResume registers it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        // get context
        context = this;
        
        // initialize controls
        svMain = (ScrollView) findViewById(R.id.svMain);
        llMain = (LinearLayout) findViewById(R.id.llMain);
		llProfile = (LinearLayout) findViewById(R.id.llProfile);
		llContent = (LinearLayout) findViewById(R.id.llContent);
		llTutorial = (LinearLayout) findViewById(R.id.llTutorial);
		llSports = (LinearLayout) findViewById(R.id.llSports);
		llProcessing = (LinearLayout) findViewById(R.id.llProcessing);
		llButton = (LinearLayout) findViewById(R.id.llButton);
		llTextboxes = (LinearLayout) findViewById(R.id.llTextboxes);
		lblProfile = (TextView) findViewById(R.id.lblProfile);
        lblContent = (TextView) findViewById(R.id.lblContent);
		lblSport = (TextView) findViewById(R.id.lblSport);
		lblFullName = (TextView) findViewById(R.id.lblFullName);
		imgProfilePicture = (ImageView) findViewById(R.id.imgProfilePicture);
       	imgMode = (ImageView) findViewById(R.id.imgMode);
		imgProfileMode = (ImageView) findViewById(R.id.imgProfileMode);
		edtFirstName = (EditText) findViewById(R.id.edtFirstName);
		edtLastName = (EditText) findViewById(R.id.edtLastName);
		
		// initialize cache parameters
		mDiskLruimageCache = new DiskLruImageCache(context, DISK_CACHE_SUBDIR, DISK_CACHE_SIZE, mCompressFormat, mCompressQuality);
		
		// set listener for clicking on the featured video
		ImageView imgFeaturedVideo = (ImageView) findViewById(R.id.imgFeaturedVideo);
		imgFeaturedVideo.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				playFeaturedVideo();
			}
		});
		
		// set listener for clicking on the profile pic image
		imgProfilePicture.setOnClickListener(new View.OnClickListener() 
		{	
			public void onClick(View v) 
			{
				getImage();
			}
		});
		
		// set listener for the profile tab image
		lblProfile.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				showprofile();
			}
		});
				
		// set listener for the content tab image
		lblContent.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				getContent(0);
			}
		});
		
		// set listener for the sport tab image
		lblSport.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				getsports();
			}
		});
		
		// set listener for mode image
		imgMode.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				showConnectivity();
			}
		});
		
		// set listener for accessing textboxes
		llProfile.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				showButton();
			}
		});
		
		// get telephone manager
		telephonymanager = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
		
        // get userid
        SharedPreferences sharedpreferences = getSharedPreferences("smarttrainer", Context.MODE_PRIVATE);
		// Missing preference keys read as an empty userid, an empty email and offline mode.
		userid = sharedpreferences.getString("userid", "");
		email = sharedpreferences.getString("email", "");
		online = sharedpreferences.getBoolean("online", false);
		// Refreshes the mode icons and writes the flag straight back to preferences.
		setOnline();
		mainsportid = Integer.parseInt(sharedpreferences.getString("sportid", "0"));
		// This editor's changes, the activated flag and possibly the whatsnew number, are written
		// only by the single commit at the end of onCreate.
		Editor editor = sharedpreferences.edit();
		editor.putBoolean("activated", true);
		// broadcast receiver on the status of a user's sports
		activatedsportreceiver = new BroadcastReceiver()
		{
			// Any broadcast matching the ActivatedSport filter rebuilds the sports list; getsports
			// ignores it while a fetch is already running.
			@Override
			public void onReceive(Context context, Intent intent) 
			{
				getsports();
			}
		};
		// filter on the status of a user's main sport
		activatedsportfilter = new IntentFilter("smart.trainer.ActivatedSport");
		// print in log the device memory stats
		Log.w("--------Runtime Total Memory",""+Runtime.getRuntime().totalMemory());
		Log.w("--------Runtime Max Memory",""+Runtime.getRuntime().maxMemory());
		Log.w("--------Runtime Free Memory",""+Runtime.getRuntime().freeMemory());
		// Must come before showTutorial below and before any layout sized from shortest, which
		// would otherwise be built with zero sizes.
		getDimensions();
		
		// show contents of profile tab
		getprofile();
		// Profile is tab 1 of showLinearLayout, which hides the other tab layouts first.
		showLinearLayout(1, null);
		
		arrSportImages = new int[]{R.drawable.sport_rugby, R.drawable.sport_golf, R.drawable.sport_soccer, R.drawable.sport_cricket, R.drawable.sport_tennis, R.drawable.sport_workouts, R.drawable.sport_netball, R.drawable.sport_hockey, R.drawable.sport_swimming, R.drawable.sport_angling};
		arrSportImagesGrey = new int[]{R.drawable.sport_rugby_grey, R.drawable.sport_golf_grey, R.drawable.sport_soccer_grey, R.drawable.sport_cricket_grey, R.drawable.sport_tennis_grey, R.drawable.sport_workouts_grey, R.drawable.sport_netball_grey, R.drawable.sport_hockey_grey, R.drawable.sport_swimming_grey, R.drawable.sport_angling_grey};
			
		// The tutorial dialog shows once per value of the whatsnew marker. A first launch reads 0,
		// which differs from 2, so it stores 2 and shows the tutorial; later launches read 2 and
		// skip it.
		int oldwhatsnew = sharedpreferences.getInt("whatsnew", 0);
		int newwhatsnew = 2;
		if (oldwhatsnew != newwhatsnew)
		{
			editor.putInt("whatsnew", newwhatsnew);
			showTutorial();
		}
		// One commit writes both the activated flag and any new whatsnew marker.
		editor.commit();
   }
    
	@Override
	protected void onPause()
	{
		super.onPause();
		// The content and sports views are dropped here and rebuilt in onResume if their tab is
		// still the visible one. removeViews also empties the tutorial layout.
		removeViews(llContent);
		removeViews(llSports);
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, and the empty catch swallows it, so this call and the matching one in
		// onDestroy can both run.
		try {unregisterReceiver(activatedsportreceiver);} catch (Exception e) {}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		try {unregisterReceiver(activatedsportreceiver);} catch (Exception e) {}
		isActivityAlive = false;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
	    super.onConfigurationChanged(newConfig);
	    
	    // Shows the vertical scroll bar only in landscape; other orientation values leave it
	    // unchanged.
	    switch (newConfig.orientation) 
	    {
	    case Configuration.ORIENTATION_LANDSCAPE:
	    	svMain.setVerticalScrollBarEnabled(true);
	        break;
	    case Configuration.ORIENTATION_PORTRAIT:
	    	svMain.setVerticalScrollBarEnabled(false);
	        break;
	    }
	}
	
	private void showConnectivity()
	{
		Intent intent = new Intent(this, ActivityConnectivity.class);
		intent.putExtra("loggedin", true);
		// Request code 2 brings back an "online" extra, which onActivityResult applies to the mode
		// icons.
		startActivityForResult(intent,2);
		overridePendingTransition(R.anim.inright, R.anim.outleft);
	}
	
	// initiate intent for downloads activity
	private void showDownloads()
	{
		Intent intent = new Intent(this, ActivityDownloads.class);
		startActivity(intent);
	}
		
	// back button listener which asks the user to confirm quitting
	@Override
	public void onBackPressed() 
	{
		try
		{
			// Yes finishes the activity and empties the disk and memory image caches. Cancelling
			// the dialog with back or an outside tap also finishes, but leaves the caches. No only
			// closes the dialog. A failure while building the dialog is logged, and the back press
			// then does nothing else.
			AlertDialog.Builder builder = new AlertDialog.Builder(context)
						.setTitle("SmartTrainer")
						.setMessage("Are you sure you want to quit smart trainer?")
						.setPositiveButton("Yes", new DialogInterface.OnClickListener() 
						{  
							public void onClick(DialogInterface dialog, int which) 
							{ 
								finish();
								mDiskLruimageCache.clearCache();
								mMemoryCache.evictAll();
							}  
						})  
						.setNegativeButton("No", null)
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							public void onCancel(DialogInterface dialog) 
							{
								finish();
							}
						});  
			AlertDialog alertdialog = builder.create();
			alertdialog.show();
		}
		catch (Exception e)
		{
			Log.w("---OnBackPressed----",""+e);
		}
	}
	
	/**
	 * The featured video needs online mode; offline, only the offline message appears.
	 */
	private void playFeaturedVideo()
	{
		if (isOnlineMode()==true)
		{
			Intent intent = new Intent(this, ActivityVideo.class);
			intent.putExtra("embedded", true);
			startActivity(intent);
		}
		else
		{
			showOfflineMessage();
		}
	}
	
	/**
	 * Refreshes whichever of the content or sports tabs is showing, since onPause removed their
	 * views. It then registers the ActivatedSport receiver that onPause and onDestroy unregister.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// refresh the visible tab
		if(llContent.getVisibility()==View.VISIBLE)
		{
			// 0 means start from the first course, clearing the tab and rebuilding its first page.
			getContent(0);
		}
		if(llSports.getVisibility()==View.VISIBLE)
		{
			getsports();
		}
		registerReceiver(activatedsportreceiver, activatedsportfilter);
	}
	
	// calls the AsyncTask to populate profile image
	private void getprofile()
	{
		// The task fills the name fields from the user table on the UI thread and sets the stored
		// picture once it decodes. The profile tab is shown at once without waiting for it.
		BitmapLoaderTask task = new BitmapLoaderTask(imgProfilePicture);
		task.execute();
		showprofile();
	}
	
	
	// removes content from the tutorial viewgroup and shows the profile viewgroup
	private void showprofile()
	{
		// Clears the welcome image that showTutorialImage places in llTutorial, which is not one
		// of the layouts showLinearLayout hides.
		removeViews(llTutorial);
		showLinearLayout(1, null);
	}
	
	// displays appropriate image on mode depending on online status 
	@Override
	protected void hook()
	{
		// Posted to the UI thread so it can be called from any thread. It rereads the online
		// preference, refreshes both icons, and setOnline writes the same value back.
		runOnUiThread(new Runnable()
		{
			public void run() 
			{	
				SharedPreferences sharedpreferences = getSharedPreferences("smarttrainer", Context.MODE_PRIVATE);
				online = sharedpreferences.getBoolean("online", false);
				setOnline();
			}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Opens the tutorial dialog under the "dialog" tag with a square size given in pixels.
	 */
	private void showTutorial()
	{
		FragmentTransaction fragmenttransaction = getSupportFragmentManager().beginTransaction();
		Fragment previousfragment = getSupportFragmentManager().findFragmentByTag("dialog");
		if (previousfragment != null) 
		{
			fragmenttransaction.remove(previousfragment);
		}
		fragmenttransaction.addToBackStack(null);
		
	    // Create and show the dialog.
	    MyDialogFragment newfragment = new MyDialogFragment();
	    Bundle args = new Bundle();
	    // 400 dp becomes pixels by the display density and is capped at 80 percent of shortest. At
	    // density 2.0 that is 800 px, and with shortest 720 the cap of 576 wins, so width and
	    // height are both 576.
	    int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 400, getResources().getDisplayMetrics());
	    int max = (int) (shortest*0.8);
	    args.putInt("width", width<max?width:max);
	    args.putInt("height", width<max?width:max);
	    newfragment.setArguments(args);
	    newfragment.show(getSupportFragmentManager(), "dialog");
	}
	
	// this method handles when a particular item in the menu is selected
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		// After handling an item, every case falls through to the superclass call.
		switch (item.getItemId()) 
		{		
		// Editing the profile needs online mode. Request code 1 makes onActivityResult reload the
		// profile when the editor returns OK.
		case R.id.edit_profile:
			if (isOnlineMode() == true)
			{
				Intent intentProfile = new Intent(context, ActivityProfile.class);
				startActivityForResult(intentProfile,1);
			}
			else
				showOfflineMessage();
			break;
		case R.id.tutorial:
			showTutorial();
			break;
		case R.id.about:
			AlertDialog.Builder builder = new AlertDialog.Builder(context)
						.setTitle("SmartTrainer")
						.setMessage(getResources().getString(R.string.app_version))
						.setNegativeButton("Back", null);
			AlertDialog alertdialog = builder.create();
			alertdialog.show();
		    break;
		// Logging out clears the "stay" preference, opens the sign-in screen, empties the disk
		// image cache and finishes this screen. userid and the online flag stay in preferences.
		case R.id.log_out:
		    SharedPreferences sharedpreferences = getSharedPreferences("smarttrainer", Context.MODE_PRIVATE);
		    Editor editor = sharedpreferences.edit();
			editor.putBoolean("stay", false);
			editor.commit();
			Intent intent = new Intent(context, ActivitySignIn.class);
			startActivity(intent);
			mDiskLruimageCache.clearCache();
			finish();
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}
	
	private void showTextboxes()
	{
		runOnUiThread(new Runnable()
		{
			public void run() 
			{
	            llButton.setVisibility(View.GONE);
	            llTextboxes.setVisibility(View.VISIBLE);
			}
		});
	}
	
	/**
	 * Runs on a profile tap. It copies the two name fields into the full name label, swaps the
	 * text boxes for the button row and stores the names in the user table.
	 */
	private void showButton()
	{
		runOnUiThread(new Runnable()
		{
			public void run() 
			{
	            lblFullName.setText(edtFirstName.getText() + " " + edtLastName.getText());
	            llTextboxes.setVisibility(View.GONE);
	            llButton.setVisibility(View.VISIBLE);
	    		DatabaseOpenHelper updaterhelper = new DatabaseOpenHelper(context);
	    		SQLiteDatabase updater = updaterhelper.getWritableDatabase();
	    		ContentValues contentvalues = new ContentValues();
				contentvalues.put("userfirstname", edtFirstName.getText().toString());
				contentvalues.put("userlastname", edtLastName.getText().toString());
				// A null where clause updates every row of the user table.
				updater.update("user", contentvalues, null, null);			
				updater.close();
				updaterhelper.close();
			}
		});
	}
	
	// Calculate an inSampleSize for use in a BitmapFactory.Options object when decoding
	// bitmaps using the decode* methods from {@link BitmapFactory}. This implementation
	// calculates the closest inSampleSize that will result in the final decoded bitmap
	// having a width and height equal to or larger than the requested size.
	public static int calculateInSampleSize(int width, int height, int reqSize) 
	{ 
		// Takes the floor of each side divided by reqSize and keeps the smaller factor, so neither
		// decoded side falls below reqSize. For 3000x2000 with reqSize 360 the factors are 8 and
		// 5, giving 5. A side shorter than reqSize gives 0, which BitmapFactory treats like 1, a
		// full-size decode.
		int inSampleSize = 1; 

	    // Account for both height and width
	    inSampleSize = (int)Math.floor((float)width / reqSize);
	    int height2Check = (int)Math.floor((float)height / reqSize);
	    inSampleSize = inSampleSize < height2Check ? inSampleSize : height2Check;

	    return inSampleSize;
	}
	
	// Decode and sample down a bitmap from a file to the requested width and
	// height.
	public static Bitmap decodeSampledBitmapFromPath(String path, int width, int height, int reqSize) 
	{
	    // Stores the options in the shared static field options, which every call replaces, then
	    // decodes with it. BitmapFactory may round the sample factor down to a power of two.
	    try
	    {
		    // Calculate inSampleSize
		    options = new BitmapFactory.Options();
		    options.inSampleSize = calculateInSampleSize(width, height, reqSize);
	    }
	    catch (Exception e) {Log.d("**Exception_options**",""+e.toString());}

	    // Decode bitmap with inSampleSize set
	    return BitmapFactory.decodeFile(path, options);
	}
	
	// async task to get image, resize, rotate and upload to the profiles webservice
    class BitmapWorkerTask extends AsyncTask <String, Void, Bitmap>
	{                
		/**
		 * Weak reference, so the task does not keep the image view alive after the screen goes
		 * away. onPostExecute checks it before use.
		 */
		private final WeakReference<ImageView> imageViewReference;
		
		public BitmapWorkerTask (ImageView imageView)
		{
			imageViewReference = new WeakReference<ImageView>(imageView);
		}
		
		@Override
		protected Bitmap doInBackground(String... params)
		{
			// params carries the file path, the picture's width and its height as strings, in that
			// order, as built in onActivityResult.
			String path = params[0];
			// 1 is ExifInterface.ORIENTATION_NORMAL, the value kept when the EXIF data cannot be
			// read.
			int orientation = 1;
			try 
			{
				 ExifInterface  exif = new ExifInterface (path);	  
			     orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
			Matrix matrix = new Matrix();
		 
	      // The EXIF orientation becomes a rotation of 90, 180 or 270 degrees, applied while
	      // cropping. Any other value, mirrored ones included, leaves the picture unrotated.
	      switch(orientation) 
	      {
	          case ExifInterface.ORIENTATION_ROTATE_90: 
	          {       	  
	              matrix.postRotate(90); 
	              break;
	          }
	          case ExifInterface.ORIENTATION_ROTATE_180:  
	          {
	              matrix.postRotate(180);  
	              break;
	          } 
	          case ExifInterface.ORIENTATION_ROTATE_270: 
	          {
	              matrix.postRotate(270); 
	              break;
	          }
	          default: 
	          { 
	              matrix.postRotate(0); 
	              break;
	          }     	             	          
	      }
	      
	      try
	      {			    	     
	    	  // The width and height come from the media store and only choose the sample factor;
	    	  // the crop below uses the decoded bitmap's own size.
	    	  int width = Integer.parseInt(params[1]);
	    	  int height = Integer.parseInt(params[2]);
	    	  // The profile picture is a square half the shortest screen side, or the picture's
	    	  // shorter side if that is less. On a 720x1280 screen that is 360 px.
	    	  int reqSize = (int) (shortest*0.5);
	    	  // The result is kept in the activity field bitmap, which is also what this method
	    	  // returns.
	    	  bitmap = decodeSampledBitmapFromPath(path, width, height, reqSize);
	    	  // The square side shrinks to the decoded picture's shorter side when that is
	    	  // smaller, so the crop stays inside the bitmap.
	    	  reqSize = Math.min(reqSize, Math.min(bitmap.getWidth(), bitmap.getHeight()));
	    	  // Cuts a centred square and rotates it. If the decode gives 750x500 with reqSize
	    	  // 360, the crop starts at x=(750-360)/2=195 and y=(500-360)/2=70.
	    	  bitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth()-reqSize)/2, (bitmap.getHeight()-reqSize)/2, reqSize, reqSize, matrix,true);
	    	  // convert bitmap to byte array
	    	  ByteArrayOutputStream stream = new ByteArrayOutputStream();
	    	  // The square is stored as JPEG at quality 100, the same encoding uploadProfile later
	    	  // sends.
	    	  bitmap.compress(CompressFormat.JPEG, 100, stream);
	    	  byte[] decodedString = stream.toByteArray();
	    	  // write to sqlite
	    	  DatabaseOpenHelper updaterhelper = new DatabaseOpenHelper(context);
	    	  SQLiteDatabase updater = updaterhelper.getWritableDatabase();
	    	  ContentValues contentvalues = new ContentValues();
	    	  contentvalues.put("userimage", decodedString);
	    	  // A null where clause writes the picture into every row of the user table, where
	    	  // BitmapLoaderTask reads it back.
	    	  updater.update("user", contentvalues, null, null);			
	    	  updater.close();
	    	  updaterhelper.close();
	      }
	      catch(Exception e)
	      {
	    	  Log.d("++Exception at image processing on background++",""+e.toString());
	      }
	      // If a failure follows the decode, the field keeps whatever it last held, possibly null.
	      // onPostExecute then skips both display and upload when it is null.
	      return bitmap;
		}
		
		@Override
		protected void onPostExecute(Bitmap bitmap) 
		{
			if (imageViewReference != null && bitmap != null)
			{
				final ImageView imageView = imageViewReference.get();
				if (imageView != null)
				{
					imageView.setImageBitmap(bitmap);
				}

				 // The upload reads the picture from the image view, so it starts only after the
				 // bitmap is set above. Offline, showLinearLayout(0, ...) only opens the message
				 // dialog and changes no tab.
				 if(isOnlineMode() == true)
				 {
					 uploadProfile();
				 }
				 else
				 {
					 showLinearLayout(0, "Your profile picture could not be uploaded to the server because the application is in offline mode.");
				 }
			}
		}
	}
	
    // AsyncTask to decode the byte array from sqlite to bitmap
    class BitmapLoaderTask extends AsyncTask<Void, Void, Bitmap>
    {
        /**
         * Weak reference, so the loader does not keep the profile image view alive.
         */
        private final WeakReference<ImageView> imageViewReference;

        public BitmapLoaderTask(ImageView imageView)
        {
            imageViewReference = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected Bitmap doInBackground(Void... arg0)
        {
    		// Reads the first row of the user table: first name, last name and the stored picture
    		// blob.
    		DatabaseOpenHelper readerhelper = new DatabaseOpenHelper(context);
    		SQLiteDatabase reader = readerhelper.getReadableDatabase();
    		Cursor cursor = reader.query("user", new String[]{"userfirstname", "userlastname", "userimage"}, null, null, null, null, null);
    		cursor.moveToFirst();
    		final String firstname = cursor.getString(0);
    		final String lastname = cursor.getString(1);
    		// The name widgets may only be touched on the UI thread, so they are set through a
    		// posted runnable while decoding continues here.
    		runOnUiThread(new Runnable()
    		{
				public void run()
				{
		    		edtFirstName.setText(firstname);
		    		edtLastName.setText(lastname);
		    		lblFullName.setText(firstname + " " + lastname);
				}
    		});
    		byte[] decodedString = cursor.getBlob(2);
    		// Decodes the blob saved by BitmapWorkerTask. A null result from BitmapFactory leaves
    		// the current picture in place, because onPostExecute checks for it.
    		Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
    		cursor.close();
    		reader.close();
    		readerhelper.close();
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) 
        {
            if (imageViewReference != null && bitmap != null)
            {
                final ImageView imageView = imageViewReference.get();
                if (imageView != null)
                {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }
    
    
	// upload profile picture and related data
	@SuppressWarnings("deprecation")
	private void uploadProfile()
	{
		// Runs the upload on its own thread because the HTTP call blocks. Every path ends on the
		// profile tab with a success or failure dialog.
		Thread thread = new Thread(new Runnable () 
		{
			public void run() 
			{
				try 
				{
					// Priority 10 is Process.THREAD_PRIORITY_BACKGROUND.
					android.os.Process.setThreadPriority(10);
					
					// Tab 4 hides the tab layouts and shows the processing layout until a result
					// arrives.
					showLinearLayout(4, null);
					
					HttpClient httpclient = new DefaultHttpClient();
					HttpPost httppost = new HttpPost(getResources().getString(R.string.app_androidapi));
					// Multipart form with the partiallyupdateprofile action, the stored userid,
					// both name fields and the picture as profilephoto.jpg.
					MultipartEntity multipartentity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			        multipartentity.addPart("action", new StringBody("partiallyupdateprofile"));
			        multipartentity.addPart("userid", new StringBody(userid));
			        multipartentity.addPart("firstname", new StringBody(edtFirstName.getText().toString()));
			        multipartentity.addPart("lastname", new StringBody(edtLastName.getText().toString()));
			        
			        // Takes the picture shown in the profile image view, so that view must hold a
			        // BitmapDrawable; anything else throws and lands in the failure branch.
			        Bitmap bitmap = ((BitmapDrawable) imgProfilePicture.getDrawable()).getBitmap();
			        ByteArrayOutputStream stream = new ByteArrayOutputStream();
			        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
			        byte[] decodedString = stream.toByteArray();
			        ByteArrayBody profilephoto = new ByteArrayBody(decodedString, "profilephoto.jpg");
			        multipartentity.addPart("profilephoto", profilephoto);
			        
			        httppost.setEntity(multipartentity);
					HttpResponse httpresponse = httpclient.execute(httppost);

					String responseString = EntityUtils.toString(httpresponse.getEntity());
					
					// Success is a reply whose first character is "1". An empty reply makes
					// substring throw and is handled as a failure by the catch below.
					if (responseString.substring(0,1).equals("1"))
					{
						showLinearLayout(1, "Your profile information was uploaded successfully.");
					}
					else
					{
						showLinearLayout(1, "We were unable to upload your profile information at this time.");
					}
				}				
				catch (Exception e)
				{
					showLinearLayout(1, "We were unable to upload your profile information at this time.");
				}
			}	
		});
		
		thread.start();
	}
		
	/**
	 * Switching to online requires an active network; switching to offline is always allowed.
	 * Either way, setOnline stores the new value.
	 */
	private void toggleOnline()
	{
		if (online == false && hasConnectivity() == false)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(context)
							.setTitle("SmartTrainer")
							.setMessage("You do not currently have connectivity. Please turn on a mobile or wifi data connection to use online mode.")
							.setNegativeButton("OK", null);
			AlertDialog alertdialog = builder.create();
			alertdialog.show();
		}
		else
		{
			// Flips the flag: false becomes true and true becomes false.
			online = (online == false);
			setOnline();
		}
	}
	
	private void setOnline()
	{
		// The mode button and profile badge icons follow the flag. The flag is committed to
		// preferences, so other screens and later launches read it.
		imgMode.setImageResource(online == true ? R.drawable.button_online_profile : R.drawable.button_offline_profile );
		imgProfileMode.setImageResource(online == true ? R.drawable.profile_on : R.drawable.profile_off );
		SharedPreferences sharedpreferences = getSharedPreferences("smarttrainer", Context.MODE_PRIVATE);
		Editor editor = sharedpreferences.edit();
		editor.putBoolean("online", (online));
		editor.commit();
	}

	// checks for connectivity
	private boolean hasConnectivity()
	{
		ConnectivityManager connectivitymanager  = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);		
		// Counts as connected only when an active network exists and reports itself connected; no
		// active network counts as no connectivity.
		return (connectivitymanager.getActiveNetworkInfo() != null && connectivitymanager.getActiveNetworkInfo().isConnected());
	}
			
	// show/hide linear layouts
	private void showLinearLayout(final int which, final String message)
	{
		// Everything is posted to the UI thread so worker threads can call it. which 0 shows only
		// the message; 1 is profile, 2 content, 3 sports and 4 the processing layout. A null or
		// empty message shows no dialog.
		runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				// first hide all linear layouts
				if (which != 0)
				{
					// Hiding all four layouts first leaves at most one of them visible after the
					// switch for which values 1 to 4.
					llProfile.setVisibility(View.GONE);
					llContent.setVisibility(View.GONE);
					llSports.setVisibility(View.GONE);
					llProcessing.setVisibility(View.GONE);
				}
				
				// determine which screen to show
				switch (which)
				{
				// Tabs 1 to 3 also swap the tab backgrounds, so the chosen label looks open and
				// the other two look closed.
				case 1: 
					// profile
					try
					{
						llProfile.setVisibility(View.VISIBLE);
						// change tabs
						lblProfile.setBackgroundResource(R.drawable.open_tab);
						lblContent.setBackgroundResource(R.drawable.closed_tab);
						lblSport.setBackgroundResource(R.drawable.closed_tab);
						// change profile screen according to online or offline status
						SharedPreferences sharedpreferences = getSharedPreferences("smarttrainer", Context.MODE_PRIVATE);
						// The profile tab rereads the stored mode, and setOnline below refreshes
						// the icons from it.
						online = sharedpreferences.getBoolean("online", false);
					}
					catch(Exception e) {Log.d("case 1********",""+e.toString());}
					catch(OutOfMemoryError e2) {Log.d("case 1***OOM*****",""+e2.toString());}
					setOnline();
					break;
				case 2:
					// content
					try
					{
						llContent.setVisibility(View.VISIBLE);
						// change tabs
						lblProfile.setBackgroundResource(R.drawable.closed_tab);
						lblContent.setBackgroundResource(R.drawable.open_tab);						
						lblSport.setBackgroundResource(R.drawable.closed_tab);
					}
					catch(Exception e) {Log.d("case 2********",""+e.toString());}
					catch(OutOfMemoryError e2) {Log.d("case 2***OOM*****",""+e2.toString());}
					
					break;
				case 3:
					// sport
					try
					{
						llSports.setVisibility(View.VISIBLE);
						// change tabs
						lblProfile.setBackgroundResource(R.drawable.closed_tab);
						lblContent.setBackgroundResource(R.drawable.closed_tab);
						lblSport.setBackgroundResource(R.drawable.open_tab);
					}
					catch(Exception e) {Log.d("case 3********",""+e.toString());}
					catch(OutOfMemoryError e2) {Log.d("case 3***OOM*****",""+e2.toString());}
					break;
				// The processing layout has no tab of its own, so the tab backgrounds keep their
				// previous look.
				case 4:
					// general processing
					llProcessing.setVisibility(View.VISIBLE);
					break;
				}
				if (message != null)
				{
					if (!message.equals(""))
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(context)
											.setTitle("SmartTrainer")
											.setMessage(message)
											.setNegativeButton("OK", null);
						AlertDialog alertdialog = builder.create();
						alertdialog.show();
					}
				}
			}
		});
	}
	// thread safe add to viewgroup
	private void addView(final ViewGroup parent, final View child)
	{
		// Posted so callers on worker threads can attach views. runOnUiThread runs at once when
		// already on the UI thread; otherwise it queues the runnable behind earlier posts, which
		// keeps the call order.
		runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				parent.addView(child);
			}
		});
	}
	// thread safe add to viewgroup
	private void addViewAndSignalAll(final ViewGroup parent, final View child)
	{
		// Attaches the child and signals under the same lock the getContent worker holds while
		// posting, so the signal cannot be lost before the worker starts waiting.
		runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				lock.lock();
				try 
				{
					parent.addView(child);
					// Wakes the getContent worker blocked in condition.await for this placeholder.
					condition.signalAll();
				}
				finally
				{
					lock.unlock();
				}
			}
		});
	}
	// thread safe remove from viewgroup
	private void removeViews(final ViewGroup parent)
	{
		runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				parent.removeAllViews();
				// The tutorial layout is emptied on every call, whatever parent is passed, so
				// clearing any tab also removes the welcome image.
				llTutorial.removeAllViews();
			}
		});
	}
	
	// get screen dimensions
	private void getDimensions()
	{
		// Measures the default display in pixels. On a 1280x720 landscape display shortest is 720
		// and longest 1280, the same values as in portrait.
		WindowManager windowmanager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Rect rectangle = new Rect();
		windowmanager.getDefaultDisplay().getRectSize(rectangle);
		int width = rectangle.width();
		int height = rectangle.height();
		shortest  = width<height?width:height;
		longest  = width>height?width:height;
	}
	
	// populates into user's selected sports
	private void getsports()
	{
		// The flag is read and set on the calling thread before the worker starts, so a second tap
		// while a fetch runs does nothing.
		if (busyFetchingSports == false)
		{
			busyFetchingSports = true;
			
			Thread thread = new Thread(new Runnable() 
			{
				public void run() 
				{
					android.os.Process.setThreadPriority(10);
					// Clears the old sport rows and shows the processing layout while the list is
					// built.
					removeViews(llSports);
					showLinearLayout(4, null);
					
				    DatabaseOpenHelper sportreaderhelper = null, sportupdaterhelper = null;
					SQLiteDatabase sportreader = null, sportupdater = null;
					Cursor sportcursor = null;

					try 
					{
						// Separate helpers give one read connection for the cursor and one write
						// connection for status updates.
						sportreaderhelper = new DatabaseOpenHelper(context);
						sportupdaterhelper = new DatabaseOpenHelper(context);
						sportreader = sportreaderhelper.getReadableDatabase();
						sportupdater = sportupdaterhelper.getWritableDatabase();
						// Sorted by status descending, so the main sport (2) comes first, then
						// activated sports (1), then inactive ones (0), each group sorted by name.
						sportcursor = sportreader.query("sport", new String[]{"sportid", "sportname", "statusid"}, null, null, null, null, "statusid desc, sportname asc");
						
						boolean goforlocal = false;
						boolean activatedexists = false;
						boolean moved;
						// look in local database for activated sport
						for (int i=0; i<sportcursor.getCount(); i++)
						{
							// Scans every row for a main sport with status 2. Finding one means
							// the local data is used and no server call is made.
							moved = (i==0?sportcursor.moveToFirst():sportcursor.moveToNext()); 
							if (moved)
							{
								if (activatedexists==false && (sportcursor.getInt(2)==2))
								{
									activatedexists = true;
								}
							}
						}

						// check if an activated sport exists locally
						if (activatedexists)
						{
							goforlocal = true;
						}
						// no activated sport locally, fetch the user's sports from the server
						else if (isOnlineMode() == true)
						{
							// connect to server for info on sports
							HttpClient httpclient = new DefaultHttpClient();
							// With no main sport stored locally and online mode on, the server's
							// getuserinfo reply supplies the user's sports. The width parameter is
							// half of shortest as a decimal string, such as "360.0".
							HttpPost httppost = new HttpPost(getResources().getString(R.string.app_androidapi));						    	    	
							ArrayList<NameValuePair> namevaluepairs = new ArrayList<NameValuePair>();
							namevaluepairs.add(new BasicNameValuePair("action", "getuserinfo"));
							namevaluepairs.add(new BasicNameValuePair("userid", userid));
							namevaluepairs.add(new BasicNameValuePair("width", String.valueOf(shortest*0.5)));
							UrlEncodedFormEntity urlencodedformentity = new UrlEncodedFormEntity(namevaluepairs);
						   	httppost.setEntity(urlencodedformentity);
						    HttpResponse httpresponse = httpclient.execute(httppost);
						    String response = EntityUtils.toString(httpresponse.getEntity());
						    
						    // if server is connected and ready
						    if (response.substring(0,1).equals("1"))
						    {
						    	String[] data = response.substring(2).split("\n");
						    	String[] sports = data[5].split(", ");					    			    	
						    	
						    	ContentValues contentvalues = new ContentValues();

						    	// set the status of all the user's sports to 1 (activated)
						    	for (int i=0; i<sports.length; i++)
						    	{
						    		// Each listed sport id gets status 1; ids with no matching
						    		// sport row change nothing.
						    		contentvalues = new ContentValues();
						    		contentvalues.put("statusid", 1);
									sportupdater.update("sport", contentvalues, "sportid=?", new String[]{sports[i]});	
						    	}
						    	
						    	// set the status of the main sport to 2.
						    	contentvalues = new ContentValues();
						    	contentvalues.put("statusid", 2);
								// Written after the loop, so the main sport ends with status 2
								// even if it also appears in the list that was set to 1.
								sportupdater.update("sport", contentvalues, "sportid=?", new String[]{data[4]});
								
								sportcursor.close();
								// Reopened so the rows show the new statuses. This time, ties
								// within a status are ordered by sportid rather than by name.
								sportcursor = sportreader.query("sport", new String[]{"sportid", "sportname", "statusid"}, null, null, null, null, "statusid desc, sportid asc");

								goforlocal = true;
						    }
						    else
						    {
						    	// A failed server reply shows the sports tab with an error dialog
						    	// and lists nothing.
						    	showLinearLayout(3, "There was an error connecting to the server.");
						    }
						    
							if (urlencodedformentity != null)
							{
								urlencodedformentity.consumeContent();
							}
						}
						else
						{
							// Offline with no main sport stored, no rows are built and only the
							// offline message appears.
							showOfflineMessage();
						}
						// if sports can be loaded locally display them
						if (goforlocal == true)
						{
							// Builds one row per sport, each a horizontal layout of picture, name
							// and action icon. A tap calls activateOrListSport with that row's id,
							// name and status.
							for(int i=0; i<sportcursor.getCount(); i++)
							{
								moved = (i==0?sportcursor.moveToFirst():sportcursor.moveToNext());
								 
								if (moved)
								{
									Log.w("--Activity Main--", ""+String.valueOf(sportcursor.getInt(0)));
						    		final int sportid = sportcursor.getInt(0);
						    		final String sportname = sportcursor.getString(1);
						    		final int statusid = sportcursor.getInt(2);
						    		
									LinearLayout llSport = new LinearLayout(context);
									llSport.setTag(String.valueOf(sportid));
									llSport.setOnClickListener(new View.OnClickListener() 
									{
										public void onClick(View view) 
										{
											activateOrListSport(sportid, sportname, statusid);
										}
									});
									// The row height is a quarter of shortest and the sport
									// picture a fifth of it: 180 and 144 px when shortest is 720.
									llSport.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, (int) (shortest*0.25)));
									llSport.setOrientation(LinearLayout.HORIZONTAL);
									llSport.setGravity(Gravity.CENTER_VERTICAL);
									ImageView imgSportImage = new ImageView(context);
									LinearLayout.LayoutParams lpSportImage = new LinearLayout.LayoutParams((int) (shortest*0.2), ViewGroup.LayoutParams.WRAP_CONTENT);
									lpSportImage.setMargins(60, 0, 0, 0);
									imgSportImage.setLayoutParams(lpSportImage);
									imgSportImage.setAdjustViewBounds(true);
									
									TextView lblSportName = new TextView(context);
									lblSportName.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
									
									lblSportName.setText(sportname);
									lblSportName.setTextSize(25);
									lblSportName.setPadding(40, 0, 0, 0);
									ImageView imgAction = new ImageView(context);
	
				        			// Status 0 shows the grey picture with the activate icon; 1
				        			// and 2 show the coloured picture with the list icon and
				        			// differ only in background. A sportid outside 1 to 10 makes
				        			// the table lookup throw. That is logged, and the row is still
				        			// added with whatever styling was set before the lookup.
				        			switch (statusid)
				        			{
				        			// if sport not yet activated
				        			case 0: 
				        				try
				        				{
											llSport.setBackgroundResource(R.drawable.sport_inactive);
											imgSportImage.setImageResource(arrSportImagesGrey[sportid-1]);
											lblSportName.setTextColor(0xFF767676);
											imgAction.setImageResource(R.drawable.acvtivate);
											LinearLayout.LayoutParams lpAction = new LinearLayout.LayoutParams((int) (shortest*0.07f), ViewGroup.LayoutParams.WRAP_CONTENT);
											lpAction.setMargins(0, 0, 40, 0);
											imgAction.setLayoutParams(lpAction);
				        				}
				        				catch(Exception e1) {Log.d("case 0^^^^^^", e1.toString());}
				        				catch(OutOfMemoryError e2) {Log.d("case 0^^^^^^", ""+e2);}
										break;
				        			// if sport activated
									case 1: 	        				
										try
										{
											llSport.setBackgroundResource(R.drawable.sport_active);
											imgSportImage.setImageResource(arrSportImages[sportid-1]);
											lblSportName.setTextColor(Color.WHITE);
											imgAction.setImageResource(R.drawable.list);
											LinearLayout.LayoutParams lpAction2 = new LinearLayout.LayoutParams((int) (shortest*0.1f), ViewGroup.LayoutParams.WRAP_CONTENT);
											lpAction2.setMargins(0, 0, 25, 0);
											imgAction.setLayoutParams(lpAction2);
										}
										catch(Exception e1) {Log.d("case 1^^^^^^", e1.toString());}
										catch(OutOfMemoryError e2) {Log.d("case 1^^^^^^", ""+e2);}
									break;
									// if sport selected as users favourite
									case 2: 	        				
										try
										{
											llSport.setBackgroundResource(R.drawable.sport_main);
											imgSportImage.setImageResource(arrSportImages[sportid-1]);
											lblSportName.setTextColor(Color.WHITE);
											imgAction.setImageResource(R.drawable.list);

											LinearLayout.LayoutParams lpAction3 = new LinearLayout.LayoutParams((int) (shortest*0.1f), ViewGroup.LayoutParams.WRAP_CONTENT);
											lpAction3.setMargins(0, 0, 25, 0);
											imgAction.setLayoutParams(lpAction3);
										}
										catch(Exception e1) {Log.d("case 2^^^^^^", e1.toString());}
										catch(OutOfMemoryError e2) {Log.d("case 2^^^^^^", e2.toString());}
									break;
				        			}
									
									// Children are posted before the row itself, and posts run in
									// order, so each row is complete when it joins llSports.
									addView(llSport, imgSportImage);
									addView(llSport, lblSportName);
									addView(llSport, imgAction);
									addView(llSports, llSport);
								}
							}
							showLinearLayout(3, null);
							// The return still runs the finally block, which closes the database
							// objects and clears busyFetchingSports.
							return;
						}
						
					} 
					catch (Exception e) 
					{
						// Any failure, including an unreadable server reply, only opens an error
						// dialog; which 0 changes no layout visibility.
						showLinearLayout(0, "There was an error processing sports.");
					}
					finally
					{
    					sportupdater.close();
    					sportupdaterhelper.close();
						sportcursor.close();
    					sportreader.close();
						sportreaderhelper.close();
						
			    		busyFetchingSports = false;				
					}
				}	

			});
			
			thread.start();
		}
	}	

	/**
	 * Decides what a tap on a sport row does from its status: 0 offers activation, while 1 or 2
	 * opens the coach list.
	 */
	private void activateOrListSport(final int sportid, final String sportname, final int statusid)
	{
		// if sport not activated
		if (statusid == 0)
		{
			// Activation needs online mode and a confirmation dialog before activateSport opens
			// the activation fragment.
			if (isOnlineMode()==true)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(context)
						.setTitle("SmartTrainer")
						.setMessage("Do you want to activate " + sportname + "?")
						.setPositiveButton("Yes", new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int which) 
							{
								activateSport(sportid, sportname);
							}
						})
						.setNegativeButton("Cancel", null);
				AlertDialog alertdialog = builder.create();
				alertdialog.show();
			}
			else
			{
				showOfflineMessage();
			}
		}
		// if sport already activated
		else 
		{
			// Offline, the coach list opens only if the sport has at least one coach row and every
			// coach row holds an image. With three coaches whose second image is null, the check
			// turns false and stays false, and the offline message appears.
			if(isOnlineMode()==true)
			{
				listSport(sportid, sportname);
			}
			else
			{
				// check local database for coaches
				DatabaseOpenHelper dboh = null;
				SQLiteDatabase db = null;
				Cursor cursor = null;
				try
				{
					dboh = new DatabaseOpenHelper(context); 
			    	db = dboh.getWritableDatabase();
					cursor = db.query("coach", new String[]{"coachimage"}, "sportid=?", new String[]{String.valueOf(sportid)}, null, null, null);
					int cursorcount = cursor.getCount();
					if (cursorcount != 0)
					{
						boolean imagespresent = true;
						for (int i=0; i<cursorcount; i++)
						{
							if (imagespresent)
							{
								if (cursor.moveToPosition(i))
								{
									imagespresent = (cursor.getBlob(0)!=null) ? true : false; 
								}
							}
						}
						if (imagespresent)
						{
							listSport(sportid, sportname);
						}
						else
						{
							showOfflineMessage();
						}
					}
					else
					{
						showOfflineMessage();
					}
				}
				catch (Exception e2)
				{
					showLinearLayout(0, "There was an error reading from the database. " + e2.toString());
				}
				finally
				{
					if (cursor != null)
					{
						cursor.close();
					}
					if (db != null)
					{
						db.close();
					}
					if(dboh != null)
					{
						dboh.close();
					}
				}
			}
		}
	}
	
	// dialog pop up for user to confirm sport activation
	private void activateSport(final int sportid, final String sportname)
	{
		FragmentTransaction fragmenttransaction = getSupportFragmentManager().beginTransaction();
		Fragment previousfragment = getSupportFragmentManager().findFragmentByTag("dialog");
		if (previousfragment != null) 
		{
			fragmenttransaction.remove(previousfragment);
		}
		fragmenttransaction.addToBackStack(null);
		
	    // Create and show the dialog.
	    DialogFragmentActivateSport newfragment = new DialogFragmentActivateSport();
	    Bundle args = new Bundle();
	    // The width is 400 dp in pixels, capped at 80 percent of shortest, as in the tutorial
	    // dialog. At 800 px against a cap of 576, the fragment gets 576.
	    int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 400, getResources().getDisplayMetrics());
	    int max = (int) (shortest*0.8);
	    width = (width>=max?max:width);
	    args.putInt("width", width);
	    args.putInt("sportid", sportid);
	    args.putString("sportname", sportname);
		args.putString("userid", userid);
	    // Along with the sport's id and name, the fragment receives the user id, the telephony
	    // device id and the Secure ANDROID_ID.
	    args.putString("deviceID", telephonymanager.getDeviceId());
	    args.putString("androidID", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
	    newfragment.setArguments(args);
	    newfragment.show(getSupportFragmentManager(), "dialog");	    
	}	

	// display activity to list all coaches of a particular sport
	private void listSport(final int sportid, final String sportname)
	{
		// ActivityCoaches gets the sport's id and name as extras.
		Intent intent = new Intent(this, ActivityCoaches.class);
		intent.putExtra("sportid", sportid);
		intent.putExtra("sportname", sportname);
		startActivity(intent);
	}
	
	// populate user's courses
	private void getContent(final int alreadyLoaded)
	{
		// All course work runs on this thread, and only view changes go to the UI thread.
		// alreadyLoaded is the number of courses already on screen: 0 rebuilds the tab, while 10
		// appends the second page.
		Thread thread = new Thread(new Runnable() 
		{
			public void run() 
			{
				android.os.Process.setThreadPriority(10);
				// Only a fresh build clears the tab and shows the processing layout; a later page
				// keeps the courses already shown.
				if (alreadyLoaded == 0)
				{
					removeViews(llContent);
					showLinearLayout(4, null);
				}
	        	DatabaseOpenHelper dboh = null;
	        	SQLiteDatabase db = null;
	        	Cursor cursor = null;
	        	try 
	        	{
	        		dboh = new DatabaseOpenHelper(context); 
	        		db = dboh.getReadableDatabase();

	        		// get courses with downloaded or watched videos, or that were purchased
					cursor = db.rawQuery("select courseid, replace(upper(coursename), 'THE ', '') as newcoursename, (select coachname from coach where coach.coachid = course.coachid) as coachname from course where " +
										"courseid in (select courseid from video where (downloaded > 0 or watched > 0) and videoname not like '%trailer%') or " + 
										"courseid in (select courseid from course where purchased = 1) " +
										"order by coachname, newcoursename", null);
					
					// The query lists purchased courses and courses with a downloaded or watched
					// video whose name does not contain "trailer". They are ordered by coach name,
					// then by the upper-cased course name with every "THE " removed, so "The Golf
					// Swing" sorts as "GOLF SWING". With no rows, the welcome image is shown
					// instead.
					if (cursor.getCount() != 0)
					{
						// The spacer and heading go above the first page only.
						if (alreadyLoaded == 0)
						{
							// create bumper and heading
							LinearLayout llBumper = new LinearLayout(context);
							llBumper.setLayoutParams(new ActionBar.LayoutParams(20, 20));
							LinearLayout llHeading = new LinearLayout(context);
							llHeading.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT));
							llHeading.setBackgroundResource(R.drawable.heading_light);
							TextView lblHeading = new TextView(context);
							lblHeading.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT));
							llHeading.setPadding(25, 20, 25, 20);
							lblHeading.setText("View & Access Downloaded Courses:");
							lblHeading.setTypeface(null, Typeface.BOLD);

							addView(llContent, llBumper);
							addView(llHeading, lblHeading);
							addView(llContent, llHeading);
						}
						
						int cursorcount = cursor.getCount();
						// End index of this page. alreadyLoaded 10 with 23 courses gives min(20,
						// 23) = 20, so rows 10 to 19 are built.
						int limit = Math.min(alreadyLoaded+COURSES_AT_ONCE, cursorcount);
						
						// add a placeholder rectangle for each course and wait until it is attached
						for(int i=alreadyLoaded; i<limit; i++)
						{
							// The first pass posts a grey placeholder with a progress bar for each
							// course, so the whole page appears before any image is read or
							// fetched.
							if (cursor.moveToPosition(i))
							{
								lock.lock();
								try
								{
									// The placeholder is posted under the lock, so its signal cannot come before the wait
									displayRectangle(String.valueOf(cursor.getInt(0)));
									// await releases the lock, which lets the UI thread run
									// addViewAndSignalAll. It returns once that placeholder is
									// attached, so displayCourse can later find it by tag.
									condition.await();
								}
								finally
								{
									lock.unlock();
								}
								// A separator follows every placeholder except the one for the
								// very last course. A page that is not the last therefore ends
								// with a separator above the view more button.
								if (i!=cursorcount-1)
								{
									displaySeparator();
								}
							}
						}
						
						// The content tab becomes visible with its placeholders before the slower
						// second pass starts.
						showLinearLayout(2, null);
						messagedisplayed = false;
						for(int i=alreadyLoaded; i<limit; i++)
						{
							if (cursor.moveToPosition(i))
							{
								// The second pass fills each placeholder in turn. displayCourse
								// may block on the server when a course image is missing.
								displayCourse(cursor.getInt(0), cursor.getString(1), cursor.getString(2));
							}
						}
						
						// if all courses are not loaded, create a view more button
						if (limit != cursorcount)
						{
							// Shown only while courses remain. The button hides itself and calls
							// getContent with limit, which appends the next page without clearing
							// the tab.
							FrameLayout flViewMore = new FrameLayout(context);
							flViewMore.setLayoutParams(new ActionBar.LayoutParams((int)(shortest*0.8), ActionBar.LayoutParams.WRAP_CONTENT));
							flViewMore.setOnClickListener(new View.OnClickListener() 
							{
								public void onClick(View view) 
								{
									view.setVisibility(View.GONE);
									getContent(limit);										
								}
							});
							ImageView imgViewMore = new ImageView(context);
							imgViewMore.setPadding(0, 10, 0, 10);
							imgViewMore.setImageResource(R.drawable.button_view_more);
							imgViewMore.setAdjustViewBounds(true);
							TextView lblDisplaying = new TextView(context);
							lblDisplaying.setTypeface(null, Typeface.BOLD);
							lblDisplaying.setTextSize(20);
							// The count label is 0.55*0.5 of shortest wide, which is 198 px when
							// shortest is 720.
							lblDisplaying.setLayoutParams(new ActionBar.LayoutParams((int)((shortest*.55)*.5), ActionBar.LayoutParams.MATCH_PARENT));
							lblDisplaying.setGravity(Gravity.CENTER);
							// Shows how many courses are loaded out of the total, such as 20/23.
							lblDisplaying.setText(String.valueOf(limit) + "/" + String.valueOf(cursorcount));
							// -1 as a colour int is 0xFFFFFFFF, opaque white.
							lblDisplaying.setTextColor(-1);
							addView(flViewMore, imgViewMore);
							addView(flViewMore, lblDisplaying);
							addView(llContent, flViewMore);
						}
					}
					else
					{
						showTutorialImage();
					}
				}
				catch (Exception e)
				{
					// Any failure shows the content tab with the exception text as the message.
					showLinearLayout(2, e.toString());
				}
				finally
				{
		        	if (cursor != null)
		        	{
		        		cursor.close();
		        	}
	        		if (db != null)
	        		{
	        			db.close();
	        		}
	        		if (dboh != null)
	        		{
	        			dboh.close();
	        		}
				}
			}	

		});
		
		thread.start();
	}	

	/**
	 * Builds a dark frame with a 1 px margin around a grey area 80 by 70 percent of shortest
	 * (576x504 px when shortest is 720), holding a progress bar. The frame is tagged "rect" plus
	 * the course id, so displayCourse can find and fill it.
	 */
	private void displayRectangle(final String courseid)
	{
		LinearLayout llBorder = new LinearLayout(context);
		llBorder.setBackgroundColor(0xFF313131);
		LinearLayout.LayoutParams lpBorder = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lpBorder.setMargins(0, 10, 0, 10);
		llBorder.setLayoutParams(lpBorder);
		llBorder.setTag("rect" + courseid);
		
		LinearLayout llCenter = new LinearLayout(context);
		llCenter.setBackgroundColor(Color.GRAY);
		llCenter.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams lpCenter = new LinearLayout.LayoutParams((int) (shortest*0.8), (int) (shortest*0.7));
		lpCenter.setMargins(1, 1, 1, 1);
		llCenter.setLayoutParams(lpCenter);
		
		ProgressBar pbLoading = new ProgressBar(context);
		addView(llCenter, pbLoading);
		
		addView(llBorder, llCenter);
		// Posted last, after its two children, and this post signals the waiting getContent worker
		// once the frame is attached.
		addViewAndSignalAll(llContent, llBorder);
	}
	
	private void displaySeparator()
	{
		ImageView imgSeparator = new ImageView(context);
		imgSeparator.setImageResource(R.drawable.separator);
		imgSeparator.setAdjustViewBounds(true);
		addView(llContent, imgSeparator);
	}
	
	/**
	 * Fills one placeholder. It reads the course image and the counts of watched and of all
	 * non-trailer videos, fetches the image from the server when it is missing and the app is
	 * online, and replaces the placeholder's progress bar with the picture and progress row.
	 */
	private void displayCourse(final int courseid, final String coursename, final String coachname)
	{
		DatabaseOpenHelper dboh = null;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		
		try
		{
			dboh = new DatabaseOpenHelper(context); 
			db = dboh.getWritableDatabase();
			// courseid is an int, so joining it into the SQL text adds only digits.
			cursor = db.rawQuery("select courseimage, (select count(videoid) from video where course.courseid = video.courseid and watched = 1 and videoname not like '%trailer%'), " +
					"(select count(videoid) from video where course.courseid = video.courseid and videoname not like '%trailer%') from course where courseid = " + String.valueOf(courseid), null);
			if (cursor.moveToFirst())
			{
				byte[] decodedString = cursor.getBlob(0);
				
				// fetch the course image from the server if it is not stored locally
				boolean goahead = true;
				// Online, getcourseimage stores the fetched image in the course row, and it is
				// read back here. Offline, the course is skipped and its placeholder keeps its
				// progress bar.
				if (decodedString == null)
				{
					if(isOnlineMode()==true)
					{
						getcourseimage(courseid);
						Cursor courseimagecursor = db.query("course", new String[]{"courseimage"}, "courseid=?", new String[]{String.valueOf(courseid)}, null, null, null);
						if (courseimagecursor.moveToFirst())
						{
							decodedString = courseimagecursor.getBlob(0);
						}
						if (courseimagecursor != null)
						{
							courseimagecursor.close();
						}
						// A failed fetch has shown its message; the course is skipped as offline.
						goahead = decodedString != null;
					}
					else
					{
						goahead = false;
						// Keeps the offline message to one per batch, even when several courses in
						// the batch lack images.
						if (messagedisplayed==false)
						{
							runOnUiThread(new Runnable() 
							{
								public void run() 
								{
									showOfflineMessage();
								}
							});
							messagedisplayed = true;
						}
					}
				}
    			
    			if (goahead==false)
    			{
    				return;
    			}
				Bitmap courseimage = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
				int watched = cursor.getInt(1);
				int total = cursor.getInt(2);
				
				LinearLayout llContainer = new LinearLayout(context);
				llContainer.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT));
				
				LinearLayout llCourse = new LinearLayout(context);
				llCourse.setBackgroundColor(0xFFD6D6D6);
				llCourse.setOrientation(LinearLayout.VERTICAL);
				llCourse.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT));
				// The content description carries "courseid,coursename", which getvideos and
				// listVideos split on commas; a name containing a comma keeps only the part before
				// that comma.
				llCourse.setContentDescription(String.valueOf(courseid) + "," + coursename);
				llCourse.setOnClickListener(new View.OnClickListener() 
				{
					public void onClick(View view) 
					{
						getvideos((String) view.getContentDescription());
					}
				});
				ImageView imageview = new ImageView(context);
				imageview.setImageBitmap(courseimage); 
				
				ImageView icon = new ImageView(context);
				icon.setImageResource(R.drawable.complete);
				icon.setPadding(0, 10, 0, 10);
				
				SeekBar seekbar = new SeekBar(context);
		        seekbar.setMax(total);
		        seekbar.setProgress(watched);
		        seekbar.setTag("bar");
		        seekbar.setEnabled(false);
		        seekbar.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar));
		        seekbar.setThumb(getResources().getDrawable(R.drawable.spaceball));
		        seekbar.setPadding(20, 0, 20, 40);

		        addView(llCourse, imageview);
				// A tick icon appears only when every non-trailer video is watched and there is at
				// least one. A course with no videos shows 0 percent.
				if (watched==total && total!=0)
				{
					addView(llCourse, icon);
				}
				else
				{
					// calculate completion percentage
					int percentage = total==0?0:Math.round(watched * 100.0f/total);
					// The percentage is watched*100/total, rounded: 3 of 8 gives 37.5, shown as 38
					// percent.
					TextView lblProgress = new TextView(context);
					lblProgress.setText("COURSE COMPLETION: " + String.valueOf(percentage) + "%");
					lblProgress.setPadding(10, 10, 10, 10);
					lblProgress.setTextSize(14);
					lblProgress.setGravity(Gravity.CENTER);
					addView(llCourse, lblProgress);
					addView(llCourse, seekbar);
				}
				
				addView(llContainer, llCourse);
				
				// find the placeholder rectangle, attached before any course is filled in, then replace its contents
				LinearLayout rect = (LinearLayout) llContent.findViewWithTag("rect" + courseid);
				
				// If the placeholder is not found, the built course view is not shown.
				if (rect != null)
				{
					// Both calls are posted, the clear before the add, so the progress bar goes
					// and the course view takes its place.
					removeViews(rect);
					addView(rect, llContainer);
				}
			}
			else
			{
				showLinearLayout(0, "There was an error displaying your content.");
			}
		}
		catch (Exception e)
		{
			showLinearLayout(0, "There was an error displaying your content. " + e.toString());
		}
        finally
        {
        	if (cursor != null)
        	{
        		cursor.close();
        	}
    		if (db != null)
    		{
    			db.close();
    		}
    		if (dboh != null)
    		{
    			dboh.close();
    		}
		}
		
	}
	
	// populate user's courses
	private void getcontent()
	{
		// Builds every course view in one pass rather than in pages. The first loop collects five
		// strings per course (id, name, Base64 image, watched count, total count), and the second
		// turns them into views. Unlike getContent, its query and counts include trailer videos.
		Thread thread = new Thread(new Runnable() 
		{
			public void run() 
			{
					android.os.Process.setThreadPriority(10);
					removeViews(llContent);
					showLinearLayout(4, null);
					
					DatabaseOpenHelper readerhelper = new DatabaseOpenHelper(context);
					DatabaseOpenHelper writerhelper = new DatabaseOpenHelper(context);
					DatabaseOpenHelper deleterhelper = new DatabaseOpenHelper(context);
					SQLiteDatabase reader = readerhelper.getReadableDatabase();
					SQLiteDatabase writer = writerhelper.getWritableDatabase();
					SQLiteDatabase deleter = deleterhelper.getWritableDatabase();

					// get courses with downloaded or watched videos, or that were purchased
					Cursor cursor = reader.rawQuery("select courseid, replace(upper(coursename), 'THE ', '') as newcoursename, courseimage, " +
													"(select count(videoid) from video where course.courseid = video.courseid and watched = 1), " +
													"(select count(videoid) from video where course.courseid = video.courseid), " +
													"(select coachname from coach where coach.coachid = course.coachid) as coachname from course where " +
													"courseid in (select courseid from video where downloaded > 0 or watched > 0) or " + 
													"courseid in (select courseid from course where purchased = 1) " +
													"order by coachname, newcoursename", null);
					try 
					{
						if (cursor.getCount() != 0)
						{
							// create array of proper size
							String[] courses = new String[cursor.getCount() * 5];
							// Holds each course's raw image bytes, read from the row or fetched
							// from the server when missing.
							byte[] imagedata;
							
							// loop through recordset, each time 5 array positions correspond to one course
							for (int i=0; i<courses.length; i+=5)
							{
								// Three courses make an array of 15 strings; the second course
								// starts at index 5, and its image sits at index 7.
								if (i==0)
								{
									cursor.moveToFirst();
								}
								else
								{
									cursor.moveToNext();
								}
								courses[i] = String.valueOf(cursor.getInt(0));
					            courses[i+1] = cursor.getString(1);
					            imagedata = cursor.getBlob(2);
					            // A missing image is fetched from the server here regardless of
					            // mode, then read back from the course row.
					            if (imagedata == null)
					            {
									getcourseimage(cursor.getInt(0));
									Cursor courseimagecursor = reader.query("course", new String[]{"courseimage"}, "courseid=?", new String[]{courses[i]}, null, null, null);
					            	if (courseimagecursor.moveToFirst())
					            	{
										imagedata = courseimagecursor.getBlob(0);
					            	}
							    	if (courseimagecursor != null)
							    	{
							    		courseimagecursor.close();
							    	}
					            }
					            // An image that is still missing becomes an empty string. That
					            // decodes to an empty array and a null bitmap, which leaves the
					            // course's image view blank.
					            courses[i+2] = imagedata == null ? "" : Base64.encodeToString(imagedata, Base64.DEFAULT);
					            courses[i+3] = cursor.getString(3);
					            courses[i+4] = cursor.getString(4);
							}
						
							LinearLayout llBumper = new LinearLayout(context);
							llBumper.setLayoutParams(new ActionBar.LayoutParams(20, 20));
							LinearLayout llHeading = new LinearLayout(context);
							llHeading.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT));
							llHeading.setBackgroundResource(R.drawable.heading_light);
							TextView lblHeading = new TextView(context);
							lblHeading.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT));
							llHeading.setPadding(25, 20, 25, 20);
							lblHeading.setText("View & Access Downloaded Courses:");
							lblHeading.setTypeface(null, Typeface.BOLD);

							addView(llContent, llBumper);
							addView(llHeading, lblHeading);
							addView(llContent, llHeading);
							
							// build a view for each course
							int startindex = 0;
							int endindex = courses.length;
							// Steps five at a time, one course per step.
							for (int i=startindex; i<endindex; i+=5)
							{
								String encodedString = courses[i+2];
								byte[] decodedString = Base64.decode(encodedString, Base64.DEFAULT);
								Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
								ImageView imageview = new ImageView(context);
								imageview.setImageBitmap(decodedByte);
								
								LinearLayout llCourse = new LinearLayout(context);
								llCourse.setBackgroundColor(0xFFD6D6D6);
								llCourse.setOrientation(LinearLayout.VERTICAL);
								ActionBar.LayoutParams layoutparams = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
								llCourse.setLayoutParams(layoutparams);
								llCourse.setContentDescription(courses[i] + "," + courses[i+1]);
								llCourse.setOnClickListener(new View.OnClickListener() 
								{
									public void onClick(View view) 
									{
										getvideos((String) view.getContentDescription());
									}
								});
								
								LinearLayout llContainer = new LinearLayout(context);
								// The first container gets 20 px of top padding and the others 10.
								// Only the last one, where i+5 equals the array length, gets 20 px
								// of bottom padding.
								llContainer.setPadding(0, i==0?20:10, 0, i+5==endindex?20:0);
								llContainer.setLayoutParams(layoutparams);
								
								ImageView icon = new ImageView(context);
								icon.setImageResource(R.drawable.complete);
								icon.setPadding(0, 10, 0, 10);
								
								SeekBar seekbar = new SeekBar(context);
								seekbar.setMax(Integer.parseInt(courses[i+4]));
								seekbar.setProgress(Integer.parseInt(courses[i+3]));
								seekbar.setTag("bar");
								seekbar.setEnabled(false);
								seekbar.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar));
								seekbar.setThumb(getResources().getDrawable(R.drawable.spaceball));
								seekbar.setPadding(20, 0, 20, 40);
								
								addView(llCourse, imageview);
								// The counts are compared as text: equal and not "0" means all
								// videos are watched, which shows the tick icon.
								if (courses[i+3].equals(courses[i+4]) && !courses[i+3].equals("0"))
								{
									addView(llCourse, icon);
								}
								else
								{
									// calculate completion percentage
									int percentage = Integer.parseInt(courses[i+4])==0?0:Math.round(Integer.parseInt(courses[i+3]) * 100.0f/Integer.parseInt(courses[i+4]));
									TextView lblProgress = new TextView(context);
									lblProgress.setText("COURSE COMPLETION: " + String.valueOf(percentage) + "%");
									lblProgress.setPadding(10, 10, 10, 10);
									lblProgress.setTextSize(14);
									lblProgress.setGravity(Gravity.CENTER);
									addView(llCourse, lblProgress);
									addView(llCourse, seekbar);
								}
								addView(llContainer, llCourse);
								
								// A separator goes before every course except the first.
								if (i != 0)
								{
									ImageView separator = new ImageView(context);
									separator.setImageResource(R.drawable.separator);
									separator.setPadding(0, 10, 0, 0);
									addView(llContent, separator);
								}
								addView(llContent, llContainer);
							}
							showLinearLayout(2, null);
							// Returning from the try still runs the finally block, so the cursor
							// and all three connections close.
							return;
						} 
						showTutorialImage();
					} 
					catch (Exception e) 
					{
						showLinearLayout(2, e.toString());
					}
					finally
					{
			        	if (cursor != null)
			        	{
			        		cursor.close();
			        	}
		        		if (reader != null)
		        		{
		        			reader.close();
		        		}
		        		if (writer != null)
		        		{
		        			writer.close();
		        		}
		        		if (deleter != null)
		        		{
		        			deleter.close();
		        		}
		        		if (readerhelper != null)
		        		{
		        			readerhelper.close();
		        		}
		        		if (writerhelper != null)
		        		{
		        			writerhelper.close();
		        		}
		        		if (deleterhelper != null)
		        		{
		        			deleterhelper.close();
		        		}
					}

			}	

		});
		
		thread.start();
	}	

	/**
	 * Runs on the caller's thread and blocks on the HTTP call. On success the decoded image is
	 * written to the course row. On failure a dialog appears and the row stays without an image,
	 * which callers detect by reading it back.
	 */
	private void getcourseimage(final int courseid)
	{
			DatabaseOpenHelper dboh = null;
			SQLiteDatabase db = null;
			try 
			{
				dboh = new DatabaseOpenHelper(context);
	  	    	db = dboh.getWritableDatabase();
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(getResources().getString(R.string.app_androidapi));
				ArrayList<NameValuePair> namevaluepairs = new ArrayList<NameValuePair>();
				namevaluepairs.add(new BasicNameValuePair("action", "getcourseimage"));
				namevaluepairs.add(new BasicNameValuePair("courseid", String.valueOf(courseid)));
				// The requested width is 80 percent of shortest as a decimal string, such as
				// "576.0", matching the placeholder width.
				namevaluepairs.add(new BasicNameValuePair("width", String.valueOf(shortest*0.8)));
				UrlEncodedFormEntity urlencodedformentity = new UrlEncodedFormEntity(namevaluepairs);
			   	httppost.setEntity(urlencodedformentity);
			    HttpResponse httpresponse = httpclient.execute(httppost);
			    String responseString = EntityUtils.toString(httpresponse.getEntity());
			    
			    // if server is ready to receive call
			    if (responseString.substring(0,1).equals("1"))
			    {					    	
			    	// The Base64 image is taken from character 24 of the reply to its end.
			    	String encodedString = responseString.substring(24);
			    	byte[] decodedString = Base64.decode(encodedString, Base64.DEFAULT);
			    	ContentValues contentvalues = new ContentValues();
			    	contentvalues.put("courseimage", decodedString);
			    	db.update("course", contentvalues, "courseid=?", new String[]{String.valueOf(courseid)});
			    }
			    else
			    {
			    	showLinearLayout(0, "There was an error connecting to the server.");
			    }
			    
				// Releases the request form entity after the call.
				if (urlencodedformentity != null)
				{
					urlencodedformentity.consumeContent();
				}						
			}
			catch (Exception e)
			{
				showLinearLayout(0, "There was an error connecting to the server.");
			}
			finally
			{
	    		if (db != null)
	    		{
	    			db.close();
	    		}
	    		if (dboh != null)
	    		{
	    			dboh.close();
	    		}
			}
		
	}
	
	/**
	 * course is the "courseid,coursename" string from a course view's content description.
	 */
	private void getvideos(final String course)
	{
		// if application is in online mode, list the videos
		if (isOnlineMode()==true)
		{
			listVideos(course);
		}
		else
		{
			// check local database for video images
			DatabaseOpenHelper dboh = null;
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try
			{
				dboh = new DatabaseOpenHelper(context); 
		    	db = dboh.getWritableDatabase();
				// Offline, the video list opens only if the course has video rows and each one
				// holds an image; the first null image fixes the answer as false.
				cursor = db.query("video", new String[]{"videoimage"}, "courseid=?", new String[]{course.split(",")[0]}, null, null, null);
				int cursorcount = cursor.getCount();
				if (cursorcount != 0)
				{
					boolean imagespresent = true;
					for (int i=0; i<cursorcount; i++)
					{
						if (imagespresent)
						{
							if (cursor.moveToPosition(i))
							{
								imagespresent = (cursor.getBlob(0)!=null) ? true : false; 
							}
						}
					}
					if (imagespresent)
					{
						listVideos(course);
					}
					else
					{
						showOfflineMessage();
					}
				}
				else
				{
					showOfflineMessage();
				}
			}
			catch (Exception e2)
			{
				showLinearLayout(0, "There was an error reading from the database. ");
			}
			finally
			{
				if (cursor != null)
				{
					cursor.close();
				}
				if (db != null)
				{
					db.close();
				}
				if(dboh != null)
				{
					dboh.close();
				}
			}
		}
	}
	
	/**
	 * For "12,GOLF SWING" this passes courseid 12 and coursename "GOLF SWING" and asks for
	 * downloaded videos only. Request code 1 reloads the profile when the list returns OK.
	 */
	private void listVideos(String course)
	{
		Intent intent = new Intent(this, ActivityVideos.class);
		intent.putExtra("courseid", Integer.parseInt(course.split(",")[0]));
		intent.putExtra("coursename", course.split(",")[1]);
		intent.putExtra("downloadedOnly", true);
		startActivityForResult(intent,1);
	}
	

	/**
	 * Shown when no course qualifies: the welcome image goes into llTutorial, and the content tab
	 * is shown around it.
	 */
	private void showTutorialImage()
	{
		ImageView imgTutorial = new ImageView(context);
		imgTutorial.setAdjustViewBounds(true);
		imgTutorial.setImageResource(R.drawable.welcomecontent);
		addView(llTutorial, imgTutorial);
		showLinearLayout(2, null);
	}
	
	// if activity for result, get bitmap
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
	    super.onActivityResult(requestCode, resultCode, data);	
	    // Only RESULT_OK results are handled; a cancelled picker or screen changes nothing.
	    if (resultCode == RESULT_OK ) 
	    {	        
	    	switch (requestCode)
	    	{
	    	// Request code 0 is the gallery pick started by getImage.
	    	case 0:
				try
				{			
					uriImage = data.getData();
					// A URI containing "picasa" is rejected with a message, so only files on the
					// device are processed.
					if (uriImage.toString().contains("picasa"))
					{
						showLinearLayout(1, "Please select an image from your local drive. The image that you selected comes from a remote location.");
						return;
					}
					// The media store gives the file path and the stored width and height, which
					// BitmapWorkerTask uses to choose its sample factor. A missing row or column
					// throws into the catch below.
					Cursor cursor = getContentResolver().query(uriImage, new String[] { MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.WIDTH, MediaStore.Images.ImageColumns.HEIGHT }, null, null, null);
					cursor.moveToFirst();
			        final String path = cursor.getString(0);
				    final String width = String.valueOf(cursor.getInt(1));
				    final String height = String.valueOf(cursor.getInt(2));
				    cursor.close();

			        // Define a new thread
				    BitmapWorkerTask task = new BitmapWorkerTask(imgProfilePicture);
				    task.execute(new String[] {path, width, height});				
				}
				catch(Exception e)
				{
					showLinearLayout(1, "Please select an image from your native gallery application.");
				}
				break;
			// Request code 1 comes back from the profile and video screens. It reloads the profile;
			// the mode stays as it is.
			case 1:
				getprofile();
				break;
	    	case 2:
	    		// A result with request code 2 carries the "online" extra. A missing extra reads as
	    		// offline.
	    		online = data.getBooleanExtra("online", false);
	    		// Only the icons are refreshed here, on the UI thread.
	    		runOnUiThread(new Runnable()
	    		{
					public void run() 
					{
						imgMode.setImageResource(online == true ? R.drawable.button_online_profile : R.drawable.button_offline_profile );
						imgProfileMode.setImageResource(online == true ? R.drawable.profile_on : R.drawable.profile_off );
					}
				});
	    		break;
			case 3:
				    // The "data" extra is shown directly as the profile picture, without being
				    // stored in the user table or uploaded.
				    Bundle extras = data.getExtras();
				    Bitmap thepic = extras.getParcelable("data");
				    imgProfilePicture.setImageBitmap(thepic);
				break;
	    	}
	    }
	}  
	     
	/**
	 * Opens a chooser over apps that can pick from external images. Request code 0 routes the
	 * result to the crop and upload path in onActivityResult.
	 */
	private void getImage()
	{
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);  
		intent.setType("image/*"); 
		startActivityForResult(Intent.createChooser(intent, "Select Picture"), 0); 	
	}
		
}
