/*
 * Validates JWTs carried in header values against a signing key derived from the jwt.secret
 * property, and the bean is registered only when the EnableIMSV2_SERVER condition matches. The
 * setter builds the key once at injection. isValid and isValidToken differ only in the header
 * prefix they accept: each strips its prefix and delegates to validateToken, turning every failure
 * into false.
 */
package com.welrozo.service;

import com.welrozo.condition.EnableIMSV2_SERVER;

import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.MalformedJwtException;
import io.jsonwebtoken.SignatureException;
import io.jsonwebtoken.UnsupportedJwtException;

import java.util.Base64;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Conditional;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.stereotype.Service;

@Service
@Conditional(EnableIMSV2_SERVER.class)
public class JWTAuthenticationService {

	private String secret;

	private static final Logger logger = LogManager.getLogger(JWTAuthenticationService.class);
	
	/**
	 * Appends a fixed suffix to the injected value and Base64-encodes the result, because jjwt's
	 * setSigningKey(String) reads its argument as Base64 text.
	 */
	@Value("${jwt.secret}")
	public void setSecret(String secret) {
		this.secret = secret + "-JWT_SECRET_SUFFIX_PLACEHOLDER";
		this.secret = Base64.getEncoder().encodeToString(this.secret.getBytes());
	}

	/**
	 * Returns true or throws, never false. Signature, format and argument errors become
	 * BadCredentialsException, while an expired token is rethrown unchanged.
	 */
	public boolean validateToken(String authToken) {
		try {
			Jwts.parser().setSigningKey(secret).parseClaimsJws(authToken);
			return true;
		} catch (SignatureException | MalformedJwtException | UnsupportedJwtException | IllegalArgumentException ex) {
			throw new BadCredentialsException("INVALID_CREDENTIALS", ex);
		} catch (ExpiredJwtException ex) {
			throw ex;
		}
	}

	/**
	 * A null header fails on isEmpty, and any exception from validateToken, expiry included, is
	 * caught here and reported as false.
	 */
	public boolean isValid(String headerValue) {
		try {
			if (!headerValue.isEmpty()) {
				if (headerValue.startsWith("Bearer")) {
                    // replace removes every occurrence of "Bearer" and trim drops the space, so
                    // "Bearer abc" becomes "abc".
                    headerValue = headerValue.replace("Bearer", "").trim();
                    logger.info("going token for Validation");
                    return validateToken(headerValue);
				} else {
					logger.error("Invalid authorization header format. Expected Bearer token");
				}
			} else {
				logger.error("Error in isValid method while processing authorization header: {}", headerValue);
			}
		} catch (Exception e) {
			logger.error("Error in isValid method while processing authorization header. Error: {}", e.getMessage());
		}
		return false;
	}

	public boolean isValidToken(String headerValue) {
		try {
			if (!headerValue.isEmpty()) {
				// Same flow as isValid but for the "Bearer-Token:" prefix, so "Bearer-Token: abc"
				// validates "abc".
				if (headerValue.startsWith("Bearer-Token:")) {
                    headerValue = headerValue.replace("Bearer-Token:", "").trim();
                    logger.info("going token for Validation");
                    return validateToken(headerValue);
				} else {
					logger.error("Invalid authorization header format. Expected Bearer token");
				}
			} else {
				logger.error("Error in isValid method while processing authorization header: {}", headerValue);
			}
		} catch (Exception e) {
			logger.error("Error in isValid method while processing authorization header. Error: {}", e.getMessage());
		}
		return false;
	}

}
