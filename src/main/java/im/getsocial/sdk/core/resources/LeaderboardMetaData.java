/*
 * Holds one leaderboard's settings parsed from the resource's data object. Every key is read
 * unconditionally, so a missing key throws from parse.
 */
package im.getsocial.sdk.core.resources;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.resource.Resource;

public class LeaderboardMetaData extends Resource {
  private String leaderboardId;
  private String name;
  private String units;
  private int direction;
  private String format;
  private boolean published;

  public String getLeaderboardId() {
    return leaderboardId;
  }

  public String getName() {
    return name;
  }

  public String getUnits() {
    return units;
  }

  public int getDirection() {
    return direction;
  }

  public String getFormat() {
    return format;
  }

  public boolean isPublished() {
    return published;
  }

  @Override
  protected void parse(JsonObject json) {
    leaderboardId = json.get("dev_id_string").getAsString();
    name = json.get("name").getAsString();
    units = json.get("units").getAsString();
    // 2 for descending, 1 for any other direction
    direction = json.get("direction").getAsString().equals("DESC") ? 2 : 1;
    format = json.get("format").getAsString();
    // Only the exact string "1" counts as published; "true" or "0" give false.
    published = json.get("published").getAsString().equals("1");
  }
}
