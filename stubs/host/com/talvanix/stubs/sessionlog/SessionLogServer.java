// Stand-in for the session-log server: an HTTP server on 127.0.0.1 (port chosen at run time) that
// keeps the hits POSTed to TRACK_HITS_PATH as a TrackHitsRequest ({"hits": [...]}) and answers a
// TrackHitsResponse ({"errors": []}); a body that is no such request gets 400, any other path 404.
package com.talvanix.stubs.sessionlog;

import fi.iki.elonen.NanoHTTPD;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionLogServer extends NanoHTTPD {
    public static final String TRACK_HITS_PATH = "/trackHits";
    private static final String JSON = "application/json";

    private final List<JSONObject> hits = new ArrayList<>();

    public SessionLogServer() throws IOException {
        super("127.0.0.1", 0);
        start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
    }

    /** The URL of the given path on this server, e.g. TRACK_HITS_PATH. */
    public String url(String path) {
        return "http://127.0.0.1:" + getListeningPort() + path;
    }

    /** The hits received so far, in the order they came. */
    public synchronized List<JSONObject> getHits() {
        return new ArrayList<>(hits);
    }

    @Override
    public Response serve(IHTTPSession session) {
        if (session.getMethod() != Method.POST || !TRACK_HITS_PATH.equals(session.getUri())) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
        }
        try {
            String length = session.getHeaders().get("content-length");
            byte[] body = new byte[length == null ? 0 : Integer.parseInt(length)];
            new DataInputStream(session.getInputStream()).readFully(body);
            JSONArray received = new JSONObject(new String(body, StandardCharsets.UTF_8)).getJSONArray("hits");
            synchronized (this) {
                for (int i = 0; i < received.length(); i++) {
                    hits.add(received.getJSONObject(i));
                }
            }
            return newFixedLengthResponse(Response.Status.OK, JSON, "{\"errors\":[]}");
        } catch (IOException | JSONException | NumberFormatException e) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, String.valueOf(e.getMessage()));
        }
    }
}
