/*
 * Runs a Spring-managed SIP proxy and registrar, loaded only when its condition class matches.
 * Incoming requests and responses go to a bounded thread pool, where each worker dispatches on the
 * request method or on the CSeq method of a response. REGISTER is checked and answered here, with
 * bindings kept in registerMap. INVITE is authenticated and then routed to a configured server, a
 * conference server, a route-via peer or a registered client. Other in-dialog requests are cloned,
 * re-addressed and relayed on a client transaction whose application data points back at the
 * server transaction, which the response handlers use to send answers back. Digest challenges draw
 * one-time nonces from issuedNonces, and call events go to whichever state machine is configured,
 * which also drives the presence (BLF) NOTIFYs.
 */
package com.welrozo.ims;

import com.welrozo.condition.EnableIMSV2_SERVER;
import com.welrozo.helper.Constants;
import com.welrozo.interfaces.sip.ClientTransaction;
import com.welrozo.interfaces.sip.Dialog;
import com.welrozo.interfaces.sip.RequestEvent;
import com.welrozo.interfaces.sip.ResponseEvent;
import com.welrozo.interfaces.sip.ServerTransaction;
import com.welrozo.interfaces.sip.SipProvider;
import com.welrozo.interfaces.sip.address.Address;
import com.welrozo.interfaces.sip.address.SipURI;
import com.welrozo.interfaces.sip.address.URI;
import com.welrozo.interfaces.sip.header.AlertInfoHeader;
import com.welrozo.interfaces.sip.header.AuthorizationHeader;
import com.welrozo.interfaces.sip.header.CSeqHeader;
import com.welrozo.interfaces.sip.header.CallIdHeader;
import com.welrozo.interfaces.sip.header.ContactHeader;
import com.welrozo.interfaces.sip.header.EventHeader;
import com.welrozo.interfaces.sip.header.ExpiresHeader;
import com.welrozo.interfaces.sip.header.ExtensionHeader;
import com.welrozo.interfaces.sip.header.FromHeader;
import com.welrozo.interfaces.sip.header.Header;
import com.welrozo.interfaces.sip.header.ProxyAuthenticateHeader;
import com.welrozo.interfaces.sip.header.ProxyAuthorizationHeader;
import com.welrozo.interfaces.sip.header.RecordRouteHeader;
import com.welrozo.interfaces.sip.header.ReferToHeader;
import com.welrozo.interfaces.sip.header.RouteHeader;
import com.welrozo.interfaces.sip.header.SubscriptionStateHeader;
import com.welrozo.interfaces.sip.header.ToHeader;
import com.welrozo.interfaces.sip.header.UserAgentHeader;
import com.welrozo.interfaces.sip.header.ViaHeader;
import com.welrozo.interfaces.sip.header.WWWAuthenticateHeader;
import com.welrozo.interfaces.sip.message.Request;
import com.welrozo.interfaces.sip.message.Response;
import com.welrozo.javax.sip.RequestEventExt;
import com.welrozo.javax.sip.ResponseEventExt;
import com.welrozo.javax.sip.SipProviderImpl;
import com.welrozo.javax.sip.Utils;
import com.welrozo.javax.sip.SipStackImpl;
import com.welrozo.javax.sip.clientauthutils.MessageDigestAlgorithm;
import com.welrozo.javax.sip.header.extensions.ReferredByHeader;
import com.welrozo.javax.sip.message.SIPRequest;
import com.welrozo.javax.sip.stack.SIPDialog;
import com.welrozo.javax.sip.stack.SIPServerTransaction;
import com.welrozo.javax.sip.stack.SIPTransaction;
import com.welrozo.model.RegisterUser;
import com.welrozo.service.BackgroundTaskService;
import com.welrozo.service.IMSV2ServerService;
import com.welrozo.service.JWTAuthenticationService;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.PreDestroy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Service;

/**
 * The collaborators are injected as Optional, so the bean still starts when the context lacks
 * them. The code reaches them through get(), after an isPresent check or behind a Constants flag
 * such as V2STATE_MACHINE or IMSV2_ROUTETO_SIPSERVER.
 */
@Service
@Conditional(EnableIMSV2_SERVER.class)
public class ImsV2ServerIMS {
	/**
	 * Passed as the source tag to every helperIMS logging call in this class.
	 */
	String className = "ImsV2ServerIMS";
	private static final Logger logger = LogManager.getLogger(ImsV2ServerIMS.class);

	@Autowired
	HelperIMS helperIMS;

	/**
	 * The V2STATE_MACHINE and IMSV2_ROUTETO_SIPSERVER flags decide whether call events go to this
	 * machine or to featureIMSStateMachine. The BLF and presence helpers at the end of the class
	 * pick one of the two the same way.
	 */
	@Autowired
	Optional<V2StateMachine> v2StateMachine;

	@Autowired
	JWTAuthenticationService jwtAuthentication;

	@Autowired
	Optional<BackgroundTaskService> backgroundTaskService;

	@Autowired
	Optional<IMSV2ServerService> imsV2ServerService;

	@Autowired
	private Optional<FeatureIMSStateMachine> featureIMSStateMachine;

	@Autowired
	Optional<ImsV2Subscriptions> imsV2Subscriptions;

	/**
	 * Each lock lets only one digest check of its kind run at a time, one for INVITE and one for
	 * REGISTER. A caller waits at most two seconds, and a timeout counts as a failed
	 * authentication, so under contention a correct answer can still be challenged again.
	 */
	private Lock matchInviteLock = new ReentrantLock();
	private Lock matchRegisterLock = new ReentrantLock();

	/**
	 * Kept as a field so the health logger can report its size. Once QUEUE_CAPACITY tasks are
	 * waiting and all MAX_POOL_SIZE threads are busy, AbortPolicy makes execute throw, and the
	 * entry points catch that.
	 */
	BlockingQueue<Runnable> IMSV2Queue = null;
	ThreadPoolExecutor IMSV2Executor = null;

	/**
	 * Shared by the periodic health log and by the delayed removal of each issued nonce.
	 */
	ScheduledThreadPoolExecutor imsv2ServerIMSScheduler = null;

	/**
	 * Bindings keyed by the user part of the From URI. This class only adds or updates entries. An
	 * entry counts as registered while its expire time, in epoch milliseconds, has not passed,
	 * which is how isUserRegistered and updateIpPortInRequestURI judge it.
	 */
	public ConcurrentHashMap<String, RegisterUser> registerMap = new ConcurrentHashMap<>();

	// The nonces of the challenges sent: each is taken by the first answer that matches with it,
	// and one left unanswered is dropped after NONCE_LIFETIME_MINUTES.
	private final Set<String> issuedNonces = ConcurrentHashMap.newKeySet();
	private static final long NONCE_LIFETIME_MINUTES = 5;

	/**
	 * Filled by routeVia(). While it is null, routeInviteRequest sends calls straight to
	 * registered clients, and handleAckRequest compares the sender with the string "null:0", which
	 * no real address matches.
	 */
	private static String routeViaIP = null;
	private static int routeViaPort = 0;
	/**
	 * These counters only grow. The health logger reports both every 30 seconds.
	 */
	private final AtomicLong imsv2RequestRejectedCount = new AtomicLong(0);
    private final AtomicLong imsv2ResponseRejectedCount = new AtomicLong(0);

	/**
	 * The pools are built in the constructor, before Spring injects any field, so they exist
	 * before any request can arrive. Following the usual ThreadPoolExecutor rules, threads above
	 * CORE_POOL_SIZE are created only once the queue is full, and refused work then raises
	 * RejectedExecutionException.
	 */
	public ImsV2ServerIMS() {
		this.imsv2ServerIMSScheduler = new ScheduledThreadPoolExecutor(Constants.MAX_POOL_SIZE);
		this.IMSV2Queue = new LinkedBlockingQueue<>(Constants.QUEUE_CAPACITY);
		this.IMSV2Executor = new ThreadPoolExecutor(Constants.CORE_POOL_SIZE, Constants.MAX_POOL_SIZE,
				Constants.KEEP_ALIVE_TIME, Constants.THREAD_TIME_UNIT, this.IMSV2Queue, Executors.defaultThreadFactory(), new ThreadPoolExecutor.AbortPolicy());
		logger.info("Initialized ImsV2ServerIMSExecutor with core: {}, max: {}, queueCapacity: {}",
				Constants.CORE_POOL_SIZE, Constants.MAX_POOL_SIZE, Constants.QUEUE_CAPACITY);
		startExecutorHealthLogger();
	}

	// The pools stop with the bean, so their threads do not outlive the application context.
	@PreDestroy
	public void shutdownExecutors() {
		// shutdownNow drops the pending nonce expiries and health-log runs. shutdown lets SIP
		// tasks that are already queued finish but accepts no new ones.
		imsv2ServerIMSScheduler.shutdownNow();
		IMSV2Executor.shutdown();
	}

	private void startExecutorHealthLogger() {
		// The first run comes 30 seconds after construction, and then one every 30 seconds. The
		// log uses error level, so it appears even where lower levels are filtered out. The catch
		// matters because a periodic task that throws is never run again by the scheduler.
		imsv2ServerIMSScheduler.scheduleAtFixedRate(() -> {
			try {
				logger.error(
						"ImsV2ServerIMS Executor Health | PoolSize={} active={} queue={} queuedTasks={} completed={} taskCount={} rejectedReq={} rejectedResp={} ",
						IMSV2Executor.getPoolSize(), IMSV2Executor.getActiveCount(), IMSV2Queue.size(),
						IMSV2Executor.getQueue().size(), IMSV2Executor.getCompletedTaskCount(),
						IMSV2Executor.getTaskCount(), imsv2RequestRejectedCount.get(),
						imsv2ResponseRejectedCount.get());
			} catch (Exception e) {
				logger.error("Error while logging ImsV2ServerIMS executor health {}", e.getMessage(), e);
			}
		}, 30, 30, TimeUnit.SECONDS);
	}


	/**
	 * Called on the SIP stack's thread. It only queues the event and returns. When the pool
	 * refuses the task, the request is answered 503 on this same thread through
	 * rejectOverloadedRequest, and the refusal is counted.
	 */
	protected void IMSV2Request(RequestEvent requestEvent) {
		try {
			this.IMSV2Executor.execute(() -> handleIMSV2Request(requestEvent));
		} catch (RejectedExecutionException ex) {
			imsv2RequestRejectedCount.incrementAndGet();
			rejectOverloadedRequest(requestEvent, "IMSV2Executor is saturated");
		} catch (Exception e) {
			logger.error("Error while handling imsV2ServerIMSRequest {}", e.getMessage(), e);
		}
	}

	/**
	 * A response cannot be answered, so a refused one is only counted and logged. The relay to the
	 * other leg then does not happen for it.
	 */
	protected void IMSV2Response(ResponseEvent responseEvent) {
		try {
			this.IMSV2Executor.execute(() -> handleIMSV2Response(responseEvent));
		} catch (RejectedExecutionException ex) {
			imsv2ResponseRejectedCount.incrementAndGet();
			logger.error("Dropping SIP response because IMSV2Executor is saturated");
		} catch (Exception e) {
			logger.error("Error while handling imsV2ServerIMSRequest {}", e.getMessage(), e);
		}
	}

	/**
	 * Builds a 503 directly from the request and does not use the pool. An ACK never receives a
	 * response in SIP, so it is dropped. With a server transaction, the 503 goes through it and
	 * the transaction is then terminated. Otherwise the 503 is sent statelessly through the
	 * provider that delivered the request. Failures here are only logged.
	 */
	private void rejectOverloadedRequest(RequestEvent requestEvent, String reason) {
		try {
			Request request = requestEvent.getRequest();
			if (request == null) {
				logger.error("Dropping SIP request due to overload: {}", reason);
				return;
			}
			if ("ACK".equals(request.getMethod())) {
				logger.error("Dropping ACK due to overload: {}", reason);
				return;
			}

			Response response = helperIMS.getMessageFactory().createResponse(Response.SERVICE_UNAVAILABLE, request);
			if (requestEvent.getServerTransaction() != null) {
				requestEvent.getServerTransaction().sendResponse(response);
				requestEvent.getServerTransaction().terminate();
			} else {
				SipProvider sipProvider = (SipProvider) requestEvent.getSource();
				sipProvider.sendResponse(response);
			}
			logger.error("Sent 503 due to overload for method {}: {}", request.getMethod(), reason);
		} catch (Exception ex) {
			logger.error("Failed to reject overloaded SIP request {}", ex.getMessage(), ex);
		}
	}

	/**
	 * Runs on a pool thread for each request. It reads the Call-ID and the From and To users for
	 * logging, then drops looping requests, marks traffic from the registrar and normalises
	 * headers. Last, it dispatches on the method, and any exception a handler lets through is
	 * logged and ends the work for that request.
	 */
	public void handleIMSV2Request(RequestEvent requestEvent) {

		String functionName = "handleIMSV2Request";
		Request request = requestEvent.getRequest();
		CallIdHeader callIDHeader = (CallIdHeader) request.getHeader(CallIdHeader.NAME);
		String callID = callIDHeader.getCallId();

		String remoteIP = ((RequestEventExt) requestEvent).getRemoteIpAddress();
		int remotePort = ((RequestEventExt) requestEvent).getRemotePort();

		String remoteIpPort = remoteIP + ":" + remotePort;

		String fromUser = ((SipURI) ((FromHeader) request.getHeader(FromHeader.NAME)).getAddress().getURI()).getUser();
		String toUser = ((SipURI) ((ToHeader) request.getHeader(ToHeader.NAME)).getAddress().getURI()).getUser();

		helperIMS.printRequestLog(className, functionName, "Received", request, remoteIpPort, fromUser, toUser);

		// A looping request gets no response at all. Only its server transaction is ended, when
		// one exists.
		if (helperIMS.checkLoopInRequest(request, remoteIpPort, callID, request.getMethod(), fromUser, toUser)) {
			helperIMS.printCustomLogs(className, functionName, "info", fromUser, toUser,
					"Loop Detected !!. Dropping the request !! \n" + request.toString());
			if (requestEvent.getServerTransaction() != null) {
				try {
					requestEvent.getServerTransaction().terminate();
				} catch (Exception e) {
					logger.error("Error while terminating loop detected transaction {}", e);
				}
			}
			return;
		}

		boolean fromRegistrar = false;
		// fromRegistrar tells the handlers whether the sender is the registrar peer. They use it
		// to decide on SDP NAT rewriting, on Alert-Info creation and on which leg a NOTIFY is
		// relayed to.
		if (helperIMS.isFromRegistrar(remoteIP, remotePort)) {
			fromRegistrar = true;
		}

		// Each helper returns the request it was given or a rewritten one. The handlers below read
		// the request again from requestEvent, not from this local variable.
		request = helperIMS.setUserAgentHeaderRequest(request, functionName);
		request = helperIMS.handleMaxForwardheader(request, functionName);
		request = helperIMS.addReceivedParamInViaHeader(request, functionName, remoteIP);

		// Handling for different SIP requests
		try {
			// MESSAGE and PRACK are accepted but get no response and are not relayed. Unknown
			// methods are only logged.
			switch (request.getMethod()) {
			case "REGISTER":
				handleRegisterRequest(requestEvent);
				break;
			case "INVITE":
				handleInviteRequest(requestEvent, fromRegistrar);
				break;
			case "BYE":
				handleByeRequest(requestEvent, fromRegistrar);
				break;
			case "ACK":
				handleAckRequest(requestEvent);
				break;
			case "CANCEL":
				handleCancelRequest(requestEvent, fromRegistrar);
				break;
			case "SUBSCRIBE":
				handleSubscribeRequest(requestEvent);
				break;
			case "NOTIFY":
				handleNotifyRequest(requestEvent, fromRegistrar);
				break;
			case "REFER":
				handleReferRequest(requestEvent, fromRegistrar);
				break;
			case "INFO":
				handleInfoRequest(requestEvent);
				break;
			case "OPTIONS":
				handleOptionRequest(requestEvent);
				break;
			case "MESSAGE":
				break;
			case "PRACK":
				break;
			case "UPDATE":
				handleUpdateRequest(requestEvent);
				break;
			default:
				logger.error("Unhandled handleIMSV2Request {}", request.getMethod());
				break;
			}

		} catch (Exception e) {
			logger.error("Exception in handleIMSV2Request Error:{}", e.getMessage(), e);
		}
	}

