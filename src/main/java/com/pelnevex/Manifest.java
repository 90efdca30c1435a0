/*
 * Permission name constant, prefixed with the application id from BuildConfig.
 */
package com.pelnevex;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.dealertrackcanada.permission.C2D_MESSAGE";
  }
}
