/*
 * Relays SIP traffic as a back-to-back proxy between access-side endpoints and a registrar. Each
 * incoming request or response is queued to a thread pool. Its source ip:port is checked against
 * the registrar on either of its two ports, and it then goes to a per-method handler. Request
 * handlers clone the message, rewrite Route, Record-Route, Path and Via around this node's listen
 * address, and send the copy through a new client transaction whose application data is the
 * original server transaction. Response handlers read that link back, pop the top Via and answer
 * on the server transaction, or send statelessly when no link exists. INVITE handling also
 * cross-links the two dialogs through their application data, and ACK, CANCEL and BYE follow those
 * links later.
 */
package com.welrozo.ims;

import com.welrozo.condition.EnableIMSV2_SBC;
import com.welrozo.helper.Constants;
import com.welrozo.interfaces.sip.ClientTransaction;
import com.welrozo.interfaces.sip.Dialog;
import com.welrozo.interfaces.sip.RequestEvent;
import com.welrozo.interfaces.sip.ResponseEvent;
import com.welrozo.interfaces.sip.ServerTransaction;
import com.welrozo.interfaces.sip.SipProvider;
import com.welrozo.interfaces.sip.address.Address;
import com.welrozo.interfaces.sip.address.SipURI;
import com.welrozo.interfaces.sip.header.CSeqHeader;
import com.welrozo.interfaces.sip.header.CallIdHeader;
import com.welrozo.interfaces.sip.header.ContactHeader;
import com.welrozo.interfaces.sip.header.ContentLengthHeader;
import com.welrozo.interfaces.sip.header.EventHeader;
import com.welrozo.interfaces.sip.header.ExpiresHeader;
import com.welrozo.interfaces.sip.header.ExtensionHeader;
import com.welrozo.interfaces.sip.header.FromHeader;
import com.welrozo.interfaces.sip.header.RecordRouteHeader;
import com.welrozo.interfaces.sip.header.RouteHeader;
import com.welrozo.interfaces.sip.header.SubscriptionStateHeader;
import com.welrozo.interfaces.sip.header.ToHeader;
import com.welrozo.interfaces.sip.header.UserAgentHeader;
import com.welrozo.interfaces.sip.header.ViaHeader;
import com.welrozo.interfaces.sip.message.Request;
import com.welrozo.interfaces.sip.message.Response;
import com.welrozo.javax.sip.RequestEventExt;
import com.welrozo.javax.sip.ResponseEventExt;
import com.welrozo.javax.sip.SipStackImpl;
import com.welrozo.javax.sip.Utils;
import com.welrozo.javax.sip.header.AlertInfo;
import com.welrozo.javax.sip.header.HeaderFactoryImpl;
import com.welrozo.javax.sip.header.ims.PathHeader;
import com.welrozo.javax.sip.message.SIPRequest;
import com.welrozo.javax.sip.message.SIPResponse;
import com.welrozo.javax.sip.stack.SIPClientTransaction;
import com.welrozo.javax.sip.stack.SIPDialog;
import com.welrozo.javax.sip.stack.SIPServerTransaction;
import com.welrozo.javax.sip.stack.SIPTransaction;
import com.welrozo.service.BackgroundTaskService;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.PreDestroy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * Registered as a Spring bean only when the EnableIMSV2_SBC condition matches, so none of this
 * forwarding runs otherwise.
 */
@Service
@Conditional(EnableIMSV2_SBC.class)
public class SbcIMS {

	@Autowired
	HelperIMS helperIMS;

	/**
	 * Optional, so the bean starts even with no BackgroundTaskService bean; only the UPDATE answer
	 * path in handleSbcIMSResponse reads it, and it checks isPresent first.
	 */
	@Autowired
	Optional<BackgroundTaskService> backgroundTaskService;

	private static final Logger logger = LogManager.getLogger(SbcIMS.class);
	/**
	 * Used as the transport in every Via this node adds and in the transport parameter of the
	 * Routes built for REGISTER forwarding.
	 */
	private static String transport = "udp";
	private static String SIPREGISTRAR_IP_WITH_PORT = Constants.SIPREGISTRAR_IP + ":" + Constants.SIPREGISTRAR_PORT;
	/**
	 * Same registrar IP with the RLU port; traffic from either of these two strings counts as
	 * coming from the registrar side.
	 */
	private static String RLUREGISTRAR_IP_WITH_PORT = Constants.SIPREGISTRAR_IP + ":" + Constants.RLUREGISTRAR_PORT;
	/**
	 * Unbounded queue. ThreadPoolExecutor only starts threads beyond the core size when its queue
	 * is full, so in practice the pool stays at Constants.CORE_POOL_SIZE threads and extra work
	 * waits here.
	 */
	BlockingQueue<Runnable> sbcIMSQueue = null;
	ThreadPoolExecutor sbcIMSExecutor = null;

	/**
	 * Null until setRluVirtualIPList is called; while it is null or empty, REGISTER forking in
	 * handleRegisterRequest is skipped.
	 */
	private CopyOnWriteArrayList<String> rluVirtualIPList = null;
	/**
	 * Held only inside getUnrecognizedHeaderValue.
	 */
	private Lock headerValueLock = new ReentrantLock();
	/**
	 * Shared by both handleUserAgentRequest and handleUserAgentResponse, so request and response
	 * User-Agent updates from all pool threads take turns.
	 */
	private Lock userAgentLock = new ReentrantLock();

	/**
	 * Builds the pool before Spring injects helperIMS, so no handler may run before injection is
	 * complete; tasks only arrive through SbcIMSRequest and SbcIMSResponse.
	 */
	public SbcIMS() {
		sbcIMSQueue = new LinkedBlockingQueue<Runnable>();
		// CallerRunsPolicy only applies when a task is rejected. With the unbounded queue, that
		// means after shutdown, and then the policy drops the task without running it.
		sbcIMSExecutor = new ThreadPoolExecutor(Constants.CORE_POOL_SIZE, Constants.MAX_POOL_SIZE,
				Constants.KEEP_ALIVE_TIME, Constants.THREAD_TIME_UNIT, sbcIMSQueue, Executors.defaultThreadFactory(),
				new ThreadPoolExecutor.CallerRunsPolicy());
	}

	// The pool stops with the bean, so its threads do not outlive the application context.
	@PreDestroy
	public void shutdownExecutor() {
		sbcIMSExecutor.shutdown();
	}

	/**
	 * Takes a defensive copy into a copy-on-write list. A null argument makes the
	 * CopyOnWriteArrayList constructor throw NullPointerException, which is only logged, and the
	 * previous list stays in place.
	 */
	public void setRluVirtualIPList(ArrayList<String> rluVirtualIPList) {
		try {
			this.rluVirtualIPList = new CopyOnWriteArrayList<String>(rluVirtualIPList);
		} catch (Exception e) {
			logger.info("Error in loading setRluVirtualIPList {}", e.getLocalizedMessage());
		}
	}

	/**
	 * Returns at once. The Future from submit is discarded, so the handler must log its own
	 * failures, which handleSbcIMSRequest does; this catch only sees failures of submit itself.
	 */
	public void SbcIMSRequest(RequestEvent requestEvent) {
		try {
			sbcIMSExecutor.submit(() -> {
				handleSbcIMSRequest(requestEvent);
			});
		} catch (Exception e) {
			logger.error("Error while handling SbcIMSRequest {}", e.getMessage(), e);
		}
	}

	/**
	 * Same hand-off for responses. A request and the responses of the same call can run on
	 * different pool threads in any order, so handlers rely on state kept in the transactions and
	 * dialogs rather than on arrival order.
	 */
	public void SbcIMSResponse(ResponseEvent responseEvent) {
		try {
			sbcIMSExecutor.submit(() -> {
				handleSbcIMSResponse(responseEvent);
			});
		} catch (Exception e) {
			logger.error("Error while handling SbcIMSResponse {}", e.getMessage(), e);
		}
	}

	/**
	 * Entry point on a pool thread. It stamps User-Agent, decides the side, and dispatches by
	 * method; every exception from a handler is caught and logged here, so one bad message never
	 * stops the pool.
	 */
	public void handleSbcIMSRequest(RequestEvent requestEvent) {

		boolean fromRegistrar = false;

		Request request = requestEvent.getRequest();
		String remoteIpPort = ((RequestEventExt) requestEvent).getRemoteIpAddress() + ":"
				+ ((RequestEventExt) requestEvent).getRemotePort();

		logger.info("handleSbcIMSRequest Received: {} fromIP:port : {}  Request:\r\n{}", request.getMethod(),
				remoteIpPort, request);

		// Stamps the received request itself and gets the same object back, so every clone the
		// handlers make already carries Constants.USER_AGENT.
		request = handleUserAgentRequest(request, request.getMethod());

		// Only an exact text match with the registrar's SIP port or RLU port sets fromRegistrar;
		// any other source, including the registrar IP on a third port, is treated as access side.
		if (remoteIpPort.equals(SIPREGISTRAR_IP_WITH_PORT) || remoteIpPort.equals(RLUREGISTRAR_IP_WITH_PORT)) {
			fromRegistrar = true;
		}

		try {
			switch (request.getMethod()) {
			case Request.REGISTER:
				handleRegisterRequest(requestEvent);
				break;

			case Request.INVITE:
				handleInviteRequest(requestEvent, fromRegistrar);
				break;

			case Request.ACK:
				handleAckRequest(requestEvent, fromRegistrar);
				break;

			case Request.BYE:
				handleByeRequest(requestEvent, fromRegistrar);
				break;

			case Request.CANCEL:
				handleCancelRequest(requestEvent, fromRegistrar);
				break;

			case Request.SUBSCRIBE:
				handleSubscribeRequest(requestEvent, fromRegistrar);
				break;

			case Request.NOTIFY:
				handleNotifyRequest(requestEvent, fromRegistrar);
				break;

			case Request.REFER:
				handleReferRequest(requestEvent, fromRegistrar);
				break;

			case Request.INFO:
				handleInfoRequest(requestEvent, fromRegistrar);
				break;

			case Request.OPTIONS:
				handleOptionRequest(requestEvent, fromRegistrar);
				break;

			// MESSAGE, UPDATE and PRACK requests are accepted and dropped: no answer is sent and
			// nothing is forwarded.
			case Request.MESSAGE:
				break;

			case Request.UPDATE:
				break;

			case Request.PRACK:
				break;

			// Any other method is only logged; the sender gets no answer.
			default:
				logger.error("Unhandled handleSbcIMSRequest {}", request.getMethod());
				break;
			}
		} catch (Exception e) {
			logger.error("Exception in handleSbcIMSRequest Error:{}", e.getMessage(), e);
		}
	}

