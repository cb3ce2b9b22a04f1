/*
 * Launches the activity that the app's launcher intent names, through create, start and resume,
 * then prints the URL its WebView last loaded, whether that URL's asset path opens, and the names
 * of the registered JavaScript interfaces.
 */
package com.galvera.registerattendance;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.InputStream;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: no Android device runs here, so Robolectric is the host. This launches the app as the
 * launcher does and prints what its WebView loaded. Run it with: mvn -B -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> activityClass =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(activityClass, launch).create().start().resume().get();
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ShadowWebView shadow = shadowOf(webView);
        String url = shadow.getLastLoadedUrl();
        boolean opens;
        // Cutting the prefix turns the URL into an asset path; any exception, including one from a
        // null URL in the resource expression, is caught and reported as false.
        try (InputStream in = activity.getAssets().open(url.replace("file:///android_asset/", ""))) {
            opens = true;
        } catch (Exception e) {
            opens = false;
        }
        // Read by the shadow's private field name to list every interface, so this breaks if
        // Robolectric renames that field.
        Map<String, Object> interfaces = ReflectionHelpers.getField(shadow, "javascriptInterfaces");
        System.out.println(activityClass.getSimpleName() + " loaded " + url);
        System.out.println("opens from the app's assets: " + opens);
        System.out.println("JavaScript interfaces: " + interfaces.keySet());
    }
}
