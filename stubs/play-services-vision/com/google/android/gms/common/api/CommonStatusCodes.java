// Stand-in for Play services' CommonStatusCodes (the scanner's camera stack is not served here).
package com.google.android.gms.common.api;

public class CommonStatusCodes {
    public static final int SUCCESS = 0;
}
