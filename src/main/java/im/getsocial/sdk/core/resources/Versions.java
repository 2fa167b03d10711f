/*
 * Records component version strings in a static map, so every Versions instance reads and writes
 * the same values. parse stores the "CHAT" entry, using "0" as the fallback given to GsonHelper.
 */
package im.getsocial.sdk.core.resources;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.resource.Resource;
import im.getsocial.sdk.core.util.GsonHelper;

import java.util.HashMap;
import java.util.Map;

public class Versions extends Resource {
  public static final String COMPONENT_CHAT = "CHAT";

  private static Map<String, String> versions = new HashMap<String, String>();

  public String getVersion(String component) {
    return versions.get(component);
  }

  /**
   * A null component is ignored and a null value removes the entry, so the map never holds null
   * values.
   */
  public void putVersion(String component, String value) {
    if (component != null) {
      if (value == null) {
        versions.remove(component);
      } else {
        versions.put(component, value);
      }
    }
  }

  @Override
  protected void parse(JsonObject json) {
    putVersion(COMPONENT_CHAT, GsonHelper.asString(json.get("CHAT"), "0"));
  }
}