	/**
	 * Validates a REGISTER in a fixed order and ends at the first failure with an error response.
	 * A request that passes is either an unregister of an unknown binding, answered 200 without
	 * storing anything, or a real update. An update is written into registerMap under the user's
	 * lock, answered 200, saved to the database, published, and reported to presence watchers.
	 */
	private void handleRegisterRequest(RequestEvent requestEvent) {

		String functionName = "handleRegisterRequest";
		ServerTransaction serverTransaction = null;
		try {

			SipProvider sipProvider = (SipProvider) requestEvent.getSource();
			Request request = requestEvent.getRequest();
			serverTransaction = requestEvent.getServerTransaction();

			// Get necessary headers
			String callId = ((CallIdHeader) request.getHeader(CallIdHeader.NAME)).getCallId();

			// Obtain remote information
			String remoteIpAddress = ((RequestEventExt) requestEvent).getRemoteIpAddress();
			Integer remotePort = ((RequestEventExt) requestEvent).getRemotePort();

			FromHeader fromHeader = (FromHeader) request.getHeader(FromHeader.NAME);
			ToHeader toHeader = (ToHeader) request.getHeader(ToHeader.NAME);

			// Extract user information
			String fromHost = ((SipURI) fromHeader.getAddress().getURI()).getHost();
			String toHost = ((SipURI) toHeader.getAddress().getURI()).getHost();

			String fromUser = ((SipURI) fromHeader.getAddress().getURI()).getUser();
			String toUser = ((SipURI) toHeader.getAddress().getURI()).getUser();

			// A request that arrived without a transaction gets one here, so every later response
			// in this method goes through a transaction.
			if (serverTransaction == null) {
				helperIMS.printCustomLogs(className, functionName, "debug", fromUser, toUser,
						" ServerTransaction is null for callid: " + callId);
				serverTransaction = sipProvider.getNewServerTransaction(request);
			}

			ExpiresHeader expiresHeader = (ExpiresHeader) request.getHeader(ExpiresHeader.NAME);
			SipURI requestUri = (SipURI) request.getRequestURI();

			Long cseq = ((CSeqHeader) request.getHeader(CSeqHeader.NAME)).getSeqNumber();

			String viaHeaderTransport = ((ViaHeader) request.getHeader(ViaHeader.NAME)).getTransport();
			// This is the IP of the listening point that matches the transport in the top Via. The
			// From-host check below accepts it, and the binding stores it as the listeningIp that
			// later sends use.
			String listeningIp = sipProvider.getListeningPoint(viaHeaderTransport).getIPAddress();

			AuthorizationHeader authorizationHeader = (AuthorizationHeader) request.getHeader(AuthorizationHeader.NAME);
			String authorizationString = (authorizationHeader != null) ? authorizationHeader.toString() : null;

			UserAgentHeader userAgentHeader = (UserAgentHeader) request.getHeader(UserAgentHeader.NAME);
			String userAgent = (userAgentHeader != null && userAgentHeader.getProduct().hasNext())
					? userAgentHeader.getProduct().next().toString()
					: null;

			// Handle contact header for NAT
			helperIMS.handleContactForNAT(request, null, remoteIpAddress, remotePort, "request",
					true);
			ContactHeader contactHeader = (ContactHeader) request.getHeader(ContactHeader.NAME);
			String stringContactUri = ((SipURI) contactHeader.getAddress().getURI()).toString();

			// Set default expires header if not present
			if (expiresHeader == null) {
				if (contactHeader.getExpires() != -1)
					expiresHeader = helperIMS.getHeaderFactory().createExpiresHeader(contactHeader.getExpires());
				else
					expiresHeader = helperIMS.getHeaderFactory().createExpiresHeader(0);

				request.setExpires(expiresHeader);
			}

			Response response = null;
			// Perform validation and response
			if (!toHost.equals(requestUri.getHost())) {
				sendUnauthorizedResponse(request, serverTransaction, Response.BAD_REQUEST, "Conflict b/w ToUser & RequestURI",
						functionName);
				return;
			} else if (!(fromHost.equalsIgnoreCase(listeningIp) || helperIMS.domainSet.contains(fromHost))) {
				sendUnauthorizedResponse(request, serverTransaction, Response.BAD_REQUEST, "Bad request", functionName);
				return;
			} else if (!helperIMS.getExtensionMap().containsKey(fromUser)) {
				sendUnauthorizedResponse(request, serverTransaction, Response.NOT_FOUND, "User Not Found", functionName);
				return;
			} else if (authorizationHeader == null) {
				// create a 401 response
				sendUnauthorizedResponse(request, serverTransaction, Response.UNAUTHORIZED, null, functionName);
				return;
			} else if (authorizationHeader.getUsername() != null
					&& !authorizationHeader.getUsername().equals(fromUser)) {
				sendUnauthorizedResponse(request, serverTransaction, Response.BAD_REQUEST, "Conflict b/w FromUser & Authoriation user",
						functionName);
				return;
			} else if (!(authorizationString != null && authorizationString.contains("Bearer")
					&& (jwtAuthentication.isValid(authorizationString.replace("Authorization:", "").trim())))
					&& !matchRegisterResponse(authorizationHeader, request)) {
				sendUnauthorizedResponse(request, serverTransaction, Response.UNAUTHORIZED, "Authorization mismatch", functionName);
				return;
			}

			else if (registerMap.containsKey(fromUser) && registerMap.get(fromUser).getCallId().equals(callId)
					&& registerMap.get(fromUser).getCseq() > cseq) {
				sendUnauthorizedResponse(request, serverTransaction, Response.SERVER_INTERNAL_ERROR,
						"Lower Cseq request not Allowed from same CallID", functionName);
				return;
			}

			else if ((registerMap.containsKey(fromUser) && !registerMap.get(fromUser).getCallId().equals(callId)
					&& expiresHeader.getExpires() == 0)
					|| (!registerMap.containsKey(fromUser) && expiresHeader.getExpires() == 0)) {

				// Unregister for an unknown registration: answer 200 OK without updating the map
				response = helperIMS.getMessageFactory().createResponse(Response.OK, request);
				serverTransaction.sendResponse(response);
				publishonRedis(fromUser, expiresHeader.getExpires(), contactHeader, remoteIpAddress, remotePort);

			}

			else {

				// computeIfAbsent creates the entry atomically when two REGISTERs for a new user
				// arrive at once, so both work on the same RegisterUser.
				if (!registerMap.containsKey(fromUser))
					registerMap.computeIfAbsent(fromUser, k -> new RegisterUser());

				RegisterUser registerUser = registerMap.get(fromUser);

				// The per-user lock guards the field updates. If it cannot be had within two
				// seconds, the update is skipped, yet the 200, the database save and the publish
				// still happen with the entry as it stands.
				if (registerUser.getLock().tryLock(2, TimeUnit.SECONDS)) {
					helperIMS.printCustomLogs(className, functionName, "debug", fromUser, toUser,
							"Acquired RegisterUser lock for user: " + fromUser);
					try {
						// Update RegisterUser details
						Long currentTime = System.currentTimeMillis();
						registerUser.setCallId(callId);
						registerUser.setContact(stringContactUri);
						registerUser.setCseq(cseq);
						// Example: Expires 3600 at time T ms gives an expire time of T +
						// 3,600,000. Expires 0 gives T, so isUserRegistered turns false right
						// after this millisecond. The 1000L keeps the product in long arithmetic.
						registerUser.setExpireTime(
								currentTime + (expiresHeader.getExpires() * 1000L));
						registerUser.setExpiresAt(
								helperIMS.getISTfromEpoch(registerUser.getExpireTime(), TimeUnit.MILLISECONDS));
						registerUser.setExpireToken(expiresHeader.getExpires());

						// An unregister leaves lastRegistrationTime at its earlier value. Only a
						// nonzero Expires moves it.
						if (expiresHeader.getExpires() != 0) {
							registerUser.setLastRegistrationTime(
									helperIMS.getISTfromEpoch(currentTime, TimeUnit.MILLISECONDS));

						}

						registerUser.setRemoteIpAddress(remoteIpAddress);
						registerUser.setRemotePort(remotePort);
						// The transport is stored in upper case because forwardInviteRequest and
						// handleOtherNotifyRequest join it with the listening IP to form the key
						// into the provider map.
						registerUser.setListeningTransport(viaHeaderTransport.toUpperCase());
						registerUser.setListeningIp(listeningIp);
						registerUser.setRegisterDomain(fromHost);
						registerUser.setListeningPort(
								sipProvider.getListeningPoint(viaHeaderTransport).getPort());

					} catch (Exception e) {
						logger.error("Error while Updating User {} in handleRegisterRequest ", fromUser);
					} finally {
						registerUser.getLock().unlock();
						helperIMS.printCustomLogs(className, functionName, "debug", fromUser, toUser,
								"Released RegisterUser lock for user: " + fromUser);
					}

				} else {
					helperIMS.printCustomLogs(className, functionName, "warn", fromUser, toUser,
							"Failed to acquir RegisterUser lock within 2 seconds for user: " + fromUser);
				}

				// Send 200 OK response
				response = helperIMS.getMessageFactory().createResponse(Response.OK, request);
				// The 200 echoes the Contact as left by the NAT helper and the Expires value
				// actually applied, including one synthesized above.
				response.setHeader(contactHeader);
				response.setHeader(expiresHeader);
				serverTransaction.sendResponse(response);

				// Save registration in database
				imsV2ServerService.get().saveRegisterationsInDatabase(registerUser, fromUser, userAgent);
				imsV2ServerService.get().setSgwUserOff(fromUser, expiresHeader.getExpires());
				// Publish Register Event on Redis
				publishonRedis(fromUser, expiresHeader.getExpires(), contactHeader, remoteIpAddress, remotePort);
				// Notify presence subscribers
				if (expiresHeader.getExpires() <= 0)
					IMSV2Executor.submit(() -> {
						sendCustomNotify(fromUser, "Unregistered", "Unregistered");
					});
				else
					IMSV2Executor.submit(() -> {
						sendCustomNotify(fromUser, "registered", "On The Phone");
					});

			}
			helperIMS.printResponseLog(className, functionName, "Send", response, null, fromUser, toUser);

		} catch (Exception e) {

			logger.error("handleRegisterRequest Error while Processing Request{}", e.getMessage(), e);
			// Any exception answers 500, through the transaction if one was obtained, otherwise
			// statelessly.
			exceptionResponse(requestEvent, serverTransaction);
		}
	}

	/**
	 * Decides how an INVITE is handled. A call to an "enm" extension is refused first. Then a
	 * re-INVITE inside an existing dialog is forwarded without authentication. Then traffic from
	 * known servers and inbound gateways is routed without credentials. Any other request must
	 * carry a valid bearer token or a digest answer, or it is challenged with 407.
	 */
	private void handleInviteRequest(RequestEvent requestEvent, boolean fromRegistrar) {

		String functionName = "handleInviteRequest";
		ServerTransaction serverTransaction = null;
		try {
			SipProvider sipProvider = (SipProvider) requestEvent.getSource();
			Request request = requestEvent.getRequest();
			String remoteIpAddress = ((RequestEventExt) requestEvent).getRemoteIpAddress();
			int remotePort = ((RequestEventExt) requestEvent).getRemotePort();
			String callId = ((CallIdHeader) request.getHeader(CallIdHeader.NAME)).getCallId();
			String fromUser = ((SipURI) ((FromHeader) request.getHeader(FromHeader.NAME)).getAddress().getURI())
					.getUser();
			String toUser = ((SipURI) ((ToHeader) request.getHeader(ToHeader.NAME)).getAddress().getURI()).getUser();

			ProxyAuthorizationHeader proxyAuthorizationHeader = (ProxyAuthorizationHeader) request
					.getHeader(ProxyAuthorizationHeader.NAME);
			AuthorizationHeader authorizationHeader = (AuthorizationHeader) request.getHeader(AuthorizationHeader.NAME);
			String authorizationString = (authorizationHeader != null) ? authorizationHeader.toString() : null;
			Header bearerTokenHeader = request.getHeader("Bearer-Token");
			serverTransaction = requestEvent.getServerTransaction();

			if (serverTransaction == null) {
				helperIMS.printCustomLogs(className, functionName, "debug", fromUser, toUser,
						" ServerTransaction is null for callid: " + callId);
				serverTransaction = sipProvider.getNewServerTransaction(request);
			}

			// A call to an extension of type "enm" is refused with 480. A "keypressed"
			// notification naming the called extension goes to the caller's watchers, and no call
			// leg is created.
			if (helperIMS.checkExtensionGivenType(toUser, "enm")) {
				sendUnauthorizedResponse(request, serverTransaction, Response.TEMPORARILY_UNAVAILABLE, "ENM Triggered successfully", functionName);
				IMSV2Executor.submit(() -> {
					sendCustomNotify(fromUser, "keypressed", toUser);
				});
				return;
			}

			// A dialog on the event means a re-INVITE. It is forwarded through the dialog branch
			// of forwardInviteRequest, with a null address and port, because the target then comes
			// from the existing route set.
			if (requestEvent.getDialog() != null) {
				helperIMS.printCustomLogs(className, functionName, "debug", fromUser, toUser,
						" Dialog is already established for callid: " + callId);
				forwardInviteRequest(requestEvent, serverTransaction, null, null, false, fromRegistrar);
			} else if (remoteIpAddress.equals(Constants.SIPSERVER_IP)
					|| remoteIpAddress.equals(Constants.SIPREGISTRAR_IP)
					|| remoteIpAddress.equals(Constants.CONFERENCING_SERVER_IP)
					|| helperIMS.isFromInboundGatewayIP(remoteIpAddress)) {
				routeInviteRequest(requestEvent, serverTransaction, remoteIpAddress, remotePort, fromRegistrar);

			} else if ((authorizationString != null && authorizationString.contains("Bearer")
					&& (jwtAuthentication.isValid(authorizationString.replace("Authorization:", "").trim())))
					|| (bearerTokenHeader != null && (jwtAuthentication.isValidToken(bearerTokenHeader.toString())))
					|| matchInviteResponse(proxyAuthorizationHeader, request)) {

				routeInviteRequest(requestEvent, serverTransaction, remoteIpAddress, remotePort, fromRegistrar);
			} else if (authorizationHeader == null && proxyAuthorizationHeader == null) {

				sendUnauthorizedResponse(request, serverTransaction, Response.PROXY_AUTHENTICATION_REQUIRED, null, functionName);
			} else {
				sendUnauthorizedResponse(request, serverTransaction, Response.PROXY_AUTHENTICATION_REQUIRED, "Authorization mismatch", functionName);
			}
		} catch (Exception ex) {
			logger.error("Error in handleInviteRequest Method: {}  callID: {} Error: {}",
					requestEvent.getRequest().getMethod(), requestEvent.getRequest().getHeader(CallIdHeader.NAME),
					ex.getLocalizedMessage(), ex);
			exceptionResponse(requestEvent, serverTransaction);
		}
	}

	/**
	 * Sends 100 Trying to the caller first, then chooses the destination. A broadcast or emergency
	 * header, or a called user of the SIP-server type, sends the call to the SIP server. Otherwise
	 * the called user's type and registration decide.
	 */
	private void routeInviteRequest(RequestEvent requestEvent, ServerTransaction serverTransaction, String remoteIp,
			int remotePort, boolean fromRegistrar) {

		String functionName = "routeInviteRequest";
		try {
			Request request = requestEvent.getRequest();
			ToHeader toHeader = (ToHeader) request.getHeader(ToHeader.NAME);
			String toUser = ((SipURI) toHeader.getAddress().getURI()).getUser();
			String fromUser = ((SipURI) ((FromHeader) request.getHeader(FromHeader.NAME)).getAddress().getURI())
					.getUser();
			String callId = ((CallIdHeader) request.getHeader(CallIdHeader.NAME)).getCallId();

			Header mcxbroadcastHeader = request.getHeader("X-mcxbroadcast");
			Header ecbroadcastHeader = request.getHeader("X-Ec-Broadcast");
			Header pabroadcastHeader = request.getHeader("X-Pa-Broadcast");
			Header publicEmergencyHeader = request.getHeader("X-Public-Emergency");
			Response response = helperIMS.getMessageFactory().createResponse(Response.TRYING, request);
			serverTransaction.sendResponse(response);

			// The order of checks below is: VoLTE/VoNR user, then conference user, then route-via
			// mode, then a current registration, then unknown or unregistered. The first match
			// wins.
			if (!(mcxbroadcastHeader != null || ecbroadcastHeader != null || pabroadcastHeader != null
					|| publicEmergencyHeader != null)
					&& !helperIMS.checkUserType(toUser, Constants.SIPSERVER_ADDRESS)) {
				if (helperIMS.isVolteVonr(toUser)) {
					helperIMS.printCustomLogs(className, functionName, "info", fromUser, toUser,
							"Forwarding Invite to SBC(SipRegistrar) Address: " + Constants.SIPREGISTRAR_IP + ":"
									+ Constants.SIPREGISTRAR_PORT + " for callId: " + callId);
					forwardInviteRequest(requestEvent, serverTransaction, Constants.SIPREGISTRAR_IP,
							Constants.SIPREGISTRAR_PORT, false, fromRegistrar);

				} else if (helperIMS.checkUserType(toUser, Constants.CONFERENCESERVER_ADDRESS)) {
					// attach header X-coral_sbc_callid:CallId, fetch ip & port of the conference
					// from the extension map, send invite
					Header X_coral_sbc_callid_Header = helperIMS.getHeaderFactory().createHeader("X-coral_sbc_callid",
							callId);
					// The incoming Call-ID travels in X-coral_sbc_callid on the forwarded INVITE,
					// since the outgoing leg is a new transaction.
					request.addHeader(X_coral_sbc_callid_Header);
					// In the extension map entry, index 6 holds the conference IP and index 7 its
					// port. A port of 0 becomes 5060, and a null IP falls back to the configured
					// conferencing server address.
					String ConferenceIp = helperIMS.getExtensionMap().get(toUser).get(6);

					if (ConferenceIp != null) {
						int conferencePort = Integer
								.valueOf(helperIMS.getExtensionMap().get(toUser).get(7));
						conferencePort = (conferencePort == 0) ? 5060 : conferencePort;

						helperIMS.printCustomLogs(className, functionName, "info", fromUser, toUser,
								"Forwarding Invite to ConferenceServer Address: " + ConferenceIp + ":" + conferencePort
										+ " for callId: " + callId);
						forwardInviteRequest(requestEvent, serverTransaction, ConferenceIp, conferencePort, false,
								fromRegistrar);
					} else {

						helperIMS.printCustomLogs(className, functionName, "info", fromUser, toUser,
								"Forwarding Invite to ConferenceServer Address: " + Constants.CONFERENCING_SERVER_IP
										+ ":" + Constants.CONFERENCING_SERVER_PORT + " for callId: " + callId);
						forwardInviteRequest(requestEvent, serverTransaction, Constants.CONFERENCING_SERVER_IP,
								Constants.CONFERENCING_SERVER_PORT, false, fromRegistrar);
					}

				} else if (routeViaIP != null) {
					// In route-via mode, traffic from the route-via peer or from a known server is
					// delivered to the registered client, or refused with 480. Traffic from
					// anywhere else is handed to the route-via address.
					if (remoteIp.equals(routeViaIP) || remoteIp.equals(Constants.SIPSERVER_IP)
							|| remoteIp.equals(Constants.SIPREGISTRAR_IP)
							|| remoteIp.equals(Constants.CONFERENCING_SERVER_IP)) {

						if (isUserRegistered(toUser)) {

							helperIMS.printCustomLogs(className, functionName, "info", fromUser, toUser,
									"Enabled routeVia Forwarding Invite to Client: " + toUser + " for callId: "
											+ callId);

							forwardInviteRequest(requestEvent, serverTransaction,
									registerMap.get(toUser).getRemoteIpAddress(),
									registerMap.get(toUser).getRemotePort(), true, fromRegistrar);
						} else {
							helperIMS.printCustomLogs(className, functionName, "info", fromUser, toUser,
									"Enabled routeVia Client: " + toUser + " is not registered for callId: "
											+ callId);

							sendUnauthorizedResponse(request, serverTransaction, Response.TEMPORARILY_UNAVAILABLE, "User Not Registered",
									functionName);
						}
					} else {

						helperIMS.printCustomLogs(className, functionName, "info", fromUser, toUser,
								"Enabled routeVia Forwarding Invite to routeVia Adrress: " + routeViaIP + ":"
										+ routeViaPort + " for callId: " + callId);
						forwardInviteRequest(requestEvent, serverTransaction, routeViaIP, routeViaPort, false,
								fromRegistrar);
					}

				} else if (routeViaIP == null && isUserRegistered(toUser)) {

					helperIMS.printCustomLogs(className, functionName, "info", fromUser, toUser,
							"Forwarding Invite to Client: " + toUser + " Address: "
									+ registerMap.get(toUser).getRemoteIpAddress() + ":"
									+ registerMap.get(toUser).getRemotePort() + " for callId: " + callId);

					forwardInviteRequest(requestEvent, serverTransaction,
							registerMap.get(toUser).getRemoteIpAddress(), registerMap.get(toUser).getRemotePort(), true,
							fromRegistrar);
				} else if (!helperIMS.getExtensionMap().containsKey(toUser)) {

					// An extension unknown to the extension map gets 404. A known extension with
					// no current binding gets 480, which sendUnauthorizedResponse marks with
					// X-kemfailure_cause.
					sendUnauthorizedResponse(request, serverTransaction, Response.NOT_FOUND, "User Not Found", functionName);
				} else {

					sendUnauthorizedResponse(request, serverTransaction, Response.TEMPORARILY_UNAVAILABLE, "User Not Registered", functionName);
				}
			} else {

				helperIMS.printCustomLogs(className, functionName, "info", fromUser, toUser,
						"Forwarding Invite to SipServer Address: " + Constants.SIPSERVER_IP + ":"
								+ Constants.SIPSERVER_PORT + " for callId: " + callId);
				forwardInviteRequest(requestEvent, serverTransaction, Constants.SIPSERVER_IP, Constants.SIPSERVER_PORT,
						false, fromRegistrar);
			}
		} catch (Exception ex) {
			// An exception here is only logged. The 100 Trying may already have gone out, and this
			// method sends no final response.
			logger.error("Error in routeInviteRequest Method: {}  callID: {} Error: {}",
					requestEvent.getRequest().getMethod(), requestEvent.getRequest().getHeader(CallIdHeader.NAME),
					ex.getLocalizedMessage(), ex);
		}
	}

