package com.welrozo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrozo.helper.Constants;
import com.welrozo.interfaces.sip.header.ToHeader;
import com.welrozo.interfaces.sip.message.Request;
import com.welrozo.interfaces.sip.message.Response;
import com.welrozo.service.SubscribeIMSService;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.beans.factory.annotation.Autowired;

/** SUBSCRIBER-SERVER with the forwarding proxy a peer on 127.0.0.1:15080. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SubscriberServerTest extends ImsTestBase {

	/** The forwarding proxy, listening before the server starts. */
	static SipPeer proxy;

	static {
		coral(Constants.SUBSCRIBER_SERVER);
		String stored = "SUBSCRIBE sip:5004@127.0.0.1:" + SIP_PORT + " SIP/2.0\r\n"
				+ "Via: SIP/2.0/UDP 127.0.0.1:" + FORWARDING_PORT + ";branch=z9hG4bKproxyrestored\r\n"
				+ "Via: SIP/2.0/UDP 127.0.0.5:15409;branch=z9hG4bKsubrestored\r\n"
				+ "From: <sip:5009@127.0.0.1>;tag=rs1\r\nTo: <sip:5004@127.0.0.1>;tag=st1\r\nCall-ID: sub-restored-1\r\n"
				+ "CSeq: 1 SUBSCRIBE\r\nContact: <sip:5009@127.0.0.5:15409>\r\nEvent: dialog\r\nExpires: 3600\r\n"
				+ "Max-Forwards: 69\r\nContent-Length: 0\r\n\r\n";
		rowsBeforeStart("v2_subscription", "from_user, to_user, host_address, host_port, expire, dialog",
				new Object[][] { { "5009", "5004", "127.0.0.1", FORWARDING_PORT, System.currentTimeMillis() + 3600000, stored } });
		try {
			proxy = new SipPeer("127.0.0.1", FORWARDING_PORT);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Autowired
	SubscribeIMSService subscribeIMSService;

	static String subscribe(SipPeer subscriber, String from, String to, String callId, int cseq, String toTag, int expires) {
		return sip("SUBSCRIBE sip:" + to + "@127.0.0.1:" + SIP_PORT + " SIP/2.0", via(subscriber), "From: <sip:" + from + "@127.0.0.1>;tag=f" + callId,
				"To: <sip:" + to + "@127.0.0.1>" + (toTag == null ? "" : ";tag=" + toTag), "Call-ID: " + callId, "CSeq: " + cseq + " SUBSCRIBE",
				"Contact: <sip:" + from + "@" + subscriber.host + ":" + subscriber.port + ">", "Event: dialog", "Expires: " + expires);
	}

	@Test
	@Order(1)
	void storedSubscriptionsComeBackAtStart() throws Exception {
		Request notify = proxy.request(Request.NOTIFY, 5);
		assertNotNull(notify, "the restored subscription sent no NOTIFY through the proxy");
		assertEquals("sip:5009@127.0.0.5:15409", notify.getRequestURI().toString());
		proxy.reply(notify, 200);
		assertTrue(get("/imsv2/subscriptions").contains("\"subscriber\":\"5009\""), get("/imsv2/subscriptions"));
	}

	@Test
	@Order(2)
	void subscribeIsAcceptedNotifiedRefreshedAndEnded() throws Exception {
		try (SipPeer subscriber = new SipPeer("127.0.0.2", 15401)) {
			subscriber.send(subscribe(subscriber, "5001", "5002", "sub-direct-1", 1, null, 600));
			Response accepted = subscriber.response(202, 5);
			assertNotNull(accepted, "no 202");
			assertTrue(accepted.getHeader("Expires").toString().contains("600") && accepted.getHeader("Contact") != null);
			assertTrue(accepted.getHeader("Subscription-State").toString().contains("active"));
			Request notify = subscriber.request(Request.NOTIFY, 5);
			assertNotNull(notify, "no NOTIFY to the subscriber's contact");
			String body = new String(notify.getRawContent(), StandardCharsets.UTF_8);
			assertTrue(body.contains("dialog-info") && body.contains("entity=\"sip:5002@"), body);
			subscriber.reply(notify, 200);

			String toTag = ((ToHeader) accepted.getHeader(ToHeader.NAME)).getTag();
			subscriber.send(subscribe(subscriber, "5001", "5002", "sub-direct-1", 2, toTag, 600));
			assertNotNull(subscriber.response(200, 5), "refresh not answered 200");
			subscriber.send(subscribe(subscriber, "5001", "5002", "sub-direct-1", 3, toTag, 0));
			Response ended = subscriber.response(200, 5);
			assertTrue(ended.getHeader("Subscription-State").toString().contains("terminated"), ended.toString());
			assertTrue(get("/imsv2/subscriptions/5002").contains("\"active\":false"), get("/imsv2/subscriptions/5002"));
		}
	}

	@Test
	@Order(3)
	void subscribeFromTheForwardingProxyIsNotifiedThroughIt() throws Exception {
		proxy.send(sip("SUBSCRIBE sip:5004@127.0.0.1:" + SIP_PORT + " SIP/2.0", via(proxy),
				"Via: SIP/2.0/UDP 127.0.0.6:15406;branch=z9hG4bKbehindproxy", "From: <sip:5006@127.0.0.1>;tag=p1",
				"To: <sip:5004@127.0.0.1>", "Call-ID: sub-proxied-1", "CSeq: 1 SUBSCRIBE", "Contact: <sip:5006@127.0.0.6:15406>",
				"Event: dialog", "Expires: 600"));
		assertNotNull(proxy.response(202, 5));
		Request notify = proxy.request(Request.NOTIFY, 5);
		assertNotNull(notify, "NOTIFY not sent through the proxy");
		assertEquals("sip:5006@127.0.0.6:15406", notify.getRequestURI().toString());
		proxy.reply(notify, 200);
	}

	@Test
	@Order(4)
	void notifyAnswersMarkItDeliveredOrRequestItAgain() throws Exception {
		try (SipPeer subscriber = new SipPeer("127.0.0.3", 15402)) {
			subscriber.send(subscribe(subscriber, "5003", "5005", "sub-answers-1", 1, null, 600));
			Request notify = subscriber.request(Request.NOTIFY, 5);
			assertTrue(get("/imsv2/subscriptions/5005").contains("\"callId\":null"));
			subscriber.reply(notify, 200);
			assertTrue(until("/imsv2/subscriptions/5005", body -> body.contains("\"callId\":\"\"")).contains("\"inWIP\":false"));

			subscriber.send(subscribe(subscriber, "5003", "5005", "sub-answers-2", 1, null, 600));
			notify = subscriber.request(Request.NOTIFY, 5);
			subscriber.reply(notify, 481);
			Request again = subscriber.request(Request.NOTIFY, 5);
			assertNotNull(again, "a 481 did not bring the NOTIFY again");
			assertEquals("sub-answers-2", again.getHeader("Call-ID").toString().substring(9).trim());
			subscriber.reply(again, 200);
		}
		assertTrue(get("/imsv2/subscriptions/9999").contains("\"data\":[]"));
	}

	@Test
	@Order(5)
	void activeSubscriptionsAreSavedAtShutdown() {
		subscribeIMSService.stopScheduledSubscriptionSave();
		assertEquals(1, (int) jdbc.queryForObject("SELECT COUNT(*) FROM v2_subscription WHERE from_user = ? AND to_user = ?",
				Integer.class, "5006", "5004"));
		assertEquals(0, (int) jdbc.queryForObject("SELECT COUNT(*) FROM v2_subscription WHERE from_user = ?", Integer.class, "5001"));
	}
}
