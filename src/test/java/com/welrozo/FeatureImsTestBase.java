package com.welrozo;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.welrozo.helper.Constants;
import com.welrozo.interfaces.sip.message.Request;
import com.welrozo.interfaces.sip.message.Response;

import org.junit.jupiter.api.BeforeEach;

/**
 * FEATUREIMS-SERVER with extensions 2001, 2002 (phones) and 2003 (enm) on RLU r1 (this node),
 * and the SIP flows of a phone through the server to the registrar peer.
 */
abstract class FeatureImsTestBase extends ImsTestBase {

	static {
		coral(Constants.FEATUREIMS_SERVER);
	}

	@BeforeEach
	void rows() {
		extensions(new Object[][] { { "2001", "phone", "r1", "", "Alice" }, { "2002", "phone", "r1", "", "Bob" },
				{ "2003", "enm", "r1", "", "Emergency" } },
				new Object[][] { { "r1", "127.0.0.1", true }, { "r2", "127.0.0.9", false } });
	}

	/** A REGISTER from the phone answered 200 by the registrar; the REGISTER as the registrar got it. */
	Request register(SipPeer phone, SipPeer registrar, String user, String callId, int cseq, int expires) throws Exception {
		phone.send(sip("REGISTER sip:127.0.0.1:" + SIP_PORT + " SIP/2.0", via(phone),
				"From: <sip:" + user + "@127.0.0.1>;tag=r" + user, "To: <sip:" + user + "@127.0.0.1>",
				"Call-ID: " + callId, "CSeq: " + cseq + " REGISTER",
				"Contact: <sip:" + user + "@" + phone.host + ":" + phone.port + ">", "Expires: " + expires));
		Request forwarded = registrar.request(Request.REGISTER, 5);
		assertNotNull(forwarded, "REGISTER not forwarded to the registrar");
		registrar.reply(forwarded, 200);
		assertNotNull(phone.response(200, 5), "the registrar's 200 was not relayed to the phone");
		return forwarded;
	}

	/** An INVITE from the phone as the registrar got it. */
	Request invite(SipPeer phone, SipPeer registrar, String from, String to, String callId) throws Exception {
		phone.send(sip("INVITE sip:" + to + "@127.0.0.1:" + SIP_PORT + " SIP/2.0", via(phone),
				"From: <sip:" + from + "@127.0.0.1>;tag=c" + callId, "To: <sip:" + to + "@127.0.0.1>",
				"Call-ID: " + callId, "CSeq: 1 INVITE", "Contact: <sip:" + from + "@" + phone.host + ":" + phone.port + ">",
				"User-Agent: GoodPhone/1.0"));
		return registrar.request(Request.INVITE, 5);
	}

	/** An answered call; the 200 as the phone got it, after the phone's ACK. */
	Response call(SipPeer phone, SipPeer registrar, String from, String to, String callId) throws Exception {
		Request invite = invite(phone, registrar, from, to, callId);
		assertNotNull(invite, "INVITE not forwarded to the registrar");
		registrar.reply(invite, 180);
		assertNotNull(phone.response(180, 5), "180 not relayed");
		registrar.reply(invite, 200);
		Response ok = phone.response(200, 5);
		assertNotNull(ok, "200 not relayed");
		phone.send(inDialog(phone, ok, Request.ACK, 1));
		return ok;
	}

}