	/**
	 * Leaves the message unchanged when Constants.USER_AGENT is empty. Otherwise setHeader
	 * replaces any User-Agent the request already had with a single product token. Errors are
	 * logged and swallowed, so the caller goes on with the request as it was.
	 */
	private void setUserAgentHeaderRequest(Request request, String callingMethod) {
		try {
			UserAgentHeader userAgentHeader = null;
			if (!Constants.USER_AGENT.isEmpty()) {
				List<String> productList = new ArrayList<>();
				productList.add(Constants.USER_AGENT);
				userAgentHeader = helperIMS.getHeaderFactory().createUserAgentHeader(productList);
				request.setHeader(userAgentHeader);
			}
		} catch (Exception e) {
			logger.error("from {} Error in setUserAgentHeaderRequest Method: {} Error: {}", callingMethod,
					request.getMethod(), e.getMessage());
		}
	}

	/**
	 * Waits at most 2 seconds for userAgentLock. On timeout the request goes on without the header
	 * update. An interruption during the wait is caught as an ordinary Exception. The request
	 * object comes back in every case. The finally block unlocks only when the lock was really
	 * taken, so a timed-out call never unlocks a lock held by another thread.
	 */
	private Request handleUserAgentRequest(Request request, String callingMethod) {
		boolean lockAcquired = false;
		try {
			if (userAgentLock.tryLock(2, TimeUnit.SECONDS)) {
				lockAcquired = true;
				logger.debug("from {} Acquired userAgentLock lock in handleUserAgentRequest", callingMethod);

				setUserAgentHeaderRequest(request, callingMethod);
			} else {
				logger.warn(
						"from {} Failed to acquire userAgentLock lock within 2 seconds in handleUserAgentRequest Method",
						callingMethod);
			}
		} catch (Exception e) {
			logger.error("from {} Error in handleUserAgentRequest Method: {}", callingMethod, e.getMessage(), e);
			return request;
		} finally {
			if (lockAcquired) {
				userAgentLock.unlock();
				logger.debug("from {} Released userAgentLock lock in setUserAgentHeaderRequest Method", callingMethod);
			}
		}
		return request;
	}

	/**
	 * Answers OPTIONS locally with 200 and never forwards it. When the stack delivered no server
	 * transaction, one is created first so the answer goes out statefully.
	 */
	private void handleOptionRequest(RequestEvent requestEvent, boolean fromRegistrar) {
		try {
			Request request = requestEvent.getRequest();
			CallIdHeader callIDHeader = (CallIdHeader) request.getHeader(CallIdHeader.NAME);
			String callID = callIDHeader.getCallId();
			ServerTransaction serverTransaction = requestEvent.getServerTransaction();
			if (serverTransaction == null) {
				logger.info("handleOptionRequest get serverTransaction null for callid: {}", callID);
				serverTransaction = helperIMS.getSipProvider().getNewServerTransaction(request);
			}
			Response response = helperIMS.getMessageFactory().createResponse(Response.OK, request);
			response = handleUserAgentResponse(response, request.getMethod());
			serverTransaction.sendResponse(response);
			logger.info("handleOptionRequest callID: {} Send response \r\n{}", callID, response);

		} catch (Exception e) {
			logger.error("handleOptionRequest Error while forwarding Request{}", e.getMessage(), e);
		}
	}

	/**
	 * Forwards INFO. Handling differs when the INFO comes back through the ttag Route that
	 * handleInviteResponse set up.
	 */
	private void handleInfoRequest(RequestEvent requestEvent, boolean fromRegistrar) {

		try {

			Request request = requestEvent.getRequest();
			CallIdHeader callIDHeader = (CallIdHeader) request.getHeader(CallIdHeader.NAME);
			String callID = callIDHeader.getCallId();
			ServerTransaction serverTransaction = requestEvent.getServerTransaction();
			if (serverTransaction == null) {
				logger.info("handleInfoRequest get serverTransaction null for callid: {}", callID);
				serverTransaction = helperIMS.getSipProvider().getNewServerTransaction(request);
			}

			Request forwardInfo = null;

			forwardInfo = (Request) request.clone();

			// Reads the top Route; an INFO without a Route header throws here, the catch only
			// logs, and nothing is answered or forwarded.
			RouteHeader routeHeader = (RouteHeader) forwardInfo.getHeader(RouteHeader.NAME);
			SipURI routeURI = (SipURI) routeHeader.getAddress().getURI();
			// A top Route naming this node with a ttag parameter marks an in-dialog request routed
			// by the Record-Route that handleInviteResponse tagged. This node answers it with 200
			// itself, puts the saved tag back into To, and drops the sender's Via. The forwarded
			// copy then carries only this node's Via, so handleInfoResponse finds no Via left
			// after popping and does not relay a second answer.
			if (routeURI.getHost().equalsIgnoreCase(Constants.LISTEN_IP_ADDRESS)
					&& routeURI.getParameter("ttag") != null) {
				Response response = helperIMS.getMessageFactory().createResponse(Response.OK, request);
				serverTransaction.sendResponse(response);
				ToHeader toHeader = (ToHeader) forwardInfo.getHeader(ToHeader.NAME);
				toHeader.setTag(routeURI.getParameter("ttag"));
				forwardInfo.removeFirst(ViaHeader.NAME);
			}

			// Removes this node's own Route entry before forwarding, so the copy is routed by
			// whatever Route or Request-URI follows.
			forwardInfo.removeFirst(RouteHeader.NAME);

			ViaHeader viaHeader = helperIMS.getHeaderFactory().createViaHeader(Constants.LISTEN_IP_ADDRESS,
					Constants.LISTEN_UDP_PORT, transport, null);

			// Puts this node's Via on top so the answer comes back here; handleInfoResponse pops
			// exactly this one.
			forwardInfo.addFirst(viaHeader);

			ClientTransaction ct = helperIMS.getSipProvider().getNewClientTransaction(forwardInfo);
			// Links the new client transaction to the server transaction, which is how
			// handleInfoResponse finds where to relay the answer.
			ct.setApplicationData(serverTransaction);

			ct.sendRequest();

			logger.info("handleInfoRequest callID: {} Send request {} Send \r\n{}", callID, forwardInfo.getMethod(),
					forwardInfo);

		} catch (Exception ex) {
			logger.error("Error in handleInfoRequest Method: {} : callID: {} Error: {}",
					requestEvent.getRequest().getMethod(), requestEvent.getRequest().getHeader(CallIdHeader.NAME),
					ex.getLocalizedMessage(), ex);
		}
	}

	/**
	 * Forwards REGISTER to the registrar at SIPREGISTRAR_IP. It adds Route, Via and Path headers
	 * for this node, and it may fork copies to the RLU nodes. Nothing happens unless both the
	 * registrar IP and a positive port are configured.
	 */
	private void handleRegisterRequest(RequestEvent requestEvent) {
		try {
			// The cast is needed because createPathHeader is only available on HeaderFactoryImpl.
			HeaderFactoryImpl headerFactoryImpl = (HeaderFactoryImpl) helperIMS.getHeaderFactory();
			if (StringUtils.hasLength(Constants.SIPREGISTRAR_IP) && Constants.SIPREGISTRAR_PORT > 0) {
				Request request = requestEvent.getRequest();
				CallIdHeader callIDHeader = (CallIdHeader) request.getHeader(CallIdHeader.NAME);
				String callID = callIDHeader.getCallId();
				ServerTransaction serverTransaction = requestEvent.getServerTransaction();
				FromHeader fromHeader = (FromHeader) request.getHeader(FromHeader.NAME);
				String fromUser = ((SipURI) fromHeader.getAddress().getURI()).getUser();
				ToHeader toHeader = (ToHeader) request.getHeader(ToHeader.NAME);
				String toUser = ((SipURI) toHeader.getAddress().getURI()).getUser();
				ContactHeader contactHeader = (ContactHeader) request.getHeader(ContactHeader.NAME);
				String contactUser = ((SipURI) contactHeader.getAddress().getURI()).getUser();

				// Picks the registrar port. With RLUREGISTRATION_SYNC true and
				// getVirtualIP(toUser) returning an address other than SIPREGISTRAR_IP, the RLU
				// port is used; otherwise the SIP port. The host stays SIPREGISTRAR_IP either way.
				int port = Constants.SIPREGISTRAR_PORT;
				if (Boolean.TRUE.equals(Constants.RLUREGISTRATION_SYNC)
						&& !(helperIMS.getVirtualIP(toUser).equals(Constants.SIPREGISTRAR_IP))) {
					port = Constants.RLUREGISTRAR_PORT;
				}

				// A Contact without a user part gets the From user
				if (contactUser == null) {
					// Edits the received request's own Contact, before the clone below and before
					// any fork, so the registrar copy and all forked copies carry the From user in
					// Contact.
					Address contactAddress = contactHeader.getAddress();
					SipURI contactSipURI = (SipURI) contactAddress.getURI();
					contactSipURI.setUser(fromUser);
					contactAddress.setURI(contactSipURI);
					contactHeader.setAddress(contactAddress);
					request.setHeader(contactHeader);
				}

				// Only the registrar copy uses this server transaction; forkRegisterRequest reads
				// the event's transaction again and does not see one created here.
				if (serverTransaction == null) {
					logger.info("handleRegisterRequest get serverTransaction null for callid: {}", callID);
					serverTransaction = helperIMS.getSipProvider().getNewServerTransaction(request);
				}

				Request forwardRequest = (Request) request.clone();

				SipURI requestURI = helperIMS.getAddressFactory()
						.createSipURI(((SipURI) toHeader.getAddress().getURI()).getUser(), Constants.SIPREGISTRAR_IP);
				requestURI.setPort(port);
				forwardRequest.setRequestURI(requestURI);

				// A loose-routing Route (lr) to the registrar makes it the next hop while the
				// Request-URI built above stays as it is; it carries the From user and the
				// transport.
				SipURI forwardURI = helperIMS.getAddressFactory()
						.createSipURI(((SipURI) fromHeader.getAddress().getURI()).getUser(), Constants.SIPREGISTRAR_IP);
				forwardURI.setPort(port);
				forwardURI.setTransportParam(transport);
				forwardURI.setLrParam();
				Address address = helperIMS.getAddressFactory().createAddress(forwardURI);
				RouteHeader routeHeader = helperIMS.getHeaderFactory().createRouteHeader(address);
				forwardRequest.addFirst(routeHeader);

				ViaHeader viaHeader = helperIMS.getHeaderFactory().createViaHeader(Constants.LISTEN_IP_ADDRESS,
						Constants.LISTEN_UDP_PORT, transport, null);

				forwardRequest.addFirst(viaHeader);

				// Path with this node's listen address and lr, with no user part. A registrar that
				// honours Path then sends requests for this contact back through this node.
				SipURI pathURI = helperIMS.getAddressFactory().createSipURI(null, Constants.LISTEN_IP_ADDRESS);
				pathURI.setPort(Constants.LISTEN_UDP_PORT);
				pathURI.setLrParam();
				Address pathAddress = helperIMS.getAddressFactory().createAddress(pathURI);
				PathHeader newPathHeader = headerFactoryImpl.createPathHeader(pathAddress);
				forwardRequest.addFirst(newPathHeader);

				// The server transaction stored here is what handleRegisterResponse uses to relay
				// the registrar's answer.
				ClientTransaction ct = helperIMS.getSipProvider().getNewClientTransaction(forwardRequest);
				ct.setApplicationData(serverTransaction);
				ct.sendRequest();
				logger.info("handleRegisterRequest for User : {} Sent to {}:{} ForwardRequest: \r\n{}",
						((SipURI) fromHeader.getAddress().getURI()).getUser(), Constants.SIPREGISTRAR_IP, port,
						forwardRequest);

				// Forks only when sync is on, the RLU list is non-empty, and the user maps to the
				// main registrar IP. Each list entry that is non-null and not SIPREGISTRAR_IP gets
				// one copy. For a list of A, SIPREGISTRAR_IP and B, forks go to A and B. An answer
				// whose source is an RLU address fails the registrar check, so
				// handleRegisterResponse drops it and only the registrar's answer reaches the
				// endpoint.
				if (Boolean.TRUE.equals(Constants.RLUREGISTRATION_SYNC) && rluVirtualIPList != null
						&& !rluVirtualIPList.isEmpty()
						&& helperIMS.getVirtualIP(toUser).equals(Constants.SIPREGISTRAR_IP)) {
					for (String rluVirtualIP : rluVirtualIPList) {
						if (rluVirtualIP != null && !rluVirtualIP.equals(Constants.SIPREGISTRAR_IP)) {
							logger.info(
									"handleRegisterRequest initiate ForkRequest for toUser : {} Sent to {} ForwardRequest: \r\n{}",
									((SipURI) toHeader.getAddress().getURI()).getUser(), rluVirtualIP, request);
							forkRegisterRequest(requestEvent, rluVirtualIP);
						}
					}
				}

			} else {
				logger.error("Discard handleRegisterRequest for Not founding SIPREGISTRAR_IP and SIPREGISTRAR_PORT");
			}
		} catch (Exception e) {
			logger.error("handleRegisterRequest Error while forwarding Request{}", e.getMessage(), e);
		}
	}

