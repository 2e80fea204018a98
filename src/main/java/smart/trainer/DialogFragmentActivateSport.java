/*
 * Activates one sport on a remote API and then copies sport, coach, course and video data into the
 * local SQLite database, inside a non-cancelable dialog with a striped progress bar. setArguments
 * stores the ids and width; onCreateView binds the views, starts the stripe animation on a Handler
 * and starts sync on a background thread. The steps run in a fixed order: syncCoaches fills
 * sportslist, which syncCourses uses to pick coaches, and syncCourses fills coacheslist, which
 * syncVideos uses to pick courses. isAlive, cleared in onDestroyView, stops later steps, and all
 * view changes go through runOnUiThread.
 */
package smart.trainer;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class DialogFragmentActivateSport extends DialogFragment
{
	View view;
	Context context;
	int sportid;
	String sportname;
	String userid, deviceID, androidID;
	int width;
	int currentprogress, totalprogress, allowedprogress;
	/**
	 * Set true in onCreateView and false in onDestroyView; the sync thread checks it before each
	 * step and on every pass of the per-row loops.
	 */
	boolean isAlive;
	
	/**
	 * Starts as 41 dp and is turned into pixels in onCreateView; the stripes move OFFSET_DISTANCE
	 * pixels every OFFSET_TIME milliseconds across one OFFSET_MAX span.
	 */
	int OFFSET_MAX = 41;
	int OFFSET_TIME = 10, OFFSET_DISTANCE = 1;
	int currentoffset;
	/**
	 * Created in onCreateView on the UI thread, so the stripe runnable posted to it runs there
	 * too.
	 */
	Handler handler;
	
	/**
	 * sportslist holds sport ids collected by syncCoaches and coacheslist holds coach ids
	 * collected by syncCourses; each later serves as the arguments of an "in (...)" filter.
	 */
	String[] sportslist, coacheslist;
	
	/**
	 * Weights of the five sync steps on the progress bar; they add up to totalprogress.
	 */
	int PROGRESS_ACTIVATE = 5, PROGRESS_SPORTS = 5;
	int PROGRESS_CRIT_COACHES = 15, PROGRESS_CRIT_COURSES = 15, PROGRESS_CRIT_CONTENT = 10;
	
	//General
	LinearLayout llProgressStripes, llProgressGrey, llProgressInvisible;
	TextView lblProgress, lblSubProgress, lblPercentage;
	SeekBar sbProgress;

	public DialogFragmentActivateSport()
	{

	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Not cancelable, so back presses and outside touches do not close the dialog; only the
		// dismiss at the end of the sync thread does.
		setStyle(STYLE_NO_TITLE, 0);
		setCancelable(false);
	}
	
	/**
	 * Values are read as soon as arguments are set, before onCreateView starts the sync that sends
	 * them; missing int keys give Bundle's default of 0.
	 */
	@Override
	public void setArguments(Bundle args)
	{
		super.setArguments(args);
		
		width = args.getInt("width");
		
		sportid = args.getInt("sportid");
		sportname = args.getString("sportname");
		
		userid = args.getString("userid");
		deviceID = args.getString("deviceID");
		androidID = args.getString("androidID");
	}
	
	@Override
	public View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState)
	{
		view = inflater.inflate(R.layout.dialog_fragment_activate_sport, container, false);
		
		llProgressStripes = (LinearLayout)view.findViewById(R.id.llProgressStripes);
		llProgressInvisible = (LinearLayout)view.findViewById(R.id.llProgressInvisible);
		llProgressGrey = (LinearLayout)view.findViewById(R.id.llProgressGrey);
		lblProgress = (TextView)view.findViewById(R.id.lblProgress);
		lblSubProgress = (TextView)view.findViewById(R.id.lblSubProgress);
		lblPercentage = (TextView)view.findViewById(R.id.lblPercentage);
		lblErrors = (TextView)view.findViewById(R.id.lblErrors);

		// Kept in a field so the sync thread can open DatabaseOpenHelper with it.
		context = getActivity();
		
		//Setup the progress bar
		currentprogress = 0;
		// With the weights above this is 5 + 5 + 15 + 15 + 10 = 50.
		totalprogress = PROGRESS_ACTIVATE + PROGRESS_SPORTS + PROGRESS_CRIT_COACHES + PROGRESS_CRIT_COURSES + PROGRESS_CRIT_CONTENT;
		
		isAlive = true;
		
		//Set up the stripes
		OFFSET_MAX = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, OFFSET_MAX, getResources().getDisplayMetrics());
		// The stripes start shifted left by one full span and move right toward 0.
		currentoffset = 0 - OFFSET_MAX;
		handler = new Handler();
		handler.postDelayed(runnable, OFFSET_TIME);
		
		// Started last, because the thread writes to the labels and reads totalprogress, both set
		// up above.
		sync();
		
		return view;
	}
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// Once the dialog is gone the sync stops at its next step, and the stripes stop moving.
		isAlive = false;
		handler.removeCallbacks(runnable);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// The root view takes the width passed in the arguments, with height wrapping its content.
		view.setLayoutParams(new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.WRAP_CONTENT));
	}

	
	//START SYNCHRONIZER
	private void sync()
	{
		// isAlive is checked only between steps, so a step that has begun runs to its end, apart
		// from the per-row loops that check it themselves.
		Thread thread = new Thread(new Runnable(){
			public void run() 
			{
				// The ceiling grows by each step's weight in turn: 5, 10, 25, 40 and finally 50.
				allowedprogress = 0;
				
				/* 
				 * Activate the Sport
				 */
				if (isAlive)
				{
					// Because showProgress runs before the ceiling is raised, it moves the bar to
					// the end of the previous step; the empty sub-progress call then changes
					// nothing.
					showProgress("Activating " + sportname);
					showSubProgress("");
					allowedprogress = allowedprogress + PROGRESS_ACTIVATE;
					
					activateSport();
				}
				
				/*
				 * Synchronize sports 
				 */
				if (isAlive)
				{
					showProgress("Activating " + sportname);
					showSubProgress("");
					allowedprogress = allowedprogress + PROGRESS_SPORTS;
					
					syncSports();
				}
				
				/* 
				 * Synchronize coaches
				 */
				if (isAlive)
				{
					showProgress("Activating " + sportname);
					showSubProgress("");
					allowedprogress = allowedprogress + PROGRESS_CRIT_COACHES;
					
					syncCoaches();
				}
				
				/*
				 * Synchronize courses
				 */
				if (isAlive)
				{
					showProgress("Activating " + sportname);
					showSubProgress("");
					allowedprogress = allowedprogress + PROGRESS_CRIT_COURSES;
					
					syncCourses();
				}
				
				
				/*
				 * Synchronize videos
				 */
				if (isAlive)
				{
					showProgress("Activating " + sportname);
					showSubProgress("");
					allowedprogress = allowedprogress + PROGRESS_CRIT_CONTENT;
					
					syncVideos();
				}

				/*
				 * Broadcast that the sport was activated
				 */
				if (isAlive)
				{
					// Reached only if every isAlive check passed; other code can listen for this
					// action to learn the sport is active.
					Intent broadcast = new Intent();
					broadcast.setAction("smart.trainer.ActivatedSport");
					getActivity().sendBroadcast(broadcast);
					
					dismiss();
				}
			}
		});
		thread.start();
	}
	
	/**
	 * Posts the activatesport action with the user, device and sport ids; on a reply starting with
	 * "1" it sets statusid to 1 on the local sport row, otherwise the reply text is added to the
	 * error label and the sync goes on to the next step.
	 */
	private void activateSport()
	{
		DatabaseOpenHelper dboh = null;
		SQLiteDatabase db = null;
		
		//Create a connection to the AndroidAPI - this will store information in the local database as well
		try
		{
			dboh = new DatabaseOpenHelper(context);
			db = dboh.getWritableDatabase();
			
			//The synchronization happens in a separate thread so we're good to go - it could take forever
			HttpClient httpclient = new DefaultHttpClient();
			// Every request in this class posts form fields to the same endpoint from the
			// app_androidapi string, with an "action" field choosing the operation.
			HttpPost httppost = new HttpPost(getResources().getString(R.string.app_androidapi));
			
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("action", "activatesport"));
			Log.w("ActivateSport", "Action : activatesport");
			nameValuePairs.add(new BasicNameValuePair("userid", userid));	
			Log.w("ActivateSport", "UserID : " + userid);
			// The field named androidID carries deviceID, and realandroidID carries androidID.
			nameValuePairs.add(new BasicNameValuePair("androidID", deviceID));
			Log.w("ActivateSport", "deviceID : " + deviceID);
			nameValuePairs.add(new BasicNameValuePair("realandroidID", androidID));
			Log.w("ActivateSport", "Real android id : " + androidID);
			nameValuePairs.add(new BasicNameValuePair("sportid", String.valueOf(sportid)));
			Log.w("ActivateSport", "sportID : " + sportid);
			Log.w("ActivateSport", "Sportname : " + sportname);
			
			UrlEncodedFormEntity ent = new UrlEncodedFormEntity(nameValuePairs);
			httppost.setEntity(ent);
			
			HttpResponse response = httpclient.execute(httppost);
			String result = EntityUtils.toString(response.getEntity());
			
			Log.w("ActivateSport", "Response : " + result);
			
			// Replies are one status character, one separator character, then the payload, which
			// substring(2) reads; an empty reply makes substring throw, and the catch reports it.
			if (result.substring(0, 1).equals("1"))
			{
				ContentValues cv = new ContentValues();
				cv.put("statusid", 1);
				db.update("sport", cv, "sportid=?", new String[]{String.valueOf(sportid)});
			}
			else
			{
				Log.w("ActivateSport", "response : " + result.substring(2));
				showError("There was an error activating " + sportname + "." + result.substring(2));
			}
			
			if (ent != null)
			{
				ent.consumeContent();
			}
		}
		catch (Exception e)
		{
			showError("There was an error activating " + sportname + "." + e.toString());
		}
		finally
		{
			db.close();
			dboh.close();
		}
	}
	
	/**
	 * Sends syncsports and writes each sport's children count into existing sport rows; the
	 * database is opened only when the reply starts with "1".
	 */
	private void syncSports()
	{
		DatabaseOpenHelper dboh = null;
		SQLiteDatabase db = null;
		
		try
		{
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(getResources().getString(R.string.app_androidapi));
			
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("action", "syncsports"));
			
			UrlEncodedFormEntity ent = new UrlEncodedFormEntity(nameValuePairs);
			httppost.setEntity(ent);
			
			HttpResponse response = httpclient.execute(httppost);
			String result = EntityUtils.toString(response.getEntity());
			
			if (result.substring(0, 1).equals("1"))
			{
				// The payload is id,children pairs joined by ";": "3,7;4,2" sets children to 7 on
				// sport 3 and to 2 on sport 4, and ids with no local row are left as they are.
				String[] sports = result.substring(2).split(";");
				
				dboh = new DatabaseOpenHelper(context);
				db = dboh.getWritableDatabase();
				
				for (int i = 0; i < sports.length; i++)
				{
					String[] sport = sports[i].split(",");
					
					ContentValues cv = new ContentValues();
					cv.put("children", sport[1]);
					
					db.update("sport", cv, "sportid=?", new String[]{sport[0]});
				}
			}
			else
			{
				showError("There was an error synching sports:\n" + result);
			}
			
			if (ent != null)
			{
				ent.consumeContent();
			}
		}
		catch (Exception e)
		{
			showError("There was an error synching sports:\n" + e.toString());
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
	 * Reads the local sport rows for the activated sportid, syncs coaches for each one and records
	 * its id in sportslist for syncCourses.
	 */
	private void syncCoaches()
	{
		DatabaseOpenHelper dboh = null;
		SQLiteDatabase db = null;
		
		try
		{
			dboh = new DatabaseOpenHelper(context);
			db = dboh.getWritableDatabase();
			
			Cursor cursor = db.query("sport", new String[]{"sportid", "sportname", "children"}, "sportid=?", new String[]{String.valueOf(sportid)}, null, null, null);
			
			int len = cursor.getCount();
			sportslist = new String[len];
			
			if (len != 0)
			{
				for (int i = 0; i < len && isAlive; i++)
				{
					// The first pass moves to the first row and later passes to the next; a pass
					// whose move fails is skipped and its sportslist slot stays null.
					if (i == 0 ? cursor.moveToFirst() : cursor.moveToNext())
					{
						// Each row bumps the bar by one point, capped at the coaches step's
						// ceiling.
						showSubProgress("...for " + cursor.getString(1));
						syncCoachesCritical(cursor.getInt(0), cursor.getInt(2));
						
						sportslist[i] = cursor.getString(0);
					}
				}
			}
			cursor.close();
		}
		catch (Exception e)
		{
			showError("There was an error synching coaches:\n" + e.toString());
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
	 * Counts local coaches for the sport and compares the count to the children value stored for
	 * it; match tells the server whether the counts agree, and the reply format depends on it.
	 */
	private void syncCoachesCritical(int sportid, int children)
	{
		DatabaseOpenHelper dboh = null;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		
		try
		{
			dboh = new DatabaseOpenHelper(context);
			db = dboh.getWritableDatabase();
			
			cursor = db.query("coach", new String[]{"coachid"}, "sportid=?", new String[]{String.valueOf(sportid)}, null, null, null);
			
			int len = cursor.getCount();
			
			boolean match = false;
			if (len == children)
			{
				match = true;
			}
			
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(getResources().getString(R.string.app_androidapi));
			
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("action", "synccoachescritical"));
			nameValuePairs.add(new BasicNameValuePair("sportid", String.valueOf(sportid)));
			nameValuePairs.add(new BasicNameValuePair("match", String.valueOf(match)));
			
			UrlEncodedFormEntity ent = new UrlEncodedFormEntity(nameValuePairs);
			httppost.setEntity(ent);
			
			HttpResponse response = httpclient.execute(httppost);
			String result = EntityUtils.toString(response.getEntity());
			
			if (result.substring(0, 1).equals("1"))
			{
				if (match)
				{
					// When counts agree the payload is "coachid,children,imagedate" entries joined
					// by ";", used only to update rows that already exist.
					String[] coaches = result.substring(2).split(";");
					
					for (int i = 0; i < coaches.length; i++)
					{
						String[] coach = coaches[i].split(",");
						
						ContentValues cv = new ContentValues();
						cv.put("children", coach[1]);
						cv.put("coachimagedateserver", coach[2]);
						
						db.update("coach", cv, "coachid=?", new String[]{coach[0]});
					}
				}
				else
				{
					// Otherwise the payload is full coach records, one field per line and five
					// lines per coach; a trailing partial record throws
					// ArrayIndexOutOfBoundsException, which the catch reports.
					String[] coaches = result.substring(2).split("\n");
					
					for (int i = 0; i < coaches.length; i = i + 5)
					{
						String coachid = coaches[i];
						String coachname = coaches[i + 1];
						String comingsoon = coaches[i + 2];
						String coachchildren = coaches[i + 3];
						String coachimagedateserver = coaches[i + 4];
						
						ContentValues cv = new ContentValues();
						cv.put("coachid", coachid);
						cv.put("sportid", sportid);
						cv.put("coachname", coachname);
						// The flag is stored inverted: a server value of "0" is saved as "1", and
						// any other value as "0".
						if(comingsoon.equals("0"))
						{
							cv.put("comingsoon","1");
						}
						else
						{
							cv.put("comingsoon","0");
						}
						cv.put("children", coachchildren);
						cv.put("coachimagedateserver", coachimagedateserver);
						
						// Delete then insert replaces any older row with the same coachid, so each
						// coach appears once.
						db.delete("coach", "coachid=?", new String[]{String.valueOf(coachid)});
						db.insert("coach", null, cv);
					}
				}
			}
			else
			{
				showError("There was an error synching coaches:\n" + result);
			}
			
			if (ent != null)
			{
				ent.consumeContent();
			}
		}
		catch (Exception e)
		{
			showError("There was an error synching coaches:\n" + e.toString());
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
	
	/**
	 * Walks the local coaches of the sports in sportslist, syncs courses for each and records the
	 * coach ids in coacheslist for syncVideos.
	 */
	private void syncCourses()
	{
		DatabaseOpenHelper dboh = null;
		SQLiteDatabase db = null;
		
		try
		{
			dboh = new DatabaseOpenHelper(context);
			db = dboh.getWritableDatabase();
			
			String where = null;
			String whereargs[] = null;
			
			// Depends on syncCoaches having run first to fill sportslist.
			int len = sportslist.length;
			if (len != 0)
			{
				where = "";
				// Adds one placeholder per id: two ids give "sportid in (?,?)"; with no ids the
				// filter stays null and every coach row is read.
				for (int i = 0; i < len; i++)
				{
					where = where + (where.equals("") ? "sportid in (?" : ",?");
				}
				where = where + ")";
				whereargs = sportslist;
			}
			
			Cursor cursor = db.query("coach", new String[]{"coachid", "coachname", "children"}, where, whereargs, null, null, null);
			
			len = cursor.getCount();
			coacheslist = new String[len];
			
			if (len != 0)
			{
				for (int i = 0; i < len && isAlive; i++)
				{
					if (i == 0 ? cursor.moveToFirst() : cursor.moveToNext())
					{
						showSubProgress("...for " + cursor.getString(1));
						syncCoursesCritical(cursor.getInt(0), cursor.getInt(2));
						
						coacheslist[i] = cursor.getString(0);
					}
				}
			}
			cursor.close();
		}
		catch (Exception e)
		{
			showError("There was an error synching courses:\n" + e.toString());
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
	 * Same pattern as syncCoachesCritical one level down: compares the local course count with the
	 * coach's children value and either updates existing courses or replaces them from full
	 * records.
	 */
	private void syncCoursesCritical(int coachid, int children)
	{
		DatabaseOpenHelper dboh = null;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		
		try
		{
			Log.e("ACTIVATESPORT", "syncCoursesCritical");
			dboh = new DatabaseOpenHelper(context);
			db = dboh.getWritableDatabase();
			
			cursor = db.query("course", new String[]{"courseid"}, "coachid=?", new String[]{String.valueOf(coachid)}, null, null, null);
			
			int len = cursor.getCount();
			boolean match = false;
			if (len == children)
			{
				match = true;
			}
			
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(getResources().getString(R.string.app_androidapi));
			
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("action", "synccoursescritical"));
			nameValuePairs.add(new BasicNameValuePair("coachid", String.valueOf(coachid)));
			nameValuePairs.add(new BasicNameValuePair("match", String.valueOf(match)));
			
			UrlEncodedFormEntity ent = new UrlEncodedFormEntity(nameValuePairs);
			httppost.setEntity(ent);
			
			HttpResponse response = httpclient.execute(httppost);
			String result = EntityUtils.toString(response.getEntity());
			
			if (result.substring(0, 1).equals("1"))
			{
				if (match)
				{
					// Entries are "courseid,children,comingsoon" joined by ";"; an empty third
					// field keeps comingsoon at "1".
					String[] courses = result.substring(2).split(";");
					
					for (int i = 0; i < courses.length; i++)
					{
						String[] course = courses[i].split(",");
						
						ContentValues cv = new ContentValues();
						cv.put("children", course[1]);
						String comingsoon = "1";
						Log.e("ACTIVATESPORT---if", "coming soon value : " + course[2]);
						if(course[2].isEmpty())
						{
							
						}
						else
						{
							if(course[2].equals("0"))
							{
								comingsoon = "1";
							}
							else
							{
								comingsoon = "0";
							}
						}
						cv.put("comingsoon", comingsoon);
						
						db.update("course", cv, "courseid=?", new String[]{course[0]});
					}
				}
				else
				{
					// Full records are four lines per course: id, name, coming-soon flag and
					// children count.
					String[] courses = result.substring(2).split("\n");
					
					for (int i = 0; i < courses.length; i = i + 4)
					{
						String courseid = courses[i];
						String coursename = courses[i + 1];
						String comingsoon = "1";
						// An empty flag leaves comingsoon at "1"; "0" also gives "1", and any
						// other value gives "0".
						if(courses[i+2].isEmpty())
						{
							
						}
						else
						{
							if(courses[i+2].equals("0"))
							{
								comingsoon = "1";
							}
							else
							{
								comingsoon = "0";
							}
							
						}
						Log.e("ACTIVATESPORT---else","coming soon value :"+comingsoon);
						String coursechildren = courses[i + 3];
						
						ContentValues cv = new ContentValues();
						cv.put("courseid", courseid);
						cv.put("coachid", coachid);
						cv.put("coursename", coursename);
						cv.put("comingsoon", comingsoon);
						cv.put("children", coursechildren);
						
						// Delete then insert replaces any existing row with the same courseid.
						db.delete("course", "courseid=?", new String[]{String.valueOf(courseid)});
						db.insert("course", null, cv);
					}
				}
			}
			else
			{
				showError("There was an error synching courses:\n" + result);
			}
			
			if (ent != null)
			{
				ent.consumeContent();
			}
		}
		catch (Exception e)
		{
			showError("There was an error synching courses:\n" + e.toString());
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
	
	/**
	 * Walks the courses of the coaches in coacheslist and syncs videos for each; an empty
	 * coacheslist leaves the filter null, so all courses are read.
	 */
	private void syncVideos()
	{
		DatabaseOpenHelper dboh = null;
		SQLiteDatabase db = null;
		
		try
		{
			dboh = new DatabaseOpenHelper(context);
			db = dboh.getWritableDatabase();
			
			String where = null;
			String whereargs[] = null;
			
			int len = coacheslist.length;
			if (len != 0)
			{
				where = "";
				// Builds "coachid in (?,...)" with one placeholder per coach id, e.g. three ids
				// give "coachid in (?,?,?)".
				for (int i = 0; i < len; i++)
				{
					where = where + (where.equals("") ? "coachid in (?" : ",?");
				}
				where = where + ")";
				whereargs = coacheslist;
			}
			
			Cursor cursor = db.query("course", new String[]{"courseid", "coursename", "children"}, where, whereargs, null, null, null);
			
			len = cursor.getCount();
			
			if (len != 0)
			{
				for (int i = 0; i < len && isAlive; i++)
				{
					if (i == 0 ? cursor.moveToFirst() : cursor.moveToNext())
					{
						showSubProgress("...for " + cursor.getString(1));
						syncVideosCritical(cursor.getInt(0), cursor.getInt(2));
					}
				}
			}
			cursor.close();
		}
		catch (Exception e)
		{
			showError("There was an error synching videos:\n" + e.toString());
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
	 * Contacts the server only when the local video count for the course differs from its children
	 * value; when they match nothing is fetched.
	 */
	private void syncVideosCritical(int courseid, int children)
	{
		DatabaseOpenHelper dboh = null;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		
		try
		{
			dboh = new DatabaseOpenHelper(context);
			db = dboh.getWritableDatabase();
			
			cursor = db.query("video", new String[]{"videoid"}, "courseid=?", new String[]{String.valueOf(courseid)}, null, null, null);
			
			int len = cursor.getCount();
			boolean match = false;
			if (len == children)
			{
				match = true;
			}
			
			if (!match)
			{
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(getResources().getString(R.string.app_androidapi));
				
				ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("action", "syncvideoscritical"));
				nameValuePairs.add(new BasicNameValuePair("courseid", String.valueOf(courseid)));
				
				UrlEncodedFormEntity ent = new UrlEncodedFormEntity(nameValuePairs);
				httppost.setEntity(ent);
				
				HttpResponse response = httpclient.execute(httppost);
				String result = EntityUtils.toString(response.getEntity());
				
				if (result.substring(0, 1).equals("1"))
				{
					// Records are four lines per video: id, lesson id, name and size; each
					// replaces any row with the same videoid.
					String[] videos = result.substring(2).split("\n");
					
					for (int i = 0; i < videos.length; i = i + 4)
					{
						String videoid = videos[i];
						String lessonid = videos[i + 1];
						String videoname =  videos[i + 2];
						String videosize = videos[i + 3];
						
						ContentValues cv = new ContentValues();
						cv.put("videoid", videoid);
						cv.put("courseid", courseid);
						cv.put("lessonid", lessonid);
						cv.put("videoname", videoname);
						cv.put("videosize", videosize);
						
						db.delete("video", "videoid=?", new String[]{String.valueOf(videoid)});
						db.insert("video", null, cv);
					}
				}
				else
				{
					showError("There was an error synching videos:\n" + result);
				}
				
				if (ent != null)
				{
					ent.consumeContent();
				}
			}
		}
		catch (Exception e)
		{
			showError("There was an error synching videos:\n" + e.toString());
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
	
	//STOP SYNCHRONIZER
	private void showProgress(final String message)
	{
		// Sets the main label on the UI thread and, unless the message is "Skipping...", moves the
		// bar up to allowedprogress.
		if (message != null)
		{
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					lblProgress.setText(message);
				}
				
			});
			
			if (!message.equals("Skipping..."))
			{
				currentprogress = allowedprogress;
				updateProgressBar();
			}
		}
	}
	
	/**
	 * Null or empty messages change nothing; any other message adds one point, never past
	 * allowedprogress. For example, in the coaches step the bar starts at 10 with a ceiling of 25,
	 * so after 15 rows it stays at 25.
	 */
	private void showSubProgress(String message)
	{
		if(message != null && !message.equals(""))
		{
			currentprogress++;
			if(currentprogress > allowedprogress)
			{
				currentprogress = allowedprogress;
			}
			updateProgressBar();
		}
		
	}
	
	private void updateProgressBar()
	{
		getActivity().runOnUiThread(new Runnable(){
			
			public void run() {
				// Integer scaling to 0..99: at 25 of 50 it gives 2475 / 50 = 49, and at the full
				// 50 it gives 99.
				int progress = (currentprogress * 99) / totalprogress;
				// The two layouts split a total weight of 100, so the stripes show through across
				// the progress share and grey covers the rest.
				llProgressInvisible.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, progress));
				llProgressGrey.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 100 - progress));
				
				lblPercentage.setText(String.valueOf(progress) + "%");
			}
			
		});
	}
	
	/**
	 * Holds every error from the sync steps, one after another.
	 */
	TextView lblErrors;
	
	private void showError(final String error)
	{
		if (error != null)
		{
			//Errors are reported from the sync thread, so the label is updated on the UI thread
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Appends instead of replacing, so messages from earlier steps stay visible,
					// separated by blank lines.
					lblErrors.setText(lblErrors.getText().toString() + "\n\n" + error);
				}

			});
		}
	}
	
	/**
	 * Slides the stripes one pixel right each tick and jumps back one span at 0; the step of
	 * exactly one pixel means 0 is always hit. With a span of 82 pixels a cycle is 82 ticks of 10
	 * ms.
	 */
	private Runnable runnable = new Runnable() 
	{
		public void run() 
		{
			currentoffset = currentoffset + OFFSET_DISTANCE;
			
			if (currentoffset == 0)
			{
				currentoffset = 0 - OFFSET_MAX;
			}
			
			// The cast needs the stripes layout to sit in a FrameLayout.
			FrameLayout.LayoutParams lp1 = (FrameLayout.LayoutParams)llProgressStripes.getLayoutParams();
			lp1.setMargins(currentoffset, 0, 0, 0);
			llProgressStripes.setLayoutParams(lp1);
			// Reposts itself, so the animation runs until onDestroyView removes the callback.
			handler.postDelayed(this, OFFSET_TIME);
		}
	};
	
}
