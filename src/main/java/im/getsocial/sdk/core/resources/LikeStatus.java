/*
 * Holds the like flag and numeric date parsed from the data object, plus a local way to change the
 * flag.
 */
package im.getsocial.sdk.core.resources;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.resource.Resource;

public class LikeStatus extends Resource {
  private boolean isLiked;
  private long date;

  public boolean isLiked() {
    return isLiked;
  }

  public long getDate() {
    return date;
  }

  @Override
  protected void parse(JsonObject json) {
    isLiked = json.get("isLiked").getAsBoolean();
    date = json.get("date").getAsLong();
  }

  /**
   * The stored data hash is left as it is, so a later update with unchanged data skips parse and
   * keeps this local value.
   */
  public void setLiked(boolean isLiked) {
    this.isLiked = isLiked;
    callOnResourceChanged();
  }
}
