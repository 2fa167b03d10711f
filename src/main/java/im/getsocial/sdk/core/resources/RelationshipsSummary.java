/*
 * Holds follower and followed counts, with the followed count also broken down by users, causes,
 * charities, developers and games, all parsed as required integers from the data object. The two
 * setters change the totals locally and notify observers. They leave the stored hash alone, so
 * unchanged data on a later update does not reset them.
 */
package im.getsocial.sdk.core.resources;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.resource.Resource;

public class RelationshipsSummary extends Resource {
  private int numberOfFollowers;
  private int numberOfFollowed;
  private int numberOfUsersFollowed;
  private int numberOfCausesFollowed;
  private int numberOfCharitiesFollowed;
  private int numberOfDevelopersFollowed;
  private int numberOfGamesFollowed;

  public int getNumberOfFollowers() {
    return numberOfFollowers;
  }

  public int getNumberOfFollowed() {
    return numberOfFollowed;
  }

  public int getNumberOfUsersFollowed() {
    return numberOfUsersFollowed;
  }

  public int getNumberOfCausesFollowed() {
    return numberOfCausesFollowed;
  }

  public int getNumberOfCharitiesFollowed() {
    return numberOfCharitiesFollowed;
  }

  public int getNumberOfDevelopersFollowed() {
    return numberOfDevelopersFollowed;
  }

  public int getNumberOfGamesFollowed() {
    return numberOfGamesFollowed;
  }

  public void setNumberOfFollowers(int followers) {
    numberOfFollowers = followers;
    callOnResourceChanged();
  }

  /**
   * Writes numberOfFollowed, the value getNumberOfFollowed returns. The per-category followed
   * counts are not adjusted.
   */
  public void setNumberOfFollowing(int following) {
    numberOfFollowed = following;
    callOnResourceChanged();
  }

  @Override
  protected void parse(JsonObject json) {
    numberOfFollowers = json.get("numberOfFollowers").getAsInt();
    numberOfFollowed = json.get("numberOfFollowed").getAsInt();
    numberOfUsersFollowed = json.get("numberOfUsersFollowed").getAsInt();
    numberOfCausesFollowed = json.get("numberOfCausesFollowed").getAsInt();
    numberOfCharitiesFollowed = json.get("numberOfCharitiesFollowed").getAsInt();
    numberOfDevelopersFollowed = json.get("numberOfDevelopersFollowed").getAsInt();
    numberOfGamesFollowed = json.get("numberOfGamesFollowed").getAsInt();
  }
}
