/*
 * Reports which invites from one provider the current user has received. It sends an UPDATE on
 * trackinvites/<provider> whose body holds only the invite ids. Provider and id array round-trip
 * through serialize and deserialize under provider and invite_ids. execute queues the operation
 * instead of sending while no user is in session, and TrackInvitesReceivedObserver handles the
 * reply.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.operation.QueueableOperation;
import im.getsocial.sdk.core.util.GsonHelper;

public class TrackInvitesReceived extends QueueableOperation {

  public String provider;
  public JsonArray inviteIds;


  @Override
  public int getOperationType() {
    return 9;
  }


  @Override
  public String serialize() {
    JsonObject json = new JsonObject();
    json.addProperty("provider", this.provider);
    json.add("invite_ids", this.inviteIds);
    return json.toString();
  }


  @Override
  public void deserialize(String userData) {
    JsonObject body = GsonHelper.parseToJsonObject(userData);
    this.provider = body.get("provider").getAsString();
    this.inviteIds = body.getAsJsonArray("invite_ids");
  }


  @Override
  public void execute() {
    GetSocialCommunication communication = new GetSocialCommunication("trackinvites/" + this.provider);
    communication.setWAMPRequest(true);
    communication.setOperation(GetSocialCommunication.Operation.UPDATE);

    final Session session = Session.getInstance();
    // With no user in session the operation is queued, and the request built above is never sent.
    if (!session.isUserInSession()) {
      queue();
      return;
    }

    JsonObject body = new JsonObject();
    body.add("invite_ids", this.inviteIds);
    communication.setRequestBody(body.toString());
    communication.setObserver(new TrackInvitesReceivedObserver(this, false));

    runOnMain(communication);
  }


}
