/*
 * Lists the coaches of one sport, each as a picture and a name, and opens that coach's courses
 * when a row is tapped. Every time the activity comes to the foreground, a worker thread rebuilds
 * the list. If the local database holds as many coach rows as the sport expects, icons come from a
 * disk cache, the database or the server. Otherwise the coach IDs and details are fetched from the
 * server and stored. The worker never touches views directly: it posts every change to the UI
 * thread and waits on a lock and condition until each placeholder row is attached. displaycoach
 * later finds that row by its tag and swaps the spinner for the icon.
 */
package smart.trainer;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import smart.trainer.cache.BitmapLruCache;
import smart.trainer.cache.DiskLruImageCache;
import smart.trainer.cache.ImageChecksum;

public class ActivityCoaches extends ActivityParent{										//This activity displays the coaches that belong to the selected sport

	/**
	 * Disk cache of coach icons, keyed by the MD5 checksum of the icon's base64 text; it is
	 * created in onCreate before any lookup.
	 */
	private DiskLruImageCache mDiskLruimageCache;
	private BitmapLruCache mMemoryCache = new BitmapLruCache();
	private static final String DISK_CACHE_SUBDIR = "coaches";
	/**
	 * 10 * 1024 * 1024 = 10,485,760 bytes.
	 */
	private static final int DISK_CACHE_SIZE = 1024 * 1024 * 10;
	/**
	 * PNG is lossless, so Android ignores the quality value below when compressing in this format.
	 */
	private Bitmap.CompressFormat mCompressFormat = Bitmap.CompressFormat.PNG;
	private int mCompressQuality = 70;
	/**
	 * Base64 text of the coach image last read from the database; it is empty when the row has no
	 * image.
	 */
	String sImage;
	/**
	 * Bitmap last decoded or read from the cache; it is shared across loop passes.
	 */
	Bitmap image=null;
	public static final String EXTRA_IMAGE = "extra_image";
	
	Context context;																		//The activity context
	 String str="";
	LinearLayout llCoaches;																	//The LinearLayout which contains the icon(s) of the coach(s)
	LinearLayout llProcessing;																//The LinearLayout which displays the waiting/processing screen
	ImageView imgLoading;																	//The animation ImageView
	/**
	 * Falls back to 0 when the intent carries no "sportid".
	 */
	int sportid;
	/**
	 * Filled by getcoachlist and by getcoachlistTask from the server's ID list.
	 */
	int[] coachids=null;
	/**
	 * Drives the placeholder height and the image width requested from the server (both 30% of
	 * it), and the coach-name text size.
	 */
	int shortest;																			//The shortest side of the Android screen
	boolean isActivityAlive=true;															//This value turns to false when the activity is destroyed
	final ArrayList<Coach> coachlist = new ArrayList<Coach>();
	 /**
	  * Pairs the worker thread waiting in displayrectangle with the UI-thread runnable in
	  * addViewAndSignalAll.
	  */
	 ReentrantLock lock=new ReentrantLock();
	 Condition condition=lock.newCondition();
	 /**
	  * Disk-cache key of the current coach, read from the "smarttrainer" preferences under the
	  * coach ID; an empty string means no key is stored.
	  */
	 String check="";
	 
	 /**
	  * Keeps the offline message to one showing per list pass; it is reset before the icons are
	  * loaded.
	  */
	 boolean messagedisplayed;
		boolean goahead=true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {									//Executes when the activity is created
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coaches_or_courses_or_videos);
		
