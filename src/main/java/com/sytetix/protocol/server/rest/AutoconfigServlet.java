/*
 * Answers GET and POST requests on the autoconfig path with a JSON configuration chosen by the
 * last segment of the request path. processRequest cuts the key out of the URI by splitting it on
 * the servlet path. sendAutoconfig then asks FileUtil for files with that name in the directory
 * given at construction. One match is read and sent as is, no match sends the built-in default
 * JSON, and more than one match throws. The query string is only logged.
 */
package com.sytetix.protocol.server.rest;

import com.sytetix.protocol.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AutoconfigServlet extends HttpServlet {

    /**
     * JSON sent when no file in the autoconfig directory matches the key; its
     * client_log_upload_url path is the one RestServer maps ClientLogServlet to.
     */
    private static String defaultAutoconfig = "{\"session_inactivity_mins\":720,\"host\":\"config-host.example\",\"port\":443,\"vvs_host\":\"config-host.example\",\"vvs_port\":5062,\"rtp_qos_dscp\":0,\"sip_qos_dscp\":0,\"client_log_upload_url\":\"https://config-host.example/clientlog.pl\",\"client_log_upload_period_mins\":15,\"busy_failure_exponent_max\":6,\"busy_failure_multiplier_ms\":500,\"busy_failure_retry_count_before_display\":3,\"response_http_ms_timeout\":6000,\"vcp_path\":\"/vcp/\",\"open_socket_ms_timeout\":6000,\"vcp_compression\":true,\"search_limit\":3,\"reconnect_ms_interval\":10000,\"secure\":true,\"dir_limit\":20,\"rest_path\":\"/rest/\",\"response_socket_ms_timeout\":6000,\"backup_limit\":20,\"compose_limit\":20,\"voice_stack_eco_cancel_op\":0,\"voice_stack_log_level\":4,\"voice_stack_jb_max\":200,\"autocorrect\":false,\"voice_stack_media_quality\":5,\"voice_stack_volume_am\":1,\"voice_stack_eco_cancel_tail_len\":0,\"rtp_loss_ms_timeout\":30000,\"voice_stack_play_latency\":150,\"voice_stack_log_sip_messages\":true,\"voice_stack_jb_max_pre\":100,\"voice_stack_use_logcat\":true,\"battery_pack_req\":true,\"voice_stack_jb_min_pre\":40,\"voice_stack_rec_latency\":100,\"voice_stack_ptime\":20,\"voice_stack_encrypt\":false,\"voice_stack_jb_init\":90,\"voice_stack_transport_options\":1,\"reconnect_tries_for_unexpected_errors\":5,\"reconnect_failure_tone_repeats\":3,\"preferred_number_display\":true}";
    private static Logger log = Logger.getLogger(AutoconfigServlet.class.getName());
    private File autoconfigDir;

    public AutoconfigServlet(File autoconfigDir) {
        this.autoconfigDir = autoconfigDir;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        processRequest(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        processRequest(request, response);
    }

    private void processRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The servlet path is used as a regular expression. For a URI such as
        // /rest/v2/autoconfig/abc under servlet path /rest/v2/autoconfig, the split gives an empty
        // string and /abc, and any other number of parts throws.
        String[] requestUriParts = request.getRequestURI().split(request.getServletPath());
        if (requestUriParts.length != 2) throw new RuntimeException("Can't parse request URI because the servlet path seems to be missing:" + request.getRequestURI());

        // Drops the leading slash, so /abc becomes the key abc.
        String autoconfigKey = requestUriParts[1].substring(1);
        String queryString = request.getQueryString();
        log.info("Got autoconfig request for key '" + autoconfigKey + "' with query '" + queryString + "'");

        sendAutoconfig(autoconfigKey, response);
    }

    private void sendAutoconfig(String autoconfigKey, HttpServletResponse response) throws IOException {
        response.setContentType("application/json");
        response.setStatus(HttpServletResponse.SC_OK);

        List<File> files = FileUtil.getFilesNamed(autoconfigDir, autoconfigKey);

        String autoconfigJson;
        // Only a single match is used; several files with the same name are treated as an error
        // rather than one of them being picked.
        if (files.size() == 1) {
            File autoconfigFile = files.get(0);
            log.info("Using autoconfig in " + autoconfigFile.getAbsolutePath());
            autoconfigJson = FileUtil.readFile(autoconfigFile);
        } else if (files.size() == 0) {
            log.info("Couldn't find autoconfig for key '" + autoconfigKey + "'; using default");
            autoconfigJson = defaultAutoconfig;
        } else {
            throw new RuntimeException("Found multiple (" + files.size() + ") autoconfig files matching key '" + autoconfigKey + "'");
        }

        // The JSON, from a file or the default, is written unchanged; nothing here parses or
        // validates it.
        response.getWriter().write(autoconfigJson);
    }
}
