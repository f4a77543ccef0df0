package ads;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the ad network, which can't be had here: Configs.showInterstitial hands each
 * interstitial over to it, and it only logs the request. It shows no ad.
 */
public final class Interstitial {

    private Interstitial() {
    }

    public static void show(Activity activity) {
        Log.i("ads", "interstitial requested by " + activity.getClass().getSimpleName() + "; no ad network here");
    }
}