	/**
	 * Builds one REGISTER copy for an RLU node. It is addressed to rluIP on LISTEN_UDP_PORT rather
	 * than a registrar port, and it repeats the config check of handleRegisterRequest.
	 */
	private void forkRegisterRequest(RequestEvent requestEvent, String rluIP) {
		try {
			HeaderFactoryImpl headerFactoryImpl = (HeaderFactoryImpl) helperIMS.getHeaderFactory();
			if (StringUtils.hasLength(Constants.SIPREGISTRAR_IP) && Constants.SIPREGISTRAR_PORT > 0) {
				Request request = requestEvent.getRequest();
				// May be null even when handleRegisterRequest created a server transaction,
				// because that one was never stored on the event.
				ServerTransaction serverTransaction = requestEvent.getServerTransaction();
				FromHeader fromHeader = (FromHeader) request.getHeader(FromHeader.NAME);
				ToHeader toHeader = (ToHeader) request.getHeader(ToHeader.NAME);

				Request forwardRequest = (Request) request.clone();

				// Only the fork loses its first Authorization header; the copy to the main
				// registrar keeps it.
				forwardRequest.removeFirst("Authorization");

				SipURI requestURI = helperIMS.getAddressFactory()
						.createSipURI(((SipURI) toHeader.getAddress().getURI()).getUser(), rluIP);
				// The RLU node is reached on this node's own listen port, for both the Request-URI
				// and the Route below.
				requestURI.setPort(Constants.LISTEN_UDP_PORT);
				forwardRequest.setRequestURI(requestURI);

				SipURI forwardURI = helperIMS.getAddressFactory()
						.createSipURI(((SipURI) fromHeader.getAddress().getURI()).getUser(), rluIP);
				forwardURI.setPort(Constants.LISTEN_UDP_PORT);
				forwardURI.setTransportParam(transport);
				forwardURI.setLrParam();
				Address address = helperIMS.getAddressFactory().createAddress(forwardURI);
				RouteHeader routeHeader = helperIMS.getHeaderFactory().createRouteHeader(address);
				forwardRequest.addFirst(routeHeader);

				ViaHeader viaHeader = helperIMS.getHeaderFactory().createViaHeader(Constants.LISTEN_IP_ADDRESS,
						Constants.LISTEN_UDP_PORT, transport, null);

				forwardRequest.addFirst(viaHeader);

				SipURI pathURI = helperIMS.getAddressFactory().createSipURI(null, Constants.LISTEN_IP_ADDRESS);
				pathURI.setPort(Constants.LISTEN_UDP_PORT);
				pathURI.setLrParam();
				Address pathAddress = helperIMS.getAddressFactory().createAddress(pathURI);
				PathHeader pathHeader = headerFactoryImpl.createPathHeader(pathAddress);
				forwardRequest.addFirst(pathHeader);

				ClientTransaction ct = helperIMS.getSipProvider().getNewClientTransaction(forwardRequest);
				ct.setApplicationData(serverTransaction);
				ct.sendRequest();
				logger.info(
						"handleRegisterRequest complete forkRegisterRequest for User : {} Sent to {}:{} ForwardRequest: \r\n{}",
						((SipURI) fromHeader.getAddress().getURI()).getUser(), rluIP, Constants.LISTEN_UDP_PORT,
						forwardRequest);
			} else {
				logger.error("Discard forkRegisterRequest for Not founding SIPREGISTRAR_IP and SIPREGISTRAR_PORT");
			}
		} catch (Exception e) {
			logger.error("forkRegisterRequest Error while forwarding Request{}", e.getMessage(), e);
		}
	}

	/**
	 * Forwards INVITE. It answers 100 Trying at once, rewrites the Request-URI and Record-Route
	 * for initial requests, and cross-links transactions and dialogs for the later ACK, CANCEL and
	 * BYE handlers.
	 */
	private void handleInviteRequest(RequestEvent requestEvent, boolean fromRegistrar) {

		if (StringUtils.hasLength(Constants.SIPREGISTRAR_IP) && Constants.SIPREGISTRAR_PORT > 0) {
			try {

				Request request = requestEvent.getRequest();
				ToHeader toHeader = (ToHeader) request.getHeader(ToHeader.NAME);

				CallIdHeader callIDHeader = (CallIdHeader) request.getHeader(CallIdHeader.NAME);
				String callID = callIDHeader.getCallId();
				AlertInfo alertInfo = (AlertInfo) request.getHeader(AlertInfo.NAME);
				RecordRouteHeader recordRouteHeader = (RecordRouteHeader) request.getHeader(RecordRouteHeader.NAME);

				ServerTransaction serverTransaction = requestEvent.getServerTransaction();
				if (serverTransaction == null) {
					logger.info("handleInviteRequest get serverTransaction null for callid: {}", callID);
					serverTransaction = helperIMS.getSipProvider().getNewServerTransaction(request);
				}

				// Read before anything is sent, because its application data is set below to the
				// client leg's dialog.
				SIPDialog serverDialog = (SIPDialog) serverTransaction.getDialog();
				// 100 Trying is generated here, while handleSbcIMSResponse drops every 100 from
				// upstream, so the caller only ever sees this node's Trying.
				Response response = helperIMS.getMessageFactory().createResponse(Response.TRYING, request);
				response = handleUserAgentResponse(response, request.getMethod());
				serverTransaction.sendResponse(response);

				Request forwardRequest = null;

				forwardRequest = (Request) request.clone();

				// Drops the top Route, this node's entry, from the copy.
				forwardRequest.removeFirst(RouteHeader.NAME);

				// From the registrar with no parsed Alert-Info, the value is rebuilt from the
				// unrecognized headers. For "Alert-Info: <ring1>", the text between the first and
				// second colon is " <ring1>", trimmed to "<ring1>", and the regex strips leading
				// and trailing non-alphanumerics, giving "ring1". With no match the value is
				// "alert-internal".
				if (fromRegistrar && alertInfo == null) {
					alertInfo = new AlertInfo();
					String alertInfoValue = getUnrecognizedHeaderValue(request, AlertInfo.NAME, "handleInviteRequest");
					alertInfoValue = alertInfoValue.replaceAll("^[^a-zA-Z0-9]+|[^a-zA-Z0-9]+$", "");
					alertInfo.setAlertInfo(alertInfoValue);
					forwardRequest.addHeader(alertInfo);
				}
				SipURI requestURI = (SipURI) forwardRequest.getRequestURI();
				// Only an access-side INVITE outside a dialog is retargeted to the registrar's IP
				// and SIP port. Registrar-side and in-dialog INVITEs keep their Request-URI.
				if (fromRegistrar == false && requestEvent.getDialog() == null) {
					requestURI.setHost(Constants.SIPREGISTRAR_IP);
					requestURI.setPort(Constants.SIPREGISTRAR_PORT);
					forwardRequest.setRequestURI(requestURI);
				}

				// For initial INVITEs, this node is Record-Routed unless the first Record-Route
				// already names its listen IP and port, so later in-dialog requests pass through
				// here. An INVITE inside a dialog never gets a new Record-Route.
				if (requestEvent.getDialog() == null) {
					if (recordRouteHeader == null) {
						SipURI forwardURI = helperIMS.getAddressFactory().createSipURI(null,
								Constants.LISTEN_IP_ADDRESS);
						forwardURI.setPort(Constants.LISTEN_UDP_PORT);
						forwardURI.setLrParam();
						Address address = helperIMS.getAddressFactory().createAddress(forwardURI);
						recordRouteHeader = helperIMS.getHeaderFactory().createRecordRouteHeader(address);
						forwardRequest.addFirst(recordRouteHeader);
					} else {
						String host = ((SipURI) recordRouteHeader.getAddress().getURI()).getHost();
						int port = ((SipURI) recordRouteHeader.getAddress().getURI()).getPort();
						if (!(host.equals(Constants.LISTEN_IP_ADDRESS)) || !(port == Constants.LISTEN_UDP_PORT)) {
							SipURI forwardURI = helperIMS.getAddressFactory().createSipURI(null,
									Constants.LISTEN_IP_ADDRESS);
							forwardURI.setPort(Constants.LISTEN_UDP_PORT);
							forwardURI.setLrParam();
							Address address = helperIMS.getAddressFactory().createAddress(forwardURI);
							recordRouteHeader = helperIMS.getHeaderFactory().createRecordRouteHeader(address);
							forwardRequest.addFirst(recordRouteHeader);
						}
					}
				}

				ViaHeader viaHeader = helperIMS.getHeaderFactory().createViaHeader(Constants.LISTEN_IP_ADDRESS,
						Constants.LISTEN_UDP_PORT, transport, null);

				// Via is added last so it ends up above everything else; each answer handler pops
				// exactly this Via.
				forwardRequest.addFirst(viaHeader);

				ClientTransaction ct = helperIMS.getSipProvider().getNewClientTransaction(forwardRequest);

				// Four links are set. Client transaction to server transaction is used by
				// handleInviteResponse and handleCancelResponse. Server transaction to client
				// transaction is used by the registrar-side CANCEL and ACK paths. Server dialog to
				// client dialog and client dialog to server dialog are used by ACK and access-side
				// CANCEL.
				ct.setApplicationData(serverTransaction);
				serverTransaction.setApplicationData(ct);
				serverDialog.setApplicationData(ct.getDialog());
				SIPDialog clientDialog = (SIPDialog) ct.getDialog();
				clientDialog.setApplicationData(serverDialog);

				ct.sendRequest();

				// Turned off after sending because in-dialog requests are forwarded as clones
				// carrying the other leg's CSeq, which would otherwise fail each dialog's CSeq
				// ordering check.
				clientDialog.disableSequenceNumberValidation();
				serverDialog.disableSequenceNumberValidation();

				logger.info("handleInviteRequest callID: {} Send request {} Send \r\n{}", callID,
						forwardRequest.getMethod(), forwardRequest);

			} catch (Exception ex) {
				logger.error("Error in handleInviteRequest Method: {}  callID: {} Error: {}",
						requestEvent.getRequest().getMethod(), requestEvent.getRequest().getHeader(CallIdHeader.NAME),
						ex.getLocalizedMessage(), ex);
			}
		} else {
			logger.error("Discard handleInviteRequest for Not founding SIPREGISTRAR_IP and SIPREGISTRAR_PORT");
		}
	}

