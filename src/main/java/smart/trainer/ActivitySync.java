/*
 * Pulls the signed-in user's profile, sports, coaches, courses, videos, purchases and watched
 * flags from one form-POST API into local SQLite tables while a striped bar animates. onCreate
 * reads the user from preferences, starts a Handler timer for the stripes, and then either shows a
 * cellular warning or calls sync(). sync() runs each phase on one background thread in a fixed
 * order, because later phases read what earlier ones wrote: syncCoaches fills sportslist for
 * syncCourses, which fills coacheslist for syncVideos. The flags isAlive and isCancelled, set by
 * onDestroy and skip, are checked between phases and inside loops, and all view changes go through
 * runOnUiThread.
 */
package smart.trainer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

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

/**
 * Uses isOnlineMode and isMobileConnection inherited from ActivityParent, and overrides its
 * displayCellularWarning to decide when sync() may start.
 */
public class ActivitySync extends ActivityParent {

    /**
     * Set to this activity in onCreate so that the worker thread and the dialogs can build
     * DatabaseOpenHelper instances and intents; it stays null when onCreate returns early.
     */
    Context context;

    /**
     * All view fields are bound in onCreate only after the user and online checks pass. lblErrors
     * collects every message that showError appends during the run.
     */
    ImageView imgSkip, imgWhy;
    TextView lblProgress, lblSubProgress, lblPercentage, lblErrors, lblWhy;
    SeekBar sbProgress;
    /**
     * The bar is drawn by layout weights: llProgressInvisible takes the percentage and
     * llProgressGrey takes the rest, while llProgressStripes is shifted by its left margin to
     * animate.
     */
    LinearLayout llProgressInvisible, llProgressGrey, llProgressStripes;
    /**
     * Created on the UI thread in onCreate, so runnable runs there too; onDestroy removes its
     * callbacks to end the loop.
     */
    private Handler handler;

    /**
     * Length of one stripe cycle, given in dp until onCreate converts it to pixels in place; e.g.
     * at a density of 1.5, 41 dp becomes 61.5 and the int cast keeps 61.
     */
    int OFFSET_MAX = 41;
    /**
     * Delay in milliseconds between stripe steps, passed to postDelayed.
     */
    int OFFSET_TIME = 10;
    /**
     * Pixels the stripes move per step. The reset in runnable tests for an offset of exactly 0, so
     * a larger step has to divide OFFSET_MAX or the offset passes 0 and never wraps.
     */
    int OFFSET_DISTANCE = 1;

    /**
     * Left margin of the stripes; runnable keeps it within -OFFSET_MAX..-1.
     */
    int currentoffset;

    /**
     * Parsed from the string preference "userid", which defaults to "0" when absent; 0 makes
     * onCreate stop before syncing, and a non-numeric value throws NumberFormatException out of
     * onCreate.
     */
    int userid;
    /**
     * Verb prefix for the phase labels: "Synching" for an account that is not activated,
     * "Updating" once it is.
     */
    String synching;
    /**
     * isCancelled is set by skip and isAlive is cleared by onDestroy. The worker reads both
     * between phases and per item, so a stop takes effect once the request in flight returns.
     * isSkipped gates the image phases.
     */
    boolean activated, isCancelled, isSkipped, isAlive;
    /**
     * Shorter screen side in pixels from getDimensions, scaled to get image widths for requests:
     * 0.5 for the user picture, 0.3 for coaches, and 0.8 for courses and videos.
     */
    int shortest;

    /**
     * sportslist holds the sport ids visited by the last syncCoaches run, and coacheslist the
     * coach ids visited by the last syncCourses run. Each is rebuilt per run and used as the
     * IN-clause arguments of the next phase; slots skipped by a stop or a failed cursor move stay
     * null.
     */
    String[] sportslist, coacheslist;

    /**
     * currentprogress is the value shown, allowedprogress is the cap the running phase may reach,
     * and totalprogress is the sum of the weights counted for this run.
     */
    int currentprogress, totalprogress, allowedprogress;

    /**
     * Weights of the critical phases, summing to 40; e.g. after the user and sports phases the cap
     * is 4, and the coaches phase may tick up to 19.
     */
    int PROGRESS_USER = 2, PROGRESS_SPORTS = 2, PROGRESS_CRIT_COACHES = 15, PROGRESS_CRIT_COURSES = 15,
            PROGRESS_CRIT_CONTENT = 2, PROGRESS_PURCHASED = 2, PROGRESS_INDICATORS = 2;
    /**
     * Weights of the image phases, which onCreate adds to totalprogress only when isSkipped is
     * false.
     */
    int PROGRESS_IMG_COACHES = 20, PROGRESS_IMG_COURSES = 20, PROGRESS_IMG_CONTENT = 20;

    /**
     * Reads the stored user, binds the views, and starts the animation and the sync. When there is
     * no user or online mode is off, it returns right after setting the layout, so no views are
     * bound, no timer runs and no sync starts. totalprogress is fixed here before any phase runs,
     * so the weights chosen now set the percentages for the whole run.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync);

        userid = Integer.parseInt(getSharedPreferences("smarttrainer", MODE_PRIVATE)
                .getString("userid", "0"));
        activated = getSharedPreferences("smarttrainer", MODE_PRIVATE).getBoolean(
                "activated", false);

        // Set before the early return; totalprogress below and the image-phase checks in sync()
        // both read this value.
        isSkipped = true;

        // A user id of 0 means no stored user; in either case the screen keeps only its layout.
        if (userid == 0 || !isOnlineMode()) {
            return;
        }

        llProgressStripes = ((LinearLayout) findViewById(R.id.llProgressStripes));
        llProgressInvisible = ((LinearLayout) findViewById(R.id.llProgressInvisible));
        llProgressGrey = ((LinearLayout) findViewById(R.id.llProgressGrey));
        imgWhy = ((ImageView) findViewById(R.id.imgWhy));
        lblProgress = ((TextView) findViewById(R.id.lblProgress));
        lblSubProgress = ((TextView) findViewById(R.id.lblSubProgress));
        lblPercentage = ((TextView) findViewById(R.id.lblPercentage));
        lblErrors = ((TextView) findViewById(R.id.lblErrors));
        imgSkip = ((ImageView) findViewById(R.id.imgSkip));
        lblWhy = ((TextView) findViewById(R.id.lblWhy));

        // The skip image calls skip(true) directly, which stores alwaysSkip as true without
        // showing promptSkip's dialog.
        imgSkip.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                skip(true);
            }

        });

        synching = "Synching";

        imgWhy.setVisibility(View.GONE);
        lblWhy.setVisibility(View.GONE);

        // Activated accounts can skip at once. For others the button is dimmed to 150 of 255 alpha
        // and disabled; sync() enables it again only when isSkipped is false.
        if (activated) {
            synching = "Updating";
        } else {
            imgSkip.setAlpha(150);
            imgSkip.setEnabled(false);
        }

        currentprogress = 0;
        // Sums the seven critical weights: 2+2+15+15+2+2+2 = 40.
        totalprogress = PROGRESS_USER + PROGRESS_SPORTS + PROGRESS_CRIT_COACHES + PROGRESS_CRIT_COURSES
                + PROGRESS_CRIT_CONTENT + PROGRESS_PURCHASED + PROGRESS_INDICATORS;
        if (!isSkipped) {
            totalprogress += PROGRESS_IMG_COACHES + PROGRESS_IMG_COURSES + PROGRESS_IMG_CONTENT;
        }

        context = this;

        // Must run before sync(), because the first request already sends shortest * 0.5 as its
        // width.
        getDimensions();

        // Both flags are set before sync() starts the worker, which checks them before each phase.
        isAlive = true;
        isCancelled = false;

        // Converts the dp value to pixels in place; e.g. at density 2.0 it becomes 82, so one
        // stripe cycle takes 82 steps of 10 ms, about 0.82 s. The offset starts one full cycle to
        // the left.
        OFFSET_MAX = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, OFFSET_MAX, getResources()
                        .getDisplayMetrics());
        currentoffset = 0 - OFFSET_MAX;

        // Set up a looper to animate the progress bar
        handler = new Handler();

        // Set up timer
        handler.postDelayed(runnable, OFFSET_TIME);

        // On a mobile connection sync() starts only from the dialog's Continue button; the stripe
        // timer runs in both cases.
        if (isMobileConnection()) {
            displayCellularWarning();
        } else {
            sync();
        }
    }

    /**
     * Moves the stripe margin one step and posts itself again, so it loops until onDestroy removes
     * it. When the offset reaches 0 it wraps back to -OFFSET_MAX, so the margin cycles through
     * -OFFSET_MAX..-1.
     */
    private Runnable runnable = new Runnable() {

        public void run() {
            currentoffset += OFFSET_DISTANCE;
            if (currentoffset == 0) {
                currentoffset = 0 - OFFSET_MAX;
            }

            // The params object is edited and then set back, because setLayoutParams is what makes
            // the view request a new layout.
            FrameLayout.LayoutParams lpStripes = (FrameLayout.LayoutParams) llProgressStripes
                    .getLayoutParams();
            lpStripes.setMargins(currentoffset, 0, 0, 0);

            llProgressStripes.setLayoutParams(lpStripes);
            handler.postDelayed(this, OFFSET_TIME);
        }
    };

