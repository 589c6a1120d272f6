/*
 * Launches the app under Robolectric the way the launcher would and prints the resulting view tree
 * to standard output. start() resolves the package's launch intent, drives MainActivity through
 * setup, lets queued main-looper work run, then hands the window's decor view to print(), which
 * walks it depth-first. Only visible views that carry an id or text are printed, indented two
 * spaces per nesting level, so the output lists roughly what a user would see.
 */
package com.galderix.dyxhh;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * Not a test: starts the app under Robolectric as Android does (the manifest's App, then the
 * launcher activity) and prints what the screen shows. README: "Start the app".
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        // The intent comes from the package manager so the activity gets the same action and
        // category as a real launch; the package manager returns null if the manifest declares no
        // launcher activity.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup() runs create, start, postCreate, resume and visible, so the window and its views
        // exist before anything is printed.
        Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Runs main-looper tasks due within the next three seconds, such as posted or delayed
        // callbacks, so the printed tree shows the screen after they settle.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        System.out.println("application: " + activity.getApplication().getClass().getName());
        System.out.println("screen: " + activity.getClass().getName());
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View v, String indent) {
        // Returning here skips the whole subtree, because children of a hidden or gone parent are
        // not shown either.
        if (v.getVisibility() != View.VISIBLE) return;
        String id = v.getId() != View.NO_ID ? " #" + v.getResources().getResourceEntryName(v.getId()) : "";
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        String image = v instanceof ImageView && ((ImageView) v).getDrawable() != null ? " [image]" : "";
        // A view with only an image and no id or text prints no line, but its children are still
        // visited below.
        if (!id.isEmpty() || !text.isEmpty()) {
            System.out.println(indent + v.getClass().getSimpleName() + id + text + image);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i), indent + "  ");
            }
        }
    }
}
