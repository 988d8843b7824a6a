/*
 * Maps known numeric hashes for buckets and damage types to named constants, with NONE as a
 * sentinel. Lookups scan all constants linearly, and fromLong returns null for unknown values, so
 * callers null-check it.
 */
package com.raltarix.lightspeed.data;

public enum Hashes {
        Weapons(4046403665L),
        Armor(3003523923L),

        Primary(1498876634L),
        Heavy(953998645L),
        Special(2465295065L),

        Helmet(3448274439L),
        Chest(14239492L),
        Leg(20886954L),
        Class(1585787867L),

        Artefact(434908299L),

        Gauntlets(3551918588L),
        Ghost(4023194814L),

        Arc(2303181850L),
        Kinetic(3373582085L),
        Void(3454344768L),
        Solar(1847026933L),

        /**
         * An int literal, widened to long by the constructor.
         */
        GeneralVault(138197802),

        /**
         * The -1 sentinel: fromLong(-1) returns NONE rather than null.
         */
        NONE(-1);

        private final long value;

        Hashes(final long newValue) {
           value = newValue;
        }

        /**
         * True when any constant, NONE included, has this value, so isMember(-1) is true.
         */
        public static boolean isMember(long hash)
        {
            boolean found = false;

            for (Hashes possible : Hashes.values())
            {
                if (possible.getValue() == hash)
                {
                    found = true;
                    break;
                }
            }

            return found;
        }

        public long getValue() {
            return value;
        }

        public static Hashes fromLong(final long aValue) {
            for (Hashes e : Hashes.values()) {
                if (e.getValue() == aValue) {
                    return e;
                }
            }
            return null;
        }
};
