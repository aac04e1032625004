/*
 * Authenticates each HTTP request once from its Authorization header, which must be a scheme word
 * and a credential separated by one space. Bearer tokens, and Refresh-Bearer tokens on the
 * refresh-token URL only, are checked through JwtUtil; Opaque API keys are looked up through
 * UserService together with the caller's IP; Cluster keys must equal the shared cluster key and
 * come from a listed node IP. Each accepted credential yields a user name whose details are loaded
 * and stored as the request's authentication. Refusals write a JSON error body with status 401 and
 * stop the chain; requests without a header pass on without this filter setting anything.
 */
package com.welrozo.config;

import com.welrozo.helper.Constants;
import com.welrozo.helper.HttpUtils;
import com.welrozo.helper.JwtUtil;
import com.welrozo.helper.RequestResponse;
import com.welrozo.service.UserService;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.jsonwebtoken.ExpiredJwtException;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.web.filter.OncePerRequestFilter;

@Component
public class JwtAuthenticationFilter extends OncePerRequestFilter {
	private static final Logger logger = LogManager.getLogger(JwtAuthenticationFilter.class);

	/**
	 * Source of UserDetails for every scheme, looked up by the user name that each branch derives.
	 */
	@Autowired
	private JwtUserDetailConfiguration jwtUserDetailConfiguration;

	@Autowired
	private JwtUtil jwtUtil;

