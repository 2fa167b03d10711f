package im.getsocial.sdk.core.resource;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.observers.ResourceChangedObserver;
import im.getsocial.sdk.core.util.GsonHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class Resource {
  private String uri;
  private String hash;
  /**
   * Held weakly, so registering does not keep an observer alive.
   */
  private List<WeakReference<ResourceChangedObserver>> observers = new ArrayList<WeakReference<ResourceChangedObserver>>();

  public String getUri() {
    return uri;
  }

  /**
   * Sets uri ("" if absent), then parses and notifies observers only when the SHA-1 of "data"
   * differs from the last one, so a repeated payload notifies nobody. Without "data" the hash is
   * cleared and nothing is parsed or notified; the next "data" is then always parsed.
   */
  synchronized void update(JsonObject json) {
    this.uri = GsonHelper.asString(json.get("uri"), "");
    final JsonObject dataJson = GsonHelper.asJsonObject(json.get("data"), null);

    if (dataJson != null) {
      final String dataHash = Utilities.sha1(dataJson.toString());
      if (this.hash == null || !this.hash.equalsIgnoreCase(dataHash)) {
        this.parse(dataJson);
        this.hash = dataHash;
        callOnResourceChanged();
      }
    } else {
      this.hash = null;
    }
  }

  protected abstract void parse(JsonObject json);

  protected synchronized void callOnResourceChanged() {
    // Cleared references are dropped during the walk; stepping i and m back keeps the next entry
    // from being skipped.
    for (int i = 0, m = observers.size(); i < m; i++) {
      ResourceChangedObserver listener = observers.get(i).get();
      if (listener != null) {
        listener.callOnResourceChanged();
      } else {
        observers.remove(i);
        i--;
        m--;
      }
    }
  }

  public synchronized void addResourceChangedObserver(ResourceChangedObserver observer) {
    observers.add(new WeakReference<ResourceChangedObserver>(observer));
  }

  public synchronized void removeResourceChangedObserver(ResourceChangedObserver observer) {
    final Iterator<WeakReference<ResourceChangedObserver>> iterator = observers.iterator();
    while (iterator.hasNext()) {
      WeakReference<ResourceChangedObserver> listener = iterator.next();
      if (listener.get() != null && listener.get() == observer) {
        iterator.remove();
      }
    }
  }
}
