/*
 * Adds, updates or removes an identity provider on the current user and then reconciles the local
 * session with the user the server reports back. execute sends an UPDATE with the provider info,
 * or a DELETE when no info was given. isUserChanged checks the reply, and if it names a different
 * user the caller's AddUserIdentityObserver may choose to keep the current user or switch.
 * updateUser caches the reply and, on a switch, replaces the session user and re-authenticates
 * WAMP. Error details and the identity result are stored in fields before observers are notified,
 * so observers can read them through the getters.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.AddUserIdentityObserver;
import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.User;
import im.getsocial.sdk.core.UserIdentity;
import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.communication.Cache;
import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.communication.wamp.GSWAMPClient;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.observers.OperationObserver;
import im.getsocial.sdk.core.operation.Operation;
import im.getsocial.sdk.core.operation.OperationHandler;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.entities.InternalUser;
import im.getsocial.sdk.core.util.Log;

import java.net.HttpURLConnection;
import java.util.Map;

public class UpdateAuthenticationInfo extends Operation {

  /**
   * Provider names passed this way are lower-cased, and info stays null, which makes execute send
   * a DELETE that clears the provider.
   */
  public UpdateAuthenticationInfo(String provider) {
    this.provider = provider.toLowerCase();
    info = null;
  }

  /**
   * The provider is used as given, without lower-casing, and the identity's info map drives an
   * UPDATE.
   */
  public UpdateAuthenticationInfo(final UserIdentity userIdentity) {
    provider = userIdentity.getProvider();
    this.info = userIdentity.getInfo();
  }

  private Map<String, String> info;
  private String provider;
  /**
   * Stays 0 unless callObserversOnFailure is given a code; parse errors store -1.
   */
  private int errorCode;
  String errorMessage;
  AddUserIdentityObserver.AddIdentityResult addIdentityResult;

  AddUserIdentityObserver addUserIdentityObserver;

  public String getErrorMessage() {
    return errorMessage;
  }

  public int getErrorCode() {
    return errorCode;
  }

  public AddUserIdentityObserver.AddIdentityResult getAddIdentityResult() {
    return addIdentityResult;
  }

  public void setAddUserIdentityObserver(AddUserIdentityObserver addUserIdentityObserver) {
    this.addUserIdentityObserver = addUserIdentityObserver;
  }

  public AddUserIdentityObserver getAddUserIdentityObserver() {
    return addUserIdentityObserver;
  }



  /**
   * Copies each info entry into a JSON object as a string property; null info gives an empty
   * object, which the DELETE branch never uses.
   */
  private JsonObject getJSONFromInfo() {
    JsonObject jsonObject = new JsonObject();
    if (info != null) {
      for (Map.Entry<String, String> entry : info.entrySet()) {
        jsonObject.addProperty(entry.getKey(), entry.getValue());
      }
    }

    return jsonObject;
  }

  @Override
  public void execute() {
    // Without a user session there is no guid for the path, so observers get a failure with no
    // message and errorCode is left as it was.
    if (session.isUserInSession()) {
      GetSocialCommunication communication = new GetSocialCommunication("sessions/" + session.get(Session.Entity.Type.USER).getGuid() + "/providers/" + provider);
      communication.setWAMPRequest(true);


      // This local JSON copy shadows the info map field; the this.info null check below still
      // tests the map.
      JsonObject info = getJSONFromInfo();
      JsonObject body = new JsonObject();
      if (this.info == null) {
        // The user asks to reset a provider
        communication.setOperation(GetSocialCommunication.Operation.DELETE);
        body.add("info", JsonNull.INSTANCE);

      } else {
        // The user asks to add information to a provider
        communication.setOperation(GetSocialCommunication.Operation.UPDATE);
        InternalUser user = (InternalUser) Session.getInstance().get(Session.Entity.Type.USER).getResource();
        // Fill the blanks from the current user.
        if (info.get("avatar") == null) {
          info.addProperty("avatar", user.getAvatarUrl());
          body.addProperty("update_avatar", false);
        }

        if (info.get("display_name") == null) {
          info.addProperty("display_name", user.getDisplayName());
          body.addProperty("update_display_name", false);
        }

        // user_id is filled in without a matching update flag.
        if (info.get("user_id") == null) {
          info.addProperty("user_id", user.getGuid());
        }

        body.add("info", info);
      }

      body.addProperty("entity", "user");
      communication.setRequestBody(body.toString());
      communication.setObserver(new CommunicationObserver(false) {
        @Override
        protected void onComplete(Communication communication) {
          int responseCode = ((GetSocialCommunication) communication).getApiResponseCode();
          // 200, 201 and 204 are accepted; any other code fails with the server's error message
          // and code.
          if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_CREATED
              && responseCode != HttpURLConnection.HTTP_NO_CONTENT) {
            callObserversOnFailure(((GetSocialCommunication) communication).getErrorMessage(), ((GetSocialCommunication) communication).getErrorCode());
          } else {
            try {
              JsonObject responseBody = communication.getResponseBodyAsJSONObject();

              // A reply naming a user other than the session user is treated as a conflict.
              if (isUserChanged(responseBody)) {
                if (addUserIdentityObserver != null) {
                  InternalUser newlyAuthenticatedUser = new ResourceFactory<InternalUser>(InternalUser.class,
                      responseBody).get(0);

                  InternalUser currentUser = (InternalUser) Session.getInstance().get(Session.Entity.Type.USER).getResource();
                  // Both users are wrapped as User objects for the caller. Observers hear nothing
                  // until resolve is called: REMOTE switches users through updateUser, and any
                  // other strategy keeps the current user and reports success.
                  addUserIdentityObserver.onConflict(new User(currentUser), new User(newlyAuthenticatedUser), new AddUserIdentityObserver.UserIdentityResolver() {
                    @Override
                    public void resolve(AddUserIdentityObserver.AddIdentityConflictResolutionStrategy addIdentityConflictResolutionStrategy) {
                      if (addIdentityConflictResolutionStrategy == AddUserIdentityObserver.AddIdentityConflictResolutionStrategy.REMOTE){
                        addIdentityResult = AddUserIdentityObserver.AddIdentityResult.CONFLICT_WAS_RESOLVED_WITH_REMOTE;
                        updateUser(responseBody);
                      } else {
                        addIdentityResult = AddUserIdentityObserver.AddIdentityResult.CONFLICT_WAS_RESOLVED_WITH_CURRENT;
                        callObserversOnSuccess();
                      }
                    }
                  });
                } else {
                  // With no observer to ask, the remote user is taken by default.
                  addIdentityResult = AddUserIdentityObserver.AddIdentityResult.CONFLICT_WAS_RESOLVED_WITH_REMOTE;
                  updateUser(responseBody);
                }
              } else {
                addIdentityResult = AddUserIdentityObserver.AddIdentityResult.SUCCESSFULLY_ADDED_IDENTITY;
                updateUser(responseBody);
              }
            } catch (ParsingException | ClassCastException | NullPointerException e) {
              // Parse, cast and null errors report failure with code -1 and the exception message.
              e.printStackTrace();
              callObserversOnFailure(e.getMessage(), -1);
            }
          }
        }

        @Override
        protected void onFailure(Communication communication) {
          callObserversOnFailure(((GetSocialCommunication) communication).getErrorMessage(), ((GetSocialCommunication) communication).getErrorCode());
        }
      });

      runOnMain(communication);
    } else {
      callObserversOnFailure();
    }
  }

  /**
   * Stores message and code first so observers that read getErrorMessage and getErrorCode during
   * the callback see this failure's values.
   */
  final void callObserversOnFailure(String errorMessage, int errorCode) {
    this.errorMessage = errorMessage;
    this.errorCode = errorCode;
    callObserversOnFailure();
  }

  /**
   * Compares data.user.data.guid in the reply with the session user's guid. A null reply, one
   * without data, a missing path or a wrong type all count as unchanged, and the last two are
   * logged.
   */
  final boolean isUserChanged(JsonObject responseBody){
    if (responseBody != null && responseBody.has("data")) {
      try {
        String currentUserId = Session.getInstance().get(Session.Entity.Type.USER).getGuid();
        if (!responseBody.
            getAsJsonObject("data").
            getAsJsonObject("user").
            getAsJsonObject("data").
            get("guid").
            getAsString().
            equals(currentUserId)) {
          return true;
        }
      } catch (ClassCastException | NullPointerException e) {
        Log.w("Failed to parse response: " + responseBody);
      }
    }

    return false;
  }

  final void updateUser(JsonObject responseBody){
    try {

      // Cache the user resource under its for_session URI:
      JsonObject informationAboutUser = responseBody.getAsJsonObject("data")
          .getAsJsonObject("user")
          .getAsJsonObject("data");
      String newUserId = informationAboutUser.get("guid").getAsString();

      // The uri is added to the reply itself, so the cached bytes and the resource built next both
      // carry it; e.g. guid abc gives users/abc/for_session, cached under GetSocial.API plus that
      // path.
      responseBody.addProperty("uri", "users/" + newUserId + "/for_session");
      Cache.getInstance().cache(GetSocial.API + responseBody.get("uri").getAsString(), null, responseBody.toString().getBytes());


      InternalUser userResource = new ResourceFactory<InternalUser>(InternalUser.class, responseBody).get(0);

      // This check must run before Session.put below, since it compares against the session user
      // that put replaces.
      if (isUserChanged(responseBody)) {
        // The second value is the SHA-1 of the reply's salt followed by its password.
        Session.getInstance().put(Session.Entity.Type.USER,
                newUserId,
                Utilities.sha1(informationAboutUser.get("salt").getAsString() + informationAboutUser.get("password").getAsString()),
                userResource);

            // Clean the currently existing PNToken
        Session.getInstance().setPushNotificationsToken(null);
        // After the switch the old push token is cleared and the WAMP connection is dropped.
        // AuthenticateWAMP then runs with an AuthenticateWampObserver holding this operation, and
        // no observer is notified here on this branch.
        GSWAMPClient.getInstance().disconnect();

        AuthenticateWAMP authenticateWAMP = new AuthenticateWAMP();
        authenticateWAMP.setObserver(new AuthenticateWampObserver(this, false));
        OperationHandler.getInstance().execute(authenticateWAMP);
      } else {
        callObserversOnSuccess();
      }
    } catch (ParsingException e) {
      callObserversOnFailure(e.getMessage(), -1);
    }
  }

  @Override
  public OperationObserver getObserver() {
    return super.getObserver();
  }
}