	/**
	 * Maps an Opaque API key plus the client IP to a user name.
	 */
	@Autowired
	UserService userService;

	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
			FilterChain filterChain) throws ServletException, IOException {
		// One response body object serves every refusal branch; it is serialised only when a
		// request is refused.
		RequestResponse returnValue = new RequestResponse();
		try {
			String authorizationHeader = request.getHeader("Authorization");
			// A missing, empty or whitespace-only header skips authentication here and goes
			// straight to the rest of the chain.
			if (StringUtils.hasText(authorizationHeader)) {
				// Splitting on a single space means a header such as "Bearer  abc" with two spaces
				// gives three parts and ends in the invalid-header branch.
				String[] authHeaderValues = authorizationHeader.split(" ");
				// Scheme names are compared case-sensitively, so "bearer abc" falls through every
				// check to the final refusal.
				if (authHeaderValues.length == 2 && authHeaderValues[0].equals("Bearer")) {
					// Extract the JWT token from the header value
					String jwtToken = authHeaderValues[1];

					// Validate the JWT token
					if (!jwtUtil.validateToken(jwtToken)) {
						// The error body is written and the method returns without calling the
						// chain, so the request ends here with 401; the other refusals work the
						// same way.
						logger.warn("Invalid JWT Token provided in the Authorization header");
						returnValue.setStatus(Constants.Error.ERROR);
						returnValue.setMessage("Invalid JWT Token provided in the Authorization header");
						response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
						response.getWriter().write(new ObjectMapper().writeValueAsString(returnValue));
						return;
					}

					// Load the user details and set the security context
					UserDetails userDetails = this.jwtUserDetailConfiguration
							.loadUserByUsername(jwtUtil.getUsernameFromToken(jwtToken));
					// Credentials are null because the token is already verified; passing the
					// authorities makes this token count as authenticated.
					UsernamePasswordAuthenticationToken usernamePasswordAuthenticationToken = new UsernamePasswordAuthenticationToken(
							userDetails, null, userDetails.getAuthorities());
					// Later filters and controllers read this as the logged-in user for the
					// current request.
					SecurityContextHolder.getContext().setAuthentication(usernamePasswordAuthenticationToken);
					logger.info("User authenticated successfully with JWT token");
				} 
				else if (authHeaderValues.length == 2 && authHeaderValues[0].equals("Refresh-Bearer") && request.getRequestURL().toString().contains("/api/v2/user/refreshToken")){
					// Extract the JWT token from the header value
					String refreshJWTToken = authHeaderValues[1];

					// Validate the JWT token
					if (!jwtUtil.validateRefreshToken(refreshJWTToken)) {
						logger.warn("Invalid JWT Token provided in the Authorization header");
						returnValue.setStatus(Constants.Error.ERROR);
						returnValue.setMessage("Invalid JWT Token provided in the Authorization header");
						response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
						response.getWriter().write(new ObjectMapper().writeValueAsString(returnValue));
						return;
					}

					// Load the user details and set the security context
					UserDetails userDetails = jwtUserDetailConfiguration.loadUserByUsername(jwtUtil.getUsernameFromRefreshToken(refreshJWTToken));
					// Reaching this point needs the request URL to contain
					// /api/v2/user/refreshToken; a Refresh-Bearer header on any other URL ends in
					// the final refusal branch, and the user name here comes from the refresh
					// token rather than an access token.
					UsernamePasswordAuthenticationToken usernamePasswordAuthenticationToken = new UsernamePasswordAuthenticationToken(
							userDetails, null, userDetails.getAuthorities());
					SecurityContextHolder.getContext().setAuthentication(usernamePasswordAuthenticationToken);
					logger.info("User authenticated successfully with JWT token");
				} 
				else if (authHeaderValues.length == 2 && authHeaderValues[0].equals("Opaque")) {
					// Extract the API key from the header value
					String userInputKey = authHeaderValues[1];

					// Validate the API key
					String userIpAddress = HttpUtils.getRequestIp(request);
					// The lookup takes both the client IP and the key, so the same key sent from
					// another address may map to a different user or to none.
					String userName = userService.retrieveUser(userIpAddress, userInputKey);
					// A null or empty user name from the lookup means the key was not accepted.
					if (userName == null || userName.isEmpty()) {
						logger.warn("Invalid API key provided in the Authorization header from IP address: {}",
								userIpAddress);
						returnValue.setStatus(Constants.Error.ERROR);
						returnValue.setMessage(
								"Invalid API key provided in the Authorization header from IP address:" + userIpAddress);
						response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
						response.getWriter().write(new ObjectMapper().writeValueAsString(returnValue));
						return;
					}

					// Load the user details and set the security context
					UserDetails userDetails = jwtUserDetailConfiguration.loadUserByUsername(userName);
					UsernamePasswordAuthenticationToken usernamePasswordAuthenticationToken = new UsernamePasswordAuthenticationToken(
							userDetails, null, userDetails.getAuthorities());
					SecurityContextHolder.getContext().setAuthentication(usernamePasswordAuthenticationToken);
					logger.info("User authenticated successfully with API key from IP address: {}", userIpAddress);
				} else if (authHeaderValues.length == 2 && authHeaderValues[0].equals("Cluster")) {
					// Extract the API key from the header value
					String userInputKey = authHeaderValues[1];

					// Validate the API key
					String userIpAddress = HttpUtils.getRequestIp(request);
					// Cluster access needs a non-empty configured key, an exact key match and a
					// sender IP present as a key in NODE_IP_LIST; when all hold, the request runs
					// as admin, otherwise the name is null and the request is refused.
					String userName = StringUtils.hasLength(Constants.CLUSTER_KEY)
							&& userInputKey.equals(Constants.CLUSTER_KEY)
							&& Constants.NODE_IP_LIST.containsKey(userIpAddress) ? "admin" : null;
					if (userName == null || userName.isEmpty()) {
						logger.warn("Invalid API key provided in the Authorization header from IP address: {}",
								userIpAddress);
						returnValue.setStatus(Constants.Error.ERROR);
						returnValue.setMessage(
								"Invalid API key provided in the Authorization header from IP address:" + userIpAddress);
						response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
						response.getWriter().write(new ObjectMapper().writeValueAsString(returnValue));
						return;
					}

					// Load the user details and set the security context
					UserDetails userDetails = jwtUserDetailConfiguration.loadUserByUsername(userName);
					UsernamePasswordAuthenticationToken usernamePasswordAuthenticationToken = new UsernamePasswordAuthenticationToken(
							userDetails, null, userDetails.getAuthorities());
					SecurityContextHolder.getContext().setAuthentication(usernamePasswordAuthenticationToken);
					logger.info("User authenticated successfully with API key for Cluster from IP address: {}",
							userIpAddress);
				} else {
					// Any other scheme, a header without exactly two space-separated parts, or
					// Refresh-Bearer away from the refresh URL is refused here.
					logger.warn("Invalid Authorization header value");
					returnValue.setStatus(Constants.Error.ERROR);
					returnValue.setMessage("Invalid Authorization header value");
					response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
					response.getWriter().write(new ObjectMapper().writeValueAsString(returnValue));
					return;
				}
			}
		} catch (ExpiredJwtException ex) {
			// An expired token gets no error response here: the exception is saved on the request
			// under the attribute name "exception" and the chain continues with no authentication
			// set by this filter.
			request.setAttribute("exception", ex);
		} catch (UsernameNotFoundException | BadCredentialsException e) {
			// Raised when user details cannot be loaded or credentials are rejected; such cases
			// end with the same JSON 401 as the other refusals.
			logger.warn("Invalid credentials provided in the Authorization header", e);
			returnValue.setStatus(Constants.Error.ERROR);
			returnValue.setMessage("Invalid Token provided in the Authorization header");
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			response.getWriter().write(new ObjectMapper().writeValueAsString(returnValue));
			return;
		} catch (Exception ex) {
			// Any other failure is only logged, and the request continues down the chain without
			// this filter refusing it.
			logger.error("Error occurred while authenticating the user", ex);
		}
		// Reached for accepted credentials, absent headers, expired tokens and unexpected errors;
		// every refusal has returned before this point.
		filterChain.doFilter(request, response);
	}

}