	/**
	 * Builds and sends the outgoing INVITE. It copies the request, picks the egress transport,
	 * port and IP, sets the Request-URI, adds a Record-Route pair, Via and NAT changes, and strips
	 * credentials. It then links both transactions and both dialogs to each other and reports the
	 * call before sending. privateCall true targets a registered client's contact, false targets
	 * SERVER_IP:SERVER_PORT.
	 */
	private void forwardInviteRequest(RequestEvent requestEvent, ServerTransaction serverTransaction, String SERVER_IP,
			Integer SERVER_PORT, Boolean privateCall, boolean fromRegistrar) {

		String functionName = "forwardInviteRequest";

		try {

			// For a re-INVITE, the IP and port are null and this becomes "null:null". That matches
			// no configured address, so the default transport values stay in place.
			String SERVER_ADRESS = SERVER_IP + ":" + SERVER_PORT;
			String listeningTransport = "UDP";
			int listeningPort = Constants.LISTEN_UDP_PORT;
			String listeningIp = Constants.LISTEN_IP_ADDRESS;

			SipProvider receivedOnSipProvider = (SipProvider) requestEvent.getSource();

			Request request = requestEvent.getRequest();

			ToHeader toHeader = (ToHeader) request.getHeader(ToHeader.NAME);
			AlertInfoHeader alertInfoHeader = (AlertInfoHeader) request.getHeader(AlertInfoHeader.NAME);
			String toUser = ((SipURI) toHeader.getAddress().getURI()).getUser();
			String callId = ((CallIdHeader) request.getHeader(CallIdHeader.NAME)).getCallId();
			String viaHeaderTransport = ((ViaHeader) request.getHeader(ViaHeader.NAME)).getTransport();
			RecordRouteHeader recordRouteHeader = (RecordRouteHeader) request.getHeader(RecordRouteHeader.NAME);
			String remotePartyId = Optional
					.ofNullable((ExtensionHeader) request.getHeader("Remote-Party-ID"))
					.map(ExtensionHeader::getValue).orElse(null);

			FromHeader fromHeader = (FromHeader) request.getHeader(FromHeader.NAME);
			Address fromAddress = fromHeader.getAddress();
			String fromUser = ((SipURI) fromAddress.getURI()).getUser();
			String fromName = fromAddress.getDisplayName();
			// A display name of "Unavailable" (in any case) is replaced by the user part, and the
			// same word in Remote-Party-ID is replaced too. These edits change the received
			// request before it is cloned, so the outgoing copy carries them as well.
			if (fromName != null && !fromName.isEmpty() && fromName.equalsIgnoreCase("Unavailable")) {
				fromName = fromUser;
				fromAddress.setDisplayName(fromName);
			}

			if (remotePartyId != null && !remotePartyId.isEmpty()
					&& (remotePartyId.contains("Unavailable") || remotePartyId.contains("unavailable"))) {
				remotePartyId = remotePartyId.replace("Unavailable", fromUser);
				remotePartyId = remotePartyId.replace("unavailable", fromUser);
				Header newRemotePartyIdHeader = helperIMS.getHeaderFactory()
						.createHeader("Remote-Party-ID", remotePartyId);
				request.removeHeader("Remote-Party-ID");
				request.addHeader(newRemotePartyIdHeader);
			}

			if (serverTransaction == null) {
				helperIMS.printCustomLogs(className, functionName, "debug", fromUser, toUser,
						" ServerTransaction is null for callid: " + callId);
				serverTransaction = receivedOnSipProvider.getNewServerTransaction(request);
			}

			SIPDialog serverDialog = (SIPDialog) serverTransaction.getDialog();

			// The clone is what goes out, and the original stays with the server transaction.
			// Route headers are removed from the copy, so it travels by its rewritten Request-URI.
			Request inviteRequest = (Request) request.clone();
			SipURI requestURI = (SipURI) inviteRequest.getRequestURI();

			// this method to remove route headers
			inviteRequest = helperIMS.removeRouteHeaders(inviteRequest, request.getMethod() + ":" + callId);

			// For registrar traffic that has no typed Alert-Info, the raw header value is read and
			// trimmed of leading and trailing non-alphanumerics; for example "<abc>" becomes
			// "abc". It is then carried as the info parameter of a new Alert-Info whose URI is
			// toUser at the listening IP.
			if (fromRegistrar && alertInfoHeader == null) {
				String alertInfoValue = helperIMS.getUnrecognizedHeaderValue(request, "Alert-Info",
						"handleInviteRequest");

				alertInfoValue = alertInfoValue.replaceAll("^[^a-zA-Z0-9]+|[^a-zA-Z0-9]+$", "");
				SipURI alertInfoURI = helperIMS.getAddressFactory().createSipURI(toUser, Constants.LISTEN_IP_ADDRESS);
				alertInfoHeader = helperIMS.getHeaderFactory().createAlertInfoHeader(alertInfoURI);
				alertInfoHeader.setParameter("info", alertInfoValue);
				inviteRequest.setHeader(alertInfoHeader);
			}
			// INVITEs sent to the configured SIP server address carry X-ForwardRoute: true.
			if (SERVER_ADRESS != null && SERVER_ADRESS.equalsIgnoreCase(Constants.SIPSERVER_ADDRESS)) {
				Header X_ForwardRoute = helperIMS.getHeaderFactory().createHeader("X-ForwardRoute", "true");
				inviteRequest.addHeader(X_ForwardRoute);
			}

			// A private call leaves on the transport, port and IP its target client registered on.
			// A server-bound call uses the transport configured for that server (UDP when none
			// match) and the port of that transport, and stays on LISTEN_IP_ADDRESS.
			if (privateCall != null) {
				if (privateCall) {
					listeningTransport = registerMap.get(toUser).getListeningTransport();
					listeningPort = registerMap.get(toUser).getListeningPort();
					listeningIp = registerMap.get(toUser).getListeningIp();
				} else {
					if (SERVER_ADRESS != null) {
						if (Constants.SIPSERVER_ADDRESS.equals(SERVER_ADRESS)) {
							listeningTransport = Constants.SIPSERVER_TRANSPORT;
						} else if (Constants.SIPREGISTRAR_ADDRESS.equals(SERVER_ADRESS)) {
							listeningTransport = Constants.SIPREGISTRAR_TRANSPORT;
						} else if (Constants.CONFERENCESERVER_ADDRESS.equals(SERVER_ADRESS)) {
							listeningTransport = Constants.CONFERENCINGSERVER_TRANSPORT;
						}
					}
					listeningTransport = listeningTransport.toUpperCase();
					listeningPort = getPortAccordingToTransport(listeningTransport);
				}
			}

			// A new call gets a Request-URI pointing at the chosen destination. A re-INVITE
			// instead has its CSeq renumbered, its transport derived from Route or Request-URI,
			// and possibly its target moved by updateIpPortInRequestURI.
			if (requestEvent.getDialog() == null) {

				if (privateCall != null && Boolean.TRUE.equals(privateCall)) {
					inviteRequest.setRequestURI((SipURI) helperIMS.getAddressFactory()
							.createURI(registerMap.get(toUser).getContact()));

				} else {

					requestURI.setHost(SERVER_IP);
					requestURI.setPort(SERVER_PORT);
					requestURI.setTransportParam(listeningTransport);
					inviteRequest.setRequestURI(requestURI);
				}

				// Two Record-Route entries are added: the listening point the request arrived on,
				// then the one it leaves from. Because addFirst puts each at the top, the outbound
				// entry ends up first. Example: arriving UDP on A:5060 and leaving TCP on A:5061
				// gives <sip:A:5061;transport=TCP;lr> above <sip:A:5060;transport=UDP;lr>.
				if (recordRouteHeader == null) {

					SipURI forwardURI = helperIMS.getAddressFactory().createSipURI(null,
							receivedOnSipProvider.getListeningPoint(viaHeaderTransport)
									.getIPAddress());
					// adding the receiving listening port to record Route header
					forwardURI.setPort(
							receivedOnSipProvider.getListeningPoint(viaHeaderTransport).getPort());
					forwardURI.setTransportParam(viaHeaderTransport);
					forwardURI.setLrParam();
					Address address = helperIMS.getAddressFactory().createAddress(forwardURI);
					recordRouteHeader = helperIMS.getHeaderFactory().createRecordRouteHeader(address);
					inviteRequest.addFirst(recordRouteHeader);

					SipURI forwardURI2 = helperIMS.getAddressFactory().createSipURI(null, listeningIp);
					forwardURI2.setPort(listeningPort); // adding outgoing listening port to record Route header
					forwardURI2.setTransportParam(listeningTransport);
					forwardURI2.setLrParam();
					Address address2 = helperIMS.getAddressFactory().createAddress(forwardURI2);
					recordRouteHeader = helperIMS.getHeaderFactory().createRecordRouteHeader(address2);
					inviteRequest.addFirst(recordRouteHeader);

				} else {
					// If the top Record-Route already names this proxy's inbound or outbound
					// address, the pair is taken as present and nothing is added.
					String recordRouteIPPort = ((SipURI) recordRouteHeader.getAddress().getURI()).getHost() + ":"
							+ ((SipURI) recordRouteHeader.getAddress().getURI()).getPort();

					if (!recordRouteIPPort.equalsIgnoreCase(
							(receivedOnSipProvider.getListeningPoint(viaHeaderTransport)
									.getIPAddress() + ":"
									+ receivedOnSipProvider.getListeningPoint(viaHeaderTransport)
											.getPort()))
							&& !recordRouteIPPort.equalsIgnoreCase(listeningIp + ":" + listeningPort)) {

						SipURI forwardURI = helperIMS.getAddressFactory().createSipURI(null,
								receivedOnSipProvider.getListeningPoint(viaHeaderTransport)
										.getIPAddress());

						// adding the receiving listening port to record Route header
						forwardURI.setPort(receivedOnSipProvider
								.getListeningPoint(viaHeaderTransport).getPort());
						forwardURI.setTransportParam(viaHeaderTransport);
						forwardURI.setLrParam();
						Address address = helperIMS.getAddressFactory().createAddress(forwardURI);
						recordRouteHeader = helperIMS.getHeaderFactory().createRecordRouteHeader(address);
						inviteRequest.addFirst(recordRouteHeader);

						SipURI forwardURI2 = helperIMS.getAddressFactory().createSipURI(null, listeningIp);
						forwardURI2.setPort(listeningPort); // adding outgoing listening port to record Route header
						forwardURI2.setTransportParam(listeningTransport);
						forwardURI2.setLrParam();
						Address address2 = helperIMS.getAddressFactory().createAddress(forwardURI2);
						recordRouteHeader = helperIMS.getHeaderFactory().createRecordRouteHeader(address2);
						inviteRequest.addFirst(recordRouteHeader);
					}
				}
			} else {

				inviteRequest = handleCseqInRequest(requestEvent, inviteRequest);
				listeningTransport = findTransportFromRequest(inviteRequest, listeningTransport);
				listeningPort = getPortAccordingToTransport(listeningTransport);
				inviteRequest = updateIpPortInRequestURI(inviteRequest, listeningTransport);
			}

			helperIMS.printCustomLogs(className, functionName, "info", fromUser, toUser,
					"Values of variables listeningIP: " + listeningIp + " listeningPort: " + listeningPort
							+ " listeningTransport: " + listeningTransport);

			// The Contact is adjusted for NAT against the sender's address. When NAT is on and the
			// INVITE came from the registrar, the IP4 addresses in the SDP are replaced with the
			// public IP.
			helperIMS.handleContactForNAT(inviteRequest, null, ((RequestEventExt) requestEvent).getRemoteIpAddress(),
					((RequestEventExt) requestEvent).getRemotePort(), "request", true);
			if (Constants.NAT && fromRegistrar) {
				helperIMS.modifySDP(inviteRequest, null, "request", "IP4",
						Constants.PUBLIC_IP_ADDRESS);
			}

			// rport asks the next hop to reply to the source port. The branch is left null here,
			// unlike in the ACK handler, because this request is sent through a client
			// transaction.
			ViaHeader viaHeader = helperIMS.getHeaderFactory().createViaHeader(listeningIp, listeningPort,
					listeningTransport, null);
			viaHeader.setRPort();
			inviteRequest.addFirst(viaHeader);

			// Credentials and Bearer-Token are removed, so they are not passed to the next hop.
			inviteRequest.removeHeader("Authorization");
			inviteRequest.removeHeader("Proxy-Authorization");
			inviteRequest.removeHeader("Bearer-Token");

			helperIMS.printRequestLog(className, functionName, "Send", inviteRequest, null, fromUser, toUser);
			// The provider key is "ip:TRANSPORT". A key with no provider gives null, and the
			// resulting exception is caught below and answered with 500.
			SipProvider clientSipProvider = helperIMS.getSipProviders()
					.get(listeningIp + ":" + listeningTransport);
			ClientTransaction clientTransaction = clientSipProvider.getNewClientTransaction(inviteRequest);
			// Each transaction points at the other through its application data, and each dialog
			// points at the other. The response handlers reach the caller through the client
			// transaction's link, and BYE, ACK, CANCEL and NOTIFY reach the far leg through the
			// dialog link. Sequence-number validation is turned off on both dialogs, since CSeq
			// values on the two legs can differ once handleCseqInRequest renumbers them.
			clientTransaction.setApplicationData(serverTransaction);
			serverTransaction.setApplicationData(clientTransaction);
			SIPDialog clientDialog = (SIPDialog) clientTransaction.getDialog();

			clientDialog.setSipProvider(
					(SipProviderImpl) helperIMS.getSipProviders().get(listeningIp + ":" + listeningTransport));

			serverDialog.setApplicationData(clientDialog);
			clientDialog.setApplicationData(serverDialog);
			clientDialog.disableSequenceNumberValidation();
			serverDialog.disableSequenceNumberValidation();

			// The call is tracked before the INVITE leaves, so an answer that comes at once finds it.
			if (Constants.IMSV2_ROUTETO_SIPSERVER && Constants.V2STATE_MACHINE) {
				SIPDialog dialog = (SIPDialog) serverTransaction.getDialog();
				if (fromRegistrar) {
					request.setRequestURI(inviteRequest.getRequestURI());
				}
				featureIMSStateMachine.get().onInviteUpdate(dialog, fromRegistrar, fromUser, toUser);
			} else if (Constants.V2STATE_MACHINE) {
				String key = callId + ":" + ((SipURI) serverDialog.getRemoteParty().getURI()).getUser();
				v2StateMachine.get().onInviteUpdate(serverDialog, key, fromUser, toUser);

				if (!v2StateMachine.get().isHoldRequest(request)) {
					key = callId + ":" + ((SipURI) clientDialog.getRemoteParty().getURI()).getUser();
					v2StateMachine.get().onInviteUpdate(clientDialog, key, fromUser, toUser);
				}
			}
			clientTransaction.sendRequest();
		} catch (Exception ex) {
			logger.error("Error in forwardInviteRequest Method: {}  callID: {} Error: {}",
					requestEvent.getRequest().getMethod(), requestEvent.getRequest().getHeader(CallIdHeader.NAME),
					ex.getLocalizedMessage(), ex);
			exceptionResponse(requestEvent, serverTransaction);
		}
	}

	/**
	 * Answers the CANCEL with 200 at once. It then finds the forwarded INVITE's client transaction
	 * through the server dialog's last transaction and relays a CANCEL built from it. After the
	 * try, the state machine is told, or the dialog release is queued when neither machine is
	 * configured, and BLF is refreshed.
	 */
	private void handleCancelRequest(RequestEvent requestEvent, boolean fromRegistrar) {

		String functionName = "handleCancelRequest";
		SIPServerTransaction serverTransaction = null;
		Request request = requestEvent.getRequest();
		String fromUser = ((SipURI) ((FromHeader) request.getHeader(FromHeader.NAME)).getAddress().getURI()).getUser();
		String toUser = ((SipURI) ((ToHeader) request.getHeader(ToHeader.NAME)).getAddress().getURI()).getUser();
		String callId =  ((CallIdHeader) request.getHeader(CallIdHeader.NAME)).getCallId();

		try {
			// Initialize variables for UDP transport and default listening ip
			String listeningTransport = "UDP";
			String listeningIp = Constants.LISTEN_IP_ADDRESS;
			serverTransaction = (SIPServerTransaction) requestEvent.getServerTransaction();
			// This 200 answers the CANCEL itself. This method sends no final response for the
			// INVITE.
			Response response = helperIMS.getMessageFactory().createResponse(Response.OK, request);
			serverTransaction.sendResponse(response);

			Request cancelRequest = null;
			SIPDialog serverDialog = (SIPDialog) requestEvent.getDialog();

			// The dialog's last transaction is expected to carry, as application data, the client
			// transaction that forwardInviteRequest linked. createCancel then copies that INVITE's
			// branch and route. With no dialog, the CANCEL is only logged.
			if (serverDialog != null && serverDialog.getLastTransaction() != null) {
				ClientTransaction inviteClientTransaction = (ClientTransaction) serverDialog.getLastTransaction()
						.getApplicationData();
				cancelRequest = inviteClientTransaction.createCancel();

				// Find the appropriate transport for the CANCEL request
				listeningTransport = findTransportFromRequest(cancelRequest, listeningTransport);
				cancelRequest = updateIpPortInRequestURI(cancelRequest, listeningTransport);

				cancelRequest.removeHeader("Authorization");
				cancelRequest.removeHeader("Proxy-Authorization");
				
				
				ClientTransaction clientTransaction = helperIMS.getSipProviders().get(listeningIp + ":" + listeningTransport)
						.getNewClientTransaction(cancelRequest);
				clientTransaction.setApplicationData(serverTransaction);
				clientTransaction.sendRequest();

				// Print log for the sent CANCEL request
				helperIMS.printRequestLog(className, functionName, "Send", cancelRequest, null, fromUser, toUser);
				
			} else {
				helperIMS.printCustomLogs(className, functionName, "info", fromUser, toUser,
						"No associated Invite Transaction is found for callId:" + callId + " .Dropping the Cancel Request: \n"
								+ request);
			}
		} catch (Exception e) {
			logger.error("Error in handleCancelRequest Method: {} callID: {} Error: {}",
					requestEvent.getRequest().getMethod(), requestEvent.getRequest().getHeader(CallIdHeader.NAME),
					e.getLocalizedMessage(), e);
			exceptionResponse(requestEvent, serverTransaction);
		}
		// This runs even after an exception above, as long as a server transaction and its dialog
		// exist.
		if (Constants.IMSV2_ROUTETO_SIPSERVER && Constants.V2STATE_MACHINE && serverTransaction != null && serverTransaction.getDialog() != null) {

			SIPDialog dialog = (SIPDialog) serverTransaction.getDialog();
			featureIMSStateMachine.get().onCancelUpdate(dialog, fromRegistrar, fromUser, toUser);
		} else if (Constants.V2STATE_MACHINE && serverTransaction != null && serverTransaction.getDialog() != null) {
			SIPDialog serverDialog = (SIPDialog) serverTransaction.getDialog();
			String key = callId + ":" + ((SipURI) serverDialog.getRemoteParty().getURI()).getUser();
			v2StateMachine.get().onCancelUpdate(serverDialog, key, fromUser, toUser);
		} else {
			releaseTerminatedDialog(callId, fromUser, toUser);
		}
		handleBLF(fromUser, toUser, callId);
	}

