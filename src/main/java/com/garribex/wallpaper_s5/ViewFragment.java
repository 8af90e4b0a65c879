/*
 * Makes one full-screen pager page by decoding an image from the assets' wallpaper folder into a
 * center-cropped ImageView. newInstance puts the file name in the arguments Bundle because Android
 * recreates fragments with the no-argument constructor and restores their arguments, but not their
 * fields.
 */
package com.garribex.wallpaper_s5;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

public class ViewFragment extends Fragment {

    private static final String ARG_NAME = "name";

    public static ViewFragment newInstance(String name) {
        ViewFragment fragment = new ViewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_NAME, name);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView image = new ImageView(getActivity());
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        try (InputStream is = getActivity().getAssets().open("wallpaper/" + getArguments().getString(ARG_NAME))) {
            image.setImageBitmap(BitmapFactory.decodeStream(is));
        } catch (IOException e) {
            // An asset that can't be opened leaves the page blank: the trace is printed and the
            // empty ImageView is still returned.
            e.printStackTrace();
        }
        return image;
    }
}
