package com.welrozo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrozo.helper.Constants;
import com.welrozo.interfaces.sip.address.SipURI;
import com.welrozo.interfaces.sip.header.CSeqHeader;
import com.welrozo.interfaces.sip.header.RecordRouteHeader;
import com.welrozo.interfaces.sip.header.ToHeader;
import com.welrozo.interfaces.sip.header.ViaHeader;
import com.welrozo.interfaces.sip.message.Request;
import com.welrozo.interfaces.sip.message.Response;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * IMSV2-SBC between phones and the registrar (127.0.0.1:15070). Extension 4001 is homed on this
 * node's RLU (its virtual IP is the registrar's), 4002 on another RLU at 127.0.0.9.
 */
class SbcTest extends ImsTestBase {

	static final int RLU_REGISTRAR_PORT = 15062;

	static {
		coral(Constants.IMSV2_SBC);
		Constants.RLUREGISTRATION_SYNC = true;
		Constants.RLUREGISTRAR_PORT = RLU_REGISTRAR_PORT;
		rowsBeforeStart("extensions", "extension, extension_type, rlucode, sip_password, name",
				new Object[][] { { "4001", "phone", "R1", "", "Ann" }, { "4002", "phone", "R2", "", "Ben" } });
		rowsBeforeStart("m_control_rluserver", "rlucode, virtualip, ctrlwithcurrentserver",
				new Object[][] { { "R1", "127.0.0.1", true }, { "R2", "127.0.0.9", false } });
	}

	static String register(SipPeer phone, String user, String callId) {
		return sip("REGISTER sip:127.0.0.1:" + SIP_PORT + " SIP/2.0", via(phone), "From: <sip:" + user + "@127.0.0.1>;tag=r" + user,
				"To: <sip:" + user + "@127.0.0.1>", "Call-ID: " + callId, "CSeq: 1 REGISTER",
				"Contact: <sip:" + user + "@" + phone.host + ":" + phone.port + ">", "Expires: 3600", "Authorization: Digest username=\"" + user
						+ "\",realm=\"127.0.0.1\",nonce=\"n\",uri=\"sip:127.0.0.1\",response=\"r\"");
	}

	static String invite(SipPeer phone, String from, String to, String callId, String branch) {
		return sip("INVITE sip:" + to + "@127.0.0.1:" + SIP_PORT + " SIP/2.0",
				"Via: SIP/2.0/UDP " + phone.host + ":" + phone.port + ";branch=" + branch + ";rport",
				"From: <sip:" + from + "@127.0.0.1>;tag=c" + callId, "To: <sip:" + to + "@127.0.0.1>", "Call-ID: " + callId,
				"CSeq: 1 INVITE", "Contact: <sip:" + from + "@" + phone.host + ":" + phone.port + ">");
	}

	@Test
	void registerIsForwardedWithPathForkedToTheOtherRluAndAnswered() throws Exception {
		try (SipPeer phone = new SipPeer("127.0.0.2", 15301); SipPeer registrar = new SipPeer("127.0.0.1", REGISTRAR_PORT);
				SipPeer otherRlu = new SipPeer("127.0.0.9", SIP_PORT)) {
			phone.send(register(phone, "4001", "sbc-reg-1"));
			Request forwarded = registrar.request(Request.REGISTER, 5);
			assertNotNull(forwarded, "REGISTER not forwarded to the registrar");
			assertTrue(forwarded.getHeader("Path").toString().contains("127.0.0.1:" + SIP_PORT));
			assertTrue(forwarded.getHeader("Route").toString().contains("127.0.0.1:" + REGISTRAR_PORT));
			assertEquals(SIP_PORT, ((ViaHeader) forwarded.getHeader(ViaHeader.NAME)).getPort());
			Request fork = otherRlu.request(Request.REGISTER, 5);
			assertNotNull(fork, "REGISTER of a user homed here not forked to the other RLU");
			assertNull(fork.getHeader("Authorization"));
			registrar.reply(forwarded, 200);
			assertNotNull(phone.response(200, 5), "the registrar's answer was not relayed");
		}
	}

