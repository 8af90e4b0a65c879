/*
 * Shows the "wallpaper" asset images as a grid built from list rows of three square thumbnails,
 * each a third of the screen width minus two spacings. Each row inflates a fresh layout and
 * decodes its thumbnails from assets with a downsampling factor. Cells past the end of the data
 * are hidden, and each cell gets a listener that opens ViewActivity with that cell's flat index
 * into the asset list. Pressing back, or an incoming intent flagged with INTENT_EXTRA_EXIT_APP,
 * shows an interstitial ad before the default back handling.
 */
package com.garribex.wallpaper_s5;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.appbrain.AppBrain;
import com.garribex.wallpaper_s5.supers.SuperListActivity;

import java.io.IOException;
import java.io.InputStream;

public class ListActivity extends SuperListActivity {

    public static final String INTENT_EXTRA_ITEM_POSITION = "INTENT_EXTRA_ITEM_POSITION";
    public static final String INTENT_EXTRA_EXIT_APP = "INTENT_EXTRA_EXIT_APP";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_list);


        // Get device screen width in pixel
        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        float spacingPx = getResources().getDimension(R.dimen.list_item_spacing);
        // Example: a width of 1080 px and a spacing of 12 px give (1080 - 24) / 3 = 352 px per
        // thumbnail, truncated to an int.
        int thumbSize = (int) ((width - (spacingPx * 2)) / 3);

        // With the exit flag set, the activity goes straight to the back handling and never loads
        // the list.
        if (getIntent() != null && getIntent().getExtras() != null &&
            getIntent().getExtras().getBoolean(INTENT_EXTRA_EXIT_APP)) {

            onBackPressed();

        } else {
            try {
                // If listing fails, the exception is only printed and no adapter is set.
                String[] titles = getAssets().list("wallpaper");
                ListBaseAdapter listBaseAdapter = new ListBaseAdapter(this, titles, thumbSize);
                setListAdapter(listBaseAdapter);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBackPressed() {
        AppBrain.getAds().showInterstitial(this);
        super.onBackPressed();
    }

    private static class ListBaseAdapter extends BaseAdapter {

        private String[] data;
        private int thumbSize;
        private Activity activity;
        private LayoutInflater inflater;

        public ListBaseAdapter(Activity activity, String[] data, int width) {
            this.activity = activity;
            this.data = data;
            this.thumbSize = width;
            inflater = LayoutInflater.from(activity);
        }

        @Override
        public int getCount() {
            // Rounds up so that a partial last row still counts; 7 files give ceil(2.33) = 3 rows.
            double size = data.length / 3.00;
            return (int) Math.ceil(size);
        }

        @Override
        public String[] getItem(int position) {
            // Row p covers data indexes 3p, 3p+1 and 3p+2, with null for indexes past the end; row
            // 2 of 7 files yields [data[6], null, null].
            String[] arr = new String[3];
            arr[0] = data.length > position * 3 ? data[ position * 3 ] : null;
            arr[1] = data.length > position * 3 + 1 ? data[ position * 3 + 1 ] : null;
            arr[2] = data.length > position * 3 + 2 ? data[ position * 3 + 2 ] : null;
            return arr;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // convertView is not reused, so every call inflates and decodes a whole new row.
            ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.activity_list_row, parent, false);

            View rowItem1 = viewGroup.findViewById(R.id.list_row_item1);
            View rowItem2 = viewGroup.findViewById(R.id.list_row_item2);
            View rowItem3 = viewGroup.findViewById(R.id.list_row_item3);

            String[] item = getItem(position);
            Bitmap bm1 = null, bm2 = null, bm3 = null;
            // A decode failure skips the remaining decodes for this row; those cells keep a null
            // bitmap and are hidden below.
            try {
                if (item[0] != null) bm1 = getThumbBitmap(item[0]);
                if (item[1] != null) bm2 = getThumbBitmap(item[1]);
                if (item[2] != null) bm3 = getThumbBitmap(item[2]);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (bm1 != null) ((ImageView) rowItem1.findViewById(R.id.list_item_image)).setImageBitmap(bm1);
            else rowItem1.setVisibility(RelativeLayout.INVISIBLE);
            if (bm2 != null) ((ImageView) rowItem2.findViewById(R.id.list_item_image)).setImageBitmap(bm2);
            else rowItem2.setVisibility(RelativeLayout.INVISIBLE);
            if (bm3 != null) ((ImageView) rowItem3.findViewById(R.id.list_item_image)).setImageBitmap(bm3);
            else rowItem3.setVisibility(RelativeLayout.INVISIBLE);

            rowItem1.setLayoutParams(new LinearLayout.LayoutParams(thumbSize, thumbSize));
            rowItem2.setLayoutParams(new LinearLayout.LayoutParams(thumbSize, thumbSize));
            rowItem3.setLayoutParams(new LinearLayout.LayoutParams(thumbSize, thumbSize));

            // Each listener gets the flat index into the asset list, matching the mapping in
            // getItem.
            rowItem1.setOnClickListener(new OnItemClickListner(position * 3));
            rowItem2.setOnClickListener(new OnItemClickListner(position * 3 + 1));
            rowItem3.setOnClickListener(new OnItemClickListner(position * 3 + 2));

            return viewGroup;
        }

        private Bitmap getThumbBitmap(String path) {
            // Targets half the cell size in each direction, so a 352 px cell asks for 176 x 176.
            return decodeSampledBitmapFromResource(activity, path, thumbSize / 2, thumbSize / 2);
        }

        public static Bitmap decodeSampledBitmapFromResource(Context context, String path,
                                                             int reqWidth, int reqHeight) {
            Bitmap bitmap = null;
            AssetManager am = context.getAssets();

            final BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass decodes only the image bounds into options without allocating pixels;
            // it consumes the stream, so the asset is opened again for the real decode.
            options.inJustDecodeBounds = true;
            try (InputStream is = am.open("wallpaper/" + path)) {
                BitmapFactory.decodeStream(is, null, options);
            } catch (IOException e) {
                // A missing asset returns null, which getView treats as an empty, hidden cell.
                return bitmap;
            }

            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            try (InputStream is = am.open("wallpaper/" + path)) {
                bitmap = BitmapFactory.decodeStream(is, null, options);
            } catch (IOException e) {
            }

            return bitmap;
        }

        /**
         * Takes the smaller of the rounded height and width ratios, so the sampled image stays at
         * least roughly the requested size on one side. Example: 1920 x 1080 against 176 x 176
         * gives round(10.91) = 11 and round(6.14) = 6, so 6 is used. Images already within the
         * requested size keep 1.
         */
        public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
            final int height = options.outHeight;
            final int width = options.outWidth;
            int inSampleSize = 1;

            if (height > reqHeight || width > reqWidth) {

                final int heightRatio = Math.round((float) height / (float) reqHeight);
                final int widthRatio = Math.round((float) width / (float) reqWidth);

                inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
            }
            return inSampleSize;
        }

        public class OnItemClickListner implements View.OnClickListener {
            private int id;

            public OnItemClickListner(int id) {
                this.id = id;
            }

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, ViewActivity.class);
                intent.putExtra(INTENT_EXTRA_ITEM_POSITION, id);
                activity.startActivity(intent);
            }
        }

    }

}
