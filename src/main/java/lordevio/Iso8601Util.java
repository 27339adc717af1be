/*
 * Converts between fixed-width ISO 8601 timestamps and Calendar objects in both directions. parse
 * walks the string with a moving position, reading each numeric field at its fixed width and
 * checking the separator after it. It then builds a non-lenient Calendar in the zone named by the
 * suffix, and returns null at the first malformed or out-of-range piece. format reads the fields
 * back, pads them with the shared DecimalFormat instances and appends the zone offset or Z. The
 * two methods number years the same way: 1 BC is written 0000 and 3 BC is written -0002.
 */
package lordevio;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/** 
 * Utilities for converting between ISO8601 dates and Java calendars.
 * 
 * Takes [+-]YYYY-MM-DDTHH:mm:ss.SSS followed by Z or [+-]hh:mm and
 * returns a Calendar in that timezone.
 * 
 */
public final class Iso8601Util
{
    /**
     * These formatters are shared by every call, and DecimalFormat instances are not synchronized,
     * so format is declared synchronized.
     */
    private static final DecimalFormat twoDigit = new DecimalFormat("00");
    private static final DecimalFormat threeDigit = new DecimalFormat("000");
    private static final DecimalFormat fourDigit = new DecimalFormat("0000");

    /**
     * Parses a specified date string.
     * 
     * The following are valid:
     * 2000-01-01T12:00:00.000-05:00
     * -0002-10-31T01:00:00.009Z
     * 
     * The first invalid field found is reported by returning null.
     * 
     * @param src <P>
     *            A date string to parse
     * @return <P>
     *         null if any value is not valid; 
     *         otherwise, a Calendar object corresponding to the supplied
     *         string and with each field set
     */
    public static Calendar parse(String src)
    {
    	if (src == null)
    	{
    		throw new IllegalArgumentException("argument can not be null");
    	}
    	
        int startPos = 0;
        int length = 0;
        int valueEra = GregorianCalendar.AD;
        int valueYear = 0;
        int valueMonth = 0;
        int valueDayOfMonth = 0;
        int valueHour = 0;
        int valueMinute = 0;
        int valueSecond = 0;
        int valueMillisecond = 0;
        String timezoneId = "";

        // A leading minus marks a BC year, while a leading plus is only skipped; either way
        // startPos moves past the sign before the year digits are read.
        if (src.startsWith("-"))
        {
            valueEra = GregorianCalendar.BC;
            startPos = 1;
        }
        else if (src.startsWith("+"))
        {
            startPos = 1;
        }

        try
        {
            // Each field is read at a fixed width and followed by a required separator, so
            // 2000-1-01 fails: "1-" is not a number.
            length = 4;
            valueYear = Integer.parseInt(src.substring(startPos, startPos
                    + length));
            startPos += length;
            if (src.charAt(startPos) != '-')
            {
                return null;
            }
            startPos += 1;

            length = 2;
            valueMonth = Integer.parseInt(src.substring(startPos, startPos
                    + length));
            startPos += length;
            if (src.charAt(startPos) != '-')
            {
                return null;
            }
            startPos += 1;

            length = 2;
            valueDayOfMonth = Integer.parseInt(src.substring(startPos, startPos
                    + length));
            startPos += length;
            if (src.charAt(startPos) != 'T')
            {
                return null;
            }
            startPos += 1;

            length = 2;
            valueHour = Integer.parseInt(src.substring(startPos, startPos
                    + length));
            startPos += length;
            if (src.charAt(startPos) != ':')
            {
                return null;
            }
            startPos += 1;

            length = 2;
            valueMinute = Integer.parseInt(src.substring(startPos, startPos
                    + length));
            startPos += length;
            if (src.charAt(startPos) != ':')
            {
                return null;
            }
            startPos += 1;

            length = 2;
            valueSecond = Integer.parseInt(src.substring(startPos, startPos
                    + length));
            startPos += length;
            if (src.charAt(startPos) != '.')
            {
                return null;
            }
            startPos += 1;

            length = 3;
            valueMillisecond = Integer.parseInt(src.substring(startPos,
                    startPos + length));
            startPos += length;

            // After the milliseconds, the rest must be exactly Z or begin with a sign; anything
            // after the Z makes the string invalid.
            if (src.charAt(startPos) != '+' && src.charAt(startPos) != '-')
            {
                if (!src.substring(startPos).equals("Z"))
                {
                    return null;
                }
                else
                {
                    timezoneId = "GMT";
                }
            }
            else
            {
                // The signed suffix becomes a custom GMT zone ID, for example -05:00 becomes
                // GMT-05:00.
                timezoneId = "GMT" + src.substring(startPos);
            }
        }
        catch (IndexOutOfBoundsException e)
        {
            // A string that ends before a separator or field is reached throws from substring or
            // charAt, and this counts as invalid input rather than an error.
            return null;
        }
        catch (NumberFormatException e)
        {
            return null;
        }

        // TimeZone.getTimeZone falls back to GMT for IDs it cannot parse and normalizes the ones
        // it can, so requiring an identical ID rejects suffixes such as +5:00.
        TimeZone timezone = TimeZone.getTimeZone(timezoneId);
        if (!timezone.getID().equals(timezoneId))
        {
            return null;
        }

        Calendar cal = Calendar.getInstance(timezone);
        // With lenient off, out-of-range fields such as month 13 or 30 February are not rolled
        // over; they raise an error when the time is computed.
        cal.setLenient(false);

        // Year 0 and negative years use astronomical numbering, so the Calendar year is one more
        // than the written year: 0000 becomes 1 BC and -0002 becomes 3 BC.
        if (valueEra == GregorianCalendar.BC || valueYear == 0)
        {
            cal.set(Calendar.YEAR, valueYear + 1);
            cal.set(Calendar.ERA, GregorianCalendar.BC);
        }
        else
        {
            cal.set(Calendar.YEAR, valueYear);
            cal.set(Calendar.ERA, GregorianCalendar.AD);
        }

        cal.set(Calendar.MONTH, valueMonth - 1);
        cal.set(Calendar.DAY_OF_MONTH, valueDayOfMonth);
        cal.set(Calendar.HOUR_OF_DAY, valueHour);
        cal.set(Calendar.MINUTE, valueMinute);
        cal.set(Calendar.SECOND, valueSecond);
        cal.set(Calendar.MILLISECOND, valueMillisecond);

        try
        {
            // This forces the Calendar to compute its time, which is where the non-lenient check
            // against the set fields happens.
            cal.getTime();
        }
        catch (IllegalArgumentException e)
        {
            return null;
        }

        return cal;
    }

