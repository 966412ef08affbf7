package util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.URLDecoder;

import org.junit.Test;

/** The string helpers. */
public class StringUtilTest {

    @Test
    public void urlEncodeGivesBackWhatWasTyped() throws Exception {
        String typed = "Ann \u00D8ster & co=1+2%~";
        String encoded = strutil.urlEncode(typed);
        assertEquals(typed, URLDecoder.decode(encoded, "UTF-8"));
        assertEquals(-1, encoded.indexOf('&'));
        assertEquals("Plain-value_1.0", strutil.urlEncode("Plain-value_1.0"));
    }

    @Test
    public void split0KeepsEmptyMiddlePartsAndDropsATrailingOne() {
        assertArrayEquals(new String[] {"a", "", "b"}, StringUtil.split0("a,,b,", ","));
        assertNull(StringUtil.split0(null, ","));
    }

    @Test
    public void toStringRoundsWithAndWithoutDecimals() {
        assertEquals("1.24", StringUtil.toString(1.239, 2));
        assertEquals("0.29", StringUtil.toString(0.29, 2)); // 28.999999999999996 when scaled
        assertEquals("85", StringUtil.toString(84.5, 0));
    }

    @Test
    public void hexGivesTwoDigitsAByteAlsoForNegativeBytes() {
        assertEquals("AB", StringUtil.IntToHex(0x1AB, 2));
        assertEquals("00 7F FF 80", StringUtil.arrayToHex(new byte[] {0, 127, -1, -128}));
    }
}