	/**
	 * Relays a BYE to the other leg. It renumbers the CSeq, strips routes, picks the transport and
	 * target, adds a Via and strips credentials. Inside a linked dialog, the BYE goes out through
	 * the other leg's dialog on a new client transaction and the state machine is told. Otherwise
	 * it is sent statelessly.
	 */
	private void handleByeRequest(RequestEvent requestEvent, boolean fromRegistrar) {

		String functionName = "handleByeRequest";
		ServerTransaction serverTransaction = null;
		Request request = requestEvent.getRequest();
		String fromUser = ((SipURI) ((FromHeader) request.getHeader(FromHeader.NAME)).getAddress().getURI()).getUser();
		String toUser = ((SipURI) ((ToHeader) request.getHeader(ToHeader.NAME)).getAddress().getURI()).getUser();
		String callId = ((CallIdHeader) request.getHeader(CallIdHeader.NAME)).getCallId();
		SIPDialog clientDialog = null;
		SIPDialog serverDialog = null;

		try {

			String listeningTransport = "UDP";
			int listeningPort = Constants.LISTEN_UDP_PORT;
			String listeningIp = Constants.LISTEN_IP_ADDRESS;
			serverTransaction = requestEvent.getServerTransaction();

			Request byeRequest = (Request) request.clone();
			byeRequest = handleCseqInRequest(requestEvent, byeRequest);
			// this method to remove all route header in request
			byeRequest = helperIMS.removeRouteHeaders(byeRequest, request.getMethod() + ":" + callId);

			listeningTransport = findTransportFromRequest(byeRequest, listeningTransport);
			listeningPort = getPortAccordingToTransport(listeningTransport);
			byeRequest = updateIpPortInRequestURI(byeRequest, listeningTransport);

			ViaHeader viaHeader = helperIMS.getHeaderFactory().createViaHeader(listeningIp, listeningPort,
					listeningTransport, null);
			viaHeader.setRPort();
			byeRequest.addFirst(viaHeader);

			byeRequest.removeHeader("Authorization");
			byeRequest.removeHeader("Proxy-Authorization");

			SipProvider sipProvider = helperIMS.getSipProviders()
					.get(listeningIp + ":" + listeningTransport);

			if (requestEvent.getDialog() != null && requestEvent.getDialog().getApplicationData() != null) {

				clientDialog = (SIPDialog) requestEvent.getDialog().getApplicationData();
				clientDialog.setSipProvider((SipProviderImpl) sipProvider);
				ClientTransaction clientTransaction = sipProvider.getNewClientTransaction(byeRequest);
				clientTransaction.setApplicationData(serverTransaction);
				clientDialog.sendRequest(clientTransaction);

				if (Constants.IMSV2_ROUTETO_SIPSERVER && Constants.V2STATE_MACHINE) {
					SIPDialog dialog = (SIPDialog) serverTransaction.getDialog();
					featureIMSStateMachine.get().onByeUpdate(dialog, fromRegistrar, fromUser, toUser);
				} else if (Constants.V2STATE_MACHINE) {
					serverDialog = (SIPDialog) serverTransaction.getDialog();
					String key = callId + ":" + ((SipURI) serverDialog.getRemoteParty().getURI()).getUser();
					v2StateMachine.get().onByeUpdate(serverDialog, key, fromUser, toUser);
				}
			} else {
				sipProvider.sendRequest(byeRequest);
			}

			helperIMS.printRequestLog(className, functionName, "Send", byeRequest, null, fromUser, toUser);

		} catch (Exception e) {
			logger.error("Error in handleByeRequest Method: {}  callID: {} Error: {}",
					requestEvent.getRequest().getMethod(), requestEvent.getRequest().getHeader(CallIdHeader.NAME),
					e.getLocalizedMessage(), e);
			exceptionResponse(requestEvent, serverTransaction);

		}

		// In SIP-server routing mode BLF is always refreshed. Otherwise both dialogs must be set,
		// which happens only in the v2 state machine branch above.
		if (Constants.IMSV2_ROUTETO_SIPSERVER) {

			handleBLF(fromUser, toUser, ((CallIdHeader) request.getHeader(CallIdHeader.NAME)).getCallId());
		} else if (clientDialog != null && serverDialog != null) {
			handleBLF(fromUser, toUser, ((CallIdHeader) request.getHeader(CallIdHeader.NAME)).getCallId());
		}
	}

	/**
	 * Relays an ACK. Without SBC routing, it goes out on the other leg's dialog, or is dropped
	 * when no dialog exists. In SBC mode, an ACK not from the route-via peer first lets the other
	 * leg's server side take it, then goes out on the client dialog. An ACK from the route-via
	 * peer uses the linked client transaction's dialog when the transports agree, and otherwise is
	 * sent statelessly.
	 */
	private void handleAckRequest(RequestEvent requestEvent) {

		String functionName = "handleAckRequest";

		try {
			String listeningTransport = "UDP";
			int listeningPort = Constants.LISTEN_UDP_PORT;
			String listeningIp = Constants.LISTEN_IP_ADDRESS;

			Request request = requestEvent.getRequest();

			String remoteIpPort = ((RequestEventExt) requestEvent).getRemoteIpAddress() + ":"
					+ ((RequestEventExt) requestEvent).getRemotePort();

			// fromRegistrar here means "from the route-via address", not isFromRegistrar. With
			// routeViaIP unset, the compared value is "null:0", so it is false.
			boolean fromRegistrar = remoteIpPort.equalsIgnoreCase(routeViaIP + ":" + routeViaPort);
			String remoteIpAddress = ((RequestEventExt) requestEvent).getRemoteIpAddress();
			int remotePort = ((RequestEventExt) requestEvent).getRemotePort();
			String viaHeaderTransport = ((ViaHeader) request.getHeader(ViaHeader.NAME)).getTransport();
			String callId = ((CallIdHeader) request.getHeader(CallIdHeader.NAME)).getCallId();
			String fromUser = ((SipURI) ((FromHeader) request.getHeader(FromHeader.NAME)).getAddress().getURI())
					.getUser();
			String toUser = ((SipURI) ((ToHeader) request.getHeader(ToHeader.NAME)).getAddress().getURI()).getUser();
			ServerTransaction serverTransaction = requestEvent.getServerTransaction();

			Request ackRequest = (Request) request.clone();

			// this method to remove all route header in request
			ackRequest = helperIMS.removeRouteHeaders(ackRequest, request.getMethod() + ":" + callId);
			listeningTransport = findTransportFromRequest(ackRequest, listeningTransport);
			listeningPort = getPortAccordingToTransport(listeningTransport);
			ackRequest = updateIpPortInRequestURI(ackRequest, listeningTransport);

			helperIMS.handleContactForNAT(ackRequest, null, remoteIpAddress, remotePort, "request",
					true);

			// The ACK leaves through the dialog, not a client transaction, so it needs a branch
			// of its own.
			ViaHeader viaHeader = helperIMS.getHeaderFactory().createViaHeader(listeningIp, listeningPort,
					listeningTransport, Utils.getInstance().generateBranchId());
			viaHeader.setRPort();
			ackRequest.addFirst(viaHeader);

			if (!Constants.IMSV2SERVER_ROUTE.equals("SBC")) {
				if (requestEvent.getDialog() == null) {
					helperIMS.printCustomLogs(className, functionName, "info", fromUser, toUser,
							"No associated Dialog is found for callId:" + callId + " .Dropping the Ack Request: \n"
									+ ackRequest);
					return;
				} else {
					SIPDialog clientDialog = (SIPDialog) requestEvent.getDialog().getApplicationData();
					clientDialog.sendAck(ackRequest);
				}
			} else if (!fromRegistrar) {

				if (requestEvent.getDialog() != null && requestEvent.getDialog().getApplicationData() != null) {
					SIPDialog clientDialog = (SIPDialog) requestEvent.getDialog().getApplicationData();
					clientDialog.setSipProvider(
							(SipProviderImpl) helperIMS.getSipProviders().get(listeningIp + ":" + listeningTransport));

					if (clientDialog.getLastTransaction() != null
							&& clientDialog.getLastTransaction().getApplicationData() != null) {

						SIPTransaction lastServerTransaction = (SIPTransaction) clientDialog.getLastTransaction()
								.getApplicationData();

						// When the other leg's last transaction is a server transaction, its
						// dialog handles this ACK. The ACK's own server transaction is passed in,
						// or, when the event has none, the pending transaction the stack holds for
						// the ACK's transaction id.
						if (lastServerTransaction instanceof SIPServerTransaction
								&& serverTransaction != null) {
							((SIPDialog) lastServerTransaction.getDialog())
									.handleAck((SIPServerTransaction) serverTransaction);
						} else {
							SIPRequest ackSipRequest = (SIPRequest) request;
							SipStackImpl sipStackImpl = (SipStackImpl) helperIMS.getSipStack();
							SIPServerTransaction ackServerTransaction = (SIPServerTransaction) sipStackImpl
									.findPendingTransaction(ackSipRequest.getTransactionId());

							if (lastServerTransaction instanceof SIPServerTransaction && ackServerTransaction != null) {
								((SIPDialog) lastServerTransaction.getDialog()).handleAck(ackServerTransaction);

							}
							helperIMS.printRequestLog(className, functionName, "Send", ackRequest, null, fromUser,
									toUser);
						}
					}
				}
				// This send runs whether or not the block above matched, so in this path the ACK
				// is always relayed on the other leg's dialog.
				SIPDialog clientDialog = (SIPDialog) requestEvent.getDialog().getApplicationData();
				clientDialog.setSipProvider(
						(SipProviderImpl) helperIMS.getSipProviders().get(listeningIp + ":" + listeningTransport));
				clientDialog.sendAck(ackRequest);
			} else {
				SIPDialog serverDialog = (SIPDialog) requestEvent.getDialog();

				if (serverDialog != null && serverDialog.getLastTransaction() != null
						&& serverDialog.getLastTransaction().getApplicationData() != null) {

					SIPTransaction clientTransaction = (SIPTransaction) serverDialog.getLastTransaction()
							.getApplicationData();
					((SIPDialog) clientTransaction.getDialog())
							.setSipProvider((SipProviderImpl) helperIMS.getSipProviders()
									.get(listeningIp + ":" + listeningTransport));
					// The dialog send is used only when the provider's transport matches the
					// chosen transport. Otherwise the ACK falls through to a stateless send from
					// LISTEN_IP_ADDRESS.
					if (((SIPDialog) clientTransaction.getDialog()).getSipProvider().getListeningPoint()
							.getTransport().equalsIgnoreCase(listeningTransport)) {
						clientTransaction.getDialog().sendAck(ackRequest);

						helperIMS.printRequestLog(className, functionName, "Send", ackRequest, null, fromUser, toUser);
						return;
					}
				}

				helperIMS.getSipProviders()
						.get(Constants.LISTEN_IP_ADDRESS + ":" + listeningTransport).sendRequest(ackRequest);
			}
			helperIMS.printRequestLog(className, functionName, "Send", ackRequest, null, fromUser, toUser);

		} catch (Exception ex) {
			logger.error("Error in handleAckRequest Method: {} : callID: {} Error: {}",
					requestEvent.getRequest().getMethod(), requestEvent.getRequest().getHeader(CallIdHeader.NAME),
					ex.getLocalizedMessage(), ex);

		}
	}

	/**
	 * SUBSCRIBE is handled only when the V2STATE_MACHINE flag is on and the subscriptions bean
	 * exists. It is passed on when the From or To user is a known extension. When neither is known
	 * the reply is 404, and without that support the reply is 501. The transaction is terminated
	 * after either error.
	 */
	private void handleSubscribeRequest(RequestEvent requestEvent) {

		String functionName = "handleSubscribeRequest";
		try {
			SipProvider sipProvider = (SipProvider) requestEvent.getSource();
			Request request = requestEvent.getRequest();
			String fromUser = ((SipURI) ((FromHeader) request.getHeader(FromHeader.NAME)).getAddress().getURI())
					.getUser();
			String toUser = ((SipURI) ((ToHeader) request.getHeader(ToHeader.NAME)).getAddress().getURI()).getUser();
			ServerTransaction serverTransaction = requestEvent.getServerTransaction();
			String callId = ((CallIdHeader) request.getHeader(CallIdHeader.NAME)).getCallId();

			String event = ((EventHeader) request.getHeader(EventHeader.NAME)).getEventType();

			if (Constants.V2STATE_MACHINE && imsV2Subscriptions.isPresent()) {
				if (!helperIMS.getExtensionMap().containsKey(fromUser)
						&& !helperIMS.getExtensionMap().containsKey(toUser)) {
					if (serverTransaction == null) {
						helperIMS.printCustomLogs(className, functionName, "debug", fromUser, toUser,
								" ServerTransaction is null for callid: " + callId);
						serverTransaction = sipProvider.getNewServerTransaction(request);
					}
					sendUnauthorizedResponse(request, serverTransaction, Response.NOT_FOUND, "Users Not found in Memory",
							functionName + ":" + callId);
					serverTransaction.terminate();

					helperIMS.printCustomLogs(className, functionName, "info", fromUser, toUser,
							"From and To users not found in our memory. Dropping the Susbcribe Request: \n" + request);

				} else {

					helperIMS.printCustomLogs(className, functionName, "info", fromUser, toUser,
							"Sending the SubscribeRequest to IMSV2Subscription class for callId: " + callId);

					imsV2Subscriptions.get().ImsV2SubscriptionsRequest(requestEvent);

				}
			} else {
			if (serverTransaction == null) {
				helperIMS.printCustomLogs(className, functionName, "debug", fromUser, toUser,
						" ServerTransaction is null for callid: " + callId);
				serverTransaction = sipProvider.getNewServerTransaction(request);
			}
			sendUnauthorizedResponse(request, serverTransaction, Response.NOT_IMPLEMENTED, "StateMachine Not Loaded",
					functionName + ":" + callId);
			serverTransaction.terminate();
			helperIMS.printCustomLogs(className, functionName, "info", fromUser, toUser,
					"V2StateMachine is not loaded. Dropping the Susbcribe Request for callId: " + callId);
			}
		} catch (Exception e) {
			logger.error("Error in handleSubscribeRequest method {}", e.getMessage(), e);
		}

	}

	/**
	 * Relays a REFER. It renumbers the CSeq, strips routes, ensures a Referred-By, rewrites the
	 * Refer-To so the transfer comes back through this proxy, adjusts the target and NAT, and
	 * sends it on a new client transaction. It then reports the transfer to the configured state
	 * machine.
	 */
	private void handleReferRequest(RequestEvent requestEvent, boolean fromRegistrar) {

		String functionName = "handleReferRequest";
		ServerTransaction serverTransaction = null;

		try {

			String listeningTransport = "UDP";
			int listeningPort = Constants.LISTEN_UDP_PORT;
			String listeningIp = Constants.LISTEN_IP_ADDRESS;

			SipProvider sipProvider = (SipProvider) requestEvent.getSource();

			serverTransaction = requestEvent.getServerTransaction();

			Request request = requestEvent.getRequest();

			String remoteIpAddress = ((RequestEventExt) requestEvent).getRemoteIpAddress();
			int remotePort = ((RequestEventExt) requestEvent).getRemotePort();

			String viaHeaderTransport = ((ViaHeader) request.getHeader(ViaHeader.NAME)).getTransport();
			String callId = ((CallIdHeader) request.getHeader(CallIdHeader.NAME)).getCallId();
			String fromUser = ((SipURI) ((FromHeader) request.getHeader(FromHeader.NAME)).getAddress().getURI())
					.getUser();
			String toUser = ((SipURI) ((ToHeader) request.getHeader(ToHeader.NAME)).getAddress().getURI()).getUser();

			if (serverTransaction == null) {
				helperIMS.printCustomLogs(className, functionName, "debug", fromUser, toUser,
						" ServerTransaction is null for callid: " + callId);
				serverTransaction = sipProvider.getNewServerTransaction(request);
			}

			// Clone reference message to use it
			Request referRequest = (Request) request.clone();
			referRequest = handleCseqInRequest(requestEvent, referRequest);
			referRequest = helperIMS.removeRouteHeaders(referRequest, request.getMethod() + ":" + callId);
			listeningTransport = findTransportFromRequest(referRequest, listeningTransport);
			listeningPort = getPortAccordingToTransport(listeningTransport);

			// A missing Referred-By is added, naming fromUser at LISTEN_IP_ADDRESS, with the
			// egress port and the transport the REFER arrived on.
			if (referRequest.getHeader("Referred-By") == null) {
				SipURI referredByUri = helperIMS.getAddressFactory().createSipURI(fromUser, Constants.LISTEN_IP_ADDRESS);
				referredByUri.setPort(listeningPort);
				referredByUri.setTransportParam(viaHeaderTransport);

				Address referByAddress = helperIMS.getAddressFactory().createAddress(referredByUri);
				Header referredByHeader = helperIMS.getHeaderFactory().createHeader("Referred-By",
						referByAddress.toString());

				referRequest.addHeader(referredByHeader);
			}

			ReferToHeader referToHeader = (ReferToHeader) referRequest.getHeader("Refer-To");
			ReferredByHeader referredByHeader = (ReferredByHeader) referRequest
					.getHeader("Referred-By");

			SipURI referToUri = referToHeader != null ? (SipURI) referToHeader.getAddress().getURI() : null;

			// The Referred-By host and port are moved to this proxy. When the Refer-To has no
			// Replaces header, as in a blind transfer, the URL-encoded Call-ID goes into a token
			// parameter. For example, Call-ID a@b becomes a%40b.
			if (referredByHeader != null) {
				SipURI referredByUri = (SipURI) referredByHeader.getAddress().getURI();
				referredByUri.setHost(Constants.LISTEN_IP_ADDRESS);
				referredByUri.setPort(listeningPort);
				referredByUri.setTransportParam(viaHeaderTransport);

				String replacesValue = referToUri != null ? referToUri.getHeader("Replaces") : null;
				if (replacesValue == null || replacesValue.isEmpty()) {
					String encodedCallId = URLEncoder.encode(callId, StandardCharsets.UTF_8.name());
					referredByHeader.setParameter("token", encodedCallId);
				}
			}

			// The Refer-To host and port are set to this proxy's listening address, so the INVITE
			// the transferee sends to that URI comes here. Without Replaces it also carries the
			// encoded Call-ID in Referred-CallId.
			if (referToHeader != null && referToUri != null) {
				referToUri.setHost(listeningIp);
				referToUri.setPort(listeningPort);

				String replacesValue = referToUri.getHeader("Replaces");
				if (replacesValue == null || replacesValue.isEmpty()) {
					String encodedCallId = URLEncoder.encode(callId, StandardCharsets.UTF_8.name());
					referToHeader.setParameter("Referred-CallId", encodedCallId);
				}
			}

			referRequest = updateIpPortInRequestURI(referRequest, listeningTransport);

			helperIMS.handleContactForNAT(referRequest, null, remoteIpAddress, remotePort, "request",
					true);

			// Create a new Via header
			ViaHeader viaHeader = helperIMS.getHeaderFactory().createViaHeader(listeningIp, listeningPort,
					listeningTransport, null);
			// Unlike the INVITE and BYE relays, this Via does not ask for rport.
			referRequest.addFirst(viaHeader);

			referRequest.removeHeader("Authorization");
			referRequest.removeHeader("Proxy-Authorization");

			ClientTransaction clientTransaction = helperIMS.getSipProviders()
					.get(listeningIp + ":" + listeningTransport).getNewClientTransaction(referRequest);
			clientTransaction.setApplicationData(serverTransaction);

			SIPDialog clientDialog = (SIPDialog) clientTransaction.getDialog();
			if (clientDialog != null) {
				clientDialog.setSipProvider(
						(SipProviderImpl) helperIMS.getSipProviders().get(listeningIp + ":" + listeningTransport));
			}
			clientTransaction.sendRequest();

			helperIMS.printRequestLog(className, functionName, "Send", referRequest, null, fromUser, toUser);

			// The state machine is told only after the REFER has been sent. The v2 key is the
			// Call-ID plus the server dialog's remote user.
			SIPDialog stDialog = (SIPDialog) requestEvent.getDialog();

			if (Constants.IMSV2_ROUTETO_SIPSERVER && Constants.V2STATE_MACHINE) {
				SIPDialog dialog = (SIPDialog) requestEvent.getDialog();
				featureIMSStateMachine.get().onReferUpdate(dialog, referToHeader,
						(ReferredByHeader) referRequest.getHeader("Referred-By"), fromUser, toUser);
			} else if (Constants.V2STATE_MACHINE) {
				String key = callId + ":" + ((SipURI) stDialog.getRemoteParty().getURI()).getUser();
				v2StateMachine.get().onReferUpdate(stDialog, referToHeader,
						(ReferredByHeader) referRequest.getHeader("Referred-By"), key, fromUser,
						toUser);
			}
		} catch (Exception ex) {
			logger.error("Error in handleReferRequest Method: {} : callID: {} Error: {}",
					requestEvent.getRequest().getMethod(), requestEvent.getRequest().getHeader(CallIdHeader.NAME),
					ex.getLocalizedMessage(), ex);
			exceptionResponse(requestEvent, serverTransaction);

		}
	}

