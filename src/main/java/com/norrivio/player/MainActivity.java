/*
 * Hosts a web player page in a WebView and bridges it to native Android features: audio playback
 * through PlayerService, lock-screen remote-control metadata, a status notification, alarms and a
 * sleep timer, and push-messaging registration. onCreate sets up the WebView and records any
 * deep-link script. It then checks Play Services and either registers for a push ID in a
 * background task or connects the GoogleApiClient at once; the connection callbacks load the
 * content URL built from string resources and the registration ID. Page JavaScript calls native
 * code through JavaScriptInterface, while receivers registered in onResume turn player and
 * media-button events back into JavaScript calls on the page. The registration ID, app version and
 * alarm request codes all persist in one private SharedPreferences file.
 */
package com.norrivio.player;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TimePicker;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.location.LocationServices;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

public class MainActivity extends Activity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	/**
	 * Every call into page JavaScript goes through loadUrl on this view with a "javascript:" URL.
	 */
	private WebView webviewWv;
	private RegisterGcm registerGcm;
	private GoogleCloudMessaging gcmObject;
	/**
	 * Application context set in onCreate; RegisterGcm and the preference helpers read it, so they
	 * depend on onCreate having run first.
	 */
	private static Context context;
	public static final String TAG = "CirrusMobile";
	private AlertDialog alertDialog;
	private AlertDialog.Builder alertDialogBuilder;
	private Intent audioIntent;
	/**
	 * An empty string means no usable registration; the value is passed as the deviceId query
	 * parameter whenever the page is loaded.
	 */
	private static String gcmRegId;
	/**
	 * True between onPause and onResume; updateMeta reposts the notification only while this is
	 * set.
	 */
	private static boolean isRunningInBackground = false;
	private GoogleApiClient mGoogleApiClient;
	private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	/**
	 * Properties
	 */
	private static final String PROPERTY_APP_VERSION = "appVersion";
	/**
	 * Holds the request codes of scheduled alarms as strings, so cancelAllAlarms can rebuild each
	 * matching PendingIntent.
	 */
	private static final String PROPERTY_ALARM_IDS = "alarm_ids";

	private ComponentName mMediaButtonReceiverComponent;
	/**
	 * Created once in onCreate; streamPlay, streamStop and updateMeta dereference it without a
	 * null check.
	 */
	private RemoteControlClientCompat mRemoteControlClientCompat = null;
	private AudioManager audioManager;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	private AlarmManager alarmManager;
	/**
	 * Chosen from the deep link's host in onCreate, run once by onPageFinished, then cleared so
	 * later page loads do not repeat it.
	 */
	private String deepLinkScript;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		if (getResources().getBoolean(R.bool.portrait_only)) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		// Tapping the notification relaunches this activity through the same MAIN/LAUNCHER action
		// and category the launcher uses.
		Intent notificationIntent = new Intent(this, MainActivity.class);
		notificationIntent.setAction(Intent.ACTION_MAIN);
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent,
				0);

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		notificationBuilder = new NotificationCompat.Builder(this);

		// The builder is kept in a field so onPause and updateMeta both post notification id 0,
		// replacing one notification instead of stacking new ones.
		notificationBuilder.setContentIntent(contentIntent).setSmallIcon(R.drawable.ic_launcher)
				.setTicker(getString(getApplicationInfo().labelRes)).setWhen(System.currentTimeMillis())
				.setAutoCancel(true).setContentTitle(getString(getApplicationInfo().labelRes));

		webviewWv = findViewById(R.id.webView);
		WebView.setWebContentsDebuggingEnabled(true);
		JavaScriptInterface jsInterface = new JavaScriptInterface(this);
		webviewWv.addJavascriptInterface(jsInterface, "JSInterface");
		webviewWv.getSettings().setJavaScriptEnabled(true);
		webviewWv.getSettings().setDomStorageEnabled(true);
		// URLs on the content origin (same scheme, host and port as content_url) stay in the
		// WebView by returning false; any other URL goes to an external ACTION_VIEW activity and
		// returns true so the WebView does not load it.
		webviewWv.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (isContentOrigin(url)) {
					return false;
				}
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (ActivityNotFoundException e) {
					Log.e(TAG, "No activity found for " + url);
				}
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// A deep link's script runs once the station page has loaded.
				if (deepLinkScript != null) {
					view.loadUrl(deepLinkScript);
					deepLinkScript = null;
				}
			}
		});
		webviewWv.setBackgroundColor(0xff000000);
		// Lets the page start audio without a user touch, which the deep-link scripts and the
		// media-button calls need.
		webviewWv.getSettings().setMediaPlaybackRequiresUserGesture(false);
		// The deep link's host picks a startup script: "ondemand" and "stationinfo" set one, while
		// "open", "live" and unrecognised hosts leave it null so the default live stream shows.
		Uri data = this.getIntent().getData();
		if (data != null) {
			String action = data.getHost();
			if (action.equals("open") || action.equals("live")) {
				// do nothing - default is live stream
			} else if (action.equals("ondemand")) {
				deepLinkScript = "javascript:page_load('on_demand')";
			} else if (action.equals("stationinfo")) {
				deepLinkScript = "javascript:page_load('live_stream'); doStationInfoClick();";
			}
		}

		// Must be assigned before getRegistrationId and RegisterGcm read it below.
		context = getApplicationContext();

		// Check device for Play Services APK.
		if (checkPlayServices()) {
			buildGoogleApiClient();
			gcmObject = GoogleCloudMessaging.getInstance(context);
			gcmRegId = getRegistrationId(context);
			if (gcmRegId.isEmpty()) {
				registerGcm = new RegisterGcm();
				// A newly built task is PENDING, so execute runs here; any exception from execute
				// is ignored.
				if (registerGcm.getStatus() == Status.PENDING || registerGcm.getStatus() == Status.FINISHED) {
					try {
						registerGcm.execute();
					} catch (Exception e) {
					}
				}
			} else {
				if (mGoogleApiClient != null) {
					mGoogleApiClient.connect();
				}
			}
		} else {
			Log.i(TAG, "Google Play Services not found");
			// isExit is true, so pressing OK stops the player, unregisters the receivers, clears
			// the cache and ends the process.
			jsInterface.showAlert("Error", "Google Play Services is required.  App will now exit.", "OK", "", true);
		}

		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		// The same receiver component is registered with AudioManager and used as the target of
		// the remote-control client's broadcast PendingIntent.
		mMediaButtonReceiverComponent = new ComponentName(this, MusicIntentReceiver.class);
		MediaButtonHelper.registerMediaButtonEventReceiverCompat(audioManager, mMediaButtonReceiverComponent);
		if (mRemoteControlClientCompat == null) {
			Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
			mediaButtonIntent.setComponent(mMediaButtonReceiverComponent);
			mRemoteControlClientCompat = new RemoteControlClientCompat(PendingIntent.getBroadcast(this, 0,
					mediaButtonIntent, 0));
			RemoteControlHelper.registerRemoteControlClient(audioManager, mRemoteControlClientCompat);
			// Starts the remote-control display empty (no artwork, blank artist and title, zero
			// duration); editMetadata(true) discards any earlier values.
			mRemoteControlClientCompat.editMetadata(true).putBitmap(RemoteControlClientCompat.MetadataEditorCompat.
					METADATA_KEY_ARTWORK, null).putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, "")
					.putString(
							MediaMetadataRetriever.METADATA_KEY_TITLE, "").putLong(MediaMetadataRetriever.
							METADATA_KEY_DURATION, 0).apply();
		}
	}

	@Override
	public void onPause() {
		Log.d(TAG, "onPause");
		super.onPause();
		// Marks the activity as backgrounded so updateMeta keeps the notification text current
		// while it is hidden.
		isRunningInBackground = true;
		notificationManager.notify(0, notificationBuilder.build());
		try {
			// Receivers are removed while paused, so player and media-button events are not
			// delivered to the page then; unregistering a receiver that is not registered throws,
			// and that is only printed.
			unregisterReceiver(gcmReceiver);
			unregisterReceiver(playerserviceReceiver);
			unregisterReceiver(mediabuttonReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();
		isRunningInBackground = false;
		// Paired with the unregister calls in onPause; the filters are the action strings each
		// sender broadcasts.
		registerReceiver(gcmReceiver, new IntentFilter("gcmIntent"));
		registerReceiver(playerserviceReceiver, new IntentFilter(PlayerService.PLAYERSERVICE_RESULT));
		registerReceiver(mediabuttonReceiver, new IntentFilter(MusicIntentReceiver.RECEIVER_ACTION));
	}

	@Override
	public void onBackPressed() {
		// this will put the app in background - it does not exit the app
		moveTaskToBack(true);
	}

	/**
	 * Deletes the whole cache directory, including the directory itself, via deleteDir; any
	 * failure is ignored.
	 */
	public static void trimCache(Context context) {
		try {
			File dir = context.getCacheDir();
			if (dir != null && dir.isDirectory()) {
				deleteDir(dir);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Deletes depth first and stops at the first child that fails, returning false; a file or
	 * empty directory is deleted directly. Example: for cache/a/b.txt it deletes b.txt, then a,
	 * then cache.
	 */
	public static boolean deleteDir(File dir) {
		if (dir != null && dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		return dir.delete();
	}

	/**
	 * Only scheme, host and port are compared, so path and query never matter; scheme and host
	 * ignore case. A URL without a port gives -1, so an explicit ":443" does not match a base URL
	 * that omits its port. A null URL, or a base with no scheme or host, never matches.
	 */
	private boolean isContentOrigin(String url) {
		if (url == null) {
			return false;
		}
		Uri base = Uri.parse(getResources().getString(R.string.content_url));
		Uri target = Uri.parse(url);
		return base.getScheme() != null && base.getScheme().equalsIgnoreCase(target.getScheme())
				&& base.getHost() != null && base.getHost().equalsIgnoreCase(target.getHost())
				&& base.getPort() == target.getPort();
	}

	/**
	 * Keeps every URL inside the WebView and clears its cache, including disk files, after each
	 * page finishes.
	 */
	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return false;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			view.clearCache(true);
		}
	}

	/**
	 * Query parameters are appended to content_url exactly as given, so the resource must already
	 * end where a parameter can follow. Example: callsign ABC, token t and deviceId "" give
	 * content_url + "stationCallSign=ABC&authToken=t&deviceId=".
	 */
	private void loadWebView(final String stationCallsign, final String authToken, final String deviceId,
							 final Boolean ignoreMulti) {
		final String thisContentUrl = getResources().getString(R.string.content_url);
		// Posted to the WebView's thread because changeStation reaches this from the JavaScript
		// bridge thread rather than the UI thread.
		webviewWv.post(new Runnable() {

			@Override
			public void run() {
				String thisUrl = thisContentUrl + "stationCallSign=" + stationCallsign + "&authToken="
						+ authToken + "&deviceId=" + deviceId;
				if (ignoreMulti) {
					thisUrl += "&ignoreMultiStationMenu=true";
				}
				webviewWv.loadUrl(thisUrl);
				Log.d(TAG, "loading webView  with: " + thisUrl);

			}
		});
	}

	/**
	 * Registers with the sender ID on a background thread and stores the ID with the current app
	 * version. onPostExecute runs on the main thread and connects the client whether or not
	 * registration succeeded, so the page still loads with an empty ID after an IOException.
	 */
	private class RegisterGcm extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			String msg = "";
			try {
				if (gcmObject == null) {
					gcmObject = GoogleCloudMessaging.getInstance(context);
				}
				gcmRegId = gcmObject.register(getResources().getString(R.string.gcm_sender_id));

				msg = "Device registered, registration ID=" + gcmRegId;
				storeRegistrationId(MainActivity.context, gcmRegId);

			} catch (IOException ex) {
				msg = "Error :" + ex.getMessage();
			}
			return msg;
		}

		@Override
		protected void onPostExecute(String msg) {
			if (mGoogleApiClient != null) {
				mGoogleApiClient.connect();
			}
		}
	}

	public static final String PROPERTY_REG_ID = "registration_id";

	/**
	 * Shows any "msg" extra from a "gcmIntent" broadcast in a cancelable dialog; it only fires
	 * while the activity is resumed.
	 */
	private final BroadcastReceiver gcmReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
			alertDialogBuilder.setTitle("Alert");
			alertDialogBuilder.setMessage(intent.getStringExtra("msg")).setCancelable(true)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		}
	};

	/**
	 * Maps PLAYERSERVICE_MESSAGE to page callbacks: playerstarted → audioStartSuccess,
	 * playerstopped → audioStopSuccess, error → audioStartError. needs_restart is only logged and
	 * other values are ignored.
	 */
	private final BroadcastReceiver playerserviceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("needs_restart".equals(intent.getStringExtra("PLAYERSERVICE_MESSAGE"))) {
				Log.e(TAG, "playerserviceReceiver message = " + intent.getStringExtra("PLAYERSERVICE_MESSAGE"));

			} else if ("playerstarted".equals(intent.getStringExtra("PLAYERSERVICE_MESSAGE"))) {
				Log.e(TAG, "playerserviceReceiver message = " + intent.getStringExtra("PLAYERSERVICE_MESSAGE"));
				webviewWv.loadUrl("javascript:audioStartSuccess(\"success\")");
			} else if ("playerstopped".equals(intent.getStringExtra("PLAYERSERVICE_MESSAGE"))) {
				Log.e(TAG, "playerserviceReceiver message = " + intent.getStringExtra("PLAYERSERVICE_MESSAGE"));
				webviewWv.loadUrl("javascript:audioStopSuccess()");
			} else if ("error".equals(intent.getStringExtra("PLAYERSERVICE_MESSAGE"))) {
				Log.e(TAG, "playerserviceReceiver message = " + intent.getStringExtra("PLAYERSERVICE_MESSAGE"));
				webviewWv.loadUrl("javascript:audioStartError(\"error\")");
			}
		}
	};

	/**
	 * Turns media-button actions into page calls posted to the WebView. togglePlayPause picks play
	 * or stop from PlayerService.isPlaying, while pause and stop both call streamStop.
	 */
	private final BroadcastReceiver mediabuttonReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String myAction = intent.getStringExtra("action");
			if (myAction != null) {
				if (myAction.equals("togglePlayPause")) {
					if (!PlayerService.isPlaying) {
						webviewWv.post(new Runnable() {
							@Override
							public void run() {
								webviewWv.loadUrl("javascript:streamPlay();");
							}
						});
					} else {
						webviewWv.post(new Runnable() {
							@Override
							public void run() {
								webviewWv.loadUrl("javascript:streamStop();");
							}
						});
					}
				} else if (myAction.equals("play")) {
					webviewWv.post(new Runnable() {
						@Override
						public void run() {
							webviewWv.loadUrl("javascript:streamPlay();");
						}
					});
				} else if (myAction.equals("pause")) {
					webviewWv.post(new Runnable() {
						@Override
						public void run() {
							webviewWv.loadUrl("javascript:streamStop();");
						}
					});
				} else if (myAction.equals("stop")) {
					webviewWv.post(new Runnable() {
						@Override
						public void run() {
							webviewWv.loadUrl("javascript:streamStop();");
						}
					});
				} else if (myAction.equals("next")) {
					// Next and previous act only on on-demand streams; for other stream types the
					// key is ignored.
					if ("ondemand".equals(PlayerService.streamType)) {
						webviewWv.post(new Runnable() {
							@Override
							public void run() {
								// Wraps to the first file after the last. Example: with three
								// files and file 2 playing, the next is 0.
								webviewWv
										.loadUrl("javascript:var fileToPlay = ((odFilePlaying + 1) < config_odFileList.length)? (odFilePlaying + 1) : 0; "
												+ "odFileClick(fileToPlay);");
							}
						});
					}
				} else if (myAction.equals("prev")) {
					if ("ondemand".equals(PlayerService.streamType)) {
						webviewWv.post(new Runnable() {
							@Override
							public void run() {
								// Wraps to the last file before the first. Example: with three
								// files and file 0 playing, the previous is 2.
								webviewWv
										.loadUrl("javascript:var fileToPlay = ((odFilePlaying - 1) < 0)? (config_odFileList.length - 1) : odFilePlaying - 1; "
												+ "odFileClick(fileToPlay);");
							}
						});
					}
				}
			}
		}
	};

	/**
	 * Builds a GoogleApiClient. Uses the {@code #addApi} method to request the
	 * LocationServices API.
	 */
	protected synchronized void buildGoogleApiClient() {
		// The client connection serves as the gate before the page loads, as both connection
		// callbacks load it.
		mGoogleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// Refer to the javadoc for ConnectionResult to see what error codes
		// might be returned in onConnectionFailed.
		Log.i(TAG, "Connection failed: ConnectionResult.getErrorCode() = " + result.getErrorCode());
		// A failed connection still loads the page exactly as onConnected does, so loading does
		// not depend on the connection succeeding.
		loadWebView(getResources().getString(R.string.station_callsign),
				getResources().getString(R.string.auth_token), gcmRegId, false);
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		loadWebView(getResources().getString(R.string.station_callsign),
				getResources().getString(R.string.auth_token), gcmRegId, false);
	}

	@Override
	public void onConnectionSuspended(int cause) {
		// The connection to Google Play services was lost for some reason. We
		// call connect() to attempt to re-establish the connection.
		mGoogleApiClient.connect();
	}

	/**
	 * Gets the current registration ID for application on GCM service.
	 *
	 * @return registration ID, or empty string if there is no existing
	 *         registration ID.
	 */
	private String getRegistrationId(Context context) {
		final SharedPreferences prefs = getGCMPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.isEmpty()) {
			registrationId = "";
		} else {
			// Check if app was updated; if so, it must clear the registration
			// ID
			// since the existing regID is not guaranteed to work with the new
			// app version.
			int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
			int currentVersion = getAppVersion(context);
			if (registeredVersion != currentVersion) {
				registrationId = "";
			}
		}
		return registrationId;
	}

	private SharedPreferences getGCMPreferences(Context context) {
		// The registration ID, its app version and the alarm request codes all share this one
		// file, named after the activity class's simple name.
		return getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
	}

	private static int getAppVersion(Context context) {
		try {
			// versionCode of this installed package; a lookup failure becomes an unchecked
			// exception.
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * Check the device to make sure it has the Google Play Services APK. If it
	 * doesn't, display a dialog that allows users to download the APK from the
	 * Google Play Store or enable it in the device's system settings.
	 */
	private boolean checkPlayServices() {
		// Any result other than SUCCESS returns false; only recoverable errors also show the Play
		// Services resolution dialog.
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			}
			return false;
		}
		return true;
	}

	/**
	 * commit writes synchronously; it is called from RegisterGcm's background thread, not the UI
	 * thread.
	 */
	private void storeRegistrationId(Context context, String regId) {
		final SharedPreferences prefs = getGCMPreferences(context);
		int appVersion = getAppVersion(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.commit();
	}

	private void storeAlarmId(int id, boolean isSet) {
		final SharedPreferences prefs = getGCMPreferences(context);
		// The set returned by getStringSet must not be modified in place, so a copy is edited and
		// written back; adding an ID already present changes nothing.
		Set<String> alarmIds = new HashSet<String>(prefs.getStringSet(PROPERTY_ALARM_IDS, new HashSet<String>()));
		if (isSet) {
			alarmIds.add(String.valueOf(id));
		} else {
			alarmIds.remove(String.valueOf(id));
		}
		prefs.edit().putStringSet(PROPERTY_ALARM_IDS, alarmIds).commit();
	}

	/**
	 * Exposed to page scripts as "JSInterface"; WebView calls these methods on its own bridge
	 * thread, not the UI thread.
	 */
	private class JavaScriptInterface {
		private Activity activity;

		public JavaScriptInterface(Activity activity) {
			this.activity = activity;
		}

		@JavascriptInterface
		public void setAppTitle(String title) {
			try {
				this.activity.setTitle(title);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@JavascriptInterface
		public void openLinkExternal(String url) {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			try {
				startActivity(i);
			} catch (ActivityNotFoundException e) {
				Log.e(TAG, "No activity found for " + url);
			}
		}

		@JavascriptInterface
		public void changeStation(String newCallSign, String newAuthToken) {
			// Passes ignoreMulti true, so the new station's page loads with
			// ignoreMultiStationMenu=true.
			loadWebView(newCallSign, newAuthToken, gcmRegId, true);
		}

		@JavascriptInterface
		public void createTimePicker(final String mode, String title) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
			builder.setCancelable(true);
			builder.setTitle(title);
			final TimePicker timePicker = new TimePicker(this.activity);
			if (mode.equals("sleeptimer")) {
				timePicker.setIs24HourView(true);
				timePicker.setCurrentHour(0);
				timePicker.setCurrentMinute(0);
			} else if (mode.equals("alarmclock")) {
				Calendar c = Calendar.getInstance();
				timePicker.setIs24HourView(false);
				timePicker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
				timePicker.setCurrentMinute(c.get(Calendar.MINUTE));
			}
			FrameLayout parent = new FrameLayout(this.activity);
			parent.addView(timePicker, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
			builder.setView(parent);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					webviewWv.post(new Runnable() {
						@Override
						public void run() {
							if (mode.equals("sleeptimer")) {
								// Converts the picked duration to seconds. Example: 1 h 30 min
								// gives 3600 + 1800 = 5400, sent as setSleepTime(5400).
								int seconds = timePicker.getCurrentHour() * 3600;
								seconds += timePicker.getCurrentMinute() * 60;
								webviewWv.loadUrl("javascript:setSleepTime(" + seconds + ")");
							} else if (mode.equals("alarmclock")) {
								// The hour is read as 0–23 even in the 12-hour view and padded to
								// two digits. Example: 7:05 PM sends alarmSet('19:05').
								webviewWv.loadUrl("javascript:alarmSet('"
										+ String.format("%02d", timePicker.getCurrentHour()) + ":"
										+ String.format("%02d", timePicker.getCurrentMinute()) + "')");
							}
						}
					});
					dialog.dismiss();
				}
			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			Dialog dialog = builder.create();
			dialog.show();

		}

		@JavascriptInterface
		public void createAlarm(int hour, int minute, int repeatDay, int id) {
			alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			Calendar nowCal = Calendar.getInstance();
			Calendar alarmCal = Calendar.getInstance();
			if (repeatDay > 0) {
				alarmCal.set(Calendar.DAY_OF_WEEK, repeatDay);
			}
			alarmCal.set(Calendar.HOUR_OF_DAY, hour);
			alarmCal.set(Calendar.MINUTE, minute);
			alarmCal.set(Calendar.SECOND, 0);
			long alarmMillis = alarmCal.getTimeInMillis();
			if (alarmCal.before(nowCal)) {
				if (repeatDay > 0) {
					// 604800000 ms is seven days (7 × 86,400,000), the same weekly interval used
					// for setRepeating below.
					alarmMillis += 604800000L;
				} else {
					alarmMillis += AlarmManager.INTERVAL_DAY;
				}
			}
			alarmCal.setTimeInMillis(alarmMillis);
			Intent intent = new Intent(getApplicationContext(), AlarmReceiver.class);
			// The page-supplied id is the request code, so alarms with different ids get separate
			// PendingIntents, while reusing an id replaces the earlier alarm.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), id, intent,
					0);
			if (repeatDay > 0) {
				alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, alarmMillis, 604800000L, pendingIntent);
			} else {
				alarmManager.set(AlarmManager.RTC_WAKEUP, alarmMillis, pendingIntent);
			}
			storeAlarmId(id, true);
		}

		@JavascriptInterface
		public void cancelAllAlarms() {
			alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			Intent updateServiceIntent = new Intent(getApplicationContext(), AlarmReceiver.class);
			// Rebuilds each PendingIntent with the same intent and stored request code so cancel
			// matches it; the IDs parse as integers because storeAlarmId writes them with
			// String.valueOf.
			for (String id : getGCMPreferences(context).getStringSet(PROPERTY_ALARM_IDS, new HashSet<String>())) {
				PendingIntent pendingUpdateIntent = PendingIntent.getBroadcast(getApplicationContext(),
						Integer.parseInt(id), updateServiceIntent, 0);
				try {
					alarmManager.cancel(pendingUpdateIntent);
				} catch (Exception e) {
					Log.e(TAG, "AlarmManager update was not canceled. " + e.toString());
				}
			}
			// The stored set is removed only after every alarm has been tried, including any whose
			// cancel threw.
			getGCMPreferences(context).edit().remove(PROPERTY_ALARM_IDS).commit();
		}

		@JavascriptInterface
		public void cancelAlarm(int id) {
			alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			Intent intent = new Intent(getApplicationContext(), AlarmReceiver.class);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), id, intent,
					0);
			alarmManager.cancel(pendingIntent);
			storeAlarmId(id, false);
		}

		@JavascriptInterface
		public void streamPlay(String streamUrl, String streamType, int streamPos) {
			// Starts PlayerService with the source, type and start position in the extras, then
			// marks the remote control as playing with pause, stop, next and previous enabled.
			audioIntent = new Intent(activity, PlayerService.class);
			audioIntent.putExtra("streamSrc", streamUrl);
			audioIntent.putExtra("streamType", streamType);
			audioIntent.putExtra("streamPos", streamPos);
			startService(audioIntent);
			mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
			mRemoteControlClientCompat.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PAUSE
					| RemoteControlClient.FLAG_KEY_MEDIA_STOP | RemoteControlClient.FLAG_KEY_MEDIA_NEXT
					| RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS);

		}

		@JavascriptInterface
		public void streamStop() {
			Intent theIntent = new Intent(activity, PlayerService.class);
			// The service is stopped only while it reports playing, but the remote-control state
			// is set to stopped either way.
			if (PlayerService.isPlaying) {
				try {
					stopService(theIntent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
		}

		@JavascriptInterface
		public void seekTo(int newTime) {
			if (PlayerService.isPlaying) {
				// The page sends seconds and the player expects milliseconds. Example: 90 becomes
				// 90000.
				PlayerService.exoPlayer.seekTo(newTime * 1000);
			}
		}

		@JavascriptInterface
		public void updateMeta(String artist, String title, long duration, String albumArtUrl) {
			Log.d(TAG, "artist = " + artist);
			Log.d(TAG, "title = " + title);
			Log.d(TAG, "duration = " + duration);
			Log.d(TAG, "albumArtUrl = " + albumArtUrl);

			// Artwork is downloaded synchronously here, which works because bridge calls arrive
			// off the UI thread; a failed download leaves the artwork null.
			Bitmap theBitmap = null;
			if (albumArtUrl != null) {
				theBitmap = getBitmapFromURL(albumArtUrl);
			}
			try {
				mRemoteControlClientCompat.editMetadata(true).putBitmap(RemoteControlClientCompat.MetadataEditorCompat.
						METADATA_KEY_ARTWORK, theBitmap).putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, artist).
						putString(
								MediaMetadataRetriever.METADATA_KEY_TITLE, title).putLong(MediaMetadataRetriever.
								METADATA_KEY_DURATION, duration).apply();
				// The text becomes "title - artist", or whichever one is non-null, or the app_name
				// string when both are null. Example: title "Song" with a null artist gives
				// "Song".
				String notificationString = null;
				if (title != null) {
					notificationString = title;
				}
				if (artist != null) {
					notificationString = (notificationString == null) ? artist : notificationString + " - " + artist;
				}
				if (notificationString != null) {
					notificationBuilder.setContentText(notificationString);
				} else {
					Resources appR = getApplicationContext().getResources();
					CharSequence appTitle = appR.getText(appR.getIdentifier("app_name", "string",
							getApplicationContext().getPackageName()));
					notificationBuilder.setContentText(appTitle);
				}
				try {
					notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
					notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(),
							R.drawable.ic_launcher));
					// While in the foreground the notification is not reposted; the updated
					// builder text shows at the next onPause.
					if (isRunningInBackground) {
						notificationManager.notify(0, notificationBuilder.build());
					}
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@JavascriptInterface
		public void showAlert(String title, String message, String positiveButton, String negativeButton,
							  final boolean isExit) {
			// Only one alert is tracked at a time, so any alert still showing is dismissed before
			// the new one replaces it in the field.
			if ((alertDialog != null) && alertDialog.isShowing()) {
				Log.e(TAG, "dismissing alertDialog");
				alertDialog.dismiss();
			}
			alertDialogBuilder = new AlertDialog.Builder(this.activity);
			alertDialogBuilder.setTitle(title);
			alertDialogBuilder.setMessage(message);
			alertDialogBuilder.setCancelable(true);
			// An empty label leaves that button out, so passing "" as the negative label gives a
			// dialog with just one button.
			if (positiveButton.length() > 0) {
				alertDialogBuilder.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						if (isExit) {
							stopService(new Intent(JavaScriptInterface.this.activity, PlayerService.class));

							try {
								unregisterReceiver(gcmReceiver);
								unregisterReceiver(playerserviceReceiver);
								unregisterReceiver(mediabuttonReceiver);
							} catch (Exception e) {
								e.printStackTrace();
							}

							try {
								trimCache(MainActivity.this);
							} catch (Exception e) {
								e.printStackTrace();
							}
							// Notification id 0 is removed before the process exits.
							notificationManager.cancel(0);
							System.exit(0);
						} else {
							dialog.cancel();
						}
					}
				});
			}
			if (negativeButton.length() > 0) {
				alertDialogBuilder.setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
			}
			alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		}

		@JavascriptInterface
		public void dismissAlert() {
			if ((alertDialog != null) && alertDialog.isShowing()) {
				Log.e(TAG, "dismissing alertDialog");
				alertDialog.dismiss();
			}
		}
	}

	/**
	 * Blocks while it downloads and decodes; it returns null on any IOException or when the stream
	 * cannot be decoded as an image.
	 */
	public static Bitmap getBitmapFromURL(String src) {
		Bitmap bitmap = null;
		try {
			URL url = new URL(src);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			connection.connect();
			InputStream input = connection.getInputStream();
			bitmap = BitmapFactory.decodeStream(input);
			input.close();
			connection.disconnect();
		} catch (IOException e) {
		}
		return bitmap;
	}

}
