package com.ralrolin.schoolyardmatching;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class Utils {

    public static final String TAG = "Utils";

    // SharedPreferences Constants
    public static final String SHARED_PREFERENCES_NAME = "ABC_MATCHING";
    public static final String PRO_MODE_ENABLED_NAME = "PRO_MODE_ENABLED";

    // In-app Billing Constants
    public static final String SKU_PRO_UPGRADE = "pro_upgrade";

    /**
     * Cached copy of the stored preference. It is false until setUpAdmob reads the preference, and
     * is refreshed on each call.
     */
    public static boolean PRO_MODE_ENABLED = false;
    public static boolean BILLING_ENABLED = false;

    /**
     * Expects the activity layout to contain R.id.adView. In pro mode the view is hidden and no ad
     * is requested. Otherwise it is shown and loading starts.
     */
    public static AdView setUpAdmob(Activity activity) {
        // check SharedPreferences to see if this user has upgraded to PRO version
        SharedPreferences preferences = activity.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
        // If the preference is missing, it reads as false, so ads are shown.
        PRO_MODE_ENABLED = preferences.getBoolean(PRO_MODE_ENABLED_NAME, false);
        AdView adView = (AdView) activity.findViewById(R.id.adView);
        if (PRO_MODE_ENABLED) {
            //hide the AdView if PRO Mode!!
            adView.setEnabled(false);
            adView.setVisibility(View.GONE);
        } else {
            // show the ADMob AdView
            adView.setEnabled(true);
            adView.setVisibility(View.VISIBLE);
            adView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            // Create an ad request. Check logcat output for the hashed device ID to
            // get test ads on a physical device. e.g.
            // "Use AdRequest.Builder.addTestDevice("ABCDEF012345") to get test ads on this device."
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                    .addTestDevice("54F6134DB8094CB89B97BD86134EA9BF")      // Droid-3
                    .addTestDevice("71D8DEC6FC4EA9515E755F76B6FCAB0A")      // nexus 10
                    .addTestDevice("DD7987AD1B25E72B12BA5FFEB4B58803")      // nexus 4 device
                    .addTestDevice("EE1003901FF39283C00636E3EBE1D17A")      // nexus 4 new virtual
                    .addTestDevice("04602F0261873B021B60F138E098297F")      // nexus 7
                    .build();

            // Start loading the ad in the background.
            adView.loadAd(adRequest);
        }

        // Returned in both modes, so callers always get the view, hidden or not.
        return adView;
    }

}
