/*
 * Integer gender codes matching the genderType value Character reads.
 */
package com.raltarix.lightspeed.data;

public class Gender {
    public static final int MALE = 0;
    public static final int FEMALE = 1;
}
