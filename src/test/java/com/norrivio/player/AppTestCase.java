/*
 * Base for the Robolectric tests. Each test starts from the Robolectric application with
 * PlayerService.isPlaying reset. The helpers launch MainActivity, find its WebView, call the
 * JavaScript bridge by method name, read the last loaded URL, collect sent broadcasts and poll for
 * results that arrive later. lastUrl, js and waitFor idle the main looper first, so posted work
 * has run before a value is read.
 */
package com.norrivio.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Starts MainActivity as Android does and calls its JavaScript interface as the page would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected Application app;

    @Before
    public void setUpApp() {
        app = RuntimeEnvironment.getApplication();
        // This static flag outlives a single test in the same process, so it is cleared before
        // each one.
        PlayerService.isPlaying = false;
    }

    /** Plays a device that has Google Play services installed. */
    protected void installPlayServices() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.gms";
        // Without this package, launching is expected to show the exit alert and load no page, as
        // MainActivityTest checks.
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    protected MainActivity launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    protected static WebView webView(MainActivity activity) {
        return (WebView) activity.findViewById(R.id.webView);
    }

    protected static String lastUrl(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    protected static Object js(MainActivity activity, String name, Object... args) throws Exception {
        Object jsInterface = shadowOf(webView(activity)).getJavascriptInterface("JSInterface");
        // getMethods lists public methods, inherited ones included. The first method with a
        // matching name is called whatever its parameter count, so args must fit that method's
        // parameters or invoke throws.
        for (Method method : jsInterface.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                Object result = method.invoke(jsInterface, args);
                shadowOf(Looper.getMainLooper()).idle();
                return result;
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The given extra of each broadcast with this action that the app has sent. */
    protected List<String> broadcastExtras(String action, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                values.add(intent.getStringExtra(extra));
            }
        }
        return values;
    }

    /** Runs the main looper until the condition holds, for work that other threads hand back to it. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // The budget is ten seconds. The condition is checked again every 20 ms after the looper
        // is drained, and once the budget is spent an AssertionError ends the test.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }
}
