/*
 * Reports an app install with its referrer to the install-tracking endpoint. When the reply
 * carries a deferred deep-link token, it starts a ReferralDataUrlUpdate with that token. The
 * operation is saved and restored through serialize and deserialize, which share the single
 * referrer key. execute queues itself instead of sending while no app is in session. It also
 * queues itself after a non-200/201 reply or a transport failure, so the request is attempted
 * later rather than dropped.
 */
package im.getsocial.sdk.core.operations;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.OperationHandler;
import im.getsocial.sdk.core.operation.QueueableOperation;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.util.GsonHelper;
import im.getsocial.sdk.core.util.Log;
import im.getsocial.sdk.core.util.SystemInfo;

import java.net.HttpURLConnection;

public class TrackInstall extends QueueableOperation {

  public String referrer;


  @Override
  public int getOperationType() {
    // Type id of this queueable operation; the queueable operations shown here each return a
    // different number.
    return 10;
  }


  @Override
  public String serialize() {
    JsonObject json = new JsonObject();
    json.addProperty("referrer", this.referrer);
    return json.toString();
  }


  @Override
  public void deserialize(String userData) {
    // Reads back the key written by serialize, so the two must keep the same name.
    this.referrer = GsonHelper.parseToJsonObject(userData).get("referrer").getAsString();
  }


  @Override
  public void execute() {
    Session session = Session.getInstance();
    // Without an app session there is no app guid for the body, so the operation is queued rather
    // than sent.
    if (!session.isAppInSession()) {
      queue();
      return;
    }

    GetSocialCommunication communication = new GetSocialCommunication("trackinstalls");
    communication.setWAMPRequest(true);
    communication.setOperation(GetSocialCommunication.Operation.CREATE);

    GetSocial.getInstance();
    Context applicationContext = GetSocial.getApplicationContext();

    JsonObject body = new JsonObject();
    body.addProperty("guid_game", session.get(Session.Entity.Type.APP).toString());
    body.addProperty("referrer", this.referrer);

    // Merges fields from SystemInfo into the same body, after guid_game and referrer are already
    // set.
    SystemInfo.mergeIntoJSONObject(applicationContext, body);
    communication.setRequestBody(body.toString());

    communication.setObserver(new CommunicationObserver(false) {
      @Override
      protected void onComplete(Communication communication) {
        try {
          final int statusCode = ((GetSocialCommunication) communication).getApiResponseCode();
          if (statusCode != HttpURLConnection.HTTP_OK && statusCode != HttpURLConnection.HTTP_CREATED) {
            queue();
            return;
          }


          final JsonObject data = communication.getResponseBodyAsJSONObject().getAsJsonObject("data");
          // A reply without data or token throws NullPointerException, which the catch below only
          // logs: there is no requeue and no follow-up operation.
          String deferredDeepLinkToken = data.get("token").getAsString();

          // An empty token means there is no deferred deep link, so no ReferralDataUrlUpdate is
          // started.
          if (!TextUtils.isEmpty(deferredDeepLinkToken)) {
            ReferralDataUrlUpdate referralDataUrlUpdate = new ReferralDataUrlUpdate();
            referralDataUrlUpdate.token = deferredDeepLinkToken;
            OperationHandler.getInstance().execute(referralDataUrlUpdate);
          }
        } catch (ParsingException | NullPointerException | ClassCastException e) {
          Log.e(e, e.getMessage());
        }
      }

      @Override
      protected void onFailure(Communication communication) {
        queue();
      }
    }
    );

    runOnMain(communication);
  }
}