    /**
     * Formats a specified Calendar in its own timezone, writing Z
     * when the offset is zero.
     * 
     * @param src <P>
     *            A Calendar object
     * @return <P>
     *         A date string representing the date in ISO8601 format.
     */
    public static synchronized String format(Calendar src)
    {
    	if (src == null)
    	{
    		throw new IllegalArgumentException("argument can not be null");
    	}
    	
        int year = src.get(GregorianCalendar.YEAR);
        if (src.isSet(GregorianCalendar.ERA)
                && src.get(GregorianCalendar.ERA) == GregorianCalendar.BC)
        {
            // This reverses the BC mapping in parse: 1 BC becomes 0 and 3 BC becomes -2, which the
            // four-digit pattern writes as -0002.
            year = 0 - year + 1;
        }

        StringBuffer value = new StringBuffer();
        value.append(fourDigit.format(year));
        value.append('-');
        value.append(twoDigit.format(src.get(GregorianCalendar.MONTH) + 1));
        value.append('-');
        value.append(twoDigit.format(src.get(GregorianCalendar.DAY_OF_MONTH)));
        value.append('T');
        value.append(twoDigit.format(src.get(GregorianCalendar.HOUR_OF_DAY)));
        value.append(':');
        value.append(twoDigit.format(src.get(GregorianCalendar.MINUTE)));
        value.append(':');
        value.append(twoDigit.format(src.get(GregorianCalendar.SECOND)));
        value.append('.');
        value.append(threeDigit.format(src.get(GregorianCalendar.MILLISECOND)));

        // The offset is taken at the Calendar's own instant, so it includes any daylight-saving
        // shift in effect at that moment.
        int timezoneOffset = src.getTimeZone().getOffset(
                src.getTimeInMillis());

        if (timezoneOffset != 0)
        {
            // The offset in milliseconds is converted to minutes and split into hours and minutes,
            // with the sign written separately. For example, -19800000 ms is -330 minutes, which
            // gives hour 5, minutes 30 and the suffix -05:30.
            int hour = Math.abs((timezoneOffset / 60000) / 60);
            int mins = Math.abs((timezoneOffset / 60000) % 60);

            value.append(timezoneOffset < 0 ? '-' : '+');
            value.append(twoDigit.format(hour));
            value.append(':');
            value.append(twoDigit.format(mins));
        }
        else
        {
            value.append('Z');
        }

        return value.toString();
    }
}
