/*
 * Shows the ad that StepAds currently holds and lets the user take it or leave it. The Ad is read
 * once in onCreate. Its title and description are set at once. The icon is downloaded
 * asynchronously and decoded into its view when the response arrives. The yes and no listeners
 * capture the same Ad, to open its URL or to close the screen.
 */
package com.garribex.ads;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.turbomanage.httpclient.AsyncCallback;
import com.turbomanage.httpclient.HttpResponse;
import com.turbomanage.httpclient.android.AndroidHttpClient;

public class AdActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ad);

		final Ad ad = StepAds.getAd();

		((TextView) findViewById(R.id.step_ads_title)).setText(ad.getTitle());
		((TextView) findViewById(R.id.step_ads_body)).setText(ad.getDescription());

		// The icon URL is used as the client's base URL, so the request path is empty and no
		// parameters are sent.
		new AndroidHttpClient(ad.getIcon()).get("", null, new AsyncCallback() {
			@Override
			public void onComplete(HttpResponse httpResponse) {
				byte[] icon = httpResponse.getBody();
				((ImageView) findViewById(R.id.step_ads_icon))
						.setImageBitmap(BitmapFactory.decodeByteArray(icon, 0, icon.length));
			}
		});

		findViewById(R.id.step_ads_button_yes).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ad.getUrl()));
				startActivity(Intent.createChooser(intent, getString(R.string.step_ads_open_with)));
			}
		});

		findViewById(R.id.step_ads_button_no).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
