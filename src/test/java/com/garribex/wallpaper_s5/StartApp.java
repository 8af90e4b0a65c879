/*
 * Walks the app screen by screen as a breadth-first queue. screens grows while it is read by
 * index, so every activity a screen starts is opened, run, saved and scanned in its own turn.
 * AsyncTasks go to a paused executor that is drained once per simulated second. Started intents
 * with no component are printed instead of opened, because only the app's own classes can be built
 * here.
 */
package com.garribex.wallpaper_s5;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The start: does the host's part for the app under Robolectric. It launches the manifest's
 * MAIN/LAUNCHER activity, lets each screen run for 20 s of the app's clock, opens every activity
 * that a screen starts, and prints each screen's activity and saves a PNG of it under target/.
 * Run: mvn test -Dtest=StartApp (README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private final PausedExecutorService background = new PausedExecutorService();

    @Test
    public void start() throws Exception {
        // AsyncTasks are queued in the paused executor, so they run only when runAll is called in
        // the loop below.
        ShadowPausedAsyncTask.overrideExecutor(background);
        Context context = RuntimeEnvironment.getApplication();
        List<Activity> screens = new ArrayList<>();
        // getLaunchIntentForPackage returns null when no launcher activity is declared. In that
        // case open fails on getComponent().
        screens.add(open(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())));
        // An index loop is used instead of an iterator because open() appends to screens inside
        // the loop, and an iterator would throw ConcurrentModificationException.
        for (int i = 0; i < screens.size(); i++) {
            Activity activity = screens.get(i);
            // Draining the executor before each one-second idle lets a request queued by a
            // callback in one second run in the next. Chains of requests therefore settle within
            // the screen's turn.
            for (int second = 0; second < 20; second++) {
                background.runAll();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            }
            save(activity);
            // getNextStartedActivity removes each intent it returns, so this loop empties the
            // activity's queue of started intents.
            for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
                if (started.getComponent() != null) screens.add(open(started));
                else System.out.println("started outside the app: " + started);
            }
        }
    }

    private Activity open(Intent intent) throws Exception {
        // asSubclass throws at once if the component names a class that is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private void save(Activity activity) throws Exception {
        View window = activity.getWindow().getDecorView();
        // createBitmap throws if either size is 0, so this relies on setup() and the idling having
        // laid out the decor view.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The file is named by the simple class name, so two screens of the same activity class
        // write the same PNG, and the later one wins.
        String file = "target/" + activity.getClass().getSimpleName() + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Screens that called finish() are flagged, since the saved image shows them just before
        // they close.
        System.out.println(activity.getClass().getName() + (activity.isFinishing() ? " (finished)" : "") + ": " + file);
    }
}
