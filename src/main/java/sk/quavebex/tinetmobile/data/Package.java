/*
 * Models a subscription package whose validity dates are held as text, and formats those dates for
 * display as day.month.year.
 */
package sk.quavebex.tinetmobile.data;

import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Package {

    public int id;
    public String name;
    public String validFrom;
    public String validFromTime;
    public String validTo;
    public String validToTime;


    /**
     * Converts validFrom from yyyy-MM-dd to dd.MM.yyyy. A null value or the literal text null
     * gives a dash, while text that does not parse yields null after the stack trace is printed.
     */
    public String validFromString() {
        String result = null;
        SimpleDateFormat jsonFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        SimpleDateFormat viewFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());

        if (validFrom != null && !"null".equals(validFrom)) {
            try {
                Date dateFromJson = jsonFormat.parse(validFrom);
                result = viewFormat.format(dateFromJson);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            result = "-";
        }

        return result;
    }

    public String validToString() {
        String result = null;
        SimpleDateFormat jsonFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        SimpleDateFormat viewFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());

        if (validTo != null && !"null".equals(validTo)) {
            try {
                Date dateFromJson = jsonFormat.parse(validTo);
                result = viewFormat.format(dateFromJson);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            // A package with no end date shows the locale's infinity symbol instead of a date.
            result = DecimalFormatSymbols.getInstance().getInfinity();
        }

        return result;
    }
}
