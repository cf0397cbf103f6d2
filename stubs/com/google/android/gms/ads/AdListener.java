// Stand-in for the Google Mobile Ads SDK: no ad ever loads, so no event is ever sent.
package com.google.android.gms.ads;

public abstract class AdListener
{
    public void onAdLoaded()
    {
    }
}
