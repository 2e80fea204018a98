/*
 * Loads and shows the coaches of one sport on a background thread, using either the local SQLite
 * tables or a server fetch. The sport's stored children count is compared with the number of its
 * coach rows. The local rows are drawn only when both counts are non-zero and equal; otherwise the
 * coaches are fetched when online, or an offline message is shown. Drawing and fetching go through
 * protected hooks whose bodies here are empty or return null or false.
 */
package smart.trainer;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import smart.trainer.cache.BitmapLruCache;
import smart.trainer.cache.DiskLruImageCache;
import smart.trainer.cache.ImageFetcher;

public class Testcoaches
{

    private static final String DISK_CACHE_SUBDIR = "coaches";
    private BitmapLruCache mMemoryCache = new BitmapLruCache();
    private ImageFetcher mImageFetcher;
    public static final String EXTRA_IMAGE = "extra_image";
    //Disk LruImage Cache
    private DiskLruImageCache mDiskLruimageCache;
    private Object mDiskCacheLock = new Object();
    private static final int DISK_CACHE_SIZE = 1024 * 1024 * 10; // 10MB
    private Bitmap.CompressFormat mCompressFormat = Bitmap.CompressFormat.PNG;
    /**
     * Bitmap.compress ignores the quality setting for lossless PNG, so this value only matters if
     * the format is changed.
     */
    private int mCompressQuality = 70;
    private boolean mDiskCacheStarting = true;

    /**
     * Always null, so removeViews receives null as the layout name.
     */
    protected static final String llCoaches = null;
    protected boolean isActivityAlive;
    protected Context context;
    protected ReentrantLock lock;
    protected Condition condition;
    int shortest;
    int sportid;
    protected boolean messagedisplayed = false;
    private String mImageUrl;

    protected void showOfflineMessage(){}
    protected void getcoach(int sportid, int coachid){}
    protected int[] getcoachlist(int sportid){return null;}
    protected boolean isOnlineMode(){return false;}
    protected void displayseparator(){}
    protected void displayrectangle(String coachid, boolean bisleft){}
    protected void showLinearLayout(int mode, Object modemsg){}
    protected void removeViews(String layoutname){}


    String coachid = null;
    String coachname = null;
    String comingsoon = null;
    String dateserver = null;
    String dateapp = null;
    String coachimage = "";
    boolean goahead = true;
    /**
     * Filled from the local coach rows; entries are appended without clearing the list first.
     */
    final ArrayList<Coach> coachlist = new ArrayList<Coach>();


    // Shows the coaches of the sport, from the local database when it is complete,
    // otherwise from the server when online.
    private void getcoaches() {
        Thread getCoachThread = new Thread(new Runnable() {

            public void run() {
                // Lowers this thread to background priority so the database and network work
                // competes less with the UI thread.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                removeViews(Testcoaches.llCoaches);
                showLinearLayout(2, null);
                DatabaseOpenHelper dboh;
                try{
                    dboh = new DatabaseOpenHelper(context);
                }
                catch(Exception e){return;}
                int i;
                try{
                    SQLiteDatabase db = dboh.getReadableDatabase();
                    Cursor sportcursor = db.query("sport", new String [] {"children"}, "sportid=?", new String [] { String.valueOf(sportid)}, null, null, null);
                    Log.w("-----getcoaches----", "consistancy cursor populated");
                    int icoachcount = 0;
                    if (sportcursor.getCount() != 0) {
                        boolean moved = sportcursor.moveToFirst();
                        if (moved) {
                            String scoachescount = sportcursor.getString(0);
                            // A null count becomes 0, which forces the server path below; a
                            // non-numeric value makes parseInt throw, and the outer catch ends the
                            // thread silently.
                            if (scoachescount == null) icoachcount = 0;
                            else icoachcount = Integer.parseInt(scoachescount);
                        }
                    }
                    Cursor cursor = db.query("coach", new String [] {"coachid", "coachname", "comingsoon", "coachimagedateserver", "coachimagedateapp" }, "sportid=?", new String [] { String.valueOf(sportid)}, null, null, "coachname");
                    int cursorcount = cursor.getCount();
                    // Example: a children count of 5 with 3 coach rows, or a count of 0 with any
                    // rows, skips the local rows; a count of 4 with 4 rows uses them.
                    if (cursorcount == 0 || icoachcount == 0 || cursorcount != icoachcount) {
                        try {
                            if (isOnlineMode()) {
                                Log.w("---Coachlist----", "get the coaches list");
                                // This local array shadows the coachlist field, which the server
                                // path leaves untouched.
                                int[] coachlist = getcoachlist(sportid);
                                showLinearLayout(1, null);
                                int coachlistlength = coachlist.length;
                                // All placeholders and separators are drawn first, alternating
                                // sides by index parity (0 left, 1 right, 2 left). Each coach is
                                // then fetched in a second pass, and both passes stop once
                                // isActivityAlive turns false.
                                for (i = 0; i < coachlistlength; i++) {
                                    if (!isActivityAlive) break;
                                    displayrectangle(String.valueOf(coachlist[i]), (i % 2) == 0);
                                    displayseparator();
                                }
                                for (i = 0; i < coachlistlength; i++) {
                                    if (!isActivityAlive) break;
                                    getcoach(sportid, coachlist[i]);
                                }
                            } else {
                                showOfflineMessage();
                            }
                        }
                        catch(Exception e){}
                        // Returns after either branch, so the local-row drawing below is reached
                        // only when the counts match.
                        return;
                    }
                    showLinearLayout(1, null);
                    for (i = 0; i < cursorcount; i++) {
                        // The first iteration positions on row 0 and later ones step forward; a
                        // failed move skips that row instead of ending the loop.
                        boolean moved = (i == 0) ? cursor.moveToFirst() : cursor.moveToNext();
                        if (moved) {
                            displayrectangle(String.valueOf(cursor.getInt(0)), (i % 2) == 0);
                            // wait for a signal before adding the separator
                            lock.lock();
                            try {
                                 condition.await();
                            } catch (Exception e) {
                                Log.w("Exception : Exception ", "Error : " + e.toString());
                            } finally {
                                lock.unlock();
                            }
                            displayseparator();
                        }
                    }
                        messagedisplayed = false;
                        // Rereads the same cursor from its first row and stores each coach's id,
                        // name, comingsoon and both image dates in coachname order.
                        for (i = 0; i < cursorcount; i++) {
                            boolean moved = (i == 0) ? cursor.moveToFirst() : cursor.moveToNext();
                            if (moved) { 
                                coachlist.add(new Coach(String.valueOf(cursor.getInt(0)), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4)));
                            }
                        }
                }
                catch(Exception e){}
            }
        });
        // The two threads run independently, and nothing orders the toast relative to the coach
        // loading.
        getCoachThread.start();
        Thread getimageThread = new Thread(new Runnable(){
        	  public void run() {
        		  // A toast is built and shown on the main thread, the only one here with a looper.
        		  new Handler(Looper.getMainLooper()).post(new Runnable() {
        			  public void run() {
        				  Toast.makeText(context, "Get image thread", Toast.LENGTH_SHORT).show();
        			  }
        		  });
        	  }
        });
        getimageThread.start();
    }


}
