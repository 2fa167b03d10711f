/*
 * Turns the server's answer to a referral-data URL creation into a result on outer.creator. A 201
 * status with a data.url string stores that URL and reports success. Any other status, an
 * unparsable body or a missing field logs a warning and reports failure.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.util.Log;

class ReferralDataUrlCreateObserver extends CommunicationObserver {

    final ReferralDataUrlCreate$1 outer;

    ReferralDataUrlCreateObserver(ReferralDataUrlCreate$1 outer, boolean triggerManagerOnFailure) {
        super(triggerManagerOnFailure);
        this.outer = outer;
    }

    @Override
    protected void onComplete(Communication communication) {
        // Only 201 counts as success here, so a 200 reply is treated as a bad response.
        if (((GetSocialCommunication) communication).getApiResponseCode() == 201) {
            try {
                JsonObject data = communication.getResponseBodyAsJSONObject().getAsJsonObject("data");
                outer.creator.url = data.get("url").getAsString();

                outer.creator.callObserversOnSuccess();
            } catch (ParsingException | NullPointerException e) {
                Log.w("Unable to create the referral data URL");
                outer.creator.callObserversOnFailure();
            }
        } else {
            Log.w("Bad response creating the referral data URL");
            outer.creator.callObserversOnFailure();
        }
    }

    @Override
    protected void onFailure(Communication communication) {
        Log.w("Fail to create referral data URL");
        outer.creator.callObserversOnFailure();
    }
}
