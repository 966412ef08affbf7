/*
 * Static string helpers that split on a separator, format a double to a fixed number of decimals,
 * and render ints and byte or char arrays as uppercase hexadecimal. Both array methods build
 * space-separated two-digit pairs through IntToHex.
 */
package util;

import java.util.Vector;

public class StringUtil {

    
    /**
     * Returns null if either argument is null. Leading or repeated separators yield empty strings,
     * but a trailing one does not: "a,,b," split on "," gives a, an empty string, and b.
     */
    public static String[] split0(String original,String separator) {
       Vector nodes = new Vector();
       String[] result;
        // Parse nodes into vector
        if (null != original && null != separator) {
            int index = original.indexOf(separator);
            while( index >= 0 ) {
                nodes.addElement( original.substring(0, index) );
                original = original.substring(index+separator.length());
                index = original.indexOf(separator);
            }
            if (original.length() > 0) {
                nodes.addElement( original );
            }
            result = new String[nodes.size()];
            if( nodes.size() > 0 ) {
                for(int loop = 0; loop < nodes.size(); loop++) {
                    result[loop] = (String)nodes.elementAt(loop);
                }
            }
        }
        else {
            result = null;
        }
        return  result;

    }


    /**
     * Format a double value with a number of decimals
     *
     *@param    v  value to format
     *@param    decimals  number of decimals to use
     *@return              String with representation
     */
    public static String toString(double v,int decimals) {
        int i;
        long vInt;
        if (decimals < 0) {
            return String.valueOf(v);
        }
        if (decimals == 0) {
            return String.valueOf((int)(v+0.5));
        }
        // i becomes 10 to the power of decimals, e.g. 1000 for 3.
        i = 1;
        while (decimals-- > 0) {
            i *= 10;
        }
        v = v * i;
        // Rounds half up, e.g. 1.239 with 2 decimals gives 1.24; large v or decimals can overflow
        // i or the long.
        vInt = (long)Math.floor(v+0.5);
         // The result goes through String.valueOf(double), so trailing zeros vanish: 1.2 with 2
         // decimals gives 1.2, not 1.20.
         v = ((double)vInt)/i;
         return String.valueOf(v);
    }

    public static String arrayToHex(char[] bytes) {

        StringBuffer s = new StringBuffer();
        for (int n=0; n < bytes.length; n++) {
            // Two hex digits keep only the low 8 bits of the char.
            int v = bytes[n];
            if (n>0) s.append(" ");
            s.append(IntToHex(v,2));
        }
        return s.toString();
     }

    public static String arrayToHex(byte[] bytes) {

        StringBuffer s = new StringBuffer();
        for (int n=0; n < bytes.length; n++) {
            // Negative bytes sign-extend, but only the low 8 bits are printed, so -1 prints FF.
            int v = bytes[n];
            if (n>0) s.append(" ");
            s.append(IntToHex(v,2));
        }
        return s.toString();
     }

    /**
     * Emits exactly mindigits digits and drops any higher bits. It prepends the low nibble each
     * pass: 0x1A3 with 2 gives 3, then A3.
     */
    public static String IntToHex(int value,int mindigits) {
        int pos;
        String res = "";
        for (pos=0; pos<mindigits; pos++) {
            res = Integer.toHexString(value & (0xF)) + res;
            value >>= 4;
        }
        return res.toUpperCase();
    }
}
