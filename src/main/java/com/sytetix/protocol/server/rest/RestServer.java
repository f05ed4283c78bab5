/*
 * Builds the Jetty handler for the REST interface and holds the servlets it serves.
 * getRestJettyHandlers maps the autoconfig, echo, feedback, image and client-log servlets onto
 * fixed paths under one root context. Every other path goes to Jetty's DefaultServlet, and
 * CorsFilter sits in front of all of them. FeedbackServlet and ImageServlet share one storage
 * object and accept posts only with a session token that isSession finds on a logged-in node.
 * Uploads are kept in per-servlet in-memory lists, where an item's number is its 1-based position.
 */
package com.sytetix.protocol.server.rest;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sytetix.protocol.rest.FeedbackRequest;
import com.sytetix.protocol.rest.FeedbackResponse;
import com.sytetix.protocol.server.ServerDirectoryNode;
import com.sytetix.protocol.server.SytetixServerStorage;
import com.sytetix.protocol.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import javax.servlet.DispatcherType;
import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.handler.ErrorHandler;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class RestServer {
    private static Logger log = Logger.getLogger(RestServer.class.getName());

    public static final String AUTOCONFIG_PATH = "/rest/v2/autoconfig/*";
    public static final String REST_PATH = "/rest/v2";
    public static final String ECHO_PATH = REST_PATH + "/echo";
    public static final String FEEDBACK_PATH = REST_PATH + "/feedback";
    /**
     * The app's default image upload path; an uploaded image is served at IMAGE_PATH/n.
     */
    public static final String IMAGE_PATH = REST_PATH + "/image";
    /**
     * The path of the default autoconfig's client_log_upload_url.
     */
    public static final String CLIENT_LOG_PATH = "/clientlog.pl";

    public static Handler[] getRestJettyHandlers(String resourcePath, String autoconfigDirPath, SytetixServerStorage storage) {
        ServletContextHandler root = new ServletContextHandler(ServletContextHandler.SESSIONS);

        root.setContextPath("/");
        // Files under resourcePath are what DefaultServlet at / serves for any path no other
        // mapping claims.
        root.setResourceBase(resourcePath);

        ErrorHandler errorHandler = new ErrorHandler();
        errorHandler.setShowStacks(true);
        root.setErrorHandler(errorHandler);

        root.addServlet(new ServletHolder(new AutoconfigServlet(new File(autoconfigDirPath))), AUTOCONFIG_PATH);
        root.addServlet(new ServletHolder(new EchoServlet()), ECHO_PATH);
        root.addServlet(new ServletHolder(new FeedbackServlet(storage)), FEEDBACK_PATH);
        ServletHolder imageHolder = new ServletHolder(new ImageServlet(storage));
        // The multipart config is what lets request.getPart work in ImageServlet; parts are
        // buffered in the JVM temporary directory.
        imageHolder.getRegistration().setMultipartConfig(new MultipartConfigElement(System.getProperty("java.io.tmpdir")));
        root.addServlet(imageHolder, IMAGE_PATH + "/*");
        ServletHolder clientLogHolder = new ServletHolder(new ClientLogServlet());
        clientLogHolder.getRegistration().setMultipartConfig(new MultipartConfigElement(System.getProperty("java.io.tmpdir")));
        root.addServlet(clientLogHolder, CLIENT_LOG_PATH);
// TODO: protect this directory
        root.addServlet(new ServletHolder(new DefaultServlet()), "/");
        // Added for all dispatcher types, so the filter also runs on forwards, includes and error
        // dispatches, not only on the first request.
        root.addFilter(CorsFilter.class, "/*", EnumSet.allOf(DispatcherType.class));

        return new Handler[] {root};
    }

    /**
     * Answers 200 with an empty body to both GET and POST and does nothing else.
     */
    public static class EchoServlet extends HttpServlet {

        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
            response.setStatus(HttpServletResponse.SC_OK);
        }

        @Override
        protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
            response.setStatus(HttpServletResponse.SC_OK);
        }
    }

    /**
     * True when a user is logged in with the given session token.
     */
    static boolean isSession(SytetixServerStorage storage, String sessionToken) {
        // Scans every node on each call. A null token, as from a request without the cookie or
        // parameter, matches no node because equals(null) is false, so the result is false.
        for (ServerDirectoryNode node : storage.getNodes()) {
            if (node.isLoggedIn() && node.getSessionToken().equals(sessionToken)) {
                return true;
            }
        }
        return false;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // InputStream.read returns -1 at end of stream, which ends the loop; with a non-empty
        // buffer it blocks rather than return 0. The caller owns and closes the stream.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Keeps each feedback posted with the Session-Token cookie of a logged-in user and answers with
     * its number and its text; any other post gets 401.
     */
    public static class FeedbackServlet extends HttpServlet {
        private SytetixServerStorage storage;
        private Gson gson = new Gson();
        private List<FeedbackRequest> feedbacks = new CopyOnWriteArrayList<FeedbackRequest>();

        public FeedbackServlet(SytetixServerStorage storage) {
            this.storage = storage;
        }

        @Override
        protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
            String sessionToken = null;
            if (request.getCookies() != null) {
                // If several Session-Token cookies are sent, the last one wins.
                for (Cookie cookie : request.getCookies()) {
                    if (cookie.getName().equals("Session-Token")) {
                        sessionToken = cookie.getValue();
                    }
                }
            }
            if (!isSession(storage, sessionToken)) {
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }
            // The body must be a JSON object; anything else makes getAsJsonObject throw.
            JsonObject feedback = new JsonParser().parse(request.getReader()).getAsJsonObject();
            int number;
            // The add and the size are taken under one lock, so the number is this feedback's own
            // position even when posts run at the same time; the first feedback is number 1.
            synchronized (feedbacks) {
                feedbacks.add(gson.fromJson(feedback, FeedbackRequest.class));
                number = feedbacks.size();
            }
            log.info("Stored feedback " + number + ": " + feedback);
            response.setContentType("application/json");
            response.setStatus(HttpServletResponse.SC_OK);
            // The reply echoes feedback_text, or null if the field is absent, with an empty list
            // as the third field.
            response.getWriter().write(gson.toJson(new FeedbackResponse(number,
                    feedback.has("feedback_text") ? feedback.get("feedback_text").getAsString() : null, new ArrayList<Integer>())));
        }
    }

    /**
     * Keeps the "uploadfile" part of a multipart post whose session parameter is a logged-in
     * session, and answers 201 with its URL in the Location header; a GET of that URL serves it.
     */
    public static class ImageServlet extends HttpServlet {
        private SytetixServerStorage storage;
        private List<Pair<String, byte[]>> images = new CopyOnWriteArrayList<Pair<String, byte[]>>();

        public ImageServlet(SytetixServerStorage storage) {
            this.storage = storage;
        }

        @Override
        protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
            // The token comes from the session request parameter here, not from a cookie as in
            // FeedbackServlet.
            if (!isSession(storage, request.getParameter("session"))) {
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }
            Part image = request.getPart("uploadfile");
            if (image == null) {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            } else {
                byte[] data;
                try (InputStream in = image.getInputStream()) {
                    data = readAll(in);
                }
                int number;
                // As with feedback, the lock keeps the number equal to this image's 1-based list
                // position.
                synchronized (images) {
                    images.add(new Pair<String, byte[]>(image.getContentType(), data));
                    number = images.size();
                }
                String url = request.getRequestURL().toString().replaceAll("/$", "") + "/" + number;
                log.info("Stored image " + url);
                response.setHeader("Location", url);
                response.setStatus(HttpServletResponse.SC_CREATED);
            }
        }

        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
            // Path info is the part after /rest/v2/image, so /3 becomes 3; without it the empty
            // string fails the check below.
            String number = request.getPathInfo() != null ? request.getPathInfo().substring(1) : "";
            // The pattern rejects 0, leading zeros and non-digits, and numbers above the list size
            // also get 404, so any index reached below is in range.
            if (!number.matches("[1-9][0-9]*") || Integer.parseInt(number) > images.size()) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            Pair<String, byte[]> image = images.get(Integer.parseInt(number) - 1);
            response.setContentType(image.first());
            // nosniff stops browsers from guessing a different type from the bytes, and sandbox
            // applies a content security sandbox to what is served.
            response.setHeader("Content-Security-Policy", "sandbox");
            response.setHeader("X-Content-Type-Options", "nosniff");
            response.setStatus(HttpServletResponse.SC_OK);
            response.getOutputStream().write(image.second());
        }
    }

    /**
     * Keeps the "file" part of each log upload under its file name and answers 200.
     */
    public static class ClientLogServlet extends HttpServlet {
        private List<Pair<String, byte[]>> logs = new CopyOnWriteArrayList<Pair<String, byte[]>>();

        @Override
        protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
            // getPart relies on the multipart config set on this holder in getRestJettyHandlers; a
            // post without a file part gets 400.
            Part file = request.getPart("file");
            if (file == null) {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                return;
            }
            try (InputStream in = file.getInputStream()) {
                // Each entry pairs the submitted file name with the whole file content read into
                // memory.
                logs.add(new Pair<String, byte[]>(file.getSubmittedFileName(), readAll(in)));
            }
            // Only the names of the request parameters are logged, not their values.
            log.info("Stored client log " + file.getSubmittedFileName() + " from " + request.getParameterMap().keySet());
            response.setStatus(HttpServletResponse.SC_OK);
        }
    }
}
