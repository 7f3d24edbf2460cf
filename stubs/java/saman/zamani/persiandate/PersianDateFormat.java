// Stand-in for the PersianDate library's PersianDateFormat, because no registry here serves it.
// It formats a PersianDate as "yyyy/MM/dd" in the Solar Hijri calendar, e.g. "1402/07/05".
package saman.zamani.persiandate;

import java.util.Locale;

public class PersianDateFormat {

    public String format(PersianDate date) {
        return String.format(Locale.US, "%04d/%02d/%02d", date.getShYear(), date.getShMonth(), date.getShDay());
    }
}
