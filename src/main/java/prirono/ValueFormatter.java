/*
 * Turns a long into display text by the unit selected in the format code, with bit 0x200 choosing
 * a shorter form. Several units convert the value and then call format again with a different
 * code.
 */
package prirono;

import prirono.util.CharArrayBuilder;
import prirono.util.DateFormatter;
import prirono.util.StringUtil;
import prirono.util.TimeFormat;

/** Formats numbers according to the unit bits of a format code. */
public final class ValueFormatter implements Marker2 {

  /** @param q Format code: bit 0x200 selects the short form, the bits of 0x800001e0 select the unit. */
public static String format(long a, final int q) {
  final boolean quiet = (q & 0x200) != 0;
  switch (q & 0x800001e0) {
    // Keeping only the 0x200 bit leaves no unit bits, so the number goes through the plain default
    // case before /h is appended.
    case 0x80000020:    return format(a, q & 0x200) + "/h";
    case 0x80000040:
    {
      if (a < 0) return "-" + format(-a, q);
      final int s = (int) (a % 60);
      final String m = StringUtil.formatLong(a / 60);
      if (s == 0 && quiet) return m + "/m";
      // The remainder in sixtieths is shown as two decimal digits, the first being s/6 tenths;
      // with the short form, 126 gives 2.1/m.
      final int s2 = s / 6;
      final int s1 = s % 6;
      if (s1 == 0 && quiet) return m + '.' + (char) ('0' + s2) + "/m";
      return m + '.' + (char) ('0' + s2) + "023578".charAt(s1) + "/m";
    }
    // The value is scaled by 5/18 and shown as thousandths: 36 becomes 10, printed as 0.010/s, or
    // 0.01/s in the short form.
    case 0x80000060:    return format(a * 5L / 18L, q & 0x200 | 0x100) + "/s";
    case 0x20:          return quiet? TimeFormat.formatDetailed(a): TimeFormat.formatCompact(a);
    case 0x40:
    {
      if (quiet) {
        final String ax = StringUtil.humanReadableSize(a);
        return Character.isLetter(ax.charAt(ax.length() - 1))?
          ax + "b/s":
          ax + " b/s";
      }
      return StringUtil.formatLong(a) + " b/s";
    }
    case 0x60:
    {
      final String ax = quiet? StringUtil.humanReadableSize(a): StringUtil.formatLong(a);
      return Character.isDigit(ax.charAt(ax.length() - 1))?
        ax + " B":
        ax + 'B';
    }
    case 0x80:          return a == 0? "0": (a + " %");
    case 0xa0:
    {
      // Parts per million, shown as a percentage where possible.
      if (a == 0) return "0";
      final String b = a < 0L? "-": "";
      if (a < 0L) a = -a;
        
      if (quiet) {
        // In the short form, whole millions at or above ten million are shown as a ratio (20000000
        // as 20/1), and whole multiples of 10000 as a plain percent.
        if (a >= 10000000L && a % 1000000L == 0L) return b + StringUtil.formatLong(a / 1000000L) + "/1";
        if (a % 10000L == 0L) return b + (a / 10000L) + " %";
        if (a % 1000L == 0L) { final long r0 = (a / 1000L); return b + (r0 / 10L) + "." + r0 % 10L + " %"; }
      }
      // Between 1000 and 1000000 the value is shown in hundredths of a percent, with the fraction
      // padded to four digits: 1500 gives 0.1500 %.
      if (a >= 1000L && a <= 1000000L) {
        final int ax = (int) a;
        final String r1 = Integer.toString(ax % 10000);
        final String r2 = "000".substring(r1.length() - 1);
        String r3 = r1;
        if (quiet) while (r3.endsWith("0")) r3 = StringUtil.dropTrailingZero(r3);
        
        return b + ax / 10000 + "." + r2 + r3 + " %";
      }

      return b + StringUtil.formatLong(a) + " ppm";
    }
    case 0xe0:          return quiet? DateFormatter.toSmartDateString(a): DateFormatter.toDateTimeString(a);
    case 0x100:
    {
      // Thousandths, shown as a decimal number.
      if (a == 0L) return "0";
      final CharArrayBuilder result = new CharArrayBuilder(32);
      if (a < 0) {
        a = -a;
        result.appendChar2('-');
      }
      // r holds the thousandths: -1250 gives -1.250, or -1.25 in the short form, where trailing
      // zeros of r are dropped.
      final int r = (int) (a % 1000L);
      a /= 1000L;
      if (!quiet || r != 0) result.appendText(StringUtil.formatLong(a));
        else result.appendText(StringUtil.humanReadableSize(a));
      if (r != 0) {
        result.appendChar2('.');

        if (quiet && r % 10 == 0) {
          if (r % 100 != 0) {
            if (r < 100) result.appendChar2('0');
            result.appendIntDigits(r / 10);
          } else result.appendIntDigits(r / 100);
        } else {
          if (r < 100) result.appendChar2('0');
          if (r < 10) result.appendChar2('0');
          result.appendIntDigits(r);
        }
      }
      return result.toString();
    }
    case 0x180:         return a == 0? "0": (a + " permille");
    default:            return quiet? StringUtil.humanReadableSize(a): StringUtil.formatLong(a);
  }
}
}
