/*
 * In-memory playlist whose tracks are seven-string rows kept in a Vector in insertion order.
 * parseXml walks the XML with a pull parser and appends one row per row element. Each row holds
 * TrackClassID, Title, Length, ProductClassID, ProductDisplayName, ParticipantDisplayName and a
 * value slot starting at "0". The same pass takes the name from the Playlist element and the item
 * count from a NumItems element. The value slot holds an integer stored as text, written by
 * setRowValue and read by getRowValue.
 */
package _4m.app;

import java.io.StringReader;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * <p>Trida reprezentujici seznam skladeb (playlist)</p>
 *
 */
public class Playlist
{
    public String title;
    public String name;
    /**
     * Counts the rows added through addTrack, including those added by parseXml.
     */
    public int itemCount = 0;
    public int trackCount;
    private Vector tracks;
    
    Playlist()
    {
        tracks = new Vector();
    }
    
    /**
     * Naparsuje XML playlistu a prida nalezene skladby
     * @return hodnota NumItems, nebo -1 pokud chybi
     */
    public final int parseXml(String s) {

        // Stays -1 unless a NumItems element carrying a NumItems attribute is read; if several are
        // read, the last one wins.
        int npb = -1;
        // Any parse or number error stops the walk silently. Rows added before the error are kept,
        // and the count read so far is returned.
        try {
            XmlPullParserFactory fac = XmlPullParserFactory.newInstance();
            fac.setNamespaceAware(true);
    
            XmlPullParser parser = fac.newPullParser();
            parser.setInput(new StringReader(s));
    
            int eventType = parser.getEventType();
            String node, nspc;
    
            while (eventType != XmlPullParser.END_DOCUMENT)
            {
                if (eventType == XmlPullParser.START_TAG)
                {
                    node = parser.getName();
                    nspc = parser.getNamespace();
                    // Attributes are looked up in the element's own namespace, and missing
                    // attributes become null entries in the row.
                    if (node.equals("row"))
                    {
                        addTrack(new String[] {
                          parser.getAttributeValue(nspc, "TrackClassID"),
                          parser.getAttributeValue(nspc, "Title"),
                          parser.getAttributeValue(nspc, "Length"),
                          parser.getAttributeValue(nspc, "ProductClassID"),
                          parser.getAttributeValue(nspc, "ProductDisplayName"),
                          parser.getAttributeValue(nspc, "ParticipantDisplayName"),
                          String.valueOf(0)
                        });
                    }
                    else if (node.equals("Playlist"))
                        name = parser.getAttributeValue(nspc, "Name");
                    else if (node.equals("NumItems"))
                    {
                        String nps = parser.getAttributeValue(nspc, "NumItems");
                        if (nps != null)
                        {
                            npb = Integer.parseInt(nps);
                        }
                    }
                }
                eventType = parser.next();
            }
            
        } catch (Exception e) {
            // Chyba
        }
        return npb;
    }
    
    public final String[] findTrack(String TrackClassID)
    {
        String[] r = null;
        // Linear search returning the first row whose id matches, or null if none does.
        for (int i = 0; i < this.tracks.size(); i++)
            if (TrackClassID.equals(((String[])this.tracks.elementAt(i))[0]))
            {
                r = ((String[])this.tracks.elementAt(i));
                break;
            }
        return r;
    }
    
    public final void setRowValue(int index, int value)
    {
        // Stores the value as text in slot 6; an index out of range throws from Vector.elementAt.
        getTrack(index)[6] = String.valueOf(value);
    }
    
    public final void addTrack(String[] track)
    {
        this.tracks.addElement(track);
        this.itemCount++;
    }
    
    public final String[] getTrack(int index)
    {
        return (String[])tracks.elementAt(index);
    }
    
    public final int getRowValue(int index)
    {
        // Parses slot 6 back to an int; rows from parseXml start at 0.
        return Integer.parseInt(getTrack(index)[6]);
    }
}
