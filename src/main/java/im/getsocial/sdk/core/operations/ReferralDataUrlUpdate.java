/*
 * Updates the state of a referral bundle identified by token and hands its referral data to
 * GetSocial. As a QueueableOperation it can be stored and replayed: serialize and deserialize
 * round-trip only the token, and execute queues itself while no app is in session. Once sent, a
 * 200 reply's data object is converted to a map, appended to referralData and passed to
 * onReferralDataReceivedIntent before the observers hear of success.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.QueueableOperation;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.util.GsonHelper;
import im.getsocial.sdk.core.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ReferralDataUrlUpdate extends QueueableOperation {
    public String token;
    /**
     * This list is not serialized, so a replayed operation starts with it empty; each successful
     * run appends one map.
     */
    public List<Map<String, String>> referralData = new ArrayList<>();

    @Override
    public int getOperationType() {
        // This fixed type code identifies the operation in the queue and differs from Save's 4 and
        // SubmitLeaderboardScore's 3.
        return 12;
    }

    @Override
    public String serialize() {
        JsonObject object = new JsonObject();
        object.addProperty("token", token);
        return object.toString();
    }

    @Override
    public void deserialize(final String jsonString) {
        // The stored JSON must contain a token field; without it, get returns null and getAsString
        // throws.
        token = GsonHelper.parse(jsonString).getAsJsonObject().get("token").getAsString();
    }

    @Override
    public void execute() {
        if (!session.isAppInSession()) {
            Log.i("No game found in session, referral data token update queued");
            queue();
        } else {
            GetSocialCommunication communication = new GetSocialCommunication("bundles/" + token);
            communication.setWAMPRequest(true);
            communication.setOperation(GetSocialCommunication.Operation.UPDATE);
            communication.setObserver(new CommunicationObserver(false) {
                @Override
                protected void onComplete(Communication communication) {
                    // Only status 200 is accepted; anything else, including 201, is logged and
                    // reported as failure.
                    if (((GetSocialCommunication) communication).getApiResponseCode() == 200) {
                        try {
                            JsonObject data = communication.getResponseBodyAsJSONObject().getAsJsonObject("data");
                            referralData.add(Utilities.jsonObjectToMap(data));
                            GetSocial.getInstance().onReferralDataReceivedIntent(referralData);
                            callObserversOnSuccess();
                        } catch (ParsingException | NullPointerException e) {
                            Log.w("Unable to update the referral data token state");
                            callObserversOnFailure();
                        }
                    } else {
                        Log.w("Bad response updating the referral data token state");
                        callObserversOnFailure();
                    }
                }

                @Override
                protected void onFailure(Communication communication) {
                    Log.w("Fail to update the referral data token state");
                    callObserversOnFailure();
                }
            });

            runOnMain(communication);
        }
    }
}
