package com.welrozo;

import com.welrozo.interfaces.sip.DialogTerminatedEvent;
import com.welrozo.interfaces.sip.IOExceptionEvent;
import com.welrozo.interfaces.sip.RequestEvent;
import com.welrozo.interfaces.sip.ResponseEvent;
import com.welrozo.interfaces.sip.SipFactory;
import com.welrozo.interfaces.sip.SipListener;
import com.welrozo.interfaces.sip.SipProvider;
import com.welrozo.interfaces.sip.SipStack;
import com.welrozo.interfaces.sip.TimeoutEvent;
import com.welrozo.interfaces.sip.TransactionTerminatedEvent;
import com.welrozo.interfaces.sip.address.SipURI;
import com.welrozo.interfaces.sip.header.CSeqHeader;
import com.welrozo.interfaces.sip.header.CallIdHeader;
import com.welrozo.interfaces.sip.header.HeaderFactory;
import com.welrozo.interfaces.sip.header.ToHeader;
import com.welrozo.interfaces.sip.message.Message;
import com.welrozo.interfaces.sip.message.MessageFactory;
import com.welrozo.interfaces.sip.message.Request;
import com.welrozo.interfaces.sip.message.Response;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A SIP user agent built on the program's own SIP stack, used statelessly: it sends messages
 * written as text and keeps everything it receives for the test to take. The server tells the
 * registrar and other servers (127.0.0.1) from phones by address, so phones use 127.0.0.2 and up.
 */
public class SipPeer implements SipListener, AutoCloseable {

	private static final AtomicInteger STACKS = new AtomicInteger();

	public final String host;
	public final int port;
	private final SipStack stack;
	private final SipProvider provider;
	private final MessageFactory messageFactory;
	private final HeaderFactory headerFactory;
	private final LinkedBlockingQueue<Message> received = new LinkedBlockingQueue<>();
	/** The ACK sent for each INVITE (Call-ID and CSeq), sent again when its 2xx comes again, as phones do. */
	private final Map<String, Request> acks = new ConcurrentHashMap<>();

	public SipPeer(String host, int port) throws Exception {
		this.host = host;
		this.port = port;
		SipFactory factory = SipFactory.getInstance();
		factory.setPathName("com.welrozo");
		Properties properties = new Properties();
		// The factory keeps every stack by name: each peer gets a stack of its own.
		properties.setProperty("javax.sip.STACK_NAME", "peer" + port + "-" + STACKS.incrementAndGet());
		properties.setProperty("javax.sip.AUTOMATIC_DIALOG_SUPPORT", "off");
		stack = factory.createSipStack(properties);
		messageFactory = factory.createMessageFactory();
		headerFactory = factory.createHeaderFactory();
		provider = stack.createSipProvider(stack.createListeningPoint(host, port, "UDP"));
		provider.addSipListener(this);
	}

	/** Sends a request or a response given as text; lines may end in LF alone. */
	public void send(String text) throws Exception {
		String message = text.replace("\r\n", "\n").replace("\n", "\r\n");
		if (message.startsWith("SIP/2.0")) {
			provider.sendResponse(messageFactory.createResponse(message));
		} else {
			Request request = messageFactory.createRequest(message);
			if (request.getMethod().equals(Request.ACK)) {
				acks.put(request.getHeader(CallIdHeader.NAME) + " " + ((CSeqHeader) request.getHeader(CSeqHeader.NAME)).getSeqNumber(), request);
			}
			provider.sendRequest(request);
		}
	}

	/**
	 * Answers a received request with the given status, adding a To tag, a Contact but to REGISTER,
	 * and to SUBSCRIBE its Expires, then the given headers ("Name: value").
	 */
	public Response reply(Request request, int status, String... headers) throws Exception {
		Response response = messageFactory.createResponse(status, request);
		for (String header : headers) {
			String[] nameValue = header.split(":", 2);
			response.setHeader(headerFactory.createHeader(nameValue[0].trim(), nameValue[1].trim()));
		}
		ToHeader to = (ToHeader) response.getHeader(ToHeader.NAME);
		if (to.getTag() == null) {
			to.setTag("peer" + port);
		}
		if (!request.getMethod().equals(Request.REGISTER)) {
			String user = ((SipURI) to.getAddress().getURI()).getUser();
			response.setHeader(headerFactory.createHeader("Contact", "<sip:" + user + "@" + host + ":" + port + ">"));
		}
		if (request.getMethod().equals(Request.SUBSCRIBE) && request.getHeader("Expires") != null) {
			response.setHeader(request.getHeader("Expires"));
		}
		provider.sendResponse(response);
		return response;
	}

	/** The next received request of this method, skipping others; null after the timeout. */
	public Request request(String method, long seconds) throws InterruptedException {
		long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(seconds);
		Message message;
		while ((message = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
			if (message instanceof Request && ((Request) message).getMethod().equals(method)) {
				return (Request) message;
			}
		}
		return null;
	}

	/** The next received response of this status (any status when 0), skipping others; null after the timeout. */
	public Response response(int status, long seconds) throws InterruptedException {
		long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(seconds);
		Message message;
		while ((message = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
			if (message instanceof Response && (status == 0 || ((Response) message).getStatusCode() == status)) {
				return (Response) message;
			}
		}
		return null;
	}

	@Override
	public void processRequest(RequestEvent requestEvent) {
		received.add(requestEvent.getRequest());
	}

	@Override
	public void processResponse(ResponseEvent responseEvent) {
		Response response = responseEvent.getResponse();
		Request ack = acks.get(response.getHeader(CallIdHeader.NAME) + " " + ((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getSeqNumber());
		if (ack != null && response.getStatusCode() / 100 == 2
				&& ((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getMethod().equals(Request.INVITE)) {
			try {
				provider.sendRequest((Request) ack.clone());
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			return;
		}
		received.add(response);
	}

	@Override
	public void processTimeout(TimeoutEvent timeoutEvent) {
	}

	@Override
	public void processIOException(IOExceptionEvent exceptionEvent) {
	}

	@Override
	public void processTransactionTerminated(TransactionTerminatedEvent transactionTerminatedEvent) {
	}

	@Override
	public void processDialogTerminated(DialogTerminatedEvent dialogTerminatedEvent) {
	}

	@Override
	public void close() {
		stack.stop();
	}
}
