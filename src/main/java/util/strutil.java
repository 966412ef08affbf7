package util;

import java.io.UnsupportedEncodingException;

public class strutil {

    /**
     * Encodes a value for an application/x-www-form-urlencoded body: letters, digits and - _ . ~
     * stay, a space becomes +, every other character becomes %XX of its UTF-8 bytes.
     */
    public static String urlEncode(String s) {
        byte[] bytes;
        try {
            bytes = s.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            bytes = s.getBytes();
        }
        StringBuffer sb = new StringBuffer();
        for (int n=0; n<bytes.length; n++) {
            int c = bytes[n] & 0xFF;
            if ((c>='a' && c<='z') || (c>='A' && c<='Z') || (c>='0' && c<='9') || "-_.~".indexOf(c)>-1) {
                sb.append((char)c);
            }
            else if (c==' ') {
                sb.append('+');
            }
            else {
                sb.append('%').append(StringUtil.IntToHex(c,2));
            }
        }
        return sb.toString();
    }
}
