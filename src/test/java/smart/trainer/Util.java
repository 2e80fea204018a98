package smart.trainer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.AppServer;

/** Helpers for the tests: the app does its work on threads of its own, against the stand-in server. */
final class Util {

	private static final AtomicInteger counter = new AtomicInteger();

	private Util() {
	}

	static AppServer server() throws Exception {
		return AppServer.start(AppServer.PORT, "stubs/catalogue.txt");
	}

	/** A fresh e-mail address: the server keeps its accounts for the whole run. */
	static String email() {
		return "user" + counter.incrementAndGet() + "." + System.nanoTime() + "@example.com";
	}

	/** Posts a form to the stand-in, as a person's earlier use of the app would have; answers its reply. */
	static String post(String... keysAndValues) throws Exception {
		server();
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			form.append(i == 0 ? "" : "&").append(keysAndValues[i]).append('=')
					.append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + AppServer.PORT + "/androidapi").openConnection();
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(form.toString().getBytes(StandardCharsets.UTF_8));
		}
		return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** Registers an account on the server; answers its userid. */
	static String register(String email, String password, String sport, String sports) throws Exception {
		return post("action", "register", "email", email, "password", password, "name", "Ann", "surname", "Lee",
				"sport", sport, "sports", sports).substring(2);
	}

	/** Runs the main looper until the condition holds, for up to twenty seconds. */
	static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.onSpinWait();
		}
		throw new AssertionError("timed out waiting");
	}

	/** Waits for the next screen the app starts. */
	static Intent nextStarted() throws Exception {
		final Intent[] next = new Intent[1];
		waitUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return next[0];
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	/** The first column of a query on the app's database, one string a row, joined by commas. */
	static String query(String sql, String... args) {
		DatabaseOpenHelper helper = new DatabaseOpenHelper(RuntimeEnvironment.getApplication());
		Cursor cursor = helper.getReadableDatabase().rawQuery(sql, args);
		StringBuilder rows = new StringBuilder();
		while (cursor.moveToNext()) {
			rows.append(rows.length() == 0 ? "" : ",").append(cursor.getString(0));
		}
		cursor.close();
		helper.close();
		return rows.toString();
	}

	/** Changes the app's database as an earlier use of the app would have left it. */
	static void exec(String sql) {
		DatabaseOpenHelper helper = new DatabaseOpenHelper(RuntimeEnvironment.getApplication());
		helper.getWritableDatabase().execSQL(sql);
		helper.close();
	}

	/** Sets the phone's active network: a ConnectivityManager.TYPE_*, or -1 for none. */
	static void network(int type) {
		Context context = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(type < 0 ? null
				: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/**
	 * A user of the server who signs in on this registered phone (ActivitySignIn) in online mode
	 * over wifi, and whose catalogue then syncs (ActivitySync) to its end. The tutorial has been seen.
	 */
	static String syncedUser(String sport, String sports) throws Exception {
		String email = email();
		String userid = register(email, "secret", sport, sports);
		prefs().edit().putString("userid", userid).putBoolean("online", true).putInt("whatsnew", 2).commit();
		network(ConnectivityManager.TYPE_WIFI);
		ActivitySignIn signin = Robolectric.buildActivity(ActivitySignIn.class).setup().get();
		type(signin, R.id.edtEmail, email);
		type(signin, R.id.edtPassword, "secret");
		signin.findViewById(R.id.imgSignIn).performClick();
		nextStarted();
		Robolectric.buildActivity(ActivitySync.class).setup();
		if (!nextStarted().getComponent().getClassName().equals(ActivityMain.class.getName())) {
			throw new AssertionError("sync did not open the main screen");
		}
		return userid;
	}

	/** Opens a screen as a person does, with its window, and keeps the UI thread busy a moment before its first frame. */
	static <T extends Activity> T open(Class<T> screen, Intent intent) throws InterruptedException {
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		Thread.sleep(300);
		return activity;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The phone's media store, as the gallery and the video player query it: one row, its file's
	 * path, width and height.
	 */
	static void media(String path, int width, int height) {
		ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
			public boolean onCreate() {
				return true;
			}

			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
				MatrixCursor cursor = new MatrixCursor(new String[] { "_data", "width", "height" });
				cursor.addRow(new Object[] { path, width, height });
				return cursor;
			}

			public String getType(Uri uri) {
				return null;
			}

			public Uri insert(Uri uri, ContentValues values) {
				return null;
			}

			public int delete(Uri uri, String selection, String[] args) {
				return 0;
			}

			public int update(Uri uri, ContentValues values, String selection, String[] args) {
				return 0;
			}
		});
	}

	/** A JPEG picture in the phone's gallery; answers its content address. */
	static Uri galleryPicture(int width, int height) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picture.jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		media(file.getPath(), width, height);
		return Uri.parse("content://media/external/images/media/1");
	}

	static android.content.SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("smarttrainer", Context.MODE_PRIVATE);
	}
}