	/**
	 * NOTIFYs for the refer event report transfer progress and are relayed as such. All others
	 * take the registrar-to-client path.
	 */
	private void handleNotifyRequest(RequestEvent requestEvent, boolean fromRegistrar) {

		try {
			Request request = requestEvent.getRequest();

			EventHeader eventHeader = (EventHeader) request.getHeader(EventHeader.NAME);
			if (eventHeader != null && eventHeader.getEventType().equals("refer")) {
				handleReferNotifyRequest(requestEvent);
			} else {

				handleOtherNotifyRequest(requestEvent, fromRegistrar);

			}
		} catch (Exception ex) {
			logger.error("Error in handleNotifyRequest Method: {} : callID: {} Error: {}",
					requestEvent.getRequest().getMethod(), requestEvent.getRequest().getHeader(CallIdHeader.NAME),
					ex.getLocalizedMessage(), ex);

		}

	}

	/**
	 * Relays a transfer-progress NOTIFY on a new client transaction sent through its dialog. When
	 * the body contains "200 ok" and the Subscription-State is missing or not terminated, the
	 * state is set to terminated, so the subscription closes once the transfer succeeded.
	 */
	private void handleReferNotifyRequest(RequestEvent requestEvent) {

		String functionName = "handleReferNotifyRequest";
		ServerTransaction serverTransaction = null;

		try {
			String listeningTransport = "UDP";
			int listeningPort = Constants.LISTEN_UDP_PORT;
			String listeningIp = Constants.LISTEN_IP_ADDRESS;
			Request request = requestEvent.getRequest();
			serverTransaction = requestEvent.getServerTransaction();
			String callId = ((CallIdHeader) request.getHeader(CallIdHeader.NAME)).getCallId();
			String fromUser = ((SipURI) ((FromHeader) request.getHeader(FromHeader.NAME)).getAddress().getURI())
					.getUser();
			String toUser = ((SipURI) ((ToHeader) request.getHeader(ToHeader.NAME)).getAddress().getURI()).getUser();
			String remoteIpAddress = ((RequestEventExt) requestEvent).getRemoteIpAddress();
			int remotePort = ((RequestEventExt) requestEvent).getRemotePort();
			String viaHeaderTransport = ((ViaHeader) request.getHeader(ViaHeader.NAME)).getTransport();
			Request referNotifyRequest = (Request) request.clone();
			SubscriptionStateHeader subscriptionStateHeader = (SubscriptionStateHeader) referNotifyRequest
					.getHeader(SubscriptionStateHeader.NAME);

			referNotifyRequest = handleCseqInRequest(requestEvent, referNotifyRequest);

			// this method to remove all route header in request
			referNotifyRequest = helperIMS.removeRouteHeaders(referNotifyRequest, request.getMethod() + ":" + callId);

			listeningTransport = findTransportFromRequest(referNotifyRequest, listeningTransport);
			listeningPort = getPortAccordingToTransport(listeningTransport);

			referNotifyRequest = updateIpPortInRequestURI(referNotifyRequest, listeningTransport);

			helperIMS.handleContactForNAT(referNotifyRequest, null, remoteIpAddress, remotePort,
					"request", true);

			if (helperIMS.isContentInSDP(referNotifyRequest, "200 ok")
					&& (subscriptionStateHeader == null
							|| !subscriptionStateHeader.getState().equalsIgnoreCase("terminated"))) {

				subscriptionStateHeader = helperIMS.getHeaderFactory().createSubscriptionStateHeader("terminated");
				referNotifyRequest.setHeader(subscriptionStateHeader);

			}

			// Adding via header
			ViaHeader viaHeader = helperIMS.getHeaderFactory().createViaHeader(listeningIp, listeningPort,
					listeningTransport, null);

			referNotifyRequest.addFirst(viaHeader);

			referNotifyRequest.removeHeader("Authorization");
			referNotifyRequest.removeHeader("Proxy-Authorization");

			SipProvider clientSipProvider = helperIMS.getSipProviders()
					.get(listeningIp + ":" + listeningTransport);
			ClientTransaction ct = clientSipProvider.getNewClientTransaction(referNotifyRequest);
			ct.setApplicationData(serverTransaction);

			SIPDialog clientDialog = (SIPDialog) ct.getDialog();
			clientDialog.setSipProvider((SipProviderImpl) clientSipProvider);
			clientDialog.sendRequest(ct);

			helperIMS.printRequestLog(className, functionName, "Send", referNotifyRequest, null, fromUser, toUser);

		} catch (Exception ex) {
			logger.error("Error in handleReferNotifyRequest Method: {} : callID: {} Error: {}",
					requestEvent.getRequest().getMethod(), requestEvent.getRequest().getHeader(CallIdHeader.NAME),
					ex.getLocalizedMessage(), ex);
			exceptionResponse(requestEvent, serverTransaction);

		}
	}

	/**
	 * Relays other NOTIFYs only when they come from the registrar. They go to the To user's
	 * registered contact, using the transport, IP and port stored for that user. A NOTIFY from a
	 * client is dropped with no response. A To user with no binding causes an exception, answered
	 * with 500.
	 */
	private void handleOtherNotifyRequest(RequestEvent requestEvent, boolean fromRegistrar) {

		String functionName = "handleOtherNotifyRequest";
		ServerTransaction serverTransaction = null;
		Request request = requestEvent.getRequest();
		String fromUser = ((SipURI) ((FromHeader) request.getHeader(FromHeader.NAME)).getAddress().getURI()).getUser();
		String toUser = ((SipURI) ((ToHeader) request.getHeader(ToHeader.NAME)).getAddress().getURI()).getUser();
		String callId = ((CallIdHeader) request.getHeader(CallIdHeader.NAME)).getCallId();
		SIPDialog clientDialog = null;
		SIPDialog serverDialog = null;

		try {

			String listeningTransport = "UDP";
			int listeningPort = Constants.LISTEN_UDP_PORT;
			String listeningIp = Constants.LISTEN_IP_ADDRESS;
			serverTransaction = requestEvent.getServerTransaction();

			Request otherNotifyRequest = (Request) request.clone();
			otherNotifyRequest = handleCseqInRequest(requestEvent, otherNotifyRequest);
			// this method to remove all route header in request
			otherNotifyRequest = helperIMS.removeRouteHeaders(otherNotifyRequest, request.getMethod() + ":" + callId);

			// The CSeq renumbering above happens before this return, so a dropped client NOTIFY
			// still advances the linked dialog's local sequence number.
			if (!fromRegistrar) {
				helperIMS.printCustomLogs(className, functionName, "info", fromUser, toUser,
						"Returning from here for NoTify received from client.");
				return;
			}

			listeningTransport = registerMap.get(toUser).getListeningTransport();
			listeningPort = registerMap.get(toUser).getListeningPort();
			listeningIp = registerMap.get(toUser).getListeningIp();

			SipURI requestURI = (SipURI) otherNotifyRequest.getRequestURI();
			SipURI contactURI = (SipURI) helperIMS.getAddressFactory().createURI(registerMap.get(toUser).getContact());

			// Only the host and port come from the stored contact. The user part and other
			// parameters of the Request-URI stay as received.
			requestURI.setHost(contactURI.getHost());
			requestURI.setPort(contactURI.getPort());
			requestURI.setTransportParam(listeningTransport);

			helperIMS.printCustomLogs(className, functionName, "info", fromUser, toUser,
					"Values of variables listeningIP: " + listeningIp + " listeningPort: " + listeningPort
							+ " listeningTransport: " + listeningTransport);

			helperIMS.handleContactForNAT(otherNotifyRequest, null, ((RequestEventExt) requestEvent).getRemoteIpAddress(),
					((RequestEventExt) requestEvent).getRemotePort(), "request", true);

			ViaHeader viaHeader = helperIMS.getHeaderFactory().createViaHeader(listeningIp, listeningPort,
					listeningTransport, null);
			viaHeader.setRPort();
			otherNotifyRequest.addFirst(viaHeader);

			otherNotifyRequest.removeHeader("Authorization");
			otherNotifyRequest.removeHeader("Proxy-Authorization");

			SipProvider sipProvider = helperIMS.getSipProviders()
					.get(listeningIp + ":" + listeningTransport);

			if (requestEvent.getDialog() != null && requestEvent.getDialog().getApplicationData() != null) {

				clientDialog = (SIPDialog) requestEvent.getDialog().getApplicationData();
				clientDialog.setSipProvider((SipProviderImpl) sipProvider);
				ClientTransaction clientTransaction = sipProvider.getNewClientTransaction(otherNotifyRequest);
				clientTransaction.setApplicationData(serverTransaction);
				clientDialog.sendRequest(clientTransaction);
			} else {
				sipProvider.sendRequest(otherNotifyRequest);
			}

			helperIMS.printRequestLog(className, functionName, "Send", otherNotifyRequest, null, fromUser, toUser);

		} catch (Exception e) {
			logger.error("Error in handleOtherNotifyRequest Method: {}  callID: {} Error: {}",
					requestEvent.getRequest().getMethod(), requestEvent.getRequest().getHeader(CallIdHeader.NAME),
					e.getLocalizedMessage(), e);
			exceptionResponse(requestEvent, serverTransaction);

		}
	}

	/**
	 * OPTIONS is always answered 200 locally, with this server's User-Agent, and never relayed.
	 */
	private void handleOptionRequest(RequestEvent requestEvent) {

		String functionName = "handleOptionRequest";
		ServerTransaction serverTransaction = null;

		try {
			SipProvider sipProvider = (SipProvider) requestEvent.getSource();
			Request request = requestEvent.getRequest();
			String fromUser = ((SipURI) ((FromHeader) request.getHeader(FromHeader.NAME)).getAddress().getURI())
					.getUser();
			String toUser = ((SipURI) ((ToHeader) request.getHeader(ToHeader.NAME)).getAddress().getURI()).getUser();
			String callId = ((CallIdHeader) request.getHeader(CallIdHeader.NAME)).getCallId();

			serverTransaction = requestEvent.getServerTransaction();
			if (serverTransaction == null) {
				helperIMS.printCustomLogs(className, functionName, "debug", fromUser, toUser,
						" ServerTransaction is null for callid: " + callId);
				serverTransaction = sipProvider.getNewServerTransaction(request);
			}

			Response response = helperIMS.getMessageFactory().createResponse(Response.OK, request);
			response = helperIMS.setUserAgentHeaderResponse(response, request.getMethod());
			serverTransaction.sendResponse(response);

			helperIMS.printResponseLog(className, functionName, "Send", response, null, fromUser, toUser);

		} catch (Exception e) {
			logger.error("handleOptionRequest Error while forwarding Request{}", e.getMessage(), e);
			exceptionResponse(requestEvent, serverTransaction);
		}

	}

	/**
	 * INFO always goes on a new client transaction, with no dialog send, linked back to the server
	 * transaction so handleInfoResponse can return the answer.
	 */
	private void handleInfoRequest(RequestEvent requestEvent) {

		String functionName = "handleInfoRequest";
		ServerTransaction serverTransaction = null;

		try {
			String listeningTransport = "UDP";
			int listeningPort = Constants.LISTEN_UDP_PORT;

			String listeningIp = Constants.LISTEN_IP_ADDRESS;
			SipProvider sipProvider = (SipProvider) requestEvent.getSource();
			Request request = requestEvent.getRequest();
			String remoteIpAddress = ((RequestEventExt) requestEvent).getRemoteIpAddress();
			int remotePort = ((RequestEventExt) requestEvent).getRemotePort();
			String viaHeaderTransport = ((ViaHeader) request.getHeader(ViaHeader.NAME)).getTransport();
			String callId = ((CallIdHeader) request.getHeader(CallIdHeader.NAME)).getCallId();
			String fromUser = ((SipURI) ((FromHeader) request.getHeader(FromHeader.NAME)).getAddress().getURI())
					.getUser();
			String toUser = ((SipURI) ((ToHeader) request.getHeader(ToHeader.NAME)).getAddress().getURI()).getUser();
			serverTransaction = requestEvent.getServerTransaction();

			if (serverTransaction == null) {
				helperIMS.printCustomLogs(className, functionName, "debug", fromUser, toUser,
						" ServerTransaction is null for callid: " + callId);
				serverTransaction = sipProvider.getNewServerTransaction(request);
			}

			Request infoRequest = (Request) request.clone();
			infoRequest = handleCseqInRequest(requestEvent, infoRequest);
			// this method to remove all route header in request
			infoRequest = helperIMS.removeRouteHeaders(infoRequest, request.getMethod() + ":" + callId);

			listeningTransport = findTransportFromRequest(infoRequest, listeningTransport);
			listeningPort = getPortAccordingToTransport(listeningTransport);

			infoRequest = updateIpPortInRequestURI(infoRequest, listeningTransport);

			helperIMS.handleContactForNAT(infoRequest, null, remoteIpAddress, remotePort, "request",
					true);

			// adding via header
			ViaHeader viaHeader = helperIMS.getHeaderFactory().createViaHeader(listeningIp, listeningPort,
					listeningTransport, null);
			infoRequest.addFirst(viaHeader);

			infoRequest.removeHeader("Authorization");
			infoRequest.removeHeader("Proxy-Authorization");

			ClientTransaction ct = helperIMS.getSipProviders()
					.get(listeningIp + ":" + listeningTransport).getNewClientTransaction(infoRequest);
			ct.setApplicationData(serverTransaction);
			ct.sendRequest();
			helperIMS.printRequestLog(className, functionName, "Send", infoRequest, null, fromUser, toUser);
		} catch (Exception ex) {
			logger.error("Error in handleInfoRequest Method: {} : callID: {} Error: {}",
					requestEvent.getRequest().getMethod(), requestEvent.getRequest().getHeader(CallIdHeader.NAME),
					ex.getLocalizedMessage(), ex);
			exceptionResponse(requestEvent, serverTransaction);

		}
	}

	/**
	 * UPDATE inside a dialog goes on a linked client transaction. With no dialog it is sent
	 * statelessly, so its responses arrive with no link back to the caller.
	 */
	private void handleUpdateRequest(RequestEvent requestEvent) {

		String functionName = "handleUpdateRequest";
		ServerTransaction serverTransaction = null;

		try {
			String listeningTransport = "UDP";
			int listeningPort = Constants.LISTEN_UDP_PORT;

			String listeningIp = Constants.LISTEN_IP_ADDRESS;
			SipProvider sipProvider = (SipProvider) requestEvent.getSource();
			Request request = requestEvent.getRequest();
			String remoteIpAddress = ((RequestEventExt) requestEvent).getRemoteIpAddress();
			int remotePort = ((RequestEventExt) requestEvent).getRemotePort();
			String viaHeaderTransport = ((ViaHeader) request.getHeader(ViaHeader.NAME)).getTransport();
			String callId = ((CallIdHeader) request.getHeader(CallIdHeader.NAME)).getCallId();
			String fromUser = ((SipURI) ((FromHeader) request.getHeader(FromHeader.NAME)).getAddress().getURI())
					.getUser();
			String toUser = ((SipURI) ((ToHeader) request.getHeader(ToHeader.NAME)).getAddress().getURI()).getUser();
			serverTransaction = requestEvent.getServerTransaction();

			if (serverTransaction == null) {
				helperIMS.printCustomLogs(className, functionName, "debug", fromUser, toUser,
						" ServerTransaction is null for callid: " + callId);
				serverTransaction = sipProvider.getNewServerTransaction(request);
			}

			Request updateRequest = (Request) request.clone();
			updateRequest = handleCseqInRequest(requestEvent, updateRequest);
			// this method to remove all route header in request
			updateRequest = helperIMS.removeRouteHeaders(updateRequest, request.getMethod() + ":" + callId);
			listeningTransport = findTransportFromRequest(updateRequest, listeningTransport);
			listeningPort = getPortAccordingToTransport(listeningTransport);
			updateRequest = updateIpPortInRequestURI(updateRequest, listeningTransport);

			helperIMS.handleContactForNAT(updateRequest, null, remoteIpAddress, remotePort, "request",
					true);

			// adding via header
			ViaHeader viaHeader = helperIMS.getHeaderFactory().createViaHeader(listeningIp, listeningPort,
					listeningTransport, null);
			updateRequest.addFirst(viaHeader);

			updateRequest.removeHeader("Authorization");
			updateRequest.removeHeader("Proxy-Authorization");

			SipProvider clientSipProvider = helperIMS.getSipProviders()
					.get(listeningIp + ":" + listeningTransport);
			if (requestEvent.getDialog() != null) {
				ClientTransaction ct = clientSipProvider.getNewClientTransaction(updateRequest);
				ct.setApplicationData(serverTransaction);
				ct.sendRequest();
			} else {
				clientSipProvider.sendRequest(updateRequest);
			}

			helperIMS.printRequestLog(className, functionName, "Send", updateRequest, null, fromUser, toUser);
		} catch (Exception ex) {
			logger.error("Error in handleUpdateRequest Method: {} : callID: {} Error: {}",
					requestEvent.getRequest().getMethod(), requestEvent.getRequest().getHeader(CallIdHeader.NAME),
					ex.getLocalizedMessage(), ex);
			exceptionResponse(requestEvent, serverTransaction);

		}
	}

