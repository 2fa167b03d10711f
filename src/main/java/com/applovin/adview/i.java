/*
 * Runnable that reads a long from the controller's h() and passes it, with the activity's H field
 * and the flag false, to the activity's access$6200.
 */
package com.applovin.adview;

import com.applovin.impl.adview.ao;

class i implements Runnable
{
    final AppLovinInterstitialActivity activity;
    final ao controller;

    i( final AppLovinInterstitialActivity activity, final ao controller )
    {
        this.activity = activity;
        this.controller = controller;
    }

    @Override
    public void run()
    {
        final long value = this.controller.h();
        AppLovinInterstitialActivity.access$6200( this.activity, this.activity.H, false, value );
    }
}
