/*
 * Carries one advice entry of one of two kinds: equipment, which wraps an InventoryItem, or game
 * play, which has a title, text and icon. type tells which constructor ran; the other kind's
 * fields stay null.
 */
package com.raltarix.lightspeed.data;

public class Advisory {
    public class Type
    {
        public static final int EQUIPMENT = 0;
        public static final int GAME_PLAY = 1;
    }

    public InventoryItem item = null;
    public String text = null;
    public String title = null;
    public String icon = null;
    public int type;

    public Advisory(InventoryItem item) {
        this.item = item;
        type = Type.EQUIPMENT;
    }

    public Advisory(String title, String text, String icon) {
        type = Type.GAME_PLAY;
        this.text = text;
        this.title = title;
        this.icon = icon;
    }
}
