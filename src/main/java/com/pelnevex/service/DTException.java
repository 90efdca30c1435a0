/*
 * An exception that carries a code, a message and a meta string. The shorter constructors set code
 * and meta to empty strings rather than null. LOGGED_OFF and CONNECTION_FAILED are predefined code
 * values.
 */
package com.pelnevex.service;

public class DTException extends Exception {

  private static final long serialVersionUID = 1L;

  public static final String LOGGED_OFF = "LOGGEDOFF";
  public static final String CONNECTION_FAILED = "CONNECTION_FAILED";

  public final String code;
  public final String message;
  public final String meta;

  public DTException(String message) {
    this("", message, "");
  }

  public DTException(String code, String message) {
    this(code, message, "");
  }

  public DTException(String code, String message, String meta) {
    // The message is also passed to super, so getMessage returns the same text as the field.
    super(message);
    this.code = code;
    this.message = message;
    this.meta = meta;
  }

  public String getCode() {
    return code;
  }
}
