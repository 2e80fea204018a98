/*
 * Entry screen where the user picks between sign-in as an existing user and registration as a new
 * one. Each image button opens the matching screen and closes this one. onResume skips the choice
 * and goes straight to sign-in when the "activated" flag in the "smarttrainer" preferences is
 * true.
 */
package smart.trainer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;

public class ActivityAuthentication extends ActivityParent 
{     
	/**
	 * Kept so the anonymous Runnables can build intents against this activity.
	 */
	Context context;
	
	ScrollView svAuthentication;
	ImageView imgExisting;
	ImageView imgNew;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.activity_authentication);           
        
        context=this;
        
        svAuthentication=(ScrollView)findViewById(R.id.svAuthentication); 
        imgExisting=(ImageView)findViewById(R.id.imgExisting);   
        imgNew=(ImageView)findViewById(R.id.imgNew); 
       
        imgExisting.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{				
				showExisting();
			}
		});
        
        imgNew.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{				
				showNew();
			}
		});               
    }
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		
		//check activated status of phone
		SharedPreferences sharedpreferences=getSharedPreferences("smarttrainer",Context.MODE_PRIVATE);
		boolean activated=sharedpreferences.getBoolean("activated", false);
		
		// onResume runs after onCreate and on every return to this screen, so an activated phone
		// never stays on the choice.
		if(activated)
		{
			showExisting();
		}	
	}
	
	private void showExisting()
	{		
    	Thread thread=new Thread(new Runnable() 
    	{
			@Override
			public void run() 
			{
				Intent intent=new Intent(context,ActivitySignIn.class);
				startActivity(intent);
				// Closing this screen means Back from sign-in does not return to the choice.
				finish();
			}
		});
    	
    	thread.start();
	} 
	
	private void showNew()
	{		
    	Thread thread=new Thread(new Runnable() 
    	{
			@Override
			public void run() 
			{
				Intent intent=new Intent(context,ActivityRegistration.class);
				startActivity(intent);
				// As with sign-in, this screen is closed once registration is opened.
				finish();
			}
		});
    	
    	thread.start();
	} 
}
