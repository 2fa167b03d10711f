/*
 * Builds typed lists of resources from server JSON, keeping one live object per "uri" across all
 * factories through a static map of weak references. Each JSON object goes through instance, which
 * finds or creates the resource, calls its update to parse data and notify observers, and appends
 * it to this factory's list. The list methods only read or edit that list.
 */
package im.getsocial.sdk.core.resource;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ResourceFactory<X extends Resource> implements Iterable<X> {
  private static final String TAG = ResourceFactory.class.getSimpleName();
  /**
   * Shared by every factory whatever its type; once a resource has been collected, the next
   * instance call for its uri builds a new object.
   */
  private static Map<String, WeakReference<Resource>> resources = new HashMap<String, WeakReference<Resource>>();
  private Class<X> type;
  private List<X> myResources = new ArrayList<X>();

  public ResourceFactory(Class<X> type) {
    this.type = type;
  }

  /**
   * When "data" is an array, each element is instanced in order; otherwise parentJson itself is
   * instanced, so a null parentJson leaves one null entry.
   */
  public ResourceFactory(Class<X> type, JsonObject parentJson) {
    this.type = type;
    JsonArray ja = null;
    Exception exception = null;
    try {
      if (parentJson != null &&
          parentJson.get("data") != null &&
          parentJson.get("data").isJsonArray()) {
        ja = parentJson.getAsJsonArray("data");
      }
      if (ja == null) {
        instance(parentJson);
      } else {
        for (int i = 0, m = ja.size(); i < m; i++) {
          // keeps the element being instanced, so a failure logs that element
          parentJson = ja.get(i).getAsJsonObject();
          instance(parentJson);
        }
      }
    } catch (Exception e) {
      exception = e;
    }
    // A ParsingException passes through as it is; any other failure is logged and then wrapped in
    // a ParsingException, so callers see one exception type.
    if (exception != null) {
      if (exception instanceof ParsingException) {
        throw (ParsingException)exception;
      }
      try {
        Log.e(TAG, "ResourceFactory encountered an exception during instancing for the following data");
        if (parentJson != null) {
          Log.e(TAG, parentJson.get("uri").getAsString());
          Log.e(TAG, parentJson.getAsString());
        }
        Log.e(TAG, exception, exception.getMessage());
      } catch (Exception e) {
        Log.e(TAG, e);
      }
      throw new ParsingException(exception);
    }
  }

  public static Class<? extends Resource> getType(String uri) {
    WeakReference<Resource> ref = resources.get(uri);
    if (ref != null) {
      Resource resource = ref.get();
      if (resource != null) {
        return resource.getClass();
      }
    }
    return null;
  }

  private X instance(JsonObject json) {
    X resource = null;
    if (json == null) {
      this.myResources.add(null);
    } else {
      String uri = json.get("uri").getAsString();
      WeakReference<Resource> ref = resources.get(uri);
      // Assigns resource from the cache as it tests. A new instance, which needs a public no-arg
      // constructor, is made only when the entry is missing or its object was collected.
      if (ref == null || (resource = (X) ref.get()) == null) {
        try {
          resource = this.type.newInstance();
          resources.put(uri, new WeakReference<Resource>(resource));
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
      // Runs for cached objects too, so every holder sees the new data, and observers fire when
      // the data hash changed.
      resource.update(json);
      this.myResources.add(resource);
    }
    return resource;
  }

  public int size() {
    return this.myResources.size();
  }

  /**
   * An index past the end gives null; a negative one still throws from ArrayList.
   */
  public X get(int index) {
    if (index > this.myResources.size() - 1) {
      return null;
    }
    return this.myResources.get(index);
  }

  public boolean has(X resource) {
    return this.myResources.indexOf(resource) != -1;
  }

  public void add(JsonObject value) {
    this.instance(value);
  }

  public boolean add(X value) {
    return this.myResources.add(value);
  }

  public boolean addAll(int index, ResourceFactory<? extends X> value) {
    return this.myResources.addAll(index, value.myResources);
  }

  public boolean prepend(ResourceFactory<? extends X> value) {
    return this.myResources.addAll(0, value.myResources);
  }

  public boolean append(ResourceFactory<? extends X> value) {
    return this.myResources.addAll(value.myResources);
  }

  public boolean remove(X value) {
    return this.myResources.remove(value);
  }

  public boolean removeAll(Collection<? extends X> values) {
    return this.myResources.removeAll(values);
  }

  public void clear() {
    this.myResources.clear();
  }

  public void reverse() {
    Collections.reverse(this.myResources);
  }

  @Override
  public Iterator<X> iterator() {
    return this.myResources.iterator();
  }

  public List<X> copy() {
    return new ArrayList<X>(this.myResources);
  }
}
