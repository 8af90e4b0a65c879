/*
 * Checks the wallpaper screens under Robolectric while requests are held back. It covers the
 * list's thumbnails and layout, opening a wallpaper in the pager between its neighbours, the back
 * press that shows an interstitial and closes, and the exit extra. Images are matched by their
 * top-left pixel against the asset decoded directly, which ties a view to its file without
 * comparing whole bitmaps.
 */
package com.garribex.wallpaper_s5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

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
public class WallpaperTest {

    @Before
    public void holdAdRequests() {
        // This executor is never drained, so any AsyncTask, including the HTTP client's requests,
        // stays queued and never reaches the network.
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
    }

    private static ListActivity list() {
        return Robolectric.buildActivity(ListActivity.class).setup().get();
    }

    private static View cell(ListActivity list, int row, int id) {
        // A null convertView makes the adapter build a fresh row on every call, and the cell with
        // the given id is taken from it.
        return list.getListAdapter().getView(row, null, list.getListView()).findViewById(id);
    }

    private static int colour(ImageView image) {
        // The cast needs the image to have been set as a bitmap, and only its top-left pixel is
        // compared.
        return ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0);
    }

    @Test
    public void listShowsDownsampledThumbnailsThreeToARow() throws Exception {
        ListActivity list = list();

        // Five wallpapers at three per row need ceil(5 / 3) = 2 rows. That leaves the sixth cell,
        // row 1's third, to be hidden below.
        assertEquals(2, list.getListAdapter().getCount());
        ImageView fifth = (ImageView) cell(list, 1, R.id.list_row_item2).findViewById(R.id.list_item_image);
        // 720x1280 wallpapers for a 104 px cell: sampled by the smaller of the two ratios, 14
        assertEquals(51, ((BitmapDrawable) fifth.getDrawable()).getBitmap().getWidth());
        // Row 1's second cell is the fifth item overall, so it must show wallpaper 5.
        assertEquals(BitmapFactory.decodeStream(list.getAssets().open("wallpaper/5.png")).getPixel(0, 0), colour(fifth));
        assertEquals(View.INVISIBLE, cell(list, 1, R.id.list_row_item3).getVisibility());
        assertEquals(View.VISIBLE, cell(list, 0, R.id.list_row_item3).getVisibility());
    }

    @Test
    public void tappingAThumbnailOpensThatWallpaperAmongItsNeighbours() throws Exception {
        ListActivity list = list();
        // Row 0's second cell is wallpaper 2. The test expects the started intent to carry its
        // list position to ViewActivity.
        cell(list, 0, R.id.list_row_item2).performClick();
        ViewActivity view = Robolectric.buildActivity(ViewActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        ViewPager pager = (ViewPager) view.findViewById(R.id.pager);

        // Because of the pager's reverse order, moving one page forward from wallpaper 2 shows
        // wallpaper 1.
        for (int wallpaper : new int[] {2, 1}) {
            int page = pager.getCurrentItem();
            assertEquals(String.valueOf(wallpaper), pager.getAdapter().getPageTitle(page));
            ViewGroup shown = (ViewGroup) view.getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:" + R.id.pager + ":" + page).getView();
            assertEquals(BitmapFactory.decodeStream(view.getAssets().open("wallpaper/" + wallpaper + ".png")).getPixel(0, 0),
                    colour((ImageView) shown.getChildAt(0)));
            pager.setCurrentItem(page + 1);
        }
    }

    @Test
    public void backShowsAnInterstitialAndClosesTheList() {
        ListActivity list = list();
        list.onBackPressed();

        assertTrue(list.isFinishing());
        // The AppBrain class on the test classpath only logs under the tag AppBrain, so an entry
        // there shows that an interstitial was requested.
        assertFalse(ShadowLog.getLogsForTag("AppBrain").isEmpty());
    }

    @Test
    public void exitExtraClosesWithoutLoadingTheList() {
        Intent exit = new Intent(RuntimeEnvironment.getApplication(), ListActivity.class)
                .putExtra(ListActivity.INTENT_EXTRA_EXIT_APP, true);
        ListActivity list = Robolectric.buildActivity(ListActivity.class, exit).setup().get();

        assertTrue(list.isFinishing());
        // No adapter means the list was never loaded: with the exit extra set, the activity
        // finished before filling it.
        assertNull(list.getListAdapter());
    }
}
