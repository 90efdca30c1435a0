/*
 * Wraps an existing JSONObject and forwards every overridden call to it, so reads and writes go
 * through the wrapped object rather than the wrapper's own, initially empty, state. The string
 * getters are the only methods that change behaviour. They convert any stored value with
 * String.valueOf, and optString gives null rather than an empty string when a name is absent.
 * Nested objects and arrays come back unwrapped, so they follow stock JSONObject rules.
 */
package com.pelnevex.persistence.util;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONObjectWrapper extends JSONObject {
  /**
   * This is the object every call is delegated to. The constructor does not check it, so a null
   * here only fails on the first call.
   */
  private final JSONObject json;

  /**
   * The implicit super() builds an empty JSONObject that the overridden methods never read.
   */
  public JSONObjectWrapper(JSONObject json) {
    this.json = json;
  }

  @Override
  public int length() {
    return json.length();
  }

  /**
   * The put variants return the wrapped object, not this wrapper, so chained calls continue on the
   * inner object.
   */
  @Override
  public JSONObject put(String name, boolean value) throws JSONException {
    return json.put(name, value);
  }

  @Override
  public JSONObject put(String name, double value) throws JSONException {
    return json.put(name, value);
  }

  @Override
  public JSONObject put(String name, int value) throws JSONException {
    return json.put(name, value);
  }

  @Override
  public JSONObject put(String name, long value) throws JSONException {
    return json.put(name, value);
  }

  @Override
  public JSONObject put(String name, Object value) throws JSONException {
    return json.put(name, value);
  }

  @Override
  public JSONObject putOpt(String name, Object value) throws JSONException {
    return json.putOpt(name, value);
  }

  @Override
  public JSONObject accumulate(String name, Object value) throws JSONException {
    return json.accumulate(name, value);
  }

  @Override
  public Object remove(String name) {
    return json.remove(name);
  }

  @Override
  public boolean isNull(String name) {
    return json.isNull(name);
  }

  @Override
  public boolean has(String name) {
    return json.has(name);
  }

  @Override
  public Object get(String name) throws JSONException {
    return json.get(name);
  }

  @Override
  public Object opt(String name) {
    return json.opt(name);
  }

  @Override
  public boolean getBoolean(String name) throws JSONException {
    return json.getBoolean(name);
  }

  @Override
  public boolean optBoolean(String name) {
    return json.optBoolean(name);
  }

  @Override
  public boolean optBoolean(String name, boolean fallback) {
    return json.optBoolean(name, fallback);
  }

  @Override
  public double getDouble(String name) throws JSONException {
    return json.getDouble(name);
  }

  @Override
  public double optDouble(String name) {
    return json.optDouble(name);
  }

  @Override
  public double optDouble(String name, double fallback) {
    return json.optDouble(name, fallback);
  }

  @Override
  public int getInt(String name) throws JSONException {
    return json.getInt(name);
  }

  @Override
  public int optInt(String name) {
    return json.optInt(name);
  }

  @Override
  public int optInt(String name, int fallback) {
    return json.optInt(name, fallback);
  }

  @Override
  public long getLong(String name) throws JSONException {
    return json.getLong(name);
  }

  @Override
  public long optLong(String name) {
    return json.optLong(name);
  }

  @Override
  public long optLong(String name, long fallback) {
    return json.optLong(name, fallback);
  }

  /**
   * json.get throws when the name is missing. A non-string value such as 5 comes back as "5", and
   * JSONObject.NULL comes back as "null".
   */
  @Override
  public String getString(String name) throws JSONException {
    Object v = json.get(name);
    return v == null ? null : String.valueOf(v);
  }

  /**
   * Returns null for an absent name, so callers must null-check where stock JSONObject would give
   * an empty string.
   */
  @Override
  public String optString(String name) {
    Object v = json.opt(name);
    return v == null ? null : String.valueOf(v);
  }

  @Override
  public String optString(String name, String fallback) {
    Object v = json.opt(name);
    // The fallback is used only when the name is absent. An explicit JSON null still gives "null".
    return v != null ? String.valueOf(v) : fallback;
  }

  @Override
  public JSONArray getJSONArray(String name) throws JSONException {
    return json.getJSONArray(name);
  }

  @Override
  public JSONArray optJSONArray(String name) {
    return json.optJSONArray(name);
  }

  /**
   * The result is returned unwrapped, so its optString keeps the stock empty-string behaviour.
   */
  @Override
  public JSONObject getJSONObject(String name) throws JSONException {
    return json.getJSONObject(name);
  }

  @Override
  public JSONObject optJSONObject(String name) {
    return json.optJSONObject(name);
  }

  @Override
  public JSONArray toJSONArray(JSONArray names) throws JSONException {
    return json.toJSONArray(names);
  }

  @Override
  public Iterator keys() {
    return json.keys();
  }

  @Override
  public JSONArray names() {
    return json.names();
  }

  @Override
  public String toString() {
    return json.toString();
  }

  @Override
  public String toString(int indentSpaces) throws JSONException {
    return json.toString(indentSpaces);
  }

}
