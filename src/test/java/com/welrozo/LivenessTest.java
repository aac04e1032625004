package com.welrozo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrozo.helper.Constants;
import com.welrozo.interfaces.sip.message.Request;
import com.welrozo.interfaces.sip.message.Response;

import org.junit.jupiter.api.Test;

/**
 * The liveness UPDATE of BACKGROUND_TASK_TIMER_IN_MINUTES (here 1, its smallest value) on the
 * IMSV2-SERVER's live dialogs, with V2STATE-MACHINE off.
 */
class LivenessTest extends ImsV2TestBase {

	static {
		coral(Constants.IMSV2_SERVER, "127.0.0.5");
		Constants.V2STATE_MACHINE = false;
		Constants.BACKGROUND_TASK_TIMER_IN_MINUTES = 1;
		rowsBeforeStart("extensions", "extension, extension_type, rlucode, sip_password, name", new Object[][] {
				{ "6001", "phone", null, "p", "A" }, { "6002", "phone", null, "p", "B" }, { "6003", "phone", null, "p", "C" },
				{ "6004", "phone", null, "p", "D" } });
	}

	/** An answered call from caller to callee, both registered; the 200 as the caller got it. */
	static Response call(SipPeer caller, SipPeer callee, String from, String to, String callId) throws Exception {
		assertEquals(200, register(caller, from, callId + "-reg-a", 1, 3600, "").getStatusCode());
		assertEquals(200, register(callee, to, callId + "-reg-b", 1, 3600, "").getStatusCode());
		caller.send(authorizedInvite(caller, from, to, callId, ""));
		Request invite = callee.request(Request.INVITE, 5);
		callee.reply(invite, 200);
		Response ok = caller.response(200, 5);
		caller.send(inDialog(caller, ok, Request.ACK, 2));
		assertNotNull(callee.request(Request.ACK, 5));
		return ok;
	}

	@Test
	void dialogsThatDoNotAnswerTheUpdateAreReleasedWithByeAndTheOthersStay() throws Exception {
		try (SipPeer a = new SipPeer("127.0.0.2", 15501); SipPeer b = new SipPeer("127.0.0.3", 15502);
				SipPeer c = new SipPeer("127.0.0.4", 15503); SipPeer d = new SipPeer("127.0.0.6", 15504)) {
			call(a, b, "6001", "6002", "live-answering");
			call(c, d, "6003", "6004", "live-silent");

			// Every live dialog gets an UPDATE; all answer but d, the callee of the second call.
			for (SipPeer phone : new SipPeer[] { a, b, c }) {
				Request update = phone.request(Request.UPDATE, 75);
				assertNotNull(update, "a live dialog got no UPDATE");
				phone.reply(update, 200);
			}
			assertNotNull(d.request(Request.UPDATE, 5), "a live dialog got no UPDATE");

			// The silent dialog is released: the other side of its call gets the BYE.
			assertNotNull(c.request(Request.BYE, 40), "the call of a dialog that did not answer was not released");
			assertNull(a.request(Request.BYE, 1), "a dialog that answered was released");
			assertNull(b.request(Request.BYE, 1), "a dialog that answered was released");
			assertTrue(get("/imsv2/showDialogs").contains("live-answering"));
		}
	}
}
