package im.getsocial.sdk.core.communication;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.util.Log;

/**
 * Sits between a GetSocialCommunication and the caller's observer. It checks the HTTP status
 * first, then the API responseCode inside the JSON body, and allows a single retry.
 */
class GetSocialResponseObserver extends CommunicationObserver {

    final GetSocialCommunication getSocialCommunication;
    final CommunicationObserver observer;

    GetSocialResponseObserver(final GetSocialCommunication getSocialCommunication, final boolean runOnMainThread,
                              final CommunicationObserver observer) {
        super(runOnMainThread);
        this.getSocialCommunication = getSocialCommunication;
        this.observer = observer;
    }

    @Override
    protected void onComplete(final Communication communication) {
        // Integer division maps 200–399 to 1, for example 204/200 = 1, 404/200 = 2 and 199/200 =
        // 0. Only 1 counts as OK.
        int responseCode = getSocialCommunication.responseCode / 200;
        if (responseCode != 1) {
            Log.w(getSocialCommunication.tag, "GetSocial API server response code was not OK, retrying");
            // Both retry paths check and increment the same counter, and this class never resets
            // it. After one retry of either kind, the next non-OK result fails.
            if (getSocialCommunication.currentRetries <= 0) {
                getSocialCommunication.currentRetries += 1;
                getSocialCommunication.retryCommunication(this);
            } else {
                observer.callOnFailure(getSocialCommunication);
            }
        } else {
            try {
                // A null body, such as after an HTTP error status, or a missing "responseCode"
                // member throws NullPointerException. That is caught below.
                JsonObject response = getSocialCommunication.getResponseBodyAsJSONObject();
                Log.v(getSocialCommunication.tag, response.toString());
                getSocialCommunication.apiResponseCode = response.get("responseCode").getAsInt();
                // Take over the uri returned by the server, without leading or trailing slash
                if (response.has("uri")) {
                    // Strips one leading and one trailing slash, so "/users/42/" becomes
                    // "users/42".
                    String fixedUri = (response.get("uri").getAsString()).replaceAll("/$|^/", "");
                    if (!getSocialCommunication.uri.equals(fixedUri)) {
                        getSocialCommunication.uri = fixedUri;
                    }
                }
            } catch (NullPointerException e) {          /* When exception is caught on the communication, the response body byte array is null, therefore generating an NPE */
                // Routed through this observer's own failure path, which forwards to the wrapped
                // observer.
                callOnFailure(getSocialCommunication);
                return;
            } catch (ParsingException e) {
                e.printStackTrace();
                callOnFailure(getSocialCommunication);
                return;
            }

            /* Since GetSocial has its own error codes associated with their own HTTP response codes, we have to check the responseCode on the JSON response object. */
            responseCode = getSocialCommunication.apiResponseCode / 200;
            if (responseCode != 1) {                  /* The response type from the GetSocial API was not OK */
                try {
                    getSocialCommunication.errorCode = getSocialCommunication.getResponseBodyAsJSONObject()
                            .getAsJsonObject("data").get("errorCode").getAsInt();
                    getSocialCommunication.errorMessage = getSocialCommunication.getResponseBodyAsJSONObject()
                            .getAsJsonObject("data").get("errorMsg").getAsString();
                    // Only error codes of the 1xxx, 5xxx and 8xxx ranges are retried once
                    if (getSocialCommunication.errorCode / 1000 == 1 ||
                            getSocialCommunication.errorCode / 1000 == 5 ||
                            getSocialCommunication.errorCode / 1000 == 8) {
                        if (getSocialCommunication.currentRetries <= 0) {
                            getSocialCommunication.currentRetries += 1;
                            // API-level errors retry authentication, while HTTP-level errors above
                            // retry the communication itself.
                            getSocialCommunication.retryAuthentication(this);
                        } else {
                            observer.callOnFailure(getSocialCommunication);
                        }
                    } else {
                        observer.callOnFailure(getSocialCommunication);
                    }
                } catch (ParsingException | NullPointerException e) {
                    e.printStackTrace();
                    observer.callOnFailure(getSocialCommunication);
                }
            } else {    /* The response type from the GetSocial API was OK */
                observer.callOnComplete(getSocialCommunication);
            }
        }
    }

    @Override
    protected void onFailure(final Communication communication) {
        observer.callOnFailure(getSocialCommunication);
    }
}
