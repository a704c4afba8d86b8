/*
 * Exposes this package's C2D_MESSAGE permission name as a string constant.
 */
package com.cylefen.delivery;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.cylefen.delivery.permission.C2D_MESSAGE";
  }
}
