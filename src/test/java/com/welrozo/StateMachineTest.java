package com.welrozo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrozo.interfaces.sip.message.Request;
import com.welrozo.interfaces.sip.message.Response;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/** The call state machine (V2STATE-MACHINE on) of FEATUREIMS-SERVER and its /app/v2 API. */
class StateMachineTest extends FeatureImsTestBase {

	/** The state of the call in /app/v2/channel, or "none". */
	String state(String callId) throws Exception {
		List<Map<String, Object>> dialogs = new ObjectMapper().readValue(get("/app/v2/channel"),
				new TypeReference<List<Map<String, Object>>>() {
				});
		return dialogs.stream().filter(d -> callId.equals(d.get("callId"))).map(d -> (String) d.get("state"))
				.findFirst().orElse("none");
	}

	String stateBecomes(String callId, String expected) throws Exception {
		String state = state(callId);
		for (int i = 0; i < 150 && !state.equals(expected); i++) {
			Thread.sleep(100);
			state = state(callId);
		}
		return state;
	}

	@Test
	void callIsTrackedFromTryingToStaleAndThenRemoved() throws Exception {
		try (SipPeer phone = new SipPeer("127.0.0.2", 15101); SipPeer registrar = new SipPeer("127.0.0.1", REGISTRAR_PORT)) {
			Request invite = invite(phone, registrar, "2001", "2002", "sm-track-1");
			assertEquals("trying", stateBecomes("sm-track-1", "trying"));
			registrar.reply(invite, 180);
			assertNotNull(phone.response(180, 5));
			assertEquals("ringing", stateBecomes("sm-track-1", "ringing"));
			registrar.reply(invite, 200);
			Response ok = phone.response(200, 5);
			phone.send(inDialog(phone, ok, Request.ACK, 1));
			assertEquals("confirmed", stateBecomes("sm-track-1", "confirmed"));

			phone.send(inDialog(phone, ok, Request.BYE, 2));
			registrar.reply(registrar.request(Request.BYE, 5), 200);
			assertEquals("stale", stateBecomes("sm-track-1", "stale"));
			assertEquals("none", stateBecomes("sm-track-1", "none"));
		}
	}

	@Test
	void callbackIsOriginatedWhenTheBusyUserHangsUpAndClearedByTheAnswer() throws Exception {
		try (SipPeer alice = new SipPeer("127.0.0.2", 15101); SipPeer bob = new SipPeer("127.0.0.3", 15102);
				SipPeer registrar = new SipPeer("127.0.0.1", REGISTRAR_PORT)) {
			register(alice, registrar, "2001", "sm-cb-reg-1", 1, 3600);
			register(bob, registrar, "2002", "sm-cb-reg-2", 1, 3600);
			Response busy = call(bob, registrar, "2002", "2004", "sm-cb-busy");

			assertEquals("audio Callback has been scheduled from 2001 -> 2002", get("/app/v2/callBack/2001/2002"));
			assertTrue(get("/app/v2/backwardcallback").contains("\"2002\":[\"2001\"]"), get("/app/v2/backwardcallback"));
			assertTrue(get("/app/v2/getCallback").contains("\"fromUser\":\"2001\""), get("/app/v2/getCallback"));
			assertTrue(get("/app/v2/getCallback/2002").contains("\"toUser\":\"2002\""));
			assertEquals("No callbacks found for key: 2001", get("/app/v2/getCallback/2001"));
			assertTrue(get("/app/v2/relations").contains("\"2004\":[\"2002\"]"), get("/app/v2/relations"));
			assertEquals("{}", get("/app/v2/forwardcallback"));

			bob.send(inDialog(bob, busy, Request.BYE, 2));
			registrar.reply(registrar.request(Request.BYE, 5), 200);
			String originate = "callbackuser=2001}user/2001 2002 XML v2callback";
			for (int i = 0; i < 100 && !fsCommands().contains(originate); i++) {
				Thread.sleep(100);
			}
			assertTrue(fsCommands().contains("bgapi originate {"), fsCommands());
			assertTrue(fsCommands().contains(originate), fsCommands());

			// The callback leg: FreeSWITCH rings the initiator, 2001, through its Path.
			registrar.send(sip("INVITE sip:2001@127.0.0.2:15101 SIP/2.0", via(registrar), "Route: <sip:127.0.0.1:" + SIP_PORT + ";lr>",
					"From: <sip:2002@127.0.0.1>;tag=cbleg", "To: <sip:2001@127.0.0.1>", "Call-ID: sm-cb-leg",
					"CSeq: 1 INVITE", "Contact: <sip:2002@127.0.0.1:" + REGISTRAR_PORT + ">", "X-Call-Type: callback"));
			Request leg = alice.request(Request.INVITE, 5);
			assertNotNull(leg, "the callback leg did not reach 2001");
			alice.reply(leg, 200);
			assertNotNull(registrar.response(200, 5));
			assertEquals("[]", until("/app/v2/getCallback", "[]"::equals));
			assertEquals("{}", get("/app/v2/backwardcallback"));
		}
	}

	@Test
	void referRecordsTheTransferAndSetsItsVariablesOnTheCall() throws Exception {
		try (SipPeer phone = new SipPeer("127.0.0.2", 15101); SipPeer registrar = new SipPeer("127.0.0.1", REGISTRAR_PORT)) {
			Request invite = invite(phone, registrar, "2001", "2002", "sm-refer-1");
			registrar.reply(invite, 180);
			phone.response(180, 5);
			registrar.reply(invite, 200, "X-FSUUID: fs-uuid-1");
			Response ok = phone.response(200, 5);
			phone.send(inDialog(phone, ok, Request.ACK, 1));
			assertEquals("confirmed", stateBecomes("sm-refer-1", "confirmed"));

			phone.send(inDialog(phone, ok, Request.REFER, 2, "Refer-To: <sip:2005@127.0.0.1>"));
			registrar.reply(registrar.request(Request.REFER, 5), 202);
			String command = "uuid_setvar_multi fs-uuid-1 transfertype='BLIND_TRANSFER';transferto='2005';transferby='2001'";
			for (int i = 0; i < 100 && !fsCommands().contains(command); i++) {
				Thread.sleep(100);
			}
			assertTrue(fsCommands().contains(command), fsCommands());
			assertTrue(get("/app/v2/channel").contains("\"transferType\":\"blind_transfer\""), get("/app/v2/channel"));
		}
	}

	@Test
	void releaseDialogMarksTheCallStale() throws Exception {
		try (SipPeer phone = new SipPeer("127.0.0.2", 15101); SipPeer registrar = new SipPeer("127.0.0.1", REGISTRAR_PORT)) {
			call(phone, registrar, "2001", "2002", "sm-release-1");
			assertEquals("confirmed", stateBecomes("sm-release-1", "confirmed"));
			assertEquals("OK", get("/app/v2/releaseDialog/sm-release-1"));
			assertEquals("stale", stateBecomes("sm-release-1", "stale"));
		}
	}

	@Test
	void reloadDatabaseLoadsRowsAddedAfterStart() {
		jdbc.update("DELETE FROM extensions WHERE extension = ?", "2010");
		jdbc.update("INSERT INTO extensions (extension, extension_type, rlucode, name) VALUES (?, ?, ?, ?)", "2010", "phone", "r1", "Late");
		assertTrue(!get("/imsv2/showExtension/2010").contains("Late"));
		api(HttpMethod.POST, "/app/v2/reloadDatabase");
		assertTrue(get("/imsv2/showExtension/2010").contains("Late"), get("/imsv2/showExtension/2010"));
	}
}
