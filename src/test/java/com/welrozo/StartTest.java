package com.welrozo;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.welrozo.helper.Constants;

import org.junit.jupiter.api.Test;

class StartTest extends ImsTestBase {

	static {
		coral(Constants.FEATUREIMS_SERVER);
	}

	@Test
	void startsAndAnswersOptions() throws Exception {
		try (SipPeer phone = new SipPeer("127.0.0.1", 15100)) {
			phone.send("OPTIONS sip:127.0.0.1:" + SIP_PORT + " SIP/2.0\n"
					+ "Via: SIP/2.0/UDP 127.0.0.1:15100;branch=z9hG4bKstart1\n"
					+ "From: <sip:1001@127.0.0.1:15100>;tag=s1\n"
					+ "To: <sip:1001@127.0.0.1:" + SIP_PORT + ">\n"
					+ "Call-ID: start-options-1\n"
					+ "CSeq: 1 OPTIONS\n"
					+ "Max-Forwards: 70\n"
					+ "Content-Length: 0\n\n");
			assertNotNull(phone.response(200, 5), "OPTIONS got no 200 OK");
		}
	}
}
