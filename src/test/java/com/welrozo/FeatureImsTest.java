package com.welrozo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrozo.interfaces.sip.address.SipURI;
import com.welrozo.interfaces.sip.header.CSeqHeader;
import com.welrozo.interfaces.sip.header.RecordRouteHeader;
import com.welrozo.interfaces.sip.header.ViaHeader;
import com.welrozo.interfaces.sip.message.Request;
import com.welrozo.interfaces.sip.message.Response;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

/** FEATUREIMS-SERVER: phones' SIP traffic relayed to and from the registrar. */
class FeatureImsTest extends FeatureImsTestBase {

	@Test
	void registerIsRelayedShownPublishedAndRemoved() throws Exception {
		BlockingQueue<String> published = subscribe("registrationHASync");
		try (SipPeer phone = new SipPeer("127.0.0.2", 15101); SipPeer registrar = new SipPeer("127.0.0.1", REGISTRAR_PORT)) {
			Request forwarded = register(phone, registrar, "2001", "fims-reg-1", 1, 3600);
			assertTrue(forwarded.getHeader("Path").toString().contains("127.0.0.1:" + SIP_PORT), forwarded.toString());
			assertTrue(forwarded.getHeader("Route").toString().contains("127.0.0.1:" + REGISTRAR_PORT), forwarded.toString());
			assertEquals(SIP_PORT, ((ViaHeader) forwarded.getHeader(ViaHeader.NAME)).getPort());

			assertTrue(get("/imsv2/showregistrations").contains("fims-reg-1"));
			assertTrue(get("/imsv2/registrationState/2001").contains("\"status\":\"registered\""));
			String message = published.poll(5, TimeUnit.SECONDS);
			assertTrue(message != null && message.contains("fims-reg-1"), "not published: " + message);

			register(phone, registrar, "2001", "fims-reg-1", 2, 0);
			assertTrue(get("/imsv2/registrationState/2001").contains("\"status\":\"unregistered\""));
			assertTrue(!get("/imsv2/showregistrations").contains("fims-reg-1"));
		}
	}

	@Test
	void callIsRelayedAckedAndHungUp() throws Exception {
		try (SipPeer phone = new SipPeer("127.0.0.2", 15101); SipPeer registrar = new SipPeer("127.0.0.1", REGISTRAR_PORT)) {
			Request invite = invite(phone, registrar, "2001", "2002", "fims-call-1");
			assertNotNull(invite, "INVITE not forwarded to the registrar");
			assertEquals(REGISTRAR_PORT, ((SipURI) invite.getRequestURI()).getPort());
			assertTrue(invite.getHeader(RecordRouteHeader.NAME).toString().contains("127.0.0.1:" + SIP_PORT), invite.toString());
			registrar.reply(invite, 180);
			assertNotNull(phone.response(180, 5), "180 not relayed");
			registrar.reply(invite, 200);
			Response ok = phone.response(200, 5);
			assertNotNull(ok, "200 not relayed");
			assertNotNull(registrar.request(Request.ACK, 5), "the server sent no ACK to the registrar");

			phone.send(inDialog(phone, ok, Request.BYE, 2));
			Request bye = registrar.request(Request.BYE, 5);
			assertNotNull(bye, "BYE not relayed");
			registrar.reply(bye, 200);
			Response byeOk = phone.response(200, 5);
			assertNotNull(byeOk, "200 for BYE not relayed");
			assertEquals(Request.BYE, ((CSeqHeader) byeOk.getHeader(CSeqHeader.NAME)).getMethod());
		}
	}

