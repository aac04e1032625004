package com.welrozo;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.welrozo.interfaces.sip.header.ProxyAuthenticateHeader;
import com.welrozo.interfaces.sip.header.ToHeader;
import com.welrozo.interfaces.sip.header.WWWAuthenticateHeader;
import com.welrozo.interfaces.sip.message.Request;
import com.welrozo.interfaces.sip.message.Response;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

/** The SIP flows of phones with the IMSV2-SERVER registrar: digest REGISTER and authorized INVITE. */
abstract class ImsV2TestBase extends ImsTestBase {

	static String md5(String text) throws Exception {
		byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
		return String.format("%032x", new BigInteger(1, hash));
	}

	/** A Digest header value for the server's realm (its address) and the challenge's nonce. */
	static String digest(String user, String password, String method, String uri, String nonce) throws Exception {
		String response = md5(md5(user + ":127.0.0.1:" + password) + ":" + nonce + ":" + md5(method + ":" + uri));
		return "Digest username=\"" + user + "\",realm=\"127.0.0.1\",nonce=\"" + nonce + "\",uri=\"" + uri + "\",response=\""
				+ response + "\",algorithm=MD5";
	}

	static String registerText(SipPeer phone, String user, String callId, int cseq, int expires, String authorization) {
		return sip("REGISTER sip:127.0.0.1:" + SIP_PORT + " SIP/2.0", via(phone), "From: <sip:" + user + "@127.0.0.1>;tag=r" + cseq,
				"To: <sip:" + user + "@127.0.0.1>", "Call-ID: " + callId, "CSeq: " + cseq + " REGISTER",
				"Contact: <sip:" + user + "@" + phone.host + ":" + phone.port + ">", "Expires: " + expires,
				authorization == null ? "User-Agent: TestPhone" : "Authorization: " + authorization);
	}

	/** A REGISTER answered 401, then sent again with the digest of the password; the final answer. */
	static Response register(SipPeer phone, String user, String callId, int cseq, int expires, String password) throws Exception {
		phone.send(registerText(phone, user, callId, cseq, expires, null));
		Response challenge = phone.response(401, 5);
		assertNotNull(challenge, "no 401 challenge");
		String nonce = ((WWWAuthenticateHeader) challenge.getHeader(WWWAuthenticateHeader.NAME)).getNonce();
		phone.send(registerText(phone, user, callId, cseq + 1, expires,
				digest(user, password, Request.REGISTER, "sip:127.0.0.1:" + SIP_PORT, nonce)));
		return phone.response(0, 5);
	}

	static String inviteText(SipPeer phone, String from, String to, String callId, int cseq, String... headers) {
		String[] lines = { "INVITE sip:" + to + "@127.0.0.1:" + SIP_PORT + " SIP/2.0", via(phone),
				"From: <sip:" + from + "@127.0.0.1>;tag=i" + callId, "To: <sip:" + to + "@127.0.0.1>", "Call-ID: " + callId,
				"CSeq: " + cseq + " INVITE", "Contact: <sip:" + from + "@" + phone.host + ":" + phone.port + ">" };
		return sip(String.join("\n", lines) + (headers.length > 0 ? "\n" + String.join("\n", headers) : ""));
	}

	/**
	 * An INVITE answered 407 and acknowledged, as a phone does; then the same INVITE with the
	 * next CSeq and the digest in Proxy-Authorization.
	 */
	static String authorizedInvite(SipPeer phone, String from, String to, String callId, String password, String... headers)
			throws Exception {
		String first = inviteText(phone, from, to, callId, 1, headers);
		phone.send(first);
		Response challenge = phone.response(407, 5);
		assertNotNull(challenge, "no 407 challenge");
		String branch = first.substring(first.indexOf("branch=") + 7, first.indexOf(";rport"));
		phone.send(sip("ACK sip:" + to + "@127.0.0.1:" + SIP_PORT + " SIP/2.0",
				"Via: SIP/2.0/UDP " + phone.host + ":" + phone.port + ";branch=" + branch + ";rport",
				"From: <sip:" + from + "@127.0.0.1>;tag=i" + callId,
				"To: <sip:" + to + "@127.0.0.1>;tag=" + ((ToHeader) challenge.getHeader("To")).getTag(),
				"Call-ID: " + callId, "CSeq: 1 ACK"));
		String nonce = ((ProxyAuthenticateHeader) challenge.getHeader(ProxyAuthenticateHeader.NAME)).getNonce();
		String[] authorized = Arrays.copyOf(headers, headers.length + 1);
		authorized[headers.length] = "Proxy-Authorization: " + digest(from, password, Request.INVITE, "sip:" + to + "@127.0.0.1:" + SIP_PORT, nonce);
		return inviteText(phone, from, to, callId, 2, authorized);
	}
}
