// Stand-in for the ad SDK's callback of the same name (see README.md).
package com.appnext.appnextsdk;

public interface NoAdsInterface {
    void noAds();
}
