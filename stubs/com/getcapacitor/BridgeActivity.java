// Stand-in for Capacitor's Android library (not served here): the activity that hosts the web side
// and hands its calls to the registered plug-ins. No WebView, no JavaScript: the web side's part is
// callPlugin and addPluginListener.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.common.util.concurrent.ListenableFuture;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class BridgeActivity extends Activity {
  private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
  private final Map<String, Plugin> plugins = new LinkedHashMap<>();

  public void registerPlugin(Class<? extends Plugin> pluginClass) {
    pluginClasses.add(pluginClass);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    for (Class<? extends Plugin> pluginClass : pluginClasses) {
      try {
        Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
        plugin.attach(this);
        plugin.load();
        plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
      } catch (ReflectiveOperationException error) {
        throw new IllegalStateException("No se pudo crear " + pluginClass.getName(), error);
      }
    }
  }

  @Override
  protected void onDestroy() {
    for (Plugin plugin : plugins.values()) plugin.handleOnDestroy();
    super.onDestroy();
  }

  /**
   * The web side's call: the future holds what the method resolved, or fails with the rejection
   * message. Call it on the main thread, as the bridge does.
   */
  public ListenableFuture<JSObject> callPlugin(String pluginName, String methodName, JSObject data) {
    PluginCall call = new PluginCall(data);
    Plugin plugin = plugins.get(pluginName);
    if (plugin == null) {
      call.reject("\"" + pluginName + "\" plugin is not implemented on android");
      return call.result;
    }
    try {
      Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
      if (!method.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException(methodName);
      method.invoke(plugin, call);
    } catch (NoSuchMethodException | IllegalAccessException error) {
      call.reject("\"" + pluginName + "." + methodName + "()\" is not implemented on android");
    } catch (InvocationTargetException error) {
      Throwable cause = error.getCause();
      call.reject(String.valueOf(cause.getMessage()), cause instanceof Exception ? (Exception) cause : null);
    }
    return call.result;
  }

  /** The web side's addListener: the plug-in's notifyListeners reaches it. */
  public void addPluginListener(String pluginName, String eventName, Consumer<JSObject> listener) {
    plugins.get(pluginName).addListener(eventName, listener);
  }
}
