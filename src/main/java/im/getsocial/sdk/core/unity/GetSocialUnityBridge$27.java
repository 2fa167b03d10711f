/*
 * Runs one invite through a named provider. It turns the optional image bytes into a bitmap and
 * the optional JSON referral text into a map, then passes both, along with the provider, subject
 * and text, to the bridge's invite call.
 */
package im.getsocial.sdk.core.unity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.util.GsonHelper;
import im.getsocial.sdk.core.util.Log;

import java.util.Map;

class GetSocialUnityBridge$27
  implements Runnable
{
  final GetSocialUnityBridge bridge;
  final byte[] imageData;
  final String jsonReferralData;
  final String provider;
  final String subject;
  final String text;

  GetSocialUnityBridge$27(GetSocialUnityBridge bridge, byte[] imageData, String jsonReferralData, String provider, String subject, String text)
  {
    this.bridge = bridge;
    this.imageData = imageData;
    this.jsonReferralData = jsonReferralData;
    this.provider = provider;
    this.subject = subject;
    this.text = text;
  }
  
  public void run()
  {
    Bitmap bitmap = null;
    if (this.imageData != null) {
      // A null image leaves the bitmap null, and the invite goes ahead without an image.
      bitmap = BitmapFactory.decodeByteArray(this.imageData, 0, this.imageData.length);
    }
    Map referralData = null;
    try
    {
      if (this.jsonReferralData != null) {
        // The JSON text must hold an object at its top level to become the map.
        referralData = Utilities.jsonObjectToMap(GsonHelper.parse(this.jsonReferralData).getAsJsonObject());
      }
    }
    catch (ParsingException e)
    {
      // If parsing fails, the referral map stays null and the invite is still sent.
      Log.w("Ignoring specified referral data, reason: internal error");
    }
    this.bridge.getSocial.inviteFriendsUsingProvider(this.provider, this.subject, this.text, bitmap, referralData);
  }
}
