package smart.trainer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Loads coach and course images, from the local database first and otherwise by a form POST to the
 * api URL. The downloaded bytes are stored back into the table.
 */
public class LoadCoaches {
	/**
	 * Shared by every call and every background thread as Base64 text. Each database lookup starts
	 * it empty, and the failure paths reset it.
	 */
	static String coachimage="";
	
	/**
	 * Reads only the local "coach" table and never downloads. It returns the Base64 text of the
	 * stored blob.
	 */
	public static String getCoachDB(final String coachid,final Context context,final String api, final int shortest){
		DatabaseOpenHelper dboh=null;
		SQLiteDatabase db=null;
		Cursor cursor=null;
		coachimage="";
		try{
			
			dboh=new DatabaseOpenHelper(context);
			db=dboh.getReadableDatabase();
			cursor=db.query("coach", new String[]{"coachimage"},"coachid=?",new String[]{coachid}, null, null, null);
			if(cursor!=null){

				// When no row matches, getBlob throws, and the catch below returns an empty
				// string.
				cursor.moveToFirst();
				if(cursor.getBlob(0)!=null){
					coachimage=Base64.encodeToString(cursor.getBlob(0),Base64.DEFAULT);
					Log.w("----Load coaches----"," blob stored in the string ");
				}
					
			}else{
				Log.w("----Load coaches----"," cursor is null ");
			}
		}catch(Exception e){
			Log.w("******LoadCoachesException******", e.toString()+"");
			coachimage="";
		}finally{	//always execute
			// Closed in reverse order of opening: cursor, then database, then helper.
			if(cursor!=null){
				cursor.close();
			}
			if(db!=null){
				db.close();
			}
			if(dboh!=null){
				dboh.close();
			}
		}
		return coachimage;
	}
	
	/**
	 * Starts the download and returns at once with whatever coachimage holds now. The table and
	 * the field are updated only when the thread finishes.
	 */
	public static String getImage(final String coachid, final String api,final Context context, final int shortest){
		
		Thread getcoachimage=new Thread(new Runnable(){
			
			public void run(){
			
			HttpClient httpclient;
			HttpPost httppost;
			UrlEncodedFormEntity entity = null;
			HttpResponse response;
			DatabaseOpenHelper dboh=null;
			SQLiteDatabase db=null;
			
			try{
				dboh=new DatabaseOpenHelper(context);
				db=dboh.getWritableDatabase();
				httpclient = new DefaultHttpClient();		// Create a new HttpClient
				httppost = new HttpPost(api);	// Create a new HttpPost
				
				List<NameValuePair> args= new ArrayList<NameValuePair>();			// Build the string to store the names and values
				args.add(new BasicNameValuePair("action","getcoachimage"));
				Log.w("-----*LoadCoaches_GetImage*----","getcoachimage on api");
				args.add(new BasicNameValuePair("coachid",coachid));
				// Requests 30% of the shortest screen side, sent as a double, e.g. shortest 1080
				// gives "324.0".
				args.add(new BasicNameValuePair("width",String.valueOf(shortest*0.3)));
				
				entity = new UrlEncodedFormEntity(args);
				httppost.setEntity(entity);						// URL-encode these strings and add them to the HTTP message
				response = httpclient.execute(httppost);		// Tell the client to send the HttpPost and store the servers answer
				String result=EntityUtils.toString(response.getEntity()); 	// Extract the server answer to a string
				if(result.substring(0, 1).equals("1")){
					String[] returnedItems=result.substring(2).split("\n");	//coach details
					coachimage=returnedItems[0].substring(22);
					String imagedate=returnedItems[1];
					
					byte[] decodedString = Base64.decode(coachimage, Base64.DEFAULT);		//decode Base64 coachimage
					
					ContentValues values = new ContentValues();
					values.put("coachimage", decodedString); 
					// Both dates get the same value, so the local copy is recorded as matching the
					// server.
					values.put("coachimagedateserver", imagedate);
					values.put("coachimagedateapp", imagedate);
					
					// This is an update only, so nothing is stored if the coach row does not exist
					// yet.
					db.update("coach", values, "coachid=?", new String[]{coachid});
				} else
				{
					coachimage="";
					Log.w("-----LoadCoaches-----", "Response not '1' : " + result);
				}
				if(entity!=null){
					entity.consumeContent();
				}
			}catch(OutOfMemoryError e){
				coachimage="";
				Log.w("-----LoadCoaches-----", "Out Of Memory");
			}catch(Exception e){
				coachimage="";
				Log.w("-----LoadCoaches-----", "Exception");
			}finally{
				if(db!=null){
					db.close();
				}
				if(dboh!=null){
					dboh.close();
				}
			}
			}
		});
		getcoachimage.start();
		return coachimage;
		
	}
	
/**
 * Queries the "course" table by courseid using the given id. When the blob or the cursor is missing,
 * it starts getCourseImage.
 */
public static String getCourseDB(final String courseid,final Context context,final String api, final int shortest){
		
		DatabaseOpenHelper dboh=null;
		SQLiteDatabase db=null;
		Cursor cursor=null;
		coachimage="";
		try{
			Log.w("----Load coaches----",courseid);
			Log.w("----Load coaches----"," open dboh ");
			dboh=new DatabaseOpenHelper(context);
			Log.w("----Load coaches----"," get readable db ");
			db=dboh.getReadableDatabase();
			Log.w("----Load coaches----"," db query,get the course image ");
			cursor=db.query("course", new String[]{"courseimage"},"courseid=?",new String[]{courseid}, null, null, null);
			Log.w("----Load coaches----"," check cursor ");
			if(cursor!=null){
				Log.w("----Load coaches----"," cursor info: " + cursor.toString());
				
				
			
				Log.w("----Load coaches----"," cursor has info ");
				cursor.moveToFirst();
				Log.w("----Load coaches----"," encode blob tostring ");
				Log.w("----Load coaches----"," cursor Position: " + cursor.getPosition());
				
				Log.w("----Load coaches----"," cursor info at position: " + cursor.getBlob(0));
				if(cursor.getBlob(0)!=null){
					coachimage=Base64.encodeToString(cursor.getBlob(0),Base64.DEFAULT);
					Log.w("----Load coaches----"," blob stored in the string ");
				}

				else{
					// getCourseImage returns before the download completes, so this call still
					// returns the current coachimage.
					getCourseImage(courseid, api, context, shortest);		//course image is null
				}
			}
			else{
				Log.w("----Load coaches----"," cursor is null ");
				getCourseImage(courseid, api, context, shortest);		//cursor is null
			}
		}catch(Exception e){
			Log.w("******LoadCoachesException******", e.toString()+"");
			coachimage="";
		}finally{	//always execute
			if(cursor!=null){
				cursor.close();
			}
			if(db!=null){
				db.close();
			}
			if(dboh!=null){
				dboh.close();
			}
		}
		return coachimage;
	}

