/*
 * Registers a push-notification token for the current user with a CREATE on
 * users/pushnotifications, sending the token and the user's language code. The operation queues
 * itself until both an app and a user are in session. Token and language round-trip through
 * serialize and deserialize.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.operation.QueueableOperation;
import im.getsocial.sdk.core.strings.Localisation;
import im.getsocial.sdk.core.util.GsonHelper;

public class UserPushNotificationsCreate extends QueueableOperation {

  /**
   * Empty by default, so serialize never writes a null token.
   */
  public String token = "";
  public String language = "";

  @Override
  public int getOperationType() {
    return 7;
  }


  @Override
  public String serialize() {
    JsonObject json = new JsonObject();
    json.addProperty("token", this.token);
    json.addProperty("language", this.language);
    return json.toString();
  }

  @Override
  public void deserialize(String userData) {
    JsonObject body = GsonHelper.parseToJsonObject(userData);
    this.token = body.get("token").getAsString();
    this.language = body.get("language").getAsString();
  }

  @Override
  public void execute() {

    Session session = Session.getInstance();
    if (!session.isAppInSession() || !session.isUserInSession()) {
      queue();
      return;
    }

    GetSocialCommunication communication = new GetSocialCommunication("users/pushnotifications");
    communication.setWAMPRequest(true);
    communication.setOperation(GetSocialCommunication.Operation.CREATE);

    JsonObject body = new JsonObject();
    body.addProperty("token", this.token);
    // The language is re-read at send time and overwrites any value restored by deserialize, so
    // the request always carries the current setting.
    this.language = Localisation.getUserLanguageCode();
    body.addProperty("language", this.language);

    communication.setRequestBody(body.toString());
    communication.setObserver(new UserPushNotificationsCreateObserver(this, false));
    // The request is started with run() directly, unlike the other operations shown here, which
    // hand it to runOnMain.
    communication.run();
  }
}
