/*
 * Runnable that reads a long from the controller's g() and passes it, with the activity's H field
 * and the flag true, to the activity's access$6200.
 */
package com.applovin.adview;

import com.applovin.impl.adview.ao;

class h implements Runnable
{
    final AppLovinInterstitialActivity activity;
    final ao controller;

    h( final AppLovinInterstitialActivity activity, final ao controller )
    {
        this.activity = activity;
        this.controller = controller;
    }

    @Override
    public void run()
    {
        final long value = this.controller.g();
        AppLovinInterstitialActivity.access$6200( this.activity, this.activity.H, true, value );
    }
}
