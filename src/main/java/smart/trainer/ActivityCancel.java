/*
 * Confirmation screen for cancelling a download. It reads the video id and name from the launching
 * intent and shows a Yes/No dialog at once. Yes records the id as cancelled through setCancelled
 * and closes the screen; No only closes it.
 */
package smart.trainer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;


public class ActivityCancel extends ActivityParent 
{     
	Context context;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.activity_cancel);           
        
        context=this;
        
        // A missing "videoid" extra gives 0, which is passed on as the string "0".
        Integer videoid=getIntent().getIntExtra("videoid", 0);
        // With no "videoname" extra this is null, and string concatenation puts "null" into the
        // dialog message.
        String videoname=getIntent().getStringExtra("videoname");
        
        // The id is passed as a string because setCancelled takes it in that form.
        confirmCancel(String.valueOf(videoid),videoname);
    }
		
	private void confirmCancel(final String videoid,final String videoname)
	{					
		AlertDialog.Builder builder=new AlertDialog.Builder(context)
        .setTitle("SmartTrainer")
        .setMessage("Are you sure you want to cancel downloading '" + videoname + "'?")
        .setPositiveButton("Yes",new DialogInterface.OnClickListener() 
        {
        	public void onClick(DialogInterface arg0,int arg1) 
        	{
        		cancelDownloadFromNotification(videoid,videoname);
        	}
        })
        .setNegativeButton("No",new DialogInterface.OnClickListener()
        {
        	@Override
        	public void onClick(DialogInterface arg0,int arg1) 
        	{
        		finish();
        		// The screen has no content of its own beyond the dialog, so declining ends it.
        		return;
        	}
        });	
		
		AlertDialog alertdialog=builder.create();
		// Back or a touch outside the dialog declines too.
		alertdialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface arg0)
			{
				finish();
			}
		});
		alertdialog.show();
	}  
	
	//mark the video as cancelled in the shared preferences
	private void cancelDownloadFromNotification(String videoid, String videoname)
    {    	
		// Adding an id that is already present leaves the set unchanged. It is stored before
		// finish() runs.
		setCancelled(videoid, true);
    	    	   	
	    finish();
	    return;
    } 	
}
