/*
 * Sends the user's current language code as an UPDATE on users/pushnotifications, with no token in
 * the body.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.operation.Operation;
import im.getsocial.sdk.core.strings.Localisation;

public class UserPushNotificationsUpdate extends Operation {
  @Override
  public void execute() {


    Session session = Session.getInstance();
    // Unlike the create operation, a missing app or user session does not queue this one: execute
    // returns without sending and without notifying any observer.
    if (!session.isAppInSession() || !session.isUserInSession()) {
      return;
    }

    GetSocialCommunication communication = new GetSocialCommunication("users/pushnotifications");
    communication.setWAMPRequest(true);
    communication.setOperation(GetSocialCommunication.Operation.UPDATE);

    JsonObject body = new JsonObject();
    String language = Localisation.getUserLanguageCode();

    body.addProperty("language", language);

    communication.setRequestBody(body.toString());
    communication.setObserver(new UserPushNotificationsUpdateObserver(this, false));

    runOnMain(communication);
  }
}
