// Stand-in for Google Play services' ConnectionResult, which no package registry here serves:
// only the result code the app compares against.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
