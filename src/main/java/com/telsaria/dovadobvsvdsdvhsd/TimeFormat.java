package com.telsaria.dovadobvsvdsdvhsd;

import java.util.Locale;

/** Track times as the control bar shows them.
 */
public class TimeFormat {

    /** m:ss of a time in milliseconds; 0 gives "0:00".
     */
    public static String format(int ms) {
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
