/*
 * Runs sign-in and device registration through six stacked step panels (llStep1 to llStep6), and
 * showLinearLayout shows at most one of them at a time. Email/password sign-in, password recovery
 * and the Google+ path each start a new Thread that posts form fields to the API URL held in
 * resources. The first character of each reply is a status, and the text from index 2 on holds
 * newline-separated data, which is saved to the "smarttrainer" shared preferences and to the local
 * SQLite user and sport tables. The sports array is loaded from the sport table in onCreate and
 * read and changed by the spinner listener, the checkbox dialog, commitSports and registeruser.
 * The Google+ path runs onClick, then connect, onConnected and verifysport, and then either
 * showgooglesignin or step 5, whose continue button calls registeruser.
 */
package smart.trainer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient.ConnectionCallbacks;
import com.google.android.gms.common.GooglePlayServicesClient.OnConnectionFailedListener;
import com.google.android.gms.plus.PlusClient;

import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class ActivitySignIn extends ActivityParent implements OnClickListener,
		ConnectionCallbacks, OnConnectionFailedListener {
	/**
	 * The step panels are switched only through showLinearLayout. llErrors5 and lblErrors5 are
	 * bound to the llErrors2 and lblErrors2 view ids in onCreate, so these field names differ from
	 * the layout ids.
	 */
	LinearLayout llStep1, llStep2, llStep3, llStep4, llStep5, llStep6,
			llErrors1, llErrors5, llErrors3, llErrors6;
	ScrollView svSignIn;
	EditText edtEmail, edtPassword, edtSportsclub;
	CheckBox cbStaySignedIn;
	ImageView imgSignIn, imgRegister, imgInfo, imgBack2, imgContinue,
			imgContinue2, imgContinue4, imgLogo2;
	TextView lblForgotPassword, lblLink,lblError6,lblErrors1,lblErrors5,lblErrors3;
	Spinner sSport;
	Button btnSports,btnRequest;
	/**
	 * One row per sport-table row, ordered by sportid. Column 0 is the name and column 1 a status
	 * string: "0" is not chosen, "1" is checked in the Other Sports dialog, and "2" is the sport
	 * picked in the sSport spinner. Spinner position p maps to sports[p - 1], because position 0
	 * is a placeholder.
	 */
	String[][] sports;
	int sportPosition = 0;
	/**
	 * The user id saved in preferences when onCreate runs. When it is empty, the screen shows
	 * device-registration wording, and a successful sign-in goes to step 4 instead of straight to
	 * sync.
	 */
	String userid;
	Context context;
	String loggeduserid;
	/**
	 * Static, so every instance of this activity shares one client and one stored failure. A null
	 * mConnectionResult makes the Google button connect directly, and a non-null one makes it
	 * launch that result's resolution instead.
	 */
	static PlusClient mPlusClient;
	static ConnectionResult mConnectionResult = null;
	ImageView imgGooglePlusbtn;
	/**
	 * Shown when the Google button starts a connection. It is dismissed in onConnected, or in
	 * onConnectionFailed when the failure has no resolution. onConnectionFailed only tries a
	 * resolution while this dialog is showing.
	 */
	static ProgressDialog mConnectionProgressDialog;
	/**
	 * Counts back presses. It is never reset, so after the first warning toast any later back
	 * press closes the activity.
	 */
	int rc = 0;
	/**
	 * Request code that onActivityResult matches to reconnect after a Google resolution activity
	 * returns.
	 */
	private static final int REQUEST_CODE_RESOLVE_ERR = 9000;
	/**
	 * Profile values filled in onConnected and posted by showgooglesignin and registeruser. Only
	 * last starts as "", so first stays null when the account has an empty given name.
	 */
	private String email, first, googleId, last = "", gender, dOBirth;
	TelephonyManager telephonymanager;

	/**
	 * Binds the views, wires the listeners, builds the Google+ client and loads the sport names
	 * into sports, with every status set to "0". It then measures the screen and picks the
	 * starting state: a saved stay flag sends the user to sync from a background thread, and a
	 * missing userid switches the screen to registration wording. It ends by showing step 1.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_in);
		svSignIn = (ScrollView) findViewById(R.id.svSignIn);
		sSport = (Spinner) findViewById(R.id.sSport);
		llStep1 = (LinearLayout) findViewById(R.id.llStep1);
		llStep2 = (LinearLayout) findViewById(R.id.llStep2);
		llStep3 = (LinearLayout) findViewById(R.id.llStep3);
		llStep4 = (LinearLayout) findViewById(R.id.llStep4);
		llStep5 = (LinearLayout) findViewById(R.id.llStep5);
		llStep6 = (LinearLayout) findViewById(R.id.llStep6);
		llErrors1 = (LinearLayout) findViewById(R.id.llErrors1);
		llErrors5 = (LinearLayout) findViewById(R.id.llErrors2);
		llErrors3 = (LinearLayout) findViewById(R.id.llErrors3);
		llErrors6 = (LinearLayout) findViewById(R.id.llErrors6);
		edtEmail = (EditText) findViewById(R.id.edtEmail);
		edtPassword = (EditText) findViewById(R.id.edtPassword);
		edtSportsclub = (EditText) findViewById(R.id.edtSportsclub);
		cbStaySignedIn = (CheckBox) findViewById(R.id.cbStaySignedIn);
		imgSignIn = (ImageView) findViewById(R.id.imgSignIn);
		imgRegister = (ImageView) findViewById(R.id.imgRegister);
		imgInfo = (ImageView) findViewById(R.id.imgInfo);
		imgBack2 = (ImageView) findViewById(R.id.imgBack2);
		imgLogo2 = (ImageView) findViewById(R.id.imgLogo2);

		imgContinue = (ImageView) findViewById(R.id.imgContinue);
		imgContinue2 = (ImageView) findViewById(R.id.imgContinue2);
		imgContinue4 = (ImageView) findViewById(R.id.imgContinue4);
		lblLink = (TextView) findViewById(R.id.txtLink_Reg_link);
		lblError6 = (TextView) findViewById(R.id.lblErrors6);
		btnSports = (Button) findViewById(R.id.btnSports);
		lblForgotPassword = (TextView) findViewById(R.id.lblForgotPassword);
		lblErrors1 = (TextView) findViewById(R.id.lblErrors1);
		lblErrors5 = (TextView) findViewById(R.id.lblErrors2);
		lblErrors3= (TextView) findViewById(R.id.lblErrors3);
		
		// Tapping the popup panel is the only thing here that hides it, because showLinearLayout
		// never touches llErrors6.
		llErrors6.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				llErrors6.setVisibility(View.GONE);
				
			}
		});

		edtSportsclub.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			// Bold while the field is empty, so the hint text shows bold, and normal once text is
			// typed. Showing step 5 applies the same rule again.
			@Override
			public void afterTextChanged(Editable s) {

				edtSportsclub.setTypeface(null,
						edtSportsclub.getText().toString().equals("")
								? Typeface.BOLD
								: Typeface.NORMAL);
			}
		});
		btnSports.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showSports();
			}
		});
		lblForgotPassword.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Password recovery checks only the email format (validatepassword is false),
				// because no password is needed for it.
				if (validateLinearLayout(1, false))
					forgotPassword(false);
			}
		});
		imgSignIn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sign-in needs a well-formed email and a non-empty password. On failure the
				// errors show both on step 1 and in the popup.
				if (validateLinearLayout(1, true))
					signIn();
			}
		});
		imgRegister.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showRegistration();
			}
		});
		imgBack2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showLinearLayout(1, null);
			}
		});
		imgContinue.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showSync();
			}
		});
		imgContinue4.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showSync();
			}
		});
		imgContinue2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Registration goes on only when the spinner is past its placeholder at position
				// 0.
				if (validateLinearLayout(2, true)) {
					Log.d("main sport continue button", "Clicked");
					registeruser();
				}
			}
		});
		sSport.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapter, View view,
					int position, long id) {
				// Position 0 is the placeholder, so sports is left unchanged. Otherwise any
				// earlier main sport ("2") is demoted to "1" and kept as an other sport, the new
				// one is set to "2", and the button label is rebuilt from the "1" entries.
				// Example: A, B, C with statuses 0, 1, 2, and the user picks position 1 (A). C
				// becomes 1 and A becomes 2, so the label reads "B, C".
				if (position != 0) {
					int i, sportslength = sports.length;
					for (i = 0; i < sportslength; i++)
						if (sports[i][1].equals("2"))
							sports[i][1] = "1";
					// The offset of one assumes that the spinner entries after the placeholder
					// follow the same order as sports.
					sports[position - 1][1] = "2";
					String sportlist = "";
					for (i = 0; i < sportslength; i++)
						sportlist = new StringBuilder(String.valueOf(sportlist))
								.append(sports[i][1].equals("1")
										? sportlist.equals("") ? sports[i][0]
												: ", " + sports[i][0]
										: "").toString();
					// With no other sports chosen, the button falls back to its default caption.
					btnSports.setText(sportlist.equals("") ? "Other Sports"
							: sportlist);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		context = this;
		// This activity is both the connection-callbacks object and the failure listener, so
		// onConnected and onConnectionFailed below receive this client's results.
		mPlusClient = new PlusClient.Builder(this, this, this).setActions(
				"http://schemas.google.com/AddActivity",
				"http://schemas.google.com/BuyActivity").build();
		mConnectionProgressDialog = new ProgressDialog(this);
		mConnectionProgressDialog
				.setMessage("seaching for your google plus information on your device...");

		imgGooglePlusbtn = (ImageView) findViewById(R.id.sign_in_button);
		imgGooglePlusbtn.setOnClickListener(this);
		// Supplies the androidID field sent with almost every request below (password recovery
		// does not send it).
		telephonymanager = (TelephonyManager) getBaseContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
		DatabaseOpenHelper readerhelper = null;
		SQLiteDatabase reader = null;
		Cursor cursor = null;
		// Ordered by sportid, so sports[i] follows sportid order. registeruser writes row i back
		// as sportid i + 1.
		try {
			readerhelper = new DatabaseOpenHelper(context);
			reader = readerhelper.getReadableDatabase();
			cursor = reader.query("sport", new String[] { "sportname" }, null,
					null, null, null, "sportid");
			sports = new String[cursor.getCount()][2];
			for (int i = 0; i < cursor.getCount(); i++) {
				// The first pass uses moveToFirst and later passes use moveToNext. A row whose
				// move fails keeps null entries. Any exception while loading is caught, leaving
				// sports as far as it got.
				if (i == 0 ? cursor.moveToFirst() : cursor.moveToNext()) {
					sports[i][0] = cursor.getString(0);
					sports[i][1] = "0";
				}
			}
		} catch (Exception e) {
		} finally {
			cursor.close();
			reader.close();
			readerhelper.close();
		}
		// Must run before any sign-in, because half of shortest is sent as the image width in
		// getuserinfo.
		getDimensions();
		SharedPreferences sharedpreferences = getSharedPreferences("smarttrainer",
				Context.MODE_PRIVATE);
		// When a stay flag was saved, the thread opens ActivitySync without any sign-in request,
		// skipping the steps entirely.
		final boolean stay = sharedpreferences.getBoolean("stay", false);
		final String mail = sharedpreferences.getString("email", "");
		if (stay)
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (mail != "") { 
						Log.d("______AUTOMATIC__SIGNIN____", mail);
						showSync();
					}
				}
			}).start();
		userid = sharedpreferences.getString("userid", "");
		// No stored userid: the screen becomes device registration, with its title, info icon,
		// link, register button image, and the stay-signed-in box hidden.
		if (userid.equals("")) {
			Typeface type = Typeface.createFromAsset(getAssets(),"Roboto_Bold.ttf"); 
			getActionBar().setTitle("DEVICE REGISTRATION");
			imgInfo.setVisibility(View.VISIBLE);
			lblLink.setVisibility(View.VISIBLE);
			lblLink.setTypeface(type);
			imgSignIn.setImageResource(R.drawable.register_device_btn);
			cbStaySignedIn.setVisibility(View.GONE);
		} 
		// Posted through runOnUiThread, so step 1 appears after onCreate returns.
		showLinearLayout(1, null);
	}

	@Override
	public void onBackPressed() {
		// The first press only warns and counts, and a later press finishes the activity.
		if (rc > 0)
			finish();
		else {
			Toast.makeText(getApplicationContext(),
					"Press back again to Close SmartTrainer.", Toast.LENGTH_SHORT)
					.show();
			rc++;
		}
	}
	int shortest;
	/**
	 * Stores the shorter side of the default display in pixels. Example: a 720x1280 display gives
	 * 720, and the requests then send "360.0" as the width, because shortest * 0.50 is a double.
	 */
	private void getDimensions()
	{
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
	
		Rect rect = new Rect();
		
		wm.getDefaultDisplay().getRectSize(rect);
		
		int width = rect.width();
		
		int height = rect.height();
		
		if (width < height)
			shortest = width;
		else
			shortest = height;
	}

	/**
	 * Collects one line per failed check. On page 1 it shows the text, minus its final newline, in
	 * the step-1 error panel. On both pages it then shows the full text in the popup. It returns
	 * true only when no check added a message. Example: a bad email and an empty password give two
	 * lines, and the function returns false.
	 */
	private boolean validateLinearLayout(int page, boolean validatepassword) {
		String message = "";
		int scrollposition = 0;
		switch (page) {
		case 1:
			if (!Patterns.EMAIL_ADDRESS.matcher(edtEmail.getText().toString())
					.matches())
				message = new StringBuilder(String.valueOf(message))
						.append("Please enter a valid e-mail address.\n")
						.toString();
			if (validatepassword && edtPassword.getText().toString().equals(""))
				message = new StringBuilder(String.valueOf(message))
						.append("Please enter your password.\n").toString();
			if (!message.equals(""))
				showLinearLayout(1, message.substring(0, message.length() - 1));
			break;
		case 2:
			if (sSport.getSelectedItemPosition() == 0 && message.equals("")) {
				message = "Please select your main sport.";
				// The popup is padded down to the spinner's top plus 100 pixels, so it appears
				// near the field that failed.
				scrollposition = sSport.getTop();
			}
			break;
		default:
			break;
		}
		if (!message.equals(""))
			showPopup(message,scrollposition);
		return message != "" ? false : true;
	}

	/**
	 * Builds a dialog with one checkbox per sport, tagged with its name so commitSports can find
	 * it again. A box is checked unless its status is "0". The main sport's box is disabled, so it
	 * stays checked and cannot be unticked here.
	 */
	private void showSports() {
		final ScrollView svSports = new ScrollView(context);
		final LinearLayout llSports = new LinearLayout(context);
		llSports.setOrientation(LinearLayout.VERTICAL);
		for (int i = 0; i < sports.length; i++) {
			CheckBox checkbox = new CheckBox(context);
			checkbox.setText(sports[i][0]);
			checkbox.setTag(sports[i][0]);
			checkbox.setChecked(sports[i][1] != "0");
			if (sports[i][1] == "2")
				checkbox.setEnabled(false);
			llSports.addView(checkbox);
		}
		svSports.addView(llSports);
		AlertDialog.Builder helpBuilder = new AlertDialog.Builder(this);
		helpBuilder.setTitle("Other Sports");
		helpBuilder
				.setMessage("Please check other sports that you are interested in.");
		helpBuilder.setView(svSports);
		// Only Done writes the boxes back. Closing the dialog any other way leaves sports
		// unchanged.
		helpBuilder.setPositiveButton("Done",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						commitSports(llSports); 
					}
				});
		AlertDialog helpDialog = helpBuilder.create();
		helpDialog.show();
	}

	/**
	 * Called from worker threads, so the work is posted to the UI thread. Each call hides all six
	 * steps and three of the error panels before showing the requested step. Steps 1 and 2 put a
	 * non-empty message in llErrors1, step 3 uses llErrors3, and step 5 uses llErrors5. Steps 4
	 * and 6 ignore the message, and any other number leaves every step hidden.
	 */
	private void showLinearLayout(final int layout, final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				llStep1.setVisibility(View.GONE);
				llStep2.setVisibility(View.GONE);
				llStep3.setVisibility(View.GONE);
				llStep4.setVisibility(View.GONE);
				llStep5.setVisibility(View.GONE);
				llStep6.setVisibility(View.GONE);
				llErrors1.setVisibility(View.GONE);
				llErrors5.setVisibility(View.GONE);
				llErrors3.setVisibility(View.GONE);
				switch (layout) {
				case 1:
					llStep1.setVisibility(View.VISIBLE);
					try {
						if (message != null && !message.equals("")) {
							llErrors1.setVisibility(View.VISIBLE);
							lblErrors1.setText(message);
						}
					} catch (Exception e) {
						Log.d("***llStep1_Exeption**",e.toString());
						Log.d("***Caused_by**",e.getCause().toString());

					}
					break;
				// Shown at the start of sign-in, Google sign-in and password recovery, while their
				// requests run.
				case 2:
					try {
						llStep2.setVisibility(View.VISIBLE);
						if (message != null && !message.equals("")) {
							llErrors1.setVisibility(View.VISIBLE);
							lblErrors1.setText(message);
						}
					} catch (Exception e) {
						Log.d("***llStep2_Exeption**",e.toString());
						Log.d("***Caused_by**",e.getCause().toString());

					}
					break;
				case 3:
					llStep3.setVisibility(View.VISIBLE);
					if (message != null && !message.equals("")) {
						llErrors3.setVisibility(View.VISIBLE);
						lblErrors3.setText(message);
					}
					break;
				case 4:
					try {
						llStep4.setVisibility(View.VISIBLE);
					} catch (Exception e) {
						Log.d("***llStep4_Exeption**",e.toString());
						Log.d("***Caused_by**",e.getCause().toString());

					}
					break;
				case 5:
					try {
						llStep5.setVisibility(View.VISIBLE);
						Log.d("***llStep5**","visible");
						edtSportsclub.setHintTextColor(0xff888888);
						Log.d("***llStep5**","color set");
						edtSportsclub.setTypeface(null,
								edtSportsclub.getText().toString().equals("")
										? Typeface.BOLD
										: Typeface.NORMAL);
						Log.d("***llStep5**","Typeface set");
						Log.d("***llStep5**",""+message);

						// For step 5, null and "" differ: a null message shows neither the error
						// nor the logo, and "" shows imgLogo2.
						if (message != null) { 
							if (!message.equals("")) {
								lblErrors5.setText(message);
								Log.d("***llStep5_Exeption**","message set");
								llErrors5.setVisibility(View.VISIBLE);
								Log.d("***llStep5**","llerrors visible");
							} else {
								imgLogo2.setVisibility(View.VISIBLE);
								Log.d("***llStep5**","img logo 2 visible");
							}
						}
						
					} catch (Exception e) {
						Log.d("***llStep5_Exeption**",e.toString());
						Log.d("***Caused_by**",e.getCause().toString());

					}
					break;
				case 6:
					try {
						llStep6.setVisibility(View.VISIBLE);
					} catch (Exception e) {
						Log.d("***llStep6_Exeption**",e.toString());
						Log.d("***Caused_by**",e.getCause().toString());

					}
					break;
				default:
					break;
				}
			}
		});
	}

	/**
	 * Finishes this activity after starting sync, so back from sync does not return here.
	 */
	private void showSync() {
		Intent intent = new Intent(context, ActivitySync.class);
		startActivity(intent);
		finish();
	}

	private void showRegistration() {
		Intent intent = new Intent(context, ActivityRegistration.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Hides the keyboard, then runs two requests on a new thread. signin returns the user id as
	 * the first line after index 2, and getuserinfo returns the profile lines. Example: a reply of
	 * "1" + separator + "42" + newline + ... gives user id "42", because index 1 is skipped.
	 */
	private void signIn() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(edtEmail.getWindowToken(), 0);
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				showLinearLayout(2, null);
				try {
					HttpClient httpclient = new DefaultHttpClient();
					HttpPost httppost = new HttpPost(getResources().getString(
							R.string.app_androidapi));
					ArrayList<NameValuePair> namevaluepairs = new ArrayList<NameValuePair>();
					namevaluepairs.add(new BasicNameValuePair("action",
							"signin"));
					namevaluepairs.add(new BasicNameValuePair("email",
							edtEmail.getText().toString()));
					Log.i("---email---N", edtEmail.getText().toString());
					namevaluepairs.add(new BasicNameValuePair("password",
							edtPassword.getText().toString()));
					namevaluepairs.add(new BasicNameValuePair("isAndroid","1"));
					namevaluepairs.add(new BasicNameValuePair("androidID",telephonymanager.getDeviceId()));
					namevaluepairs.add(new BasicNameValuePair("realAndroidID",
							Secure.getString(getContentResolver(),
									Secure.ANDROID_ID)));
					 
					UrlEncodedFormEntity urlencodedformentity = new UrlEncodedFormEntity(
							namevaluepairs);
					httppost.setEntity(urlencodedformentity);
					HttpResponse httpresponse = httpclient.execute(httppost);
					String response = EntityUtils
							.toString(httpresponse.getEntity());

					// Any status other than "1" puts the rest of the reply on step 1 as the error.
					if (response.substring(0, 1).equals("1")) {
						// GOOD
						ArrayList<NameValuePair> namevaluepairs1 = new ArrayList<NameValuePair>();
						namevaluepairs1.add(new BasicNameValuePair("action",
								"getuserinfo"));
						namevaluepairs1.add(new BasicNameValuePair("userid",
								response.substring(2).split("\n")[0]));
						// Asks for an image half as wide as the screen's shortest side.
						namevaluepairs1.add(new BasicNameValuePair("width",String.valueOf(shortest*0.50)));
						urlencodedformentity = new UrlEncodedFormEntity(
								namevaluepairs1);
						httppost.setEntity(urlencodedformentity);
						httpresponse = httpclient.execute(httppost);
						response = EntityUtils
								.toString(httpresponse.getEntity());
						if (response.substring(0, 1).equals("1")) {
							// Profile lines by index: 0 user id, 1 email, 2 first name, 3 last
							// name, 4 main sport id, 5 other sport ids joined by ", ", and 6 the
							// encoded image.
							String[] data = response.substring(2).split("\n");
							Editor editor = getSharedPreferences(
									"smarttrainer", MODE_PRIVATE).edit();
							editor.putString("userid", data[0]);
							editor.putString("email", data[1]);
							// The stay flag comes from the checkbox. The next onCreate reads it to
							// skip sign-in.
							editor.putBoolean("stay", cbStaySignedIn
									.isChecked());
							editor.putString("sportid", data[4]);
							editor.commit();
							DatabaseOpenHelper writerhelper = new DatabaseOpenHelper(
									context);
							DatabaseOpenHelper updaterhelper = new DatabaseOpenHelper(
									context);
							DatabaseOpenHelper deleterhelper = new DatabaseOpenHelper(
									context);
							SQLiteDatabase writer = writerhelper
									.getWritableDatabase();
							SQLiteDatabase updater = updaterhelper
									.getWritableDatabase();
							SQLiteDatabase deleter = deleterhelper
									.getWritableDatabase();

							// Clears the user table first, so it holds only the user who just
							// signed in.
							deleter.delete("user", null, null);
							ContentValues contentvalues = new ContentValues();
							contentvalues.put("userid", data[0]);
							contentvalues.put("useremail", data[1]);
							contentvalues.put("userfirstname", data[2]);
							contentvalues.put("userlastname", data[3]);
							

 
							// Drops a fixed 22-character prefix, and Base64-decodes the rest into
							// the userimage blob.
							String encodedString = data[6].substring(22);

							byte[] decodedString = Base64.decode(encodedString, Base64.DEFAULT);

							contentvalues.put("userimage", decodedString);
							writer.insert("user", null, contentvalues);
							contentvalues = new ContentValues();
							// Resets every sport to 0, marks the listed ones 1, then marks the
							// main sport 2. The main sport is written last, so it ends as 2 even
							// if the other-sports list also names it.
							contentvalues.put("statusid", 0);
							updater.update("sport", contentvalues, null, null);
							String[] sports = data[5].split(", ");
							for (int i = 0; i < sports.length; i++) { 
								contentvalues = new ContentValues();
								contentvalues.put("statusid", 1);
								updater.update("sport", contentvalues,
										"sportid=?",
										new String[] { sports[i] });
							}
							contentvalues = new ContentValues();
							contentvalues.put("statusid", 2);
							updater.update("sport", contentvalues,
									"sportid=?", new String[] { data[4] });
							writer.close();
							writerhelper.close();
							updater.close();
							updaterhelper.close();
							deleter.close();
							deleterhelper.close();
							// An unregistered device, as read in onCreate, stops at step 4, whose
							// continue button opens sync. A registered one goes straight to sync.
							if (userid.equals("")){ 
								showLinearLayout(4, null);
							}

							else
								showSync();
						} else
							showLinearLayout(1, response.substring(2));
					} else
						showLinearLayout(1, response.substring(2));
					if (urlencodedformentity != null)
						urlencodedformentity.consumeContent();
				} catch (Exception e) {
					showLinearLayout(1,
							"There was an error connecting to the server.");
				}
			}
		});

		t.start();
	}

	/**
	 * Works like signIn but posts the Google profile gathered in onConnected under action "google"
	 * instead of a password, then runs the same getuserinfo and storage steps. The stay flag again
	 * comes from the checkbox.
	 */
	private void showgooglesignin() {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				showLinearLayout(2, null);
				try {
					HttpClient httpclient = new DefaultHttpClient();
					HttpPost httppost = new HttpPost(getResources().getString(
							R.string.app_androidapi));
					ArrayList<NameValuePair> namevaluepairs = new ArrayList<NameValuePair>();
					namevaluepairs.add(new BasicNameValuePair("action",
							"google"));
					namevaluepairs.add(new BasicNameValuePair("email", email));
					namevaluepairs
							.add(new BasicNameValuePair("googleid", googleId));

					namevaluepairs.add(new BasicNameValuePair("firstname",
							first));
					namevaluepairs
							.add(new BasicNameValuePair("lastname", last));
					namevaluepairs
							.add(new BasicNameValuePair("dob", dOBirth));
					namevaluepairs.add(new BasicNameValuePair("gender", gender));
					namevaluepairs.add(new BasicNameValuePair("isAndroid","1"));
					namevaluepairs.add(new BasicNameValuePair("isGoogle","1"));
					namevaluepairs.add(new BasicNameValuePair("androidID",
							telephonymanager.getDeviceId()));
					namevaluepairs.add(new BasicNameValuePair("realAndroidID",
							Secure.getString(getContentResolver(),
									Secure.ANDROID_ID)));
					UrlEncodedFormEntity urlencodedformentity = new UrlEncodedFormEntity(
							namevaluepairs);
					httppost.setEntity(urlencodedformentity);
					HttpResponse httpresponse = httpclient.execute(httppost);
					String response = EntityUtils
							.toString(httpresponse.getEntity());

					if (response.substring(0, 1).equals("1")) {
						// GOOD
						ArrayList<NameValuePair> namevaluepairs1 = new ArrayList<NameValuePair>();
						namevaluepairs1.add(new BasicNameValuePair("action",
								"getuserinfo"));
						namevaluepairs1.add(new BasicNameValuePair("userid",
								response.substring(2).split("\n")[0]));
						namevaluepairs1.add(new BasicNameValuePair("width",String.valueOf(shortest*0.50)));
						urlencodedformentity = new UrlEncodedFormEntity(
								namevaluepairs1);
						httppost.setEntity(urlencodedformentity);
						httpresponse = httpclient.execute(httppost);
						response = EntityUtils
								.toString(httpresponse.getEntity());
						if (response.substring(0, 1).equals("1")) {
							String[] data = response.substring(2).split("\n");
							Editor editor = getSharedPreferences(
									"smarttrainer", MODE_PRIVATE).edit();
							editor.putString("userid", data[0]);
							editor.putString("email", data[1]);
							editor.putBoolean("stay", cbStaySignedIn
									.isChecked());
							editor.putString("sportid", data[4]);
							editor.commit();
							DatabaseOpenHelper writerhelper = new DatabaseOpenHelper(
									context);
							DatabaseOpenHelper updaterhelper = new DatabaseOpenHelper(
									context);
							DatabaseOpenHelper deleterhelper = new DatabaseOpenHelper(
									context);
							SQLiteDatabase writer = writerhelper
									.getWritableDatabase();
							SQLiteDatabase updater = updaterhelper
									.getWritableDatabase();
							SQLiteDatabase deleter = deleterhelper
									.getWritableDatabase();

							deleter.delete("user", null, null);
							ContentValues contentvalues = new ContentValues();
							contentvalues.put("userid", data[0]);
							contentvalues.put("useremail", data[1]);
							contentvalues.put("userfirstname", data[2]);
							contentvalues.put("userlastname", data[3]);
							

							

							
							String encodedString = data[6].substring(22);

							byte[] decodedString = Base64.decode(encodedString, Base64.DEFAULT);

							contentvalues.put("userimage", decodedString);
							writer.insert("user", null, contentvalues);
							contentvalues = new ContentValues();
							contentvalues.put("statusid", 0);
							updater.update("sport", contentvalues, null, null);
							String[] sports = data[5].split(", ");
							for (int i = 0; i < sports.length; i++) { 
								contentvalues = new ContentValues();
								contentvalues.put("statusid", 1);
								updater.update("sport", contentvalues,
										"sportid=?",
										new String[] { sports[i] });
							}
							contentvalues = new ContentValues();
							contentvalues.put("statusid", 2);
							updater.update("sport", contentvalues,
									"sportid=?", new String[] { data[4] });
							writer.close();
							writerhelper.close();
							updater.close();
							updaterhelper.close();
							deleter.close();
							deleterhelper.close();
							if (userid.equals(""))
							{
								 try{
							   	showLinearLayout(4, null);
							} 
							    catch (Exception e) {
									Log.d("****Show layout 4 Exception****",e.toString());
								}
							}
							else
								showSync();
						} else
							showLinearLayout(1, response.substring(2));
					} else
						showLinearLayout(1, response.substring(2));
					if (urlencodedformentity != null)
						urlencodedformentity.consumeContent();
				} catch (Exception e) {
					Log.d("****Exception****",e.toString());
					showLinearLayout(1,
							"There was an error connecting to the server.");
				}
			}
		});

		t.start();
	}

	/**
	 * Posts the entered email with action "forgotpassword2". With confirm false, status "1" puts
	 * the reply text on step 1, and any other status shows it on step 3. With confirm true the
	 * reply is ignored and step 2 stays on screen.
	 */
	private void forgotPassword(final boolean confirm) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				showLinearLayout(2, null);
				try {
					HttpClient httpclient = new DefaultHttpClient();
					HttpPost httppost = new HttpPost(getResources().getString(
							R.string.app_androidapi));
					ArrayList<NameValuePair> namevaluepairs = new ArrayList<NameValuePair>();
					namevaluepairs.add(new BasicNameValuePair("action",
							"forgotpassword2"));
					namevaluepairs.add(new BasicNameValuePair("email",
							edtEmail.getText().toString()));
					UrlEncodedFormEntity urlencodedformentity = new UrlEncodedFormEntity(
							namevaluepairs);
					httppost.setEntity(urlencodedformentity);
					HttpResponse httpresponse = httpclient.execute(httppost);
					String response = EntityUtils
							.toString(httpresponse.getEntity());
					if (!confirm) {
						if (response.substring(0, 1).equals("1"))
							showLinearLayout(1, response.substring(2));
						else
							showLinearLayout(3, response.substring(2));
					}
					if (urlencodedformentity != null)
						urlencodedformentity.consumeContent();
				} catch (Exception e) {
					showLinearLayout(1,
							"There was an error connecting to the server.");
				}
			}
		});

		t.start();
	}

	// --Google Plus Methods

	protected void onActivityResult(int requestCode, int responseCode,
			Intent intent) {
		super.onActivityResult(requestCode, responseCode, intent);
		// After a successful resolution the stored failure is cleared and the client reconnects.
		// Any other result keeps mConnectionResult, so the next button tap retries its resolution.
		if (requestCode == REQUEST_CODE_RESOLVE_ERR
				&& responseCode == RESULT_OK) {
			mConnectionResult = null;
			mPlusClient.connect();
		}
	}

	/**
	 * Disconnects the shared client. It reconnects only through the Google button or
	 * onActivityResult.
	 */
	protected void onStop() {
		super.onStop();
		mPlusClient.disconnect();
	}

	/**
	 * Tries a resolution only while the progress dialog is showing, that is, after the user
	 * started a connection. If that launch fails, it connects again. A failure with no resolution
	 * just dismisses the dialog. Either way the result is kept for the next button tap.
	 */
	public void onConnectionFailed(ConnectionResult result) {
		if (mConnectionProgressDialog.isShowing()) {
			if (result.hasResolution()) {
				try {
					result.startResolutionForResult(this,
							REQUEST_CODE_RESOLVE_ERR);
				} catch (SendIntentException e) {
					mPlusClient.connect();
				}
			} else {
				mConnectionProgressDialog.dismiss();
			}
		}
		mConnectionResult = result;

	}

	/**
	 * Copies the Google+ id, account name, birthday, names and gender into fields. Gender code 0
	 * becomes "male", 1 becomes "female", and any other value "other". Registration checks
	 * continue only when both email and googleId were obtained.
	 */
	public void onConnected(Bundle connectionHint) {

		if (mPlusClient.getCurrentPerson().getId() != null)
			googleId = mPlusClient.getCurrentPerson().getId();
		// An exception while reading the account name is logged, and email keeps its earlier
		// value.
		try {
			if (!mPlusClient.getAccountName().isEmpty())
				email = mPlusClient.getAccountName().toString();
		} catch (Exception e) {
		 
			Log.i("******EMAIL_ERROR*****", e.getMessage().toString());
		}
		if (mPlusClient.getCurrentPerson().hasBirthday())
			dOBirth = mPlusClient.getCurrentPerson().getBirthday();
		else
			dOBirth = "";
		// An empty given or family name leaves the earlier value in place.
		if (!mPlusClient.getCurrentPerson().getName().getGivenName().isEmpty())
			first = mPlusClient.getCurrentPerson().getName().getGivenName();
		if (!mPlusClient.getCurrentPerson().getName().getFamilyName().isEmpty())
			last = mPlusClient.getCurrentPerson().getName().getFamilyName();
		if (mPlusClient.getCurrentPerson().getGender() == 0)
			gender = "male";
		else if (mPlusClient.getCurrentPerson().getGender() == 1)
			gender = "female";
		else
			gender = "other";
		if (email != null && googleId != null) 
			verifysport();
		
		mConnectionProgressDialog.dismiss();
	}

	public void onDisconnected() {

	}

	public void onClick(View v) {
		// Handles only the Google button, and does nothing while the client is already connected.
		if (v.getId() == R.id.sign_in_button) {
			if (!mPlusClient.isConnected()) {
				if (mConnectionResult == null) {
					mPlusClient.connect();
					mConnectionProgressDialog.show();
				} else {
					try {
						mConnectionResult.startResolutionForResult(this,
								REQUEST_CODE_RESOLVE_ERR);
					} catch (SendIntentException e) {  
						mConnectionResult = null;
						mPlusClient.connect();
					}
				}
			}
		}
	}

	/**
	 * Shows step 3 while it asks the server about the Google email. Reply "0" opens step 5 to pick
	 * a main sport, and "1" starts showgooglesignin on another thread. Anything else goes to step
	 * 1 with the reply text.
	 */
	private void verifysport() {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				showLinearLayout(3, null);
				try {
					HttpClient httpclient = new DefaultHttpClient();
					HttpPost httppost = new HttpPost(getResources().getString(
							R.string.app_androidapi));
					ArrayList<NameValuePair> namevaluepairs = new ArrayList<NameValuePair>();
					namevaluepairs.add(new BasicNameValuePair("action",
							"verifysport"));
					namevaluepairs.add(new BasicNameValuePair("email", email));
					namevaluepairs.add(new BasicNameValuePair("isAndroid","1"));
					namevaluepairs.add(new BasicNameValuePair("androidID",telephonymanager.getDeviceId()));
					namevaluepairs.add(new BasicNameValuePair("realAndroidID",
							Secure.getString(getContentResolver(),
									Secure.ANDROID_ID)));
					UrlEncodedFormEntity urlencodedformentity = new UrlEncodedFormEntity(
							namevaluepairs);
					httppost.setEntity(urlencodedformentity);
					HttpResponse httpresponse = httpclient.execute(httppost);
					String response = EntityUtils
							.toString(httpresponse.getEntity());
					if (response.substring(0, 1).equals("0"))
						showLinearLayout(5, null);
					else if (response.substring(0, 1).equals("1"))
						showgooglesignin();
					else {
						showLinearLayout(1, response.substring(2));
					}
					if (urlencodedformentity != null)
						urlencodedformentity.consumeContent();
				} catch (Exception e) {
					Log.i("**VerifySport__Exception**",e.toString());
					showLinearLayout(1,
							"There was an error connecting to the server.");
				}
			}
		});

		t.start();
	}

	/**
	 * Reads each checkbox back by its tag. Checked and enabled sets "1", checked but disabled (the
	 * main sport) sets "2", and unchecked sets "0". The label lists only the "1" entries. Example:
	 * A checked, B disabled, C unchecked gives 1, 2, 0 and the label "A". Tags are sport names, so
	 * two equal names would both read the first matching box.
	 */
	private void commitSports(LinearLayout llSports) {
		String sportlist = "";
		for (int i = 0; i < sports.length; i++) {
			CheckBox checkbox = (CheckBox) llSports.findViewWithTag(sports[i][0]);
			sports[i][1] = checkbox.isChecked() ? checkbox.isEnabled() ? "1"
					: "2" : "0";
			sportlist = new StringBuilder(String.valueOf(sportlist))
					.append(checkbox.isChecked() && checkbox.isEnabled() 
							? sportlist.equals("") ? sports[i][0]
									: ", " + sports[i][0]
							: "").toString();
		}
		btnSports.setText(sportlist.equals("") ? "Other Sports" : sportlist);
	}

	/**
	 * Resets the sports-club hint style, fills the popup text, pads it down by vertical + 100
	 * pixels and shows it. It stays visible until tapped.
	 */
	private void showPopup(String message, int vertical) {
		edtSportsclub.setHintTextColor(0xff888888);
		edtSportsclub.setTypeface(null, Typeface.BOLD);
		lblError6.setText(message);
		llErrors6.setPadding(0, vertical+100, 0, 0);
		llErrors6.setVisibility(View.VISIBLE);
		if(llErrors6.isShown())
		{
			Log.d("error is shown", "true");
		}
		
	}
	/**
	 * Posts the Google profile with action "google", a fixed security question "0", empty answer
	 * and province, and the spinner position as the main sport. Every sport whose status is not
	 * "0" is sent as a 1-based index, including the main sport. Example: statuses 1, 0, 2 give
	 * "1,3", with no spaces. It then runs getuserinfo and stores the result.
	 */
	private void registeruser()
	{
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpClient httpclient = new DefaultHttpClient();
					HttpPost httppost = new HttpPost(getResources().getString(
							R.string.app_androidapi));
					ArrayList<NameValuePair> namevaluepairs = new ArrayList<NameValuePair>();
					namevaluepairs.add(new BasicNameValuePair("action",
							"google"));
					namevaluepairs.add(new BasicNameValuePair("email", email));
					namevaluepairs.add(new BasicNameValuePair("firstname",
							first));
					namevaluepairs
							.add(new BasicNameValuePair("lastname", last));
					namevaluepairs.add(new BasicNameValuePair("dob",
							dOBirth));
					namevaluepairs.add(new BasicNameValuePair("gender",
							gender));

					namevaluepairs.add(new BasicNameValuePair("googleid",
							googleId));

					namevaluepairs.add(new BasicNameValuePair(
							"securityquestion", "0"));
					namevaluepairs.add(new BasicNameValuePair("securityanswer",
							""));
					namevaluepairs.add(new BasicNameValuePair("province", ""));
					namevaluepairs.add(new BasicNameValuePair("sport", String
							.valueOf(sSport.getSelectedItemPosition())));
					int i, sportslength = sports.length;
					String sportlist = "";
					for (i = 0; i < sportslength; i++)
						sportlist = new StringBuilder(String.valueOf(sportlist))
								.append(sports[i][1].equals("0") ? "" : 
									sportlist.equals("") ? String.valueOf(i + 1)
											: "," + String.valueOf(i + 1))
								.toString();
					namevaluepairs.add(new BasicNameValuePair("sports",
							sportlist));
					namevaluepairs.add(new BasicNameValuePair("isAndroid","1"));
					namevaluepairs.add(new BasicNameValuePair("androidID",telephonymanager.getDeviceId()));
					namevaluepairs.add(new BasicNameValuePair("realAndroidID",
							Secure.getString(getContentResolver(),
									Secure.ANDROID_ID)));
					UrlEncodedFormEntity urlencodedformentity = new UrlEncodedFormEntity(
							namevaluepairs);
					httppost.setEntity(urlencodedformentity);
					HttpResponse httpresponse = httpclient.execute(httppost);
					String response = EntityUtils
							.toString(httpresponse.getEntity());

					if (response.substring(0, 1).equals("1")) {
						// GOOD
						ArrayList<NameValuePair> namevaluepairs1 = new ArrayList<NameValuePair>();
						namevaluepairs1.add(new BasicNameValuePair("action",
								"getuserinfo"));
						namevaluepairs1.add(new BasicNameValuePair("userid",
								response.substring(2).split("\n")[0]));
						namevaluepairs1.add(new BasicNameValuePair("width",String.valueOf(shortest*0.50)));
						urlencodedformentity = new UrlEncodedFormEntity(
								namevaluepairs1);
						httppost.setEntity(urlencodedformentity);
						httpresponse = httpclient.execute(httppost);
						response = EntityUtils
								.toString(httpresponse.getEntity());
						if (response.substring(0, 1).equals("1")) {
							// Shows step 3 with the whole reply, status character included, before
							// the profile is stored.
							showLinearLayout(3, response);
							String[] data = response.substring(2).split("\n");
							Editor editor = getSharedPreferences(
									"smarttrainer", MODE_PRIVATE).edit();
							editor.putString("userid", data[0]);
							// Saves the Google account email rather than the reply's email line,
							// and forces the stay flag on.
							editor.putString("email", email);
							editor.putBoolean("stay", true); 
							// Upper-cased with Locale.US, so the stored name does not depend on
							// the device locale.
							editor.putString("sportname", sSport
									.getSelectedItem().toString().toUpperCase(Locale.US));
							editor.putString("sportid", String
									.valueOf(sSport.getSelectedItemPosition()));
							editor.commit();
							DatabaseOpenHelper	writerhelper = new DatabaseOpenHelper(
									context);
							DatabaseOpenHelper updaterhelper = new DatabaseOpenHelper(
									context);
							DatabaseOpenHelper	deleterhelper = new DatabaseOpenHelper(
									context);
							SQLiteDatabase	writer = writerhelper.getWritableDatabase();
							SQLiteDatabase updater = updaterhelper.getWritableDatabase();
							SQLiteDatabase deleter = deleterhelper.getWritableDatabase();
							deleter.delete("user", null, null);
							ContentValues values =  new ContentValues();
							values.put("userid", data[0]);
							values.put("useremail", data[1]);
							values.put("userfirstname", data[2]);
							values.put("userlastname", data[3]);
							
							String encodedString = data[6].substring(22);

							byte[] decodedString = Base64.decode(encodedString, Base64.DEFAULT);

							values.put("userimage", decodedString);
							writer.insert("user", null, values);
 
							// Writes the status of each sport to sportid i + 1. The row matching
							// the spinner position minus one is forced to "2", and the others keep
							// their current status.
							for (i = 0; i < sportslength; i++) {
								 values =  new ContentValues();
								 values.put("statusid",i == sSport.getSelectedItemPosition() - 1 ? "2" : sports[i][1]);
								 updater.update("sport", values,"sportid=?",new String[]{String.valueOf(i+1)});
							}
							writer.close();
							writerhelper.close();
							updater.close();
							updaterhelper.close();
							deleter.close();
							deleterhelper.close();	
							if(response.substring(2).split("\n")[3].toString()=="signup")
							{
								showLinearLayout(6, null);
							}
							else
							showSync();
						}
							
						else
							showLinearLayout(5, response.substring(2));
					} else
						showLinearLayout(1, response.substring(2)); 
					if (urlencodedformentity != null)
						urlencodedformentity.consumeContent();
				} catch (Exception e) {  
					Log.d("**Exception**",e.getStackTrace().toString());  
					showLinearLayout(1,
							"There was an error connecting to the server.");
				}
			}
		});
		t.start(); 
	}
	/**
	 * Posts the stored email with action "verifyemail". doInBackground returns "1" or "0", or the
	 * exception's text when something fails. onPostExecute opens sync only when that result starts
	 * with "1".
	 */
	class verifyemailtask extends AsyncTask<String, Void, String> {
		private Exception exception;  
		/**
		 * Stays 0 unless the reply status is "1". That is why the background step returns "0" for
		 * any other status.
		 */
		int resp = 0; 
		protected String doInBackground(String... api) { 
			String mail = "";
			try {
				mail = getSharedPreferences("smarttrainer", MODE_PRIVATE).getString(
						"email", "");
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(getResources().getString(R.string.app_androidapi));
				ArrayList<NameValuePair> namevaluepairs = new ArrayList<NameValuePair>();
				namevaluepairs.add(new BasicNameValuePair("action", "verifyemail"));
				namevaluepairs.add(new BasicNameValuePair("email", mail));
				namevaluepairs.add(new BasicNameValuePair("isAndroid","1"));
				namevaluepairs.add(new BasicNameValuePair("androidID",telephonymanager.getDeviceId()));
				namevaluepairs.add(new BasicNameValuePair("realAndroidID",	Secure.getString(getContentResolver(),Secure.ANDROID_ID)));
				UrlEncodedFormEntity urlencodedformentity = new UrlEncodedFormEntity(namevaluepairs);
				httppost.setEntity(urlencodedformentity);
				HttpResponse httpresponse = httpclient.execute(httppost);
				String response = EntityUtils.toString(httpresponse.getEntity());
				if (response.substring(0, 1).equals("1"))
				{
					resp = 1;
				}
				if (urlencodedformentity != null)
					urlencodedformentity.consumeContent(); 
			} catch (Exception e) { 
				exception = e;
				return exception.toString(); 
			} 
			return resp + "";
		} 
 
		/**
		 * Runs on the UI thread after the background step. An error text such as an exception
		 * string does not start with "1", so it is only logged.
		 */
		protected void onPostExecute(String resp) {
			if(resp.substring(0, 1).equals("1"))
				showSync();
			else
				Log.d("----AsyncTask----", resp);

		} 
	} 
}
