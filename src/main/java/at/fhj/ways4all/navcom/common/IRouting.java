/*
 * Defines the routing vocabulary as two nested enums, PROFILE and DIRECTION. PROFILE turns user
 * profiles into numbers, localized strings from Android Resources and an int bit mask, where
 * profile number n is bit n. getBitMask packs a list of profiles into a mask and getProfiles
 * unpacks it. DIRECTION gives each direction a number, an angle in degrees and a localized string.
 * getDirection uses the numbers modulo 8 to work out one direction relative to another.
 */
package at.fhj.ways4all.navcom.common;

import android.content.res.Resources;

import at.fhj.ways4all.navcom.R;

import java.util.ArrayList;
import java.util.List;

public interface IRouting {

    enum PROFILE {
        TOURIST, BLIND, DEAF, WHEELCHAIR, NONE;

        /**
         * Numbers double as bit positions in the masks built by getBitMask and read by
         * getProfiles, so NONE maps to bit 0 and TOURIST through WHEELCHAIR to bits 1 to 4.
         */
        public int getNumber() {
            switch (this) {
                case TOURIST:
                    return 1;
                case BLIND:
                    return 2;
                case DEAF:
                    return 3;
                case WHEELCHAIR:
                    return 4;
                case NONE:
                default:
                    return 0;
            }
        }

        public String getString(Resources res) {
            switch (this) {
                case TOURIST:
                    return res.getString(R.string.profile_tourist);
                case BLIND:
                    return res.getString(R.string.profile_blind);
                case DEAF:
                    return res.getString(R.string.profile_deaf);
                case WHEELCHAIR:
                    return res.getString(R.string.profile_wheelchair);
                case NONE:
                default:
                    return res.getString(R.string.profile_none);
            }
        }

        /**
         * Inverse of getNumber; any value outside 1 to 4, negatives included, yields NONE rather
         * than failing.
         */
        public static PROFILE getProfile(int number) {
            switch (number) {
                case 1:
                    return PROFILE.TOURIST;
                case 2:
                    return PROFILE.BLIND;
                case 3:
                    return PROFILE.DEAF;
                case 4:
                    return PROFILE.WHEELCHAIR;
                case 0:
                default:
                    return PROFILE.NONE;
            }
        }

        public static List<PROFILE> getProfiles(int profileMask) {
            List<PROFILE> list = new ArrayList<>();
            // An empty mask becomes a one-element list holding NONE, so the result is never empty
            // for 0.
            if (profileMask == 0) { // No Profile selected
                list.add(NONE);
            } else { // Mask/Bit of Profiles are selected
                // Walks the constants in declaration order, so the list comes out as TOURIST,
                // BLIND, DEAF, WHEELCHAIR order whatever the bit order; e.g. mask 20 (binary
                // 10100) has bits 2 and 4 set and yields BLIND, WHEELCHAIR. Bit 0 and bits above 4
                // are never tested.
                for (PROFILE p : PROFILE.values()) {
                    // No Profile/0==false,other values true
                    if (p.getNumber() != 0) {
                        // Check every Profile if at index position bit is set
                        if ((profileMask & (0x01 << p.getNumber())) != 0) {
                            list.add(p);
                        }
                    }
                }
            }
            return list;
        }

        public static int getBitMask(List<PROFILE> profiles) {
            int profileMask = 0;
            for (PROFILE p : profiles) {
                // Example: [BLIND, WHEELCHAIR] gives 4 | 16 = 20; duplicates leave the mask
                // unchanged, an empty list gives 0, and NONE sets bit 0.
                profileMask|=(0x01 << p.getNumber());
            }
            return profileMask;

        }
    }

    enum DIRECTION {
        FORWARD, FORWARD_LEFT, LEFT, BACK_LEFT, BACK, BACK_RIGHT, RIGHT, FORWARD_RIGHT, UP, DOWN, START, END, UNKNOWN;

