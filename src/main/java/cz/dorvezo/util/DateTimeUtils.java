package cz.dorvezo.util;

import java.util.Calendar;
import java.util.Date;

public class DateTimeUtils {
    private final Calendar mFirst = Calendar.getInstance();
    private final Calendar mSecond = Calendar.getInstance();

    /** Whether both dates fall on the same day of the default time zone. */
    public boolean isSameDay(Date a, Date b) {
        mFirst.setTime(a);
        mSecond.setTime(b);
        return mFirst.get(Calendar.YEAR) == mSecond.get(Calendar.YEAR)
                && mFirst.get(Calendar.DAY_OF_YEAR) == mSecond.get(Calendar.DAY_OF_YEAR);
    }
}
