/*
 * Writes a report of the video table to the Android log under one tag. For each video in name
 * order it reads that row again by id and logs a numbered line when its image blob is non-null,
 * then logs a summary of total and imaged counts.
 */
package smart.trainer;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class VideoTable {
   
	
    public static void displayContents(Context context){
		DatabaseOpenHelper dboh = null;
		SQLiteDatabase db = null;
    	Cursor cursor = null;
    	Cursor videocursor = null;
    	try {
    		try{
        		dboh = new DatabaseOpenHelper(context);
        		db = dboh.getWritableDatabase();
        	}
        	catch(Exception e){
        		log("There was an error trying to display the contents of the video table. " + e.toString());
        		return;
        	}
    		int i, videoid = 0, count = 0, countimage = 0;
    		cursor = db.query("video", new String [] {"videoid"}, null, null, null, null, "videoname");
    		count = cursor.getCount();
    		if (count>0){
    			for (i=0; i<count; i++){
    				if (i == 0?cursor.moveToFirst():cursor.moveToNext()){
    					videoid = cursor.getInt(0);
    	        		// Only one per-row cursor is kept open; the previous one is closed before
    	        		// the next query.
    	        		if (videocursor != null) videocursor.close();
    	        		videocursor = db.query("video", new String [] {"videoname", "videoimage"}, "videoid=?", 
    	        		    new String[] {String.valueOf(videoid)}, null, null, null);
    	        		videocursor.moveToFirst();
    	        		byte[] blob = videocursor.getBlob(1);
    	        		if (blob != null) {
    	        			countimage++;
    	    				// %1$3s pads the counter on the left to width 3, so the seventh image
    	    				// gives "  7. " followed by the video name.
    	    				log(new StringBuilder(String.format("%1$3s", String.valueOf(countimage))).append(". ").append(videocursor.getString(0)).append(" already has an image.").toString());
    	    				
    	        		}
    	    			
    				}else{
    					log("The cursor moved out of bounds.");
    				}
    			
    			}
    			log("The video table contained " + String.valueOf(count) + " records, of which " + String.valueOf(countimage) + " already have images.");
    		}else{
    			log("The video table is empty.");
    		}
    	}
    	catch(Exception e){
    		log("There was an error trying to display the contents of the video table. " + e.toString());
    	}
    	finally{
    		// Each resource is closed only if it was opened, since an early failure can leave any
    		// of them null.
    		if (dboh != null)dboh.close();
    		if (db != null)db.close();
    		if (cursor != null)cursor.close();
    		if (videocursor != null)videocursor.close();
    	}
    }
    private static void log(String msg){
    	Log.w("SmartTrainer", msg);
    }
}