		context=this;
		// A missing extra yields 0.
		sportid=getIntent().getIntExtra("sportid", 0);
		llCoaches=(LinearLayout)findViewById(R.id.llCoachesOrCoursesOrVideos);
		llProcessing=(LinearLayout)findViewById(R.id.llProcessing);
		imgLoading=(ImageView)findViewById(R.id.imgLoading);
		// For example, a sport name of "tennis" gives the title "TENNIS COACHES".
		setTitle(getIntent().getStringExtra("sportname").toUpperCase(Locale.US)
				+" COACHES");
		mDiskLruimageCache= new DiskLruImageCache(context,
				DISK_CACHE_SUBDIR, DISK_CACHE_SIZE, mCompressFormat, mCompressQuality);
		// Must run before getcoaches, because placeholders, text sizes and request widths all use
		// shortest.
		getDimensions();
		getActionBar().setDisplayHomeAsUpEnabled(true);
		imgLoading.setBackgroundResource(R.drawable.smarttrainer_logo_load);
	}
	
	protected void onResume() {																//Executes each time the activity comes to the foreground
		super.onResume();
		// Rebuilds the whole list on each resume, so returning from the courses screen reloads it.
		getcoaches();
	}
	
	protected void onDestroy(){																//Executes when the activity is destroyed
		super.onDestroy();
		// Only the server loops in getcoaches check this flag.
		isActivityAlive=false;
	}

	
	
	
	private void getcoaches() {																//This method does 2 things :
																							//1. retrieves the coaches that belong to the selected sport from the database
																							//2. if there are coaches, it displays them; if not, it makes a Web Service call
		Thread getCoachThread=new Thread(new Runnable() {
			public void run() {
					 											
				
				// runOnUiThread posts from this worker in order, so the clearing runs before any
				// placeholder posted later.
				removeViews(llCoaches);
				// Mode 2 shows the processing screen while the list is built.
				showLinearLayout(2,null);
				DatabaseOpenHelper dboh=null;
				SQLiteDatabase db=null;
				Cursor cursor=null,sportcursor=null;
				
				
					try {
							dboh=new DatabaseOpenHelper(context);
							db=dboh.getReadableDatabase();
							// The sport row's "children" column is the number of coaches the sport
							// should have, and it is used to judge whether the local copy is
							// complete.
							sportcursor=db.query("sport",
															new String[]{"children"},
															"sportid=?",
															new String[]{String.valueOf(sportid)},
															null,
															null,
															null);
							int icoachcount = 0;
							if(sportcursor.getCount()!=0)
							{
								if(sportcursor.moveToFirst()) {
									
									String scoachescount=sportcursor.getString(0);
									// A null count becomes 0, which forces the server path; a
									// non-numeric count throws and ends in the database error
									// dialog.
									icoachcount = scoachescount==null?0:Integer.parseInt(scoachescount);
								}
							}
							
							//Loading coaches from local cache
							 
								
							cursor=db.query("coach",
													new String[]{"coachid","coachname","comingsoon","coachimagedateserver","coachimagedateapp"},
													"sportid=?",
													new String[]{String.valueOf(sportid)},
													null,
													null,
													"coachname");
								// Rows arrive sorted by coach name.
								int cursorcount=cursor.getCount();
								
								// For example, children "5" with 5 local rows takes the local
								// path, while 4 rows, or a count of 0, falls to the server path.
								if(cursorcount!=0 && icoachcount != 0 && cursorcount == icoachcount)
								{
									showLinearLayout(1,null);
									// All placeholders are drawn first; each displayrectangle call
									// blocks until its row is attached.
									for(int i=0;i<cursorcount;i++)
									{
										// Moves to the first row on the first pass and to the next
										// row after that, which walks the cursor in order.
										if(i == 0 ? cursor.moveToFirst() : cursor.moveToNext())
										{
											displayrectangle(String.valueOf(cursor.getInt(0)),i%2==0);	//Tags each placeholder with the coach ID
																							//so that the coach icon can find it later.
											displayseparator();
										}
									}
									messagedisplayed=false;
									// Each pass reads into a list of its own, so no earlier or overlapping pass's rows reach it.
									final ArrayList<Coach> coachlist = new ArrayList<Coach>();

									for(int i=0;i<cursorcount;i++)	//Loads and displays the existing local coaches one by one in the LinearLayout
									{
										// Only the coach whose icon can't be had offline is left out.
										goahead=true;
										// A Coach is built from the ID, name, coming-soon flag,
										// server image date and app image date.
										if(i == 0 ? cursor.moveToFirst() : cursor.moveToNext()) {
											coachlist.add(new Coach( String.valueOf(cursor.getInt(0)),
														 				cursor.getString(1),
														 				cursor.getString(2),
														 				cursor.getString(3),
														 				cursor.getString(4)));
										}

										
										
										
										
										// Maps the coach ID string to the MD5 key of its cached
										// icon.
										SharedPreferences preferences = getSharedPreferences("smarttrainer", MODE_PRIVATE);
										
										check=preferences.getString(coachlist.get(i).getCoachid()+"",
													   "");	

										// There is no stored key, or the cache no longer holds the
										// bitmap, so the icon is looked for in the database.
										if(mDiskLruimageCache.getBitmap(check	)==null ) 
										{
											
											// Returns the stored image blob as base64, or an empty
											// string when there is none or the read fails.
											sImage=ActivityCoaches.getCoachDB(coachlist.get(i).getCoachid(), context, getResources().getString(R.string.app_androidapi), shortest);
											if(sImage!="")
											{

												// The key is derived from the base64 text, so the
												// same stored image always maps to the same cache
												// entry.
												check=ImageChecksum.getMD5EncryptedString(sImage);
												
												
												SharedPreferences.Editor editor = getSharedPreferences("smarttrainer", MODE_PRIVATE).edit();
												// The key is saved under the ID of the cursor row
												// that was just read for this coach.
												editor.putString(cursor.getInt(0)+"", check);
												editor.commit();
											
												byte[] decodedString = Base64.decode(sImage, Base64.DEFAULT);
												if(decodedString!=null)
												{
													// The icon is cached only when the server and app
													// dates match; otherwise nothing is cached or set
													// here, and the coach shows only if the cache lookup
													// below finds it.
													if(coachlist.get(i).getDateserver().equals(coachlist.get(i).getDateapp()))
													{
														image = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
														try
														{
															mDiskLruimageCache.putBitmap(check, image);
															coachlist.get(i).setCoachimage(sImage);
														}
													catch(Exception e)
													{
														Log.w("---Exception---", " Exception diskcatche");
													}
														
												}	
											}
											}
											else
											{
												
												try 
												{
													Log.w("---check if online----","check if if online");
													// When the database has no image, the icon is
													// fetched into the database (if online) and then
													// read back.
													if(isOnlineMode())
													{
														// Runs synchronously on this worker and updates only
														// the existing coach row.
														getcoachimage(coachlist.get(i).getCoachid());
														sImage=ActivityCoaches.getCoachDB(coachlist.get(i).getCoachid(), context, getResources().getString(R.string.app_androidapi), shortest);
														if(sImage!="")
														{
															check=ImageChecksum.getMD5EncryptedString(sImage);
															
														
															if(check!="")
															{
																SharedPreferences.Editor editor = getSharedPreferences("smarttrainer", MODE_PRIVATE).edit();
																editor.putString(cursor.getInt(0)+"", check);
																editor.commit();
										
																coachlist.get(i).setCoachimage(sImage);
																byte[] decodedString = Base64.decode(sImage, Base64.DEFAULT);
																image = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);		
																
																mDiskLruimageCache.putBitmap(check, image);
															}
														}
														
													}
													
													else
													{
														// This coach's icon is not drawn; goahead is set again
														// for the next coach.
														goahead=false;
														if(!messagedisplayed)
			                                    		{
				                                    			runOnUiThread(new Runnable(){
		                                        						public void run()
		                                    						{
		                                    							showOfflineMessage();
		                                    						}
																});
				                                    			messagedisplayed=true;
			                                    		}	
													}

												} 
												catch (Exception e) 
												{
													Log.w("------ActivityCoaches----", "Online Excetpion :"+e);
												}	
											}
										
										}
										
										
										// The key is read again because either branch above may
										// have just stored a new one.
										SharedPreferences preferences1 = getSharedPreferences("smarttrainer", MODE_PRIVATE);
										check=preferences1.getString( coachlist.get(i).getCoachid()+"",
													   "");	
										// A cache hit supplies the icon whichever branch ran; it
										// is recompressed and re-encoded as base64 for
										// displaycoach.
										if(mDiskLruimageCache.getBitmap( check	)!=null) 
										{
											try {
												
												image = mDiskLruimageCache.getBitmap(check);
												
												Log.w("!!!!!!!Image size!!!!!!!!!", "Image Width : "+image.getWidth());
												Log.w("!!!!!!!Image size!!!!!!!!!", "Image Height : "+image.getHeight());
												 
												ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
												image.compress(mCompressFormat, mCompressQuality, baos);
												byte[] arr=baos.toByteArray();
												
												coachlist.get(i).setCoachimage(Base64.encodeToString(arr, Base64.DEFAULT));
												
												
											} catch (Exception e) {
												Log.w("Decode image to string Exception :",e.toString());
											}
										}
									
										// goahead is false only when the device was offline and
										// the database held no image.
										if(goahead)
										{
											try
											{
												// With no image, the coach's placeholder keeps its
												// spinner.
												if(coachlist.get(i).getCoachimage()!=null	)
												{
													displaycoach(coachlist.get(i).getCoachid(),coachlist.get(i).getName(),	coachlist.get(i).getCoachimage(),	coachlist.get(i).getComingsoon().equals("0")) ;
												}
											}
											catch(Exception e)
											{
												Log.w("***Exeption***", "Exception : "+e.toString());
											}
										}
									}
								}
								else
								{
						// Reached when the local rows are missing or incomplete.
						if(isOnlineMode())
						{
							Log.w("---online mode----", "get the coaches list");
							// Returns null after showing an error when the request fails or is
							// malformed.
							int[] coachidlist=getcoachlist(sportid);
							showLinearLayout(1,null);
							// A failed list request has shown its message and lists no coaches.
							int coachlistlength=coachidlist==null ? 0 : coachidlist.length;
							
							// Stops adding placeholders once the activity is destroyed.
							for(int i=0;i<coachlistlength && isActivityAlive;i++)
							{
								displayrectangle(String.valueOf(coachidlist[i]),i%2==0);
								displayseparator();	
							}
							for(int i=0;i<coachlistlength && isActivityAlive ;i++)
							{
								// Each call fetches, stores and displays one coach, in turn on
								// this worker.
								getcoach(sportid,coachidlist[i]);
							}		
						}
						else
						{
							showOfflineMessage();
						}
								}
					} 
					catch (Exception e) {
						// Any exception in the block, including a bad count, ends with the list
						// shown and an error dialog.
						showLinearLayout(1,"There was an error reading from the database. ");
					} 
					finally
					{
						// Closed in reverse order of opening.
						if(sportcursor!=null) sportcursor.close();
						if(cursor!=null) cursor.close();
						if(db!=null) db.close();
						if(dboh!=null) dboh.close();
					}
			}
			
		});
		getCoachThread.start();
	}
	
	
	private int[] getcoachlist(int sportid)											//This method retrieves the coaches that belong to the selected sport
	{																				//through a Web Service call
		int[] coachlist = null; 
		try 
		
		{
			HttpClient httpclient=new DefaultHttpClient();
			// The endpoint comes from the app_androidapi string resource.
			HttpPost httppost=new HttpPost(getResources().getString(R.string.app_androidapi));
			ArrayList<NameValuePair> namevaluepairs=new ArrayList<NameValuePair>();
			namevaluepairs.add(new BasicNameValuePair("action","getcoachids"));
			namevaluepairs.add(new BasicNameValuePair("sportid",String.valueOf(sportid)));
			UrlEncodedFormEntity urlencodedformentity=new UrlEncodedFormEntity(namevaluepairs);
			httppost.setEntity(urlencodedformentity);
			HttpResponse httpresponse=httpclient.execute(httppost);
			String response=EntityUtils.toString(httpresponse.getEntity());
			// The first character "1" marks success, and the IDs start after one more character,
			// one per line; for example "1\n12\n7" gives {12, 7}. An empty response throws here
			// and is caught.
			if(response.substring(0,1).equals("1"))
			{
				String[] coaches=response.substring(2).split("\n");
				int coacheslength=coaches.length;
				// Also kept in the coachids field.
				coachids=new int[coacheslength];
				for(int i=0;i<coacheslength;i++)
				{
					// A non-numeric line throws before the local result is assigned, so the method
					// returns null.
					coachids[i]=Integer.parseInt(coaches[i]);
				}
				coachlist=coachids;
			}
			else
			{
				showLinearLayout(1,"There was an error connecting to the server.");
			}
			if(urlencodedformentity!=null) urlencodedformentity.consumeContent();
		} 
		catch (Exception e) 
		{
			showLinearLayout(1,"There was an error connecting to the server.");
		}
		return coachlist;
	}
	
	
	private void getcoach(int sportid,int coachid)									//This method retrieves the coach details from the server and stores them in the database
	{	
		DatabaseOpenHelper dboh=null;
		SQLiteDatabase db=null;
		try 
		{
			dboh=new DatabaseOpenHelper(context);
			db=dboh.getWritableDatabase();
			HttpClient httpclient=new DefaultHttpClient();
			HttpPost httppost=new HttpPost(getResources().getString(R.string.app_androidapi));
			ArrayList<NameValuePair> namevaluepairs=new ArrayList<NameValuePair>();
			namevaluepairs.add(new BasicNameValuePair("action","getcoach"));
			namevaluepairs.add(new BasicNameValuePair("coachid",String.valueOf(coachid)));
			// Sends a double as text; for example, a shortest side of 1080 gives "324.0".
			namevaluepairs.add(new BasicNameValuePair("width", String.valueOf(shortest*0.3)));
			UrlEncodedFormEntity urlencodedformentity=new UrlEncodedFormEntity(namevaluepairs);
			httppost.setEntity(urlencodedformentity);
			HttpResponse httpresponse=httpclient.execute(httppost);
			String response=EntityUtils.toString(httpresponse.getEntity());
			if(response.substring(0, 1).equals("1"))
			{
				// Fields 1 to 4 are the name, coming-soon flag, image and image date; field 0 is
				// not read.
				String[] coach=response.substring(2).split("\n");
				String coachname=coach[1];
				String comingsoon=coach[2];
				// The first 22 characters of the image field are dropped before base64 decoding.
				String coachimage=coach[3].substring(22);
				String coachimagedate=coach[4];
				ContentValues values=new ContentValues();
				values.put("coachid",coachid);
				values.put("sportid",sportid);
				values.put("coachname",coachname);
				// Stored as decoded bytes; getCoachDB re-encodes them for display.
				values.put("coachimage",Base64.decode(coachimage, Base64.DEFAULT));
				// Both dates are set equal, so a later local load accepts this image for caching.
				values.put("coachimagedateserver",coachimagedate);
				values.put("coachimagedateapp",coachimagedate);
				// The stored flag is the inverse of the server's: "0" is stored as "1", and any
				// other value as "0".
				values.put("comingsoon",comingsoon.equals("0") ? "1" : "0");
				// Delete, then insert, replaces any existing row for this coach instead of
				// duplicating it.
				db.delete("coach","coachid=?",new String[]{String.valueOf(coachid)});
				db.insert("coach",null,values);
				// Called on the worker; the view changes inside displaycoach are posted to the UI
				// thread.
				displaycoach(String.valueOf(coachid),coachname,coachimage,comingsoon.equals("0"));
			}
			else
			{
				showLinearLayout(1,"There was an error connecting to the server.");
			}
			if(urlencodedformentity!=null) urlencodedformentity.consumeContent();
		} 
		catch (Exception e) 
		{
			showLinearLayout(1,"There was an error connecting to the server.");
		}
		finally
		{
			if(db!=null) db.close();
			if(dboh!=null) dboh.close();
		}
	}
	
	private void getcoachimage(String coachid)								//This method retrieves the Coach image 
	// 																		from the server and stores it in the local database
	{
		DatabaseOpenHelper dboh=null;
		SQLiteDatabase db=null;
		try 
		{
			dboh=new DatabaseOpenHelper(context);
			db=dboh.getWritableDatabase();
			HttpClient httpclient=new DefaultHttpClient();
			HttpPost httppost=new HttpPost(getResources().getString(R.string.app_androidapi));
			ArrayList<NameValuePair> namevaluepairs=new ArrayList<NameValuePair>();
			namevaluepairs.add(new BasicNameValuePair("action","getcoachimage"));
			namevaluepairs.add(new BasicNameValuePair("coachid",coachid));
			namevaluepairs.add(new BasicNameValuePair("width", String.valueOf(shortest*0.3)));
			UrlEncodedFormEntity urlencodedformentity=new UrlEncodedFormEntity(namevaluepairs);
			httppost.setEntity(urlencodedformentity);
			
			HttpResponse httpresponse=httpclient.execute(httppost);
			String response=EntityUtils.toString(httpresponse.getEntity());
			if(response.substring(0, 1).equals("1"))
			{
				String[] coach=response.substring(2).split("\n");
				try
				{
					String coachimage=coach[0].substring(22);
					String coachimagedate=coach[1];
					byte[] decodedString = Base64.decode(coachimage, Base64.DEFAULT);
					ContentValues values=new ContentValues();
					values.put("coachimage",decodedString);
					values.put("coachimagedateserver",coachimagedate);
					values.put("coachimagedateapp",coachimagedate);
					// Updates only an existing row; when no row matches this coach, nothing is
					// stored.
					db.update("coach",values,"coachid=?",new String[]{String.valueOf(coachid)});
				}
				catch(ArrayIndexOutOfBoundsException a)
				{
					showLinearLayout(1,"Exception : "+a.toString());
				}
				
			}
			else
			{
				showLinearLayout(1,"There was an error connecting to the server.");
			}
			if(urlencodedformentity!=null) urlencodedformentity.consumeContent();
		} catch (Exception e) 
		{
			showLinearLayout(1,"There was an error connecting to the server.");
		}
		catch(java.lang.OutOfMemoryError o)
		{
			showLinearLayout(1,"Out of Memory");
		}
		
		finally
		{
			if(db!=null) db.close();
			if(dboh!=null) dboh.close();
		}
	}

	private void displayrectangle(String coachid,boolean isbgwhite) throws InterruptedException			//This method adds a placeholder with a progress bar while waiting for the loading of the actual image
	{
		LinearLayout llBorder=new LinearLayout(context);
		// Rows alternate white and light grey.
		llBorder.setBackgroundColor(isbgwhite ? Color.WHITE : 0xFFE8E8E8);
		// This tag is how displaycoach later finds the row to fill.
		llBorder.setTag("rect"+coachid);
		LinearLayout llCenter=new LinearLayout(context);
		llCenter.setGravity(Gravity.CENTER);
		// For example, a shortest side of 1080 gives a row 324 px high.
		llCenter.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,(int)(shortest*0.3)));
		ProgressBar pbLoading=new ProgressBar(context);
		// These posts are queued before the attach below, so the placeholder is fully built when
		// it is attached.
		addView(llCenter,pbLoading);
		addView(llBorder,llCenter);
		// Holds the lock while posting, so the signal cannot arrive before the wait
		lock.lock();
		try
		{
			addViewAndSignalAll(llCoaches,llBorder);
			// Waits until the UI thread has attached the placeholder, so that displaycoach finds it
			condition.await();
		}
		finally
		{
			lock.unlock();
		}
	}
	
	
	private void displayseparator()											//This method displays a line separating the icons in the screen
	{
		LinearLayout llSeparator=new LinearLayout(context);
		llSeparator.setBackgroundColor(0xffcccccc);
		llSeparator.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,2));
		addView(llCoaches,llSeparator);
	}
	

	private void displaycoach(String coachid,String coachname,String coachimage,boolean activatable)				//this method displays the actual coach icon on the screen
	{																							//This method is called both while loading coaches from the local database and from the server
		ViewGroup.LayoutParams layoutparams=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		ImageView imageview=new ImageView(context);
		// BitmapFactory returns null for bytes it cannot decode, which leaves the ImageView empty.
		byte[] decodedString = Base64.decode(coachimage, Base64.DEFAULT);
		Bitmap bitmapimage= BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);	

		imageview.setImageBitmap(bitmapimage);
		imageview.setAdjustViewBounds(true);
		imageview.setBackgroundColor(0x00000000);
		
		TextView textview=new TextView(context);
		textview.setText(coachname);
		textview.setAllCaps(true);
		textview.setTypeface(null, Typeface.BOLD);
		// Integer division; for example, 1080 / 45 gives a text size of 24 sp.
		textview.setTextSize(shortest/45);
		textview.setTextColor(0xff313132);
		textview.setPadding(50, 0, 0, 0);

		LinearLayout llCoach=new LinearLayout(context);
		llCoach.setOrientation(LinearLayout.HORIZONTAL);
		llCoach.setGravity(Gravity.CENTER_VERTICAL);
		llCoach.setLayoutParams(layoutparams);
		LinearLayout llContainer=new LinearLayout(context);
		llContainer.setLayoutParams(layoutparams);
			// Carries "id,name" to the click handler, which splits it on commas.
			llCoach.setContentDescription(coachid+","+coachname);
			llCoach.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{					
					mMemoryCache.evictAll();
					getcourses((String)v.getContentDescription());
				}
			});
		
		addView(llCoach,imageview);
		addView(llCoach,textview);
		addView(llContainer,llCoach);
		
		
		
		// The lookup runs on the calling thread; the placeholder is already attached because
		// displayrectangle waited for it. Without a match the icon is never shown.
		LinearLayout llBorder=(LinearLayout) llCoaches.findViewWithTag("rect"+coachid);
		if(llBorder!=null)
		{
			// Both changes are posted in order, so the spinner is removed before the icon row goes
			// in.
			removeViews(llBorder);		
			addView(llBorder,llContainer);
		}
	}
	
	private void getcourses(String coach)										//This method gets the courses for the selected coach 
	{
		// Online, the courses open at once; offline, they open only if every stored course of this
		// coach has an image.
		if(isOnlineMode()) listCourses(coach);	
		else
		{
			DatabaseOpenHelper dboh=null;
			SQLiteDatabase db=null;
			Cursor cursor=null;
			try 
			{
				dboh=new DatabaseOpenHelper(context);
				db=dboh.getWritableDatabase();
				// The coach ID is the text before the first comma of the content description.
				cursor=db.query("course",new String[]{"courseimage"},"coachid=?",new String[]{coach.split(",")[0]},null,null,null);
				int cursorcount=cursor.getCount();
				if(cursorcount!=0)
				{
					boolean imagespresent=true;
					// Stops at the first course without an image blob.
					for(int i=0;i<cursorcount && imagespresent;i++)
					{					
						if(cursor.moveToPosition(i))
						{
							if(cursor.getBlob(0)!=null)
							{
								imagespresent=true;
							}
							else
							{
								imagespresent=false;
							}
						}
					}
					if(imagespresent) listCourses(coach);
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
			catch (Exception e) 
			{
				// Mode 0 leaves both layouts as they are and only shows the dialog.
				showLinearLayout(0,"There was an error reading from the database. ");
			} 
			finally
			{
				if(cursor!=null) cursor.close();
				if(db!=null) db.close();
				if(dboh!=null) dboh.close();
			}
		}
	}

	private void listCourses(String coach)						//This method displays a list of the available courses for the selected coach
	{
		Intent intent=new Intent(this,ActivityCourses.class);	
		// The ID and the name come from the "id,name" content description set in displaycoach.
		intent.putExtra("coachid",Integer.parseInt(coach.split(",")[0]));
		intent.putExtra("coachname",coach.split(",")[1]);
		startActivity(intent);
	
	}
		
	private void addView(final ViewGroup layout,final View child) /// Adds the view on the UI Thread
	{
		// Posts the change, so it may run after this method returns; posts from one thread run in
		// order.
		runOnUiThread(new Runnable(){
			public void run() {
				layout.addView(child);
			}	
		});
	}
	
	private void addViewAndSignalAll(final ViewGroup layout,final View child)
	{
		runOnUiThread(new Runnable(){
			public void run() {
				// The lock can only be taken once the worker's await has released it, so the
				// signal cannot be lost.
				lock.lock();
				try
				{
					layout.addView(child);
					condition.signalAll();
				}
				finally
				{
					lock.unlock();
				}
			}	
		});
	}
	
	private void removeViews(final ViewGroup layout)  /// Removes the views on the UI Thread
	{
		runOnUiThread(new Runnable(){
			public void run() {
				layout.removeAllViews();
			}	
		});
	}
	
	private void showLinearLayout(final int layout,final String msg)   /// Switches the visible layout and shows the message on the UI Thread
	{
		runOnUiThread(new Runnable(){
			public void run() {
				
					// Mode 0 changes no visibility, mode 1 shows only the coach list, and mode 2
					// shows only the processing screen.
					if(layout!=0)
					{
						llCoaches.setVisibility(View.GONE);
						llProcessing.setVisibility(View.GONE);
					}
					switch(layout)
					{
						case 1:
							llCoaches.setVisibility(View.VISIBLE);
							break;
						case 2:
							llProcessing.setVisibility(View.VISIBLE);
							break;
					}
					// The dialog is shown only for a non-empty message.
					if(msg!=null && !msg.equals(""))
					{
						AlertDialog.Builder aldb = new AlertDialog.Builder(context).setTitle("SmartTrainer")
																			.setMessage(msg)
																			.setNegativeButton("OK",null);
						AlertDialog alertdialog = aldb.create();
						alertdialog.show();						
					}
			}	
		});
	}
	
	
	private void getDimensions()									//This method gets the screen dimensions of the Android temrinal
	{
		WindowManager windowmanager=(WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Rect rectangle=new Rect();
		windowmanager.getDefaultDisplay().getRectSize(rectangle);
		int width=rectangle.width();
		int height=rectangle.height();
		// For example, a 1080 x 1920 screen gives 1080.
		shortest=width<height ? width:height;
	}
	
	
	/**
	 * Any menu item, including Home/Up, clears the memory cache and closes the screen.
	 */
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		 super.onOptionsItemSelected(item);
		 mMemoryCache.evictAll();
		 mMemoryCache=null;
		 finish();
		 return true;
	}

	
	class getcoachlistTask extends AsyncTask<String,Void,String> 
	{
		  private Exception exception;

		  /**
		   * Returns the raw response, or the exception text, which then fails the "1" check and is
		   * shown as a dialog.
		   */
		  protected String doInBackground(String... sportid) 
		  {
			  try 
			  {
				  
				  HttpClient httpclient=new DefaultHttpClient();
					HttpPost httppost=new HttpPost(getResources().getString(R.string.app_androidapi));
					ArrayList<NameValuePair> namevaluepairs=new ArrayList<NameValuePair>();
					namevaluepairs.add(new BasicNameValuePair("action","getcoachids"));
					Log.w("-------ActivityCoaches-----","getcoachlist");
					namevaluepairs.add(new BasicNameValuePair("sportid",String.valueOf(sportid[0])));
					UrlEncodedFormEntity urlencodedformentity=new UrlEncodedFormEntity(namevaluepairs);
					httppost.setEntity(urlencodedformentity);
					HttpResponse httpresponse=httpclient.execute(httppost);
					String response=EntityUtils.toString(httpresponse.getEntity());
					Log.w("$GetCoachListTask$", response);
					if(urlencodedformentity!=null) urlencodedformentity.consumeContent();
					return response;					
					
			  } 
			  catch (Exception e) 
			  {
				  this.exception = e;	  				  
			      return this.exception.toString();
			  }
		  }
		  
		  protected void onPostExecute(String response) 
		  {		  	
			  // Parses the same way as getcoachlist, but stores the IDs only in coachids.
			  if(response.substring(0,1).equals("1"))
				{
					String[] coaches=response.substring(2).split("\n");
					int coacheslength=coaches.length;
					coachids=new int[coacheslength];
					for(int i=0;i<coacheslength;i++)
					{
						coachids[i]=Integer.parseInt(coaches[i]);
					}	
				}
				else 
				{
					showLinearLayout(1,response);
				}			   
		  }
	 }
	
	class coachImageTask extends AsyncTask<String,Void,String> 
	{
		  /**
		   * Saved in doInBackground so onPostExecute can update the right row.
		   */
		  String id="";
		  

		  /**
		   * Both exceptions and OutOfMemoryError come back as text, which onPostExecute shows as a
		   * message.
		   */
		  protected String doInBackground(String... coachid) 
		  {
			  try 
			  {
				  id=coachid[0];
				  HttpClient httpclient=new DefaultHttpClient();
					HttpPost httppost=new HttpPost(getResources().getString(R.string.app_androidapi));
					ArrayList<NameValuePair> namevaluepairs=new ArrayList<NameValuePair>();
					namevaluepairs.add(new BasicNameValuePair("action","getcoachimage"));
					Log.w("-----Activity Coaches-----","getcoachimage");
					namevaluepairs.add(new BasicNameValuePair("coachid",coachid[0]));
					namevaluepairs.add(new BasicNameValuePair("width",String.valueOf(shortest*0.3)));
					UrlEncodedFormEntity urlencodedformentity=new UrlEncodedFormEntity(namevaluepairs);
					httppost.setEntity(urlencodedformentity);
					HttpResponse httpresponse=httpclient.execute(httppost);
					return EntityUtils.toString(httpresponse.getEntity());
			  } 
			  catch (Exception e) 
			  {
				  return e.toString();
			  }
			  catch(java.lang.OutOfMemoryError o)
			  {
				  return o.toString();
			  }
		  }
		  
		  protected void onPostExecute(String response) 
		  {		  	
			  try
			  {
				  DatabaseOpenHelper dboh=new DatabaseOpenHelper(context);
				  SQLiteDatabase db=dboh.getWritableDatabase();
					if(response.substring(0, 1).equals("1"))
					{
						String[] coach=response.substring(2).split("\n");
						String coachimage=coach[0].substring(22);
						String coachimagedate=coach[1];
						byte[] decodedString = Base64.decode(coachimage, Base64.DEFAULT);
						ContentValues values=new ContentValues();
						values.put("coachimage",decodedString);
						values.put("coachimagedateserver",coachimagedate);
						values.put("coachimagedateapp",coachimagedate);
						db.update("coach",values,"coachid=?",new String[]{id});
						if(db!=null) db.close();
						if(dboh!=null) dboh.close();
					}
					else
					{
						showLinearLayout(1,response);
					}
			  }
			  catch(Exception e)
			  {
				  showLinearLayout(1,"Coach Image onPostException: "+e);
			  }
		  }
	}

	
	/**
	 * Reads one coach's image blob and returns it as base64, with an empty string on any failure.
	 */
	public static String getCoachDB(String coachid,Context context,String api,int shortest)
		{
		String	sImage="";
			 DatabaseOpenHelper dboh=null;
			 SQLiteDatabase db=null;
			 Cursor cursor=null;
			 try
			 {
				 
				 dboh=new DatabaseOpenHelper(context);
				 db=dboh.getReadableDatabase();
				 
					cursor=db.query("coach",new String[]{"coachimage"},"coachid=?",new String[]{coachid},null,null,null);
										
					
					if(cursor!=null)
					{
						// When no row matches, the getBlob call that follows throws, and the catch
						// turns that into an empty result.
						cursor.moveToFirst();
						if(cursor.getBlob(0)!=null)
						{
							// The DEFAULT flag inserts line breaks, and the MD5 cache key is
							// computed over this exact text.
							sImage=Base64.encodeToString(cursor.getBlob(0),Base64.DEFAULT );
	
						}
					}
					else
					{
						Log.w("----Load coaches----", " cursor is null ");
					}
				
			}
			catch(Exception e)
			{
				sImage="";
				Log.w("******LoadCoachesException******", e.toString()+"");
			}
			finally
			{
				if(cursor!=null) cursor.close();
				 if(db!=null) db.close();
				 if(dboh!=null) dboh.close();
				
			}
			return sImage;
			
			
		}

	
	}
