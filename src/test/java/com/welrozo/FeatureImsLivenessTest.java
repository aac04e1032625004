package com.welrozo;

import com.welrozo.helper.Constants;

import org.junit.jupiter.api.Test;

/** The liveness UPDATE of BACKGROUND_TASK_TIMER_IN_MINUTES (here 1) on FEATUREIMS-SERVER's calls. */
class FeatureImsLivenessTest extends FeatureImsTestBase {

	static {
		Constants.BACKGROUND_TASK_TIMER_IN_MINUTES = 1;
	}

	@Test
	void callsWhoseEndsAnswerTheUpdateStayAndOneWithASilentEndIsReleased() throws Exception {
		try (SipPeer a = new SipPeer("127.0.0.2", 15101); SipPeer c = new SipPeer("127.0.0.3", 15102);
				SipPeer registrar = new SipPeer("127.0.0.1", REGISTRAR_PORT)) {
			call(a, registrar, "2001", "2002", "fl-answering");
			call(c, registrar, "2002", "2001", "fl-silent");
			onlyTheCallWithASilentEndIsReleased(a, c, registrar, "fl-silent");
		}
	}
}
