package com.welrozo;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.welrozo.helper.Constants;
import com.welrozo.interfaces.sip.message.Request;
import com.welrozo.interfaces.sip.message.Response;

import org.junit.jupiter.api.Test;

/** The liveness UPDATE of BACKGROUND_TASK_TIMER_IN_MINUTES (here 1) on the IMSV2-SBC's calls. */
class SbcLivenessTest extends ImsTestBase {

	static {
		coral(Constants.IMSV2_SBC);
		Constants.BACKGROUND_TASK_TIMER_IN_MINUTES = 1;
		rowsBeforeStart("extensions", "extension, extension_type, rlucode, sip_password, name",
				new Object[][] { { "4001", "phone", "R1", "", "Ann" }, { "4002", "phone", "R1", "", "Ben" } });
		rowsBeforeStart("m_control_rluserver", "rlucode, virtualip, ctrlwithcurrentserver", new Object[][] { { "R1", "127.0.0.1", true } });
	}

	/** A call of the phone through the SBC, answered by the registrar and ACKed. */
	static void call(SipPeer phone, SipPeer registrar, String from, String to, String callId) throws Exception {
		phone.send(sip("INVITE sip:" + to + "@127.0.0.1:" + SIP_PORT + " SIP/2.0", via(phone), "From: <sip:" + from + "@127.0.0.1>;tag=c" + callId,
				"To: <sip:" + to + "@127.0.0.1>", "Call-ID: " + callId, "CSeq: 1 INVITE", "Contact: <sip:" + from + "@" + phone.host + ":" + phone.port + ">"));
		Request invite = registrar.request(Request.INVITE, 5);
		assertNotNull(invite, "INVITE not forwarded to the registrar");
		registrar.reply(invite, 200);
		Response ok = phone.response(200, 5);
		assertNotNull(ok, "200 not relayed");
		phone.send(inDialog(phone, ok, Request.ACK, 1));
		assertNotNull(registrar.request(Request.ACK, 5), "ACK not relayed");
	}

	@Test
	void callsWhoseEndsAnswerTheUpdateStayAndOneWithASilentEndIsReleased() throws Exception {
		try (SipPeer a = new SipPeer("127.0.0.2", 15301); SipPeer c = new SipPeer("127.0.0.3", 15302);
				SipPeer registrar = new SipPeer("127.0.0.1", REGISTRAR_PORT)) {
			call(a, registrar, "4001", "4002", "sl-answering");
			call(c, registrar, "4002", "4001", "sl-silent");
			onlyTheCallWithASilentEndIsReleased(a, c, registrar, "sl-silent");
		}
	}
}
