/*
 * Creates and migrates the app's SQLite database "smarttrainer", which holds the user, sport,
 * coach, course and video tables. SQLiteOpenHelper compares the stored version with version and
 * calls onCreate for a new database or onUpgrade for an older one. onCreate builds the full schema
 * for the current version from a switch. onUpgrade moves an older database forward one version at
 * a time through a chain of ifs, each adding what the next version added. Whenever the sport table
 * is created it is seeded by insertSports. The last upgrade step turns video statusid values into
 * the separate downloaded and watched columns.
 */
package smart.trainer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseOpenHelper extends SQLiteOpenHelper {
	
	/**
	 * This value is both the version handed to SQLiteOpenHelper and the switch key in onCreate.
	 * Raising it needs a matching case in onCreate and a matching step in onUpgrade, because the
	 * switch has no default and a new install would otherwise get no tables.
	 */
	static int version = 9;

    public DatabaseOpenHelper(Context context) {
	    // Opens or creates the database file "smarttrainer" with no cursor factory.
	    super(context, "smarttrainer", null, version);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Only the case equal to version runs; with version 9 that is case 9. Earlier cases keep
		// the full schema of each earlier version.
		switch (version) {
			case 1: db.execSQL("create table user (userid integer, useremail varchar(50), userfirstname varchar(50), userlastname varchar(50), userimage blob, primary key(userid));");
			        db.execSQL("create table coach (coachid integer, sportid integer, coachname varchar(50), coachimage blob, primary key (coachid));");
			        db.execSQL("create table course (courseid integer, coachid integer, coursename varchar(50), courseimage blob, primary key (courseid));");
			        db.execSQL("create table video (videoid integer, courseid integer, statusid integer, lessonid integer, videoname varchar(50), videosize numeric(18,2), videoimage blob, primary key (videoid));");
			        break;
			case 2: db.execSQL("create table user (userid integer, useremail varchar(50), userfirstname varchar(50), userlastname varchar(50), userimage blob, primary key(userid));");
			        db.execSQL("create table coach (coachid integer, sportid integer, coachname varchar(50), coachimage blob, primary key (coachid));");
			        db.execSQL("create table course (courseid integer, coachid integer, coursename varchar(50), courseimage blob, primary key (courseid));");
			        db.execSQL("create table video (videoid integer, courseid integer, statusid integer, lessonid integer, videoname varchar(50), videosize numeric(18,2), videoimage blob, downloadpercentage integer, primary key (videoid));");
			        break;
			case 3: db.execSQL("create table user (userid integer, useremail varchar(50), userfirstname varchar(50), userlastname varchar(50), userimage blob, primary key(userid));");
			        db.execSQL("create table sport (sportid integer, sportname varchar(50), statusid integer, sportimage blob, primary key(sportid));");
			        // Seeding must come after the sport table is created, since insertSports
			        // inserts into it.
			        insertSports(db);
					db.execSQL("create table coach (coachid integer, sportid integer, coachname varchar(50), coachimage blob, primary key (coachid));");
			        db.execSQL("create table course (courseid integer, coachid integer, coursename varchar(50), courseimage blob, primary key (courseid));");
			        db.execSQL("create table video (videoid integer, courseid integer, statusid integer, lessonid integer, videoname varchar(50), videosize numeric(18,2), videoimage blob, downloadpercentage integer, primary key (videoid));");
			        break;
			case 4: db.execSQL("create table user (userid integer, useremail varchar(50), userfirstname varchar(50), userlastname varchar(50), userimage blob, primary key(userid));");
			        db.execSQL("create table sport (sportid integer, sportname varchar(50), statusid integer, sportimage blob, primary key(sportid));");
			        insertSports(db);
					db.execSQL("create table coach (coachid integer, sportid integer, coachname varchar(50), coachimage blob, primary key (coachid));");
			        db.execSQL("create table course (courseid integer, coachid integer, coursename varchar(50), courseimage blob, primary key (courseid));");
			        db.execSQL("create table video (videoid integer, courseid integer, statusid integer, lessonid integer, videoname varchar(50), videosize numeric(18,2), videoimage blob, downloadpercentage integer, queueddatetime datetime, primary key (videoid));");
			        break;
			case 5: db.execSQL("create table user (userid integer, useremail varchar(50), userfirstname varchar(50), userlastname varchar(50), userimage blob, primary key(userid));");
			        db.execSQL("create table sport (sportid integer, sportname varchar(50), statusid integer, sportimage blob, children integer, primary key(sportid));");
			        insertSports(db);
					db.execSQL("create table coach (coachid integer, sportid integer, coachname varchar(50), coachimage blob, children integer, primary key (coachid));");
			        db.execSQL("create table course (courseid integer, coachid integer, coursename varchar(50), courseimage blob, children integer, primary key (courseid));");
			        db.execSQL("create table video (videoid integer, courseid integer, statusid integer, lessonid integer, videoname varchar(50), videosize numeric(18,2), videoimage blob, downloadpercentage integer, queueddatetime datetime, primary key (videoid));");
			        break;
			case 6: db.execSQL("create table user (userid integer, useremail varchar(50), userfirstname varchar(50), userlastname varchar(50), userimage blob, primary key(userid));");
			        db.execSQL("create table sport (sportid integer, sportname varchar(50), statusid integer, sportimage blob, children integer, primary key(sportid));");
			        insertSports(db);
					db.execSQL("create table coach (coachid integer, sportid integer, coachname varchar(50), coachimage blob, children integer, primary key (coachid));");
			        db.execSQL("create table course (courseid integer, coachid integer, coursename varchar(50), courseimage blob, children integer, purchased integer, primary key (courseid));");
			        db.execSQL("update course set purchased = 0;");
			        db.execSQL("create table video (videoid integer, courseid integer, statusid integer, lessonid integer, videoname varchar(50), videosize numeric(18,2), videoimage blob, downloadpercentage integer, queueddatetime datetime, primary key (videoid));");
			        break;
			case 7: db.execSQL("create table user (userid integer, useremail varchar(50), userfirstname varchar(50), userlastname varchar(50), userimage blob, primary key(userid));");
			        db.execSQL("create table sport (sportid integer, sportname varchar(50), statusid integer, sportimage blob, children integer, primary key(sportid));");
			        insertSports(db);
					// The not-null comingsoon column with default 0 reads as 0 for any row
					// inserted without a value.
					db.execSQL("create table coach (coachid integer, sportid integer, coachname varchar(50), coachimage blob, children integer, comingsoon integer default 0 not null, primary key (coachid));");
			        db.execSQL("create table course (courseid integer, coachid integer, coursename varchar(50), courseimage blob, children integer, purchased integer, comingsoon integer default 0 not null, primary key (courseid));");
			        db.execSQL("update course set purchased = 0;");
			        db.execSQL("create table video (videoid integer, courseid integer, statusid integer, lessonid integer, videoname varchar(50), videosize numeric(18,2), videoimage blob, downloadpercentage integer, queueddatetime datetime, primary key (videoid));");
			        break;
			case 8: db.execSQL("create table user (userid integer, useremail varchar(50), userfirstname varchar(50), userlastname varchar(50), userimage blob, primary key(userid));");
			        db.execSQL("create table sport (sportid integer, sportname varchar(50), statusid integer, sportimage blob, children integer, primary key(sportid));");
			        insertSports(db);
					db.execSQL("create table coach (coachid integer, sportid integer, coachname varchar(50), coachimage blob, coachimagedateserver datetime default '07/06/2013 00:00:00', coachimagedateapp datetime default '07/06/2013 00:00:00', children integer, comingsoon integer default 0 not null, primary key (coachid));");
			        db.execSQL("create table course (courseid integer, coachid integer, coursename varchar(50), courseimage blob, courseimagedateserver datetime default '07/06/2013 00:00:00', courseimagedateapp datetime default '07/06/2013 00:00:00', children integer, purchased integer, comingsoon integer default 0 not null, primary key (courseid));");
			        db.execSQL("update course set purchased = 0;");
			        db.execSQL("create table video (videoid integer, courseid integer, statusid integer, lessonid integer, videoname varchar(50), videosize numeric(18,2), videoimage blob, videoimagedateserver datetime default '07/06/2013 00:00:00', videoimagedateapp datetime default '07/06/2013 00:00:00', downloadpercentage integer, queueddatetime datetime, primary key (videoid));");
			        break;
			// This is the current schema. Its video table includes the downloaded and watched
			// columns, and ActivityVideo updates the watched column.
			case 9: db.execSQL("create table user (userid integer, useremail varchar(50), userfirstname varchar(50), userlastname varchar(50), userimage blob, primary key(userid));");
			        db.execSQL("create table sport (sportid integer, sportname varchar(50), statusid integer, sportimage blob, children integer, primary key(sportid));");
			        insertSports(db);
					db.execSQL("create table coach (coachid integer, sportid integer, coachname varchar(50), coachimage blob, coachimagedateserver datetime default '07/06/2013 00:00:00', coachimagedateapp datetime default '07/06/2013 00:00:00', children integer, comingsoon integer default 0 not null, primary key (coachid));");
			        db.execSQL("create table course (courseid integer, coachid integer, coursename varchar(50), courseimage blob, courseimagedateserver datetime default '07/06/2013 00:00:00', courseimagedateapp datetime default '07/06/2013 00:00:00', children integer, purchased integer, comingsoon integer default 0 not null, primary key (courseid));");
			        db.execSQL("update course set purchased = 0;");
			        db.execSQL("create table video (videoid integer, courseid integer, statusid integer, lessonid integer, videoname varchar(50), videosize numeric(18,2), videoimage blob, videoimagedateserver datetime default '07/06/2013 00:00:00', videoimagedateapp datetime default '07/06/2013 00:00:00', downloadpercentage integer, queueddatetime datetime, downloaded integer, watched integer, primary key (videoid));");
			        break;
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldversion, int newversion) {
		// Holds this helper's monitor while the migration steps run.
		synchronized (this) {
			// Each step raises oldversion, so every later step also runs. For example, a stored
			// version 5 runs the steps for 5, 6, 7 and 8 in turn, adding purchased, comingsoon,
			// the image date columns and finally downloaded and watched.
			if (oldversion == 1) {
		        db.execSQL("alter table video add downloadpercentage integer;");
		        oldversion = 2;
			}
			if (oldversion == 2) {
		        // Creates sport with the version 3 columns and seeds it. The children column is
		        // added by the next step, the same as on databases that already had the table.
		        db.execSQL("create table sport (sportid integer, sportname varchar(50), statusid integer, sportimage blob, primary key(sportid));");
		        insertSports(db);
		        oldversion = 3;
			}
			if (oldversion == 3) {
		        db.execSQL("alter table video add queueddatetime datetime;");
		        oldversion = 4;
			}
			if (oldversion == 4) {
		        // The added columns have no default, so existing sport, coach and course rows read
		        // null for children.
		        db.execSQL("alter table sport add children integer;");
		        db.execSQL("alter table coach add children integer;");
		        db.execSQL("alter table course add children integer;");
		        oldversion = 5;
			}
			if (oldversion == 5) {
		        db.execSQL("alter table course add purchased integer;");
		        // Gives existing course rows a purchased value of 0 instead of null.
		        db.execSQL("update course set purchased = 0;");
		        oldversion = 6;
			}
			if (oldversion == 6) {
		        // SQLite only allows adding a not-null column when a non-null default is supplied.
		        // Existing rows take the default of 0.
		        db.execSQL("alter table coach add comingsoon integer default 0 not null;");
		        db.execSQL("alter table course add comingsoon integer default 0 not null;");
		        oldversion = 7;
			}
			if (oldversion == 7) {
		        // Existing coach, course and video rows read these six columns' default value
		        // until something writes them.
		        db.execSQL("alter table coach add coachimagedateserver datetime default '07/06/2013 00:00:00';");
		        db.execSQL("alter table coach add coachimagedateapp datetime default '07/06/2013 00:00:00';");
		        db.execSQL("alter table course add courseimagedateserver datetime default '07/06/2013 00:00:00';");
		        db.execSQL("alter table course add courseimagedateapp datetime default '07/06/2013 00:00:00';");
		        db.execSQL("alter table video add videoimagedateserver datetime default '07/06/2013 00:00:00';");
		        db.execSQL("alter table video add videoimagedateapp datetime default '07/06/2013 00:00:00';");
		        oldversion = 8;
			}
			if (oldversion == 8) {
		        // The columns must be added before splitIndicators runs, because it writes to
		        // them.
		        db.execSQL("alter table video add downloaded integer;");
		        db.execSQL("alter table video add watched integer;");
		        splitIndicators(db);
			}
		}
	}
	
    /**
     * Seeds sport ids 1 to 10 through insertSport, each with statusid 0.
     */
    private void insertSports(SQLiteDatabase db) {
        insertSport(db, 1, "Rugby");
        insertSport(db, 2, "Golf");
        insertSport(db, 3, "Soccer");
        insertSport(db, 4, "Cricket");
        insertSport(db, 5, "Tennis");
        insertSport(db, 6, "Workouts");
        insertSport(db, 7, "Netball");
        insertSport(db, 8, "Hockey");
        insertSport(db, 9, "Swimming");
        insertSport(db, 10, "Angling");
    }
    
	private void insertSport(SQLiteDatabase db, int sportid, String sportname) {
        ContentValues sport = new ContentValues();
		sport.put("sportid", sportid);
		sport.put("sportname", sportname);
		sport.put("statusid", 0);
		// SQLiteDatabase.insert returns -1 instead of throwing when a row fails, for example on a
		// duplicate sportid. That result is ignored here.
		db.insert("sport", null, sport);
	}
	
	// Converts the old combined statusid into the separate downloaded and watched columns
	private void splitIndicators(SQLiteDatabase db) {
		
		// Column index 0 is videoid and index 1 is statusid, as used below.
		Cursor cVideos = db.query("video", new String[] { "videoid", "statusid" }, null, null, null, null, null);
		// The first pass moves to the first row and later passes move to the next one. An empty
		// table gives a count of 0, so the loop body never runs.
		for (int i = 0; i < cVideos.getCount(); i++) {

			boolean move = false;
			if (i == 0) move = cVideos.moveToFirst();
			else move = cVideos.moveToNext();
		
			if (move) {
		        ContentValues values = new ContentValues();
		        String downloaded = "0";
		        String watched = "0";
		        // Status 2 gives downloaded 1, status 3 gives downloaded 2, and status 4 gives
		        // watched 1 with downloaded 0. Any other status leaves both at 0. For example, a
		        // row with statusid 3 ends with downloaded "2" and watched "0". SQLite's integer
		        // column affinity stores these strings as integers.
		        switch (cVideos.getInt(1)) {
		        	case 2: downloaded = "1"; break;
		        	case 3: downloaded = "2"; break;
		        	case 4: watched = "1"; break;
		        	default: break;
		        }

		        values.put("downloaded", downloaded);
		        values.put("watched", watched);
		        // Updates only the current row, matched by videoid. statusid itself is left as it
		        // was.
		        db.update("video", values, "videoid=?", new String[] { cVideos.getString(0) }); 
		        
			}
		}
		// The cursor is closed only after every row has been visited.
		cVideos.close();
	}

}
