/*
 * Sorts each request by HTTP method into one of the codes AO, AN or AB and, when the request
 * carries an Origin header, adds CORS response headers for that code. AN and AB requests go on
 * down the filter chain. An AO request with an Origin is answered here with 204 and never reaches
 * a servlet. Requests without Origin pass through untouched. Any method outside the six listed
 * fails with status 500 and an exception before the Origin check.
 */
package com.sytetix.protocol.server.rest;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.HttpMethod;

public class CorsFilter implements Filter {

	public static final String ORIGIN_HEADER_NAME = "Origin";

	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain) throws IOException, ServletException {
		// Non-HTTP requests are rejected, since the header and status calls below need the HTTP
		// types.
		if (!(servletRequest instanceof HttpServletRequest) || !(servletResponse instanceof HttpServletResponse)) throw new RuntimeException("Request is not an HttpRequest");

		HttpServletRequest request = (HttpServletRequest)servletRequest;
		HttpServletResponse response = (HttpServletResponse)servletResponse;


		String method = request.getMethod();
		String corsString = null;
		if (method.equals(HttpMethod.OPTIONS.asString())) {
			corsString = "A" + "O";
		} else if (method.equals(HttpMethod.HEAD.asString()) ||
				method.equals(HttpMethod.GET.asString()) ||
				method.equals(HttpMethod.DELETE.asString())) {

			// TODO: allow read operations on allowed origins
			corsString = "A" + "N";
		} else if (method.equals(HttpMethod.POST.asString()) ||
				method.equals(HttpMethod.PUT.asString())) {

			// TODO: allow write operations on allowed origins
			corsString = "A" + "B";
		} else {
			// Methods such as PATCH or TRACE land here even without an Origin header, so they
			// never reach the servlets.
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			throw new RuntimeException("Unknown HTTP method: " + method);
		}

		String origin = request.getHeader(ORIGIN_HEADER_NAME);
		if (origin != null) {
			// The chosen code is sent as a response header on every cross-origin request, before
			// the branch below adds its own code-specific header.
			response.setHeader("X-Sytetix-CORS", corsString);

			if (!corsString.equals("AN") && !corsString.equals("AB") && !corsString.equals("AO")) {
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				throw new RuntimeException("Unknown CORS string: " + corsString);
			}

			// Echo the request origin so that any origin is allowed
			response.setHeader("Access-Control-Allow-Origin", origin);

			// Allow the client to send credentials
			response.setHeader("Access-Control-Allow-Credentials", "true");

			if (corsString.equals("AN")) {
				response.setHeader("X-Sytetix-CORS-AN", corsString);

				chain.doFilter(request, response);
			} else if (corsString.equals("AB")) {
				// Lets browser scripts read the Location header, which ImageServlet sets on its
				// 201 reply to an upload.
				response.setHeader("Access-Control-Expose-Headers", "location");

				response.setHeader("X-Sytetix-CORS-AB", corsString);

				chain.doFilter(request, response);
			} else if (corsString.equals("AO")) {
				// Preflight request: let the browser cache the answer for a day
				response.setHeader("Access-Control-Max-Age", "86400");

				// Methods and headers allowed in the actual request
				response.setHeader("Access-Control-Allow-Methods", "HEAD, GET, DELETE, POST, PUT, OPTIONS");
				response.setHeader("Access-Control-Allow-Headers", "Authorization,Content-Type,Accept,Origin,User-Agent,DNT,Cache-Control,X-Mx-ReqToken,Keep-Alive,X-Requested-With,If-Modified-Since");

				response.setHeader("Content-Length", "0");
				response.setHeader("Content-Type", "text/plain charset=UTF-8");

				response.setHeader("X-Sytetix-CORS-AO", corsString);

				// No chain.doFilter call follows, so this 204 with an empty body is the whole
				// reply to the preflight.
				response.setStatus(HttpServletResponse.SC_NO_CONTENT);
			} else {
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				throw new RuntimeException("Unknown CORS string: " + corsString);
			}
		} else {
			// If we don't have an Origin header, just perform the default action

			chain.doFilter(request, response);
		}
	}

	@Override
	public void destroy() {
		// Do nothing
	}

	@Override
	public void init(FilterConfig config) throws ServletException {
		// Do nothing
	}
}
