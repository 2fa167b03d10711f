/*
 * Pairs an integer response code with a readable message, where only code zero counts as success
 * and the text is built from IabHelper's description of the code.
 */
package com.elritia.phoenix.util;

public final class IabResult {
  int mResponse;
  String mMessage;

  public IabResult(int response, String message) {
    mResponse = response;
    // A null or whitespace-only message is replaced by the code's description alone; otherwise the
    // description is appended in parentheses after the message.
    if (message == null || message.trim().length() == 0) {
      mMessage = IabHelper.getResponseDesc(response);
    } else {
      mMessage = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
    }
  }
  public final int getResponse() { return mResponse; }
  public final boolean isSuccess() {
    return mResponse == 0;
  }
  public final boolean isFailure() {
    return !isSuccess();
  }
  @Override
  public final String toString() {
    return "IabResult: " + mMessage;
  }
}
