/*
 * Parses a block of NMEA text into one set of fix values. The constructor cuts the text into
 * sentences at each "$GP" and passes GGA, GSA, GSV and RMC sentences to their parsers. Each parser
 * splits its sentence with NmeaSentence and overwrites the shared fields. Sentences are taken in
 * text order, so when GGA and RMC both carry time or position, the later sentence wins.
 */
import java.util.Vector;

public class NmeaInfo
{
    /**
     * Each search starts one past the current chunk start, so a chunk runs from one "$GP" to the
     * next or to the end of the text. Text before the first "$GP" matches no prefix and is
     * dropped, and the loop ends after the pass that finds no further "$GP".
     */
    public NmeaInfo(String nmeaLines)
    {
        int iPrev = 0;
        int i = 0;
        String start = "$GP";
        while(i >= 0)
        {
            
            i = nmeaLines.indexOf(start, iPrev + 1);
            String s;
            if(i == -1)
            {
                s = nmeaLines.substring(iPrev);
            } else
            {
                s = nmeaLines.substring(iPrev, i);
                iPrev = i;
            }
            // Only the chunk's first line is kept, so line ends and anything after them are
            // dropped.
            int iLF = s.indexOf('\n');
            if(iLF > -1)
            {
                s = s.substring(0, iLF);
            }
            int iCR = s.indexOf('\r');
            if(iCR > -1)
            {
                s = s.substring(0, iCR);
            }
            if(s.startsWith("$GPGGA"))
            {
                parseGGA(s);
            } else
            if(s.startsWith("$GPGSA"))
            {
                parseGSA(s);
            } else
            if(s.startsWith("$GPGSV"))
            {
                parseGSV(s);
            } else
            if(s.startsWith("$GPRMC"))
            {
                parseRMC(s);
            }
        }
    }

    public String getTime()
    {
        return date + " " + tstamp;
    }

    public double getLati()
    {
        return lati;
    }

    public double getLongi()
    {
        return longi;
    }

    public double getAlti()
    {
        return alti;
    }

    public double getSpeed()
    {
        return speed;
    }

    public double getCourse()
    {
        return course;
    }

    public int getNsat()
    {
        return nSat;
    }

    public int getFixtype()
    {
        return fixtype;
    }

    public boolean isValid()
    {
        return infoValid;
    }

    private void parseRMC(String s)
    {
        NmeaSentence nmea = new NmeaSentence(s);
        // Fields are 1 time, 2 status, 3 to 6 latitude and longitude with hemisphere, 7 speed, 8
        // course and 9 date; only status "A" sets infoValid.
        if(nmea.size() >= 8)
        {
            tstamp = getTstamp(nmea.get(1));
            infoValid = nmea.get(2).equals("A");
            lati = getLatLong(nmea.get(3), 2, nmea.get(4));
            longi = getLatLong(nmea.get(5), 3, nmea.get(6));
            // Converts knots to km/h: 10 knots gives 18.52.
            speed = getFieldValueD(nmea.get(7), 0.0D) * 1.852D;
            course = getFieldValueD(nmea.get(8), 0.0D);
            date = getDate(nmea.get(9));
        }
    }

    private void parseGSV(String s)
    {
        NmeaSentence nmea = new NmeaSentence(s);
        // Four header fields come before the four-field satellite blocks, so 20 fields give (20 -
        // 4) / 4 = 4 satellites.
        int sats = (nmea.size() - 4) / 4;
        for(int n = 0; n < sats; n++);
    }

    private void parseGSA(String s)
    {
        NmeaSentence nmea = new NmeaSentence(s);
        if(nmea.size() >= 3)
        {
            // pdop is counted from the end, so its position holds however many satellite ID fields
            // the sentence has.
            pdop = getFieldValueI(nmea.get(nmea.size() - 3), 0);
            fixtype = getFieldValueI(nmea.get(2), 0);
        }
    }

