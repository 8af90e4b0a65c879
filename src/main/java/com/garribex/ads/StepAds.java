/*
 * Coordinates ad fetching. init compares the time since the last displayed ad with a period kept
 * in default shared preferences and, once that period has passed, sends an asynchronous GET to
 * SERVER_URL. The callback stores any new period the server sends, walks the returned ads and
 * hands the first valid one to Ad.show, which calls back into updateLastRequestTime and
 * addAdToShownList. The shown list is a single preference string of package names joined by ";",
 * and the last valid fetched ad is kept in a static field for getAd.
 */
package com.garribex.ads;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.turbomanage.httpclient.AsyncCallback;
import com.turbomanage.httpclient.HttpResponse;
import com.turbomanage.httpclient.android.AndroidHttpClient;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StepAds {

	/**
	 * 2 * 24 * 60 * 60 * 1000 is 172,800,000 ms; it is only the default, read when no period from
	 * the server has been stored.
	 */
	public static final long PERIOD_BETWEEN_ADS = 2 * 24 * 60 * 60 * 1000; // 2 days

	public static final long TIME_BETWEEN_REQUEST_AND_DISPLAY = 15 * 1000; // 15 seconds

	public static final String SERVER_URL = "https://ads.server.example";

	public static final String LOG_TAG = "StepAds";

	//Preferences keys
	private static final String PREF_LAST_REQUEST_TIME = "LAST_REQUEST_TIME";

	private static final String PREF_PERIOD_BETWEEN_ADS = "PREF_PERIOD_BETWEEN_ADS";

	private static final String PREF_SHOWN_ADS = "PREF_SHOWN_ADS";

	/**
	 * The name in the JSON response object which specifies the period between
	 * requesting new ads in milliseconds.
	 */
	public static final String RESPONSE_PERIOD_ARRAY_NAME = "period";

	/**
	 * The name of the array of ads in the JSON response object.
	 */
	public static final String RESPONSE_ADS_ARRAY_NAME = "ads";

	//the number of times for the AsynchHttpClient to retry on connect error
	public static final int NUMBER_OF_RETRIES = 3;


	/**
	 * Set only when a fetched ad passes isValid, just before show is called; it stays null
	 * otherwise and is never cleared here.
	 */
	private static Ad ad;

	/**
	 * Initialise the Ads library by requesting ads from the server once the
	 * period between ads has passed.
	 * 
	 * @param activity
	 *            The activity to use as context to save settings and show the
	 *            ad.
	 */
	public static void init(final Activity activity) {

		// Defaults to 0 when nothing is stored, so the first call always passes the period check;
		// the time is stored only once an ad is displayed, so a request that yields no valid ad is
		// repeated on the next init.
		long lastRequestTime = StepAds.getLastRequestTime(activity);

		long timeNow = Calendar.getInstance().getTimeInMillis();

		// Example: with the default period of 172,800,000 ms and a last time one day earlier, the
		// difference is 86,400,000, which is smaller, so no request is sent.
		if (timeNow - lastRequestTime < getPeriodBetweenAds(activity)) {
			Log.w(StepAds.LOG_TAG, "Period between requests has not passed yet.");
		} else {
			Log.i(LOG_TAG, "Trying to get new ad from the server " + SERVER_URL + " ...");

			AndroidHttpClient httpClient = new AndroidHttpClient(SERVER_URL);
			httpClient.setMaxRetries(NUMBER_OF_RETRIES);

			httpClient.get("/", null, new AdAsyncCallback(activity));

		}
	}

	/**
	 * Get the fetched ad from the server if any.
	 * 
	 * @return Get the ad instance or <code>null</code> if an ad was not
	 *         fetched.
	 */
	public static Ad getAd() {
		return ad;
	}

	/**
	 * Get the period between requesting new ads in milliseconds. This could be updated with each new fetched ad.
	 * @param activity The activity to load settings from
	 * @return The period between ads in milliseconds
	 */
	public static long getPeriodBetweenAds(Activity activity) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(activity);
		return settings.getLong(PREF_PERIOD_BETWEEN_ADS, PERIOD_BETWEEN_ADS);
	}
	
	static private class AdAsyncCallback extends AsyncCallback {

		private Activity mActivity;
		
		public AdAsyncCallback(Activity activity){
			mActivity = activity;
		}

		public void onComplete(HttpResponse httpResponse) {
			Log.i(LOG_TAG, "Connected to the server successfully.");

			String response = httpResponse.getBodyAsString();

			try {

				Log.i(LOG_TAG, "Parsing fetched ads as JSON array.");

				JSONObject responseJson = new JSONObject(response);

				// A missing period throws JSONException, so nothing from that response is used:
				// neither the period nor any ad.
				long periodBetweenAds = responseJson
						.getLong(RESPONSE_PERIOD_ARRAY_NAME);
				
				// Update the new period between ads if changed
				if (periodBetweenAds != getPeriodBetweenAds(mActivity)) {
					updatePeriodBetweenAds(mActivity, periodBetweenAds);
				}

				JSONArray adsArr = responseJson.getJSONArray(RESPONSE_ADS_ARRAY_NAME);

				Ad ad = null;

				// Show only the first valid ad
				for (int i = 0; i < adsArr.length(); i++) {
					ad = Ad.fromJson(adsArr.getJSONObject(i));
					if (ad.isValid(mActivity)) {
						StepAds.ad = ad;
						ad.show(mActivity);
						break;
					}
				}
			} catch (JSONException e) {
				Log.e(LOG_TAG, "cannot parse the ads data as json", e);
			}
		}

		public void onError(Exception e) {
			Log.e(LOG_TAG, "Error while requesting new ad.", e);
		}
	}

	/**
	 * Update the period between sending new request for ads. This method is
	 * called by the callback
	 * 
	 * @param activity
	 *            The activity context to save settings.
	 * @param newPeriodBetweenAds
	 *            The new period between ads in milliseconds.
	 */
	static void updatePeriodBetweenAds(Activity activity,
			long newPeriodBetweenAds) {

		Log.i(LOG_TAG, "Updating period between ads to "
				+ newPeriodBetweenAds);

		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(activity);

		SharedPreferences.Editor editor = settings.edit();

		editor.putLong(PREF_PERIOD_BETWEEN_ADS, newPeriodBetweenAds);

		// commit writes the change synchronously before returning, so the next getPeriodBetweenAds
		// call sees the new value.
		editor.commit();
	}

	/**
	 * Load the last time of successful request for new ads stored in the
	 * shared preferences.
	 * 
	 * @param activity
	 *            The activity to load settings from
	 * @return The timestamp of the last request for new ads
	 */
	static long getLastRequestTime(Activity activity) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(activity);
		return settings.getLong(PREF_LAST_REQUEST_TIME, 0);
	}

	/**
	 * Update the last time of successful request for new ads to be now.
	 * 
	 * @param activity
	 *            The activity to save settings with
	 */
	static void updateLastRequestTime(Activity activity) {

		Log.i(LOG_TAG, "Saving time now as the last successful request time");

		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(activity);

		SharedPreferences.Editor editor = settings.edit();

		// Stores wall-clock milliseconds, which init later subtracts from its own current time.
		editor.putLong(PREF_LAST_REQUEST_TIME, Calendar.getInstance()
				.getTimeInMillis());

		editor.commit();
	}

	/**
	 * Get the package names of the shown ads as string with delimiter ";"
	 * @param activity The activity to load settings from
	 * @return The shown ads string
	 */
	public static String getShownAdsStr(Activity activity) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
		return settings.getString(PREF_SHOWN_ADS, "");
	}
	
	/**
	 * Get the package names of the shown ads
	 * @param activity The activity to load settings from
	 * @return The list of package names of the shown ads
	 */
	public static List<String> getShownAds(Activity activity) {
		// Splitting an empty string gives one empty part, and consecutive ";" give empty parts, so
		// blank entries are filtered out; "a;b" becomes [a, b].
		List<String> ret = new ArrayList<String>();
		String adsStr = getShownAdsStr(activity);
		String[] adsArr = adsStr.split(";");
		for (String s : adsArr){
			if (s != null && !s.trim().equals("")){
				ret.add(s);
			}
		}
		
		return ret;
	}
	
	/**
	 * Add an ad to the shown ads list
	 * @param activity The activity to save settings with
	 * @param adPkg The package name of the shown ad
	 */
	public static void addAdToShownList(Activity activity, String adPkg) {
		// Null or blank packages are ignored; duplicates are not checked here and would be
		// appended again.
		if (adPkg != null && !adPkg.trim().equals("")) {
			String shownAds = getShownAdsStr(activity);
			// The separator is added only when something is already stored, so the first entry is
			// saved as "pkg" and a later one turns it into "pkg;other".
			if (!shownAds.trim().equals("")) {
				shownAds += ";";
			}
			shownAds += adPkg;

			Log.i(LOG_TAG, "Saving ad with package " + adPkg + " to shown ads list");

			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(activity);

			SharedPreferences.Editor editor = settings.edit();

			editor.putString(PREF_SHOWN_ADS, shownAds);

			editor.commit();
		}
	}
}
