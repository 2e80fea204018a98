/*
 * Helps the user get the app online before continuing, and stores the chosen mode as the "online"
 * flag in the "smarttrainer" preferences. It shows connectivity, wifi and mobile-data state and
 * offers toggles for wifi and mobile data. Mobile data is read and switched through methods found
 * once, by reflection, on the connectivity manager's internal service object. A receiver
 * registered in onCreate and removed in onDestroy refreshes every indicator on each change. With
 * the "loggedin" extra it opens the settings step and returns the choice as an activity result;
 * otherwise it checks for a connection first and then opens the next screen.
 */
package smart.trainer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ActivityConnectivity extends Activity 
{     
	Context context;
	
	ConnectivityManager connectivitymanager;
	WifiManager wifimanager;
	/**
	 * The object held in the connectivity manager's "mService" field, and the target of both
	 * reflected calls; null if the lookup failed.
	 */
	Object objectconnectivitymanager;
	/**
	 * Set by getMethods and null when the lookup failed. Invoking a null method throws, and the
	 * catch blocks in toggleMobile and updateMobile handle that.
	 */
	Method getMobileDataEnabledMethod;
	Method setMobileDataEnabledMethod;
	BroadcastReceiver broadcastreceiver;
	
	ScrollView svConnectivity;	
	TextView lblConnectivityStatus;
	TextView lblActivationStatus;
	ImageView imgStatus;
	ImageView imgWifi;
	ImageView imgMobile;
	ImageView imgOnline;
	ImageView imgOffline;
	LinearLayout llStep1;
	LinearLayout llStep2;
	ProgressBar pbWifi;
	ProgressBar pbMobile;
	
	/**
	 * Read once in onCreate. It gates the offline button and the dialog's Offline choice.
	 */
	boolean activated;
	/**
	 * Taken from the intent extra, false when absent. It selects result-returning mode or
	 * forward-navigation mode in connect, showOnline and showOffline.
	 */
	boolean loggedin;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.activity_connectivity);           
        
        context=this;
        
        svConnectivity=(ScrollView)findViewById(R.id.svConnectivity);      
        lblConnectivityStatus=(TextView)findViewById(R.id.lblConnectivityStatus); 
        lblActivationStatus=(TextView)findViewById(R.id.lblActivationStatus);           
        llStep1=(LinearLayout)findViewById(R.id.llStep1);  
        llStep2=(LinearLayout)findViewById(R.id.llStep2); 
        imgStatus=(ImageView)findViewById(R.id.imgStatus);
        imgWifi=(ImageView)findViewById(R.id.imgWifi);
        imgMobile=(ImageView)findViewById(R.id.imgMobile);
        imgOnline=(ImageView)findViewById(R.id.imgOnline);
        imgOffline=(ImageView)findViewById(R.id.imgOffline); 
        pbWifi=(ProgressBar)findViewById(R.id.pbWifi);  
        pbMobile=(ProgressBar)findViewById(R.id.pbMobile);  
        
        imgWifi.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				toggleWifi();
			}
		});
        
        imgMobile.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				toggleMobile();
			}
		});
        
        imgOnline.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				showOnline();
			}
		});
        
        imgOffline.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				showOffline();
			}
		});
        
        connectivitymanager=(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);        
        wifimanager=(WifiManager)getSystemService(Context.WIFI_SERVICE);   
        
        // Runs before the receiver is registered, so the reflected methods are in place by the
        // first refresh.
        getMethods();
        
        broadcastreceiver=new BroadcastReceiver() 
        {
            @Override
            public void onReceive(Context context,Intent intent) 
            {
            	// Each connectivity or wifi state change refreshes all three indicators. This
            	// refresh is the only thing that re-enables the wifi and mobile buttons and hides
            	// their spinners after a toggle.
            	updateConnectivity();
        		updateWifi();
        		updateMobile();
            }
        };
        
        IntentFilter intentfilter=new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Switching wifi changes no connectivity when no known network is in range.
        intentfilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        registerReceiver(broadcastreceiver,intentfilter);   
        
        //check activated status of phone
    	SharedPreferences sharedpreferences=getSharedPreferences("smarttrainer",Context.MODE_PRIVATE);
    	activated=sharedpreferences.getBoolean("activated", false); 
    	
    	// Offline mode can be picked from the screen only on an activated phone.
    	imgOffline.setEnabled(activated);
    	
        lblActivationStatus.setText(activated?"ACTIVATED":"NOT YET ACTIVATED");
        
        //check loggedin status of phone       
    	loggedin=getIntent().getBooleanExtra("loggedin",false);   	
    	
    	if(loggedin)
    	{
    		// The up arrow is shown only in logged-in mode; selecting it reaches
    		// onOptionsItemSelected, which closes the screen.
    		getActionBar().setDisplayHomeAsUpEnabled(true);
    	}
    	
    	connect();   
    }
	
	/**
	 * Every menu item, including home/up, closes the screen and is reported as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		super.onOptionsItemSelected(item);
		
		finish();	
		return true;
	}
	
	//check connectivity status
	private void connect()
	{
		// A logged-in caller goes straight to the settings step without the connection check.
		if(loggedin)
		{
			showSettings();
		}		
		else
		{
			boolean online=false;
        	
	        // getActiveNetworkInfo returns null when there is no active network, so null is tested
	        // before isConnected. A connected network saves online=true and moves on at once.
	        if(connectivitymanager.getActiveNetworkInfo()!=null)
	        {
	        	if(connectivitymanager.getActiveNetworkInfo().isConnected())
	        	{
	        		online=true;						        		
	        		showOnline();
	        	}
	        }
			
			// When there is no connection, the dialog offers Connect, which shows the settings
			// step, and Cancel, which closes the screen.
			if(!online)
			{
				AlertDialog.Builder builder=new AlertDialog.Builder(this);
				builder.setTitle("No internet connection detected");			
				builder.setMessage("Please connect to the internet in order to activate your application.");
				builder.setPositiveButton("Connect",new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog,int which) 
					{
						showSettings();
					}
				});
				builder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog,int which) 
					{
						finish();
					}
				});
				
				if(activated) //offline mode is only offered once activated
				{
					// The builder keeps the last message set, so this text replaces the one set
					// earlier.
					builder.setMessage("Please connect to the internet or choose offline mode.");
					builder.setNeutralButton("Offline",new DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface dialog,int which) 
						{
							offline();
						}
					});
				}
				else
				{
					builder.setMessage("Please connect to the internet in order to activate your application.");
				}
				
				AlertDialog alertdialog=builder.create();
				alertdialog.show();
			}
		}
	}
	
	/**
	 * Hides step 2 and shows step 1. It is posted with runOnUiThread so it can be called from any
	 * thread.
	 */
	private void showSettings()
    {
    	runOnUiThread(new Runnable() 
    	{	        		
			@Override
			public void run() 
			{
				llStep2.setVisibility(View.GONE);
		    	llStep1.setVisibility(View.VISIBLE);	
			}
		});
    }
	
	private void offline()
	{
		showOffline();
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		
		// Pairs with registerReceiver in onCreate.
		unregisterReceiver(broadcastreceiver);
	}
	
	/**
	 * Reads the private "mService" field from the connectivity manager and looks up its two
	 * mobile-data methods, made accessible for later invoke calls. If any step throws, the error
	 * is printed; fields assigned before the failure keep their values and the rest stay null.
	 */
	private void getMethods()
    {
    	try 
        {
    		Field field=Class.forName(connectivitymanager.getClass().getName()).getDeclaredField("mService");
    		field.setAccessible(true);
    		
            objectconnectivitymanager=field.get(connectivitymanager);	
            	            
            Class<?> classobject=Class.forName(objectconnectivitymanager.getClass().getName());
            getMobileDataEnabledMethod=classobject.getDeclaredMethod("getMobileDataEnabled");
            setMobileDataEnabledMethod=classobject.getDeclaredMethod("setMobileDataEnabled",boolean.class);
            
            getMobileDataEnabledMethod.setAccessible(true);
            setMobileDataEnabledMethod.setAccessible(true);     
        } 
        catch(Exception ex)
        {
        	ex.printStackTrace();
        }
    }
		
	/**
	 * Picks the status text and icon from the active network. For example, a connected TYPE_WIFI
	 * network gives "ONLINE - WIFI" with settings_on and an enabled online button. Any other
	 * connected type gives "ONLINE". No network, or one that is not connected, gives "OFFLINE"
	 * with settings_off and a disabled online button.
	 */
	private void updateConnectivity()
	{
		String connectivity;
		int resource;
		
		if(connectivitymanager.getActiveNetworkInfo()!=null)
        {
        	if(connectivitymanager.getActiveNetworkInfo().isConnected())
        	{
        		switch(connectivitymanager.getActiveNetworkInfo().getType())
        		{
                    case ConnectivityManager.TYPE_WIFI:
                        connectivity="ONLINE - WIFI";
                        break;
                    case ConnectivityManager.TYPE_MOBILE:
                    	connectivity="ONLINE - MOBILE";
                        break;
                    default:
                    	connectivity="ONLINE";
        		}
        		
        		imgOnline.setEnabled(true);
        		resource=R.drawable.settings_on;
        	}
        	else
        	{
            	connectivity="OFFLINE";
            	imgOnline.setEnabled(false);
            	resource=R.drawable.settings_off;
        	}
        }
        else
        {
        	connectivity="OFFLINE"; 
        	imgOnline.setEnabled(false);
        	resource=R.drawable.settings_off;
        }
		
		// Copied into final locals because the anonymous Runnable can only capture effectively
		// final variables.
		final String connectivityText=connectivity;
		final int resourceId=resource;	
	    
		runOnUiThread(new Runnable() 
    	{
			@Override
			public void run() 
			{
				lblConnectivityStatus.setText(connectivityText);
				imgStatus.setImageResource(resourceId);
			}
		});
	}
	
	private void toggleWifi()
	{
		// The state is read before toggling, so the new state is its negation. The button stays
		// disabled with its spinner until the next connectivity or wifi state broadcast runs
		// updateWifi.
		boolean wifienabled=wifimanager.isWifiEnabled();			
		wifimanager.setWifiEnabled(!wifienabled);
		
		imgWifi.setEnabled(false);
		pbWifi.setVisibility(View.VISIBLE);
		
		// When wifi is being switched on, the system wifi settings open so the user can pick a
		// network.
		if(!wifienabled)
    	{
    		Intent intent=new Intent(Settings.ACTION_WIFI_SETTINGS);
    		startActivity(intent);
    	}
	}
	
	private void updateWifi()
	{
		// Sets the icon from the current state, then ends the busy state that toggleWifi began.
		imgWifi.setImageResource(wifimanager.isWifiEnabled()?R.drawable.button_on_selector:R.drawable.button_off_selector);
	    imgWifi.setEnabled(true);
	    pbWifi.setVisibility(View.GONE);
	}
	
	private void toggleMobile()
	{			
		try 
        {
			// Flips the current mobile-data state. On failure the error is only printed, and the
			// button is left as it was, as no broadcast will follow.
			setMobileDataEnabledMethod.invoke(objectconnectivitymanager,!((Boolean)getMobileDataEnabledMethod.invoke(objectconnectivitymanager)).booleanValue()); 	
        } 
        catch(Exception ex)
        {
        	ex.printStackTrace();
        	return;
        }
		
		// Reached only when both reflected calls succeeded, so the busy state is shown only when a
		// change is under way.
		imgMobile.setEnabled(false);
		pbMobile.setVisibility(View.VISIBLE);
	}
	
	private void updateMobile()
	{
		Boolean mobileenabled;
		
		try 
        {
			// If the call throws, for example because getMethods left the method null, mobile data
			// is shown as off.
			mobileenabled=(Boolean)getMobileDataEnabledMethod.invoke(objectconnectivitymanager);
        } 
        catch(Exception ex)
        {
        	mobileenabled=false;
        }
		
	    imgMobile.setImageResource(mobileenabled.booleanValue()?R.drawable.button_on_selector:R.drawable.button_off_selector);
	    imgMobile.setEnabled(true);
	    pbMobile.setVisibility(View.GONE);
	}
	
	/**
	 * Saves online=true with commit, which writes before returning, so the next screen reads the
	 * new value. In logged-in mode it returns online=true with RESULT_OK to the caller and closes.
	 */
	private void showOnline()
	{
		SharedPreferences sharedpreferences=getSharedPreferences("smarttrainer",Context.MODE_PRIVATE);
		SharedPreferences.Editor editor=sharedpreferences.edit();
    	editor.putBoolean("online",true);		
    	editor.commit();
    	
    	if(loggedin)
    	{
    		Intent result=new Intent();
        	result.putExtra("online", true);
        
        	setResult(RESULT_OK,result);
        	finish();
    	}
    	else
    	{
    		Thread thread=new Thread(new Runnable() 
    		{
    			@Override
    			public void run() 
    			{
    				// In this branch loggedin is false, so the intent targets
    				// ActivityAuthentication.
    				Intent intent=new Intent(context,loggedin?ActivityMain.class:ActivityAuthentication.class);
    				startActivity(intent);
    				finish();
    			}
    		});
        	
        thread.start();
    	}
	}
	
	/**
	 * Mirrors showOnline but saves online=false. In forward-navigation mode it opens ActivityMain
	 * directly instead of authentication.
	 */
	private void showOffline()
	{			
		SharedPreferences sharedpreferences=getSharedPreferences("smarttrainer",Context.MODE_PRIVATE);
		SharedPreferences.Editor editor=sharedpreferences.edit();
    	editor.putBoolean("online",false);		
    	editor.commit();    
    	
	    if(loggedin)
    	{
	    	Intent result=new Intent();
        	// The caller receives the same choice that was just saved to preferences.
        	result.putExtra("online",false);      
        	
        	setResult(RESULT_OK,result);
        	finish();
    	}
    	else
    	{
    		Thread thread=new Thread(new Runnable() 
    		{
    			@Override
    			public void run() 
    			{
    				Intent intent=new Intent(context,ActivityMain.class);
    				startActivity(intent);
    				finish();
    			}
    		});
        	
        thread.start();
    	}
	}
}
