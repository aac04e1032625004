package com.welrozo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrozo.helper.Constants;


import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

/** The REST API's authentication, through the security chain of the running server. */
class AuthTest extends ImsTestBase {

	static {
		coral(Constants.FEATUREIMS_SERVER);
	}

	@Value("${jwt.secret}")
	String secret;

	@BeforeEach
	void users() {
		jdbc.update("DELETE FROM users");
		jdbc.update("INSERT INTO users (username, ip_address, key_value) VALUES (?, ?, ?)", "admin", "127.0.0.1", "local-key");
		jdbc.update("INSERT INTO users (username, ip_address, key_value) VALUES (?, ?, ?)", "remote", "10.1.2.3", "remote-key");
	}

	ResponseEntity<String> call(String path, String authorization) {
		HttpHeaders headers = new HttpHeaders();
		if (authorization != null) {
			headers.set("Authorization", authorization);
		}
		return rest.exchange(path, HttpMethod.GET, new HttpEntity<>(headers), String.class);
	}

	@Test
	void bearerTokenSignedWithTheSecretIsAccepted() {
		ResponseEntity<String> response = call("/imsv2/health", "Bearer " + token("admin", secret));
		assertEquals(200, response.getStatusCodeValue());
		assertTrue(response.getBody().contains("jdbcTestQuery"), response.getBody());
	}

	@Test
	void bearerTokenSignedWithAnotherKeyIsRefused() {
		ResponseEntity<String> response = call("/imsv2/health", "Bearer " + token("admin", "another-secret"));
		assertEquals(401, response.getStatusCodeValue());
		assertTrue(response.getBody().contains("Invalid Token provided"), response.getBody());
	}

	@Test
	void opaqueKeyIsAcceptedOnlyFromItsAddress() {
		assertEquals(200, call("/imsv2/configuration", "Opaque local-key").getStatusCodeValue());
		ResponseEntity<String> refused = call("/imsv2/configuration", "Opaque remote-key");
		assertEquals(401, refused.getStatusCodeValue());
		assertTrue(refused.getBody().contains("Invalid API key"), refused.getBody());
	}

	@Test
	void requestWithoutAuthorizationIsRefusedButTheMastersDataCopyIsOpen() {
		assertEquals(401, call("/imsv2/configuration", null).getStatusCodeValue());
		assertEquals(200, call("/imsv2/getDbRegistration", null).getStatusCodeValue());
	}
}
