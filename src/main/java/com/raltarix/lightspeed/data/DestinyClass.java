/*
 * Integer class codes compared with classType values parsed from JSON.
 */
package com.raltarix.lightspeed.data;

public class DestinyClass {
    public static final int TITAN = 0;
    public static final int HUNTER = 1;
    public static final int WARLOCK = 2;
    public static final int UNIVERSAL = 3;
}
