package com.norvono.compass.buddle;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The start that the servlet container calls: it sets the program going once, and hands every
 * request to the Scheduler.
 */
public class Starter extends HttpServlet {

	/**
	 * The container calls init once before any request is served, so Switcher.initialize has
	 * finished before the Scheduler handles traffic.
	 */
	public void init() throws ServletException {
		Switcher.initialize();
	}

	/**
	 * GET and POST take the same Scheduler call and are handled alike.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		Scheduler.getInstance().process(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		Scheduler.getInstance().process(request, response);
	}
}