        public DIRECTION getDirection(DIRECTION dirTo) {
            // Yields UNKNOWN when dirTo is UNKNOWN or this is UNKNOWN, START or END; dirTo may
            // still be UP, DOWN, START or END.
            if (dirTo != DIRECTION.UNKNOWN && this != DIRECTION.UNKNOWN
                    && this != DIRECTION.START && this != DIRECTION.END) {
                int no1 = this.getNumber();
                int no2 = dirTo.getNumber();

                // Adding 12 keeps the dividend non-negative for every allowed pair (the smallest
                // is 0 - 9 + 12 = 3), since Java's % keeps the sign of a negative dividend; e.g.
                // FORWARD to LEFT gives (2 - 0 + 12) % 8 = 6.
                int no = (no2 - no1 + 12) % 8;

                // The result is always 0 to 7, and the first eight constants are declared in the
                // same order as their numbers, so the ordinal lookup returns the matching
                // horizontal direction, here 6 = RIGHT.
                return DIRECTION.values()[no];
            }
            return DIRECTION.UNKNOWN;
        }

        /**
         * Horizontal numbers step one unit per 45 degrees turning left from FORWARD at 0 to
         * FORWARD_RIGHT at 7, which is what lets getDirection wrap modulo 8; UP, DOWN, START and
         * END sit outside that range and UNKNOWN is -1.
         */
        public int getNumber() {
            switch (this) {
                case FORWARD:
                    return 0;
                case FORWARD_LEFT:
                    return 1;
                case LEFT:
                    return 2;
                case BACK_LEFT:
                    return 3;
                case BACK:
                    return 4;
                case BACK_RIGHT:
                    return 5;
                case RIGHT:
                    return 6;
                case FORWARD_RIGHT:
                    return 7;
                case UP:
                    return 8;
                case DOWN:
                    return 9;
                case START:
                    return 20;
                case END:
                    return 21;
                case UNKNOWN:
                default:
                    return -1;
            }
        }

        /**
         * Horizontal angles run clockwise in [0, 360), so RIGHT is 90 and LEFT 270, opposite to
         * the counting sense of getNumber; UP and DOWN give +90 and -90 as a vertical sense, and
         * START, END and UNKNOWN return -1.
         */
        public double getAngle() {
            switch (this) {
                case FORWARD:
                    return 0.0;
                case FORWARD_LEFT:
                    return 360.0 - 45;
                case LEFT:
                    return 360 - 90;
                case BACK_LEFT:
                    return 360.0 - 135;
                case BACK:
                    return 180.0;
                case BACK_RIGHT:
                    return 135.0;
                case RIGHT:
                    return 90.0;
                case FORWARD_RIGHT:
                    return 45.0;
                case UP:
                    return 90.0;
                case DOWN:
                    return -90.0;
                case START:
                    return -1;
                case END:
                    return -1;
                case UNKNOWN:
                default:
                    return -1;
            }
        }

        /**
         * Each constant maps to its own string resource; res must be non-null, since every branch
         * calls it.
         */
        public String getString(Resources res) {
            switch (this) {
                case FORWARD:
                    return res.getString(R.string.dir_forward);
                case FORWARD_LEFT:
                    return res.getString(R.string.dir_forward_left);
                case LEFT:
                    return res.getString(R.string.dir_left);
                case BACK_LEFT:
                    return res.getString(R.string.dir_back_left);
                case BACK:
                    return res.getString(R.string.dir_back);
                case BACK_RIGHT:
                    return res.getString(R.string.dir_back_right);
                case RIGHT:
                    return res.getString(R.string.dir_right);
                case FORWARD_RIGHT:
                    return res.getString(R.string.dir_forward_right);
                case UP:
                    return res.getString(R.string.dir_up);
                case DOWN:
                    return res.getString(R.string.dir_down);
                case START:
                    return res.getString(R.string.dir_start);
                case END:
                    return res.getString(R.string.dir_end);
                case UNKNOWN:
                default:
                    return res.getString(R.string.dir_unknown);
            }
        }
    }
}