	/**
	 * Returns "alert-internal" when the request or name is missing, when no header matches, on
	 * lock timeout, or on error. The first unrecognized header whose text contains the name
	 * (case-sensitive) wins. Its value is the text between the first and second colon, trimmed;
	 * for "Alert-Info:" with nothing after it, the result is the empty string.
	 */
	private String getUnrecognizedHeaderValue(Request request, String headerName, String callingMethod) {
		String headerValue = "alert-internal";

		try {

			if (headerValueLock.tryLock(2, TimeUnit.SECONDS)) {
				logger.debug(" from {} Acquired headerValueLock lock in getUnrecognizedHeaderValue", callingMethod);
				try {
					if (request == null || headerName == null || headerName.isEmpty()) {
						// Returning from inside the inner try still runs its finally, so the lock
						// is released on this early exit too.
						return headerValue;
					}
					ListIterator<String> unrecognizedHeaderList = request.getUnrecognizedHeaders();
					while (unrecognizedHeaderList.hasNext()) {
						String header = unrecognizedHeaderList.next();
						if (header != null && !header.isEmpty() && header.contains(headerName)) {
							// The split limit of -1 keeps trailing empty fields, so a header
							// ending in ":" yields an empty value instead of failing the [1]
							// index.
							headerValue = header.split(":", -1)[1].trim();
							break;
						}
					}
				} catch (Exception ex) {
					logger.error("from {} Error in getUnrecognizedHeaderValue  Method: {} headerName: {} Error: {}",
							callingMethod, request.getMethod(), headerName, ex.getMessage());
				} finally {
					headerValueLock.unlock();
					logger.debug(" from {} Released headerValueLock lock in getUnrecognizedHeaderValue Method",
							callingMethod);
				}
			} else {
				logger.warn(
						" from {} Failed to acquire headerValueLock lock within 2 seconds in getUnrecognizedHeaderValue Method",
						callingMethod);
			}
		} catch (Exception e) {
			logger.error(
					" from {} Interrupted while trying to acquire headerValueLock lock in getUnrecognizedHeaderValue Method: {}",
					callingMethod, e.getLocalizedMessage(), e);
		}

		return headerValue;
	}

