/*
 * Turns a list of referral-data maps into one JSON array string and passes it to the listener
 * stored on the enclosing object, so the receiver gets a single text payload.
 */
package im.getsocial.sdk.core.unity;

import com.google.gson.JsonArray;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.util.GsonHelper;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

class GetSocialUnityBridge$24$1
  implements GetSocial.OnReferralDataReceivedListener
{
  final GetSocialUnityBridge$24 outer;

  GetSocialUnityBridge$24$1(GetSocialUnityBridge$24 outer)
  {
    this.outer = outer;
  }
  
  public void onReferralDataReceived(List<Map<String, String>> referralDataUrlList)
  {
    JsonArray data = new JsonArray();
    Iterator<Map<String, String>> iterator = referralDataUrlList.iterator();
    while (iterator.hasNext())
    {
      Map<String, String> referralData = iterator.next();
      // Each map becomes one JSON object, keeping the list's order.
      data.add(GsonHelper.createJsonObjectFromGenericMap(referralData));
    }
    // An empty list is sent as "[]".
    this.outer.val$onReferralDataReceivedListener.onReferralDataReceived(data.toString());
  }
}
