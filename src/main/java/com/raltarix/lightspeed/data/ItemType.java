/*
 * Holds a single named integer constant for an item type.
 */
package com.raltarix.lightspeed.data;

public class ItemType {
    public static final int Engrams = 8;
}
