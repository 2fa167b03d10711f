/*
 * Handles the reply to an UploadAvatar request. It stores the data.imageURL value on the operation
 * before reporting success, and any exception while reading it reports failure instead. A
 * transport failure queues the operation rather than failing it.
 */
package im.getsocial.sdk.core.operations;

import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.observers.CommunicationObserver;

class UploadAvatarObserver extends CommunicationObserver {
  final UploadAvatar operation;

  UploadAvatarObserver(UploadAvatar operation, boolean encrypted){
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
    operation.queue();
  }
}
