// Stand-in for the Google Mobile Ads SDK: the ad service is not rebuilt here.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds
{
    public static void initialize(Context context, String appId)
    {
    }
}
