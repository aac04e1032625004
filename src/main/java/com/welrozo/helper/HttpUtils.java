package com.welrozo.helper;

import javax.servlet.http.HttpServletRequest;

public class HttpUtils {

	private HttpUtils() {
	}

	/**
	 * The address the request came from, as the users table and NODE_IP_LIST name it.
	 */
	public static String getRequestIp(HttpServletRequest request) {
		return request.getRemoteAddr();
	}
}
