// Stand-in for the frontend server, the outside server the frontend updater (FrontendUpdaterApi)
// asks for a branch's latest frontend commit and downloads a commit's frontend from. An HTTP server
// on 127.0.0.1 at a port chosen at run time; the QA settings (src/test/resources/qa/settings.sql)
// name it:
//   GET /branches/<branch>  {"<branch>": "<commit>"} for the branches it holds, else a server error
//                           saying the branch does not exist in repository;
//   GET /commits/<commit>   that commit's frontend database (SQLite, table engine(path, content)),
//                           built from frontend.sql beside this class; 401 without the
//                           authorization header the QA settings send, 404 for another commit.
package com.talvanix.stubs.frontendserver;

import com.talvanix.stubs.nativecore.ShadowDjinniCSIDbManager;
import fi.iki.elonen.NanoHTTPD;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the commit database as bytes read once in the constructor, so every download returns the
 * same file, while branch lookups read the public branches map on each request, letting a test add
 * or repoint branches on a running server. The authorization check applies only to commit paths;
 * any other path, or an unknown commit with the right header, gets 404.
 */
public class FrontendServer extends NanoHTTPD {
    /** The commit it serves: newer than the embedded frontend's (src/main/assets/core/frontend_version.txt). */
    public static final String COMMIT = "0ddba11";
    /** The embedded frontend's branch, the one a build of version 21.11.x checks. */
    public static final String BRANCH = "release/21.11";
    /** The value of application.components.frontend_updater.headers.authorization in the QA settings. */
    public static final String AUTHORIZATION = "Bearer qa-frontend-server";

    private static final String BRANCHES = "/branches/";
    private static final String COMMITS = "/commits/";

    /** The latest commit of each branch it holds. */
    public final Map<String, String> branches = new ConcurrentHashMap<>(Map.of(BRANCH, COMMIT));
    private final byte[] database;

    /** Builds the commit's database (Robolectric's SQLite) and starts listening. */
    public FrontendServer() throws IOException {
        super("127.0.0.1", 0);
        File file = new File(Files.createTempDirectory("frontend-server").toFile(), COMMIT + ".db");
        ShadowDjinniCSIDbManager.buildFromScript(file, readScript()).close();
        database = Files.readAllBytes(file.toPath());
        start(SOCKET_READ_TIMEOUT, true);
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        if (uri.startsWith(BRANCHES)) {
            String branch = uri.substring(BRANCHES.length());
            String commit = branches.get(branch);
            if (commit == null) {
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT,
                        "Branch " + branch + " does not exist in repository");
            }
            try {
                return newFixedLengthResponse(Response.Status.OK, "application/json",
                        new JSONObject().put(branch, commit).toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        if (uri.startsWith(COMMITS)) {
            if (!AUTHORIZATION.equals(session.getHeaders().get("authorization"))) {
                return newFixedLengthResponse(Response.Status.UNAUTHORIZED, MIME_PLAINTEXT, "Unauthorized");
            }
            if (uri.substring(COMMITS.length()).equals(COMMIT)) {
                return newFixedLengthResponse(Response.Status.OK, "application/octet-stream",
                        new ByteArrayInputStream(database), database.length);
            }
        }
        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
    }

    private static String readScript() throws IOException {
        try (InputStream in = FrontendServer.class.getResourceAsStream("frontend.sql")) {
            if (in == null) {
                throw new IOException("Missing resource frontend.sql");
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
