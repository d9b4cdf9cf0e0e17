/* Stand-in for the host platform's date difference helper. */
package com.meldaria.util;

import java.util.Date;

public class DateUtils {

    /** Calendar days from start to end, the time ignored (negative when end comes first). */
    public static int diffDatesDays(Date start, Date end) {
        return TimeUtils.getDifference(start, end, true);
    }
}
