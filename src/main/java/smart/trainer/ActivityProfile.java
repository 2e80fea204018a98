/*
 * Shows and edits the signed-in user's profile: name, email, picture, a password change, one main
 * sport and a set of other sports. onCreate wires the views, measures the screen and calls
 * loadProfile, which copies the local "user" and "sport" tables into fields and the sports array
 * and then decodes the stored picture in the background. Each edit opens a dialog whose OK handler
 * updates those fields, refreshes the labels and usually enables Save. saveProfile validates the
 * fields, posts them as multipart form data on a worker thread and, if the reply starts with "1",
 * writes the same values back to the local tables. Work done off the UI thread reaches the screen
 * through runOnUiThread, via showLinearLayout and showDialog.
 */
package smart.trainer;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class ActivityProfile extends ActivityParent {

	// profile data
	Context context;
	/**
	 * firstname and lastname hold the edited name and are set only when the user table has a row.
	 * oldpassword and newpassword start as empty strings and are reset to empty after a successful
	 * save.
	 */
	String userid, firstname, lastname, oldpassword, newpassword;
	/**
	 * One row per sport table row, in cursor order: [0] sportid, [1] name, [2] the current status
	 * as edited, where 1 means an other sport and 2 the main sport, and [3] "1" once a nonzero
	 * status has been loaded or saved, otherwise "0".
	 */
	String[][] sports;
	/**
	 * Smaller screen side in pixels, set by getDimensions; BitmapWorkerTask uses half of it as the
	 * side of the cropped profile picture.
	 */
	int shortest;

	// linear layout components
	LinearLayout llProfile;
	LinearLayout llFullName;
	LinearLayout llOldPassword;
	LinearLayout llNewPassword;
	LinearLayout llNewPasswordSeparator;
	LinearLayout llMainSport;
	LinearLayout llOtherSports;
	LinearLayout llProcessing;

	// view components
	ImageView imgProfilePicture;
	TextView lblFullName;
	TextView lblEmail;
	TextView lblOldPassword;
	TextView lblNewPassword;
	TextView lblMainSport;
	TextView lblOtherSports;
	Button btnSaveProfile;

	// input components
	InputMethodManager inputMethodManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);

		// show back button
		getActionBar().setDisplayHomeAsUpEnabled(true);
		// Kept as a field so dialogs, database helpers and the background tasks can use the
		// activity as their Context.
		context = this;

		// initialize linear layout components
		llProfile = (LinearLayout) findViewById(R.id.llProfile);
		llFullName = (LinearLayout) findViewById(R.id.llFullName);
		llOldPassword = (LinearLayout) findViewById(R.id.llOldPassword);
		llNewPassword = (LinearLayout) findViewById(R.id.llNewPassword);
		llNewPasswordSeparator = (LinearLayout) findViewById(R.id.llNewPasswordSeparator);
		llMainSport = (LinearLayout) findViewById(R.id.llMainSport);
		llOtherSports = (LinearLayout) findViewById(R.id.llOtherSports);
		llProcessing = (LinearLayout) findViewById(R.id.llProcessing);

		// initialize view components
		imgProfilePicture = (ImageView) findViewById(R.id.imgProfilePicture);
		lblFullName = (TextView) findViewById(R.id.lblFullName);
		lblEmail = (TextView) findViewById(R.id.lblEmail);
		lblOldPassword = (TextView) findViewById(R.id.lblOldPassword);
		lblNewPassword = (TextView) findViewById(R.id.lblNewPassword);
		lblMainSport = (TextView) findViewById(R.id.lblMainSport);
		lblOtherSports = (TextView) findViewById(R.id.lblOtherSports);
		btnSaveProfile = (Button) findViewById(R.id.btnSaveProfile);

		// set click listeners
		imgProfilePicture.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { getImage(); } });
		llFullName.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { editFullName(); } });
		llOldPassword.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { editOldPassword(); } });
		llNewPassword.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { editNewPassword(); } });
		llMainSport.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { editMainSport(); } });
		llOtherSports.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { editOtherSports(); } });
		btnSaveProfile.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { saveProfile(); } });

		// get device height and width for proper image sizing
		getDimensions();
		// load profile
		loadProfile();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item, including the home/up arrow enabled in onCreate, closes the activity
		// and is reported as handled.
		super.onOptionsItemSelected(item);
		// close activity
		finish();
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 0 is the one getImage passes to startActivityForResult; cancelled picks and
		// other codes are ignored.
		if (resultCode == RESULT_OK && requestCode == 0) {
			try {
				// get uri of selected image
				Uri uriImage = data.getData();
				// A URI containing "picasa" is refused, so only images with a local file path
				// reach the decoder.
				if (uriImage.toString().contains("picasa")) {
					showDialog("Please select an image from your local drive. The image that you selected comes from a remote location.");
				} else {
					// get path, width and height of selected image from gallery
					Cursor cursor = getContentResolver().query(uriImage, new String[] { android.provider.MediaStore.Images.ImageColumns.DATA, android.provider.MediaStore.Images.ImageColumns.WIDTH, android.provider.MediaStore.Images.ImageColumns.HEIGHT }, null, null, null);
					// The three columns are the file path, width and height. They are passed to
					// the task as strings and parsed back in doInBackground, so the cursor can be
					// closed right after execute.
					cursor.moveToFirst();
					// resize image
					BitmapWorkerTask task = new BitmapWorkerTask(imgProfilePicture);
					task.execute(new String[] { cursor.getString(0), String.valueOf(cursor.getInt(1)), String.valueOf(cursor.getInt(2)) });
					cursor.close();
				}
			} catch (Exception ex) {
				// Any exception in the block, such as missing intent data, a null cursor or an
				// empty result, ends here with the same message.
				showDialog("Please select an image from your native gallery application.");
			}
		}
	}

	/**
	 * which == 1 shows the profile and hides the processing view; 2 does the reverse; any other
	 * value changes nothing. The work is posted to the UI thread, so the save worker thread can
	 * call this.
	 */
	private void showLinearLayout(final int which) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				switch (which) {
					case 1:
						llProcessing.setVisibility(View.GONE);
						llProfile.setVisibility(View.VISIBLE);
						break;
					case 2:
						llProfile.setVisibility(View.GONE);
						llProcessing.setVisibility(View.VISIBLE);
						break;
				}
			}
		});
	}

	// ----------------------------------------------------------------------------------------------------
	// Load data
	// ----------------------------------------------------------------------------------------------------

	private void getDimensions() {
		// get device width and height
		WindowManager windowmanager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Rect rectangle = new Rect();
		windowmanager.getDefaultDisplay().getRectSize(rectangle);
		// Takes the smaller side, e.g. a 1080x1920 display gives 1080.
		this.shortest = rectangle.width() < rectangle.height() ? rectangle.width() : rectangle.height();
	}

	private void loadProfile() {
		// The user and sport tables are read through two separate helpers and connections, and the
		// finally block closes every one that was opened.
		DatabaseOpenHelper userreaderhelper = null;
		DatabaseOpenHelper sportreaderhelper = null;
		SQLiteDatabase userreader = null;
		SQLiteDatabase sportreader = null;
		Cursor usercursor = null;
		Cursor sportcursor = null;
		try {
			// get user id
			SharedPreferences appPreferences = getSharedPreferences("smarttrainer", MODE_PRIVATE);
			// An empty string is used when no id was stored; it is sent to the server as-is on
			// save.
			userid = appPreferences.getString("userid", "");

			// open user database
			userreaderhelper = new DatabaseOpenHelper(context);
			sportreaderhelper = new DatabaseOpenHelper(context);
			userreader = userreaderhelper.getReadableDatabase();
			sportreader = sportreaderhelper.getReadableDatabase();
			// No selection is given, so every row is returned and only the first is used below.
			usercursor = userreader.query("user", new String[] { "userid", "useremail", "userfirstname", "userlastname" }, null, null, null, null, null);
			sportcursor = sportreader.query("sport", new String[] { "sportid", "sportname", "statusid" }, null, null, null, null, null);

			// get name and email from database
			if (usercursor.moveToFirst()) {
				firstname = usercursor.getString(2);
				lastname = usercursor.getString(3);
				oldpassword = "";
				newpassword = "";
				lblFullName.setText(usercursor.getString(2) + " " + usercursor.getString(3));
				lblEmail.setText(usercursor.getString(1));
			}

			// The array is sized from the row count before iterating. Each pass moves the cursor,
			// first to the first row and then to the next.
			sports = new String[sportcursor.getCount()][4];
			String sportlist = "";
			for (int i = 0; i < sportcursor.getCount(); i++) {
				// get values from sport database
				if (i == 0 ? sportcursor.moveToFirst() : sportcursor.moveToNext()) {
					int sportid = sportcursor.getInt(0);
					String sportname = sportcursor.getString(1);
					int statusid = sportcursor.getInt(2);
					sports[i][0] = String.valueOf(sportid);
					sports[i][1] = sportname;
					sports[i][2] = String.valueOf(statusid);
					// Any nonzero loaded status counts as already saved, e.g. 1 or 2 gives "1" and
					// 0 gives "0". editOtherSports uses this flag to lock the box.
					sports[i][3] = (statusid == 0 ? "0" : "1");
					// switch (which status)
					switch (statusid) {
						case 1:
							// add to list of sports
							sportlist += (!sportlist.equals("") ? ", " : "") + sportname;
							break;
						case 2:
							// show main sport
							lblMainSport.setText(sportname);
							break;
					}
				}
			}
			// show list of other sports
			lblOtherSports.setText(sportlist);
		} catch (Exception ex) {
		} finally {
			// close database
			if (usercursor != null) usercursor.close();
			// An exception in the try ends loading without a message, and fields set so far keep
			// their values. The cleanup here and the picture load below still run.
			if (sportcursor != null) sportcursor.close();
			if (userreader != null) userreader.close();
			if (sportreader != null) sportreader.close();
			if (userreaderhelper != null) userreaderhelper.close();
			if (sportreaderhelper != null) sportreaderhelper.close();
		}

		// load image
		BitmapLoaderTask task = new BitmapLoaderTask(imgProfilePicture);
		// The stored picture is decoded off the UI thread and set on the view when ready.
		task.execute();
	}

	// ----------------------------------------------------------------------------------------------------
	// Image operations
	// ----------------------------------------------------------------------------------------------------

	public static int calculateInSampleSize(final int width, final int height, final int reqSize) {
		// get ratio of each side to the requested size
		int widthRatio = (int) Math.floor((float) width / reqSize);
		// Using the smaller ratio keeps both decoded sides at or above reqSize. E.g. 4000x3000
		// with reqSize 540 gives 7 and 5, so 5; BitmapFactory rounds this down to a power of two,
		// 4, giving about 1000x750. A picture smaller than reqSize on either side gives 0, which
		// BitmapFactory treats as 1.
		int heightRatio = (int) Math.floor((float) height / reqSize);

		// use the smaller ratio as sample size
		return widthRatio < heightRatio ? widthRatio : heightRatio;
	}

	public static Bitmap decodeSampledBitmapFromPath(String path, int width, int height, int reqSize) {
		// Calculate inSampleSize
		BitmapFactory.Options options = new BitmapFactory.Options();
		// width and height come from the media store row rather than from the file, and only
		// inSampleSize is set on the options.
		options.inSampleSize = calculateInSampleSize(width, height, reqSize);

		return BitmapFactory.decodeFile(path, options);
	}

	private void getImage() {
		// Requests a pick from the shared external image collection. The chooser lets the user
		// pick the app, and the result comes back to onActivityResult with request code 0.
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		startActivityForResult(Intent.createChooser(intent, "Select Picture"), 0);
	}

	/**
	 * Takes path, width and height strings and returns a square, centre-cropped bitmap turned
	 * according to the file's Exif orientation. onPostExecute shows the result and enables Save.
	 * The view is held weakly, so a running task does not keep it alive.
	 */
	class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
		private final WeakReference<ImageView> imageViewReference;

		public BitmapWorkerTask(ImageView imageView) {
			imageViewReference = new WeakReference<ImageView>(imageView);
		}

		// Decode image in background.
		@Override
		protected Bitmap doInBackground(String... params) {
			// get image path
			String path = params[0];
			// create image matrix according to orientation
			int orientation = ExifInterface.ORIENTATION_NORMAL;
			try {
				// If the Exif data cannot be read, orientation stays at normal and the picture is
				// not rotated.
				orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			Matrix matrix = new Matrix();
			// Only the 90, 180 and 270 degree tags rotate; every other value, including mirrored
			// orientations, uses a zero rotation.
			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					matrix.postRotate(90);
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					matrix.postRotate(180);
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					matrix.postRotate(270);
					break;
				default:
					matrix.postRotate(0);
					break;
			}

			// These parse the width and height strings that onActivityResult built from the media
			// store row.
			int width = Integer.parseInt(params[1]);
			int height = Integer.parseInt(params[2]);
			// The crop size is half the shorter screen side, e.g. 1080 gives 540, or the picture's
			// shorter side if that is less. The crop is centred: an 800x600 decode gives offsets
			// (130, 30). The Exif rotation matrix is applied to the cropped square, so it stays square.
			int reqSize = (int) (shortest * .5);
			// decode and resize image
			Bitmap bitmap = decodeSampledBitmapFromPath(path, width, height, reqSize);
			reqSize = Math.min(reqSize, Math.min(bitmap.getWidth(), bitmap.getHeight()));
			// crop image to center
			return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - reqSize) / 2, (bitmap.getHeight() - reqSize) / 2, reqSize, reqSize, matrix, true);
		}

		// Once complete, see if ImageView is still around and set bitmap.
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// A null bitmap or a view that is already gone changes nothing, and Save keeps its
			// current state.
			if (imageViewReference != null && bitmap != null) {
				final ImageView imageView = imageViewReference.get();
				if (imageView != null) {
					imageView.setImageBitmap(bitmap);
					btnSaveProfile.setEnabled(true);
				}
			}
		}
	}

	/**
	 * Reads the userimage blob from the first user row on a worker thread with its own database
	 * connection, decodes it and shows it in the weakly held view.
	 */
	class BitmapLoaderTask extends AsyncTask<Void, Void, Bitmap> {
		private final WeakReference<ImageView> imageViewReference;

		public BitmapLoaderTask(ImageView imageView) {
			imageViewReference = new WeakReference<ImageView>(imageView);
		}

		// Decode image in background.
		@Override
		protected Bitmap doInBackground(Void... arg0) {
			// open user database
			DatabaseOpenHelper readerhelper = new DatabaseOpenHelper(context);
			SQLiteDatabase reader = readerhelper.getReadableDatabase();
			// get user image
			Cursor cursor = reader.query("user", new String[] { "userfirstname", "userlastname", "userimage" }, null, null, null, null, null);
			cursor.moveToFirst();
			// convert byte array to bitmap
			byte[] decodedString = cursor.getBlob(2);
			// decodeByteArray returns null for bytes it cannot decode; onPostExecute then leaves
			// the view's current image in place.
			Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
			// clean up
			cursor.close();
			reader.close();
			readerhelper.close();

			return decodedByte;
		}

		// Once complete, see if ImageView is still around and set bitmap.
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (imageViewReference != null && bitmap != null) {
				final ImageView imageView = imageViewReference.get();
				if (imageView != null) {
					imageView.setImageBitmap(bitmap);
				}
			}
		}
	}

	// ----------------------------------------------------------------------------------------------------
	// Edit dialogs
	// ----------------------------------------------------------------------------------------------------

	private void editFullName() {
		// initialize linear layout and edit text
		LinearLayout llContainer = new LinearLayout(context);
		llContainer.setPadding(20, 20, 20, 20);
		llContainer.setOrientation(LinearLayout.HORIZONTAL);
		EditText edtFirstName = new EditText(context);
		// The tags let commitFullName find both fields inside the container passed to it.
		edtFirstName.setTag("firstname");
		edtFirstName.setText(firstname);
		edtFirstName.setSingleLine(true);
		edtFirstName.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		// Weight 1 on both fields splits the horizontal row evenly between first and last name.
		edtFirstName.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
		EditText edtLastName = new EditText(context);
		edtLastName.setTag("lastname");
		edtLastName.setText(lastname);
		edtLastName.setSingleLine(true);
		edtLastName.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
		llContainer.addView(edtFirstName);
		llContainer.addView(edtLastName);

		// show dialog
		AlertDialog.Builder helpBuilder = new AlertDialog.Builder(this);
		helpBuilder.setTitle("Account Name");
		helpBuilder.setView(llContainer);
		// The final copy lets the anonymous OK listener capture the container.
		final LinearLayout llHandle = llContainer;
		helpBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				commitFullName(llHandle);
			}
		});
		// A null listener on Cancel only dismisses the dialog, leaving fields and labels
		// unchanged.
		helpBuilder.setNegativeButton("Cancel", null);
		AlertDialog helpDialog = helpBuilder.create();
		helpDialog.show();
	}

	private void commitFullName(LinearLayout llContainer) {
		// get new name
		EditText edtFirstName = (EditText) llContainer.findViewWithTag("firstname");
		EditText edtLastName = (EditText) llContainer.findViewWithTag("lastname");
		// check if name is changed
		if (!firstname.equals(edtFirstName.getText().toString()) || !lastname.equals(edtLastName.getText().toString())) {
			btnSaveProfile.setEnabled(true);
			firstname = edtFirstName.getText().toString();
			lastname = edtLastName.getText().toString();
			lblFullName.setText(firstname + " " + lastname);
		}
	}

	private void editOldPassword() {
		// initialize linear layout and edit text
		LinearLayout llContainer = new LinearLayout(context);
		llContainer.setPadding(20, 20, 20, 20);
		llContainer.setOrientation(LinearLayout.VERTICAL);
		EditText edtOldPassword = new EditText(context);
		edtOldPassword.setTag("oldpassword");
		// Prefilled with the current value, so reopening the dialog shows what was entered before.
		edtOldPassword.setText(oldpassword);
		edtOldPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
		llContainer.addView(edtOldPassword);

		// show dialog
		AlertDialog.Builder helpBuilder = new AlertDialog.Builder(this);
		helpBuilder.setTitle("Old Password");
		helpBuilder.setView(llContainer);
		final LinearLayout llHandle = llContainer;
		helpBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				commitOldPassword(llHandle);
			}
		});
		helpBuilder.setNegativeButton("Cancel", null);
		AlertDialog helpDialog = helpBuilder.create();
		helpDialog.show();

	}

	private void commitOldPassword(LinearLayout llContainer) {
		// get text
		EditText edtOldPassword = (EditText) llContainer.findViewWithTag("oldpassword");
		oldpassword = edtOldPassword.getText().toString();
		// check for empty string
		if (oldpassword.equals("")) {
			lblOldPassword.setInputType(InputType.TYPE_CLASS_TEXT);
			lblOldPassword.setText("enter password to change");
			llNewPassword.setVisibility(View.GONE);
			llNewPasswordSeparator.setVisibility(View.GONE);
			lblNewPassword.setText("new password");
			lblNewPassword.setInputType(InputType.TYPE_CLASS_TEXT);
			newpassword = "";
		} else {
			// A non-empty entry is shown in the label as masked text, the new-password row
			// appears, and Save is enabled.
			lblOldPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
			lblOldPassword.setText(oldpassword);
			llNewPassword.setVisibility(View.VISIBLE);
			llNewPasswordSeparator.setVisibility(View.VISIBLE);
			btnSaveProfile.setEnabled(true);
		}
	}

	private void editNewPassword() {
		// initialize linear layout and edit text
		LinearLayout llContainer = new LinearLayout(context);
		llContainer.setPadding(20, 20, 20, 20);
		llContainer.setOrientation(LinearLayout.VERTICAL);
		EditText edtNewPassword = new EditText(context);
		edtNewPassword.setTag("newpassword");
		edtNewPassword.setText(newpassword);
		edtNewPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
		llContainer.addView(edtNewPassword);

		// show dialog
		AlertDialog.Builder helpBuilder = new AlertDialog.Builder(this);
		helpBuilder.setTitle("New Password");
		helpBuilder.setView(llContainer);
		final LinearLayout llHandle = llContainer;
		helpBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				commitNewPassword(llHandle);
			}
		});
		helpBuilder.setNegativeButton("Cancel", null);
		AlertDialog helpDialog = helpBuilder.create();
		helpDialog.show();

	}

	private void commitNewPassword(LinearLayout llContainer) {
		// get text
		EditText edtNewPassword = (EditText) llContainer.findViewWithTag("newpassword");
		// Save is not enabled here; the non-empty branch of commitOldPassword enables it before
		// this row is shown.
		newpassword = edtNewPassword.getText().toString();
		// check for empty string
		if (newpassword.equals("")) {
			lblNewPassword.setInputType(InputType.TYPE_CLASS_TEXT);
			lblNewPassword.setText("new password");
		} else {
			lblNewPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
			lblNewPassword.setText(newpassword);
		}
	}

	private void editMainSport() {
		// initialize radio group
		LinearLayout llContainer = new LinearLayout(context);
		llContainer.setPadding(20, 20, 20, 20);
		llContainer.setOrientation(LinearLayout.VERTICAL);
		RadioGroup rgSports = new RadioGroup(context);
		rgSports.setTag("radiogroup");
		int checkedItem = -1;
		// loop through sport categories
		for (int i = 0; i < sports.length; i++) {
			RadioButton rbSport = new RadioButton(context);
			rbSport.setText(sports[i][1]);
			// Each radio button's id is its index in sports, so commitMainSport maps the checked
			// id straight back to a row.
			rbSport.setId(i);
			if (Integer.parseInt(sports[i][2]) == 2) checkedItem = i;
			rgSports.addView(rbSport);
		}
		// checkedItem stays -1 when no row has status 2, and check(-1) leaves every button
		// unchecked.
		rgSports.check(checkedItem);
		llContainer.addView(rgSports);

		// show dialog
		AlertDialog.Builder helpBuilder = new AlertDialog.Builder(this);
		helpBuilder.setTitle("Main Sport");
		helpBuilder.setView(llContainer);
		final LinearLayout llHandle = llContainer;
		helpBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				commitMainSport(llHandle);
			}
		});
		helpBuilder.setNegativeButton("Cancel", null);
		AlertDialog helpDialog = helpBuilder.create();
		helpDialog.show();
	}

	private void commitMainSport(LinearLayout llContainer) {
		// get radio group
		RadioGroup rgSports = (RadioGroup) llContainer.findViewWithTag("radiogroup");
		// OK with no sport chosen changes nothing.
		if (rgSports.getCheckedRadioButtonId() < 0) return;
		String sportslist = "";
		boolean hadmainsport = false;
		// loop through sport categories
		for (int i = 0; i < sports.length; i++) {
			// check for previous main sport
			if (Integer.parseInt(sports[i][2]) == 2) {
				// The old main sport is demoted to an other sport, not cleared. Save is enabled
				// if the selection moved to a different row, or below if there was no main sport.
				hadmainsport = true;
				sports[i][2] = "1";
				if (i != rgSports.getCheckedRadioButtonId()) btnSaveProfile.setEnabled(true);
			}
			// check if checked sport
			if (i == rgSports.getCheckedRadioButtonId()) {
				sports[i][2] = "2";
			}
			// add to other sports list
			if (Integer.parseInt(sports[i][2]) == 1) {
				sportslist += (!sportslist.equals("") ? ", " : "") + sports[i][1];
			}
		}
		if (!hadmainsport) btnSaveProfile.setEnabled(true);
		// show changes
		lblMainSport.setText(sports[rgSports.getCheckedRadioButtonId()][1]);
		// show changes on other sports
		lblOtherSports.setText(sportslist);
	}

	private void editOtherSports() {
		// initialize linear layout
		LinearLayout llContainer = new LinearLayout(context);
		llContainer.setPadding(20, 20, 20, 20);
		llContainer.setOrientation(LinearLayout.VERTICAL);
		// loop through sport categories
		for (int i = 0; i < sports.length; i++) {
			CheckBox cbSport = new CheckBox(context);
			cbSport.setText(sports[i][1]);
			// The sport name doubles as the tag, so commitOtherSports finds each box by name.
			cbSport.setTag(sports[i][1]);
			// switch (which status)
			switch (Integer.parseInt(sports[i][2])) {
				case 1:
					// check other sports
					cbSport.setChecked(true);
					break;
				case 2:
					// don't show main sport
					cbSport.setVisibility(View.GONE);
					break;
			}
			// disable sports that are already saved
			if (Integer.parseInt(sports[i][3]) == 1) cbSport.setEnabled(false);
			llContainer.addView(cbSport);
		}

		// show dialog
		AlertDialog.Builder helpBuilder = new AlertDialog.Builder(this);
		helpBuilder.setTitle("Other Sports");
		helpBuilder.setView(llContainer);
		final LinearLayout llHandle = llContainer;
		helpBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				commitOtherSports(llHandle);
			}
		});
		helpBuilder.setNegativeButton("Cancel", null);
		AlertDialog helpDialog = helpBuilder.create();
		helpDialog.show();
	}

	private void commitOtherSports(LinearLayout llContainer) {
		String sportslist = "";
		// loop through sport categories
		for (int j = 0; j < sports.length; j++) {
			// get check box
			CheckBox cbSport = (CheckBox) llContainer.findViewWithTag(sports[j][1]);
			// check if sport is checked
			if (cbSport.isChecked()) {
				sports[j][2] = "1";
				// add to other sports list
				sportslist += (!sportslist.equals("") ? ", " : "") + sports[j][1];
			} else {
				// An unchecked box clears an other sport to 0 but leaves the main sport at 2.
				if (!sports[j][2].equals("2")) sports[j][2] = "0";
			}
		}
		// check for changes
		if (!lblOtherSports.getText().equals(sportslist)) {
			// enable save if changes affected database
			btnSaveProfile.setEnabled(true);
		}
		// show changes
		lblOtherSports.setText(sportslist);
	}

	private void saveProfile() {
		String message = "";

		// validate input
		if (firstname.equals("")) message += "Please enter your first name.\n";
		if (lastname.equals("")) message += "Please enter your last name.\n";
		// An old password with no new one is refused. The new-password row can only be filled
		// after an old password is entered.
		if (!oldpassword.equals("") && newpassword.equals("")) message += "Please enter your new password.\n";

		// show validation or upload
		if (!message.equals("")) {
			showDialog(message.trim());
		} else {
			if (isOnlineMode()) {
				// open new thread
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						// set thread priority
						android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

						// show processing screen
						showLinearLayout(2);

						DatabaseOpenHelper dboh = null;
						SQLiteDatabase db = null;
						MultipartEntity multipartentity = null;
						try {
							// convert image view to byte array
							Bitmap bitmap = ((BitmapDrawable) imgProfilePicture.getDrawable()).getBitmap();
							ByteArrayOutputStream stream = new ByteArrayOutputStream();
							bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
							byte[] decodedString = stream.toByteArray();
							ByteArrayBody profilephoto = new ByteArrayBody(decodedString, "profilephoto.jpg");

							// set up sports list
							String mainsport = "";
							String othersports = "";
							// Sends sport ids rather than names: the main sport id on its own and
							// other ids joined by a comma with no space, e.g. ids 3 and 7 give
							// "3,7".
							for (int i = 0; i < sports.length; i++) {
								switch (Integer.parseInt(sports[i][2])) {
									case 1:
										// add other sports in list
										othersports += (!othersports.equals("") ? "," : "") + sports[i][0];
										break;
									case 2:
										// set main sport
										mainsport += sports[i][0];
										break;
								}
							}

							// upload to server
							HttpClient httpclient = new DefaultHttpClient();
							// The endpoint URL comes from the app_androidapi string resource.
							HttpPost httppost = new HttpPost(getResources().getString(R.string.app_androidapi));
							multipartentity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
							multipartentity.addPart("action", new StringBody("updateprofile"));
							multipartentity.addPart("userid", new StringBody(userid));
							multipartentity.addPart("firstname", new StringBody(firstname));
							multipartentity.addPart("lastname", new StringBody(lastname));
							multipartentity.addPart("profilephoto", profilephoto);
							multipartentity.addPart("mainsport", new StringBody(mainsport));
							multipartentity.addPart("othersports", new StringBody(othersports));
							multipartentity.addPart("oldpassword", new StringBody(oldpassword));
							multipartentity.addPart("newpassword", new StringBody(newpassword));
							httppost.setEntity(multipartentity);

							// read entity
							String response = EntityUtils.toString(httpclient.execute(httppost).getEntity());

							// check for message
							if (response.substring(0, 1).equals("1")) {
								// open database
								dboh = new DatabaseOpenHelper(context);
								db = dboh.getWritableDatabase();

								// update user details in database
								ContentValues values = new ContentValues();
								values.put("userfirstname", firstname);
								values.put("userlastname", lastname);
								values.put("userimage", decodedString);
								// A null where clause updates every row in the user table with the
								// new name and picture.
								db.update("user", values, null, null);

								// update user activity after uploading
								for (int i = 0; i < sports.length; i++) {
									values = new ContentValues();
									values.put("statusid", sports[i][2]);
									// Each sport row is updated by id with its edited status.
									db.update("sport", values, "sportid=?", new String[] { sports[i][0] });

									// mark sport as saved
									if (Integer.parseInt(sports[i][2]) > 0) sports[i][3] = "1";
								}
								// reset old and new passwords
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// reset old passwords
										oldpassword = "";
										lblOldPassword.setText("enter password to change");
										lblOldPassword.setInputType(InputType.TYPE_CLASS_TEXT);

										// reset new passwords
										newpassword = "";
										lblNewPassword.setText("new password");
										lblNewPassword.setInputType(InputType.TYPE_CLASS_TEXT);

										// hide old and new passwords
										llNewPassword.setVisibility(View.GONE);
										llNewPasswordSeparator.setVisibility(View.GONE);

										// disable save button
										btnSaveProfile.setEnabled(false);
									}
								});

								// report success to caller
								Intent intent = new Intent();
								// RESULT_OK is set on the activity and is delivered to its caller
								// when the activity finishes.
								setResult(RESULT_OK, intent);
								showDialog("Your profile information was uploaded successfully.");
							} else {
								// show error message
								showDialog(response.substring(2));
							}

							// release entity content
							if (multipartentity != null) multipartentity.consumeContent();
						} catch (Exception ex) {
							// Any exception, network or database, is shown to the user as its
							// toString text.
							showDialog(ex.toString());
						} finally {
							// close database
							if (db != null) db.close();
							// The processing screen is always replaced by the profile again,
							// whether the upload succeeded, was refused or failed.
							if (dboh != null) dboh.close();
							// show main screen
							showLinearLayout(1);
						}
					}
				});
				// start thread
				thread.start();
			} else {
				// Offline mode skips the upload entirely and leaves all edits in place.
				showOfflineMessage();
			}
		}
	}

	private void showDialog(final String message) {
		// Posted to the UI thread so the save worker thread can report results. A null or empty
		// message shows nothing.
		runOnUiThread(new Runnable() {
			public void run() {
				// show validation error message
				if (message != null && !message.equals("")) {
					AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle("SmartTrainer").setMessage(message).setNegativeButton("OK", null);
					AlertDialog alertdialog = builder.create();
					alertdialog.show();
				}
			}
		});
	}
}
