/*
 * Drives StepAds end to end under Robolectric. Each test writes the ads.json that a local server
 * returns, launches ListActivity, and steps the background executor and the main looper by hand,
 * so the ad request and the timed display happen at known moments. The tests check which ad is
 * picked and recorded, what is logged when the body is not JSON, and what AdActivity shows and
 * does on each button. A last test checks that every R constant resolves to its own resource name.
 */
package com.garribex.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import adserver.AdServer;

import com.garribex.wallpaper_s5.ListActivity;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StepAdsTest {

    /**
     * AsyncTasks wait in this executor until run() drains it, so a test decides when the ad and
     * icon requests actually go out.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    private ServerSocket server;
    private Path folder;

    /** The ad server stand-in, reached over TLS by the proxy setting as the README's start does. */
    @Before
    public void startServer() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(background);
        folder = Files.createTempDirectory("ads");
        // The ads' icon URL points at this copy of a wallpaper asset, so AdActivity decodes a real
        // bitmap.
        Files.copy(RuntimeEnvironment.getApplication().getAssets().open("wallpaper/1.png"), folder.resolve("icon.png"));
        // Port 0 lets the system pick a free port, which is read back below for the proxy setting.
        server = AdServer.start(0, folder);
        // With these properties, every HTTPS connection from this JVM goes through the local
        // server, whatever host the URL names. This way ads.server.example never has to resolve.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.getLocalPort()));
    }

    @After
    public void stopServer() throws Exception {
        // Closing the socket makes accept() throw, which ends the server's accept loop.
        server.close();
    }

    private static String ads(long period, String... packages) {
        String list = "";
        for (String pkg : packages) {
            list += String.format(",{'title': 'Title %1$s', 'description': 'About %1$s', 'package': '%1$s', 'native': false,"
                    + " 'url': 'https://ads.server.example/%1$s', 'icon': 'https://ads.server.example/icon.png'}", pkg);
        }
        return "{'period': " + period + ", 'ads': [" + list.substring(1) + "]}";
    }

    /**
     * Runs all queued background tasks first, then advances the main clock by time. A response
     * made in the background is therefore delivered on the main thread in the same step.
     * Duration.ZERO delivers pending work without moving the clock.
     */
    private void run(Duration time) {
        background.runAll();
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /** Starts the app as the launcher does, with the server answering ads, and runs its first 15 s. */
    private Activity start(String answer) throws Exception {
        Files.writeString(folder.resolve("ads.json"), answer);
        Activity list = Robolectric.buildActivity(ListActivity.class).setup().get();
        // Checking after 14 s that nothing has started, then running one more second, pins the
        // ad's appearance to after 14 s and no later than 15 s.
        run(Duration.ofSeconds(14));
        assertNull(shadowOf(list).getNextStartedActivity());
        run(Duration.ofSeconds(1));
        return list;
    }

    @Test
    public void startFetchesAndShowsTheFirstAdThenWaitsForThePeriod() throws Exception {
        // A period of 3600000 ms is one hour. The second init below, 15 s later, must therefore
        // start no further ad.
        Activity list = start(ads(3600000, "one.pkg", "two.pkg"));

        assertEquals(AdActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        assertEquals("one.pkg", StepAds.getAd().getPkg());
        assertEquals(Arrays.asList("one.pkg"), StepAds.getShownAds(list));
        assertEquals(3600000, StepAds.getPeriodBetweenAds(list));
        assertTrue(StepAds.getLastRequestTime(list) > 0);

        StepAds.init(list);
        run(Duration.ofSeconds(15));
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void adsShownBeforeOrInstalledArePassedOver() throws Exception {
        StepAds.addAdToShownList(Robolectric.buildActivity(Activity.class).get(), "shown.pkg");
        // Two ads are expected to be skipped: shown.pkg, recorded above through a throwaway
        // activity, and com.garribex.wallpaper_s5, which the test expects to count as installed.
        // That leaves new.pkg as the first ad, and it is added after the earlier entry in the
        // shown list.
        Activity list = start(ads(StepAds.PERIOD_BETWEEN_ADS, "shown.pkg", "com.garribex.wallpaper_s5", "new.pkg"));

        assertEquals("new.pkg", StepAds.getAd().getPkg());
        assertEquals(Arrays.asList("shown.pkg", "new.pkg"), StepAds.getShownAds(list));
    }

    @Test
    public void aBodyThatIsNotTheJsonShowsNothing() throws Exception {
        // A non-JSON body must be logged under StepAds.LOG_TAG, start no activity and record
        // nothing as shown.
        Activity list = start("<html>Service Unavailable</html>");

        assertTrue(ShadowLog.getLogsForTag(StepAds.LOG_TAG).stream()
                .anyMatch(log -> log.msg.equals("cannot parse the ads data as json")));
        assertNull(shadowOf(list).getNextStartedActivity());
        assertTrue(StepAds.getShownAds(list).isEmpty());
    }

    @Test
    public void adActivityShowsTheAdAndAnswersYesAndNo() throws Exception {
        Activity list = start(ads(StepAds.PERIOD_BETWEEN_ADS, "one.pkg"));
        // Opens AdActivity with the exact intent the list started. run(Duration.ZERO) then sends
        // the icon request and delivers its callback, so the icon's drawable is set before the
        // asserts.
        AdActivity ad = Robolectric.buildActivity(AdActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        run(Duration.ZERO);

        assertEquals("Title one.pkg", ((TextView) ad.findViewById(R.id.step_ads_title)).getText().toString());
        assertEquals("About one.pkg", ((TextView) ad.findViewById(R.id.step_ads_body)).getText().toString());
        assertNotNull(((ImageView) ad.findViewById(R.id.step_ads_icon)).getDrawable());

        ad.findViewById(R.id.step_ads_button_yes).performClick();
        Intent chooser = shadowOf(ad).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser's title is the step_ads_open_with string, and the intent it wraps carries
        // the ad's URL as its data.
        assertEquals("Open with", chooser.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("https://ads.server.example/one.pkg",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());

        ad.findViewById(R.id.step_ads_button_no).performClick();
        assertTrue(ad.isFinishing());
    }

    @Test
    public void everyConstantOfRNamesItsOwnResource() throws Exception {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        for (Class<?> type : R.class.getClasses()) {
            for (Field field : type.getFields()) {
                int id = field.getInt(null);
                assertEquals(type.getSimpleName() + "/" + field.getName(),
                        resources.getResourceTypeName(id) + "/" + resources.getResourceEntryName(id));
            }
        }
    }
}
