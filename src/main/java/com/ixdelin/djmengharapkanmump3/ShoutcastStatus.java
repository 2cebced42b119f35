/*
 * Parses the comma-separated line of a Shoutcast status page into public counters and a title.
 * parse strips the body wrapper and all tags, then splits the text into at most seven fields. It
 * rejects text with fewer fields or with a non-integer among the first six. empty() hands out one
 * shared instance for a page that could not be had.
 */
package com.ixdelin.djmengharapkanmump3;

/**
 * Status of a Shoutcast stream as its /7.html page gives it: currentlisteners, streamstatus,
 * peaklisteners, maxlisteners, uniquelisteners, bitrate and songtitle, comma separated.
 */
public class ShoutcastStatus {

    /**
     * The same instance goes to every caller of empty(), so a write to its public fields is seen
     * by all of them.
     */
    private static final ShoutcastStatus EMPTY = new ShoutcastStatus();

    public int currentListeners;
    /**
     * 0 while the stream is offline.
     */
    public int streamStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle = "";

    /**
     * The shared status of a stream whose page could not be had.
     */
    public static ShoutcastStatus empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Returns null when the page does not hold the seven fields. The song title may itself hold
     * commas.
     */
    static ShoutcastStatus parse(String page) {
        String text = page;
        // Lowercased only to find the tag; the substring is cut from the original text, 6 being
        // the length of "<body>".
        int body = text.toLowerCase().indexOf("<body>");
        if (body >= 0) {
            text = text.substring(body + 6);
        }
        // Everything from the closing body tag on is dropped, then every remaining tag. For
        // example "<html><body>5,1,9,100,7,128,Song</body></html>" leaves "5,1,9,100,7,128,Song".
        text = text.replaceAll("(?i)</body>.*", "").replaceAll("<[^>]*>", "").trim();
        // The limit of 7 keeps later commas in the title: "1,1,2,3,4,128,A, B" gives the title "A,
        // B".
        String[] fields = text.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        ShoutcastStatus status = new ShoutcastStatus();
        try {
            status.currentListeners = Integer.parseInt(fields[0].trim());
            status.streamStatus = Integer.parseInt(fields[1].trim());
            status.peakListeners = Integer.parseInt(fields[2].trim());
            status.maxListeners = Integer.parseInt(fields[3].trim());
            status.uniqueListeners = Integer.parseInt(fields[4].trim());
            status.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        status.songTitle = fields[6].trim();
        return status;
    }
}