	/**
	 * Runs on a pool thread for each response. 100 Trying is never relayed, because
	 * routeInviteRequest already sent one to the caller. Responses to REGISTER, SUBSCRIBE and
	 * CANCEL end here. Known methods go to their handlers. Anything else loses its top Via and is
	 * sent statelessly on the provider for the next Via's transport.
	 */
	public void handleIMSV2Response(ResponseEvent responseEvent) {

		String functionName = "handleIMSV2Response";

		Response response = responseEvent.getResponse();
		CSeqHeader cSeqHeader = (CSeqHeader) response.getHeader(CSeqHeader.NAME);

		try {

			String methodName = cSeqHeader.getMethod();
			String fromUser = ((SipURI) ((FromHeader) response.getHeader(FromHeader.NAME)).getAddress().getURI())
					.getUser();
			String toUser = ((SipURI) ((ToHeader) response.getHeader(ToHeader.NAME)).getAddress().getURI()).getUser();

			String remoteIp = ((ResponseEventExt) responseEvent).getRemoteIpAddress();
			int remotePort = ((ResponseEventExt) responseEvent).getRemotePort();
			String remoteIpPort = remoteIp + ":" + remotePort;

			helperIMS.printResponseLog(className, functionName, "Received", response, remoteIpPort, fromUser, toUser);

			response = helperIMS.setUserAgentHeaderResponse(response, methodName);

			if (response.getStatusCode() == Response.TRYING) {
				return;
			}
			boolean fromRegistrar = false;
			// fromRegistrar is computed from the response's source and is used only by the INVITE
			// path, for Contact maddr and SDP rewriting.
			if (helperIMS.isFromRegistrar(remoteIp, remotePort)) {
				fromRegistrar = true;
			}

			switch (cSeqHeader.getMethod()) {
			case "REGISTER":
				return;
			case "SUBSCRIBE":
				return;

			case "INVITE":
				handleInviteResponse(responseEvent, fromRegistrar);
				return;
			case "BYE":
				handleByeResponse(responseEvent);
				return;

			// The caller's CANCEL was already answered 200 in handleCancelRequest, so responses to
			// the relayed CANCEL stop here.
			case "CANCEL":

				return;

			case "REFER":
				handleReferResponse(responseEvent);
				return;

			case "NOTIFY":
				handleNotifyResponse(responseEvent);
				return;

			case "INFO":
				handleInfoResponse(responseEvent);
				return;

			case "UPDATE":
				handleUpdateResponse(responseEvent);
				return;

			default:
				// The top Via is this proxy's own. If none remains, the response belonged to a
				// request this proxy originated, and it is dropped.
				response.removeFirst("Via");

				if (response.getHeader("Via") == null) {
					helperIMS.printCustomLogs(className, functionName, "info", fromUser, toUser,
							"Via Header is missing in to forward. Dropping the response \n" + response);
					break;
				}

				ViaHeader viaHeader = ((ViaHeader) response.getHeader("Via"));
				helperIMS.getSipProviders().get(Constants.LISTEN_IP_ADDRESS + ":" + viaHeader.getTransport()).sendResponse(response);

				helperIMS.printCustomLogs(className, functionName, "info", fromUser, toUser,
						"In default way Send Response \n" + response);
				return;
			}
		} catch (Exception e) {
			logger.error("Exception in handleIMSV2Response Error:{}", e.getMessage(), e);
		}
	}

	/**
	 * Returns an UPDATE response to the caller when the client transaction is linked to a server
	 * transaction. When the link is a Dialog, the response is consumed instead: a status of 400 or
	 * more releases the dialog from the v2 state machine and the background task, and in every
	 * case the dialog's entry is removed from dialogResponseMap. An unlinked response is relayed
	 * by its next Via.
	 */
	private void handleUpdateResponse(ResponseEvent responseEvent) {

		String functionName = "handleUpdateResponse";
		try {
			Response response = responseEvent.getResponse();
			String callId = ((CallIdHeader) response.getHeader(CallIdHeader.NAME)).getCallId();
			ClientTransaction clientTransaction = responseEvent.getClientTransaction();
			Response updateResponse = (Response) response.clone();

			String fromUser = ((SipURI) ((FromHeader) response.getHeader(FromHeader.NAME)).getAddress().getURI())
					.getUser();
			String toUser = ((SipURI) ((ToHeader) response.getHeader(ToHeader.NAME)).getAddress().getURI()).getUser();

			if (clientTransaction != null && clientTransaction.getApplicationData() != null) {

				if (clientTransaction.getApplicationData() instanceof ServerTransaction
						|| clientTransaction.getApplicationData() instanceof SIPServerTransaction) {

					ServerTransaction serverTransaction = (ServerTransaction) clientTransaction.getApplicationData();

					// With the background timer on, the relayed CSeq is set back to the caller
					// dialog's remote sequence number, undoing the renumbering of
					// handleCseqInRequest. Example: the caller sent CSeq 3 and it was forwarded as
					// 7; the response carrying 7 returns to the caller as 3.
					if (Constants.BACKGROUND_TASK_TIMER_IN_MINUTES > 0) {
						CSeqHeader cSeqHeader = (CSeqHeader) updateResponse.getHeader(CSeqHeader.NAME);
						cSeqHeader.setSeqNumber(serverTransaction.getDialog().getRemoteSeqNumber());
					}

					updateResponse.removeFirst("Via");
					if (updateResponse.getHeader("Via") != null) {

						serverTransaction.sendResponse(updateResponse);

					}

					helperIMS.printResponseLog(className, functionName, "Send", updateResponse, null, fromUser,
							toUser);
				} else {

					Dialog dialog = (Dialog) clientTransaction.getApplicationData();
					String dialogId = dialog.getDialogId();

					if (response.getStatusCode() >= 400) {

						if (Constants.V2STATE_MACHINE)
							v2StateMachine.get().releaseDialog(callId);

						if (backgroundTaskService.isPresent())
							backgroundTaskService.get().releaseAssociatedDialog(dialogId);
					}

					if (backgroundTaskService.isPresent())
						backgroundTaskService.get().dialogResponseMap.remove(dialogId);

					helperIMS.printCustomLogs(className, functionName, "info", fromUser, toUser,
							"Through Update response released All Dialogs from State Machine and SipStack for this callid: ["
									+ callId + "] & dialogId: [" + dialogId + "]");

				}
			} else {

				updateResponse.removeFirst("Via");
				if (updateResponse.getHeader("Via") != null) {
					ViaHeader viaHeader = ((ViaHeader) updateResponse.getHeader("Via"));
					helperIMS.getSipProviders().get(Constants.LISTEN_IP_ADDRESS + ":" + viaHeader.getTransport()).sendResponse(updateResponse);
                    helperIMS.printResponseLog(className, functionName, "Send", updateResponse, null, fromUser, toUser);
				}
			}
		} catch (Exception e) {
			logger.error("handleUpdateResponse Error for call ID: {}  while {}",
					((CallIdHeader) responseEvent.getResponse().getHeader(CallIdHeader.NAME)).getCallId(),
					e.getMessage(), e);

		}
	}

	/**
	 * Same pattern as the UPDATE relay: restore the CSeq, drop the top Via, and send through the
	 * linked server transaction or statelessly by the next Via. The log line runs even when
	 * nothing was sent.
	 */
	private void handleInfoResponse(ResponseEvent responseEvent) {

		String functionName = "handleInfoResponse";
		try {
			ClientTransaction clientTransaction = null;
			ServerTransaction serverTransaction = null;
			Response response = responseEvent.getResponse();
			String callId = ((CallIdHeader) response.getHeader(CallIdHeader.NAME)).getCallId();
			String fromUser = ((SipURI) ((FromHeader) response.getHeader(FromHeader.NAME)).getAddress().getURI())
					.getUser();
			String toUser = ((SipURI) ((ToHeader) response.getHeader(ToHeader.NAME)).getAddress().getURI()).getUser();

			Response infoResponse = (Response) response.clone();

			clientTransaction = responseEvent.getClientTransaction();

			if (clientTransaction != null && clientTransaction.getApplicationData() != null) {
				serverTransaction = (ServerTransaction) clientTransaction.getApplicationData();

				if (Constants.BACKGROUND_TASK_TIMER_IN_MINUTES > 0) {
					CSeqHeader cSeqHeader = (CSeqHeader) infoResponse.getHeader(CSeqHeader.NAME);
					cSeqHeader.setSeqNumber(serverTransaction.getDialog().getRemoteSeqNumber());
				}

				infoResponse.removeFirst("Via");
				if (infoResponse.getHeader("Via") != null) {
					serverTransaction.sendResponse(infoResponse);
				}

			} else {
				infoResponse.removeFirst("Via");
				if (infoResponse.getHeader("Via") != null) {

					ViaHeader viaHeader = ((ViaHeader) infoResponse.getHeader("Via"));
					helperIMS.getSipProviders().get(Constants.LISTEN_IP_ADDRESS + ":" + viaHeader.getTransport()).sendResponse(infoResponse);

				}
			}
			helperIMS.printResponseLog(className, functionName, "Send", infoResponse, null, fromUser, toUser);

		} catch (Exception e) {

			logger.error("handleInfoResponse Error while {}", e.getMessage(), e);

		}

	}

	/**
	 * Relays a NOTIFY response the same way, then always passes the event to
	 * processSubscriptionNotifyResponse. That call also covers responses to NOTIFYs this server
	 * sent itself for presence.
	 */
	private void handleNotifyResponse(ResponseEvent responseEvent) {

		String functionName = "handleNotifyResponse";

		try {
			ClientTransaction clientTransaction = null;
			ServerTransaction serverTransaction = null;
			Response response = responseEvent.getResponse();
			String callId = ((CallIdHeader) response.getHeader(CallIdHeader.NAME)).getCallId();
			String fromUser = ((SipURI) ((FromHeader) response.getHeader(FromHeader.NAME)).getAddress().getURI())
					.getUser();
			String toUser = ((SipURI) ((ToHeader) response.getHeader(ToHeader.NAME)).getAddress().getURI()).getUser();

			Response notifyResponse = (Response) response.clone();

			clientTransaction = responseEvent.getClientTransaction();

			if (clientTransaction != null && clientTransaction.getApplicationData() != null) {

				serverTransaction = (ServerTransaction) clientTransaction.getApplicationData();

				if (Constants.BACKGROUND_TASK_TIMER_IN_MINUTES > 0) {
					CSeqHeader cSeqHeader = (CSeqHeader) notifyResponse.getHeader(CSeqHeader.NAME);
					cSeqHeader.setSeqNumber(serverTransaction.getDialog().getRemoteSeqNumber());
				}

				notifyResponse.removeFirst("Via");
				if (notifyResponse.getHeader("Via") != null) {
					serverTransaction.sendResponse(notifyResponse);
					helperIMS.printResponseLog(className, functionName, "Send", notifyResponse, null, fromUser, toUser);

				}

			} else {
				notifyResponse.removeFirst("Via");
				if (notifyResponse.getHeader("Via") != null) {
					ViaHeader viaHeader = ((ViaHeader) notifyResponse.getHeader("Via"));
					helperIMS.getSipProviders().get(Constants.LISTEN_IP_ADDRESS + ":" + viaHeader.getTransport()).sendResponse(notifyResponse);
					helperIMS.printResponseLog(className, functionName, "Send", notifyResponse, null, fromUser, toUser);

				}

			}

			// Process the NOTIFY response for BLF Feature
			processSubscriptionNotifyResponse(responseEvent);

		} catch (Exception e) {

			logger.error("handleNotifyResponse Error while {}", e.getMessage(), e);

		}
	}

	/**
	 * REFER responses are relayed only through a linked server transaction. One without a link is
	 * dropped.
	 */
	private void handleReferResponse(ResponseEvent responseEvent) {

		String functionName = "handleReferResponse";
		try {
			ClientTransaction clientTransaction = null;
			ServerTransaction serverTransaction = null;
			Response response = responseEvent.getResponse();
			String callId = ((CallIdHeader) response.getHeader(CallIdHeader.NAME)).getCallId();
			String fromUser = ((SipURI) ((FromHeader) response.getHeader(FromHeader.NAME)).getAddress().getURI())
					.getUser();
			String toUser = ((SipURI) ((ToHeader) response.getHeader(ToHeader.NAME)).getAddress().getURI()).getUser();

			Response referResponse = (Response) response.clone();

			clientTransaction = responseEvent.getClientTransaction();

			if (clientTransaction != null && clientTransaction.getApplicationData() != null) {

				serverTransaction = (ServerTransaction) clientTransaction.getApplicationData();

				if (Constants.BACKGROUND_TASK_TIMER_IN_MINUTES > 0) {
					CSeqHeader cSeqHeader = (CSeqHeader) referResponse.getHeader(CSeqHeader.NAME);
					cSeqHeader.setSeqNumber(serverTransaction.getDialog().getRemoteSeqNumber());
				}

				referResponse.removeFirst("Via");
				if (referResponse.getHeader("Via") != null) {
					serverTransaction.sendResponse(referResponse);
				}

				helperIMS.printResponseLog(className, functionName, "Send", referResponse, null, fromUser, toUser);

			}

		} catch (Exception e) {

			logger.error("handleReferResponse Error while {}", e.getMessage(), e);

		}
	}

	/**
	 * BYE responses use the same relay as INFO: the linked server transaction if present,
	 * otherwise statelessly by the next Via.
	 */
	private void handleByeResponse(ResponseEvent responseEvent) {

		String functionName = "handleByeResponse";
		try {
			ClientTransaction clientTransaction = null;
			ServerTransaction serverTransaction = null;
			Response response = responseEvent.getResponse();
			String callId = ((CallIdHeader) response.getHeader(CallIdHeader.NAME)).getCallId();
			String fromUser = ((SipURI) ((FromHeader) response.getHeader(FromHeader.NAME)).getAddress().getURI())
					.getUser();
			String toUser = ((SipURI) ((ToHeader) response.getHeader(ToHeader.NAME)).getAddress().getURI()).getUser();

			Response byeResponse = (Response) response.clone();

			clientTransaction = responseEvent.getClientTransaction();

			if (clientTransaction != null && clientTransaction.getApplicationData() != null) {

				serverTransaction = (ServerTransaction) clientTransaction.getApplicationData();

				if (Constants.BACKGROUND_TASK_TIMER_IN_MINUTES > 0) {
					CSeqHeader cSeqHeader = (CSeqHeader) byeResponse.getHeader(CSeqHeader.NAME);
					cSeqHeader.setSeqNumber(serverTransaction.getDialog().getRemoteSeqNumber());
				}

				byeResponse.removeFirst("Via");
				if (byeResponse.getHeader("Via") != null) {
					serverTransaction.sendResponse(byeResponse);
				}

			} else {

				byeResponse.removeFirst("Via");
				if (byeResponse.getHeader("Via") != null) {
					ViaHeader viaHeader = ((ViaHeader) byeResponse.getHeader("Via"));
					helperIMS.getSipProviders().get(Constants.LISTEN_IP_ADDRESS + ":" + viaHeader.getTransport()).sendResponse(byeResponse);

				}

			}
			helperIMS.printResponseLog(className, functionName, "Send", byeResponse, null, fromUser, toUser);

		} catch (Exception e) {

			logger.error("handleByeResponse Error while {}", e.getMessage(), e);

		}
	}

	/**
	 * Relays an INVITE response to the caller. For 1xx and 2xx it rewrites or builds the Contact
	 * and may rewrite the SDP. It then reports the response on both dialogs to the configured
	 * state machine and refreshes BLF.
	 */
	private void handleInviteResponse(ResponseEvent responseEvent, boolean fromRegistrar) {

		String functionName = "handleInviteResponse";

		Response response = responseEvent.getResponse();
		String fromUser = ((SipURI) ((FromHeader) response.getHeader(FromHeader.NAME)).getAddress().getURI()).getUser();
		String toUser = ((SipURI) ((ToHeader) response.getHeader(ToHeader.NAME)).getAddress().getURI()).getUser();
		String callId = ((CallIdHeader) response.getHeader(CallIdHeader.NAME)).getCallId();
		String remoteIpAddress = ((ResponseEventExt) responseEvent).getRemoteIpAddress();
		int remotePort = ((ResponseEventExt) responseEvent).getRemotePort();
		ViaHeader viaHeader = (ViaHeader) response.getHeader(ViaHeader.NAME);

		try {
			ClientTransaction clientTransaction = null;
			ServerTransaction serverTransaction = null;
			SIPDialog dialog = null;
			SIPDialog stDialog = null;
			Response inviteResponse = (Response) response.clone();

			clientTransaction = responseEvent.getClientTransaction();

			if (clientTransaction != null && clientTransaction.getApplicationData() != null) {

				serverTransaction = (ServerTransaction) clientTransaction.getApplicationData();

				if (Constants.BACKGROUND_TASK_TIMER_IN_MINUTES > 0) {
					CSeqHeader cSeqHeader = (CSeqHeader) inviteResponse.getHeader(CSeqHeader.NAME);
					cSeqHeader.setSeqNumber(serverTransaction.getDialog().getRemoteSeqNumber());
				}

				if (response.getStatusCode() >= 100 && response.getStatusCode() < 300) {

					ContactHeader contactHeader = (ContactHeader) response.getHeader(ContactHeader.NAME);

					// With no Contact, one is built as toUser at the responder's source IP and
					// port, using the top Via's transport. An existing Contact gets the same host,
					// port and transport. Responses from the registrar also carry that IP as
					// maddr.
					if (contactHeader == null) {

						SipURI contactURI = helperIMS.getAddressFactory().createSipURI(toUser, remoteIpAddress);
						contactURI.setPort(remotePort);
						contactURI.setTransportParam(viaHeader.getTransport());

						if (fromRegistrar) {
							contactURI.setMAddrParam(remoteIpAddress);

						}
						Address contactAddress = helperIMS.getAddressFactory().createAddress(contactURI);
						contactHeader = helperIMS.getHeaderFactory().createContactHeader(contactAddress);

					} else {

						SipURI contactURI = (SipURI) contactHeader.getAddress().getURI();

						contactURI.setHost(remoteIpAddress);
						contactURI.setPort(remotePort);
						contactURI.setTransportParam(viaHeader.getTransport());

						if (fromRegistrar) {
							contactURI.setMAddrParam(remoteIpAddress);
						}
						contactHeader.getAddress().setURI(contactURI);
					}

					// When NAT is on, IP4 addresses in the SDP of registrar responses are replaced
					// with the public IP before relaying.
					if (Constants.NAT && fromRegistrar) {
						helperIMS.modifySDP(null, inviteResponse, "response", "IP4",
								Constants.PUBLIC_IP_ADDRESS);
					}

					inviteResponse.setHeader(contactHeader);
				}

				// The top Via belongs to this proxy. The response is relayed only when another Via
				// remains, but the state updates below run either way.
				inviteResponse.removeFirst("Via");
				if (inviteResponse.getHeader("Via") != null)
					serverTransaction.sendResponse(inviteResponse);

				helperIMS.printResponseLog(className, functionName, "Send", inviteResponse, null, fromUser, toUser);

				dialog = (SIPDialog) responseEvent.getDialog();

				stDialog = (SIPDialog) serverTransaction.getDialog();

				
					if (Constants.IMSV2_ROUTETO_SIPSERVER && Constants.V2STATE_MACHINE) {

						featureIMSStateMachine.get().updateResponse(dialog, fromRegistrar, fromUser, toUser);
					} else if (Constants.V2STATE_MACHINE) {
						String key = callId + ":" + ((SipURI) dialog.getRemoteParty().getURI()).getUser();
						String key2 = callId + ":" + ((SipURI) stDialog.getRemoteParty().getURI()).getUser();

						v2StateMachine.get().updateResponse(dialog, key, fromUser, toUser);
						v2StateMachine.get().updateResponse(stDialog, key2, fromUser, toUser);

					}
				}

			// In SIP-server mode, handleBLF finds the users itself from the Call-ID. Otherwise it
			// receives the remote user of each dialog.
			if (Constants.IMSV2_ROUTETO_SIPSERVER) {
				// handleBLF decides the presence state from the state machine
				handleBLF(fromUser, toUser,
						((CallIdHeader) response.getHeader(CallIdHeader.NAME)).getCallId());
			} else if (dialog != null && stDialog != null) {

					handleBLF(
							((SipURI) dialog.getRemoteParty().getURI()).getUser(),
							((SipURI) stDialog.getRemoteParty().getURI()).getUser(),
							((CallIdHeader) response.getHeader(CallIdHeader.NAME)).getCallId());
				
			}
		} catch (Exception e) {
			logger.error("handleInviteResponse Error while {}", e.getMessage(), e);
		}
	}

