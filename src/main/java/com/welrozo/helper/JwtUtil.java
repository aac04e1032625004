package com.welrozo.helper;

import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.MalformedJwtException;
import io.jsonwebtoken.SignatureException;
import io.jsonwebtoken.UnsupportedJwtException;

import java.util.Base64;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.stereotype.Component;

/**
 * Checks the Bearer and Refresh-Bearer tokens of the REST API. The signing key is derived from
 * jwt.secret exactly as JWTAuthenticationService derives it, so one token serves SIP and REST.
 */
@Component
public class JwtUtil {

	private String secret;

	@Value("${jwt.secret}")
	public void setSecret(String secret) {
		this.secret = Base64.getEncoder()
				.encodeToString((secret + "-JWT_SECRET_SUFFIX_PLACEHOLDER").getBytes());
	}

	/**
	 * Never returns false: an expired token throws ExpiredJwtException, any other bad token
	 * BadCredentialsException.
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

	public String getUsernameFromToken(String token) {
		return Jwts.parser().setSigningKey(secret).parseClaimsJws(token).getBody().getSubject();
	}

	public boolean validateRefreshToken(String refreshToken) {
		return validateToken(refreshToken);
	}

	public String getUsernameFromRefreshToken(String refreshToken) {
		return getUsernameFromToken(refreshToken);
	}
}