	@Test
	void cancelDuringRingingIsAnsweredAndRelayed() throws Exception {
		try (SipPeer phone = new SipPeer("127.0.0.2", 15101); SipPeer registrar = new SipPeer("127.0.0.1", REGISTRAR_PORT)) {
			String branch = "z9hG4bKcancel" + BRANCH.incrementAndGet();
			String[] dialog = { "From: <sip:2001@127.0.0.1>;tag=cx", "To: <sip:2002@127.0.0.1>", "Call-ID: fims-cancel-1" };
			phone.send(sip("INVITE sip:2002@127.0.0.1:" + SIP_PORT + " SIP/2.0",
					"Via: SIP/2.0/UDP 127.0.0.2:15101;branch=" + branch + ";rport", dialog[0], dialog[1], dialog[2],
					"CSeq: 1 INVITE", "Contact: <sip:2001@127.0.0.2:15101>"));
			Request invite = registrar.request(Request.INVITE, 5);
			registrar.reply(invite, 180);
			assertNotNull(phone.response(180, 5));

			phone.send(sip("CANCEL sip:2002@127.0.0.1:" + SIP_PORT + " SIP/2.0",
					"Via: SIP/2.0/UDP 127.0.0.2:15101;branch=" + branch + ";rport", dialog[0], dialog[1], dialog[2],
					"CSeq: 1 CANCEL"));
			Response ok = phone.response(200, 5);
			assertNotNull(ok, "CANCEL not answered");
			assertEquals(Request.CANCEL, ((CSeqHeader) ok.getHeader(CSeqHeader.NAME)).getMethod());
			Request cancel = registrar.request(Request.CANCEL, 5);
			assertNotNull(cancel, "CANCEL not relayed");
			assertEquals(((ViaHeader) invite.getHeader(ViaHeader.NAME)).getBranch(),
					((ViaHeader) cancel.getHeader(ViaHeader.NAME)).getBranch());
		}
	}

	@Test
	void inviteToEnmExtensionIsRefusedAndNotifiesTheCallersWatchers() throws Exception {
		jdbc.update("DELETE FROM sip_subscriptions");
		jdbc.update("INSERT INTO sip_subscriptions (call_id, sip_user, sub_to_user, contact, full_via, full_to, full_from, event, expires, version) "
				+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", "enm-sub-1", "2009", "2001", "<sip:2009@127.0.0.3:15102>",
				"SIP/2.0/UDP 127.0.0.3:15102;branch=z9hG4bKs1", "<sip:2001@127.0.0.1>;tag=t1", "<sip:2009@127.0.0.1>;tag=f1",
				"dialog", 0, 0);
		try (SipPeer phone = new SipPeer("127.0.0.2", 15101); SipPeer watcher = new SipPeer("127.0.0.3", 15102);
				SipPeer registrar = new SipPeer("127.0.0.1", REGISTRAR_PORT)) {
			invite(phone, registrar, "2001", "2003", "fims-enm-1");
			Response refused = phone.response(480, 5);
			assertNotNull(refused, "no 480");
			assertEquals("ENM Triggered successfully", refused.getReasonPhrase());
			Request notify = watcher.request(Request.NOTIFY, 5);
			assertNotNull(notify, "the watcher got no NOTIFY");
			assertTrue(notify.getHeader("keypressed").toString().contains("2003"), notify.toString());
		}
	}

	@Test
	void subscribeIsRelayedAndTheRegistrarsNotifyReachesThePhone() throws Exception {
		try (SipPeer phone = new SipPeer("127.0.0.2", 15101); SipPeer registrar = new SipPeer("127.0.0.1", REGISTRAR_PORT)) {
			phone.send(sip("SUBSCRIBE sip:2002@127.0.0.1:" + SIP_PORT + " SIP/2.0", via(phone),
					"From: <sip:2001@127.0.0.1>;tag=sub1", "To: <sip:2002@127.0.0.1>", "Call-ID: fims-sub-1",
					"CSeq: 1 SUBSCRIBE", "Contact: <sip:2001@127.0.0.2:15101>", "Event: dialog",
					"Accept: application/dialog-info+xml", "Expires: 600"));
			Request subscribe = registrar.request(Request.SUBSCRIBE, 5);
			assertNotNull(subscribe, "SUBSCRIBE not relayed");
			assertNotNull(subscribe.getHeader("Path"));
			RecordRouteHeader recordRoute = (RecordRouteHeader) subscribe.getHeader(RecordRouteHeader.NAME);
			assertTrue(recordRoute.toString().contains("127.0.0.1:" + SIP_PORT));
			registrar.reply(subscribe, 200);
			assertNotNull(phone.response(200, 5), "200 for SUBSCRIBE not relayed");

			registrar.send(sip("NOTIFY sip:2001@127.0.0.2:15101 SIP/2.0", via(registrar), "Route: " + recordRoute.getAddress(),
					"From: <sip:2002@127.0.0.1>;tag=peer" + REGISTRAR_PORT, "To: <sip:2001@127.0.0.1>;tag=sub1",
					"Call-ID: fims-sub-1", "CSeq: 1 NOTIFY", "Contact: <sip:2002@127.0.0.1:" + REGISTRAR_PORT + ">",
					"Event: dialog", "Subscription-State: active;expires=600"));
			assertNotNull(phone.request(Request.NOTIFY, 5), "NOTIFY did not reach the phone");
		}
	}