	/**
	 * Builds and sends an error or challenge response. 401 and 407 carry a Digest challenge with
	 * realm LISTEN_IP_ADDRESS and a freshly issued nonce. Every 480 gets X-kemfailure_cause
	 * USER_NOT_REGISTERED, whatever its reason. A status of 0 or less becomes 200. When a reason
	 * phrase is given, it replaces the default one.
	 */
	private void sendUnauthorizedResponse(Request request, ServerTransaction serverTransaction, int statusCode,
			String reasonPhrase, String receivedFromMethod) {

		String functionName = "sendUnauthorizedResponse";
		try {

			String fromUser = ((SipURI) ((FromHeader) request.getHeader(FromHeader.NAME)).getAddress().getURI())
					.getUser();
			String toUser = ((SipURI) ((ToHeader) request.getHeader(ToHeader.NAME)).getAddress().getURI()).getUser();

			helperIMS.printCustomLogs(className, functionName, "info", fromUser, toUser,
					"Recceived From: " + receivedFromMethod + " with params -> fromUser: " + fromUser + " toUser: "
							+ toUser + " statusCode: " + statusCode + " reasonPhrase: " + reasonPhrase);

			if (reasonPhrase != null)
				reasonPhrase.toUpperCase();

			Response response = null;
			switch (statusCode) {
			case Response.BAD_REQUEST:
				response = helperIMS.getMessageFactory().createResponse(Response.BAD_REQUEST, request);
				if (reasonPhrase != null)
					response.setReasonPhrase(reasonPhrase);

				break;
			case Response.FORBIDDEN:
				response = helperIMS.getMessageFactory().createResponse(statusCode, request);

				if (reasonPhrase != null)
					response.setReasonPhrase(reasonPhrase);

				break;
			case Response.UNAUTHORIZED:

				response = helperIMS.getMessageFactory().createResponse(statusCode, request);
				WWWAuthenticateHeader wwwAuthenticateHeader = helperIMS.getHeaderFactory()
						.createWWWAuthenticateHeader("Digest");
				wwwAuthenticateHeader.setRealm(Constants.LISTEN_IP_ADDRESS);
				// Each challenge issues a new nonce. Stale is set only when the answer names a
				// nonce no longer held. Example: a wrong password leaves its nonce in the set,
				// since matching removes a nonce only on a correct digest, so no stale flag is set
				// and the phone must ask for the password again. An answer five minutes after its
				// challenge gets stale=true.
				wwwAuthenticateHeader.setNonce(issueNonce());
				// An answer whose nonce this server no longer holds is challenged as stale, so the
				// phone answers the new nonce without asking for the password again.
				AuthorizationHeader answered = (AuthorizationHeader) request.getHeader(AuthorizationHeader.NAME);
				if (answered != null && answered.getNonce() != null && !issuedNonces.contains(answered.getNonce())) {
					wwwAuthenticateHeader.setStale(true);
				}
				response.setHeader(wwwAuthenticateHeader);

				if (reasonPhrase != null)
					response.setReasonPhrase(reasonPhrase);

				break;

			case Response.PROXY_AUTHENTICATION_REQUIRED:

				response = helperIMS.getMessageFactory().createResponse(statusCode, request);
				ProxyAuthenticateHeader proxyAuthenticateHeader = helperIMS.getHeaderFactory()
						.createProxyAuthenticateHeader("Digest");
				proxyAuthenticateHeader.setRealm(Constants.LISTEN_IP_ADDRESS);
				proxyAuthenticateHeader.setNonce(issueNonce());
				ProxyAuthorizationHeader proxyAnswered = (ProxyAuthorizationHeader) request.getHeader(ProxyAuthorizationHeader.NAME);
				if (proxyAnswered != null && proxyAnswered.getNonce() != null && !issuedNonces.contains(proxyAnswered.getNonce())) {
					proxyAuthenticateHeader.setStale(true);
				}
				response.setHeader(proxyAuthenticateHeader);

				if (reasonPhrase != null)
					response.setReasonPhrase(reasonPhrase);

				break;

			case Response.NOT_FOUND:

				response = helperIMS.getMessageFactory().createResponse(statusCode, request);
				if (reasonPhrase != null)
					response.setReasonPhrase(reasonPhrase);

				break;
			case Response.NOT_IMPLEMENTED:
				response = helperIMS.getMessageFactory().createResponse(Response.NOT_IMPLEMENTED, request);
				if (reasonPhrase != null)
					response.setReasonPhrase(reasonPhrase);
				break;
			case Response.TEMPORARILY_UNAVAILABLE:

				response = helperIMS.getMessageFactory().createResponse(statusCode, request);

				if (reasonPhrase != null)
					response.setReasonPhrase(reasonPhrase);

				Header X_kemfailure_cause = helperIMS.getHeaderFactory().createHeader("X-kemfailure_cause",
						"USER_NOT_REGISTERED");
				response.addHeader(X_kemfailure_cause);

				break;
			case Response.SERVER_INTERNAL_ERROR:
				response = helperIMS.getMessageFactory().createResponse(Response.SERVER_INTERNAL_ERROR, request);

				if (reasonPhrase != null)
					response.setReasonPhrase(reasonPhrase);
				break;
			case Response.SERVICE_UNAVAILABLE:
				response = helperIMS.getMessageFactory().createResponse(Response.SERVICE_UNAVAILABLE, request);

				if (reasonPhrase != null)
					response.setReasonPhrase(reasonPhrase);
				break;
			default:
				if (statusCode > 0) {
					response = helperIMS.getMessageFactory().createResponse(statusCode, request);
					if (reasonPhrase != null)
						response.setReasonPhrase(reasonPhrase);
				} else {
					response = helperIMS.getMessageFactory().createResponse(Response.OK, request);
					if (reasonPhrase != null)
						response.setReasonPhrase(reasonPhrase);
				}
				break;
			}

			// Send the response using the provided server transaction
			if (serverTransaction != null) {

				// With no transaction, the response goes statelessly through the provider for its
				// top Via's transport. With no Via, nothing is sent, but the send is still logged.
				serverTransaction.sendResponse(response);

			} else {

				String transport = response.getHeader("Via") != null
						? ((ViaHeader) response.getHeader("Via")).getTransport()
						: null;

				if (transport != null)
					helperIMS.getSipProviders().get(Constants.LISTEN_IP_ADDRESS + ":" + transport).sendResponse(response);
			}

			helperIMS.printResponseLog(className, functionName, "Send", response, null, fromUser, toUser);

		} catch (Exception e) {
			logger.error("Error in sendUnauthorizedResponse Method for statusCode: {} received from {}", statusCode,
					receivedFromMethod, e.getMessage(), e);
		}
	}

	/**
	 * Gets the port according to the specified transport type.
	 *
	 * @param transport The transport type (e.g., "UDP", "TCP", "TLS").
	 * @return The port number associated with the given transport type.
	 */
	private int getPortAccordingToTransport(String transport) {

		// The value is uppercased first, so "tls" and "TLS" match the same case. Anything other
		// than TLS or TCP, including a null-safe default such as "SCTP", gets the UDP port.
		transport = transport.toUpperCase();
		int port = Constants.LISTEN_UDP_PORT;
		switch (transport) {

		case "TLS":
			port = Constants.LISTEN_TLS_PORT;
			break;

		case "TCP":
			port = Constants.LISTEN_TCP_PORT;
			break;

		default:
			port = Constants.LISTEN_UDP_PORT;
		}
		return port;
	}

	private Request updateIpPortInRequestURI(Request request, String listeningTransport) {

		String functionName = "updateIpPortInRequestURI";

		try {

			if (listeningTransport.equalsIgnoreCase("UDP")) {
				return request;
			}

			String fromUser = ((SipURI) ((FromHeader) request.getHeader(FromHeader.NAME)).getAddress().getURI())
					.getUser();
			String toUser = ((SipURI) ((ToHeader) request.getHeader(ToHeader.NAME)).getAddress().getURI()).getUser();
			String callId = ((CallIdHeader) request.getHeader(CallIdHeader.NAME)).getCallId();

			RouteHeader routeHeader = (RouteHeader) request.getHeader(RouteHeader.NAME);
			SipURI requestUri = (SipURI) request.getRequestURI();

			if (routeHeader != null) {
				SipURI routeURI = (SipURI) routeHeader.getAddress().getURI();

				String routeUser = routeURI.getUser();
				helperIMS.printCustomLogs(className, functionName, "debug", fromUser, toUser,
						"RouteHeader: " + routeURI.toString() + " in Request: \n" + request);

				if (!(routeURI.getHost().equals(Constants.SIPSERVER_IP)
						|| routeURI.getHost().equals(Constants.SIPREGISTRAR_IP)
						|| routeURI.getHost().equals(Constants.CONFERENCING_SERVER_IP)
						|| helperIMS.domainSet.contains(routeURI.getHost()))) {

					if (routeUser != null && !routeUser.isEmpty() && isUserRegistered(routeUser)) {

						routeURI.setPort(registerMap.get(routeUser).getRemotePort());
						// The Route header was edited in place. It is taken off the top and put
						// back there.
						request.removeFirst(RouteHeader.NAME);
						request.addFirst(routeHeader);
						return request;
					}

					return request;
				}
				return request;

			} else {

				helperIMS.printCustomLogs(className, functionName, "debug", fromUser, toUser,
						"RequestURI: " + requestUri.toString() + " in Request: \n" + request);

				if (requestUri.getHost().equals(Constants.SIPSERVER_IP)
						|| requestUri.getHost().equals(Constants.SIPREGISTRAR_IP)
						|| requestUri.getHost().equals(Constants.CONFERENCING_SERVER_IP)
						|| helperIMS.domainSet.contains(requestUri.getHost())) {
					return request;
				}

				if (registerMap.containsKey(toUser) && (System.currentTimeMillis() <= registerMap.get(toUser).getExpireTime())) {

					requestUri.setHost(registerMap.get(toUser).getRemoteIpAddress());
					requestUri.setPort(registerMap.get(toUser).getRemotePort());
				}
				request.setRequestURI(requestUri);
			}
		} catch (Exception ex) {
			logger.error("Error in UpdatePortInRequest Method: {} CallId :{}, Error: {}", request.getMethod(),
					request.getHeader(CallIdHeader.NAME), ex.getLocalizedMessage(), ex);

		}
		return request;
	}

	/**
	 * Runs only when the background timer is on and the event's dialog is linked to the other leg.
	 * It bumps that leg's local sequence number, raises it to the incoming CSeq if that is higher,
	 * and writes the result into the copy. Example: local 4 and incoming 2 gives 5; local 4 and
	 * incoming 9 gives 9.
	 */
	private Request handleCseqInRequest(RequestEvent requestEvent, Request request) {

		if (Constants.BACKGROUND_TASK_TIMER_IN_MINUTES > 0 && (requestEvent.getDialog() != null)
				&& requestEvent.getDialog().getApplicationData() != null) {

			SIPDialog dialog = (SIPDialog) requestEvent.getDialog().getApplicationData();
			try {

				dialog.incrementLocalSequenceNumber();

				CSeqHeader cSeqHeader = (CSeqHeader) request.getHeader(CSeqHeader.NAME);

				if (cSeqHeader.getSeqNumber() > dialog.getLocalSeqNumber())
					dialog.setLocalSequenceNumber(cSeqHeader.getSeqNumber());

				cSeqHeader.setSeqNumber(dialog.getLocalSeqNumber());
			} catch (Exception ex) {
				logger.error("Error in handleCseqInRequest Method: {} DialogId :{}, Error: {}", request.getMethod(),
						dialog.getDialogId(), ex.getLocalizedMessage(), ex);
			}
		}
		return request;
	}

	/**
	 * Picks the egress transport from the top Route or, when there is none, from the Request-URI.
	 * An explicit transport parameter wins. Next comes the transport configured for a matching
	 * server address, and last the default passed in. A Route with no port is given 5060 in the
	 * header itself, so sip:host compares as host:5060. No such default is applied to the
	 * Request-URI side.
	 */
	private String findTransportFromRequest(Request request, String listeningTransport) {

		RouteHeader routeHeader = (RouteHeader) request.getHeader(RouteHeader.NAME);

		if (routeHeader != null) {
			SipURI routeURI = (SipURI) routeHeader.getAddress().getURI();

			if (routeURI.getPort() <= 0) {
				routeURI.setPort(5060);
			}

			String routeAddress = routeURI.getHost() + ':' + routeURI.getPort();

			if (routeURI.getTransportParam() != null) {

				listeningTransport = routeURI.getTransportParam();
			}

			else if (routeAddress.equalsIgnoreCase(Constants.SIPSERVER_ADDRESS)) {
				listeningTransport = Constants.SIPSERVER_TRANSPORT;
			}

			else if (routeAddress.equalsIgnoreCase(Constants.SIPREGISTRAR_ADDRESS)) {
				listeningTransport = Constants.SIPREGISTRAR_TRANSPORT;
			}

			else if (routeAddress.equalsIgnoreCase(Constants.CONFERENCESERVER_ADDRESS)) {
				listeningTransport = Constants.CONFERENCINGSERVER_TRANSPORT;
			}

		} else {

			SipURI requestSipURI = (SipURI) request.getRequestURI();
			String requestUriAddress = requestSipURI.getHost() + ":" + requestSipURI.getPort();

			if (requestSipURI.getTransportParam() != null) {

				listeningTransport = requestSipURI.getTransportParam();
			}

			else if (requestUriAddress.equalsIgnoreCase(Constants.SIPSERVER_ADDRESS)) {
				listeningTransport = Constants.SIPSERVER_TRANSPORT;
			}

			else if (requestUriAddress.equalsIgnoreCase(Constants.SIPREGISTRAR_ADDRESS)) {
				listeningTransport = Constants.SIPREGISTRAR_TRANSPORT;
			}

			else if (requestUriAddress.equalsIgnoreCase(Constants.CONFERENCESERVER_ADDRESS)) {
				listeningTransport = Constants.CONFERENCINGSERVER_TRANSPORT;
			}
		}

		// Uppercased because the provider map keys are built as ip + ":" + transport.
		return listeningTransport.toUpperCase();
	}

	/**
	 * Answers 500 through the server transaction if one was obtained, otherwise statelessly
	 * through the provider that delivered the request. A failure here is only logged.
	 */
	private void exceptionResponse(RequestEvent requestEvent, ServerTransaction serverTransaction) {

		String functionName = "exceptionResponse";

		try {
			SipProvider sipProvider = (SipProvider) requestEvent.getSource();

			Response response = helperIMS.getMessageFactory().createResponse(Response.SERVER_INTERNAL_ERROR,
					requestEvent.getRequest());

			String fromUser = ((SipURI) ((FromHeader) response.getHeader(FromHeader.NAME)).getAddress().getURI())
					.getUser();
			String toUser = ((SipURI) ((ToHeader) response.getHeader(ToHeader.NAME)).getAddress().getURI()).getUser();

			if (serverTransaction != null) {
				serverTransaction.sendResponse(response);
			} else {

				sipProvider.sendResponse(response);
			}

			helperIMS.printResponseLog(className, functionName, "Send", response, null, fromUser, toUser);

		} catch (Exception ex) {
			logger.error("Error in exceptionResponse Method: {}  , Error: {}", requestEvent.getRequest().getMethod(),
					ex.getLocalizedMessage(), ex);

		}
	}

	/**
	 * Publishes the binding through the server service. A normal Contact gives its own host and
	 * port, which the NAT helper may already have rewritten. A wildcard Contact, which has no
	 * host, uses the request's source address. Without the service it only logs.
	 */
	private void publishonRedis(String extension, int expireTime, ContactHeader contactHeader, String remoteIpAddress,
			int remotePort) {
		String functionName = "publishonRedis";
		try {
			if (imsV2ServerService.isPresent()) {
				if (!contactHeader.getAddress().isWildcard()) {

					SipURI contactUri = (SipURI) contactHeader.getAddress().getURI();

					imsV2ServerService.get().publishRegisterationEventonRedis(extension, contactUri.getHost(),
							contactUri.getPort(), expireTime);
				} else {

					imsV2ServerService.get().publishRegisterationEventonRedis(extension, remoteIpAddress, remotePort,
							expireTime);

				}
			} else {

				helperIMS.printCustomLogs(className, functionName, "info", extension, extension,
						"ImsV2ServerService class is not loaded. Skipping the registration publishing for user :"
								+ extension);
			}

		} catch (Exception ex) {
			logger.error("Error in publishonRedis Method for extension {} , Error: {}", extension,
					ex.getLocalizedMessage(), ex);
		}

	}

	/**
	 * In SBC mode, route-via points at the registrar. In SIP-server routing mode it points at the
	 * SIP server. An empty route setting, or one matching neither, leaves the previous values,
	 * which are null and 0 at start.
	 */
	public void routeVia() {
		try {

			if (Constants.IMSV2SERVER_ROUTE.length() > 0) {

				if (Constants.IMSV2SERVER_ROUTE.equals("SBC")) {

					routeViaIP = Constants.SIPREGISTRAR_IP;
					routeViaPort = Constants.SIPREGISTRAR_PORT;
				} else if (Constants.IMSV2_ROUTETO_SIPSERVER) {

					routeViaIP = Constants.SIPSERVER_IP;
					routeViaPort = Constants.SIPSERVER_PORT;
				}
			}
		} catch (Exception e) {
			logger.error("Error in routeVia method {}", e);
		}

	}

	/**
	 * Checks a Proxy-Authorization digest answer. The password comes from the extension entry of
	 * the header's username, not the From user. The expected answer is computed from the header
	 * fields, the request method and the body. It succeeds only when the answer matches and the
	 * nonce is still held, and that nonce is consumed.
	 */
	private boolean matchInviteResponse(ProxyAuthorizationHeader proxyAuthorizationHeader, Request request) {
		String functionName = "matchInviteResponse";
		try {

			if (proxyAuthorizationHeader == null) {
				return false;
			}

			String callId = ((CallIdHeader) request.getHeader(CallIdHeader.NAME)).getCallId();
			String fromUser = ((SipURI) ((FromHeader) request.getHeader(FromHeader.NAME)).getAddress().getURI())
					.getUser();
			String toUser = ((SipURI) ((ToHeader) request.getHeader(ToHeader.NAME)).getAddress().getURI()).getUser();

			if (matchInviteLock.tryLock(2, TimeUnit.SECONDS)) {
				helperIMS.printCustomLogs(className, functionName, "debug", fromUser, toUser,
						"Acquired matchInviteLock lock for callId: " + callId);
				try {
					if (proxyAuthorizationHeader == null) {
						return false;
					}

					String authHeaderResponse = proxyAuthorizationHeader.getResponse();
					String algorithm = proxyAuthorizationHeader.getAlgorithm();
					String username = proxyAuthorizationHeader.getUsername();
					String realm = proxyAuthorizationHeader.getRealm();
					String nonce = proxyAuthorizationHeader.getNonce();
					String cnonce = proxyAuthorizationHeader.getCNonce();
					String method = request.getMethod();
					String qop = proxyAuthorizationHeader.getQop();
					URI uri = proxyAuthorizationHeader.getURI();

					String requestbody = (request.getRawContent() != null) ? new String(request.getRawContent()) : null;
					// The nonce count is formatted as eight lowercase hex digits, the form the
					// digest formula uses. For example, a count of 26 becomes "0000001a".
					String noncecount = String.format("%08x", proxyAuthorizationHeader.getNonceCount());

					String password = null;

					// Index 2 of an extension's list holds its password. Any missing entry leaves
					// password null, which fails below.
					if (helperIMS.getExtensionMap() != null && helperIMS.getExtensionMap().get(username) != null
							&& helperIMS.getExtensionMap().get(username).get(2) != null) {
						password = helperIMS.getExtensionMap().get(username).get(2);
					}

					if (username == null) {
						helperIMS.printCustomLogs(className, functionName, "info", fromUser, toUser,
								"UserName in ProxyAuthorization Header is null for callId:" + callId);
						return false;
					}

					else if (realm == null) {
						helperIMS.printCustomLogs(className, functionName, "info", fromUser, toUser,
								"Realm in ProxyAuthorization Header is null for callId:" + callId);
						return false;
					}

					else if (password == null) {
						helperIMS.printCustomLogs(className, functionName, "info", fromUser, toUser,
								"Password in ProxyAuthorization Header is null for callId:" + callId);
						return false;
					} else if (method == null) {
						helperIMS.printCustomLogs(className, functionName, "info", fromUser, toUser,
								"\"method\" in ProxyAuthorization Header is null for callId:" + callId);
						return false;
					} else if (uri == null) {
						helperIMS.printCustomLogs(className, functionName, "info", fromUser, toUser,
								"uri in ProxyAuthorization Header is null for callId:" + callId);
						return false;
					} else if (nonce == null) {
						helperIMS.printCustomLogs(className, functionName, "info", fromUser, toUser,
								"Nonce in ProxyAuthorization Header is null for callId:" + callId);
						return false;
					} else if (authHeaderResponse == null || authHeaderResponse.length() <= 0) {
						helperIMS.printCustomLogs(className, functionName, "info", fromUser, toUser,
								"AuthHeaderResponse in ProxyAuthorization Header is null for callId:" + callId);
						return false;
					}

					else {

						String calculatedResponse = MessageDigestAlgorithm.calculateResponse(algorithm, username,
								realm, password, nonce, noncecount, cnonce, method, uri.toString(), requestbody, qop);
						// The digest is compared before the nonce is removed, so a wrong answer
						// does not use up the nonce. A right answer with an expired, reused or
						// unknown nonce fails, because remove returns false.
						if (!authHeaderResponse.equals(calculatedResponse)) {
							return false;
						} else if (!issuedNonces.remove(nonce)) {
							helperIMS.printCustomLogs(className, functionName, "info", fromUser, toUser,
									"Nonce in ProxyAuthorization Header was not issued or is already used for callId:" + callId);
							return false;
						} else {
							return true;
						}
					}
				} catch (Exception e) {
					logger.error(
							"from {} Error in matchInviteResponse  Method: {} callId: {} Error: {}",
							request.getMethod(), callId, e.getMessage());

					return false;
				} finally {
					matchInviteLock.unlock();
					helperIMS.printCustomLogs(className, functionName, "debug", fromUser, toUser,
							"Released matchInviteLock lock for callId: " + callId);
				}
			} else {
				helperIMS.printCustomLogs(className, functionName, "warn", fromUser, toUser,
						"Failed to acquire matchInviteLock lock within 2 seconds for callId: " + callId);
				return false;
			}
		} catch (Exception e) {
			logger.error("Error in matchInviteResponse Method: {} Error: {}", request.getMethod(), e.getMessage());
			return false;
		}

	}

