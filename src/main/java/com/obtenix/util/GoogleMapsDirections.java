package com.obtenix.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

/** A collection of methods to open the Google maps app */
public class GoogleMapsDirections{

private static final String GOOGLE_MAPS_CLASS_NAME = "com.google.android.maps.MapsActivity";
private static final String GOOGLE_MAPS_DIRECTIONS_URI = "http://maps.google.com/maps?%s";
private static final String GOOGLE_MAPS_MARKET_URL = "market://search?q=pname:com.google.android.apps.maps";
private static final String GOOGLE_MAPS_PACKAGE_NAME = "com.google.android.apps.maps";


/**
 * Open the google maps app to a location using source and/or destination co-ordinates.<br>
 * Set *long or *lat to zero if they are not known.
 */
public static void showDirections(final Activity activity, double sourceLong, double sourceLat, double destLong, double destLat){
	// A coordinate pair is used only when both of its values are nonzero, so a point lying exactly
	// on the equator or the prime meridian is treated as unknown.
	String directionsString = "";
	if (sourceLong!=0 && sourceLat!=0)
		directionsString += String.format("saddr=%s,%s", sourceLat, sourceLong);
	if (destLong!=0 && destLat!=0){
		// The "&" is added only when a source is already present, e.g.
		// "saddr=1.0,2.0&daddr=3.0,4.0".
		if (!TextUtils.isEmpty(directionsString))
			directionsString += "&";
		directionsString += String.format("daddr=%s,%s", destLat, destLong);
	}
	// When neither pair is known, nothing is started and no dialog is shown.
	if (!TextUtils.isEmpty(directionsString)){
		try {
			// Show Google maps app
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(GOOGLE_MAPS_DIRECTIONS_URI, directionsString)));
			// Naming the maps package and class makes a missing app raise
			// ActivityNotFoundException instead of offering other handlers of the URL.
			intent.setClassName(GOOGLE_MAPS_PACKAGE_NAME, GOOGLE_MAPS_CLASS_NAME);
			activity.startActivity(intent);
		}
		catch (ActivityNotFoundException ex){
			// If Google maps app is not installed, show a dialog to user asking to install the app.
			AlertDialog installDialog = new AlertDialog.Builder(activity)
				.setTitle(R.string.google_maps_directions_title)
				.setMessage(R.string.google_maps_directions_message)
				.setCancelable(true)
				.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Open Android market page
						Uri uri = Uri.parse(GOOGLE_MAPS_MARKET_URL);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						activity.startActivity(intent);
					}
				})
				.setNegativeButton(R.string.dialog_no, null)
				.create();
			installDialog.setCanceledOnTouchOutside(true);
			installDialog.show();
		}
	}
}

} // class
