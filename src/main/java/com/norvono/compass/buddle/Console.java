package com.norvono.compass.buddle;

import com.norvono.dirigible.gear.file.DailyLogger;
import com.norvono.dirigible.gear.file.properties.Parameter;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Is a servlet controller.
 * 
 * 
 */
public class Console extends HttpServlet {

	/**
	 * Initial.
	 * 
	 * return void
	 * 
	 * @exception javax.servlet.ServletException - a servlet is a problem when
	 *              it occurs.
	 */
	public void init() throws ServletException {
	}

	/**
	 * In order to deal with a GET request.
	 * 
	 * @param request - HttpServletRequest, the request from web.
	 * @param response - HttpServletResponse, the response to web.
	 * return void
	 * 
	 * @exception javax.servlet.ServletException - a servlet is a problem when
	 *              it occurs.
	 * @exception java.io.IOException - a io is a problem when it occurs.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doAction(request, response);
	}

	/**
	 * In order to deal with a POST request.
	 * 
	 * @param request - HttpServletRequest, the request from web.
	 * @param response - HttpServletResponse, the response to web.
	 * @return void
	 * @see javax.servlet.http.HttpServlet
	 * 
	 * @exception javax.servlet.ServletException - a servlet is a problem when
	 *              it occurs.
	 * @exception java.io.IOException - a io is a problem when it occurs.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doAction(request, response);
	}

	/**
	 * Redirects to the hinge address of the default style and language,
	 * relative to the parent path of the requested URI.
	 * 
	 * @param request - HttpServletRequest, the request from web.
	 * @param response - HttpServletResponse, the response to web.
	 * return void
	 * 
	 * @exception javax.servlet.ServletException - a servlet is a problem when
	 *              it occurs.
	 * @exception java.io.IOException - a io is a problem when it occurs.
	 */
	private void doAction(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String requestURI = request.getRequestURI();
		// Keep only the parent path by cutting the last segment, so "/app/console" becomes "/app".
		// A URI with no slash is kept whole.
		if (requestURI.lastIndexOf("/") >= 0) {
			requestURI = requestURI.substring(0, requestURI.lastIndexOf("/"));
		}
		// The target is "<parent>/hinge/<DEFAULT_STYLE>/<DEFAULT_LANGUAGE>". For example, "/app"
		// with style "blue" and language "en" gives "/app/hinge/blue/en".
		StringBuffer address = new StringBuffer(requestURI);
		address.append("/");
		address.append("hinge");
		address.append("/");
		address.append(Parameter.getStringItem("systematism", "conf", "parameter.properties", "DEFAULT_STYLE"));
		address.append("/");
		address.append(Parameter.getStringItem("systematism", "conf", "parameter.properties", "DEFAULT_LANGUAGE"));
		DailyLogger.log(DailyLogger.TYPE_DEBUG_LEVEL, address.toString());
		// The redirect is sent for GET and POST alike, and the request body is never read.
		response.sendRedirect(address.toString());
	}

}
