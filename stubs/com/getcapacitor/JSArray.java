// Stand-in for Capacitor's Android library (not served here): a JSON array.
package com.getcapacitor;

import java.util.Collection;

import org.json.JSONArray;

public class JSArray extends JSONArray {
  public JSArray() {}

  public JSArray(Collection<?> values) {
    super(values);
  }
}