	@Test
	void referInfoAndUpdateAreRelayedInTheCall() throws Exception {
		try (SipPeer phone = new SipPeer("127.0.0.2", 15101); SipPeer registrar = new SipPeer("127.0.0.1", REGISTRAR_PORT)) {
			Response ok = call(phone, registrar, "2001", "2002", "fims-indialog-1");
			int cseq = 2;
			for (String method : new String[] { Request.INFO, Request.UPDATE, Request.REFER }) {
				phone.send(inDialog(phone, ok, method, cseq++, "Refer-To: <sip:2005@127.0.0.1>"));
				Request relayed = registrar.request(method, 5);
				assertNotNull(relayed, method + " not relayed");
				registrar.reply(relayed, method.equals(Request.REFER) ? 202 : 200);
				assertNotNull(phone.response(method.equals(Request.REFER) ? 202 : 200, 5), "answer to " + method + " not relayed");
			}
		}
	}

	@Test
	void requestWithNoHopsLeftIsDropped() throws Exception {
		try (SipPeer phone = new SipPeer("127.0.0.2", 15101); SipPeer registrar = new SipPeer("127.0.0.1", REGISTRAR_PORT)) {
			phone.send("INVITE sip:2002@127.0.0.1:" + SIP_PORT + " SIP/2.0\n" + via(phone) + "\nFrom: <sip:2001@127.0.0.1>;tag=mf\n"
					+ "To: <sip:2002@127.0.0.1>\nCall-ID: fims-maxfwd-1\nCSeq: 1 INVITE\nContact: <sip:2001@127.0.0.2:15101>\n"
					+ "Max-Forwards: 1\nContent-Length: 0\n\n");
			assertNull(registrar.request(Request.INVITE, 3), "an INVITE with no hops left was forwarded");
		}
	}

	@Test
	void restViewsAnswerFromTheLoadedRows() throws Exception {
		try (SipPeer phone = new SipPeer("127.0.0.2", 15101); SipPeer registrar = new SipPeer("127.0.0.1", REGISTRAR_PORT)) {
			register(phone, registrar, "2002", "fims-rest-1", 1, 3600);
			String detail = get("/imsv2/getextensiondetail/2002");
			assertTrue(detail.contains("\"status\":\"registered\"") && detail.contains("127.0.0.2:15101"), detail);
			assertEquals("HTTP 404", get("/imsv2/getextensiondetail/2001"));
		}
		assertTrue(get("/imsv2/showprofilename").contains("internal_r1"), get("/imsv2/showprofilename"));
		assertTrue(get("/imsv2/showprofilename/2001").contains("\"User\":\"2001\""));
		assertEquals("VirtualIP for user : 2001 is: 127.0.0.1", get("/imsv2/virtualIp/2001"));
		assertEquals("VirtualIP for user : 2009 is: null", get("/imsv2/virtualIp/2009"));
		assertTrue(MediaType.TEXT_PLAIN.isCompatibleWith(typeForBrowser("/imsv2/virtualIp/{user}", "<b>2009")));
	}
}
