// Stand-in for the ad SDK's ad cache (see README.md): it keeps the ids it is asked to cache.
package com.appnext.appnextsdk;

import android.content.Context;
import android.util.Log;

import java.util.LinkedHashSet;
import java.util.Set;

public class AdsManager {

    private static AdsManager instance;

    private final Set<String> cachedPlacementIDs = new LinkedHashSet<String>();

    public static synchronized AdsManager getInstance(Context context) {
        if (instance == null) {
            instance = new AdsManager();
        }
        return instance;
    }

    public void cacheAd(String placementID) {
        Log.i(Appnext.TAG, "cacheAd " + placementID);
        cachedPlacementIDs.add(placementID);
    }
}