	/**
	 * Reports a hold offer only when Content-Length is present and positive and the body text
	 * contains a=inactive or a=sendonly. The body is decoded with the platform default charset; a
	 * body with no Content-Length header counts as no hold.
	 */
	private boolean isHoldRequest(RequestEvent requestEvent) {
		Request request = requestEvent.getRequest();
		ContentLengthHeader contentLengthHeader = (ContentLengthHeader) request.getHeader(ContentLengthHeader.NAME);

		if (contentLengthHeader != null) {
			int contentLength = contentLengthHeader.getContentLength();
			if (contentLength > 0) {
				byte[] content = request.getRawContent();

				if (content != null) {
					String sdpContent = new String(content);
					if (sdpContent.contains("a=inactive") || sdpContent.contains("a=sendonly")) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Forwards BYE. When an X-V2Dialog header is present, it answers 200 itself and, given three
	 * fields and a dialog, sends the BYE on the other leg's dialog with a replaced From tag.
	 */
	private void handleByeRequest(RequestEvent requestEvent, boolean fromRegistrar) {
		try {

			Request request = requestEvent.getRequest();
			SIPDialog byeDialog = (SIPDialog) requestEvent.getDialog();

			CallIdHeader callIDHeader = (CallIdHeader) request.getHeader(CallIdHeader.NAME);
			String callID = callIDHeader.getCallId();
			ServerTransaction serverTransaction = requestEvent.getServerTransaction();

			Request byeRequest = (Request) request.clone();

			ViaHeader viaHeader = helperIMS.getHeaderFactory().createViaHeader(Constants.LISTEN_IP_ADDRESS,
					Constants.LISTEN_UDP_PORT, transport, null);

			// Via is added before the Route is removed, but the X-V2Dialog branch below replaces
			// all Via headers anyway.
			byeRequest.addFirst(viaHeader);
			byeRequest.removeFirst(RouteHeader.NAME);

			String xV2Dialog = Optional.ofNullable((ExtensionHeader) request.getHeader("X-V2Dialog"))
					.map(ExtensionHeader::getValue).orElse(null);

			if (xV2Dialog != null) {
				Response response = helperIMS.getMessageFactory().createResponse(Response.OK, request);
				// Without a server transaction the 200 is sent statelessly, as the BYE is below.
				if (serverTransaction != null) {
					serverTransaction.sendResponse(response);
				} else {
					helperIMS.getSipProvider().sendResponse(response);
				}

				// Removes every Via and adds back only this node's own. The answer to this BYE
				// then has no Via left after handleByeResponse pops one, so it is not relayed,
				// which fits because 200 was already sent above.
				byeRequest.removeHeader(ViaHeader.NAME);

				ViaHeader viaHeader2 = helperIMS.getHeaderFactory().createViaHeader(Constants.LISTEN_IP_ADDRESS,
						Constants.LISTEN_UDP_PORT, transport, null);

				byeRequest.addFirst(viaHeader2);

				// X-V2Dialog is split on ":" and used only when it has exactly three fields and the
				// BYE has a dialog. For "a:b:c", "c" becomes the From tag. Anything else falls
				// through to the normal forwarding below.
				String[] dialogParts = xV2Dialog.split(":");
				if (dialogParts.length == 3 && byeDialog != null) {
					String fromTag = dialogParts[2];
					FromHeader fromHeader = (FromHeader) byeRequest.getHeader(FromHeader.NAME);
					fromHeader.setTag(fromTag);
					// byeDialog's last transaction must carry a ServerTransaction as application
					// data, as the client transactions made by handleInviteRequest do. That
					// transaction's dialog, the other leg, sends the BYE.
					ClientTransaction ct = helperIMS.getSipProvider().getNewClientTransaction(byeRequest);

					((ServerTransaction) byeDialog.getLastTransaction().getApplicationData()).getDialog()
							.sendRequest(ct);
					logger.info("handleByeRequest callID: {} Send request {} Send \r\n{}", callID,
							byeRequest.getMethod(), byeRequest);
					return;
				}
			}

			// Without X-V2Dialog, or when that branch does not apply, a BYE with a server
			// transaction goes out on the client transaction's dialog, or the stack's default
			// dialog when it has none. Without a server transaction it is forwarded statelessly.
			if (serverTransaction != null) {
				ClientTransaction ct = helperIMS.getSipProvider().getNewClientTransaction(byeRequest);
				ct.setApplicationData(serverTransaction);
				SIPDialog clientDialog = (SIPDialog) (ct.getDialog() != null ? ct.getDialog()
						: ((SIPClientTransaction) ct).getDefaultDialog());
				clientDialog.sendRequest(ct);
			} else {
				helperIMS.getSipProvider().sendRequest(byeRequest);
			}

			logger.info("handleByeRequest callID: {} Send request {} Send \r\n{}", callID, byeRequest.getMethod(),
					byeRequest);

		} catch (Exception ex) {
			logger.error("Error in handleByeRequest Method: {} : callID: {} Error: {}",
					requestEvent.getRequest().getMethod(), requestEvent.getRequest().getHeader(CallIdHeader.NAME),
					ex.getLocalizedMessage(), ex);
		}
	}

	/**
	 * Relays ACK. From the access side it first tells the dialog that sent the 2xx that the ACK
	 * arrived, then sends the copy on the linked registrar-side dialog. From the registrar side it
	 * sends the copy on the access-side dialog found through the server dialog's last transaction.
	 */
	private void handleAckRequest(RequestEvent requestEvent, boolean fromRegistrar) {
		try {

			Request request = requestEvent.getRequest();
			CallIdHeader callIDHeader = (CallIdHeader) request.getHeader(CallIdHeader.NAME);
			String callID = callIDHeader.getCallId();
			ServerTransaction serverTransaction = requestEvent.getServerTransaction();

			Request ackRequest = (Request) request.clone();
			ackRequest.removeFirst(RouteHeader.NAME);
			ViaHeader viaHeader = helperIMS.getHeaderFactory().createViaHeader(Constants.LISTEN_IP_ADDRESS,
					Constants.LISTEN_UDP_PORT, transport, null);

			ackRequest.addFirst(viaHeader);

			if (fromRegistrar == false) {
				// Needs the dialog link that handleInviteRequest set. The client dialog's last
				// transaction should be the forwarded INVITE, whose application data is the
				// INVITE's server transaction.
				if (requestEvent.getDialog() != null && requestEvent.getDialog().getApplicationData() != null) {
					SIPDialog clientDialog = (SIPDialog) requestEvent.getDialog().getApplicationData();

					if (clientDialog.getLastTransaction() != null
							&& clientDialog.getLastTransaction().getApplicationData() != null) {
						SIPTransaction lastServerTransaction = (SIPTransaction) clientDialog.getLastTransaction()
								.getApplicationData();
						// When the stack delivered this ACK in a server transaction, it is handed
						// to handleAck of the dialog that sent the 2xx, which is how that dialog
						// learns its 2xx was acknowledged.
						if (lastServerTransaction instanceof SIPServerTransaction && serverTransaction != null) {
							((SIPDialog) lastServerTransaction.getDialog())
									.handleAck((SIPServerTransaction) serverTransaction);
						} else {
							SIPRequest ackSipRequest = (SIPRequest) request;

							SipStackImpl sipStackImpl = (SipStackImpl) helperIMS.getSipStack();

							// Without an event server transaction, the stack's pending
							// transactions are searched by the ACK's transaction id as a fallback.
							SIPServerTransaction ackServerTransaction = sipStackImpl
									.findPendingTransaction(ackSipRequest.getTransactionId());

							if (lastServerTransaction instanceof SIPServerTransaction && ackServerTransaction != null)
								((SIPDialog) lastServerTransaction.getDialog()).handleAck(ackServerTransaction);
							logger.info("handleAckRequest callID: {} Send request Send \r\n{}", callID, ackRequest);
						}
					}
				}

				// From the access side, the ACK goes through the linked registrar-side dialog, with a
				// branch of its own, so that dialog is acknowledged; without one it is forwarded
				// statelessly.
				if (requestEvent.getDialog() != null && requestEvent.getDialog().getApplicationData() != null) {
					viaHeader.setBranch(Utils.getInstance().generateBranchId());
					((SIPDialog) requestEvent.getDialog().getApplicationData()).sendAck(ackRequest);
				} else {
					helperIMS.getSipProvider().sendRequest(ackRequest);
				}
			} else {
				// The registrar-side dialog's last transaction is the INVITE server transaction,
				// whose application data is the client transaction set in handleInviteRequest; the
				// ACK goes out on that client's dialog.
				SIPDialog serverDialog = (SIPDialog) requestEvent.getDialog();
				if (serverDialog.getLastTransaction() != null
						&& serverDialog.getLastTransaction().getApplicationData() != null) {
					SIPTransaction clientTransaction = (SIPTransaction) serverDialog.getLastTransaction()
							.getApplicationData();

					clientTransaction.getDialog().sendAck(ackRequest);
				}
			}
			logger.info("handleAckRequest callID: {} Send request Send \r\n{}", callID, ackRequest);
		} catch (Exception ex) {
			logger.error("Error in handleAckRequest Method: {} : callID: {} Error: {}",
					requestEvent.getRequest().getMethod(), requestEvent.getRequest().getHeader(CallIdHeader.NAME),
					ex.getLocalizedMessage(), ex);
		}
	}

	/**
	 * Answers CANCEL with 200 at once, then forwards a CANCEL whose Via branch is taken from the
	 * INVITE sent on the other leg, as SIP requires a CANCEL to match its INVITE's transaction.
	 */
	private void handleCancelRequest(RequestEvent requestEvent, boolean fromRegistrar) {
		try {

			Request request = requestEvent.getRequest();

			CallIdHeader callIDHeader = (CallIdHeader) request.getHeader(CallIdHeader.NAME);
			String callID = callIDHeader.getCallId();
			// A copy: the tag given to the answer below must not reach the forwarded CANCEL.
			ToHeader toHeader = (ToHeader) request.getHeader(ToHeader.NAME).clone();

			SIPDialog serverDialog = (SIPDialog) requestEvent.getDialog();
			ServerTransaction serverTransaction = requestEvent.getServerTransaction();
			if (serverTransaction == null) {
				logger.info("handleCancelRequest get serverTransaction null for callid: {}", callID);
				serverTransaction = helperIMS.getSipProvider().getNewServerTransaction(request);
			}

			Response response = helperIMS.getMessageFactory().createResponse(Response.OK, request);
			response = handleUserAgentResponse(response, request.getMethod());

			if (serverDialog != null) {
				if (serverDialog.getLocalTag() != null) {
					// The 200 gets the dialog's local tag in To, so it carries the same To tag as
					// the provisional answers this node already sent on that dialog.
					toHeader.setTag(serverDialog.getLocalTag());
					response.setHeader(toHeader);
				}
			}
			serverTransaction.sendResponse(response);

			Request cancelRequest = (Request) request.clone();

			ViaHeader viaHeader = helperIMS.getHeaderFactory().createViaHeader(Constants.LISTEN_IP_ADDRESS,
					Constants.LISTEN_UDP_PORT, transport, null);

			cancelRequest.addFirst(viaHeader);

			// Access side: the CANCEL is retargeted to the registrar like the INVITE was, and its
			// branch comes from the client dialog's last transaction. Both branches need
			// serverDialog; without it, an exception is thrown after the 200 was already sent, and
			// it is only logged.
			if (fromRegistrar == false) {
				SipURI requestURI = (SipURI) cancelRequest.getRequestURI();
				requestURI.setHost(Constants.SIPREGISTRAR_IP);
				requestURI.setPort(Constants.SIPREGISTRAR_PORT);
				cancelRequest.setRequestURI(requestURI);
				SIPDialog clientDialog = (SIPDialog) serverDialog.getApplicationData();
				String cancelRequestViaBranch = clientDialog.getLastTransaction().getBranchId();
				viaHeader.setBranch(cancelRequestViaBranch);
			} else {
				// Registrar side: all Route headers are removed. The branch comes from the client
				// transaction stored on the INVITE server transaction, which is the server
				// dialog's last transaction.
				cancelRequest.removeHeader(RouteHeader.NAME);
				String cancelRequestViaBranch = ((ClientTransaction) serverDialog.getLastTransaction()
						.getApplicationData()).getBranchId();
				viaHeader.setBranch(cancelRequestViaBranch);
			}

			ClientTransaction ct = helperIMS.getSipProvider().getNewClientTransaction(cancelRequest);

			ct.setApplicationData(serverTransaction);
			ct.sendRequest();
			logger.info("handleCancelRequest callID: {} Send request {} Send \r\n{}", callID, cancelRequest.getMethod(),
					cancelRequest);
		} catch (Exception ex) {
			logger.error("Error in handleCancelRequest Method: {} : callID: {} Error: {}",
					requestEvent.getRequest().getMethod(), requestEvent.getRequest().getHeader(CallIdHeader.NAME),
					ex.getLocalizedMessage(), ex);
		}
	}

	/**
	 * Forwards REFER through a new client transaction linked to the server transaction, creating
	 * one when the stack delivered none; handleReferResponse relays the answer.
	 */
	private void handleReferRequest(RequestEvent requestEvent, boolean fromRegistrar) {
		try {

			ServerTransaction serverTransaction = requestEvent.getServerTransaction();

			Request request = requestEvent.getRequest();
			CallIdHeader callIDHeader = (CallIdHeader) request.getHeader(CallIdHeader.NAME);
			String callID = callIDHeader.getCallId();
			if (serverTransaction == null) {
				logger.info("handleReferRequest get serverTransaction null for callid: {}",
						request.getHeader(CallIdHeader.NAME));
				serverTransaction = helperIMS.getSipProvider().getNewServerTransaction(request);
			}

			Request referRequest = (Request) request.clone();
			referRequest.removeFirst(RouteHeader.NAME);
			ViaHeader viaHeader = helperIMS.getHeaderFactory().createViaHeader(Constants.LISTEN_IP_ADDRESS,
					Constants.LISTEN_UDP_PORT, transport, null);

			referRequest.addFirst(viaHeader);

			ClientTransaction ct = helperIMS.getSipProvider().getNewClientTransaction(referRequest);

			ct.setApplicationData(serverTransaction);
			ct.sendRequest();
			logger.info("handleReferRequest callID: {} Send request {} Send \r\n{}", callID, referRequest.getMethod(),
					referRequest);
		} catch (Exception ex) {
			logger.error("Error in handleReferRequest Method: {} : callID: {} Error: {}",
					requestEvent.getRequest().getMethod(), requestEvent.getRequest().getHeader(CallIdHeader.NAME),
					ex.getLocalizedMessage(), ex);
		}
	}

	/**
	 * Dispatches by Event type with exact, case-sensitive comparison: "refer" and
	 * "message-summary" have handlers of their own, and everything else, including a NOTIFY with
	 * no Event header, takes the stateless subscribe path.
	 */
	private void handleNotifyRequest(RequestEvent requestEvent, boolean fromRegistrar) {
		try {
			Request request = requestEvent.getRequest();
			EventHeader eventHeader = (EventHeader) request.getHeader(EventHeader.NAME);
			if (eventHeader != null && eventHeader.getEventType().equals("refer")) {
				handleReferNotifyRequest(requestEvent, fromRegistrar);
			} else if (eventHeader != null && eventHeader.getEventType().equals("message-summary")) {
				handleRegisterNotifyRequest(requestEvent, fromRegistrar);
			} else {
				handleStateLessSubscribeNotifyRequest(requestEvent, fromRegistrar);
			}
		} catch (Exception ex) {
			logger.error("Error in handleNotifyRequest Method: {} : callID: {} Error: {}",
					requestEvent.getRequest().getMethod(), requestEvent.getRequest().getHeader(CallIdHeader.NAME),
					ex.getLocalizedMessage(), ex);
		}
	}

	/**
	 * From the access side, a message-summary NOTIFY is only acknowledged with a stateless 200 and
	 * not forwarded. From the registrar, it is forwarded.
	 */
	private void handleRegisterNotifyRequest(RequestEvent requestEvent, boolean fromRegistrar) {
		try {

			if (fromRegistrar == false) {
				Request request = requestEvent.getRequest();
				Response response = helperIMS.getMessageFactory().createResponse(Response.OK, request);
				response = handleUserAgentResponse(response, request.getMethod());
				helperIMS.getSipProvider().sendResponse(response);
			} else {
				Request request = requestEvent.getRequest();
				ServerTransaction serverTransaction = requestEvent.getServerTransaction();
				CallIdHeader callIDHeader = (CallIdHeader) request.getHeader(CallIdHeader.NAME);
				String callID = callIDHeader.getCallId();

				Request registerNotifyRequest = null;
				registerNotifyRequest = (Request) request.clone();
				registerNotifyRequest.removeFirst(RouteHeader.NAME);
				ViaHeader viaHeader = helperIMS.getHeaderFactory().createViaHeader(Constants.LISTEN_IP_ADDRESS,
						Constants.LISTEN_UDP_PORT, transport, null);

				registerNotifyRequest.addFirst(viaHeader);

				// With a server transaction, the NOTIFY is sent in the client transaction's
				// dialog. Without one, or when the client transaction has no dialog, both
				// transactions are ended and it goes out statelessly.
				if (serverTransaction != null) {
					ClientTransaction ct = helperIMS.getSipProvider().getNewClientTransaction(registerNotifyRequest);
					ct.setApplicationData(serverTransaction);
					Dialog dialog = ct.getDialog();
					if (dialog != null) {
						dialog.sendRequest(ct);
					} else {
						ct.terminate();
						serverTransaction.terminate();
						helperIMS.getSipProvider().sendRequest(registerNotifyRequest);
					}
				} else {
					helperIMS.getSipProvider().sendRequest(registerNotifyRequest);
				}
				logger.info("handleRegisterNotifyRequest callID: {} Send request {} Send \r\n{}", callID,
						registerNotifyRequest.getMethod(), registerNotifyRequest);
			}
		} catch (Exception ex) {
			logger.error("Error in handleRegisterNotifyRequest Method: {} : callID: {} Error: {}",
					requestEvent.getRequest().getMethod(), requestEvent.getRequest().getHeader(CallIdHeader.NAME),
					ex.getLocalizedMessage(), ex);
		}
	}

	/**
	 * Forwards other NOTIFYs. It adds a default Event, routes to the user's virtual IP when
	 * needed, and marks both dialogs terminated when the subscription ends.
	 */
	private void handleStateLessSubscribeNotifyRequest(RequestEvent requestEvent, boolean fromRegistrar) {
		try {
			SipProvider sipProvider = (SipProvider) requestEvent.getSource();

			Request request = requestEvent.getRequest();
			CallIdHeader callIDHeader = (CallIdHeader) request.getHeader(CallIdHeader.NAME);
			String callID = callIDHeader.getCallId();
			EventHeader eventHeader = (EventHeader) request.getHeader(EventHeader.NAME);
			ToHeader toHeader = (ToHeader) request.getHeader(ToHeader.NAME);
			String toUser = ((SipURI) toHeader.getAddress().getURI()).getUser();
			ExpiresHeader expires = (ExpiresHeader) request.getHeader(ExpiresHeader.NAME);
			SubscriptionStateHeader subscriptionState = (SubscriptionStateHeader) request
					.getHeader(SubscriptionStateHeader.NAME);

			// Reads the transaction from the request rather than the event, and does not create
			// one; when there is none, the 200 below is sent statelessly straight away.
			ServerTransaction serverTransaction = (ServerTransaction) ((SIPRequest) request).getTransaction();

			Request subscribeNotifyRequest = null;
			SipURI forwardURI = null;
			subscribeNotifyRequest = (Request) request.clone();

			String virtualIP = Constants.SIPREGISTRAR_IP;
			Response response = helperIMS.getMessageFactory().createResponse(Response.OK, request);
			if (serverTransaction == null) {
				helperIMS.getSipProvider().sendResponse(response);
			}
			subscribeNotifyRequest.removeFirst(RouteHeader.NAME);

			// An Event header of "dialog" is added to the copy when the NOTIFY had none.
			if (eventHeader == null) {
				eventHeader = helperIMS.getHeaderFactory().createEventHeader("dialog");
				subscribeNotifyRequest.addFirst(eventHeader);
			}

			virtualIP = helperIMS.getVirtualIP(toUser);

			// A Route to the user's virtual IP on LISTEN_UDP_PORT is added only when that IP is
			// not the main registrar and the NOTIFY has no Expires header.
			if (!Constants.SIPREGISTRAR_IP.equals(virtualIP) && expires == null) {
				forwardURI = helperIMS.getAddressFactory().createSipURI(null, virtualIP);
				forwardURI.setPort(Constants.LISTEN_UDP_PORT);
				forwardURI.setTransportParam("udp");
				forwardURI.setLrParam();
				Address address = helperIMS.getAddressFactory().createAddress(forwardURI);
				RouteHeader routeHeader = helperIMS.getHeaderFactory().createRouteHeader(address);
				subscribeNotifyRequest.addFirst(routeHeader);
			}

			ViaHeader viaHeader = helperIMS.getHeaderFactory().createViaHeader(Constants.LISTEN_IP_ADDRESS,
					Constants.LISTEN_UDP_PORT, transport, null);

			subscribeNotifyRequest.addFirst(viaHeader);

			// When the client transaction has no dialog, both transactions are ended and the copy
			// goes out statelessly, so no answer is relayed through handleNotifyResponse in that
			// case.
			if (serverTransaction != null) {
				ClientTransaction ct = helperIMS.getSipProvider().getNewClientTransaction(subscribeNotifyRequest);
				ct.setApplicationData(serverTransaction);
				if (ct.getDialog() != null) {
					Dialog clientDialog = ct.getDialog();
					clientDialog.sendRequest(ct);
				} else {
					ct.terminate();
					serverTransaction.terminate();
					sipProvider.sendRequest(subscribeNotifyRequest);
				}
			} else {
				sipProvider.sendRequest(subscribeNotifyRequest);
			}

			// A NOTIFY without Subscription-State has already been sent by this point; the state
			// check then throws, and the catch only logs it.
			if (subscriptionState.getState().equalsIgnoreCase("terminated")) {
				// Both dialog ids are taken from the forwarded copy, false giving the client-side
				// id and true the server-side id, so the dialogs of both legs are found in the
				// stack.
				String clientDialogID = ((SIPRequest) subscribeNotifyRequest).getDialogId(false);
				String serverDialogID = ((SIPRequest) subscribeNotifyRequest).getDialogId(true);
				SipStackImpl sipStackImpl = (SipStackImpl) helperIMS.getSipStack();
				SIPDialog clientSipDialog = sipStackImpl.getDialog(clientDialogID);
				SIPDialog serverSipDialog = sipStackImpl.getDialog(serverDialogID);

				// 3 is the terminated dialog state
				if (clientSipDialog != null) {
					clientSipDialog.setState(SIPDialog.TERMINATED_STATE);
				}
				if (serverSipDialog != null) {
					serverSipDialog.setState(SIPDialog.TERMINATED_STATE);
				}
			}

			logger.info("handleStateLessSubscribeNotifyRequest callID: {} Send request {} Send \r\n{}", callID,
					subscribeNotifyRequest.getMethod(), subscribeNotifyRequest);
		} catch (Exception ex) {
			logger.error("Error in handleStateLessSubscribeNotifyRequest Method: {} : callID: {} Error: {}",
					requestEvent.getRequest().getMethod(), requestEvent.getRequest().getHeader(CallIdHeader.NAME),
					ex.getLocalizedMessage(), ex);
		}
	}

	/**
	 * Forwards a refer NOTIFY on the new client transaction's dialog only. When that dialog is
	 * null, the send throws, the catch logs it, and nothing goes out.
	 */
	private void handleReferNotifyRequest(RequestEvent requestEvent, boolean fromRegistrar) {
		try {

			ServerTransaction serverTransaction = requestEvent.getServerTransaction();

			Request request = requestEvent.getRequest();
			CallIdHeader callIDHeader = (CallIdHeader) request.getHeader(CallIdHeader.NAME);
			String callID = callIDHeader.getCallId();
			Request referNotifyRequest = null;

			referNotifyRequest = (Request) request.clone();

			referNotifyRequest.removeFirst(RouteHeader.NAME);

			ViaHeader viaHeader = helperIMS.getHeaderFactory().createViaHeader(Constants.LISTEN_IP_ADDRESS,
					Constants.LISTEN_UDP_PORT, transport, null);

			referNotifyRequest.addFirst(viaHeader);

			ClientTransaction ct = helperIMS.getSipProvider().getNewClientTransaction(referNotifyRequest);
			ct.setApplicationData(serverTransaction);
			Dialog dialog = ct.getDialog();
			dialog.sendRequest(ct);
			logger.info("handleReferNotifyRequest callID: {} Send request {} Send \r\n{}", callID,
					referNotifyRequest.getMethod(), referNotifyRequest);
		} catch (Exception ex) {
			logger.error("Error in handleReferNotifyRequest Method: {} : callID: {} Error: {}",
					requestEvent.getRequest().getMethod(), requestEvent.getRequest().getHeader(CallIdHeader.NAME),
					ex.getLocalizedMessage(), ex);
		}
	}

	/**
	 * Forwards SUBSCRIBE. Access-side requests are retargeted to the To user's virtual IP. It adds
	 * Path for initial requests and always adds a Record-Route and Via for this node.
	 */
	private void handleSubscribeRequest(RequestEvent requestEvent, boolean fromRegistrar) {
		try {
			String virtualIP = "";
			Request request = requestEvent.getRequest();
			CallIdHeader callIDHeader = (CallIdHeader) request.getHeader(CallIdHeader.NAME);
			String callID = callIDHeader.getCallId();

			RecordRouteHeader recordRouteHeader = (RecordRouteHeader) request.getHeader(RecordRouteHeader.NAME);
			ServerTransaction serverTransaction = (ServerTransaction) ((SIPRequest) request).getTransaction();
			HeaderFactoryImpl headerFactoryImpl = (HeaderFactoryImpl) helperIMS.getHeaderFactory();
			EventHeader eventHeader = (EventHeader) request.getHeader(EventHeader.NAME);
			ExpiresHeader expires = (ExpiresHeader) request.getHeader(ExpiresHeader.NAME);
			ToHeader toHeader = (ToHeader) request.getHeader(ToHeader.NAME);
			String toUser = ((SipURI) toHeader.getAddress().getURI()).getUser();

			if (serverTransaction == null) {
				logger.info("handleSubscribeRequest get serverTransaction null for callid: {}",
						request.getHeader(CallIdHeader.NAME));
				serverTransaction = helperIMS.getSipProvider().getNewServerTransaction(request);
			}

			Request subscribeRequest = null;

			subscribeRequest = (Request) request.clone();

			subscribeRequest.removeFirst(RouteHeader.NAME);

			if (fromRegistrar == false) {
				virtualIP = helperIMS.getVirtualIP(toUser);
				SipURI requestURI = helperIMS.getAddressFactory().createSipURI(toUser, virtualIP);

				// Port choice for the new Request-URI: the registrar's SIP port when the virtual
				// IP is SIPREGISTRAR_IP, otherwise this node's listen port. For example, toUser
				// bob with a virtual IP other than SIPREGISTRAR_IP gives
				// sip:bob@<virtualIP>:<LISTEN_UDP_PORT>.
				if (virtualIP.equalsIgnoreCase(Constants.SIPREGISTRAR_IP)) {
					requestURI.setPort(Constants.SIPREGISTRAR_PORT);
				} else {
					requestURI.setPort(Constants.LISTEN_UDP_PORT);
				}

				subscribeRequest.setRequestURI(requestURI);
			}

			// No To tag means an initial SUBSCRIBE, which is the only case that gets a Path
			// header.
			if (toHeader.getTag() == null) {
				SipURI pathURI = helperIMS.getAddressFactory().createSipURI(null, Constants.LISTEN_IP_ADDRESS);
				pathURI.setPort(Constants.LISTEN_UDP_PORT);
				pathURI.setLrParam();
				Address pathAddress = helperIMS.getAddressFactory().createAddress(pathURI);
				PathHeader pathHeader = headerFactoryImpl.createPathHeader(pathAddress);
				subscribeRequest.addFirst(pathHeader);
			}

			// Unlike INVITE, a Record-Route for this node is always added, even if one already
			// names it; the value read earlier is discarded.
			SipURI forwardURI = helperIMS.getAddressFactory().createSipURI(null, Constants.LISTEN_IP_ADDRESS);
			forwardURI.setPort(Constants.LISTEN_UDP_PORT);
			forwardURI.setLrParam();
			Address address = helperIMS.getAddressFactory().createAddress(forwardURI);
			recordRouteHeader = helperIMS.getHeaderFactory().createRecordRouteHeader(address);
			subscribeRequest.addFirst(recordRouteHeader);

			ViaHeader viaHeader = helperIMS.getHeaderFactory().createViaHeader(Constants.LISTEN_IP_ADDRESS,
					Constants.LISTEN_UDP_PORT, transport, null);

			subscribeRequest.addFirst(viaHeader);

			if (serverTransaction != null) {
				ClientTransaction ct = helperIMS.getSipProvider().getNewClientTransaction(subscribeRequest);
				ct.setApplicationData(serverTransaction);
				ct.sendRequest();
			} else {
				helperIMS.getSipProvider().sendRequest(subscribeRequest);
			}
			logger.info("handleSubscribeRequest callID: {} Send request {} Send \r\n{}", callID,
					subscribeRequest.getMethod(), subscribeRequest);
		} catch (Exception ex) {
			logger.error("Error in hanldeSubscribeRequest Method: {} : callID: {} Error: {}",
					requestEvent.getRequest().getMethod(), requestEvent.getRequest().getHeader(CallIdHeader.NAME),
					ex.getLocalizedMessage(), ex);
		}
	}

	/**
	 * Entry point for answers. It stamps User-Agent, decides the side by source ip:port like
	 * requests do, drops every 100 Trying, and dispatches by the CSeq method.
	 */
	public void handleSbcIMSResponse(ResponseEvent responseEvent) {
		Response response = responseEvent.getResponse();

		CSeqHeader cSeqHeader = (CSeqHeader) response.getHeader(CSeqHeader.NAME);
		Response newResponse = null;
		try {

			boolean fromRegistrar = false;
			String remoteIpPort = ((ResponseEventExt) responseEvent).getRemoteIpAddress() + ":"
					+ ((ResponseEventExt) responseEvent).getRemotePort();
			logger.info("handleSbcIMSResponse Received: {} fromIP:port : {}  Response:\r\n{}", cSeqHeader.getMethod(),
					remoteIpPort, response);

			response = handleUserAgentResponse(response, cSeqHeader.getMethod());

			if (remoteIpPort.equals(SIPREGISTRAR_IP_WITH_PORT) || remoteIpPort.equals(RLUREGISTRAR_IP_WITH_PORT)) {
				fromRegistrar = true;
			}

			// Every 100 is dropped, for all methods; handleInviteRequest has already sent its own
			// Trying to the caller.
			if (response.getStatusCode() == Response.TRYING) {
				return;
			}

			switch (cSeqHeader.getMethod()) {
			case Request.REGISTER:
				handleRegisterResponse(responseEvent, fromRegistrar);
				break;

			case Request.INVITE:
				handleInviteResponse(responseEvent, fromRegistrar);
				break;

			case Request.SUBSCRIBE:
				handleSubscribeResponse(responseEvent);
				break;

			case Request.BYE:
				handleByeResponse(responseEvent);
				break;

			case Request.CANCEL:
				handleCancelResponse(responseEvent);
				break;

			case Request.REFER:
				handleReferResponse(responseEvent);
				break;

			case Request.NOTIFY:
				handleNotifyResponse(responseEvent);
				break;

			case Request.INFO:
				handleInfoResponse(responseEvent);
				break;

			case Request.UPDATE:
				// The answer to the liveness UPDATE of BackgroundTaskService, whose transaction
				// holds the dialog, is not relayed: it marks the dialog alive, and a final error
				// releases the call. Other UPDATE answers take the default path.
				ClientTransaction clientTransaction = responseEvent.getClientTransaction();
				// The answer is swallowed even when no BackgroundTaskService exists;
				// updateAnswered receives the dialog id and the status code.
				if (clientTransaction != null && clientTransaction.getApplicationData() instanceof Dialog) {
					if (backgroundTaskService.isPresent())
						backgroundTaskService.get().updateAnswered(
								((Dialog) clientTransaction.getApplicationData()).getDialogId(), response.getStatusCode());
					break;
				}

			// Answers for other methods, and UPDATE answers not tied to a dialog, are relayed
			// statelessly after popping the top Via, so the stack sends them to the next Via.
			default:
				SipProvider sipProvider = (SipProvider) responseEvent.getSource();
				response.removeFirst(ViaHeader.NAME);
				sipProvider.sendResponse(response);
				logger.info("handleSbcIMSResponse default  Send Response  Code: {} cSeq: {} response:\r\n {}",
						response.getStatusCode(), response.getHeader(CSeqHeader.NAME), newResponse);
				break;
			}
		} catch (Exception e) {
			logger.error("Exception in handleSbcIMSResponse Error:{}", e.getMessage(), e);
		}
	}

	/**
	 * Response counterpart of setUserAgentHeaderRequest: an empty Constants.USER_AGENT leaves the
	 * response untouched, and otherwise any User-Agent it had is replaced.
	 */
	private void setUserAgentHeaderResponse(Response response, String callingMethod) {
		try {
			if (!Constants.USER_AGENT.isEmpty()) {
				List<String> productList = new ArrayList<>();
				productList.add(Constants.USER_AGENT);
				UserAgentHeader userAgentHeader = helperIMS.getHeaderFactory().createUserAgentHeader(productList);
				response.setHeader(userAgentHeader);
			}
		} catch (Exception e) {
			logger.error("from {} Error in setUserAgentHeaderResponse Method: {} Error: {}", callingMethod,
					response.getStatusCode(), e.getMessage());
		}
	}

	/**
	 * Same 2-second lock rule as handleUserAgentRequest, sharing userAgentLock. It always returns
	 * the same response object, updated or not.
	 */
	private Response handleUserAgentResponse(Response response, String callingMethod) {
		boolean lockAcquired = false;
		try {
			if (userAgentLock.tryLock(2, TimeUnit.SECONDS)) {
				lockAcquired = true;
				logger.debug("from {} Acquired userAgentLock lock in handleUserAgentResponse", callingMethod);

				setUserAgentHeaderResponse(response, callingMethod);
			} else {
				logger.warn(
						"from {} Failed to acquire userAgentLock lock within 2 seconds in handleUserAgentResponse Method",
						callingMethod);
			}
		} catch (Exception e) {
			logger.error("from {} Error in handleUserAgentResponse Method: {}", callingMethod, e.getMessage(), e);
			return response;
		} finally {
			if (lockAcquired) {
				userAgentLock.unlock();
				logger.debug("from {} Released userAgentLock lock in setUserAgentHeaderResponse Method", callingMethod);
			}
		}
		return response;
	}

	/**
	 * Relays INFO answers. After the top Via is popped, a response with no Via left is dropped,
	 * which covers INFOs that this node already answered itself in handleInfoRequest.
	 */
	private void handleInfoResponse(ResponseEvent responseEvent) {
		try {

			ClientTransaction clientTransaction = null;
			ServerTransaction serverTransaction = null;
			Response response = responseEvent.getResponse();
			CallIdHeader callIdHeader = (CallIdHeader) response.getHeader(CallIdHeader.NAME);
			String callID = callIdHeader.getCallId();
			Response newResponse = null;

			clientTransaction = responseEvent.getClientTransaction();
			if (clientTransaction != null) {
				serverTransaction = (ServerTransaction) clientTransaction.getApplicationData();
				newResponse = (Response) response.clone();
				newResponse.removeFirst(ViaHeader.NAME);
				if (newResponse.getHeader(ViaHeader.NAME) == null) {
					return;
				}
				serverTransaction.sendResponse(newResponse);
			} else {
				SipProvider sipProvider = (SipProvider) responseEvent.getSource();
				response.removeFirst(ViaHeader.NAME);
				if (response.getHeader(ViaHeader.NAME) == null) {
					return;
				}
				sipProvider.sendResponse(response);
			}

			logger.info("handleInfoResponse callID: {} Send  Response:\r\n{}", callID, response);

		} catch (Exception e) {
			logger.error("handleInfoResponse Error while {}", e.getMessage(), e);
		}
	}

	/**
	 * Relays SUBSCRIBE answers on the linked server transaction when the client transaction has
	 * one. Otherwise it pops the top Via and sends statelessly.
	 */
	private void handleSubscribeResponse(ResponseEvent responseEvent) {
		try {
			ClientTransaction clientTransaction = null;
			ServerTransaction serverTransaction = null;
			Response response = responseEvent.getResponse();
			CallIdHeader callIdHeader = (CallIdHeader) response.getHeader(CallIdHeader.NAME);
			String callID = callIdHeader.getCallId();

			clientTransaction = responseEvent.getClientTransaction();
			Response newResponse = null;

			if (clientTransaction != null && clientTransaction.getApplicationData() != null) {
				serverTransaction = (ServerTransaction) clientTransaction.getApplicationData();
				newResponse = (Response) response.clone();
				newResponse.removeFirst(ViaHeader.NAME);
				serverTransaction.sendResponse(newResponse);
			} else {
				SipProvider sipProvider = (SipProvider) responseEvent.getSource();
				response.removeFirst(ViaHeader.NAME);
				sipProvider.sendResponse(response);
			}
			logger.info("handleSubscribeResponse callID: {} Send  Response:\r\n{}", callID, response);
		} catch (Exception e) {
			logger.error("handleSubscribeResponse Error while {}", e.getMessage(), e);
		}
	}

	/**
	 * Same relay rule as SUBSCRIBE, for NOTIFYs forwarded statefully by any of the NOTIFY
	 * handlers.
	 */
	private void handleNotifyResponse(ResponseEvent responseEvent) {
		try {

			ClientTransaction clientTransaction = null;
			ServerTransaction serverTransaction = null;
			Response response = responseEvent.getResponse();
			CallIdHeader callIdHeader = (CallIdHeader) response.getHeader(CallIdHeader.NAME);
			String callID = callIdHeader.getCallId();

			Response newResponse = null;

			clientTransaction = responseEvent.getClientTransaction();
			if (clientTransaction != null && clientTransaction.getApplicationData() != null) {
				serverTransaction = (ServerTransaction) clientTransaction.getApplicationData();
				newResponse = (Response) response.clone();
				newResponse.removeFirst(ViaHeader.NAME);
				serverTransaction.sendResponse(newResponse);
			} else {
				SipProvider sipProvider = (SipProvider) responseEvent.getSource();
				response.removeFirst(ViaHeader.NAME);
				sipProvider.sendResponse(response);
			}
			logger.info("handleNotifyResponse callID: {} Send  Response:\r\n{}", callID, response);
		} catch (Exception e) {
			logger.error("handleNotifyResponse Error while {}", e.getMessage(), e);
		}
	}

	/**
	 * Relays INVITE answers only through a client transaction; stateless answers are logged and
	 * dropped.
	 */
	private void handleInviteResponse(ResponseEvent responseEvent, boolean fromRegistrar) {

		try {
			ClientTransaction clientTransaction = null;
			ServerTransaction serverTransaction = null;
			Response response = responseEvent.getResponse();
			CallIdHeader callIdHeader = (CallIdHeader) response.getHeader(CallIdHeader.NAME);
			String callID = callIdHeader.getCallId();

			Response newResponse = null;
			clientTransaction = responseEvent.getClientTransaction();
			if (clientTransaction != null) {
				serverTransaction = (ServerTransaction) clientTransaction.getApplicationData();
				newResponse = (Response) response.clone();
				newResponse.removeFirst(ViaHeader.NAME);
				String responseDialogId = ((SIPResponse) response).getDialogId(false);
				String xV2DialogId = Optional.ofNullable((ExtensionHeader) response.getHeader("X-V2Dialog"))
						.map(ExtensionHeader::getValue).orElse(null);

				// Special handling applies only to a 200 whose X-V2Dialog differs, ignoring case,
				// from this leg's dialog id. This leg is ACKed here at once. The last
				// Record-Route, if it names this node, gets the real To tag as its ttag parameter.
				// The To tag in the relayed copy becomes the third field, so "a:b:c" gives the tag
				// "c".
				if (newResponse.getStatusCode() == Response.OK && xV2DialogId != null
						&& !xV2DialogId.equalsIgnoreCase(responseDialogId)) {
					handleInviteAck(responseEvent, false);
					RecordRouteHeader recordRouteLast = (RecordRouteHeader) ((SIPResponse) response)
							.getRecordRouteHeaders().getLast();
					SipURI recordRouteUri = (SipURI) recordRouteLast.getAddress().getURI();
					if (recordRouteUri.getHost().equalsIgnoreCase(Constants.LISTEN_IP_ADDRESS)) {
						recordRouteUri.setParameter("ttag", ((ToHeader) newResponse.getHeader(ToHeader.NAME)).getTag());
						// The modified Record-Route comes from the received response and replaces
						// the last Record-Route of the copy; handleInfoRequest later reads ttag
						// from the Route that endpoints build from it.
						newResponse.removeLast("Record-Route");
						newResponse.addLast(recordRouteLast);
					}
					String[] dialogParts = xV2DialogId.split(":");
					if (dialogParts.length == 3) {
						String toTag = dialogParts[2];
						ToHeader toHeader = (ToHeader) newResponse.getHeader(ToHeader.NAME);
						toHeader.setTag(toTag);
						newResponse.setHeader(toHeader);
					} else {
						logger.info("X-V2Dialog header format is invalid - {} ", xV2DialogId);
					}
				}
				serverTransaction.sendResponse(newResponse);
				logger.info("handleInviteResponse callID: {} Send  Response:\r\n{}", callID, newResponse);
			} else {
				logger.info("handleInviteResponse can't work stateLess cSeq: {} : callID: {}",
						response.getHeader(CSeqHeader.NAME), response.getHeader(CallIdHeader.NAME));
			}
		} catch (Exception e) {
			logger.error("handleInviteResponse Error while {}", e.getMessage(), e);
		}
	}

	/**
	 * Sends the ACK for a 2xx on this leg's dialog, using the response's CSeq number. The only
	 * call passes false, so only the first Route of the built ACK is removed.
	 */
	private void handleInviteAck(ResponseEvent responseEvent, boolean fromRegistrar) {
		try {
			Request ackRequest = null;
			Response originalResponse = responseEvent.getResponse();
			CallIdHeader callIdHeader = (CallIdHeader) originalResponse.getHeader(CallIdHeader.NAME);
			String callID = callIdHeader.getCallId();
			Response response = (Response) originalResponse.clone();
			ClientTransaction ct = responseEvent.getClientTransaction();
			SIPDialog dialog = (SIPDialog) ct.getDialog();
			CSeqHeader responseCSeq = (CSeqHeader) response.getHeader(CSeqHeader.NAME);
			ackRequest = dialog.createAck(responseCSeq.getSeqNumber());
			ackRequest = handleUserAgentRequest(ackRequest, "handleInviteAck");
			ackRequest.removeFirst(RouteHeader.NAME);
			if (fromRegistrar == true) {
				ackRequest.removeHeader(RouteHeader.NAME);
			}
			dialog.sendAck(ackRequest);
			logger.info("handleInviteAck callID: {} Send request {} Send \r\n{}", callID, ackRequest.getMethod(),
					ackRequest);
		} catch (Exception e) {
			logger.error("handleInviteAck Error while :{}", e.getMessage(), e);
		}
	}

	/**
	 * Relays BYE answers. An answer left with no Via after popping is dropped, which is the case
	 * for BYEs that handleByeRequest already answered on the X-V2Dialog path.
	 */
	private void handleByeResponse(ResponseEvent responseEvent) {
		try {
			ClientTransaction clientTransaction = null;
			ServerTransaction serverTransaction = null;
			Response response = responseEvent.getResponse();
			CallIdHeader callIdHeader = (CallIdHeader) response.getHeader(CallIdHeader.NAME);
			String callID = callIdHeader.getCallId();
			Response newResponse = null;

			clientTransaction = responseEvent.getClientTransaction();
			if (clientTransaction != null && clientTransaction.getApplicationData() != null) {
				serverTransaction = (ServerTransaction) clientTransaction.getApplicationData();
				newResponse = (Response) response.clone();
				newResponse.removeFirst(ViaHeader.NAME);
				if (newResponse.getHeader(ViaHeader.NAME) == null) {
					return;
				}
				serverTransaction.sendResponse(newResponse);
			} else {
				SipProvider sipProvider = (SipProvider) responseEvent.getSource();
				response.removeFirst(ViaHeader.NAME);
				if (response.getHeader(ViaHeader.NAME) == null) {
					return;
				}
				sipProvider.sendResponse(response);
			}
			logger.info("handleByeResponse callID: {} Send  Response:\r\n{}", callID, newResponse);
		} catch (Exception e) {
			logger.error("handleByeResponse Error while {}", e.getMessage(), e);
		}
	}

	/**
	 * Accepts answers from the registrar only; anything else, such as answers from forked RLU
	 * copies, is dropped. Linked answers go out on the REGISTER server transaction, and the rest
	 * statelessly.
	 */
	private void handleRegisterResponse(ResponseEvent responseEvent, boolean fromRegistrar) {
		try {
			if (fromRegistrar == false) {
				return;
			}
			Response response = responseEvent.getResponse();
			FromHeader fromHeader = (FromHeader) response.getHeader(FromHeader.NAME);
			ClientTransaction ct = responseEvent.getClientTransaction();
			if (ct != null && ct.getApplicationData() != null) {
				ServerTransaction st = (ServerTransaction) ct.getApplicationData();
				Response newResponse = (Response) response.clone();
				newResponse.removeFirst(ViaHeader.NAME);
				st.sendResponse(newResponse);
				logger.info("handleRegisterResponse Send  Response:\r\n{}", newResponse);
			} else {
				SipProvider sipProvider = (SipProvider) responseEvent.getSource();
				response.removeFirst(ViaHeader.NAME);
				sipProvider.sendResponse(response);
				logger.info("handleRegisterResponse Send  Response:\r\n{}", response);
			}
		} catch (Exception e) {
			logger.error("handleRegisterResponse Error while {}", e.getMessage(), e);
		}
	}

	/**
	 * Relays CANCEL answers on the server transaction linked in handleCancelRequest; stateless
	 * ones are logged and dropped.
	 */
	private void handleCancelResponse(ResponseEvent responseEvent) {
		try {
			ClientTransaction clientTransaction = null;
			ServerTransaction serverTransaction = null;
			Response response = responseEvent.getResponse();
			CallIdHeader callIdHeader = (CallIdHeader) response.getHeader(CallIdHeader.NAME);
			Response newResponse = null;

			clientTransaction = responseEvent.getClientTransaction();
			if (clientTransaction != null) {
				serverTransaction = (ServerTransaction) clientTransaction.getApplicationData();
				newResponse = (Response) response.clone();
				newResponse.removeFirst(ViaHeader.NAME);
				serverTransaction.sendResponse(newResponse);
				logger.info("handleCancelResponse callID: {} Send  Response:\r\n{}", callIdHeader.getCallId(),
						newResponse);
			} else {
				logger.info("handleCancelResponse can't work stateLess cSeq: {} : callID: {}",
						response.getHeader(CSeqHeader.NAME), response.getHeader(CallIdHeader.NAME));
			}
		} catch (Exception e) {
			logger.error("handleCancelResponse Error while {}", e.getMessage(), e);
		}
	}

	/**
	 * Relays REFER answers on the server transaction linked in handleReferRequest; stateless ones
	 * are logged and dropped.
	 */
	private void handleReferResponse(ResponseEvent responseEvent) {
		try {
			ClientTransaction clientTransaction = null;
			ServerTransaction serverTransaction = null;
			Response response = responseEvent.getResponse();
			CallIdHeader callIdHeader = (CallIdHeader) response.getHeader(CallIdHeader.NAME);
			Response newResponse = null;

			clientTransaction = responseEvent.getClientTransaction();
			if (clientTransaction != null) {
				serverTransaction = (ServerTransaction) clientTransaction.getApplicationData();
				newResponse = (Response) response.clone();
				newResponse.removeFirst(ViaHeader.NAME);
				serverTransaction.sendResponse(newResponse);
				logger.info("handleReferResponse callID: {} Send  Response:\r\n{}", callIdHeader.getCallId(),
						newResponse);
			} else {
				logger.info("handleReferResponse can't work stateLess cSeq: {} : callID: {}",
						response.getHeader(CSeqHeader.NAME), response.getHeader(CallIdHeader.NAME));
			}
		} catch (Exception e) {
			logger.error("handleReferResponse Error while {}", e.getMessage(), e);
		}
	}
}
