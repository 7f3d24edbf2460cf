// Stand-in for the PersianDate library (saman.zamani.persiandate), because no registry here
// serves it. A small Solar Hijri calendar: dates are converted through the Julian Day Number,
// with leap years from the 33-year cycle (a year y is leap when (25 * y + 11) mod 33 < 8). That
// rule matches the astronomical calendar for years 1178 to 1634 (1799 to 2256 CE).
package saman.zamani.persiandate;

import java.util.Calendar;

public class PersianDate {

    // Julian Day Number of 1 Farvardin of year 1 under the 33-year rule.
    private static final int EPOCH = 1948320;

    private final int shYear;
    private final int shMonth;
    private final int shDay;

    public PersianDate() {
        Calendar now = Calendar.getInstance();
        int[] date = fromJdn(gregorianToJdn(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1,
                now.get(Calendar.DAY_OF_MONTH)));
        shYear = date[0];
        shMonth = date[1];
        shDay = date[2];
    }

    public int getShYear() {
        return shYear;
    }

    public int getShMonth() {
        return shMonth;
    }

    public int getShDay() {
        return shDay;
    }

    public int getMonthDays(int year, int month) {
        if (month <= 6) {
            return 31;
        }
        if (month <= 11) {
            return 30;
        }
        return isLeap(year) ? 30 : 29;
    }

    /** Returns {year, month, day} in the Gregorian calendar. */
    public int[] toGregorian(int year, int month, int day) {
        int jdn = yearStart(year) + (month <= 7 ? 31 * (month - 1) : 30 * (month - 1) + 6) + day - 1;
        int a = jdn + 32044;
        int b = (4 * a + 3) / 146097;
        int c = a - 146097 * b / 4;
        int d = (4 * c + 3) / 1461;
        int e = c - 1461 * d / 4;
        int m = (5 * e + 2) / 153;
        return new int[]{100 * b + d - 4800 + m / 10, m + 3 - 12 * (m / 10), e - (153 * m + 2) / 5 + 1};
    }

    static boolean isLeap(int year) {
        return (25 * year + 11) % 33 < 8;
    }

    // Julian Day Number of 1 Farvardin of the given year; (8 * n + 29) / 33 leap years lie in
    // years 1 to n.
    private static int yearStart(int year) {
        return EPOCH + 365 * (year - 1) + (8 * (year - 1) + 29) / 33;
    }

    private static int gregorianToJdn(int year, int month, int day) {
        int a = (14 - month) / 12;
        int y = year + 4800 - a;
        int m = month + 12 * a - 3;
        return day + (153 * m + 2) / 5 + 365 * y + y / 4 - y / 100 + y / 400 - 32045;
    }

    private static int[] fromJdn(int jdn) {
        int year = (int) ((long) (jdn - EPOCH) * 33 / 12053) + 1;
        while (yearStart(year + 1) <= jdn) {
            year++;
        }
        while (yearStart(year) > jdn) {
            year--;
        }
        int dayOfYear = jdn - yearStart(year);
        int month = dayOfYear < 186 ? dayOfYear / 31 + 1 : (dayOfYear - 6) / 30 + 1;
        int day = dayOfYear - (month <= 7 ? 31 * (month - 1) : 30 * (month - 1) + 6) + 1;
        return new int[]{year, month, day};
    }
}
