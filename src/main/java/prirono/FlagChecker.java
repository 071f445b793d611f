/*
 * Tests an int against three fixed mask-and-value pairs and returns true when any masked
 * comparison matches.
 */
package prirono;

public final class FlagChecker {


    public static boolean isKnownFlagPattern ( int randomFlags ){
        if (  ( randomFlags & 0xe0e0 ) == 0x4040 ||
              ( randomFlags & 0xffc0 ) == 0x3C40 ||
              ( randomFlags & 0xffff ) == 0x869F ) {
                return true;
        }
        return false;
    }
}