    private void parseGGA(String s)
    {
        NmeaSentence nmea = new NmeaSentence(s);
        // Field 7 holds the satellites in use and field 9 the altitude.
        if(nmea.size() > 10)
        {
            tstamp = getTstamp(nmea.get(1));
            lati = getLatLong(nmea.get(2), 2, nmea.get(3));
            longi = getLatLong(nmea.get(4), 3, nmea.get(5));
            alti = getFieldValueD(nmea.get(9), 0.0D);
            nSat = getFieldValueI(nmea.get(7), 0);
        }
    }

    /**
     * Empty or non-numeric text makes parseDouble throw, and defval is returned instead;
     * getFieldValueI does the same for integers.
     */
    private double getFieldValueD(String val, double defval)
    {
        try
        {
            return Double.parseDouble(val);
        }
        catch(NumberFormatException e) { }
        return defval;
    }

    private int getFieldValueI(String val, int defval)
    {
        try
        {
            return Integer.parseInt(val);
        }
        catch(NumberFormatException e) { }
        return defval;
    }

    // Converts NMEA degrees + minutes (ddmm.mmmm / dddmm.mmmm) to signed decimal degrees
    private double getLatLong(String val, int degDigits, String NESW)
    {
        double v = 0.0D;
        if(val.length() >= 6 + degDigits)
        {
            try
            {
                v = Double.parseDouble(val.substring(0, degDigits));
                // Exactly six characters of minutes are read: "5540.1234" with degDigits 2 gives
                // 55 + 40.123 / 60 ≈ 55.668717, and hemisphere "S" makes it negative.
                v += Double.parseDouble(val.substring(degDigits, degDigits + 6)) / 60D;
                if(NESW.equals("S") || NESW.equals("W"))
                {
                    v = -v;
                }
            }
            catch(NumberFormatException e)
            {
                v = 0.0D;
            }
        }
        return v;
    }

    /**
     * Formats hhmmss[.ss] as hh:mm:ss and drops fractions, so "123519.00" becomes "12:35:19"; text
     * shorter than six characters is returned unchanged.
     */
    private String getTstamp(String val)
    {
        if(val.length() >= 6)
        {
            val = val.substring(0, 6);
            val = val.substring(0, 2) + ":" + val.substring(2, 4) + ":" + val.substring(4);
        }
        return val;
    }

    /**
     * Formats ddmmyy as dd/mm/yy, so "230394" becomes "23/03/94"; shorter text is returned
     * unchanged.
     */
    private String getDate(String val)
    {
        if(val.length() >= 6)
        {
            val = val.substring(0, 6);
            val = val.substring(0, 2) + "/" + val.substring(2, 4) + "/" + val.substring(4);
        }
        return val;
    }

    private String tstamp = "";
    private String date = "";
    private double lati;
    private double longi;
    private double alti;
    private double speed;
    private double course;
    private double pdop;
    private int nSat;
    private int fixtype;
    private boolean infoValid;

    private class NmeaSentence
    {
        public NmeaSentence(String s)
        {
            components = new Vector();
            // The checksum after '*' is cut off first so it never joins the last field.
            int iEnd = s.indexOf('*');
            if(iEnd > -1)
            {
                s = s.substring(0, iEnd);
            }
            int iStart = 0;
            // Empty fields are kept in place, so "a,,b" gives three fields and field numbers stay
            // aligned with the NMEA layout.
            for(int iSep = s.indexOf(','); iSep > -1; iSep = s.indexOf(',', iStart))
            {
                components.addElement(s.substring(iStart, iSep));
                iStart = iSep + 1;
            }

            // Adds the text after the last comma, which is an empty field when the sentence ends
            // with a comma; an empty sentence gives no fields.
            if(s.length() > 0)
            {
                components.addElement(s.substring(iStart));
            }
        }

        public int size()
        {
            return components.size();
        }

        public String get(int n)
        {
            // Out-of-range indexes return an empty string instead of throwing, and the parsers
            // turn that into default values.
            if(n >= 0 && n < size())
            {
                return (String)components.elementAt(n);
            } else
            {
                return "";
            }
        }

        private Vector components;
    }
}
