// Stand-in for Capacitor's Android library (not served here): the base of a native plug-in.
package com.getcapacitor;

import android.content.Context;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class Plugin {
  private Context context;
  private final Map<String, List<Consumer<JSObject>>> listeners = new ConcurrentHashMap<>();

  void attach(Context context) {
    this.context = context;
  }

  public Context getContext() {
    return context;
  }

  /** Called once the bridge has created the plug-in. */
  public void load() {}

  protected void handleOnDestroy() {}

  void addListener(String eventName, Consumer<JSObject> listener) {
    listeners.computeIfAbsent(eventName, name -> new CopyOnWriteArrayList<>()).add(listener);
  }

  protected void notifyListeners(String eventName, JSObject data) {
    List<Consumer<JSObject>> forEvent = listeners.get(eventName);
    if (forEvent != null) for (Consumer<JSObject> listener : forEvent) listener.accept(data);
  }
}
