/*
 * Fetches a Shoutcast server's 7.html status page in the background and parses it into a
 * ShoutcastStatus. doInBackground leaves the stream uri and a failure code in fields that
 * onPostExecute reads afterwards, so each instance serves one load.
 */
package com.ixdelin.djmengharapkanmump3;

import java.io.IOException;
import java.net.URL;

/**
 * Reads the Shoutcast status of a live stream from <scheme>://<host:port>/7.html. A page that
 * cannot be read (-1) or parsed (-3) is reported with the stream's uri to onLoadFailed; the
 * listener then gets a null status.
 */
public class HtmlTrackInfoTask extends TrackInfoLoader<String, ShoutcastStatus> {

    public interface LoadListener {
        void onStatusLoaded(ShoutcastStatus status);

        void onLoadFailed(String url, int code);
    }

    private final LoadListener listener;
    private String url;
    private int failure;

    public HtmlTrackInfoTask(LoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastStatus doInBackground(String... urls) {
        // Only the first uri is used. It is kept so that onPostExecute can report it.
        url = urls[0];
        ShoutcastStatus status;
        try {
            URL stream = new URL(url);
            status = ShoutcastStatus.parse(Playlist.readText(
                    new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openStream()));
            // Set even when parsing succeeds, but read only when status is null, which from here
            // on means parse returned null.
            failure = -3;
        } catch (IOException e) {
            status = null;
            failure = -1;
        }
        return status;
    }

    @Override
    protected void onPostExecute(ShoutcastStatus status) {
        if (status == null) {
            listener.onLoadFailed(url, failure);
        }
        listener.onStatusLoaded(status);
    }
}
