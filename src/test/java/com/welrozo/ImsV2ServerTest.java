package com.welrozo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrozo.helper.Constants;
import com.welrozo.interfaces.sip.address.SipURI;
import com.welrozo.interfaces.sip.header.ContactHeader;
import com.welrozo.interfaces.sip.header.WWWAuthenticateHeader;
import com.welrozo.interfaces.sip.message.Request;
import com.welrozo.interfaces.sip.message.Response;
import com.welrozo.model.RegisterUser;
import com.welrozo.model.SubscriberUser;
import com.welrozo.service.IMSV2ServerService;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.serializer.GenericJackson2JsonRedisSerializer;

import redis.clients.jedis.Jedis;

/**
 * IMSV2-SERVER: the server is the registrar and proxy. The SIP server is a peer on 127.0.0.5, so
 * the phones (127.0.0.2 and up) are not taken for it.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ImsV2ServerTest extends ImsV2TestBase {

	static final int TLS_PORT = 15061;
	static final String KEYSTORE = "target/test-coral.jks";
	static final long NOW = System.currentTimeMillis();
	static final String RESTORED_SUBSCRIBE = "SUBSCRIBE sip:3001@127.0.0.1:" + SIP_PORT + " SIP/2.0\r\n"
			+ "Via: SIP/2.0/UDP 127.0.0.6:15207;branch=z9hG4bKrestored1;rport\r\nFrom: <sip:3007@127.0.0.1>;tag=rw1\r\n"
			+ "To: <sip:3001@127.0.0.1>;tag=sv1\r\nCall-ID: v2-restored-sub\r\nCSeq: 1 SUBSCRIBE\r\n"
			+ "Contact: <sip:3007@127.0.0.6:15207;transport=UDP>\r\nEvent: presence\r\nExpires: 3600\r\nMax-Forwards: 70\r\n"
			+ "Content-Length: 0\r\n\r\n";

	/** A watcher whose registration and presence subscription were saved in Redis before this start. */
	static SipPeer restoredWatcher;

	static {
		// A TLS listening point too, with a keystore made as an operator makes one with keytool.
		try {
			Files.deleteIfExists(Paths.get(KEYSTORE));
			new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-alias", "coral",
					"-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-storetype", "JKS", "-keystore", KEYSTORE, "-storepass", "test-pass",
					"-keypass", "test-pass").inheritIO().start().waitFor();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		Constants.IMS_TRANSPORT_MODE = "UDP,TLS";
		Constants.LISTEN_TLS_PORT = TLS_PORT;
		Constants.CORALKEYSTORE_FILEPATH = KEYSTORE;
		Constants.CORALKEYSTORE_PASS = "test-pass";
		coral(Constants.IMSV2_SERVER, "127.0.0.5");
		rowsBeforeStart("extensions", "extension, extension_type, rlucode, sip_password, name", new Object[][] { { "3001", "phone", null, "plain-a", "Alice" }, { "3002", "phone", null, "plain-b", "Bob" },
				{ "3003", "phone", null, "plain-c", "Carol" }, { "3004", "phone", null, "plain-d", "Dave" },
				{ "3005", "phone", null, "plain-e", "Erin" }, { "3006", "phone", null, "plain-f", "Frank" },
				{ "3007", "phone", null, "plain-g", "Grace" }, { "3010", "pa", null, "plain-p", "Paging" } });
		RegisterUser saved = new RegisterUser();
		saved.setCallId("v2-restored-reg");
		saved.setContact("sip:3007@127.0.0.6:15207;transport=UDP");
		saved.setRemoteIpAddress("127.0.0.6");
		saved.setRemotePort(15207);
		saved.setCseq(1L);
		saved.setExpireTime(NOW + 3600000);
		saved.setExpireToken(3600);
		saved.setListeningIp("127.0.0.1");
		saved.setListeningPort(SIP_PORT);
		saved.setListeningTransport("UDP");
		saved.setRegisterDomain("127.0.0.1");
		ConcurrentHashMap<String, RegisterUser> registerMap = new ConcurrentHashMap<>(Map.of("3007", saved));
		SubscriberUser subscription = new SubscriberUser();
		subscription.setSubscriber("3007");
		subscription.setSubscribedTo("3001");
		subscription.setContact("sip:3007@127.0.0.6:15207;transport=UDP");
		subscription.setActive(true);
		subscription.setExpires(NOW / 1000 + 3600);
		subscription.setExpirationTime(NOW + 3600000);
		subscription.setHostAddress("127.0.0.6");
		subscription.setHostPort(15207);
		subscription.setRequest(RESTORED_SUBSCRIBE);
		try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
			jedis.set("registerMap".getBytes(), new GenericJackson2JsonRedisSerializer().serialize(registerMap));
			jedis.set("subscriptions", new ObjectMapper().writeValueAsString(Map.of("3001", List.of(subscription))));
			restoredWatcher = new SipPeer("127.0.0.6", 15207);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Autowired
	IMSV2ServerService imsV2ServerService;

	static String subscribeText(SipPeer watcher, String from, String to, String callId, String event) {
		return sip("SUBSCRIBE sip:" + to + "@127.0.0.1:" + SIP_PORT + " SIP/2.0", via(watcher), "From: <sip:" + from + "@127.0.0.1>;tag=w" + callId,
				"To: <sip:" + to + "@127.0.0.1>", "Call-ID: " + callId, "CSeq: 1 SUBSCRIBE",
				"Contact: <sip:" + from + "@" + watcher.host + ":" + watcher.port + ">", "Event: " + event, "Expires: 600");
	}

	/** The NOTIFYs the watcher gets, each answered 200, until one whose body holds the text; that body. */
	static String notifyWith(SipPeer watcher, String text) throws Exception {
		String body = "";
		Request notify;
		while (!body.contains(text) && (notify = watcher.request(Request.NOTIFY, 5)) != null) {
			watcher.reply(notify, 200);
			body = notify.getRawContent() == null ? "" : new String(notify.getRawContent(), StandardCharsets.UTF_8);
		}
		return body;
	}

	int rows(String callId) {
		return jdbc.queryForObject("SELECT COUNT(*) FROM sip_registrations_v2 WHERE call_id = ?", Integer.class, callId);
	}

	@Test
	@Order(1)
	void savedRegistrationsAndSubscriptionsComeBackAtStart() throws Exception {
		assertTrue(get("/imsv2/showregistrations").contains("v2-restored-reg"));
		Response accepted = restoredWatcher.response(202, 5);
		assertNotNull(accepted, "the stored SUBSCRIBE was not processed again");
		assertTrue(notifyWith(restoredWatcher, "pidf").contains("pidf"));
		assertTrue(get("/imsv2/v2Subscriptions/3001").contains("\"subscriber\":\"3007\""), get("/imsv2/v2Subscriptions/3001"));
	}

	@Test
	@Order(2)
	void registerWithDigestIsChallengedAcceptedStoredAndPublished() throws Exception {
		BlockingQueue<String> registered = subscribe("imsv2register");
		BlockingQueue<String> deregistered = subscribe("imsv2deregister");
		try (SipPeer phone = new SipPeer("127.0.0.2", 15201)) {
			Response challenge = null;
			phone.send(registerText(phone, "3001", "v2-reg-1", 1, 3600, null));
			challenge = phone.response(401, 5);
			assertTrue(challenge.getHeader(WWWAuthenticateHeader.NAME).toString().contains("Digest"), challenge.toString());

			assertEquals(401, register(phone, "3001", "v2-reg-bad", 1, 3600, "wrong").getStatusCode());
			phone.send(registerText(phone, "3999", "v2-reg-unknown", 1, 3600, null));
			assertNotNull(phone.response(404, 5), "unknown extension not refused with 404");

			assertEquals(200, register(phone, "3001", "v2-reg-1", 2, 3600, "").getStatusCode());
			assertTrue(get("/imsv2/showregistrations").contains("v2-reg-1"));
			assertTrue(get("/imsv2/registrationState/3001").contains("\"status\":\"registered\""));
			for (int i = 0; i < 50 && rows("v2-reg-1") == 0; i++) {
				Thread.sleep(100);
			}
			assertEquals(1, rows("v2-reg-1"));
			String message = registered.poll(5, TimeUnit.SECONDS);
			assertTrue(message != null && message.contains("\"extension\":\"3001\""), message);

			assertEquals(200, register(phone, "3001", "v2-reg-1", 4, 0, "").getStatusCode());
			for (int i = 0; i < 50 && rows("v2-reg-1") == 1; i++) {
				Thread.sleep(100);
			}
			assertEquals(0, rows("v2-reg-1"));
			assertTrue(get("/imsv2/registrationState/3001").contains("\"status\":\"unregistered\""));
			message = deregistered.poll(5, TimeUnit.SECONDS);
			assertTrue(message != null && message.contains("\"extension\":\"3001\""), message);

			// An answer to a challenge is taken once: the same Authorization sent again is challenged.
			phone.send(registerText(phone, "3001", "v2-reg-replay", 1, 0, null));
			String nonce = ((WWWAuthenticateHeader) phone.response(401, 5).getHeader(WWWAuthenticateHeader.NAME)).getNonce();
			String authorization = digest("3001", "", Request.REGISTER, "sip:127.0.0.1:" + SIP_PORT, nonce);
			phone.send(registerText(phone, "3001", "v2-reg-replay", 2, 0, authorization));
			assertNotNull(phone.response(200, 5), "the answer to the challenge was refused");
			phone.send(registerText(phone, "3001", "v2-reg-replay", 3, 0, authorization));
			Response replayed = phone.response(0, 5);
			assertEquals(401, replayed.getStatusCode(), "a replayed Authorization was accepted");
			assertTrue(((WWWAuthenticateHeader) replayed.getHeader(WWWAuthenticateHeader.NAME)).isStale(), replayed.toString());
		}
	}

	@Test
	@Order(3)
	void bearerTokenReplacesTheDigest() throws Exception {
		String token = token("3002", "change-this-jwt-secret");
		try (SipPeer phone = new SipPeer("127.0.0.3", 15202); SipPeer callee = new SipPeer("127.0.0.2", 15201)) {
			phone.send(registerText(phone, "3002", "v2-jwt-reg", 1, 3600, "Bearer " + token));
			assertNotNull(phone.response(200, 5), "REGISTER with a Bearer token refused");
			assertEquals(200, register(callee, "3001", "v2-jwt-reg-2", 1, 3600, "").getStatusCode());
			phone.send(inviteText(phone, "3002", "3001", "v2-jwt-call", 1, "Bearer-Token: " + token));
			Request invite = callee.request(Request.INVITE, 5);
			assertNotNull(invite, "INVITE with a Bearer-Token not routed");
			callee.reply(invite, 486);
			assertNotNull(phone.response(486, 5));
		}
	}

	@Test
	@Order(4)
	void callBetweenRegisteredPhonesIsAuthenticatedRoutedAndHungUp() throws Exception {
		try (SipPeer alice = new SipPeer("127.0.0.2", 15201); SipPeer bob = new SipPeer("127.0.0.3", 15202);
				SipPeer carol = new SipPeer("127.0.0.4", 15203); SipPeer sipServer = new SipPeer("127.0.0.5", REGISTRAR_PORT)) {
			assertEquals(200, register(alice, "3001", "v2-call-reg-1", 1, 3600, "").getStatusCode());
			assertEquals(200, register(bob, "3002", "v2-call-reg-2", 1, 3600, "").getStatusCode());
			assertEquals(200, register(carol, "3003", "v2-call-reg-3", 1, 3600, "").getStatusCode());
			carol.send(subscribeText(carol, "3003", "3002", "v2-call-watch", "dialog"));
			Response accepted = carol.response(202, 5);
			assertNotNull(accepted, "dialog SUBSCRIBE not accepted");
			SipURI contact = (SipURI) ((ContactHeader) accepted.getHeader(ContactHeader.NAME)).getAddress().getURI();
			assertEquals("127.0.0.1:" + SIP_PORT, contact.getHost() + ":" + contact.getPort(), "the 202 does not name the server as contact");

			alice.send(authorizedInvite(alice, "3001", "3002", "v2-call-1", ""));
			Request invite = bob.request(Request.INVITE, 5);
			assertNotNull(invite, "INVITE not routed to the callee's contact");
			assertEquals("127.0.0.3", ((SipURI) invite.getRequestURI()).getHost());
			// The callee rings at once, as a phone does.
			bob.reply(invite, 180);
			assertNotNull(alice.response(180, 5));
			assertTrue(notifyWith(carol, "<state>early</state>").contains("<state>early</state>"), "the callee's watcher did not see it ring");
			assertTrue(get("/imsv2/dialogs/v2-call-1").contains("\"state\":\"ringing\""), get("/imsv2/dialogs/v2-call-1"));
			bob.reply(invite, 200);
			Response ok = alice.response(200, 5);
			assertNotNull(ok, "200 not relayed to the caller");
			alice.send(inDialog(alice, ok, Request.ACK, 2));
			assertNotNull(bob.request(Request.ACK, 5), "ACK not relayed");
			assertTrue(until("/imsv2/dialogs/user/3002", body -> body.contains("\"state\":\"confirmed\"")).contains("v2-call-1"));

			alice.send(inDialog(alice, ok, Request.BYE, 3));
			Request bye = bob.request(Request.BYE, 5);
			assertNotNull(bye, "BYE not relayed");
			bob.reply(bye, 200);
			assertNotNull(alice.response(200, 5), "200 for BYE not relayed");

			// An INVITE that replaces a call this server does not know is tracked as any other.
			alice.send(authorizedInvite(alice, "3001", "3002", "v2-call-replaces", "", "Replaces: v2-no-such-call;to-tag=a;from-tag=b"));
			Request replacing = bob.request(Request.INVITE, 5);
			assertNotNull(replacing, "INVITE with Replaces not routed");
			bob.reply(replacing, 180);
			assertTrue(until("/imsv2/dialogs/v2-call-replaces", body -> body.contains("ringing")).contains("\"state\":\"ringing\""),
					get("/imsv2/dialogs/v2-call-replaces"));
			bob.reply(replacing, 486);
			assertNotNull(alice.response(486, 5));

			alice.send(authorizedInvite(alice, "3001", "3004", "v2-call-unregistered", ""));
			assertNotNull(alice.response(480, 5), "unregistered callee not answered 480");
			alice.send(authorizedInvite(alice, "3001", "3999", "v2-call-unknown", ""));
			assertNotNull(alice.response(404, 5), "unknown callee not answered 404");
			alice.send(authorizedInvite(alice, "3001", "3010", "v2-call-paging", ""));
			Request paging = sipServer.request(Request.INVITE, 5);
			assertNotNull(paging, "INVITE to a paging extension not sent to the SIP server");
			sipServer.reply(paging, 486);
			assertNotNull(alice.response(486, 5));
		}
	}

	@Test
	@Order(5)
	void watchersFollowTheCallByPresenceAndDialogNotifies() throws Exception {
		try (SipPeer alice = new SipPeer("127.0.0.7", 15205); SipPeer bob = new SipPeer("127.0.0.8", 15206);
				SipPeer carol = new SipPeer("127.0.0.4", 15203)) {
			assertEquals(200, register(alice, "3005", "v2-blf-reg-1", 1, 3600, "").getStatusCode());
			assertEquals(200, register(bob, "3006", "v2-blf-reg-2", 1, 3600, "").getStatusCode());
			assertEquals(200, register(carol, "3003", "v2-blf-reg-3", 1, 3600, "").getStatusCode());

			carol.send(subscribeText(carol, "3003", "3005", "v2-blf-presence", "presence"));
			assertNotNull(carol.response(202, 5), "presence SUBSCRIBE not accepted");
			assertTrue(notifyWith(carol, "<dm:note>").contains("<dm:note>Available</dm:note>"));
			assertTrue(get("/imsv2/v2Subscriptions/3005").contains("\"subscriber\":\"3003\""));

			alice.send(authorizedInvite(alice, "3005", "3006", "v2-blf-call", ""));
			Request invite = bob.request(Request.INVITE, 5);
			bob.reply(invite, 180);
			alice.response(180, 5);
			assertTrue(notifyWith(carol, "Call 3006").contains("Call 3006"), "the caller's watcher does not see the call");
			bob.reply(invite, 200);
			Response ok = alice.response(200, 5);
			alice.send(inDialog(alice, ok, Request.ACK, 2));
			assertTrue(notifyWith(carol, "Talk").contains("Talk"));

			carol.send(subscribeText(carol, "3003", "3005", "v2-blf-dialog", "dialog"));
			assertNotNull(carol.response(202, 5), "dialog SUBSCRIBE not accepted");
			String dialog = notifyWith(carol, "dialog-info");
			assertTrue(dialog.contains("dialog-info") && dialog.contains("<state>confirmed</state>"), dialog);
			assertEquals("BLF released successfully", get("/imsv2/releaseblf/v2-blf-call"));
			assertTrue(get("/imsv2/v2Subscriptions").contains("\"subscriber\":\"3003\""));
		}
	}

	@Test
	@Order(6)
	void expiredRegistrationIsRemovedWithoutNewRegister() throws Exception {
		try (SipPeer phone = new SipPeer("127.0.0.4", 15203)) {
			assertEquals(200, register(phone, "3003", "v2-expiring", 1, 2, "").getStatusCode());
			assertTrue(get("/imsv2/showregistrations").contains("v2-expiring"));
			// The row is written after the 200 leaves.
			for (int i = 0; i < 20 && rows("v2-expiring") == 0; i++) {
				Thread.sleep(100);
			}
			for (int i = 0; i < 150 && rows("v2-expiring") > 0; i++) {
				Thread.sleep(100);
			}
			assertEquals(0, rows("v2-expiring"));
			assertFalse(get("/imsv2/showregistrations").contains("v2-expiring"));
		}
	}

	@Test
	@Order(7)
	void registrationsAndSubscriptionsAreSavedToRedisAtShutdown() throws Exception {
		imsV2ServerService.stopScheduledRegistrationAndSubscriptionSave();
		try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
			assertTrue(jedis.get("registerMap").contains("v2-blf-reg-2"), jedis.get("registerMap"));
			assertTrue(jedis.get("subscriptions").contains("\"subscriber\":\"3003\""), jedis.get("subscriptions"));
		}
	}

	@Test
	@Order(8)
	void tlsClientWithoutCertificateIsAnswered() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("JKS");
		try (InputStream in = Files.newInputStream(Paths.get(KEYSTORE))) {
			keyStore.load(in, "test-pass".toCharArray());
		}
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(keyStore);
		SSLContext context = SSLContext.getInstance("TLSv1.2");
		context.init(null, trust.getTrustManagers(), null);
		try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket("127.0.0.1", TLS_PORT, InetAddress.getByName("127.0.0.2"), 0)) {
			socket.setSoTimeout(5000);
			socket.startHandshake();
			String options = sip("OPTIONS sip:127.0.0.1:" + TLS_PORT + ";transport=tls SIP/2.0",
					"Via: SIP/2.0/TLS 127.0.0.2:" + socket.getLocalPort() + ";branch=z9hG4bKtls1;rport", "From: <sip:3001@127.0.0.1>;tag=tls1",
					"To: <sip:127.0.0.1>", "Call-ID: v2-tls-options", "CSeq: 1 OPTIONS").replace("\n", "\r\n");
			socket.getOutputStream().write(options.getBytes(StandardCharsets.UTF_8));
			assertEquals("SIP/2.0 200 OK", new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine());
		}
	}
}
