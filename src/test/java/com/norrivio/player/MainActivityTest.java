/*
 * Drives MainActivity as the station web player. Launching with Play services present stores a
 * registration id with the app version and loads the station page with it; without them an exit
 * alert is shown instead. Further tests cover deep links that run once the page finishes, which
 * links stay in the WebView, receivers across pause and resume, and the page's calls for titles,
 * links, stations, time pickers, alerts and push messages. Most results are read from the last URL
 * the WebView loaded, since the activity answers the page with javascript: URLs.
 */
package com.norrivio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TimePicker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.TimeZone;

public class MainActivityTest extends AppTestCase {
    /**
     * The station page URL up to the device id. The tests append the registration id, or see
     * "null" when none was obtained.
     */
    private static final String PAGE = "http://localhost:8080/player/?stationCallSign=NRVO&authToken=local-token&deviceId=";

    @Test
    public void launchRegistersAndLoadsTheStationPage() throws Exception {
        installPlayServices();
        final MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        // The page can load after launch returns, so the test polls until a URL appears.
        waitFor(() -> lastUrl(activity) != null);
        String id = activity.getSharedPreferences("MainActivity", 0).getString("registration_id", "");
        assertTrue(id.length() > 0);
        // The version is saved next to the id, so a later launch can tell whether the id belongs
        // to the running build.
        assertEquals(1, activity.getSharedPreferences("MainActivity", 0).getInt("appVersion", 0));
        assertEquals(PAGE + id, lastUrl(activity));
        WebView webView = webView(activity);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void savedRegistrationIsReusedOnlyForTheSameAppVersion() throws Exception {
        installPlayServices();
        app.getSharedPreferences("MainActivity", 0).edit().putString("registration_id", "saved-id")
                .putInt("appVersion", 1).commit();
        final MainActivity same = launch(new Intent(Intent.ACTION_MAIN));
        waitFor(() -> lastUrl(same) != null);
        assertEquals(PAGE + "saved-id", lastUrl(same));

        // A stored version that differs from the running one makes the saved id stale, so a new id
        // must be obtained, stored and used in the URL.
        app.getSharedPreferences("MainActivity", 0).edit().putInt("appVersion", 0).commit();
        final MainActivity updated = launch(new Intent(Intent.ACTION_MAIN));
        waitFor(() -> lastUrl(updated) != null);
        assertNotEquals(PAGE + "saved-id", lastUrl(updated));
        assertEquals(lastUrl(updated), PAGE + app.getSharedPreferences("MainActivity", 0)
                .getString("registration_id", ""));
    }

    @Test
    public void missingPlayServicesShowsTheExitAlertAndLoadsNoPage() {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        assertNull(lastUrl(activity));
        // At least two dialogs are shown; only the latest, the exit alert, is checked.
        assertTrue(ShadowDialog.getShownDialogs().size() >= 2);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("Google Play Services is required.  App will now exit.", shadowOf(alert).getMessage());
    }

    private String deepLink(String action) throws Exception {
        final MainActivity activity = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("norrivioplayer://" + action)));
        waitFor(() -> lastUrl(activity) != null);
        WebView webView = webView(activity);
        // The test calls onPageFinished itself, so that the deep link's script runs after the page
        // loads.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, lastUrl(activity));
        return lastUrl(activity);
    }

    @Test
    public void deepLinksRunTheirScriptOnceTheStationPageHasLoaded() throws Exception {
        installPlayServices();
        // A live link adds no script, so the last URL stays the station page. ondemand and
        // stationinfo each load one javascript: URL.
        assertTrue(deepLink("live").startsWith(PAGE));
        assertEquals("javascript:page_load('on_demand')", deepLink("ondemand"));
        assertEquals("javascript:page_load('live_stream'); doStationInfoClick();", deepLink("stationinfo"));
    }

    @Test
    public void linksOnTheContentOriginStayOthersOpenOutside() {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        WebView webView = webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Returning false keeps a link on the same scheme, host and port inside the WebView. Port
        // 9090 differs from 8080, so that link goes out as ACTION_VIEW.
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://localhost:8080/player/other.html"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://localhost:9090/player/"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://localhost:9090/player/", opened.getDataString());

        // checkActivities(true) makes Robolectric refuse intents that no installed activity
        // handles. The link is still kept out of the WebView, but nothing is recorded as started.
        shadowOf(app).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.org/"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void pauseNotifiesAndUnregistersResumeRegistersBackMovesToBack() {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        MainActivity activity = controller.get();
        // Receivers are checked by action. gcmIntent is registered while the activity runs; pause
        // must unregister it along with the player service and media button receivers.
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent("gcmIntent")));
        controller.pause();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 0 is the one posted on pause. It carries the app name and a content
        // intent back to MainActivity.
        Notification notification = shadowOf(nm).getNotification(0);
        assertEquals("Norrivio Player", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Norrivio Player", notification.tickerText.toString());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent("gcmIntent")));
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(PlayerService.PLAYERSERVICE_RESULT)));
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(MusicIntentReceiver.RECEIVER_ACTION)));
        controller.resume();
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(MusicIntentReceiver.RECEIVER_ACTION)));
        // Back must move the task to the back and leave the activity running rather than finish
        // it.
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void pageSetsTitleOpensLinksAndChangesStation() throws Exception {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        js(activity, "setAppTitle", "Live");
        assertEquals("Live", activity.getTitle().toString());
        js(activity, "openLinkExternal", "https://example.org/news");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.org/news", opened.getDataString());
        shadowOf(app).checkActivities(true);
        // A scheme that nothing handles must start no activity, and the bridge call must return
        // normally.
        js(activity, "openLinkExternal", "nosuchscheme://news");
        assertNull(shadowOf(activity).getNextStartedActivity());
        js(activity, "changeStation", "KXYZ", "other-token");
        // No registration ran in this test, so deviceId reads null, and
        // ignoreMultiStationMenu=true is appended after the new call sign and token.
        assertEquals("http://localhost:8080/player/?stationCallSign=KXYZ&authToken=other-token&deviceId=null"
                + "&ignoreMultiStationMenu=true", lastUrl(activity));
    }

    private static TimePicker showPicker(MainActivity activity, String mode) throws Exception {
        js(activity, "createTimePicker", mode, "Pick");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Pick", shadowOf(dialog).getTitle().toString());
        // The dialog's custom view is a FrameLayout with the TimePicker as its first child.
        return (TimePicker) ((FrameLayout) shadowOf(dialog).getView()).getChildAt(0);
    }

    private static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling here makes sure the click's posted work, including the javascript: load, has run
        // before the URL is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void timePickerSendsSleepTimeOrAlarmTimeAndCancelOnlyCloses() throws Exception {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        TimePicker picker = showPicker(activity, "sleeptimer");
        // The sleep timer opens at 0 hours. 1 h 30 min is sent in seconds: 1*3600 + 30*60 = 5400.
        assertEquals(0, (int) picker.getCurrentHour());
        picker.setCurrentHour(1);
        picker.setCurrentMinute(30);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("javascript:setSleepTime(5400)", lastUrl(activity));

        // An afternoon hour of the day, where Calendar.HOUR would differ from it.
        int offset = 14 - Calendar.getInstance(TimeZone.getTimeZone("GMT")).get(Calendar.HOUR_OF_DAY);
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", offset)));
        try {
            picker = showPicker(activity, "alarmclock");
            assertEquals(Calendar.getInstance().get(Calendar.HOUR_OF_DAY), (int) picker.getCurrentHour());
            assertTrue(picker.getCurrentHour() >= 12);
        } finally {
            // The default zone is shared by the whole process, so it is restored before the rest
            // of this test and any later tests.
            TimeZone.setDefault(zone);
        }
        picker.setCurrentHour(15);
        picker.setCurrentMinute(5);
        press(DialogInterface.BUTTON_POSITIVE);
        // The alarm time is sent as zero-padded hours and minutes on the 24-hour clock: 15 and 5
        // give '15:05'.
        assertEquals("javascript:alarmSet('15:05')", lastUrl(activity));

        showPicker(activity, "alarmclock");
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Cancel only closes the dialog. The URL is still the one from the earlier alarm, so no
        // script ran.
        assertEquals("javascript:alarmSet('15:05')", lastUrl(activity));
    }

    @Test
    public void pageShowsAndDismissesAlerts() throws Exception {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        js(activity, "showAlert", "Title", "Message", "Yes", "No", false);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Title", shadowOf(alert).getTitle().toString());
        assertEquals("Message", shadowOf(alert).getMessage().toString());
        assertEquals("No", alert.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(alert.isShowing());

        // With an empty negative label, the alert stays open until the page dismisses it through
        // the bridge.
        js(activity, "showAlert", "Again", "Message", "OK", "", false);
        alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        js(activity, "dismissAlert");
        assertFalse(alert.isShowing());
    }

    @Test
    public void pushMessageReachesTheOpenActivityAsAnAlert() throws Exception {
        installPlayServices();
        launch(new Intent(Intent.ACTION_MAIN));
        // A GCM receive broadcast aimed at this app, with the text in "msg". It is sent on as
        // gcmIntent, and the open activity shows it under the title "Alert".
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .addCategory(app.getPackageName()).putExtra("msg", "Storm warning");
        app.sendBroadcast(message);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Alert", shadowOf(alert).getTitle().toString());
        assertEquals("Storm warning", shadowOf(alert).getMessage().toString());
        assertTrue(alert.isShowing());
    }
}
