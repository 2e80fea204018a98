/*
 * Runs a two-step sign-up screen: step 1 collects e-mail, password, name, date of birth and
 * gender, and step 2 collects a main sport, other sports, a club and mail preferences. Each server
 * call runs on its own thread, posts a form to the API URL from string resources, and switches
 * panels through showLinearLayout, which reposts the work to the UI thread. Step 1 is checked
 * locally and the e-mail is then checked with the server; a Google+ profile can take its place
 * through the PlusClient callbacks, which fill the g-prefixed fields and call verifyemailgoogle.
 * The control field decides whether step 2 calls register or googleregister. After a successful
 * sign-up, either path saves the user id to shared preferences, replaces the local user row,
 * writes the sport statuses to the sport table, and moves on toward the sync screen.
 */
package smart.trainer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.plus.PlusClient;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class ActivityRegistration extends ActivityParent implements View.OnClickListener, GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener {
    
	/**
	 * The activity itself, kept so that anonymous runnables and dialogs can build Intents,
	 * database helpers and dialogs.
	 */
	Context context;
	ScrollView svRegistration;
	ImageView imgBack1;
	ImageView imgBack2;
	ImageView imgContinue1;
	ImageView imgContinue2;
	ImageView imgContinue4;
	ImageView imgLogo1;
	ImageView imgLogo2;
	LinearLayout llDOB;
	LinearLayout llStep1;
	LinearLayout llStep2;
	LinearLayout llStep3;
	LinearLayout llStep4;
	LinearLayout llErrors1;
	LinearLayout llErrors2;
	LinearLayout llPopups;
	EditText edtEmail;
	EditText edtPassword;
	EditText edtName;
	EditText edtSurname;
	EditText edtSchool;
	Spinner sDay;
	Spinner sMonth;
	Spinner sYear;
	Spinner sGender;
	Spinner sProvince;
	Spinner sQuestion;
	EditText edtAnswer;
	Spinner sSport;
	EditText edtSportsclub;
	CheckBox cbNewContent;
	CheckBox cbNewsLetter;
	CheckBox cbProfileChanges;
	TextView lblErrors1;
	TextView lblErrors2;
	TextView lblTermsAndConditions;
	TextView lblPopup;
	Button btnSports;
	/**
	 * One row per row of the sport table, in sportid order, so index i is sportid i+1 and sSport
	 * position p maps to index p-1. Column 0 holds the name and column 1 holds the status.
	 */
	String[][] sports;
	/**
	 * The smaller screen dimension in pixels, set by getDimensions; half of it is sent as the
	 * image width in getuserinfo requests.
	 */
	int shortest;
	TelephonyManager telephonymanager;
	TextView lblterms;

	private String firstname;
	private String lastname;
	/**
	 * Request code passed to startResolutionForResult and matched again in onActivityResult.
	 */
	private static final int REQUEST_CODE_RESOLVE_ERR = 9000;

    /**
     * Static, so every instance of this activity shares this dialog, the client and the last
     * failed connection result.
     */
    static ProgressDialog mConnectionProgressDialog;
    static PlusClient mPlusClient;
    /**
     * Non-null after a failed connection; the next sign-in tap then starts its resolution instead
     * of connecting again.
     */
    static ConnectionResult mConnectionResult = null;
	ImageView imgGooglePlusbtn;
	static String name;
	static String last;
	static String em;
	private String gdOBirth;
	private String gfirst;
	private String glast = null;
	private String ggender;
	private String gemail;
	private String googleId;
	private String gender;
	private String birth;
	private String email;
	/**
	 * Chooses what step 2's continue does: 1 after step 1 passes its checks, 2 after a tap handled
	 * by onClick, and 0 after either back button, in which case continue submits nothing.
	 */
	int control = 0;
/**
 * Date of birth as yyyy-MM-dd, built by validateLinearLayout(1) and sent by register.
 */
String dob;
static String gen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
         context = this;
        // This activity acts as both the connection callback and the failure listener; connect is
        // only called from onClick and onActivityResult, so no profile is read until the user taps
        // the sign-in image.
        mPlusClient = new PlusClient.Builder(this, this, this)
        
        .setActions("http://schemas.google.com/AddActivity","http://schemas.google.com/BuyActivity")
        
        .build();
        
        // Progress dialog shown while connecting to Google+.
        mConnectionProgressDialog = new ProgressDialog(this);
        // Shown by onClick and dismissed by onConnected, or by onConnectionFailed when no
        // resolution exists.
        mConnectionProgressDialog.setMessage("seaching for your google plus information on your device...");
		
        imgGooglePlusbtn = (ImageView) findViewById(R.id.sign_in_button);
		
		imgGooglePlusbtn.setOnClickListener(this);

        svRegistration = (ScrollView) findViewById(R.id.svRegistration);
		llDOB = (LinearLayout) findViewById(R.id.llDOB);
		llStep1 = (LinearLayout) findViewById(R.id.llStep1);
		llStep2 = (LinearLayout) findViewById(R.id.llStep2);
		llStep3 = (LinearLayout) findViewById(R.id.llStep3);
		llStep4 = (LinearLayout) findViewById(R.id.llStep4);
		llErrors1 = (LinearLayout) findViewById(R.id.llErrors1);
		llErrors2 = (LinearLayout) findViewById(R.id.llErrors2);
		llPopups = (LinearLayout) findViewById(R.id.llPopups);
		edtEmail = (EditText) findViewById(R.id.edtEmail);
		edtPassword = (EditText) findViewById(R.id.edtPassword);
		edtName = (EditText) findViewById(R.id.edtName);
		edtSurname = (EditText) findViewById(R.id.edtSurname);
		edtSportsclub = (EditText) findViewById(R.id.edtSportsclub);
		sDay = (Spinner) findViewById(R.id.sDay);
		sMonth = (Spinner) findViewById(R.id.sMonth);
		sYear = (Spinner) findViewById(R.id.sYear);
		sGender = (Spinner) findViewById(R.id.sGender);
		sSport = (Spinner) findViewById(R.id.sSport);
		cbNewContent = (CheckBox) findViewById(R.id.cbNewContent);
		cbNewsLetter = (CheckBox) findViewById(R.id.cbNewsLetter);
		cbProfileChanges = (CheckBox) findViewById(R.id.cbProfileChanges);
		btnSports = (Button) findViewById(R.id.btnSports);
		imgLogo1 = (ImageView) findViewById(R.id.imgInfo);
		lblterms = (TextView) findViewById(R.id.lblTerms);
		imgLogo2 = (ImageView) findViewById(R.id.imgLogo2);
		imgBack1 = (ImageView) findViewById(R.id.imgBack1);
		imgBack2 = (ImageView) findViewById(R.id.imgBack2);
		imgContinue1 = (ImageView) findViewById(R.id.imgContinue1);
		imgContinue2 = (ImageView) findViewById(R.id.imgContinue2);
		imgContinue4 = (ImageView) findViewById(R.id.imgContinue4);
		lblErrors1 = (TextView) findViewById(R.id.lblErrors1);
		lblErrors2 = (TextView) findViewById(R.id.lblErrors2);
		lblTermsAndConditions = (TextView) findViewById(R.id.lblTermsAndConditions);
		lblPopup = (TextView) findViewById(R.id.lblPopup);
		
		// Tapping the validation popup anywhere hides it.
		llPopups.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				llPopups.setVisibility(View.GONE);
			}
		});
		// Each watcher shows an empty field in bold and a filled one in normal weight, so the bold
		// hint marks what is still missing.
		edtEmail.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			public void afterTextChanged(Editable s) {
				edtEmail.setTypeface(null, edtEmail.getText().toString().equals("") ? Typeface.BOLD : Typeface.NORMAL);
			}
		});
		edtName.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			public void afterTextChanged(Editable s) {
				edtName.setTypeface(null, edtName.getText().toString().equals("") ? Typeface.BOLD : Typeface.NORMAL);
			}
		});
		edtSurname.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			public void afterTextChanged(Editable s) {
				edtSurname.setTypeface(null, edtSurname.getText().toString().equals("") ? Typeface.BOLD : Typeface.NORMAL);
			}
		});
		edtSportsclub.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			public void afterTextChanged(Editable s) {
				edtSportsclub.setTypeface(null, edtSportsclub.getText().toString().equals("") ? Typeface.BOLD : Typeface.NORMAL);
			}
		});
		// Opens the checkbox dialog for other sports.
		btnSports.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSports();
			}
		});
		// Leaves registration for the sign-in screen and clears the chosen path.
		imgBack1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPrevious();
				control = 0;
			}
		});
		// Returns to step 1; control is reset, so step 2 cannot submit until step 1 passes again
		// or the Google+ image is tapped.
		imgBack2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLinearLayout(1,null);
				control = 0;
			}
		});
		// validateLinearLayout(1) also starts the server e-mail check when the form passes, so
		// control is set to 1 while that request is still running.
		imgContinue1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {             
				if (validateLinearLayout(1)){
					control = 1;
               				 }
			}
		});
		// Step 2 needs only a main sport; control then chooses between the form path (1) and the
		// Google+ path (2).
		imgContinue2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (validateLinearLayout(2)){
					 if (control==1)
					register();
					 else 
						if (control==2)googleregister(); 
				}
			}
		});
		// The final panel's continue goes to the sync screen.
		imgContinue4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSync();
			}
		});
		// The terms label is underlined through HTML and uses a bold font loaded from the app's
		// assets.
		String htmlString = 
			    "<u>Terms & Conditions</u>";
					
			Typeface type = Typeface.createFromAsset(
				getAssets(), "Roboto_Bold.ttf");
			 lblterms.setTypeface(type);
			 
				lblterms.setText(Html.fromHtml(htmlString));
		// Opens the terms URL from string resources with an ACTION_VIEW intent.
		lblTermsAndConditions.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTermsAndConditions();
			}
		});
		// Choosing a main sport first demotes any previous main sport ("2") to an other sport
		// ("1"), which leaves a single "2". The label is then rebuilt from the "1" entries. For
		// example, with A, B, C where B is "1" and C is "2", picking position 1 makes C "1" and A
		// "2", and the button reads "B, C". Position 0 changes nothing.
		sSport.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (position != 0) {
					int sportslength = sports.length;
					for(int i = 0; i < sportslength; i++)
						if (sports[i][1].equals("2")) sports[i][1] = "1";
					sports[position - 1][1] = "2";
					String sportlist = "";
					for(int i = 0; i < sportslength; i++)
						sportlist += 
							(sports[i][1].equals("1") ? 
								(sportlist.equals("") ? sports[i][0] : ", " + sports[i][0]) : "");	
					btnSports.setText(sportlist.equals("") ? "Other Sports" : sportlist);
				}				
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		// Kept so that every request can send the device id.
		telephonymanager = (TelephonyManager)getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
		// Sport names; status "0" = not chosen, "1" = other sport, "2" = main sport
		DatabaseOpenHelper readerhelper = null;
		SQLiteDatabase reader = null;
		Cursor cursor = null; 
		try {
			readerhelper = new DatabaseOpenHelper(context);
			reader = readerhelper.getReadableDatabase();
			cursor = reader.query("sport", new String[] { "sportname" }, null, null, null, null, "sportid");					
			sports = new String[cursor.getCount()][2];			
			for(int i = 0; i < cursor.getCount(); i++) {
				// The first pass moves to the first row and later passes move to the next row; if
				// a move returns false, that array row stays null.
				if (i == 0 ? cursor.moveToFirst() : cursor.moveToNext()) {	            		
					sports[i][0] = cursor.getString(0);
					sports[i][1] = "0";
				}
			}
		}
		catch(Exception e) {
		} 
		finally {
			cursor.close();
			reader.close();
			readerhelper.close();		}
		// Screen size and the spinner contents must be set before step 1 is shown.
		getDimensions();
		populateDays();
		populateMonths();
		populateYears();
		showLinearLayout(1,null);
	}	
	
	/**
	 * Back always goes to the sign-in screen and finishes this one, instead of the default back
	 * behaviour.
	 */
	@Override
	public void onBackPressed() 
	{	
        Intent intent = new Intent(this, ActivitySignIn.class);
        startActivity(intent);			
        finish();
	}
	
	/**
	 * Offers 1 to 31 for every month; combinations that do not exist are rejected later by the
	 * strict date parse in validateLinearLayout.
	 */
	private void populateDays() {		
		String[] days = new String[31];
		for(int i = 1; i <= days.length; i++)
	        days[i - 1] = String.valueOf(i);
		ArrayAdapter<String> daysAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, days);
		sDay.setAdapter(daysAdapter);
		sDay.setPadding(0, 0, 0, 0);
	}
		
	/**
	 * Position p stands for month p+1, which is how the date of birth is built.
	 */
	private void populateMonths() {
		String[] months = new String[] { "January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December" };
		ArrayAdapter<String> monthsAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, months);
		sMonth.setAdapter(monthsAdapter);
		sMonth.setPadding(0, 0, 0, 0);
	}
	
	/**
	 * Offers 100 years, newest first: if the current year is Y, the entries are Y, Y-1, down to
	 * Y-99.
	 */
	private void populateYears() {
		String[] years = new String[100];
		int year = Calendar.getInstance().get(Calendar.YEAR);
		for(int i = 1; i <= years.length; i++)
			years[i - 1] = String.valueOf(year - i + 1);
		ArrayAdapter<String> yearsAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, years);
		sYear.setAdapter(yearsAdapter);
		sYear.setPadding(0, 0, 0, 0);
	}
	
	/**
	 * Starts the sign-in screen and finishes this activity from a new thread.
	 */
	private void showPrevious() {
		Thread thread = new Thread(new Runnable() {
			public void run() {
		        Intent intent = new Intent(context, ActivitySignIn.class);
		        startActivity(intent);			
		        finish();
			}
		});
		thread.start();
	}
		
	
	
	/**
	 * Starts the sync screen and finishes this activity from a new thread.
	 */
	private void showSync() {
		Thread thread = new Thread(new Runnable() {
			public void run() {
		        Intent intent = new Intent(context, ActivitySync.class);
		        startActivity(intent);
		        finish();
			}
		});
		thread.start();
	}
	
	/**
	 * The target URL comes from the app_terms_and_conditions string resource.
	 */
	private void showTermsAndConditions() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(getResources().getString(R.string.app_terms_and_conditions)));
        startActivity(intent);
	}
	
	/**
	 * Each check sets error only while no earlier check has failed, so the first failing field in
	 * the listed order wins, and top holds that field's getTop for placing the popup. The method
	 * returns true when no check set an error. Case 3 has no checks, so it always passes.
	 */
	private boolean validateLinearLayout(int no) 
	{
		String error = "";
		int top = 0;
		switch (no) {
			case 1:
				// Checks the format with the platform's built-in e-mail address pattern.
				if (!android.util.Patterns.EMAIL_ADDRESS.matcher(edtEmail.getText().toString()).matches() && error.equals("")) {
					error = "Please enter a valid e-mail address.";
					top = edtEmail.getTop();
				}
				if (edtPassword.getText().toString().equals("") && error.equals("")) {
					error = "Please enter your password.";
					top = edtPassword.getTop();
				}
				if (edtName.getText().toString().equals("") && error.equals("")) {
					error = "Please enter your first name.";
					top = edtName.getTop();
				} 
				if (edtSurname.getText().toString().equals("") && error.equals("")) {
					error = "Please enter your surname.";
					top = edtSurname.getTop();
				}
				// Builds a zero-padded date from the three spinners and parses it with leniency
				// off. For example, day position 4, month position 1 and year Y give Y-02-05.
				// Y-04-31 fails the parse and shows the date-of-birth message.
				if (error.equals("")) {
					try {
						String year = sYear.getSelectedItem().toString();
						String month = String.valueOf(sMonth.getSelectedItemPosition() + 1); if (month.length() == 1) month = "0" + month;
						String day = String.valueOf(sDay.getSelectedItemPosition() + 1); if (day.length() == 1) day = "0" + day;
						dob = year + "-" + month + "-" + day;
						SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
						df.setLenient(false);
						df.parse(dob);
					} catch (Exception e) {
						error = "Please enter a valid date of birth.";
						top = llDOB.getTop();
					}
				}
				// Position 0 of the gender spinner counts as no selection.
				if (sGender.getSelectedItemPosition() == 0 && error.equals("")) {
					error = "Please select your gender.";
					top = sGender.getTop();
				}
				// Passing step 1 starts the server e-mail check; the method returns before the
				// server answers, and step 2 appears only once the reply is read.
				if (!error.equals("")) 
					showPopup(error, top);
				else verifyemail();
				break;
			case 2:
				// Position 0 of the sport spinner counts as no main sport.
				if (sSport.getSelectedItemPosition() == 0 && error.equals("")) {
					error = "Please select your main sport.";
					top = sSport.getTop();
				}
				if (!error.equals("")) 
					showPopup(error, top);
					
				break;
			case 3:
				if (!error.equals("")) 
					showPopup(error, top);
				break;
		}
		return error == "";
	}
	
	/**
	 * Marks step-1 fields that are empty with red bold hints and sets the others back to grey. The
	 * popup is placed 100 pixels below the top of the offending view; for example, a field with
	 * top 250 gets a popup padding of 350.
	 */
	private void showPopup(String error, int top) {
		edtEmail.setHintTextColor(edtEmail.getText().toString().equals("") ? Color.RED : Color.GRAY);
		edtEmail.setTypeface(null, edtEmail.getText().toString().equals("") ? Typeface.BOLD : Typeface.NORMAL);
		edtPassword.setHintTextColor(edtPassword.getText().toString().equals("") ? Color.RED : Color.GRAY);
		edtPassword.setTypeface(null, edtPassword.getText().toString().equals("") ? Typeface.BOLD : Typeface.NORMAL);
		edtName.setHintTextColor(edtName.getText().toString().equals("") ? Color.RED : Color.GRAY);
		edtName.setTypeface(null, edtName.getText().toString().equals("") ? Typeface.BOLD : Typeface.NORMAL);
		edtSurname.setHintTextColor(edtSurname.getText().toString().equals("") ? Color.RED : Color.GRAY);
		edtSurname.setTypeface(null, edtSurname.getText().toString().equals("") ? Typeface.BOLD : Typeface.NORMAL);
		edtSportsclub.setHintTextColor(Color.GRAY);
		edtSportsclub.setTypeface(null, Typeface.BOLD);
		lblPopup.setText(error);
		llPopups.setPadding(0, top + 100, 0, 0);
		llPopups.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Posts to the UI thread so that request threads can call it. A value of 0 leaves the current
	 * panel in place and only shows an alert when the message is non-empty. Any other value hides
	 * every step, error panel and logo before showing the one requested. Steps 1 and 2 put a
	 * non-empty message in their error panel and show the logo otherwise. Every request thread
	 * shows step 3 before it contacts the server.
	 */
	private void showLinearLayout(final int no, final String message) 
	{
		runOnUiThread(new Runnable() {
			public void run() {
				if (no != 0) {
					llStep1.setVisibility(View.GONE);
					llStep2.setVisibility(View.GONE);
					llStep3.setVisibility(View.GONE);
					llStep4.setVisibility(View.GONE);
					llErrors1.setVisibility(View.GONE);
					llErrors2.setVisibility(View.GONE);
					imgLogo1.setVisibility(View.GONE);
					imgLogo2.setVisibility(View.GONE);
				}
				switch (no) {
					case 0:
						if (message != null && !message.equals("")) {
							AlertDialog.Builder builder = new AlertDialog.Builder(context)
								.setTitle("SmartTrainer")
								.setMessage(message)
								.setNegativeButton("OK", null);
							AlertDialog alert = builder.create();
							alert.show();
						}
						break;
					case 1:
						llStep1.setVisibility(View.VISIBLE);
						edtEmail.setHintTextColor(Color.GRAY);
						edtEmail.setTypeface(null, edtEmail.getText().toString().equals("") ? Typeface.BOLD : Typeface.NORMAL);
						edtPassword.setHintTextColor(Color.GRAY);
						edtPassword.setTypeface(null, edtPassword.getText().toString().equals("") ? Typeface.BOLD : Typeface.NORMAL);
						edtName.setHintTextColor(Color.GRAY);
						edtName.setTypeface(null, edtName.getText().toString().equals("") ? Typeface.BOLD : Typeface.NORMAL);
						edtSurname.setHintTextColor(Color.GRAY);
						edtSurname.setTypeface(null, edtSurname.getText().toString().equals("") ? Typeface.BOLD : Typeface.NORMAL);
						// A null or empty message shows the logo instead of the error panel.
						if (message != null)
							if (!message.equals("")) {
								lblErrors1.setText(message);
								llErrors1.setVisibility(View.VISIBLE);
							} 
							else imgLogo1.setVisibility(View.VISIBLE);
						else imgLogo1.setVisibility(View.VISIBLE);
						break;
					case 2:
						llStep2.setVisibility(View.VISIBLE);
						edtSportsclub.setHintTextColor(Color.GRAY);
						edtSportsclub.setTypeface(null, edtSportsclub.getText().toString().equals("") ? Typeface.BOLD : Typeface.NORMAL);
						if (message != null) {
							if (!message.equals("")) {
								lblErrors2.setText(message);
								llErrors2.setVisibility(View.VISIBLE);
							} else imgLogo2.setVisibility(View.VISIBLE);
						} 
						else 
							imgLogo2.setVisibility(View.VISIBLE);
						break;
					case 3:
						llStep3.setVisibility(View.VISIBLE);
						break;
					case 4:
						llStep4.setVisibility(View.VISIBLE);
						break;
				}
			}
		});
	}
	
	/**
	 * Takes the smaller side of the default display; for example, 720 by 1280 gives 720, and
	 * getuserinfo is then sent a width of "360.0".
	 */
	private void getDimensions()
	{	
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Rect size = new Rect();
		wm.getDefaultDisplay().getRectSize(size);
		int width = size.width();
		int height = size.height();
		shortest = width < height ? width : height;
	}
	// checks the Google account's e-mail with the server
	private void verifyemailgoogle() {
		// A reply starting with "0" goes on to step 2, where the user picks sports. A reply
		// starting with "1" calls googleregister straight away from this thread, which starts its
		// own thread. Any other reply returns to step 1 with the text that follows the first two
		// characters.
		Thread thread = new Thread(new Runnable() {
			public void run() {
				UrlEncodedFormEntity entity = null;
				showLinearLayout(3,null);				
				try {
					HttpClient client = new DefaultHttpClient();
					HttpPost post = new HttpPost(getResources().getString(R.string.app_androidapi));
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("action", "verifyemail"));
					params.add(new BasicNameValuePair("email", gemail));
					params.add(new BasicNameValuePair("isAndroid", "1"));
					// Both the telephony device id and the secure ANDROID_ID are sent.
					params.add(new BasicNameValuePair("androidID", telephonymanager.getDeviceId()));
					params.add(new BasicNameValuePair("realAndroidID", Secure.getString(getContentResolver (),Secure.ANDROID_ID)));	
					entity = new UrlEncodedFormEntity(params);
		    			post.setEntity(entity);
					HttpResponse response = client.execute(post);
					String data = EntityUtils.toString(response.getEntity());
					
					Log.d("***Verifyemail***", ""+data);
					
					// An empty reply makes substring throw, and the catch then shows the exception
					// text on step 1.
					if (data.substring(0,1).equals("0"))
						showLinearLayout(2,null);
					
					else if(data.substring(0,1).equals("1"))
						googleregister();
					
					else
						showLinearLayout(1,data.substring(2));
					if (entity != null)
						entity.consumeContent();
				}
				catch (Exception e) {
					// Failures here, including network errors, show the exception's text on step
					// 1.
					showLinearLayout(1,e.toString());
				}
			}
		});
		thread.start();
	}
	
	private void verifyemail() {
		// Hides the soft keyboard before the waiting panel replaces the form.
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);				
		imm.hideSoftInputFromWindow(edtEmail.getWindowToken(), 0);
		Thread thread = new Thread(new Runnable() {
			public void run() {
				UrlEncodedFormEntity entity = null;
				showLinearLayout(3, null);
		        try {
		        	HttpClient client = new DefaultHttpClient();
					HttpPost post = new HttpPost(getResources().getString(R.string.app_androidapi));
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("action", "verifyemail"));
					params.add(new BasicNameValuePair("email", edtEmail.getText().toString()));
					params.add(new BasicNameValuePair("isAndroid", "1"));
					params.add(new BasicNameValuePair("androidID", telephonymanager.getDeviceId()));
					params.add(new BasicNameValuePair("realAndroidID", Secure.getString(getContentResolver (),Secure.ANDROID_ID)));	
					entity = new UrlEncodedFormEntity(params);
			    	post.setEntity(entity);
					HttpResponse response = client.execute(post);
					String data = EntityUtils.toString(response.getEntity());
					// Only a first character of "0" lets the user go on to step 2; for any other
					// reply, the text after the first two characters becomes the step-1 error.
					if (data.substring(0,1).equals("0"))
						showLinearLayout(2,null);			
					else
						showLinearLayout(1,data.substring(2));
					// Releases the request entity after the reply has been read.
					if (entity != null)
						entity.consumeContent();
		        } catch(Exception e) {
					showLinearLayout(1,e.toString());
		        }
			}
		});
		thread.start();
	}
	// registers the user with the entered details
	private void register() {
		// Hides the soft keyboard before the waiting panel is shown.
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);				
		imm.hideSoftInputFromWindow(edtEmail.getWindowToken(), 0);
		Thread thread = new Thread(new Runnable() {
			public void run() {
				UrlEncodedFormEntity entity = null;
				showLinearLayout(3, null);
		        try {
		        	HttpClient client = new DefaultHttpClient();
					HttpPost post = new HttpPost(getResources().getString(R.string.app_androidapi));
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("action", "register"));
					params.add(new BasicNameValuePair("email", edtEmail.getText().toString()));
					params.add(new BasicNameValuePair("password", edtPassword.getText().toString()));
					params.add(new BasicNameValuePair("name", edtName.getText().toString()));
					params.add(new BasicNameValuePair("surname", edtSurname.getText().toString()));
					params.add(new BasicNameValuePair("dob", dob));
					params.add(new BasicNameValuePair("gender", sGender.getSelectedItem().toString().toLowerCase(Locale.US)));
					// Security question, answer and province are sent with fixed values because
					// this form has no fields for them.
					params.add(new BasicNameValuePair("securityquestion", "0"));
					params.add(new BasicNameValuePair("securityanswer", ""));
					params.add(new BasicNameValuePair("province", ""));
					// The spinner position equals the main sport's sportid, given that the array
					// is in sportid order.
					params.add(new BasicNameValuePair("sport", String.valueOf(sSport.getSelectedItemPosition())));
					String sportlist = "";
					int sportslength = sports.length;
					// Lists the sportid (index + 1) of every sport whose status is not "0", the
					// main sport included, joined by commas; for example, statuses "1", "0", "2"
					// give "1,3".
					for(int i = 0; i < sportslength; i++) 
						sportlist += (sports[i][1].equals("0") ? "" : (sportlist.equals("") ? String.valueOf(i + 1) : "," + String.valueOf(i + 1)));
					params.add(new BasicNameValuePair("sports", sportlist));
					params.add(new BasicNameValuePair("sportsclub", edtSportsclub.getText().toString()));
					params.add(new BasicNameValuePair("newcontent", String.valueOf(cbNewContent.isChecked())));
					params.add(new BasicNameValuePair("newsletter", String.valueOf(cbNewsLetter.isChecked())));
					params.add(new BasicNameValuePair("profilechanges", String.valueOf(cbProfileChanges.isChecked())));
					params.add(new BasicNameValuePair("isAndroid", "1"));
					params.add(new BasicNameValuePair("androidID", telephonymanager.getDeviceId()));
					params.add(new BasicNameValuePair("realAndroidID", Secure.getString(getContentResolver (),Secure.ANDROID_ID)));	
					entity = new UrlEncodedFormEntity(params);
			    	post.setEntity(entity);
					HttpResponse response = client.execute(post);
					String data = EntityUtils.toString(response.getEntity());
					Log.d("API  REsponse", data);
					
					// On a "1" reply, the first line after the first two characters is the new
					// user id, which is then used in a second request on the same client.
					if (data.substring(0,1).equals("1")) {
						params = new ArrayList<NameValuePair>();
						params.add(new BasicNameValuePair("action", "getuserinfo"));
						params.add(new BasicNameValuePair("userid", data.substring(2).split("\n")[0]));
						// String.valueOf of a double, so the value is sent with a decimal part,
						// such as "360.0".
						params.add(new BasicNameValuePair("width", String.valueOf(shortest * 0.5)));
						entity = new UrlEncodedFormEntity(params);
				    	post.setEntity(entity);
			    		response = client.execute(post);
						data = EntityUtils.toString(response.getEntity());
						// The second reply's lines are read by position: 0 is the user id, 1 the
						// e-mail, 2 the first name, 3 the last name and 6 the image.
						if (data.substring(0,1).equals("1")) {
							showLinearLayout(3,data);							
							String[] userinfo = data.substring(2).split("\n");
							// Saves the login so later screens can read the user id, the e-mail,
							// the stay flag and the main sport's upper-cased name and id.
							SharedPreferences.Editor editor = getSharedPreferences("smarttrainer", MODE_PRIVATE).edit();
							editor.putString("userid", userinfo[0]);
							editor.putString("email", edtEmail.getText().toString());
							editor.putBoolean("stay", true);
							editor.putString("sportname", sSport.getSelectedItem().toString().toUpperCase(Locale.US));
							editor.putString("sportid", String.valueOf(sSport.getSelectedItemPosition()));
							editor.commit();
							DatabaseOpenHelper writerhelper = new DatabaseOpenHelper(context);
							DatabaseOpenHelper updaterhelper = new DatabaseOpenHelper(context);
							DatabaseOpenHelper deleterhelper = new DatabaseOpenHelper(context);
							SQLiteDatabase writer = writerhelper.getWritableDatabase(); 
							SQLiteDatabase updater = updaterhelper.getWritableDatabase(); 
							SQLiteDatabase deleter = deleterhelper.getWritableDatabase(); 
							// Deletes every row of the user table before the insert, so only the
							// new user's row remains.
							deleter.delete("user", null, null);
							ContentValues values = new ContentValues();
							values.put("userid", userinfo[0]); 
							values.put("useremail", userinfo[1]);
							values.put("userfirstname", userinfo[2]);
							values.put("userlastname", userinfo[3]);
							// Drops the first 22 characters of field 6 and Base64-decodes the rest
							// into the userimage blob.
							String imagebase64 = userinfo[6].substring(22);
							byte[] imagedata = Base64.decode(imagebase64, Base64.DEFAULT);
							values.put("userimage", imagedata);
							writer.insert("user", null, values);		    				
							// Writes each sport's status to sportid i+1; the sport under the
							// spinner's position minus one is forced to "2", and every other sport
							// keeps its status from memory.
							for(int i = 0; i < sportslength; i++) {
								ContentValues updatevalues = new ContentValues();
								updatevalues.put("statusid", i == sSport.getSelectedItemPosition() - 1 ? "2" : sports[i][1]);
								updater.update("sport", updatevalues, "sportid=?", new String[] { String.valueOf(i + 1) });
							}				
							writer.close();
							writerhelper.close();
							updater.close();
							updaterhelper.close();
							deleter.close();
							deleterhelper.close();
							// Registration has succeeded, so the final panel is shown.
							showLinearLayout(4,null);
							
						} else 
							showLinearLayout(2,data.substring(2));			
					}	 else
						showLinearLayout(2,data.substring(2));			
					if (entity != null)
						entity.consumeContent();
		        } catch(Exception e) {
					// Any exception, including a malformed reply, shows a single generic message
					// on step 2.
					showLinearLayout(2,"There was an error connecting to the server.");
		        }
			}
		});
		thread.start();
	}
	
	/* Registers or signs in with the Google+ profile */
    public void googleregister() {
		// Sends the Google+ profile fields gathered in onConnected, with no password, together
		// with the same sports and preference fields as register. A "1" reply is followed by the
		// same getuserinfo request and the same local saving as in register.
		Thread thread = new Thread(new Runnable() {
			public void run() {
				UrlEncodedFormEntity entity = null;
				showLinearLayout(3, null);
				
				
		        try {
		        	 
		        	HttpClient client = new DefaultHttpClient();
					HttpPost post = new HttpPost(getResources().getString(R.string.app_androidapi));
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("action", "google"));
					params.add(new BasicNameValuePair("email", gemail));
					params.add(new BasicNameValuePair("firstname",gfirst));
					params.add(new BasicNameValuePair("lastname",glast));
					params.add(new BasicNameValuePair("dob", gdOBirth));
					params.add(new BasicNameValuePair("gender", ggender));
					params.add(new BasicNameValuePair("googleid", googleId));
				
				// These logs write the e-mail, the Google id and the device ids to the system log.
				Log.i("****email****", gemail);
				Log.i("****googleid****",googleId);
				Log.i("****REAL ANDROID ID****",""+Secure.getString(getContentResolver (),Secure.ANDROID_ID));
				
				
					// Same sport fields as register: the main sport's position and a comma-joined
					// list of sportids.
					params.add(new BasicNameValuePair("sport", String.valueOf(sSport.getSelectedItemPosition())));
					String sportlist = "";
					int sportslength = sports.length;
					for(int i = 0; i < sportslength; i++) 
						sportlist += (sports[i][1].equals("0") ? "" : (sportlist.equals("") ? String.valueOf(i + 1) : "," + String.valueOf(i + 1)));
					params.add(new BasicNameValuePair("sports", sportlist));
					params.add(new BasicNameValuePair("sportsclub", edtSportsclub.getText().toString()));
					params.add(new BasicNameValuePair("newcontent", String.valueOf(cbNewContent.isChecked())));
					params.add(new BasicNameValuePair("newsletter", String.valueOf(cbNewsLetter.isChecked())));
					params.add(new BasicNameValuePair("profilechanges", String.valueOf(cbProfileChanges.isChecked())));
					params.add(new BasicNameValuePair("isAndroid", "1"));
					params.add(new BasicNameValuePair("androidID", telephonymanager.getDeviceId()));
					
					Log.d("****Android ID#****",telephonymanager.getDeviceId());
					
					params.add(new BasicNameValuePair("realAndroidID", Secure.getString(getContentResolver (),Secure.ANDROID_ID)));	
					entity = new UrlEncodedFormEntity(params);
			    	post.setEntity(entity);
					HttpResponse response = client.execute(post);
					String data = EntityUtils.toString(response.getEntity());
					// As in register, a first character of "1" means success, and the user id is
					// taken from the first line after the first two characters.
					if (data.substring(0,1).equals("1")) {

						Log.d("****HTTP Responce # ONE #****",data);
						
						params = new ArrayList<NameValuePair>();
						params.add(new BasicNameValuePair("action", "getuserinfo"));
						params.add(new BasicNameValuePair("userid", data.substring(2).split("\n")[0]));
						params.add(new BasicNameValuePair("width", String.valueOf(shortest * 0.5)));
						entity = new UrlEncodedFormEntity(params);
				    	post.setEntity(entity);
			    		response = client.execute(post);
						data = EntityUtils.toString(response.getEntity());
						if (data.substring(0,1).equals("1")) {
							showLinearLayout(3,data);							
							String[] userinfo = data.substring(2).split("\n");
							Log.d("****google Data****",data);
							SharedPreferences.Editor editor = getSharedPreferences("smarttrainer", MODE_PRIVATE).edit();
							editor.putString("userid", userinfo[0]);
							// Saves the Google account e-mail, not the contents of the step-1
							// field.
							editor.putString("email", gemail);
							editor.putBoolean("stay", true);
							editor.putString("sportname", sSport.getSelectedItem().toString().toUpperCase(Locale.US));
							editor.putString("sportid", String.valueOf(sSport.getSelectedItemPosition()));
							editor.commit();
							DatabaseOpenHelper writerhelper = new DatabaseOpenHelper(context);
							DatabaseOpenHelper updaterhelper = new DatabaseOpenHelper(context);
							DatabaseOpenHelper deleterhelper = new DatabaseOpenHelper(context);
							SQLiteDatabase writer = writerhelper.getWritableDatabase(); 
							SQLiteDatabase updater = updaterhelper.getWritableDatabase(); 
							SQLiteDatabase deleter = deleterhelper.getWritableDatabase(); 
							// Clears the user table so that only the signed-in profile is stored.
							deleter.delete("user", null, null);
							ContentValues values = new ContentValues();
							values.put("userid", userinfo[0]); 
							values.put("useremail", userinfo[1]);
							values.put("userfirstname", userinfo[2]);
							values.put("userlastname", userinfo[3]);
							String imagebase64 = userinfo[6].substring(22);
							byte[] imagedata = Base64.decode(imagebase64, Base64.DEFAULT);
							values.put("userimage", imagedata);
							writer.insert("user", null, values);		    				
							// Same status write-back as register, mapping index i to sportid i+1.
							for(int i = 0; i < sportslength; i++) {
								ContentValues updatevalues = new ContentValues();
								updatevalues.put("statusid", i == sSport.getSelectedItemPosition() - 1 ? "2" : sports[i][1]);
								updater.update("sport", updatevalues, "sportid=?", new String[] { String.valueOf(i + 1) });
							}				
							writer.close();
							writerhelper.close();
							updater.close();
							updaterhelper.close();
							deleter.close();
							deleterhelper.close();
							if (data.substring(2).split("\n")[3].toString() == "signup")
							{							
							showLinearLayout(4,null);
							}
							else
							{
								showSync();
								}
						} else 
							showLinearLayout(2,data.substring(2));			
					}	 else
						showLinearLayout(2,data.substring(2));			
					if (entity != null)
						entity.consumeContent();
		        } catch(Exception e) {
		        	Log.d("**Exception**",e.getStackTrace().toString());
					// Any exception shows the generic server-error message on step 2.
					showLinearLayout(2,"There was an error connecting to the server.");
					
		        }
			}
		});
		thread.start();
	}

    
	
	/**
	 * Builds one checkbox per sport in a scrolling dialog, tagged with the sport's name so
	 * commitSports can find it again. A sport marked "2" is shown checked but disabled, so the
	 * main sport cannot be unticked here.
	 */
	private void showSports() {
		final ScrollView svSports = new ScrollView(context);
		final LinearLayout llSports = new LinearLayout(context);
		llSports.setOrientation(LinearLayout.VERTICAL);
		for(int i = 0; i < sports.length; i++) {
			CheckBox checkbox = new CheckBox(context);
			checkbox.setText(sports[i][0]);
			checkbox.setTag(sports[i][0]);
			checkbox.setChecked(sports[i][1] == "0" ? false : true);
			if (sports[i][1] == "2") 
				checkbox.setEnabled(false);
			llSports.addView(checkbox);	
		}
		svSports.addView(llSports);
		final LinearLayout llFinal = llSports;
		AlertDialog.Builder helpBuilder = new AlertDialog.Builder(this);
		helpBuilder.setTitle("Other Sports");
		helpBuilder.setMessage("Please check other sports that you are interested in.");
		helpBuilder.setView(svSports);
		// Statuses change only when Done is pressed; dismissing the dialog any other way leaves
		// them as they were.
		helpBuilder.setPositiveButton("Done", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	commitSports(llFinal);
            }
        });
		AlertDialog helpDialog = helpBuilder.create();
        helpDialog.show();		
	}
	
	/**
	 * A checkbox that is unchecked gives "0", one that is checked and enabled gives "1", and one
	 * that is checked but disabled (the main sport) gives "2". The button lists only the "1"
	 * sports, or reads "Other Sports" when there are none.
	 */
	private void commitSports(LinearLayout llSports) {
		String sportlist = "";
		for(int i = 0; i < sports.length; i++) {
			CheckBox cb = (CheckBox)llSports.findViewWithTag(sports[i][0]);
			sports[i][1] = cb.isChecked() ? (cb.isEnabled() ? "1" : "2") : "0";
			sportlist += (cb.isChecked() && cb.isEnabled() ? (sportlist.equals("") ? sports[i][0] : ", " + sports[i][0]) : "");
 		}
		btnSports.setText(sportlist.equals("") ? "Other Sports" : sportlist);
	}
	    
    /**
     * After a resolution screen returns OK, the stored failure is cleared and the client connects
     * again; any other outcome leaves it stored, so the next tap starts the resolution again.
     */
    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
        super.onActivityResult(requestCode, responseCode, intent);
        if (requestCode == REQUEST_CODE_RESOLVE_ERR && responseCode == RESULT_OK) {
            mConnectionResult = null;
            mPlusClient.connect();
        }
    }
 
    /**
     * Disconnects the Google+ client whenever the activity stops.
     */
    @Override
    protected void onStop() {
        super.onStop();
       mPlusClient.disconnect();
    }
 
	/**
	 * A resolution is attempted only while the progress dialog is showing, which means the user
	 * has already tapped sign-in. The result is stored in every case, so a later tap can resolve
	 * it.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result) {
         if (mConnectionProgressDialog.isShowing()) {
            // The user clicked the sign-in button already. Start to resolve
            // connection errors. Wait until onConnected() to dismiss the
            // connection dialog.
            if (result.hasResolution()) {
                try {
                    result.startResolutionForResult(this, REQUEST_CODE_RESOLVE_ERR);
                } catch (IntentSender.SendIntentException e) {
                   mPlusClient.connect();
                }
            } else {
                mConnectionProgressDialog.dismiss();
            }
        }
        mConnectionResult = result;
  }

	/**
	 * Reads the profile into the g-prefixed fields. The birthday becomes "" when the profile has
	 * none, and the given and family names are copied only when they are not empty.
	 */
	@Override
	public void onConnected(Bundle connectionHint) {
      if (!(mPlusClient.getCurrentPerson().getId()==null))
        	googleId = mPlusClient.getCurrentPerson().getId();
        
       // A failure while reading the account name is logged, and gemail keeps whatever value it
       // held before.
       try {
        	if (!(mPlusClient.getAccountName().isEmpty()))
    		gemail=mPlusClient.getAccountName().toString();
    	}catch(Exception e){
    		Log.i("******EMAIL_ERROR*****",e.getMessage().toString());
    	}
   
    	  
    	  //For date of birth
    	if(mPlusClient.getCurrentPerson().hasBirthday())
        gdOBirth = mPlusClient.getCurrentPerson().getBirthday();
    	else
    	{
    		gdOBirth = ""; 	 
    	}
    	
    	//For first name
    	if(!(mPlusClient.getCurrentPerson().getName().getGivenName().isEmpty()))
          gfirst = mPlusClient.getCurrentPerson().getName().getGivenName();
    	
    	if(!(mPlusClient.getCurrentPerson().getName().getFamilyName().isEmpty()))
          glast = mPlusClient.getCurrentPerson().getName().getFamilyName();
    	
    	// Gender code 0 maps to male and 1 to female; every other value maps to other.
    	if(mPlusClient.getCurrentPerson().getGender() == 0)
    	  ggender = "male";
    	else if(mPlusClient.getCurrentPerson().getGender() == 1)
    	  ggender = "female";
    	else
        	  ggender = "other";
    	
    	
    			
    	 
		// The e-mail check runs only once both the e-mail and the Google id are known;
		// validateLinearLayout(3) has no checks, so it returns true.
		if (gemail != null && googleId != null) {
			if(validateLinearLayout(3))
			verifyemailgoogle();

		}
		
		   // The dialog is dismissed whether or not the check was started.
		   mConnectionProgressDialog.dismiss();
	}

	@Override
	public void onDisconnected() {
		
	}

	    /**
	     * Only the Google+ image is registered with this listener. control is set to 2 before the
	     * id is checked, so any tap here sends step 2 down the Google path. A client that is not
	     * connected either connects and shows the dialog or, if a failure is stored, starts its
	     * resolution; if that cannot be sent, it clears the failure and connects again.
	     */
	    @Override
	    public void onClick(View view) {
	    	control = 2;
	        if (view.getId() == R.id.sign_in_button && !mPlusClient.isConnected()) {
	            if (mConnectionResult == null) {
	                mPlusClient.connect();
	                mConnectionProgressDialog.show();
	            } else {
	                try {
	                    mConnectionResult.startResolutionForResult(this, REQUEST_CODE_RESOLVE_ERR);
	                } catch (IntentSender.SendIntentException e) {
	                    // Try connecting again.
	                    mConnectionResult = null;
	                    mPlusClient.connect();
	                }
	            }
	        }
	    }
	    
    /*
     * Reads the e-mail and first name from the input fields
     */
	
	   public void UserValues()
	    {
		   // Copies the e-mail and the first name from the step-1 fields, but only when they are
		   // non-empty; otherwise the old values are kept.
		   if(!edtEmail.getText().toString().isEmpty())
	 			email = edtEmail.getText().toString();
	 		
	 		if(!edtName.getText().toString().isEmpty())
	 			firstname = edtName.getText().toString();	 			
	    }
	    
	    
	}
