// Stand-in for Capacitor's Android library (not served here): one call from the web side, with its
// arguments and its promise.
package com.getcapacitor;

import com.google.common.util.concurrent.SettableFuture;

import org.json.JSONArray;

public class PluginCall {
  private final JSObject data;
  final SettableFuture<JSObject> result = SettableFuture.create();

  PluginCall(JSObject data) {
    this.data = data;
  }

  public JSObject getData() {
    return data;
  }

  public String getString(String name) {
    return data.isNull(name) ? null : data.optString(name);
  }

  public JSArray getArray(String name) {
    return getArray(name, null);
  }

  public JSArray getArray(String name, JSArray defaultValue) {
    JSONArray value = data.optJSONArray(name);
    if (value == null) return defaultValue;
    JSArray copy = new JSArray();
    for (int i = 0; i < value.length(); i++) copy.put(value.opt(i));
    return copy;
  }

  public Integer getInt(String name, Integer defaultValue) {
    Object value = data.opt(name);
    return value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : defaultValue;
  }

  public Double getDouble(String name) {
    return getDouble(name, null);
  }

  public Double getDouble(String name, Double defaultValue) {
    Object value = data.opt(name);
    return value instanceof Number ? Double.valueOf(((Number) value).doubleValue()) : defaultValue;
  }

  public Boolean getBoolean(String name, Boolean defaultValue) {
    Object value = data.opt(name);
    return value instanceof Boolean ? (Boolean) value : defaultValue;
  }

  public void resolve() {
    resolve(new JSObject());
  }

  public void resolve(JSObject value) {
    result.set(value);
  }

  public void reject(String message) {
    reject(message, null);
  }

  public void reject(String message, Exception error) {
    result.setException(new Exception(message, error));
  }
}