	@Test
	void registerOfUserHomedOnAnotherRluGoesToTheRluRegistrarPort() throws Exception {
		try (SipPeer phone = new SipPeer("127.0.0.3", 15302); SipPeer rluRegistrar = new SipPeer("127.0.0.1", RLU_REGISTRAR_PORT)) {
			phone.send(register(phone, "4002", "sbc-reg-2"));
			Request forwarded = rluRegistrar.request(Request.REGISTER, 5);
			assertNotNull(forwarded, "REGISTER not sent to RLUREGISTRAR-PORT");
			rluRegistrar.reply(forwarded, 200);
			assertNotNull(phone.response(200, 5));
		}
	}

	@Test
	void callIsRelayedBothWaysWithTheSbcInTheRecordRoute() throws Exception {
		try (SipPeer phone = new SipPeer("127.0.0.2", 15301); SipPeer registrar = new SipPeer("127.0.0.1", REGISTRAR_PORT)) {
			phone.send(invite(phone, "4001", "4002", "sbc-call-1", "z9hG4bKsbc1"));
			assertNotNull(phone.response(100, 5), "no 100 Trying");
			Request invite = registrar.request(Request.INVITE, 5);
			assertNotNull(invite, "INVITE not forwarded to the registrar");
			assertEquals(REGISTRAR_PORT, ((SipURI) invite.getRequestURI()).getPort());
			assertTrue(invite.getHeader(RecordRouteHeader.NAME).toString().contains("127.0.0.1:" + SIP_PORT));
			registrar.reply(invite, 180);
			assertNotNull(phone.response(180, 5));
			registrar.reply(invite, 200);
			Response ok = phone.response(200, 5);
			assertNotNull(ok, "200 not relayed");
			phone.send(inDialog(phone, ok, Request.ACK, 1));
			assertNotNull(registrar.request(Request.ACK, 5), "ACK not relayed");
			phone.send(inDialog(phone, ok, Request.INFO, 2));
			registrar.reply(registrar.request(Request.INFO, 5), 200);
			assertNotNull(phone.response(200, 5), "INFO not relayed");
			phone.send(inDialog(phone, ok, Request.REFER, 3, "Refer-To: <sip:4009@127.0.0.1>"));
			registrar.reply(registrar.request(Request.REFER, 5), 202);
			assertNotNull(phone.response(202, 5), "REFER not relayed");
			// Past the stack's 32 s wait for the ACK of a 2xx, and the dialog's release after it.
			Thread.sleep(42000);
			phone.send(inDialog(phone, ok, Request.BYE, 4));
			Request bye = registrar.request(Request.BYE, 5);
			assertNotNull(bye, "BYE not relayed");
			registrar.reply(bye, 200);
			assertNotNull(phone.response(200, 5));
		}
	}

	@Test
	void cancelIsAnsweredAndForwarded() throws Exception {
		try (SipPeer phone = new SipPeer("127.0.0.2", 15301); SipPeer registrar = new SipPeer("127.0.0.1", REGISTRAR_PORT)) {
			phone.send(invite(phone, "4001", "4002", "sbc-cancel-1", "z9hG4bKsbccancel"));
			Request invite = registrar.request(Request.INVITE, 5);
			registrar.reply(invite, 180);
			assertNotNull(phone.response(180, 5));
			phone.send(sip("CANCEL sip:4002@127.0.0.1:" + SIP_PORT + " SIP/2.0", "Via: SIP/2.0/UDP 127.0.0.2:15301;branch=z9hG4bKsbccancel;rport",
					"From: <sip:4001@127.0.0.1>;tag=csbc-cancel-1", "To: <sip:4002@127.0.0.1>", "Call-ID: sbc-cancel-1", "CSeq: 1 CANCEL"));
			Response ok = phone.response(200, 5);
			assertNotNull(ok);
			assertEquals(Request.CANCEL, ((CSeqHeader) ok.getHeader(CSeqHeader.NAME)).getMethod());
			Request cancel = registrar.request(Request.CANCEL, 5);
			assertNotNull(cancel, "CANCEL not forwarded");
			assertNull(((ToHeader) cancel.getHeader(ToHeader.NAME)).getTag(), "the forwarded CANCEL's To is not the INVITE's");
		}
	}

