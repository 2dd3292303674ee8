/*
 * Stand-in for the ad network (interstitials and native list ads): none is available in this build,
 * so no ad is served: every interstitial ratio is 0, native ads are off and lists show their own
 * adapter only.
 */
package com.dalsabex.skinseedmessenger.managers;

import android.app.Activity;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.dalsabex.skinseedmessenger.utils.UIUtils;

public class AdsManager {
    private static AdsManager ourInstance;

    public static AdsManager getInstance() {
        if (ourInstance == null) {
            ourInstance = new AdsManager();
        }
        return ourInstance;
    }

    private AdsManager() {
    }

    public double getInterstitialRatio(String placement) {
        return 0;
    }

    public static boolean checkRatio(double ratio) {
        return UIUtils.checkRatio(ratio);
    }

    public void showInterstitial() {
    }

    public boolean getMoPubNativeEnableWithParam(String placement) {
        return false;
    }

    public void createMoPubViewBinder(Activity activity, ListView listView, BaseAdapter adapter, String placement) {
        listView.setAdapter(adapter);
    }

    public void loadMoPubAdapter(ListView listView) {
    }

    public void destroyMoPubAdapter(ListView listView) {
    }
}
