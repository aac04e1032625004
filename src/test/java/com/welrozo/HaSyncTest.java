package com.welrozo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrozo.helper.Constants;
import com.welrozo.interfaces.sip.message.Request;
import com.welrozo.model.CallbackObject;
import com.welrozo.service.FeatureIMSService;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.data.redis.serializer.GenericJackson2JsonRedisSerializer;
import org.springframework.http.HttpMethod;

import redis.clients.jedis.Jedis;

/** FEATUREIMS-SERVER with HA-SYNC: another node is played by publishing under its hostname. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HaSyncTest extends FeatureImsTestBase {

	static final long NOW = System.currentTimeMillis() / 1000;

	// The master's callbacks saved in Redis by an earlier run, loaded at start.
	static {
		GenericJackson2JsonRedisSerializer serializer = new GenericJackson2JsonRedisSerializer();
		ConcurrentHashMap<String, ConcurrentLinkedDeque<String>> callbacks = new ConcurrentHashMap<>();
		callbacks.put("2007", new ConcurrentLinkedDeque<>(List.of("2006")));
		ConcurrentHashMap<String, ConcurrentSkipListSet<CallbackObject>> withTime = new ConcurrentHashMap<>();
		withTime.put("2007", new ConcurrentSkipListSet<>(List.of(new CallbackObject("2006", "2007", "audio", NOW * 1000, "now"))));
		try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
			jedis.set("callbackMap".getBytes(), serializer.serialize(callbacks));
			jedis.set("callbackWithTimeMap".getBytes(), serializer.serialize(withTime));
		}
	}

	@Autowired
	FeatureIMSService featureIMSService;

	@Autowired
	ConfigurableApplicationContext context;

	static void publish(String channel, String payload) {
		try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
			jedis.publish(channel, "{\"payload\":" + payload + ",\"hostname\":\"peer-node\"}");
		}
	}

	static boolean eventually(BooleanSupplier check) throws InterruptedException {
		for (int i = 0; i < 100 && !check.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		return check.getAsBoolean();
	}

	int rows(String table, String column, String value) {
		return jdbc.queryForObject("SELECT COUNT(*) FROM " + table + " WHERE " + column + " = ?", Integer.class, value);
	}

	static String registration(String callId, int expires) {
		return "{\"callId\":\"" + callId + "\",\"sipUser\":\"2002\",\"contact\":\"sip:2002@127.0.0.8:5060\","
				+ "\"contactWithPath\":\"<sip:2002@127.0.0.8:5060>\",\"networkIp\":\"127.0.0.9\",\"networkPort\":\"5060\","
				+ "\"networkTransport\":\"UDP\",\"expireHeaderInSeconds\":" + expires + ",\"registerTimeInSecondsEpoch\":" + NOW
				+ ",\"expireAtInSecondsEpoch\":" + (NOW + expires) + "}";
	}

	@Test
	void peersRegistrationIsAppliedAndItsExpiresZeroRemovesIt() throws Exception {
		publish("registrationHASync", registration("ha-reg-1", 3600));
		assertTrue(eventually(() -> rows("sip_registrations", "call_id", "ha-reg-1") == 1));
		assertTrue(get("/imsv2/showregistrations").contains("ha-reg-1"));

		publish("registrationHASync", registration("ha-reg-1", 0));
		assertTrue(eventually(() -> rows("sip_registrations", "call_id", "ha-reg-1") == 0));
		assertFalse(get("/imsv2/showregistrations").contains("ha-reg-1"));
	}

	@Test
	void peersSubscriptionIsUpsertedAndDeleted() throws Exception {
		String subscription = "{\"sipUser\":\"2001\",\"subToUser\":\"2002\",\"event\":\"dialog\",\"callId\":\"%s\","
				+ "\"contactWithPath\":\"<sip:2001@127.0.0.8:5060>\",\"fullFrom\":\"<sip:2001@127.0.0.1>;tag=a\","
				+ "\"fullVia\":\"SIP/2.0/UDP 127.0.0.8:5060\",\"fullTo\":\"<sip:2002@127.0.0.1>;tag=b\",\"expireHeaderInSeconds\":%d}";
		publish("subscriptionHASync", String.format(subscription, "ha-sub-1", 600));
		assertTrue(eventually(() -> rows("sip_subscriptions", "call_id", "ha-sub-1") == 1));
		publish("subscriptionHASync", String.format(subscription, "ha-sub-2", 600));
		assertTrue(eventually(() -> rows("sip_subscriptions", "call_id", "ha-sub-2") == 1));
		assertEquals(0, rows("sip_subscriptions", "call_id", "ha-sub-1"), "the pair's older subscription stays");
		// One that can't be stored (a display name longer than its column) leaves the pair's stored one.
		publish("subscriptionHASync", String.format(subscription, "ha-sub-3", 600).replace("<sip:2001@127.0.0.1>;tag=a",
				"A".repeat(300) + " <sip:2001@127.0.0.1>;tag=a"));
		Thread.sleep(2000);
		assertEquals(1, rows("sip_subscriptions", "call_id", "ha-sub-2"), "a failed insert lost the stored subscription");

		publish("subscriptionHASync", String.format(subscription, "ha-sub-2", 0));
		assertTrue(eventually(() -> rows("sip_subscriptions", "call_id", "ha-sub-2") == 0));
	}

	@Test
	void subscribeWithoutExpiresIsPublishedToThePeers() throws Exception {
		BlockingQueue<String> published = subscribe("subscriptionHASync");
		try (SipPeer phone = new SipPeer("127.0.0.2", 15101); SipPeer registrar = new SipPeer("127.0.0.1", REGISTRAR_PORT)) {
			phone.send(sip("SUBSCRIBE sip:2002@127.0.0.1:" + SIP_PORT + " SIP/2.0", via(phone), "From: <sip:2001@127.0.0.1>;tag=hs1",
					"To: <sip:2002@127.0.0.1>", "Call-ID: ha-sub-noexpires", "CSeq: 1 SUBSCRIBE", "Contact: <sip:2001@127.0.0.2:15101>",
					"Event: dialog"));
			Request subscribe = registrar.request(Request.SUBSCRIBE, 5);
			assertNotNull(subscribe, "SUBSCRIBE not relayed");
			registrar.reply(subscribe, 200, "Expires: 3600");
			String message = published.poll(5, TimeUnit.SECONDS);
			assertTrue(message != null && message.contains("ha-sub-noexpires"), message);
		}
	}

	@Test
	void recoveryIsUpsertedByUuidDeletedAndPublishedOnAnswerAndBye() throws Exception {
		String recovery = "{\"uuid\":\"ha-uuid-1\",\"technology\":\"sofia\",\"profile_name\":\"internal\",\"hostname\":\"peer-node\","
				+ "\"servercode\":\"r1\",\"runtime_uuid\":\"rt-1\",\"metadata\":\"%s\",\"id\":99}";
		publish("recoveryAddHASync", String.format(recovery, "first"));
		assertTrue(eventually(() -> rows("recovery", "uuid", "ha-uuid-1") == 1));
		publish("recoveryAddHASync", String.format(recovery, "second"));
		assertTrue(eventually(() -> rows("recovery", "metadata", "second") == 1));
		assertEquals(1, rows("recovery", "uuid", "ha-uuid-1"));

		BlockingQueue<String> added = subscribe("recoveryAddHASync");
		BlockingQueue<String> removed = subscribe("recoveryRemoveHASync");
		api(HttpMethod.POST, "/imsv2/recovery?status=answer&uuid=ha-uuid-1");
		String message = added.poll(5, TimeUnit.SECONDS);
		assertTrue(message != null && message.contains("second") && !message.contains("99"), message);
		assertTrue(get("/imsv2/showrecoveryuuidlist").contains("ha-uuid-1"));
		assertEquals("{}", get("/imsv2/showuuid"));

		api(HttpMethod.POST, "/imsv2/recovery?status=bye&uuid=ha-uuid-1");
		message = removed.poll(5, TimeUnit.SECONDS);
		assertTrue(message != null && message.contains("ha-uuid-1"), message);
		assertEquals("[]", get("/imsv2/showrecoveryuuidlist"));

		publish("recoveryRemoveHASync", "\"ha-uuid-1\"");
		assertTrue(eventually(() -> rows("recovery", "uuid", "ha-uuid-1") == 0));
	}

	@Test
	void peersCallbacksShowHere() throws Exception {
		publish("callbackHASync", "{\"fromUser\":\"2001\",\"toUser\":\"2008\",\"mapType\":\"backward\",\"operation\":\"add\",\"mediaType\":\"video\"}");
		publish("callbackWithTimeAddHASync", "{\"fromUser\":\"2001\",\"toUser\":\"2008\",\"mediaType\":\"video\",\"epoch\":" + NOW * 1000
				+ ",\"scheduledAt\":\"now\",\"status\":\"pending\"}");
		assertTrue(until("/app/v2/getCallback/2008", body -> body.contains("\"fromUser\":\"2001\"")).contains("video"));
		assertTrue(get("/app/v2/backwardcallback").contains("\"2008\":[\"2001\"]"));

		publish("callbackWithTimeRemoveHASync", "{\"fromUser\":\"2001\",\"toUser\":\"2008\",\"epoch\":0}");
		assertEquals("No callbacks found for key: 2008", until("/app/v2/getCallback/2008", body -> body.startsWith("No callbacks")));
	}

	@Test
	void controlMovesToThePeerAndBackOnTheNextRequest() throws Exception {
		publish("controlHASync", "\"peer-node\"");
		assertTrue(until("/imsv2/configuration", body -> body.contains("CONTROLISHERE : \":false")).contains("CONTROL_COUNT : \":0"));

		BlockingQueue<String> control = subscribe("controlHASync");
		try (SipPeer phone = new SipPeer("127.0.0.2", 15101)) {
			phone.send(sip("OPTIONS sip:127.0.0.1:" + SIP_PORT + " SIP/2.0", via(phone), "From: <sip:2001@127.0.0.1>;tag=o1",
					"To: <sip:2001@127.0.0.1>", "Call-ID: ha-control-1", "CSeq: 1 OPTIONS"));
			String message = control.poll(5, TimeUnit.SECONDS);
			assertTrue(message != null && message.contains(Constants.HOSTNAME), message);
		}
		assertTrue(get("/imsv2/configuration").contains("CONTROLISHERE : \":true"));
	}

	@Test
	@Order(Integer.MAX_VALUE)
	void mastersCallbacksAreLoadedAtStartAndSavedToRedisAtShutdown() throws Exception {
		assertTrue(get("/app/v2/backwardcallback").contains("\"2007\":[\"2006\"]"), get("/app/v2/backwardcallback"));
		assertTrue(get("/app/v2/getCallback/2007").contains("\"fromUser\":\"2006\""));

		get("/app/v2/callBack/2001/2009");
		try (SipPeer phone = new SipPeer("127.0.0.2", 15101)) {
			// Only the node holding control saves; the first SIP request gives it control.
			phone.send(sip("OPTIONS sip:127.0.0.1:" + SIP_PORT + " SIP/2.0", via(phone), "From: <sip:2001@127.0.0.1>;tag=o2",
					"To: <sip:2001@127.0.0.1>", "Call-ID: ha-save-1", "CSeq: 1 OPTIONS"));
			phone.response(200, 5);
		}
		// What closing the context publishes first, while the services are still alive.
		context.publishEvent(new ContextClosedEvent(context));
		try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
			assertTrue(jedis.get("callbackMap").contains("2009"), jedis.get("callbackMap"));
			assertTrue(jedis.get("callbackWithTimeMap").contains("2009"), jedis.get("callbackWithTimeMap"));
		}
	}

	@Test
	void nonMasterReplacesItsTablesWithTheMastersCopy() throws Exception {
		jdbc.update("INSERT INTO recovery (uuid, metadata) VALUES (?, ?)", "ha-local-only", "x");
		assertTrue(get("/imsv2/getDbRecovery").contains("ha-local-only"));

		Map<String, String> master = Map.of(
				"/imsv2/getDbRegistration", "[{\"callId\":\"ha-master-reg\",\"sipUser\":\"2002\",\"contact\":\"<sip:2002@127.0.0.8:5060>\","
						+ "\"expires\":" + (NOW + 3600) + ",\"pingExpires\":0,\"networkIp\":\"127.0.0.8\",\"networkPort\":\"5060\"}]",
				"/imsv2/getDbSubscription", "[{\"callId\":\"ha-master-sub\",\"sipUser\":\"2001\",\"subToUser\":\"2002\",\"version\":0}]",
				"/imsv2/getDbRecovery", "[{\"uuid\":\"ha-master-uuid\",\"metadata\":\"m\"}]");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.2", HTTP_PORT), 0);
		master.forEach((path, body) -> server.createContext(path, exchange -> {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		}));
		server.start();
		try {
			for (String type : new String[] { "registrations", "subscriptions", "recovery" }) {
				featureIMSService.fetchAndSaveDataFromMaster("127.0.0.2", type);
			}
		} finally {
			server.stop(0);
		}
		assertEquals(1, rows("sip_registrations", "call_id", "ha-master-reg"));
		assertEquals(1, (int) jdbc.queryForObject("SELECT COUNT(*) FROM sip_registrations", Integer.class));
		assertTrue(get("/imsv2/showregistrations").contains("ha-master-reg"));
		assertEquals(1, (int) jdbc.queryForObject("SELECT COUNT(*) FROM sip_subscriptions", Integer.class));
		assertEquals(1, rows("sip_subscriptions", "call_id", "ha-master-sub"));
		String recoveries = get("/imsv2/getDbRecovery");
		assertTrue(recoveries.contains("ha-master-uuid") && !recoveries.contains("ha-local-only"), recoveries);
	}
}