    /**
     * Stops the stripe loop and clears isAlive, so the worker stops before its next phase or item
     * and does not open the main menu. The handler check covers the early return in onCreate,
     * where no handler is created.
     */
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            handler.removeCallbacks(runnable);
        }
        isAlive = false;
    }

    /**
     * Asks before using mobile data. The positive button is labelled Cancel and finishes the
     * activity; the negative one, Continue, starts sync(). No cancel listener is set, so closing
     * the dialog another way starts neither.
     */
    @Override
    protected void displayCellularWarning() {
        AlertDialog.Builder alertdialogbuilder = new AlertDialog.Builder(this)
                .setTitle("SmartTrainer")
                .setMessage(
                        "No Wi-Fi connection detected, Cellular Data rates will apply.")
                .setPositiveButton("Cancel",
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog,
                                                    int which) {
                                finish();
                            }

                        })
                .setNegativeButton("Continue",
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog,
                                                    int which) {
                                sync();
                            }

                        });
        AlertDialog alertdialog = alertdialogbuilder.create();
        alertdialog.show();
    }

    /**
     * Stores the shorter side of the default display, in pixels, in shortest; e.g. a 1080 x 1920
     * screen gives 1080, and the user picture is then requested with width "540.0", because
     * String.valueOf of a double keeps a decimal part.
     */
    private void getDimensions() {
        WindowManager windowmanager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Rect rectangle = new Rect();
        windowmanager.getDefaultDisplay().getRectSize(rectangle);

        int width = rectangle.width();
        int height = rectangle.height();
        shortest = (width < height) ? width : height;
    }

    /**
     * Runs all phases on a new thread in a fixed order: user, sports, critical coaches, courses
     * and videos, purchases and watched flags, then the three image phases when isSkipped is
     * false. Each phase method reports its own errors through showError and returns, so a failing
     * phase does not stop the next one. The main menu opens at the end unless the activity was
     * destroyed.
     */
    private void sync() {
        Thread thread = new Thread(new Runnable() {

            public void run() {
                // Reset at the start of each run, because showProgress copies it into
                // currentprogress.
                allowedprogress = 0;

                // Sync User
                if (isAlive && !isCancelled) {
                    // The label is set before the cap is raised, so currentprogress moves to the
                    // end of the previous phase (0 here), not to the end of this one.
                    showProgress(synching + " User Info...");
                    showSubProgress("");
                    allowedprogress += PROGRESS_USER;
                    syncUser();
                }

                // Sync Sports
                if (isAlive && !isCancelled) {
                    showProgress(synching + " Sports...");
                    showSubProgress("");
                    allowedprogress += PROGRESS_SPORTS;
                    syncSports();
                }

                // Sync Coaches
                if (isAlive && !isCancelled) {
                    showProgress(synching + " Coaches Critical Data...");
                    showSubProgress("");
                    allowedprogress += PROGRESS_CRIT_COACHES;
                    // The critical passes ignore isSkipped in their loops and fill sportslist and
                    // coacheslist, which the next phases read, so these three calls must stay in
                    // this order.
                    syncCoaches(true);
                }

                // Sync Courses
                if (isAlive && !isCancelled) {
                    showProgress(synching + " Courses Critical Data...");
                    showSubProgress("");
                    allowedprogress += PROGRESS_CRIT_COURSES;
                    syncCourses(true);
                }

                // Sync Videos
                if (isAlive && !isCancelled) {
                    showProgress(synching + " Content Critical Data...");
                    showSubProgress("");
                    allowedprogress += PROGRESS_CRIT_CONTENT;
                    syncVideos(true);
                }

                // Sync Purchased Content
                if (isAlive && !isCancelled) {
                    showProgress("Just a little bit longer...");
                    showSubProgress("");
                    allowedprogress += PROGRESS_PURCHASED;
                    syncPurchased();
                }

                // Sync Video Indicators
                if (isAlive && !isCancelled) {
                    showProgress(synching + " Progress...");
                    showSubProgress("");
                    allowedprogress += PROGRESS_INDICATORS;
                    syncVideoIndicators();
                }

                // Enables the skip button again just before the image phases; this block and those
                // phases use the same condition.
                if (isAlive && !isCancelled && !isSkipped) {
                    runOnUiThread(new Runnable() {

                        public void run() {
                            imgSkip.setEnabled(true);
                            imgSkip.setBackgroundColor(0xff404040);
                        }

                    });
                }

                // Sync Coaches Images
                if (isAlive && !isCancelled && !isSkipped) {
                    showProgress(synching + " Coaches Image Data...");
                    showSubProgress("");
                    allowedprogress += PROGRESS_IMG_COACHES;
                    // The non-critical passes rebuild sportslist and coacheslist from the database
                    // and download only images that are missing or, for coaches, out of date.
                    syncCoaches(false);
                }

                // Sync Courses Images
                if (isAlive && !isCancelled && !isSkipped) {
                    showProgress(synching + " Courses Image Data...");
                    showSubProgress("");
                    allowedprogress += PROGRESS_IMG_COURSES;
                    syncCourses(false);
                }

                // Sync Videos Images
                if (isAlive && !isCancelled && !isSkipped) {
                    showProgress(synching + " Content Image Data...");
                    showSubProgress("");
                    allowedprogress += PROGRESS_IMG_CONTENT;
                    syncVideos(false);
                }

                // Go to Main Menu
                if (isAlive) {
                    showMain();
                }
            }

        });
        thread.start();
    }

    /**
     * Shows a dialog without a title that asks whether to skip. No only closes it; Yes calls skip
     * with the state of the cbDontAsk checkbox and then closes it.
     */
    private void promptSkip() {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_skip_sync);

        final CheckBox cbDontAsk = (CheckBox) dialog.findViewById(R.id.cbDontAsk);

        TextView lblNo = (TextView) dialog.findViewById(R.id.lblNo);
        lblNo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }

        });

        TextView lblYes = (TextView) dialog.findViewById(R.id.lblYes);
        lblYes.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                skip(cbDontAsk.isChecked());
                dialog.dismiss();
            }

        });

        dialog.show();
    }

    /**
     * Stores alwaysSkip and turns online mode off in the "smarttrainer" preferences, then sets
     * isCancelled so that the worker passes over all later phases and loop items. commit writes
     * synchronously, so the flags are saved before the label changes. A request already running is
     * not interrupted.
     */
    private void skip(boolean alwaysSkip) {
        SharedPreferences sharedpreferences = getSharedPreferences(
                "smarttrainer", 0);
        SharedPreferences.Editor editor = sharedpreferences.edit();

        editor.putBoolean("alwaysSkip", alwaysSkip);
        editor.putBoolean("online", false);
        editor.commit();

        isCancelled = true;

        showProgress("Skipping...");
        showSubProgress("");
    }

    /**
     * Fetches the user's profile and sport choices and writes them to the user and sport tables.
     * On success the payload is split into lines: index 0 is not read, and indices 1 to 6 are the
     * email, first name, last name, main sport id, other sport ids and picture. A payload with
     * fewer than seven lines throws, and the catch shows that as an error.
     */
    private void syncUser() {
        String email, firstname, lastname, mainsport, othersports, profilepicture;

        DatabaseOpenHelper databaseopenhelper = null;
        SQLiteDatabase db = null;
        HttpClient httpclient;
        HttpPost httppost;
        HttpResponse httpresponse;
        HttpEntity httpentity;
        UrlEncodedFormEntity urlencodedformentity = null;
        ContentValues cv;

        try {

            httpclient = new DefaultHttpClient();
            httppost = new HttpPost(
                    getResources().getString(R.string.app_androidapi));

            ArrayList<NameValuePair> namevaluepairs = new ArrayList<NameValuePair>();
            namevaluepairs.add(new BasicNameValuePair("action", "getuserinfo"));
            namevaluepairs.add(new BasicNameValuePair("userid", String
                    .valueOf(userid)));
            namevaluepairs.add(new BasicNameValuePair("width", String
                    .valueOf((shortest * 0.5))));
            urlencodedformentity = new UrlEncodedFormEntity(namevaluepairs);
            httppost.setEntity(urlencodedformentity);

            httpresponse = httpclient.execute(httppost);
            httpentity = httpresponse.getEntity();
            String response = EntityUtils.toString(httpentity);

            // Each endpoint replies with a status character: "1" means success and the payload
            // starts at index 2; any other reply is shown whole as the error. An empty reply
            // throws in substring and is reported through the catch.
            if (response.substring(0, 1).equals("1")) {
                String[] info = response.substring(2).split("\n");

                email = info[1];
                firstname = info[2];
                lastname = info[3];
                mainsport = info[4];
                othersports = info[5];
                profilepicture = info[6];

                // The picture text is cut at 22 characters before decoding, as with the coach
                // image, and the decoded bytes are stored as a blob.
                byte[] decodedstring = Base64.decode(
                        profilepicture.substring(22), Base64.DEFAULT);

                cv = new ContentValues();
                cv.put("userid", userid);
                cv.put("useremail", email);
                cv.put("userfirstname", firstname);
                cv.put("userlastname", lastname);
                cv.put("userimage", decodedstring);

                databaseopenhelper = new DatabaseOpenHelper(context);
                db = databaseopenhelper.getWritableDatabase();
                // There is no where clause, so every row of the user table gets these values.
                db.update("user", cv, null, null);

                // Sport statuses are rebuilt in three passes: all to 0, each listed other sport to
                // 1, then the main sport to 2. The main sport goes last so it ends at 2 even when
                // it is also in the other list; e.g. main "3" with others "3, 5" leaves sport 3 at
                // 2 and sport 5 at 1. syncCoaches later reads statuses 1 and 2.
                cv = new ContentValues();
                cv.put("statusid", 0);
                db.update("sport", cv, null, null);

                String[] othersportslist = othersports.split(",");
                for (int i = 0; i < othersportslist.length; i++) {
                    cv = new ContentValues();
                    cv.put("statusid", 1);
                    db.update("sport", cv, "sportid=?",
                            new String[] { othersportslist[i].replace(" ", "") });
                }

                cv = new ContentValues();
                cv.put("statusid", 2);
                db.update("sport", cv, "sportid=?", new String[] { mainsport });
            } else {
                showError("There was an error synching user information:\n"
                        + response);
            }

            if (urlencodedformentity != null) {
                urlencodedformentity.consumeContent();
            }
        } catch (Exception e) {
            showError("There was an error synching user information:\n"
                    + e.toString());
        } finally {
            // The helper and database are opened only on success, so both may still be null here.
            if (db != null) {
                db.close();
            }
            if (databaseopenhelper != null) {
                databaseopenhelper.close();
            }
        }
    }

    /**
     * Stores each sport's child count from a payload of the form id,children;id,children; e.g.
     * "1,4;2,0" sets children 4 on sport 1 and 0 on sport 2. Only existing sport rows change.
     * These values are what syncCoachesCritical compares with the local coach count.
     */
    private void syncSports() {
        DatabaseOpenHelper databaseopenhelper = null;
        SQLiteDatabase db = null;
        HttpClient httpclient;
        HttpPost httppost;
        HttpResponse httpresponse;
        HttpEntity httpentity;
        UrlEncodedFormEntity urlencodedformentity = null;
        ContentValues cv;

        try {

            httpclient = new DefaultHttpClient();
            httppost = new HttpPost(
                    getResources().getString(R.string.app_androidapi));

            ArrayList<NameValuePair> namevaluepairs = new ArrayList<NameValuePair>();
            namevaluepairs
                    .add(new BasicNameValuePair("action", "syncsports"));
            urlencodedformentity = new UrlEncodedFormEntity(namevaluepairs);
            httppost.setEntity(urlencodedformentity);

            httpresponse = httpclient.execute(httppost);
            httpentity = httpresponse.getEntity();
            String response = EntityUtils.toString(httpentity);
            if (response.substring(0, 1).equals("1")) {
                String[] sports = response.substring(2).split(";");

                databaseopenhelper = new DatabaseOpenHelper(context);
                db = databaseopenhelper.getWritableDatabase();

                for (String s : sports) {
                    String[] sport = s.split(",");
                    cv = new ContentValues();
                    cv.put("children", sport[1]);
                    db.update("sport", cv, "sportid=?",
                            new String[] { sport[0] });
                }
            } else {
                showError("There was an error synching sports:\n" + response);
            }

            if (urlencodedformentity != null) {
                urlencodedformentity.consumeContent();
            }
        } catch (Exception e) {
            showError("There was an error synching sports:\n" + e.toString());
        } finally {
            if (db != null) {
                db.close();
            }
            if (databaseopenhelper != null) {
                databaseopenhelper.close();
            }
        }
    }

    /**
     * Walks the sports with status 1 or 2, as set by syncUser, runs the critical or image sync for
     * each, and records each visited sport id in sportslist for syncCourses. The cursor is stepped
     * by index, with moveToFirst and then moveToNext. An empty result leaves sportslist empty,
     * which makes syncCourses read every coach.
     */
    private void syncCoaches(boolean critical) {
        String sportid;

        DatabaseOpenHelper databaseopenhelper = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;

        try {
            databaseopenhelper = new DatabaseOpenHelper(context);
            db = databaseopenhelper.getWritableDatabase();

            // Retrieve the user's main and other sports
            cursor = db.query("sport", new String[] { "sportid", "sportname",
                    "children" }, "statusid in (?,?)", new String[] { "1", "2" },
                    null, null, null);
            int sportscount = cursor.getCount();
            sportslist = new String[sportscount];
            boolean movedtonext;

            if (sportscount != 0) {

                // For each sport
                for (int i = 0; (i < sportscount) && isAlive
                        && !isCancelled
                        && (critical || !isSkipped); i++) {
                    if (i == 0) {
                        movedtonext = cursor.moveToFirst();
                    } else {
                        movedtonext = cursor.moveToNext();
                    }

                    if (movedtonext) {

                        sportid = cursor.getString(0);
                        // Each item moves the bar one unit within the current cap.
                        showSubProgress("..." + "for " + cursor.getString(1));

                        if (critical) {
                            syncCoachesCritical(cursor.getInt(0),
                                    cursor.getInt(2));
                        } else {
                            syncCoachesImage(cursor.getInt(0));
                        }

                        sportslist[i] = sportid;
                    }
                }
            }
        } catch (Exception e) {
            showError("There was an error synching coaches:\n" + e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
            if (databaseopenhelper != null) {
                databaseopenhelper.close();
            }
        }
    }

    /**
     * Compares the local coach count for the sport with its children count from syncSports and
     * sends the result as match. If they agree, the server sends id,children,date entries joined
     * by ";", and only children and the server image date are updated. Otherwise it sends five
     * lines per coach, and each coach row is deleted and inserted again with sportid set. Rows
     * written before a parse failure stay written, as no transaction is used.
     */
    private void syncCoachesCritical(int sportid, int children) {
        DatabaseOpenHelper databaseopenhelper = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        HttpClient httpclient;
        HttpPost httppost;
        HttpResponse httpresponse;
        HttpEntity httpentity;
        UrlEncodedFormEntity urlencodedformentity = null;
        ContentValues cv;

        try {
            databaseopenhelper = new DatabaseOpenHelper(context);
            db = databaseopenhelper.getWritableDatabase();

            cursor = db.query("coach", new String[] { "coachid" }, "sportid=?",
                    new String[] { String.valueOf(sportid) }, null, null, null);

            // e.g. 3 local coaches and children 3 give match true; the value is sent as the text
            // "true" or "false".
            boolean match = (cursor.getCount() == children);

            httpclient = new DefaultHttpClient();
            httppost = new HttpPost(
                    getResources().getString(R.string.app_androidapi));

            ArrayList<NameValuePair> namevaluepairs = new ArrayList<NameValuePair>();
            namevaluepairs.add(new BasicNameValuePair("action",
                    "synccoachescritical"));
            namevaluepairs.add(new BasicNameValuePair("sportid", String
                    .valueOf(sportid)));
            namevaluepairs.add(new BasicNameValuePair("match", String
                    .valueOf(match)));
            urlencodedformentity = new UrlEncodedFormEntity(namevaluepairs);
            httppost.setEntity(urlencodedformentity);

            httpresponse = httpclient.execute(httppost);
            httpentity = httpresponse.getEntity();
            String response = EntityUtils.toString(httpentity);
            if (response.substring(0, 1).equals("1")) {
                if (match) {
                    // e.g. an entry "5,2,d" sets children 2 and server date d on coach 5; a change
                    // in that date is what syncCoachesImage acts on.
                    String[] coaches = response.substring(2).split(";");

                    for (String s : coaches) {
                        String[] coach = s.split(",");
                        cv = new ContentValues();
                        cv.put("children", coach[1]);
                        cv.put("coachimagedateserver", coach[2]);
                        db.update("coach", cv, "coachid=?",
                                new String[] { coach[0] });
                    }
                } else {

                    String[] coaches = response.substring(2).split("\n");

                    // Reads id, name, flag, children and date, five lines at a time; a line count
                    // that is not a multiple of five throws on the last group and ends the loop
                    // through the catch.
                    for (int i = 0; i < coaches.length; i += 5) {
                        String coachid2 = coaches[i];
                        String coachname = coaches[i + 1];
                        String comingsoon = coaches[i + 2];
                        String children2 = coaches[i + 3];
                        String serverDate = coaches[i + 4];

                        cv = new ContentValues();
                        cv.put("coachid", coachid2);
                        cv.put("sportid", sportid);
                        cv.put("coachname", coachname);
                        // The flag is inverted when stored: a server "0" becomes comingsoon "1",
                        // and any other value becomes "0".
                        cv.put("comingsoon", comingsoon.equals("0") ? "1" : "0");
                        Log.e("------syncCoachesCritical-----", "Coaches Comingsoon: " + comingsoon + "Coachname :" + coachname );
                        cv.put("children", children2);
                        cv.put("coachimagedateserver", serverDate);

                        // Delete followed by insert replaces the row whole, so columns not set
                        // here, such as the stored image, are not carried over from the old row.
                        db.delete("coach", "coachid=?",
                                new String[] { String.valueOf(coachid2) });
                        db.insert("coach", null, cv);
                    }
                }
            } else {
                showError("There was an error synching coaches:\n" + response);
            }

            if (urlencodedformentity != null) {
                urlencodedformentity.consumeContent();
            }
        } catch (Exception e) {
            showError("There was an error synching coaches:\n" + e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
            if (databaseopenhelper != null) {
                databaseopenhelper.close();
            }
        }
    }

    /**
     * Downloads a coach image when the stored blob is null or when coachimagedateserver, refreshed
     * by the critical pass, differs from coachimagedateapp, which is written when an image is
     * stored. Each fetch opens its own helper and database while this cursor stays open.
     */
    private void syncCoachesImage(int sportid) {
        DatabaseOpenHelper databaseopenhelper = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;

        try {
            databaseopenhelper = new DatabaseOpenHelper(context);
            db = databaseopenhelper.getWritableDatabase();

            cursor = db.query("coach", new String[] { "coachid", "coachimage",
                    "coachimagedateserver", "coachimagedateapp" }, "sportid=?",
                    new String[] { String.valueOf(sportid) }, null, null, null);

            Log.w("------ sync coaches -----", "Called");

            int coachescount = cursor.getCount();
            boolean movedtonext;

            for (int i = 0; (i < coachescount) && !isCancelled && !isSkipped; i++) {
                if (i == 0) {
                    movedtonext = cursor.moveToFirst();
                } else {
                    movedtonext = cursor.moveToNext();
                }

                if (movedtonext) {
                    byte[] coachimage = cursor.getBlob(1);
                    String dateServer = cursor.getString(2);
                    String dateApp = cursor.getString(3);

                    // Fetch the image if missing or outdated
                    if ((coachimage == null) || !dateServer.equals(dateApp)) {
                        syncCoachImage(cursor.getInt(0));
                    }
                }
            }

        } catch (Exception e) {
            showError("There was an error synching coaches:\n" + e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
            if (databaseopenhelper != null) {
                databaseopenhelper.close();
            }
        }
    }

    /**
     * Requests one coach image at 0.3 of the shortest side. The payload holds the image line and
     * then the date line. Both date columns are set to that date, so the next syncCoachesImage run
     * finds them equal and skips this coach until the server date changes.
     */
    private void syncCoachImage(int coachid) {
        DatabaseOpenHelper databaseopenhelper = null;
        SQLiteDatabase db = null;
        HttpClient httpclient;
        HttpPost httppost;
        HttpResponse httpresponse;
        HttpEntity httpentity;
        UrlEncodedFormEntity urlencodedformentity = null;
        ContentValues cv;

        try {
            databaseopenhelper = new DatabaseOpenHelper(context);
            db = databaseopenhelper.getWritableDatabase();

            httpclient = new DefaultHttpClient();
            httppost = new HttpPost(
                    getResources().getString(R.string.app_androidapi));

            ArrayList<NameValuePair> namevaluepairs = new ArrayList<NameValuePair>();
            namevaluepairs.add(new BasicNameValuePair("action",
                    "getcoachimage"));

            Log.w("------GetCOACHIMAGE sync-----", "Called");

            namevaluepairs.add(new BasicNameValuePair("coachid", String
                    .valueOf(coachid)));

            namevaluepairs.add(new BasicNameValuePair("width", String
                    .valueOf((shortest * 0.3))));
            urlencodedformentity = new UrlEncodedFormEntity(namevaluepairs);
            httppost.setEntity(urlencodedformentity);

            httpresponse = httpclient.execute(httppost);
            httpentity = httpresponse.getEntity();
            String response = EntityUtils.toString(httpentity);
            if (response.substring(0, 1).equals("1")) {

                String[] coach = response.substring(2).split("\n");
                String serverimage = coach[0];
                String serverDate = coach[1];

                // Strip the data URI prefix
                String coachimage = serverimage.substring(22);

                byte[] decodedimage = Base64.decode(coachimage, Base64.DEFAULT);

                cv = new ContentValues();
                cv.put("coachimage", decodedimage);
                cv.put("coachimagedateserver", serverDate);
                cv.put("coachimagedateapp", serverDate);

                db.update("coach", cv, "coachid=?",
                        new String[] { String.valueOf(coachid) });
            } else {
                showError("There was an error synching coaches:\n" + response);
            }

            if (urlencodedformentity != null) {
                urlencodedformentity.consumeContent();
            }
        } catch (Exception e) {
            showError("There was an error synching coaches:\n" + e.toString());
        } finally {
            if (db != null) {
                db.close();
            }
            if (databaseopenhelper != null) {
                databaseopenhelper.close();
            }
        }
    }

    /**
     * Does for coaches what syncCoaches does for sports: it picks the coaches of the sports in
     * sportslist, runs the course sync for each, and records each coach id in coacheslist for
     * syncVideos. The local named courseid holds column 0, the coach id. sportslist.length is read
     * directly, so syncCoaches must have run first.
     */
    private void syncCourses(boolean critical) {
        String courseid;

        DatabaseOpenHelper databaseopenhelper = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;

        try {
            databaseopenhelper = new DatabaseOpenHelper(context);
            db = databaseopenhelper.getWritableDatabase();

            // Retrieve coaches in the synced sports
            String whereclause = null;
            String[] whereargs = null;

            // Builds one placeholder per sport; e.g. three ids give "sportid in (?,?,?)" with
            // those ids as the arguments. With no ids the clause stays null and the query returns
            // every coach.
            if (sportslist.length != 0) {
                whereclause = "";
                for (int i = 0; i < sportslist.length; i++) {
                    whereclause += whereclause.equals("") ? "sportid in (?"
                            : ",?";
                }
                whereclause += ")";
                whereargs = sportslist;
            }

            cursor = db.query("coach", new String[] { "coachid", "coachname",
                    "children" }, whereclause, whereargs, null, null, null);
            int coachescount = cursor.getCount();
            coacheslist = new String[coachescount];
            boolean movedtonext;

            if (coachescount != 0) {

                // For each coach
                for (int i = 0; (i < coachescount) && isAlive
                        && !isCancelled
                        && (critical || !isSkipped); i++) {

                    if (i == 0) {
                        movedtonext = cursor.moveToFirst();
                    } else {
                        movedtonext = cursor.moveToNext();
                    }

                    if (movedtonext) {
                        courseid = cursor.getString(0);
                        showSubProgress("..." + "for " + cursor.getString(1));

                        if (critical) {
                            syncCoursesCritical(cursor.getInt(0),
                                    cursor.getInt(2));
                        } else {
                            syncCoursesImage(cursor.getInt(0));
                        }

                        coacheslist[i] = courseid;
                    }
                }
            }
        } catch (Exception e) {
            showError("There was an error synching courses:\n" + e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
            if (databaseopenhelper != null) {
                databaseopenhelper.close();
            }
        }
    }

    /**
     * Uses the same match protocol as syncCoachesCritical, keyed by coach. On a match the entries
     * are courseid,children,flag joined by ";", and children and comingsoon are updated. Otherwise
     * four lines per course (id, name, flag, children) replace each course row with coachid set.
     * In both forms an empty flag stores comingsoon "1", "0" stores "1", and any other value
     * stores "0".
     */
    private void syncCoursesCritical(int coachid, int children) {
        DatabaseOpenHelper databaseopenhelper = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        HttpClient httpclient;
        HttpPost httppost;
        HttpResponse httpresponse;
        HttpEntity httpentity;
        UrlEncodedFormEntity urlencodedformentity = null;
        ContentValues cv;

        try {
            databaseopenhelper = new DatabaseOpenHelper(context);
            db = databaseopenhelper.getWritableDatabase();

            cursor = db.query("course", new String[] { "courseid" }, "coachid=?",
                    new String[] { String.valueOf(coachid) }, null, null, null);

            boolean match = (cursor.getCount() == children);

            httpclient = new DefaultHttpClient();
            httppost = new HttpPost(
                    getResources().getString(R.string.app_androidapi));

            ArrayList<NameValuePair> namevaluepairs = new ArrayList<NameValuePair>();
            namevaluepairs.add(new BasicNameValuePair("action",
                    "synccoursescritical"));
            namevaluepairs.add(new BasicNameValuePair("coachid", String
                    .valueOf(coachid)));
            namevaluepairs.add(new BasicNameValuePair("match", String
                    .valueOf(match)));
            urlencodedformentity = new UrlEncodedFormEntity(namevaluepairs);
            httppost.setEntity(urlencodedformentity);

            httpresponse = httpclient.execute(httppost);
            httpentity = httpresponse.getEntity();
            String response = EntityUtils.toString(httpentity);
            if (response.substring(0, 1).equals("1")) {
                if (match) {

                    String[] courses = response.substring(2).split(";");

                    for (String s : courses) {
                        // -1 keeps an empty flag at the end, which is read as coming soon below.
                        String[] course = s.split(",", -1);

                        cv = new ContentValues();
                        cv.put("children", course[1]);

                        String comingSoon = "1";
                        Log.w("------syncCoursesCritical-----", "Courses Comingsoon: " + course[2] + "Course :" + course[1] );
                        if (!course[2].isEmpty()) {
                            comingSoon = course[2].equals("0") ? "1" : "0";
                        }
                        cv.put("comingsoon", comingSoon);
                        db.update("course", cv, "courseid=?",
                                new String[] { course[0] });
                    }
                } else {

                    String[] courses = response.substring(2).split("\n");

                    // Steps four lines per course; a count that is not a multiple of four throws
                    // on the last group, and the rows written before it stay.
                    for (int i = 0; i < courses.length; i += 4) {
                        String courseid = courses[i];
                        String coursename = courses[i+1];
                        String comingSoon = "1";
                        if (!courses[i+2].isEmpty()) {
                            comingSoon = (courses[i + 2].equals("0")) ? "1" : "0";
                        }
                        String children2 = courses[i + 3];

                        cv = new ContentValues();
                        cv.put("courseid", courseid);
                        cv.put("coachid", coachid);
                        cv.put("coursename", coursename);
                        cv.put("comingsoon", comingSoon);
                        cv.put("children", children2);
                        Log.e("---Course---", "Course id :" + courseid +" coachid : "+ coachid + " Course name : " + coursename + " Comingsoon : " + comingSoon);
                        // A replaced course row keeps none of its old columns, including purchased
                        // and courseimage; syncPurchased runs after this phase and marks purchases
                        // again.
                        db.delete("course", "courseid=?",
                                new String[] { String.valueOf(courseid) });
                        db.insert("course", null, cv);
                    }
                }
            } else {
                showError("There was an error synching courses:\n" + response);
            }

            if (urlencodedformentity != null) {
                urlencodedformentity.consumeContent();
            }
        } catch (Exception e) {
            showError("There was an error synching courses:\n" + e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
            if (databaseopenhelper != null) {
                databaseopenhelper.close();
            }
        }
    }

    /**
     * Downloads the image of each course of the coach whose courseimage blob is null. There is no
     * date check as there is for coaches, so this method does not refresh an image already stored.
     */
    private void syncCoursesImage(int coachid) {
        DatabaseOpenHelper databaseopenhelper = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;

        try {
            databaseopenhelper = new DatabaseOpenHelper(context);
            db = databaseopenhelper.getWritableDatabase();

            // Retrieve all courses of the coach
            cursor = db.query("course", new String[] { "courseid",
                    "courseimage" }, "coachid=?", new String[] { String
                    .valueOf(coachid) }, null, null, null);
            int videoscount = cursor.getCount();
            boolean movedtonext;

            // For each course
            for (int i = 0; (i < videoscount) && !isCancelled && !isSkipped; i++) {
                if (i == 0) {
                    movedtonext = cursor.moveToFirst();
                } else {
                    movedtonext = cursor.moveToNext();
                }

                if (movedtonext) {
                    byte[] videoimage = cursor.getBlob(1);

                    if (videoimage == null) {
                        syncCourseImage(cursor.getInt(0));
                    }
                }
            }
        } catch (Exception e) {
            showError("There was an error synching courses:\n" + e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
            if (databaseopenhelper != null) {
                databaseopenhelper.close();
            }
        }
    }

    /**
     * Requests one course image at 0.8 of the shortest side and stores the decoded bytes. The
     * reply is decoded from a fixed 24-character offset, with no date line, so only the null check
     * in syncCoursesImage decides a refetch.
     */
    private void syncCourseImage(int courseid) {
        DatabaseOpenHelper databaseopenhelper = null;
        SQLiteDatabase db = null;
        HttpClient httpclient;
        HttpPost httppost;
        HttpResponse httpresponse;
        HttpEntity httpentity;
        UrlEncodedFormEntity urlencodedformentity = null;
        ContentValues cv;

        try {
            databaseopenhelper = new DatabaseOpenHelper(context);
            db = databaseopenhelper.getWritableDatabase();

            httpclient = new DefaultHttpClient();
            httppost = new HttpPost(
                    getResources().getString(R.string.app_androidapi));

            ArrayList<NameValuePair> namevaluepairs = new ArrayList<NameValuePair>();
            namevaluepairs.add(new BasicNameValuePair("action",
                    "getcourseimage"));
            namevaluepairs.add(new BasicNameValuePair("courseid", String
                    .valueOf(courseid)));
            namevaluepairs.add(new BasicNameValuePair("width", String
                    .valueOf((shortest * 0.8))));
            urlencodedformentity = new UrlEncodedFormEntity(namevaluepairs);
            httppost.setEntity(urlencodedformentity);

            httpresponse = httpclient.execute(httppost);
            httpentity = httpresponse.getEntity();
            String response = EntityUtils.toString(httpentity);
            if (response.substring(0, 1).equals("1")) {
                byte[] decodedstring = Base64.decode(response.substring(24),
                        Base64.DEFAULT);

                cv = new ContentValues();
                cv.put("courseimage", decodedstring);

                db.update("course", cv, "courseid=?",
                        new String[] { String.valueOf(courseid) });
            } else {
                showError("There was an error synching courses.\n" + response);
            }

            if (urlencodedformentity != null) {
                urlencodedformentity.consumeContent();
            }
        } catch (Exception e) {
            showError("There was an error synching courses.\n" + e.toString());
        } finally {
            if (db != null) {
                db.close();
            }
            if (databaseopenhelper != null) {
                databaseopenhelper.close();
            }
        }
    }

    /**
     * Walks the courses of the coaches in coacheslist and runs the video sync for each, building
     * its placeholders as syncCourses does; an empty coacheslist selects every course. Nothing is
     * recorded for a later phase.
     */
    private void syncVideos(boolean critical) {
        DatabaseOpenHelper databaseopenhelper = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;

        try {
            databaseopenhelper = new DatabaseOpenHelper(context);
            db = databaseopenhelper.getWritableDatabase();

            // Retrieve courses of the synced coaches
            String whereclause = null;
            String[] whereargs = null;

            if (coacheslist.length != 0) {
                whereclause = "";
                for (int i = 0; i < coacheslist.length; i++) {
                    whereclause += whereclause.equals("") ? "coachid in (?"
                            : ",?";
                }
                whereclause += ")";
                whereargs = coacheslist;
            }

            cursor = db.query("course", new String[] { "courseid", "coursename",
                    "children" }, whereclause, whereargs, null, null, null);
            int videoscount = cursor.getCount();
            boolean movedtonext;

            if (videoscount != 0) {

                // For each course
                for (int i = 0; (i < videoscount) && isAlive
                        && !isCancelled
                        && (critical || !isSkipped); i++) {

                    if (i == 0) {
                        movedtonext = cursor.moveToFirst();
                    } else {
                        movedtonext = cursor.moveToNext();
                    }

                    if (movedtonext) {
                        showSubProgress("..." + "for " + cursor.getString(1));

                        if (critical) {
                            syncVideosCritical(cursor.getInt(0),
                                    cursor.getInt(2));
                        } else {
                            syncVideosImage(cursor.getInt(0));
                        }
                    }
                }
            }
        } catch (Exception e) {
            showError("There was an error synching videos:\n" + e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
            if (databaseopenhelper != null) {
                databaseopenhelper.close();
            }
        }
    }

    /**
     * Contacts the server only when the local video count for the course differs from its children
     * value; on a match it does nothing. The payload has four lines per video (id, lesson id,
     * name, size), and each one replaces the video row with courseid set. Columns not set here,
     * such as videoimage and watched, are not carried over from the old row.
     */
    private void syncVideosCritical(int courseid, int children) {
        DatabaseOpenHelper databaseopenhelper = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        HttpClient httpclient;
        HttpPost httppost;
        HttpResponse httpresponse;
        HttpEntity httpentity;
        UrlEncodedFormEntity urlencodedformentity = null;
        ContentValues cv;

        try {
            databaseopenhelper = new DatabaseOpenHelper(context);
            db = databaseopenhelper.getWritableDatabase();

            cursor = db.query("video", new String[] { "videoid" }, "courseid=?",
                    new String[] { String.valueOf(courseid) }, null, null, null);

            boolean match = (cursor.getCount() == children);

            // When match holds, the entity stays null and no request is made.
            if (!match) {
                httpclient = new DefaultHttpClient();
                httppost = new HttpPost(getResources().getString(
                        R.string.app_androidapi));

                ArrayList<NameValuePair> namevaluepairs = new ArrayList<NameValuePair>();
                namevaluepairs.add(new BasicNameValuePair("action",
                        "syncvideoscritical"));
                namevaluepairs.add(new BasicNameValuePair("courseid", String
                        .valueOf(courseid)));
                namevaluepairs.add(new BasicNameValuePair("width", String
                        .valueOf((shortest * 0.8))));
                urlencodedformentity = new UrlEncodedFormEntity(namevaluepairs);
                httppost.setEntity(urlencodedformentity);

                httpresponse = httpclient.execute(httppost);
                httpentity = httpresponse.getEntity();
                String response = EntityUtils.toString(httpentity);
                if (response.substring(0, 1).equals("1")) {

                    String[] videos = response.substring(2).split("\n");

                    // A line count that is not a multiple of four throws on the last group; the
                    // videos already written stay.
                    for (int i = 0; i < videos.length; i += 4) {
                        String videoid = videos[i];
                        String lessonid = videos[i + 1];
                        Log.e("_ACTIVITY_SYNC_","Lesson id: "+lessonid);
                        String videoname = videos[i + 2];
                        String videosize = videos[i + 3];

                        cv = new ContentValues();
                        cv.put("videoid", videoid);
                        cv.put("courseid", courseid);
                        cv.put("lessonid", lessonid);
                        cv.put("videoname", videoname);
                        cv.put("videosize", videosize);

                        db.delete("video", "videoid=?",
                                new String[] { String.valueOf(videoid) });

                        db.insert("video", null, cv);
                    }
                } else {
                    showError("There was an error synching videos:\n"
                            + response);
                }

                if (urlencodedformentity != null) {
                    urlencodedformentity.consumeContent();
                }
            }
        } catch (Exception e) {
            showError("There was an error synching videos:\n" + e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            if (db != null) {
                db.close();
            }
            if (databaseopenhelper != null) {
                databaseopenhelper.close();
            }
        }
    }

    /**
     * Downloads the image of each video of the course whose videoimage blob is null; a stored
     * image is not checked against the server.
     */
    private void syncVideosImage(int courseid) {
        DatabaseOpenHelper databaseopenhelper = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;

        try {
            databaseopenhelper = new DatabaseOpenHelper(context);
            db = databaseopenhelper.getWritableDatabase();

            // Retrieve all videos of the course
            cursor = db.query("video", new String[] { "videoid",
                    "videoimage" }, "courseid=?", new String[] { String
                    .valueOf(courseid) }, null, null, null);
            int videoscount = cursor.getCount();
            boolean movedtonext;

            // For each video
            for (int i = 0; (i < videoscount) && !isCancelled && !isSkipped; i++) {
                if (i == 0) {
                    movedtonext = cursor.moveToFirst();
                } else {
                    movedtonext = cursor.moveToNext();
                }

                if (movedtonext) {
                    byte[] videoimage = cursor.getBlob(1);

                    if (videoimage == null) {
                        syncVideoImage(cursor.getInt(0));
                    }
                }
            }
        } catch (Exception e) {
            showError("There was an error synching videos:\n" + e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
            if (databaseopenhelper != null) {
                databaseopenhelper.close();
            }
        }
    }

    /**
     * Requests one video image at 0.8 of the shortest side and decodes the reply from the same
     * fixed 24-character offset as course images.
     */
    private void syncVideoImage(int videoid) {
        DatabaseOpenHelper databaseopenhelper = null;
        SQLiteDatabase db = null;
        HttpClient httpclient;
        HttpPost httppost;
        HttpResponse httpresponse;
        HttpEntity httpentity;
        UrlEncodedFormEntity urlencodedformentity = null;
        ContentValues cv;

        try {
            databaseopenhelper = new DatabaseOpenHelper(context);
            db = databaseopenhelper.getWritableDatabase();

            httpclient = new DefaultHttpClient();
            httppost = new HttpPost(
                    getResources().getString(R.string.app_androidapi));

            ArrayList<NameValuePair> namevaluepairs = new ArrayList<NameValuePair>();
            namevaluepairs.add(new BasicNameValuePair("action", "getvideoimage"));
            namevaluepairs.add(new BasicNameValuePair("videoid", String
                    .valueOf(videoid)));
            namevaluepairs.add(new BasicNameValuePair("width", String
                    .valueOf((shortest * 0.8))));
            urlencodedformentity = new UrlEncodedFormEntity(namevaluepairs);
            httppost.setEntity(urlencodedformentity);

            httpresponse = httpclient.execute(httppost);
            httpentity = httpresponse.getEntity();
            String response = EntityUtils.toString(httpentity);
            if (response.substring(0, 1).equals("1")) {
                byte[] decodedstring = Base64.decode(response.substring(24),
                        Base64.DEFAULT);

                cv = new ContentValues();
                cv.put("videoimage", decodedstring);

                db.update("video", cv, "videoid=?",
                        new String[] { String.valueOf(videoid) });
            } else {
                showError("There was an error synching videos.\n" + response);
            }

            if (urlencodedformentity != null) {
                urlencodedformentity.consumeContent();
            }
        } catch (Exception e) {
            showError("There was an error synching videos.\n" + e.toString());
        } finally {
            if (db != null) {
                db.close();
            }
            if (databaseopenhelper != null) {
                databaseopenhelper.close();
            }
        }
    }

    /**
     * Marks each course id in a comma-separated payload as purchased; e.g. a payload "4,9" sets
     * purchased to 1 on courses 4 and 9. Courses not listed are left as they are. A payload with
     * nothing after the separator gives one empty id, which matches no row.
     */
    private void syncPurchased() {
        DatabaseOpenHelper databaseopenhelper = null;
        SQLiteDatabase db = null;
        HttpClient httpclient;
        HttpPost httppost;
        HttpResponse httpresponse;
        HttpEntity httpentity;
        UrlEncodedFormEntity urlencodedformentity = null;
        ContentValues cv;

        try {
            httpclient = new DefaultHttpClient();
            httppost = new HttpPost(
                    getResources().getString(R.string.app_androidapi));

            ArrayList<NameValuePair> namevaluepairs = new ArrayList<NameValuePair>();
            namevaluepairs.add(new BasicNameValuePair("action",
                    "syncpurchasedcontent"));
            namevaluepairs
                    .add(new BasicNameValuePair("userid", String.valueOf(userid)));
            urlencodedformentity = new UrlEncodedFormEntity(namevaluepairs);
            httppost.setEntity(urlencodedformentity);

            httpresponse = httpclient.execute(httppost);
            httpentity = httpresponse.getEntity();
            String response = EntityUtils.toString(httpentity);
            if (response.substring(0, 1).equals("1")) {
                String[] purchasedcontent = response.substring(2).split(",");

                databaseopenhelper = new DatabaseOpenHelper(context);
                db = databaseopenhelper.getWritableDatabase();

                for (String courseid : purchasedcontent) {
                    cv = new ContentValues();
                    cv.put("purchased", 1);
                    db.update("course", cv, "courseid=?",
                            new String[] { courseid });
                }
            } else {
                showError("There was an error synching purchased content:\n"
                        + response);
            }

            if (urlencodedformentity != null) {
                urlencodedformentity.consumeContent();
            }
        } catch (Exception e) {
            showError("There was an error synching purchased content:\n"
                    + e.toString());
        } finally {
            if (db != null) {
                db.close();
            }
            if (databaseopenhelper != null) {
                databaseopenhelper.close();
            }
        }
    }

    /**
     * Sends the ids of locally watched videos with the user id, then marks each video id in the
     * newline-separated payload as watched. It only sets watched to 1, so a flag already set
     * locally or by the server stays set.
     */
    private void syncVideoIndicators() {
        DatabaseOpenHelper databaseopenhelper = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        HttpClient httpclient;
        HttpPost httppost;
        HttpResponse httpresponse;
        HttpEntity httpentity;
        UrlEncodedFormEntity urlencodedformentity = null;
        ContentValues cv;

        try {
            databaseopenhelper = new DatabaseOpenHelper(context);
            db = databaseopenhelper.getWritableDatabase();

            String watchedlist = "";

            // The watched ids are collected before the request so that the server receives every
            // local flag in one call.
            cursor = db.query("video", new String[] { "videoid" }, "watched=?",
                    new String[] { "1" }, null, null, null);
            int videoscount = cursor.getCount();
            boolean movedtonext;

            // For each watched video
            if (videoscount != 0) {
                for (int i = 0; i < videoscount; i++) {
                    if (i == 0) {
                        movedtonext = cursor.moveToFirst();
                    } else {
                        movedtonext = cursor.moveToNext();
                    }

                    if (movedtonext) {
                        // Joins the ids with commas and no leading comma, e.g. "3,7,12"; with no
                        // watched rows the list is sent as an empty string.
                        watchedlist += (watchedlist.equals("")) ? cursor
                                .getString(0) : "," + cursor.getString(0);
                    }
                }
            }

            httpclient = new DefaultHttpClient();
            httppost = new HttpPost(
                    getResources().getString(R.string.app_androidapi));

            ArrayList<NameValuePair> namevaluepairs = new ArrayList<NameValuePair>();
            namevaluepairs.add(new BasicNameValuePair("action",
                    "syncvideoindicators"));
            namevaluepairs
                    .add(new BasicNameValuePair("userid", String.valueOf(userid)));
            namevaluepairs
                    .add(new BasicNameValuePair("watchedlist", watchedlist));
            urlencodedformentity = new UrlEncodedFormEntity(namevaluepairs);
            httppost.setEntity(urlencodedformentity);

            httpresponse = httpclient.execute(httppost);
            httpentity = httpresponse.getEntity();
            String response = EntityUtils.toString(httpentity);
            if (response.substring(0, 1).equals("1")) {
                // A bare status with no payload counts as success with nothing to mark.
                if (response.length() > 2) {
                    String[] videoindicators = response.substring(2).split("\n");

                    for (String s : videoindicators) {
                        cv = new ContentValues();
                        cv.put("watched", 1);
                        db.update("video", cv, "videoid=?",
                                new String[] { s });
                    }
                }
            } else {
                showError("There was an error synching video indicators:\n"
                        + response);
            }

            if (urlencodedformentity != null) {
                urlencodedformentity.consumeContent();
            }
        } catch (Exception e) {
            showError("There was an error synching video indicators:\n"
                    + e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
            if (databaseopenhelper != null) {
                databaseopenhelper.close();
            }
        }
    }

    /**
     * Posts the label change to the UI thread and, for any text but "Skipping...", sets the bar to
     * the current cap. In sync() it runs before the cap is raised, so it marks the end of the
     * previous phase; e.g. entering courses sets 19 of 40, shown as 99 * 19 / 40 = 47%.
     */
    private void showProgress(final String what) {
        if (what != null) {
            runOnUiThread(new Runnable() {

                public void run() {
                    lblProgress.setText(what);
                }

            });

            if (!what.equals("Skipping...")) {
                currentprogress = allowedprogress;
                updateProgressBar();
            }
        }
    }

    /**
     * Posts the sublabel and, for non-empty text, moves the bar one unit up to the cap; e.g. with
     * 12 sports the coaches phase climbs from 4 to 16, and with 20 sports it stops at 19. The
     * empty text used to clear the label at each phase start does not tick.
     */
    private void showSubProgress(final String what) {
        if (what != null) {
            runOnUiThread(new Runnable() {

                public void run() {
                    lblSubProgress.setText(what);
                }

            });

            if (!what.equals("")) {
                currentprogress++;
                if (currentprogress > allowedprogress) {
                    currentprogress = allowedprogress;
                }
                updateProgressBar();
            }
        }
    }

    /**
     * Turns currentprogress into a percentage with integer math scaled by 99, so a full run shows
     * at most 99%; e.g. 4 of 40 gives 396 / 40 = 9%. The invisible and grey parts get zero width
     * with weights percent and 100 - percent, so together they fill the row. currentprogress is
     * read when the runnable runs, which may be after later updates from the worker.
     */
    private void updateProgressBar() {
        runOnUiThread(new Runnable() {

            public void run() {
                final int percent = 99 * currentprogress / totalprogress;

                LinearLayout.LayoutParams lpInvisible = new LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.MATCH_PARENT, percent);
                llProgressInvisible.setLayoutParams(lpInvisible);

                LinearLayout.LayoutParams lpGrey = new LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.MATCH_PARENT, 100 - percent);
                llProgressGrey.setLayoutParams(lpGrey);

                lblPercentage.setText(String.valueOf(percent) + "%");
            }

        });
    }

    /**
     * Appends each message after a blank line, so the errors from all phases pile up, and the
     * first one also starts with the two line breaks. A null message adds nothing.
     */
    private void showError(final String what) {
        runOnUiThread(new Runnable() {

            public void run() {
                if (what != null) {
                    lblErrors.setText(lblErrors.getText().toString() + "\n\n"
                            + what);
                }
            }

        });
    }

    /**
     * Opens ActivityMain and finishes this activity; sync() calls it from the worker thread as its
     * last step.
     */
    private void showMain() {
        Intent intent = new Intent(context, ActivityMain.class);
        startActivity(intent);
        finish();
    }
}
