/*
 * Display listener for the interstitial activity: a shown ad is stored in the activity's g field
 * and, unless its i flag is set, forwarded to access$6700; a hidden ad goes to access$6300.
 */
package com.applovin.adview;

import com.applovin.impl.sdk.AppLovinAdImpl;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;

class k implements AppLovinAdDisplayListener
{
    final AppLovinInterstitialActivity activity;

    k( final AppLovinInterstitialActivity activity )
    {
        this.activity = activity;
    }

    @Override
    public void adDisplayed( final AppLovinAd ad )
    {
        // The cast throws ClassCastException for an ad that is not an AppLovinAdImpl, before the
        // flag is checked.
        this.activity.g = (AppLovinAdImpl)ad;
        if ( !this.activity.i )
        {
            AppLovinInterstitialActivity.access$6700( this.activity, ad );
        }
    }

    @Override
    public void adHidden( final AppLovinAd ad )
    {
        AppLovinInterstitialActivity.access$6300( this.activity, ad );
    }
}
