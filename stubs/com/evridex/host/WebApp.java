// Stand-in for the WebView and the app's web side, which Robolectric's WebView can't run (no
// JavaScript, no message channel). As native-bridge.js does, the web side posts each plug-in call
// to the bridge's "androidBridge" interface, and reads the answers and events that the bridge
// evaluates as window.Capacitor.fromNative({...}).
package com.evridex.host;

import android.content.pm.PackageInfo;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class WebApp extends ShadowWebView {
  private static final String FROM_NATIVE = "window.Capacitor.fromNative(";
  private final Map<String, SettableFuture<JSObject>> pending = new HashMap<>();
  private final Map<String, Consumer<JSObject>> listeners = new HashMap<>();
  private int lastCallbackId;

  /** The WebView package that the bridge checks for, installed before the activity starts. */
  public static void install() {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "130.0.6723.58";
    setCurrentWebViewPackage(webView);
  }

  /** The web side of the activity's bridge. */
  public static WebApp of(BridgeActivity activity) {
    return Shadow.extract(activity.getBridge().getWebView());
  }

  /** A plug-in call: the future holds what the method resolved, or fails with the rejection message. */
  public ListenableFuture<JSObject> call(String pluginId, String methodName, JSObject options) {
    SettableFuture<JSObject> result = SettableFuture.create();
    pending.put(post(pluginId, methodName, options), result);
    return result;
  }

  /** addListener: each event the plug-in notifies reaches the listener. */
  public void listen(String pluginId, String eventName, Consumer<JSObject> listener) {
    JSObject options = new JSObject();
    options.put("eventName", eventName);
    listeners.put(post(pluginId, "addListener", options), listener);
  }

  /**
   * postMessage runs here on the caller's thread, while a WebView calls its JavaScript interfaces
   * on a background thread of its own.
   */
  private String post(String pluginId, String methodName, JSObject options) {
    String callbackId = String.valueOf(++lastCallbackId);
    JSObject message = new JSObject();
    message.put("callbackId", callbackId);
    message.put("pluginId", pluginId);
    message.put("methodName", methodName);
    message.put("options", options);
    ((MessageHandler) getJavascriptInterface("androidBridge")).postMessage(message.toString());
    return callbackId;
  }

  @Implementation
  @Override
  protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    super.evaluateJavascript(script, callback);
    if (!script.startsWith(FROM_NATIVE)) return;
    try {
      JSObject answer = new JSObject(script.substring(FROM_NATIVE.length(), script.length() - 1));
      String callbackId = answer.getString("callbackId");
      JSObject data = answer.has("data") ? answer.getJSObject("data") : new JSObject();
      if (listeners.containsKey(callbackId)) {
        listeners.get(callbackId).accept(data);
        return;
      }
      SettableFuture<JSObject> result = pending.remove(callbackId);
      if (result == null) return;
      if (answer.getBool("success")) result.set(data);
      else result.setException(new Exception(answer.getJSObject("error").getString("message")));
    } catch (JSONException broken) {
      throw new IllegalStateException(broken);
    }
  }
}
