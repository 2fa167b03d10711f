/*
 * Holds both directions of a follow relationship, parsed as required booleans from the data
 * object.
 */
package im.getsocial.sdk.core.resources;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.resource.Resource;

public class RelationshipStatus extends Resource {
  private boolean isFollowing;
  private boolean isFollower;

  public boolean isFollowing() {
    return isFollowing;
  }

  public boolean isFollower() {
    return isFollower;
  }

  /**
   * Changes only the local flag and notifies observers; the data hash is kept, so identical data
   * on the next update does not overwrite it.
   */
  public void setFollowing(boolean isFollowing) {
    this.isFollowing = isFollowing;
    callOnResourceChanged();
  }

  @Override
  protected void parse(JsonObject json) {
    isFollowing = json.get("isFollowing").getAsBoolean();
    isFollower = json.get("isFollower").getAsBoolean();
  }
}
