/*
 * Handles the reply to an UploadImage request by storing data.imageURL on the operation and then
 * reporting success; any exception while reading it reports failure. Unlike the avatar observer, a
 * transport failure reports failure at once and does not queue the operation.
 */
package im.getsocial.sdk.core.operations;

import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.observers.CommunicationObserver;

class UploadImageObserver extends CommunicationObserver {
  final UploadImage operation;

  UploadImageObserver(UploadImage operation, boolean encrypted){
    super(encrypted);
    this.operation = operation;
  }

  @Override
  protected void onComplete(Communication communication) {
    try {
      operation.url = communication.getResponseBodyAsJSONObject().getAsJsonObject("data").get("imageURL").getAsString();
      operation.callObserversOnSuccess();
    } catch (Exception e) {
      operation.callObserversOnFailure();
    }
  }

  @Override
  protected void onFailure(Communication communication) {
    operation.callObserversOnFailure();
  }
}
