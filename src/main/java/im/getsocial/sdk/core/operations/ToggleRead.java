/*
 * Marks one notification with a new status and syncs the unread-notification counter from the
 * reply. execute builds an UPDATE request on notifications/<id>/basic whose body holds only
 * status. The inline observer turns the reply into either a counter update followed by success, or
 * a failure callback.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.notification.UnreadNotificationsCountMonitor;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.Operation;
import im.getsocial.sdk.core.resource.ParsingException;

import java.net.HttpURLConnection;

public class ToggleRead extends Operation {

  /**
   * Notification id placed in the request path; set it before execute, since a null id is
   * concatenated as the text "null".
   */
  public String id = null;
  public String status = null;


  @Override
  public void execute() {
    GetSocialCommunication communication = new GetSocialCommunication("notifications/" + this.id + "/basic");
    communication.setWAMPRequest(true);
    communication.setOperation(GetSocialCommunication.Operation.UPDATE);
    JsonObject body = new JsonObject();
    body.addProperty("status", this.status);
    communication.setRequestBody(body.toString());

    communication.setObserver(new CommunicationObserver(false) {
      @Override
      protected void onComplete(Communication communication) {
        try {
          final int statusCode = ((GetSocialCommunication) communication).getApiResponseCode();
          // Only 200 and 201 count as success; any other code takes the same failure path as a
          // transport error.
          if (statusCode != HttpURLConnection.HTTP_OK && statusCode != HttpURLConnection.HTTP_CREATED) {
            onFailure(communication);
            return;
          }

          // A reply without data leaves responseBody null, so the next get throws
          // NullPointerException, which the catch below turns into failure.
          JsonObject responseBody = communication.getResponseBodyAsJSONObject().getAsJsonObject("data");
          // Read the response and update the unread notification count:
          long unreadNotificationCount = responseBody.get("unc").getAsLong();
          long timestamp = responseBody.get("ts").getAsLong();
          // The count is narrowed from long to int; e.g. unc 3 with ts t stores (3, t) in the
          // shared monitor before observers hear of success.
          UnreadNotificationsCountMonitor.getInstance().setNumber((int) unreadNotificationCount, timestamp);

          callObserversOnSuccess();
        }
        catch (ParsingException | ClassCastException | NullPointerException e) {
          onFailure(communication);
        }
      }

      @Override
      protected void onFailure(Communication communication) {
        callObserversOnFailure();
      }
    });

    runOnMain(communication);
  }
}