	@Test
	void inviteFromTheRegistrarReachesThePhoneWithTheSbcOnTopOfTheRecordRoute() throws Exception {
		try (SipPeer phone = new SipPeer("127.0.0.2", 15301); SipPeer registrar = new SipPeer("127.0.0.1", REGISTRAR_PORT)) {
			registrar.send(sip("INVITE sip:4001@127.0.0.2:15301 SIP/2.0", via(registrar), "Route: <sip:127.0.0.1:" + SIP_PORT + ";lr>",
					"Record-Route: <sip:127.0.0.1:" + REGISTRAR_PORT + ";lr>", "From: <sip:4002@127.0.0.1>;tag=fs1",
					"To: <sip:4001@127.0.0.1>", "Call-ID: sbc-inbound-1", "CSeq: 1 INVITE", "Contact: <sip:4002@127.0.0.1:" + REGISTRAR_PORT + ">"));
			Request invite = phone.request(Request.INVITE, 5);
			assertNotNull(invite, "INVITE from the registrar did not reach the phone");
			assertTrue(invite.getHeader(RecordRouteHeader.NAME).toString().contains("127.0.0.1:" + SIP_PORT), invite.toString());
			phone.reply(invite, 486);
		}
	}

	@Test
	void subscribeGoesToTheWatchedUsersVirtualIpAndNotifiesComeBack() throws Exception {
		try (SipPeer phone = new SipPeer("127.0.0.2", 15301); SipPeer registrar = new SipPeer("127.0.0.1", REGISTRAR_PORT);
				SipPeer otherRlu = new SipPeer("127.0.0.9", SIP_PORT)) {
			phone.send(sip("SUBSCRIBE sip:4001@127.0.0.1:" + SIP_PORT + " SIP/2.0", via(phone), "From: <sip:4001@127.0.0.1>;tag=s1",
					"To: <sip:4001@127.0.0.1>", "Call-ID: sbc-sub-1", "CSeq: 1 SUBSCRIBE", "Contact: <sip:4001@127.0.0.2:15301>",
					"Event: message-summary", "Expires: 600"));
			Request subscribe = registrar.request(Request.SUBSCRIBE, 5);
			assertNotNull(subscribe, "SUBSCRIBE for a user homed here not sent to the registrar");
			assertNotNull(subscribe.getHeader("Path"));
			assertTrue(subscribe.getHeader(RecordRouteHeader.NAME).toString().contains("127.0.0.1:" + SIP_PORT));
			registrar.reply(subscribe, 200);
			assertNotNull(phone.response(200, 5));

			phone.send(sip("SUBSCRIBE sip:4002@127.0.0.1:" + SIP_PORT + " SIP/2.0", via(phone), "From: <sip:4001@127.0.0.1>;tag=s2",
					"To: <sip:4002@127.0.0.1>", "Call-ID: sbc-sub-2", "CSeq: 1 SUBSCRIBE", "Contact: <sip:4001@127.0.0.2:15301>",
					"Event: dialog", "Expires: 600"));
			assertNotNull(otherRlu.request(Request.SUBSCRIBE, 5), "SUBSCRIBE for a user on another RLU not sent to its virtual IP");

			// The registrar's NOTIFYs for a watcher homed here go straight to the watcher.
			registrar.send(sip("NOTIFY sip:4001@127.0.0.2:15301 SIP/2.0", via(registrar), "Route: <sip:127.0.0.1:" + SIP_PORT + ";lr>",
					"From: <sip:4001@127.0.0.1>;tag=mwi", "To: <sip:4001@127.0.0.1>", "Call-ID: sbc-mwi-1", "CSeq: 1 NOTIFY",
					"Event: message-summary", "Subscription-State: active"));
			assertNotNull(phone.request(Request.NOTIFY, 5), "message-summary NOTIFY did not reach the phone");
			registrar.send(sip("NOTIFY sip:4001@127.0.0.2:15301 SIP/2.0", via(registrar), "Route: <sip:127.0.0.1:" + SIP_PORT + ";lr>",
					"From: <sip:4002@127.0.0.1>;tag=blf", "To: <sip:4001@127.0.0.1>", "Call-ID: sbc-blf-1", "CSeq: 1 NOTIFY",
					"Event: dialog", "Subscription-State: active"));
			assertNotNull(phone.request(Request.NOTIFY, 5), "dialog NOTIFY did not reach the phone");

			// A message-summary NOTIFY from a phone is answered here and goes no further.
			phone.send(sip("NOTIFY sip:4002@127.0.0.1:" + SIP_PORT + " SIP/2.0", via(phone), "From: <sip:4001@127.0.0.1>;tag=pm",
					"To: <sip:4002@127.0.0.1>", "Call-ID: sbc-mwi-2", "CSeq: 1 NOTIFY", "Event: message-summary", "Subscription-State: active"));
			assertNotNull(phone.response(200, 5));
			assertNull(registrar.request(Request.NOTIFY, 2));
		}
	}