	/**
	 * Same check as matchInviteResponse, for REGISTER's Authorization header, under its own lock.
	 * The caller has already refused a username that differs from the From user.
	 */
	private boolean matchRegisterResponse(AuthorizationHeader authorizationHeader, Request request) {
		String functionName = "matchRegisterResponse";
		try {
			String callId = ((CallIdHeader) request.getHeader(CallIdHeader.NAME)).getCallId();
			String fromUser = ((SipURI) ((FromHeader) request.getHeader(FromHeader.NAME)).getAddress().getURI())
					.getUser();
			String toUser = ((SipURI) ((ToHeader) request.getHeader(ToHeader.NAME)).getAddress().getURI()).getUser();

			if (matchRegisterLock.tryLock(2, TimeUnit.SECONDS)) {
				helperIMS.printCustomLogs(className, functionName, "debug", fromUser, toUser,
						"Acquired matchRegisterLock lock for callId: " + callId);
				try {
					String authHeaderResponse = authorizationHeader.getResponse();
					String algorithm = authorizationHeader.getAlgorithm();

					String username = authorizationHeader.getUsername();

					String realm = authorizationHeader.getRealm();
					String nonce = authorizationHeader.getNonce();
					String noncecount = String.format("%08x", authorizationHeader.getNonceCount());
					String cnonce = authorizationHeader.getCNonce();
					String method = request.getMethod();
					URI uri = authorizationHeader.getURI();
					String qop = authorizationHeader.getQop();

					String requestbody = (request.getRawContent() != null) ? new String(request.getRawContent()) : null;
					String password = null;

					if (helperIMS.getExtensionMap() != null && helperIMS.getExtensionMap().get(username) != null
							&& helperIMS.getExtensionMap().get(username).get(2) != null) {
						password = helperIMS.getExtensionMap().get(username).get(2);
					}

					if (username == null) {
						helperIMS.printCustomLogs(className, functionName, "info", fromUser, toUser,
								"UserName in Authorization Header is null for callId:" + callId);
						return false;
					} else if (realm == null) {
						helperIMS.printCustomLogs(className, functionName, "info", fromUser, toUser,
								"Realm in Authorization Header is null for callId:" + callId);
						return false;
					} else if (password == null) {
						helperIMS.printCustomLogs(className, functionName, "info", fromUser, toUser,
								"Password in Authorization Header is null for callId:" + callId);
						return false;
					} else if (method == null) {
						helperIMS.printCustomLogs(className, functionName, "info", fromUser, toUser,
								"method in Authorization Header is null for callId:" + callId);
						return false;
					} else if (uri == null) {
						helperIMS.printCustomLogs(className, functionName, "info", fromUser, toUser,
								"uri in Authorization Header is null for callId:" + callId);
						return false;
					} else if (nonce == null) {
						helperIMS.printCustomLogs(className, functionName, "info", fromUser, toUser,
								"nonce in Authorization Header is null for callId:" + callId);
						return false;
					} else if (authHeaderResponse == null || authHeaderResponse.length() <= 0) {
						helperIMS.printCustomLogs(className, functionName, "info", fromUser, toUser,
								"AuthHeaderResponse in Authorization Header is null for callId:" + callId);
						return false;
					}

					String calculatedResponse = MessageDigestAlgorithm.calculateResponse(algorithm, username, realm,
							password, nonce, noncecount, cnonce, method, uri.toString(), requestbody, qop);
					if (!authHeaderResponse.equals(calculatedResponse)) {
						return false;
					} else if (!issuedNonces.remove(nonce)) {
						helperIMS.printCustomLogs(className, functionName, "info", fromUser, toUser,
								"nonce in Authorization Header was not issued or is already used for callId:" + callId);
						return false;
					} else {
						return true;
					}
				} catch (Exception e) {
					logger.error(
							"from {} Error in matchRegisterResponse  Method: {} callId: {} Error: {}",
							request.getMethod(), callId, e.getMessage());
					return false;
				} finally {

					matchRegisterLock.unlock();
					helperIMS.printCustomLogs(className, functionName, "debug", fromUser, toUser,
							"Released matchRegisterLock lock for callId: " + callId);

				}
			} else {
				helperIMS.printCustomLogs(className, functionName, "warn", fromUser, toUser,
						"Failed to acquire matchRegisterLock lock within 2 seconds for callId: " + callId);
				return false;
			}

		} catch (Exception e) {
			logger.error("Error in matchRegisterResponse Method: {} Error: {}", request.getMethod(), e.getMessage());

			return false;
		}

	}

	/**
	 * True only for a non-empty user whose entry's expire time has not passed. Example: registered
	 * at T with Expires 3600, the user is true at T + 3,600,000 ms and false one millisecond
	 * later.
	 */
	public boolean isUserRegistered(String user) {
		if (user == null || user.length() <= 0) {
			return false;
		} else if (registerMap.containsKey(user)
				&& (System.currentTimeMillis() <= registerMap.get(user).getExpireTime())) {

			return true;
		} else {
			return false;
		}
	}
	

	/**
	 * The nonce is valid from the moment it is added until the scheduled removal five minutes
	 * later. If it was consumed earlier, that removal does nothing.
	 */
	private String issueNonce() {
		String nonce = generateNonce();
		issuedNonces.add(nonce);
		imsv2ServerIMSScheduler.schedule(() -> issuedNonces.remove(nonce), NONCE_LIFETIME_MINUTES, TimeUnit.MINUTES);
		return nonce;
	}

	/**
	 * 16 random bytes encoded in Base64 give a 24-character string ending in "==". The value is
	 * also added to no set here; issueNonce does that.
	 */
	public static String generateNonce() {
		SecureRandom random = new SecureRandom();
		byte[] nonceBytes = new byte[16]; // 16 bytes = 128 bits
		random.nextBytes(nonceBytes);
		return Base64.getEncoder().encodeToString(nonceBytes);
	}

	/**
	 * Only with V2STATE_MACHINE on: it asks the configured machine for the users on the Call-ID
	 * and refreshes BLF for the first two.
	 */
	public void releaseblf(String callId) {
		if (!Constants.V2STATE_MACHINE)
			return;

		String[] users = null;
		if (Constants.IMSV2_ROUTETO_SIPSERVER) {
			users = featureIMSStateMachine.get().getUsersfromCallId(callId);
		} else if (Constants.V2STATE_MACHINE) {
			users = v2StateMachine.get().getUsersfromCallId(callId);
		}

		if (users != null) {
			handleBLF(users[0], users[1], callId);
		}

	}

	/**
	 * Reports call state to presence watchers. With the v2 machine, each user's status is read
	 * under the key callId:user. Call or Ring sends "<status> <other user>" unless the user has
	 * another confirmed leg. Talk or Hold sends at once; on the From side the other user is
	 * appended, on the To side the status goes alone. Any other status is sent bare, and only when
	 * the user has no other active leg. With the feature machine, one status is reported for the
	 * first user found on the Call-ID.
	 */
	private void handleBLF(String fromUser, String toUser, String callId) {
		try {
			Object stateMachineObj = findStateMachineType();
			if (stateMachineObj == null) {
				return;
			}
			if (stateMachineObj instanceof V2StateMachine) {
				V2StateMachine sm = (V2StateMachine) stateMachineObj;
				String fromKey = callId + ":" + fromUser;
				String toKey = callId + ":" + toUser;
				String fromUserCallStatus = sm.getCallStatusFromStateMachine(fromKey);
				String toUserCallStatus = sm.getCallStatusFromStateMachine(toKey);
				if (fromUserCallStatus.equals("Call") || fromUserCallStatus.equals("Ring")) {
					if (!sm.hasOtherConfirmCallLegs(fromUser, callId)) {
						imsV2Subscriptions.get().sendNotify(fromUser, callId, fromUserCallStatus
								+ " " + toUser);
					}
				} else if (fromUserCallStatus.equals("Talk") || fromUserCallStatus.equals("Hold")) {
					imsV2Subscriptions.get().sendNotify(fromUser, callId,
							fromUserCallStatus + " " + toUser);
				} else if (!sm.hasOtherActiveCallLegs(fromUser, callId)) {
					imsV2Subscriptions.get().sendNotify(fromUser, callId, fromUserCallStatus);
				}
				if (toUserCallStatus.equals("Call") || toUserCallStatus.equals("Ring")) {
					if (!sm.hasOtherConfirmCallLegs(toUser, callId)) {
						imsV2Subscriptions.get().sendNotify(toUser, callId, toUserCallStatus
								+ " " + fromUser);
					}
				} else if (toUserCallStatus.equals("Talk") || toUserCallStatus.equals("Hold")) {
					imsV2Subscriptions.get().sendNotify(toUser, callId, toUserCallStatus);
				} else if (!sm.hasOtherActiveCallLegs(toUser, callId)) {
					imsV2Subscriptions.get().sendNotify(toUser, callId, toUserCallStatus);
				}
			} else if (stateMachineObj instanceof FeatureIMSStateMachine) {
				FeatureIMSStateMachine sm = (FeatureIMSStateMachine) stateMachineObj;
				String userCallStatus = sm.getCallStatusFromStateMachine(callId);
				String[] users = sm.findCurrentUser(callId);
				if (users != null && users.length > 0) {
					if (userCallStatus.equals("Call") || userCallStatus.equals("Ring")) {
						if (!sm.hasOtherConfirmCallLegs(users[0], callId)) {
							imsV2Subscriptions.get().sendNotify(users[0], callId, userCallStatus
									+ " " + users[1]);
						}
					} else if (userCallStatus.equals("Talk") || userCallStatus.equals("Hold")) {
						imsV2Subscriptions.get().sendNotify(users[0], callId, userCallStatus
								+ " " + users[1]);
					} else if (!sm.hasOtherActiveCallLegs(users[0], callId)) {
						imsV2Subscriptions.get().sendNotify(users[0], callId, userCallStatus);
					}
				}
			}
		} catch (Exception ex) {
			logger.error(
					"Error in handleBLF Method fromUser : {} , toUser :{}, callId :{} , Error: {}",
					fromUser, toUser, callId, ex.getLocalizedMessage(), ex);
		}
	}


	/**
	 * Runs only when the v2 machine and the subscriptions bean both exist. 2xx marks the
	 * notification delivered, 408 marks it timed out, and 481 removes the subscription. Any other
	 * status of 300 or more marks an error, and 1xx is ignored.
	 */
	private void processSubscriptionNotifyResponse(ResponseEvent responseEvent) {
		if (v2StateMachine.isPresent() && imsV2Subscriptions.isPresent()) {
			String functionName = "processSubscriptionNotifyResponse";
			
	        String remoteIpPort = ((ResponseEventExt) responseEvent).getRemoteIpAddress() + ":" + ((ResponseEventExt) responseEvent).getRemotePort();

			Response response = responseEvent.getResponse();
			int status = response.getStatusCode();
			String fromUser = ((SipURI) ((FromHeader) response.getHeader(FromHeader.NAME)).getAddress().getURI()).getUser();
			String toUser = ((SipURI) ((ToHeader) response.getHeader(ToHeader.NAME)).getAddress().getURI()).getUser();
			String callId = ((CallIdHeader) response.getHeader(CallIdHeader.NAME)).getCallId();
			long packetSequence = ((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getSeqNumber();
			
			helperIMS.printResponseLog(className, functionName, "Received", response, remoteIpPort, fromUser, toUser);
			
			// Process based on response status
			if (status >= 200 && status < 300) {
				// 2xx success response - notification delivered successfully
				imsV2Subscriptions.get().updateNotify("delivered", fromUser, toUser, packetSequence, callId);
			} else if (status >= 300) {
				// Handle different error responses
				if (status == Response.REQUEST_TIMEOUT) { // Request Timeout
					imsV2Subscriptions.get().updateNotify("timeout", fromUser, toUser, packetSequence, callId);
				} else if (status == Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST) { // Subscription Does Not Exist
					// Should remove the subscription
					imsV2Subscriptions.get().removeV2Subscription(fromUser, toUser, callId);
				} else {
					// Other error responses
					imsV2Subscriptions.get().updateNotify("error", fromUser, toUser, packetSequence, callId);
				}
			}
		}
	}
	
	/**
	 * Release work is queued on the pool so the caller does not wait. The feature machine is used
	 * in SIP-server mode when present, otherwise the v2 machine, and BLF is refreshed afterwards.
	 * If neither machine exists, nothing happens.
	 */
	public void releaseTerminatedDialog(String callId, String localUser, String remoteUser) {
		if (Constants.IMSV2_ROUTETO_SIPSERVER && featureIMSStateMachine.isPresent())
			IMSV2Executor.submit(() -> {
				try {
					featureIMSStateMachine.get().releaseTerminatedDialog(callId, localUser, remoteUser);
					releaseblf(callId);
				} catch (Exception e) {
					logger.error("Error while releasing Dialogs from StateMachine {}", e);
				}
			});
		else if (v2StateMachine.isPresent())
			IMSV2Executor.submit(() -> {
				try {
					v2StateMachine.get().releaseDialog(callId);
					releaseblf(callId);
				} catch (Exception e) {
					logger.error("Error while releasing Dialogs from StateMachine {}", e);
				}
			});
	}
	
	
	/**
	 * For "registered", the given value is replaced by the user's current presence from
	 * getUserCurrentStatus. "Unregistered" and "keypressed" pass the value unchanged. Other types,
	 * or an absent subscriptions bean, send nothing.
	 */
	public void sendCustomNotify(String user, String type, String value) {

		String functionName = "sendCustomNotify";

		try {
			
			if(!imsV2Subscriptions.isPresent())
				return;
			if(type.equals("registered")) {
				String callState = getUserCurrentStatus(user, "presence");
				imsV2Subscriptions.get().sendNotify(user, type, callState);
				} else if(type.equals("Unregistered")) {
					imsV2Subscriptions.get().sendNotify(user, type, value);
				}else if(type.equals("keypressed")){
					imsV2Subscriptions.get().sendNotify(user, type, value);
				}
		} catch (Exception e) {

			logger.error("Error in {} for {}", functionName, e.getMessage());

		}

	}
	
	
	/**
	 * For "dialog" it returns "<dialog state>:<callId>", or "terminated: " when the user is
	 * unregistered or no machine is available. For "presence" it returns "Unregistered",
	 * "Available", or "<state> <other user>". The feature machine omits the other user when the
	 * state is Available. Any other event type gives "terminated: ".
	 */
	public String getUserCurrentStatus(String user, String eventType) {
		if(eventType.equalsIgnoreCase("dialog")) {
			if(!isUserRegistered(user))
				return "terminated: ";
			
			Object stateMachineObj = findStateMachineType();
			if (stateMachineObj == null) {
				return "terminated: ";
			}
			if (stateMachineObj instanceof FeatureIMSStateMachine) {
				FeatureIMSStateMachine sm = (FeatureIMSStateMachine) stateMachineObj;
				String[] userStatus=  sm.getUsers_StateAndCallId(user);
				String callState = helperIMS.toBlfDialogState(userStatus[0]);
				return callState + ":" + userStatus[1];
				
			} else if (stateMachineObj instanceof V2StateMachine) {
				V2StateMachine sm = (V2StateMachine) stateMachineObj;
				String[] userStatus = sm.getUsers_StateAndCallId(user);
				String callState = helperIMS.toBlfDialogState(userStatus[0]);
				return  callState +":"+ userStatus[1];
				
			}
			return "terminated: ";
		}else if(eventType.equalsIgnoreCase("presence")) {
			if(!isUserRegistered(user))
				return "Unregistered";
			
			Object stateMachineObj = findStateMachineType();
			if (stateMachineObj == null) {
				return "Available";
			}
			if (stateMachineObj instanceof FeatureIMSStateMachine) {
				FeatureIMSStateMachine sm = (FeatureIMSStateMachine) stateMachineObj;
				String[] userStatus=  sm.getUsers_StateAndOtherUser(user);
				String callState = helperIMS.toBlfPresenceState(userStatus[0]);
				
				if(callState.equals("Available")) {
					return callState;
				}
				return  callState+" "+userStatus[1];
			
			} else if (stateMachineObj instanceof V2StateMachine) {
				V2StateMachine sm = (V2StateMachine) stateMachineObj;
				String[] userStatus = sm.getUsers_StateAndOtherUser(user);
				String callState = helperIMS.toBlfPresenceState(userStatus[0]);
				
				return  callState+" "+userStatus[1];
				
			}
			return "Available";
		}
		return "terminated: ";
	}
	
	
	/**
	 * Returns null when the subscriptions bean is missing, or when the machine chosen by
	 * IMSV2_ROUTETO_SIPSERVER is missing. The caller tells the two kinds of machine apart by
	 * instanceof.
	 */
	public Object findStateMachineType() {
		if(!imsV2Subscriptions.isPresent())
			return null;
		Object stateMachineObj;
			if (Constants.IMSV2_ROUTETO_SIPSERVER) {
				if (!featureIMSStateMachine.isPresent()) {
					return null;
				}
				stateMachineObj = featureIMSStateMachine.get();
			} else {
				if (!v2StateMachine.isPresent()) {
					return null;
				}
				
				stateMachineObj = v2StateMachine.get();
			}
		return stateMachineObj;
	}
}