	/**
	 * Fetches a course image into course.courseimage on a background thread. Nothing is returned,
	 * so callers must re-read the table later.
	 */
	public static void  getCourseImage(final String courseid,final String api,final Context context, final int shortest){
		
		Thread getcourseimage=new Thread(new Runnable(){
			
			public void run(){
			
			HttpClient httpclient;
			HttpPost httppost;
			UrlEncodedFormEntity entity = null;
			HttpResponse response;
			DatabaseOpenHelper dboh=null;
			SQLiteDatabase db=null;
			
			try{
				dboh=new DatabaseOpenHelper(context);
				db=dboh.getWritableDatabase();
				
				httpclient = new DefaultHttpClient();		// Create a new HttpClient
				httppost = new HttpPost(api);	// Create a new HttpPost
				
				List<NameValuePair> args= new ArrayList<NameValuePair>();			// Build the string to store the names and values
				args.add(new BasicNameValuePair("action","getcourseimage"));
				args.add(new BasicNameValuePair("courseid",String.valueOf(courseid)));
				// Requests 80% of the shortest side, e.g. 1080 gives "864.0".
				args.add(new BasicNameValuePair("width",String.valueOf(shortest*0.8)));
				
				entity = new UrlEncodedFormEntity(args);
				httppost.setEntity(entity);						// URL-encode these strings and add them to the HTTP message
				response = httpclient.execute(httppost);		// Tell the client to send the HttpPost and store the servers answer
				String result=EntityUtils.toString(response.getEntity()); 	// Extract the server answer to a string
				if(result.substring(0, 1).equals("1")){
					
					// Skips the first 24 characters, including the leading "1", before decoding.
					byte[] decodedString = Base64.decode(result.substring(24), Base64.DEFAULT);		//decode Base64 courseimage
					
					ContentValues values = new ContentValues();
					values.put("courseimage", decodedString); 
					
					db.update("course", values, "courseid=?", new String[]{String.valueOf(courseid)});
				} else
				{
					Log.w("-----LoadCoaches-----", "Response not '1' : " + result);
				}
				if(entity!=null){
					entity.consumeContent();
				}
			}catch(OutOfMemoryError e){
				Log.w("-----LoadCoaches-----", "Out Of Memory");
			}catch(Exception e){
				Log.w("-----LoadCoaches-----", "Exception");
			}finally{
				if(db!=null){
					db.close();
				}
				if(dboh!=null){
					dboh.close();
				}
			}
			}
		});
		getcourseimage.start();
		
		
	}

}
