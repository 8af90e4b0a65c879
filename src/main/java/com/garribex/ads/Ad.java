/*
 * Holds one ad parsed from a server JSON object and decides whether it may be displayed. fromJson
 * fills every field. isValid rejects an ad whose package is already in the shown list kept by
 * StepAds, or is already installed on the device. show waits a fixed delay before opening
 * AdActivity, then records the current time and appends the package to the shown list, so the same
 * ad fails isValid on later checks.
 */
package com.garribex.ads;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Ad {

	private String title;

	private String description;

	private String pkg;

	private String url;

	private String icon;

	private boolean isNative;

	/**
	 * Every key is read with getString or getBoolean, so a missing "title", "description",
	 * "package", "url", "icon" or "native" throws JSONException and the caller gets no Ad at all.
	 */
	public static Ad fromJson(JSONObject object) throws JSONException {

		Ad ad = new Ad();

		ad.setTitle(object.getString("title"));

		ad.setDescription(object.getString("description"));

		ad.setPkg(object.getString("package"));

		ad.setUrl(object.getString("url"));

		ad.setIcon(object.getString("icon"));

		ad.setNative(object.getBoolean("native"));

		return ad;
	}

	/**
	 * Returns false for a missing title or description, for a package already in the shown list,
	 * or for a package matching an installed application; each check is only reached when the
	 * earlier ones pass.
	 */
	public boolean isValid(Activity activity) {
		boolean valid = true;
		if (this == null || this.title == null || this.description == null) {
			valid = false;
			Log.w("StepAds", "Ad is invalid.");
		} else {
			// Check whether it has been shown before
			if (StepAds.getShownAds(activity).contains(pkg)) {
				Log.w("StepAds", "The ad " + pkg + " has been shown before");
				valid = false;

				//Check whether the ad app is installed
			} else {
				List<ApplicationInfo> packages;
				PackageManager pm = activity.getPackageManager();

				packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
				// Scans every installed application by package name and stops at the first match;
				// with a null pkg the equals call is false for every entry, so the ad stays valid.
				for (ApplicationInfo packageInfo : packages) {
					if (packageInfo.packageName.equals(pkg)) {
						Log.w("StepAds", "The app with this ad is already installed on device");
						valid = false;
						break;
					}
				}
			}
		}

		return valid;
	}

	public void show(final Activity activity) {

		Log.i("StepAds", "Waiting " + StepAds.TIME_BETWEEN_REQUEST_AND_DISPLAY + " ms before displaying ad");

		// Set a delay between show and serve

		Handler handler = new Handler();
		// The runnable fires after TIME_BETWEEN_REQUEST_AND_DISPLAY, 15000 ms, and only then are
		// the last request time and the shown list saved, so an ad that is valid but not yet
		// displayed leaves the stored state unchanged.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Log.i("StepAds", "Showing the new ad " + Ad.this.title);
				Intent intent = new Intent(activity, AdActivity.class);
				activity.startActivity(intent);

				StepAds.updateLastRequestTime(activity);

				StepAds.addAdToShownList(activity, pkg);
			}
		}, StepAds.TIME_BETWEEN_REQUEST_AND_DISPLAY);

	}

	public String getTitle() {
		return this.title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * The package name for the ad application
	 * @return the pkg
	 */
	public String getPkg() {
		return pkg;
	}

	/**
	 * @param pkg the pkg to set
	 */
	public void setPkg(String pkg) {
		this.pkg = pkg;
	}

	/**
	 * The external URL of the ad
	 * @return the url
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * @param url the url to set
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * The URL for the icon for the ad application
	 * @return the icon
	 */
	public String getIcon() {
		return icon;
	}

	/**
	 * @param icon the icon to set
	 */
	public void setIcon(String icon) {
		this.icon = icon;
	}

	/**
	 * Get if the ad is of type native or external
	 * @return <code>true</code> if the ad is native,
	 * <code>false</code> if the ad is external.
	 */
	public boolean isNative() {
		return isNative;
	}

	/**
	 * Set if the ad is native or external
	 * @param isNative if the ad is native.
	 */
	public void setNative(boolean isNative) {
		this.isNative = isNative;
	}

}
