/*
 * Holds the unread notification count and the "ts" value from the data object. Both keys are
 * required, and with no setters these values change only through update.
 */
package im.getsocial.sdk.core.resources;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.resource.Resource;

public class NotificationsSummary extends Resource {
  private int unreadNotificationsCount;
  private long timestamp;

  public int getUnreadNotificationsCount() {
    return unreadNotificationsCount;
  }

  public long getTimestamp() {
    return timestamp;
  }

  @Override
  protected void parse(JsonObject json) {
    unreadNotificationsCount = json.get("unreadNotificationsCounter").getAsInt();
    timestamp = json.get("ts").getAsLong();
  }
}
