/*
 * Reports an invite the user sent through one provider. It sends a CREATE on
 * trackinvites/<provider> carrying the invite id and the provider-side ids of the invited users.
 * The same three values round-trip through serialize and deserialize, and TrackInvitesSentObserver
 * handles the reply. Unlike the received-invites operation, execute sends without checking any
 * session state.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.operation.QueueableOperation;
import im.getsocial.sdk.core.util.GsonHelper;

public class TrackInvitesSent extends QueueableOperation {

  public String provider;
  public String inviteId;
  /**
   * Kept as a JsonArray and added as-is to both the stored form and the request body.
   */
  public JsonArray inviteUserProviderIds;
  /**
   * Shared key for the invited users' ids, used by serialize, deserialize and the request body so
   * all three stay in step.
   */
  private static final String INVITE_USER_PROVIDER_IDS = "invite_user_provider_ids";


  @Override
  public int getOperationType() {
    return 8;
  }


  @Override
  public String serialize() {
    JsonObject json = new JsonObject();
    json.addProperty("provider", this.provider);
    json.addProperty("invite_id", this.inviteId);
    json.add(INVITE_USER_PROVIDER_IDS, this.inviteUserProviderIds);
    return json.toString();
  }


  @Override
  public void deserialize(String userData) {
    JsonObject body = GsonHelper.parseToJsonObject(userData);
    this.provider = body.get("provider").getAsString();
    this.inviteId = body.get("invite_id").getAsString();

    this.inviteUserProviderIds = body.getAsJsonArray(INVITE_USER_PROVIDER_IDS);
  }


  @Override
  public void execute() {
    GetSocialCommunication communication = new GetSocialCommunication("trackinvites/" + this.provider);
    communication.setWAMPRequest(true);
    communication.setOperation(GetSocialCommunication.Operation.CREATE);

    JsonObject body = new JsonObject();
    body.addProperty("invite_id", this.inviteId);
    body.add(INVITE_USER_PROVIDER_IDS, this.inviteUserProviderIds);

    communication.setRequestBody(body.toString());
    communication.setObserver(new TrackInvitesSentObserver(this, false));

    runOnMain(communication);
  }


}
