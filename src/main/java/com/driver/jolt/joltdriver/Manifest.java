/*
 * Holds string constants for the app's own custom permission names and the platform's location
 * permission group, sorted into nested classes by kind.
 */
package com.driver.jolt.joltdriver;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.driver.jolt.joltdriver.permission.C2D_MESSAGE";
    public static final String ACCESS_FINE_LOCATION = "com.driver.jolt.joltdriver.permission.ACCESS_FINE_LOCATION";
  }
  public static final class permission_group {
    public static final String LOCATION = "android.permission-group.LOCATION";
  }
}
