package com.sytetix.protocol.server.rest;

import java.io.File;
import java.io.IOException;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.handler.ErrorHandler;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class RestServer {

    public static final String AUTOCONFIG_PATH = "/rest/v2/autoconfig/*";
    public static final String REST_PATH = "/rest/v2";
    public static final String ECHO_PATH = REST_PATH + "/echo";

    public static Handler[] getRestJettyHandlers(String resourcePath, String autoconfigDirPath) {
        ServletContextHandler root = new ServletContextHandler(ServletContextHandler.SESSIONS);

        root.setContextPath("/");
        root.setResourceBase(resourcePath);

        ErrorHandler errorHandler = new ErrorHandler();
        errorHandler.setShowStacks(true);
        root.setErrorHandler(errorHandler);

        root.addServlet(new ServletHolder(new AutoconfigServlet(new File(autoconfigDirPath))), AUTOCONFIG_PATH);
        root.addServlet(new ServletHolder(new EchoServlet()), ECHO_PATH);
// TODO: protect this directory
        root.addServlet(new ServletHolder(new DefaultServlet()), "/");
        root.addFilter(CorsFilter.class, "/*", EnumSet.allOf(DispatcherType.class));

        return new Handler[] {root};
    }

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
}