	@Test
	void notifiesInsideAPhonesVoicemailSubscriptionReachThePhoneAndTheirAnswersComeBack() throws Exception {
		try (SipPeer phone = new SipPeer("127.0.0.2", 15302); SipPeer registrar = new SipPeer("127.0.0.1", REGISTRAR_PORT)) {
			phone.send(sip("SUBSCRIBE sip:4001@127.0.0.1:" + SIP_PORT + " SIP/2.0", via(phone), "From: <sip:4001@127.0.0.1>;tag=vm1",
					"To: <sip:4001@127.0.0.1>", "Call-ID: sbc-vm-1", "CSeq: 1 SUBSCRIBE", "Contact: <sip:4001@127.0.0.2:15302>",
					"Event: message-summary", "Expires: 600"));
			Request subscribe = registrar.request(Request.SUBSCRIBE, 5);
			RecordRouteHeader recordRoute = (RecordRouteHeader) subscribe.getHeader(RecordRouteHeader.NAME);
			registrar.reply(subscribe, 200);
			assertNotNull(phone.response(200, 5));
			for (int cseq = 1; cseq <= 2; cseq++) {
				String body = "Messages-Waiting: " + (cseq == 1 ? "no" : "yes");
				String notify = sip("NOTIFY sip:4001@127.0.0.2:15302 SIP/2.0", via(registrar), "Route: " + recordRoute.getAddress(),
						"From: <sip:4001@127.0.0.1>;tag=peer" + REGISTRAR_PORT, "To: <sip:4001@127.0.0.1>;tag=vm1", "Call-ID: sbc-vm-1",
						"CSeq: " + cseq + " NOTIFY", "Contact: <sip:4001@127.0.0.1:" + REGISTRAR_PORT + ">",
						"Event: message-summary", "Subscription-State: active;expires=600");
				registrar.send(notify.replace("Content-Length: 0", "Content-Type: application/simple-message-summary\nContent-Length: "
						+ body.length()) + body);
				Request relayed = phone.request(Request.NOTIFY, 5);
				assertNotNull(relayed, "NOTIFY in the subscription did not reach the phone");
				assertEquals(body, new String(relayed.getRawContent(), StandardCharsets.UTF_8));
				phone.reply(relayed, 200);
				assertEquals(Request.NOTIFY, ((CSeqHeader) registrar.response(200, 5).getHeader(CSeqHeader.NAME)).getMethod());
			}
		}
	}
}
