package com.welrozo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrozo.helper.Constants;

import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.prefs.Preferences;

import org.ini4j.Ini;
import org.ini4j.IniPreferences;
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
		// The cluster key and the nodes file, read as the program reads them at start.
		try {
			Path nodes = Files.createTempFile("nodes", "");
			Files.writeString(nodes, "node1:127.0.0.1\nvirtualip_main:127.0.0.9\n");
			Method read = IMS.class.getDeclaredMethod("readCluster", Preferences.class, File.class);
			read.setAccessible(true);
			read.invoke(null, new IniPreferences(new Ini(new StringReader("[CLUSTER]\nCLUSTER-KEY=cluster-key\n"))), nodes.toFile());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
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

	@Test
	void clusterKeyIsAcceptedOnlyFromAListedNode() throws Exception {
		assertEquals(200, call("/imsv2/configuration", "Cluster cluster-key").getStatusCodeValue());
		ResponseEntity<String> wrongKey = call("/imsv2/configuration", "Cluster another-key");
		assertEquals(401, wrongKey.getStatusCodeValue());
		assertTrue(wrongKey.getBody().contains("\"status\":\"ERROR\""), wrongKey.getBody());
		try (Socket unlisted = new Socket("127.0.0.1", HTTP_PORT, InetAddress.getByName("127.0.0.2"), 0)) {
			unlisted.getOutputStream().write(("GET /imsv2/configuration HTTP/1.1\r\nHost: 127.0.0.1\r\n"
					+ "Authorization: Cluster cluster-key\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			String answer = new String(unlisted.getInputStream().readAllBytes(), StandardCharsets.US_ASCII);
			assertTrue(answer.startsWith("HTTP/1.1 401") && answer.contains("\"status\":\"ERROR\""), answer);
		}
	}
}
