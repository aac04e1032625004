/*
 * Runs as a SIP proxy between clients and a registrar, relaying each request toward its next hop
 * and each response back to where it came from. The SIP stack hands messages to featureIMSRequest
 * and featureIMSResponse, which queue them on a bounded executor; the handlers then dispatch on
 * the method (for responses, the CSeq method). A request is cloned, stripped of Route headers,
 * retargeted to the registrar or to a registered contact, and given this proxy's Via. It is then
 * sent on a new client transaction whose application data holds the inbound server transaction, so
 * the matching response can pop that Via and be relayed back. Three maps hold shared state:
 * registrations by user and Call-ID, pending SUBSCRIBE records keyed by Call-ID, and Call-ID to
 * uuid links for recovery sync. State-machine callbacks run on a second executor, and
 * recovery-sync publishes run on a scheduler.
 */
package com.welrozo.ims;

import static com.welrozo.helper.Constants.*;

import com.welrozo.condition.EnableFEATUREIMS_SERVER;
import com.welrozo.db.telephony.main.entity.SipSubscription;
import com.welrozo.db.telephony.main.repository.SipSubscriptionRepository;
import com.welrozo.helper.Constants;
import com.welrozo.interfaces.sip.ClientTransaction;
import com.welrozo.interfaces.sip.Dialog;
import com.welrozo.interfaces.sip.RequestEvent;
import com.welrozo.interfaces.sip.ResponseEvent;
import com.welrozo.interfaces.sip.ServerTransaction;
import com.welrozo.interfaces.sip.SipProvider;
import com.welrozo.interfaces.sip.address.Address;
import com.welrozo.interfaces.sip.address.SipURI;
import com.welrozo.interfaces.sip.header.AcceptHeader;
import com.welrozo.interfaces.sip.header.AuthorizationHeader;
import com.welrozo.interfaces.sip.header.CSeqHeader;
import com.welrozo.interfaces.sip.header.CallIdHeader;
import com.welrozo.interfaces.sip.header.ContactHeader;
import com.welrozo.interfaces.sip.header.ContentTypeHeader;
import com.welrozo.interfaces.sip.header.EventHeader;
import com.welrozo.interfaces.sip.header.ExpiresHeader;
import com.welrozo.interfaces.sip.header.ExtensionHeader;
import com.welrozo.interfaces.sip.header.FromHeader;
import com.welrozo.interfaces.sip.header.Header;
import com.welrozo.interfaces.sip.header.MaxForwardsHeader;
import com.welrozo.interfaces.sip.header.RecordRouteHeader;
import com.welrozo.interfaces.sip.header.ReferToHeader;
import com.welrozo.interfaces.sip.header.RouteHeader;
import com.welrozo.interfaces.sip.header.SubscriptionStateHeader;
import com.welrozo.interfaces.sip.header.ToHeader;
import com.welrozo.interfaces.sip.header.ViaHeader;
import com.welrozo.interfaces.sip.message.Request;
import com.welrozo.interfaces.sip.message.Response;
import com.welrozo.javax.sip.RequestEventExt;
import com.welrozo.javax.sip.ResponseEventExt;
import com.welrozo.javax.sip.SipStackImpl;
import com.welrozo.javax.sip.Utils;
import com.welrozo.javax.sip.header.AlertInfo;
import com.welrozo.javax.sip.header.HeaderFactoryImpl;
import com.welrozo.javax.sip.header.extensions.ReferredByHeader;
import com.welrozo.javax.sip.header.ims.PathHeader;
import com.welrozo.javax.sip.message.SIPRequest;
import com.welrozo.javax.sip.stack.SIPDialog;
import com.welrozo.service.BackgroundTaskService;
import com.welrozo.service.FeatureIMSService;
import com.welrozo.service.FeatureIMSService.RegisterObject;
import com.welrozo.service.FeatureIMSService.SubscribeObject;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Service;

/**
 * The bean exists only when the EnableFEATUREIMS_SERVER condition matches. Its three executors are
 * built in the constructor, before Spring injects the fields below, so nothing that runs in the
 * constructor may touch an injected field.
 */
@Service
@Conditional(EnableFEATUREIMS_SERVER.class)
public class FeatureIMS {

	/**
	 * Passed as the class label to every helperIMS log call in this class.
	 */
	private static String className = FeatureIMS.class.getSimpleName();
	private static final Logger logger = LogManager.getLogger(FeatureIMS.class);
	/**
	 * helperIMS supplies the message, header and address factories, the SIP stack and providers,
	 * loop and registrar checks, and the header-rewriting and logging helpers that every handler
	 * calls.
	 */
	@Autowired
	private HelperIMS helperIMS;
	/**
	 * featureIMSService builds the RegisterObject and SubscribeObject records kept in the maps
	 * below and performs the publish calls used for HA and recovery sync.
	 */
	@Autowired
	private FeatureIMSService featureIMSService;
	/**
	 * Queried by subscribed-to user in sendCustomNotify to find every stored subscription that
	 * should receive a NOTIFY.
	 */
	@Autowired
	private SipSubscriptionRepository sipSubscriptionRepository;
	/**
	 * Optional because the state-machine bean may be absent. get() is called only when
	 * V2STATE_MACHINE is set, or after isPresent() in releaseTerminatedDialog; each call sits
	 * inside a try so a failure is only logged.
	 */
	@Autowired
	private Optional<FeatureIMSStateMachine> featureIMSStateMachine;
	/**
	 * Present or absent independently of the state machine; it is checked with isPresent() before
	 * the liveness UPDATE answer is reported in handleUpdateResponse.
	 */
	@Autowired
	private Optional<BackgroundTaskService> backgroundTaskService;

	/**
	 * Runs the 30-second health log and the delayed recovery-sync task scheduled by
	 * handleAckRequest. A ScheduledThreadPoolExecutor queues without bound, so scheduling on it is
	 * not refused for lack of room.
	 */
	ScheduledThreadPoolExecutor featureIMSScheduler = null;
	/**
	 * The same queue object is handed to featureIMSExecutor, which is why the health log's queue
	 * and queuedTasks figures always agree.
	 */
	BlockingQueue<Runnable> featureIMSQueue = null;
	/**
	 * Carries every inbound request and response, plus the async fork, recovery-sync, HA publish
	 * and custom NOTIFY tasks. With AbortPolicy, a full queue with all MAX_POOL_SIZE threads busy
	 * makes execute and submit throw RejectedExecutionException.
	 */
	ThreadPoolExecutor featureIMSExecutor = null;
	/**
	 * Kept apart from featureIMSQueue so that queued state-machine callbacks do not take capacity
	 * from SIP message handling.
	 */
	BlockingQueue<Runnable> stateMachineQueue = null;
	ThreadPoolExecutor stateMachineExecutor = null;

	/**
	 * These counters only ever increase; they are read solely by the health logger, so they count
	 * rejections since the bean was created.
	 */
	private final AtomicLong featureRequestRejectedCount = new AtomicLong(0);
	private final AtomicLong featureResponseRejectedCount = new AtomicLong(0);
	private final AtomicLong stateMachineRejectedCount = new AtomicLong(0);

	/**
	 * Maps a user to a map from REGISTER Call-ID to its RegisterObject. With MULTIPLE_REG off,
	 * each user holds at most one Call-ID. The field is public and live; getUserRegisterMap
	 * returns a copy of the outer level only.
	 */
	public ConcurrentHashMap<String, ConcurrentHashMap<String, RegisterObject>> userRegisterMap = new ConcurrentHashMap<String, ConcurrentHashMap<String, RegisterObject>>();
	/**
	 * Keyed by SUBSCRIBE Call-ID. An entry is added only when HA_SYNC is set and the target is not
	 * another node. pushtoPassiveServer removes it after the first relayed response, whatever its
	 * status, and publishes it only on a 2xx.
	 */
	private ConcurrentHashMap<String, SubscribeObject> subscribeMap = new ConcurrentHashMap<String, SubscribeObject>();
	/**
	 * Filled only when HA_SYNC and RECOVERYSYNC_PACKETS are both set. It maps a Call-ID to itself
	 * or to its X-FSUUID value, and an X-coral_sbc_callid value to X-FSUUID. The ACK and BYE
	 * handlers read the Call-ID entry to choose the uuid passed to SyncRecoveryData.
	 */
	private ConcurrentHashMap<String, String> call_uuidMap = new ConcurrentHashMap<String, String>();

	
	/**
	 * The scheduler must be created first, because startExecutorHealthLogger at the end schedules
	 * its task on it and reads both executors.
	 */
	public FeatureIMS() {
		
		// The core size is MAX_POOL_SIZE; extra threads never start in a
		// ScheduledThreadPoolExecutor because its queue has no bound.
		featureIMSScheduler = new ScheduledThreadPoolExecutor(MAX_POOL_SIZE);

		featureIMSQueue = new LinkedBlockingQueue<>(QUEUE_CAPACITY);
		// A ThreadPoolExecutor adds threads beyond the core count only once the queue is full.
		// With core 4, max 8 and capacity 100, tasks 1 to 4 start threads, tasks 5 to 104 wait in
		// the queue, tasks 105 to 108 start threads 5 to 8, and task 109 is rejected.
		featureIMSExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_TIME, THREAD_TIME_UNIT, featureIMSQueue, Executors.defaultThreadFactory(), new ThreadPoolExecutor.AbortPolicy());

		logger.info("Initialized featureIMSExecutor with core: {}, max: {}, queueCapacity: {}", CORE_POOL_SIZE, MAX_POOL_SIZE, QUEUE_CAPACITY);

		stateMachineQueue = new LinkedBlockingQueue<>(QUEUE_CAPACITY);
		// Uses the same sizes as the feature executor but its own queue, so a saturated feature
		// executor does not refuse state-machine tasks, and the reverse also holds.
		stateMachineExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_TIME, THREAD_TIME_UNIT, stateMachineQueue, Executors.defaultThreadFactory(), new ThreadPoolExecutor.AbortPolicy());

		logger.info("Initialized stateMachineExecutor with core: {}, max: {}, queueCapacity: {}", CORE_POOL_SIZE, MAX_POOL_SIZE, QUEUE_CAPACITY);
		// Called last so every executor and queue it reports on is already assigned.
		startExecutorHealthLogger();
	}

	/**
	 * Logs pool size, active threads, queue depth, completed and total tasks, and rejection counts
	 * for both executors, first after 30 s and then every 30 s. The body catches Exception because
	 * an exception escaping a scheduleAtFixedRate task cancels all its later runs.
	 */
	private void startExecutorHealthLogger() {
		featureIMSScheduler.scheduleAtFixedRate(() -> {
			try {
				logger.error(
						"FeatureIMS Executor Health | featurePoolSize={} active={} queue={} queuedTasks={} completed={} taskCount={} rejectedReq={} rejectedResp={} "
								+ "| FeatureIMSstateMachinePoolSize={} active={} queue={} queuedTasks={} completed={} taskCount={} rejected={} ",
						featureIMSExecutor.getPoolSize(),
						featureIMSExecutor.getActiveCount(),
						featureIMSQueue.size(),
						featureIMSExecutor.getQueue().size(),
						featureIMSExecutor.getCompletedTaskCount(),
						featureIMSExecutor.getTaskCount(),
						featureRequestRejectedCount.get(),
						featureResponseRejectedCount.get(),
						stateMachineExecutor.getPoolSize(),
						stateMachineExecutor.getActiveCount(),
						stateMachineQueue.size(),
						stateMachineExecutor.getQueue().size(),
						stateMachineExecutor.getCompletedTaskCount(),
						stateMachineExecutor.getTaskCount(),
						stateMachineRejectedCount.get()

				);

			} catch (Exception e) {
				logger.error("Error while logging FeatureIMS executor health {}", e.getMessage(), e);
			}
		}, 30, 30, TimeUnit.SECONDS);
	}

	/**
	 * Entry point for inbound requests; it only queues the work and returns. When the queue is
	 * full it counts the rejection and answers 503 on the caller's thread, so callers are not left
	 * waiting for a reply that will never come. Once shutdownExecutor has run, execute also throws
	 * RejectedExecutionException, so late requests get the same 503.
	 */
	protected void featureIMSRequest(RequestEvent requestEvent) {
		try {
			featureIMSExecutor.execute(() -> handleFeatureIMSRequest(requestEvent));
		} catch (RejectedExecutionException ex) {
			featureRequestRejectedCount.incrementAndGet();
			rejectOverloadedRequest(requestEvent, "featureIMSExecutor is saturated");
		} catch (Exception e) {
			logger.error("Error while handling featureIMSRequest {}", e.getMessage(), e);
		}
	}

	/**
	 * A rejected response cannot be answered, so it is counted and dropped. The sender's
	 * retransmission, if any, is the only way it arrives again.
	 */
	protected void featureIMSResponse(ResponseEvent responseEvent) {
		try {
			featureIMSExecutor.execute(() -> handleFeatureIMSResponse(responseEvent));
		} catch (RejectedExecutionException ex) {
			featureResponseRejectedCount.incrementAndGet();
			logger.error("Dropping SIP response because featureIMSExecutor is saturated");
		} catch (Exception e) {
			logger.error("Error while handling featureIMSResponse {}", e.getMessage(), e);
		}
	}

	/**
	 * Runs on the thread that hit the rejection, so it must not block. ACK never receives a
	 * response in SIP, and a null request has nothing to answer, so both are only logged. Any
	 * failure while sending is logged and not rethrown, which keeps the listener thread alive.
	 */
	private void rejectOverloadedRequest(RequestEvent requestEvent, String reason) {
		try {
			Request request = requestEvent.getRequest();
			if (request == null) {
				logger.error("Dropping SIP request due to overload: {}", reason);
				return;
			}

			if (Request.ACK.equals(request.getMethod())) {
				logger.error("Dropping ACK due to overload: {}", reason);
				return;
			}
			// Response.SERVICE_UNAVAILABLE is 503; it is built from the original request so Via,
			// Call-ID, CSeq, From and To match.
			Response response = helperIMS.getMessageFactory().createResponse(Response.SERVICE_UNAVAILABLE, request);
			// With a server transaction the 503 goes through it and the transaction is ended at
			// once. Without one the provider sends the 503 statelessly.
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
	 * Runs on featureIMSExecutor. It logs the request, checks for loops, normalises User-Agent,
	 * Via received and Max-Forwards, works out whether the sender is the registrar, then
	 * dispatches by method. From and To must carry SIP URIs and Call-ID must be present, because
	 * these are read before the try that guards the dispatch.
	 */
	protected void handleFeatureIMSRequest(RequestEvent requestEvent) {
		String functionName = "handleFetureIMSRequest";
		boolean fromRegistrar = false;
		
		Request request = requestEvent.getRequest();
		CallIdHeader callIDHeader = (CallIdHeader) request.getHeader(CallIdHeader.NAME);
		String callID = callIDHeader.getCallId();
		String fromUser = ((SipURI) ((FromHeader) request.getHeader(FromHeader.NAME)).getAddress().getURI()).getUser();
		String toUser = ((SipURI) ((ToHeader) request.getHeader(ToHeader.NAME)).getAddress().getURI()).getUser();
		String remoteIP = ((RequestEventExt) requestEvent).getRemoteIpAddress();
		int remotePort = ((RequestEventExt) requestEvent).getRemotePort();
		String remoteIpPort = remoteIP + ":" + remotePort;
		String method = request.getMethod();
		// OPTIONS and INFO are not logged on receipt; every other method is.
		if (!method.equalsIgnoreCase("OPTIONS") && !method.equalsIgnoreCase("INFO")) {
			helperIMS.printRequestLog(className, functionName, "Received", request, remoteIpPort, fromUser, toUser);
		}

		// A looping request gets no response. For INVITE, ACK, CANCEL and BYE the Call-ID is also
		// dropped from call_uuidMap, so no recovery sync runs for that call. Ending the server
		// transaction stops the stack from holding state for it.
		if (helperIMS.checkLoopInRequest(request, remoteIpPort, callID, request.getMethod(), fromUser, toUser)) {
			helperIMS.printCustomLogs(className, functionName, "info", fromUser, toUser, "Loop Detected !!. Dropping the request !! \n" + request.toString());
			if (request.getMethod().equals(Request.INVITE) || request.getMethod().equals(Request.ACK) || request.getMethod().equals(Request.CANCEL) || request.getMethod().equals(Request.BYE)) {
				removefrom_calluuidMap(callID);
			}
			if (requestEvent.getServerTransaction() != null) {
				try {
					requestEvent.getServerTransaction().terminate();
				} catch (Exception e) {
					logger.error("Error while terminating loop detected transaction {}", e);
				}
			}
			return;
		}

		// Each helper returns the request and the result is reassigned, so every later step sees
		// the rewritten headers. The order matters: Max-Forwards is read only after
		// handleMaxForwardheader has run.
		request = helperIMS.setUserAgentHeaderRequest(request, functionName);
		request = helperIMS.addReceivedParamInViaHeader(request, functionName, remoteIP);
		request = helperIMS.handleMaxForwardheader(request, functionName);
		MaxForwardsHeader maxForwardsHeader = (MaxForwardsHeader) request.getHeader(MaxForwardsHeader.NAME);
		// A value of 0 or less after that step drops the request silently; no response is sent to
		// the sender.
		if (maxForwardsHeader.getMaxForwards() <= 0) {
			helperIMS.printCustomLogs(className, functionName, "info", fromUser, toUser, "MaxForwards becomes to 0 so Dropping the request \n" + request);
			return;
		}

		// fromRegistrar tells the handlers which way a message flows. A request from the registrar
		// is headed toward a client, so it keeps its Request-URI and may get SDP or Alert-Info
		// changes. A request from elsewhere is usually retargeted to the registrar.
		if (helperIMS.isFromRegistrar(remoteIP, remotePort)) {
			fromRegistrar = true;
		}
		
		try {
			// MESSAGE and PRACK fall through to a bare break: they are neither forwarded nor
			// answered. Unknown methods are only logged. REGISTER is the one handler that does not
			// take fromRegistrar.
			switch (request.getMethod()) {
			case Request.REGISTER:
				handleRegisterRequest(requestEvent);
				break;
			case Request.INVITE:
				handleInviteRequest(requestEvent, fromRegistrar);
				break;
			case Request.BYE:
				handleByeRequest(requestEvent, fromRegistrar);
				break;
			case Request.ACK:
				handleAckRequest(requestEvent, fromRegistrar);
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
			case Request.MESSAGE:
			case Request.PRACK:
				break;
			case Request.UPDATE:
				handleUpdateRequest(requestEvent, fromRegistrar);
				break;
			case Request.PUBLISH:
				handlePublishRequest(requestEvent, fromRegistrar);
				break;
			default:
				logger.error("Unhandled handleFeatureIMSRequest {}", request.getMethod());
				break;
			}
		} catch (Exception e) {
			// Most handlers catch their own exceptions; this catch covers anything that escapes
			// them.
			logger.error("Exception in handleFeatureIMSRequest Error:{}", e.getMessage(), e);
		}

	}

	/**
	 * Forwards REGISTER to the registrar with a Route, this proxy's Via and a Path, so later
	 * requests for the user come back through this node. Before sending, it records a
	 * RegisterObject in userRegisterMap. The client transaction carries the server transaction so
	 * handleRegisterResponse can relay the answer. The domain comes from the From host unless an
	 * Authorization realm is present.
	 */
	private void handleRegisterRequest(RequestEvent requestEvent) {
		String functionName = "handleRegisterRequest";
		try {
			Request request;
			// These initial port values are replaced by the transport-specific ports below.
			String listeningIp = LISTEN_IP_ADDRESS;
			int listeningPort = LISTEN_UDP_PORT;
			int port = SIPREGISTRAR_PORT;
			SipProvider sipProvider = (SipProvider) requestEvent.getSource();
			HeaderFactoryImpl headerFactoryImpl = (HeaderFactoryImpl) helperIMS.getHeaderFactory();

			request = requestEvent.getRequest();

			CallIdHeader callIDHeader = (CallIdHeader) request.getHeader(CallIdHeader.NAME);
			String callID = callIDHeader.getCallId();
			ServerTransaction serverTransaction = requestEvent.getServerTransaction();
			FromHeader fromHeader = (FromHeader) request.getHeader(FromHeader.NAME);
			String fromUser = ((SipURI) fromHeader.getAddress().getURI()).getUser();
			String domainName = ((SipURI) fromHeader.getAddress().getURI()).getHost();
			ToHeader toHeader = (ToHeader) request.getHeader(ToHeader.NAME);
			String toUser = ((SipURI) toHeader.getAddress().getURI()).getUser();

			ExpiresHeader expiresHeader = (ExpiresHeader) request.getHeader(ExpiresHeader.NAME);
			// The transport comes from the top Via, in upper case. It chooses both ports and the
			// transport parameter set on every URI built here.
			String viaHeaderTransport = ((ViaHeader) request.getHeader(ViaHeader.NAME)).getTransport().toUpperCase();

			port = getPortAccordingToTransport(viaHeaderTransport, "sipRegistrarPort");
			listeningPort = getPortAccordingToTransport(viaHeaderTransport, "listeningPort");

			AuthorizationHeader authorizationHeader = (AuthorizationHeader) request.getHeader(AuthorizationHeader.NAME);
			// The realm overrides the From host as the domain stored with the registration, for
			// example realm corp.example instead of From host 192.0.2.1.
			if (authorizationHeader != null && authorizationHeader.getRealm() != null) {
				domainName = authorizationHeader.getRealm();
			}

			String proxyIP = ((RequestEventExt) requestEvent).getRemoteIpAddress();
			int proxyPort = ((RequestEventExt) requestEvent).getRemotePort();

			// Both branches make the same helper call; only the last argument reflects the NAT
			// flag.
			if (NAT) {
				helperIMS.handleContactForNAT(request, null, proxyIP, proxyPort, "request", true);
			} else {
				helperIMS.handleContactForNAT(request, null, proxyIP, proxyPort, "request", false);
			}

			// REGISTER must carry a Contact header. Without one, the reads below throw, the catch
			// logs the error, and nothing is forwarded or recorded.
			ContactHeader contactHeader = (ContactHeader) request.getHeader(ContactHeader.NAME);
			Address contactAddress = contactHeader.getAddress();
			SipURI contactURI = (SipURI) contactAddress.getURI();
			// A Contact without a user part gets the From user, so the stored contact can be
			// matched back to the user. An empty display name is filled the same way.
			if (contactURI.getUser() == null) {
				contactURI.setUser(fromUser);
				contactAddress.setURI(contactURI);
			}

			if (contactAddress.getDisplayName() == null || contactAddress.getDisplayName().isEmpty()) {
				contactAddress.setDisplayName(fromUser);
				contactHeader.setAddress(contactAddress);
			}

			request.setHeader(contactHeader);


			// Only an absent Expires header is filled in. A Contact expires parameter is used when
			// set, since -1 means absent; otherwise 0 is used. For example, a Contact with
			// ;expires=600 gives Expires: 600, and no parameter gives 0. A stored 0 makes a later
			// 2xx remove the registration.
			if (expiresHeader == null) {
				if (contactHeader.getExpires() != -1) {
					expiresHeader = helperIMS.getHeaderFactory().createExpiresHeader(contactHeader.getExpires());
				} else {
					expiresHeader = helperIMS.getHeaderFactory().createExpiresHeader(0);
				}
				request.setExpires(expiresHeader);
			}

			// A server transaction is needed even when the stack did not create one, because the
			// client transaction below stores it for relaying the response.
			if (serverTransaction == null) {
				helperIMS.printCustomLogs(className, functionName, "debug", fromUser, toUser, " ServerTransaction is null for callid: " + callID);
				serverTransaction = sipProvider.getNewServerTransaction(request);
			}

			//proxying the request for virtual IP if got any.
			if (RLUREGISTRATION_SYNC) {
				// With RLUREGISTRATION_SYNC set and a known virtual IP for the user: if that IP is
				// another node, the registrar port switches to RLUREGISTRAR_PORT while the host
				// stays SIPREGISTRAR_IP. If the IP is this node or the registrar, copies are also
				// forked to the other nodes. A null virtual IP changes nothing.
				String userVirtualIP = helperIMS.getVirtualIP(fromUser);
				if (userVirtualIP != null) {
					if (!userVirtualIP.equalsIgnoreCase(LISTEN_IP_ADDRESS) && !userVirtualIP.equalsIgnoreCase(SIPREGISTRAR_IP)) {
						port = RLUREGISTRAR_PORT;
					} else {
						asyncRegisterRequest(requestEvent);///fork
					}
				}
			}

			// Edits are made on a clone, so the original request tied to the server transaction
			// keeps its headers. The original has already received the Contact and Expires changes
			// above, and the forks read it.
			Request registerRequest = (Request) request.clone();
			registerRequest = helperIMS.removeRouteHeaders(registerRequest, request.getMethod() + ":" + callID);
			// The Request-URI carries the To user at SIPREGISTRAR_IP with the chosen port and
			// transport, for example sip:1001@registrar-ip:5060;transport=UDP.
			SipURI requestURI = helperIMS.getAddressFactory().createSipURI(((SipURI) toHeader.getAddress().getURI()).getUser(), SIPREGISTRAR_IP);
			requestURI.setPort(port);
			requestURI.setTransportParam(viaHeaderTransport);
			registerRequest.setRequestURI(requestURI);

			// This Route is added on top with lr. Under loose routing the next hop is taken from
			// the Route while the Request-URI is left as set above.
			SipURI forwardURI = helperIMS.getAddressFactory().createSipURI(((SipURI) fromHeader.getAddress().getURI()).getUser(), SIPREGISTRAR_IP);
			forwardURI.setPort(port);
			forwardURI.setTransportParam(viaHeaderTransport);
			forwardURI.setLrParam();
			Address address = helperIMS.getAddressFactory().createAddress(forwardURI);
			RouteHeader routeHeader = helperIMS.getHeaderFactory().createRouteHeader(address);
			registerRequest.addFirst(routeHeader);

			// The Via has a null branch so the client transaction created below assigns one. rport
			// asks the next hop to report the source port it saw.
			ViaHeader viaHeader = helperIMS.getHeaderFactory().createViaHeader(listeningIp, listeningPort, viaHeaderTransport, null);
			viaHeader.setRPort();
			registerRequest.addFirst(viaHeader);

			// A Path header naming this proxy's address, port and transport with lr, so the
			// registrar routes later requests for this contact through this node.
			SipURI pathURI = helperIMS.getAddressFactory().createSipURI(null, listeningIp);
			pathURI.setPort(listeningPort);
			pathURI.setTransportParam(viaHeaderTransport);
			pathURI.setLrParam();
			Address pathAddress = helperIMS.getAddressFactory().createAddress(pathURI);
			PathHeader newPathHeader = headerFactoryImpl.createPathHeader(pathAddress);
			registerRequest.addFirst(newPathHeader);

			// The client transaction is created only after every header is final. Its application
			// data is the server transaction, which handleRegisterResponse uses to send the answer
			// back.
			ClientTransaction ct = sipProvider.getNewClientTransaction(registerRequest);
			ct.setApplicationData(serverTransaction);

			// The Path address is URL-encoded, so characters such as ';' and '=' become %3B and
			// %3D and do not split the Contact's own parameters. createAndSendNotify decodes the
			// same fs_path parameter to rebuild a Route.
			String encodedPathURI = URLEncoder.encode(pathAddress.toString(), StandardCharsets.UTF_8.name());

			ContactHeader localContactHeader = (ContactHeader) registerRequest.getHeader(ContactHeader.NAME);
			// Only a clone of the Contact gets fs_path; the forwarded REGISTER keeps its Contact
			// unchanged.
			ContactHeader clonedContactHeader = (ContactHeader) localContactHeader.clone();

			SipURI clonedContactUri = (SipURI) clonedContactHeader.getAddress().getURI();
			clonedContactUri.setParameter("fs_path", encodedPathURI);

			String contactWithPath = clonedContactHeader.getAddress().toString();

			// The map entry is written before sendRequest, so a quick response always finds it.
			// expiresHeader cannot be null here because of the fill-in above. The last argument is
			// the Contact URI without fs_path.
			insertOrUpdateinUserRegisterMap(fromUser, callID, featureIMSService.makeRegisterObject(callID, fromUser, contactWithPath, listeningIp, String.valueOf(listeningPort), viaHeaderTransport, expiresHeader.getExpires(), domainName, localContactHeader.getAddress().getURI().toString()));
			ct.sendRequest();
			helperIMS.printRequestLog(className, functionName, "Send", registerRequest, null, fromUser, toUser);

		} catch (Exception e) {
			logger.error("handleRegisterRequest Error while forwarding Request{}", e.getMessage(), e);
		}
	}

	/**
	 * Queues one fork per virtual IP other than this node and the registrar; a null or empty set
	 * forks nothing. submit keeps any exception in the discarded Future, so only
	 * forkRegisterRequest's own logging reports failures. A refused submit lands in the catch.
	 */
	private void asyncRegisterRequest(RequestEvent requestEvent) {
		String functionName = "asyncRegisterRequest";
		try {
			featureIMSExecutor.submit(() -> {
				Request request = requestEvent.getRequest();
				if (helperIMS.getRluVirtualIpSet() == null || helperIMS.getRluVirtualIpSet().isEmpty()) {
					return;
				}
				String fromUser = ((SipURI) ((FromHeader) request.getHeader(FromHeader.NAME)).getAddress().getURI()).getUser();
				String callId = ((CallIdHeader) request.getHeader(CallIdHeader.NAME)).getCallId();
				for (String rluVirtualIP : helperIMS.getRluVirtualIpSet()) {
					if (rluVirtualIP != null && !rluVirtualIP.equals(LISTEN_IP_ADDRESS) && !rluVirtualIP.equals(SIPREGISTRAR_IP)) {
						helperIMS.printCustomLogs(className, functionName, "debug", fromUser, fromUser, "Initiated ForkRequest for toUser : " + fromUser + " Sent to " + rluVirtualIP + " for callId: " + callId);
						forkRegisterRequest(requestEvent, rluVirtualIP);
					}
				}
			});
		} catch (Exception e) {
			logger.error("Error while handling asyncRegisterRequest {}", e.getMessage(), e);
		}
	}

	/**
	 * Builds a copy of the REGISTER aimed at another node's virtual IP. It has the same Route, Via
	 * and Path layout as the main forward, but the Authorization header is removed and
	 * userRegisterMap is not touched. It reads the event's request, which already carries the
	 * Contact and Expires fill-ins.
	 */
	private void forkRegisterRequest(RequestEvent requestEvent, String rluVirtualIP) {
		String functionName = "forkRegisterRequest";
		try {
			Request request;
			Request forkRequest;
			SipProvider sipProvider = (SipProvider) requestEvent.getSource();
			String listeningIp = LISTEN_IP_ADDRESS;
			int listeningPort = LISTEN_UDP_PORT;
			request = (Request) requestEvent.getRequest().clone();


			HeaderFactoryImpl headerFactoryImpl = (HeaderFactoryImpl) helperIMS.getHeaderFactory();
			ServerTransaction serverTransaction = requestEvent.getServerTransaction();

			CallIdHeader callIDHeader = (CallIdHeader) request.getHeader(CallIdHeader.NAME);
			String callID = callIDHeader.getCallId();
			ExpiresHeader expiresHeader = (ExpiresHeader) request.getHeader(ExpiresHeader.NAME);
			ContactHeader contactHeader = (ContactHeader) request.getHeader(ContactHeader.NAME);

			FromHeader fromHeader = (FromHeader) request.getHeader(FromHeader.NAME);
			String fromUser = ((SipURI) fromHeader.getAddress().getURI()).getUser();
			String viaHeaderTransport = ((ViaHeader) request.getHeader(ViaHeader.NAME)).getTransport().toUpperCase();
			listeningPort = getPortAccordingToTransport(viaHeaderTransport, "listeningPort");

			forkRequest = (Request) request.clone();
			forkRequest = helperIMS.removeRouteHeaders(forkRequest, request.getMethod() + ":" + callID);
			// Only the first Authorization header is removed; any further ones stay in the fork.
			forkRequest.removeFirst(AuthorizationHeader.NAME);

			// The peer is addressed at this node's listening port for the transport, so all nodes
			// are expected to listen on the same ports.
			SipURI requestURI = helperIMS.getAddressFactory().createSipURI(fromUser, rluVirtualIP);
			requestURI.setPort(listeningPort);
			requestURI.setTransportParam(viaHeaderTransport);
			forkRequest.setRequestURI(requestURI);

			SipURI forwardURI = helperIMS.getAddressFactory().createSipURI(fromUser, rluVirtualIP);
			forwardURI.setPort(listeningPort);
			forwardURI.setTransportParam(viaHeaderTransport);
			forwardURI.setLrParam();
			Address address = helperIMS.getAddressFactory().createAddress(forwardURI);
			RouteHeader routeHeader = helperIMS.getHeaderFactory().createRouteHeader(address);
			forkRequest.addFirst(routeHeader);

			ViaHeader viaHeader = helperIMS.getHeaderFactory().createViaHeader(listeningIp, listeningPort, viaHeaderTransport, null);
			viaHeader.setRPort();
			forkRequest.addFirst(viaHeader);

			SipURI pathURI = helperIMS.getAddressFactory().createSipURI(null, listeningIp);
			pathURI.setPort(listeningPort);
			pathURI.setLrParam();
			pathURI.setTransportParam(viaHeaderTransport);

			Address pathAddress = helperIMS.getAddressFactory().createAddress(pathURI);
			PathHeader pathHeader = headerFactoryImpl.createPathHeader(pathAddress);
			forkRequest.addFirst(pathHeader);

			ClientTransaction ct = sipProvider.getNewClientTransaction(forkRequest);
			// Each fork's client transaction holds the same server transaction as the main
			// forward.
			ct.setApplicationData(serverTransaction);
			ct.sendRequest();
			helperIMS.printRequestLog(className, functionName, "Send", forkRequest, null, fromUser, fromUser);

		} catch (Exception e) {
			logger.error("forkRegisterRequest Error while forwarding Request{}", e.getMessage(), e);
		}
	}

	/**
	 * Forwards INVITE in either direction. It first replaces an "Unavailable" caller identity with
	 * the caller's user. A To user of type "enm" is answered locally instead of forwarded.
	 * Otherwise it adds Record-Route and Via, links client and server transactions and dialogs,
	 * and then updates call_uuidMap and the state machine.
	 */
	private void handleInviteRequest(RequestEvent requestEvent, boolean fromRegistrar) {
		String functionName = "handleInviteRequest";

		try {

			SipProvider sipProvider = (SipProvider) requestEvent.getSource();
			Request request = requestEvent.getRequest();

			CallIdHeader callIDHeader = (CallIdHeader) request.getHeader(CallIdHeader.NAME);
			String callID = callIDHeader.getCallId();

			// The raw Remote-Party-ID text, or null when the header is absent.
			String remotePartyId = Optional.ofNullable((ExtensionHeader) request.getHeader("Remote-Party-ID")).map(ExtensionHeader::getValue).orElse(null);
			FromHeader fromHeader = (FromHeader) request.getHeader(FromHeader.NAME);
			Address fromAddress = fromHeader.getAddress();
			String fromUser = ((SipURI) fromAddress.getURI()).getUser();
			String fromName = fromAddress.getDisplayName();
			// The From display name is edited on the original request, so the clone made below
			// inherits it. For example, "Unavailable" <sip:1001@h> becomes "1001" <sip:1001@h>.
			if (fromName != null && !fromName.isEmpty() && fromName.equalsIgnoreCase("Unavailable")) {
				fromName = fromUser;
				fromAddress.setDisplayName(fromName);
			}

			// Only the exact spellings "Unavailable" and "unavailable" are replaced, each at every
			// occurrence, and the header is rebuilt from the new text. With user 1001,
			// "Unavailable" <sip:1001@h> becomes "1001" <sip:1001@h>.
			if (remotePartyId != null && !remotePartyId.isEmpty() && (remotePartyId.contains("Unavailable") || remotePartyId.contains("unavailable"))) {
				remotePartyId = remotePartyId.replace("Unavailable", fromUser);
				remotePartyId = remotePartyId.replace("unavailable", fromUser);

				Header newRemotePartyIdHeader = helperIMS.getHeaderFactory().createHeader("Remote-Party-ID", remotePartyId);
				request.removeHeader("Remote-Party-ID");
				request.addHeader(newRemotePartyIdHeader);
			}

			ToHeader toHeader = (ToHeader) request.getHeader(ToHeader.NAME);
			String toUser = ((SipURI) toHeader.getAddress().getURI()).getUser();

			AlertInfo alertInfo = (AlertInfo) request.getHeader("Alert-Info");
			String viaHeaderTransport = ((ViaHeader) request.getHeader(ViaHeader.NAME)).getTransport().toUpperCase();
			int listeningPort = getPortAccordingToTransport(viaHeaderTransport, "listeningPort");

			ServerTransaction serverTransaction = requestEvent.getServerTransaction();

			if (serverTransaction == null) {
				helperIMS.printCustomLogs(className, functionName, "debug", fromUser, toUser, "ServerTransaction is null for callid: {}" + callID);
				serverTransaction = sipProvider.getNewServerTransaction(request);
			}

			// An "enm" To user is answered with 480 Temporarily Unavailable and a custom reason
			// phrase, and the call is not forwarded. sendCustomNotify is then queued with the
			// caller as the user and the To user as the keypressed value.
			if (helperIMS.checkExtensionGivenType(toUser, "enm")) {
				Response response = helperIMS.getMessageFactory().createResponse(Response.TEMPORARILY_UNAVAILABLE, request);
				response.setReasonPhrase("ENM Triggered successfully");
				if (serverTransaction != null) {
					serverTransaction.sendResponse(response);
				} else {
					sipProvider.sendResponse(response);
				}
				featureIMSExecutor.submit(() -> {
					sendCustomNotify(fromUser, toUser);
				});
				return;
			}

			Request inviteRequest = null;
			// Changes go on a clone after Route removal, leaving the original request intact for
			// the server transaction.
			inviteRequest = (Request) request.clone();
			inviteRequest = helperIMS.removeRouteHeaders(inviteRequest, request.getMethod() + ":" + callID);

			// For a registrar-originated INVITE that lacks a parsed Alert-Info, one is built from
			// the value helperIMS reads off the request and added to the forwarded copy.
			if (fromRegistrar && alertInfo == null) {
				alertInfo = new AlertInfo();
				String alertInfoValue = helperIMS.getUnrecognizedHeaderValue(request, "Alert-Info", "handleInviteRequest");
				alertInfo.setAlertInfo(alertInfoValue);
				inviteRequest.addHeader(alertInfo);
			}

			SipURI requestURI = (SipURI) inviteRequest.getRequestURI();
			// An initial INVITE from a client, one without an existing dialog, is retargeted to
			// the registrar. In-dialog INVITEs keep their Request-URI and go through
			// updateIpPortInRequestURI below.
			if (!fromRegistrar && requestEvent.getDialog() == null) {
				requestURI.setHost(SIPREGISTRAR_IP);
				requestURI.setPort(getPortAccordingToTransport(viaHeaderTransport, "sipRegistrarPort"));
				requestURI.setTransportParam(viaHeaderTransport);
				inviteRequest.setRequestURI(requestURI);
			}

			// Under NAT, a registrar-originated INVITE has its SDP address set to
			// PUBLIC_IP_ADDRESS, and a client-originated one has its Contact adjusted using the
			// observed source ip:port. Record-Route uses the public IP under NAT and the listen IP
			// otherwise, so later in-dialog requests reach an address the peer can use.
			if (NAT) {
				if (fromRegistrar) {
					helperIMS.modifySDP(inviteRequest, null, "request", "IP4", PUBLIC_IP_ADDRESS);
				}

				if (!fromRegistrar) {
					String proxyIP = ((RequestEventExt) requestEvent).getRemoteIpAddress();
					int proxyPort = ((RequestEventExt) requestEvent).getRemotePort();
					helperIMS.handleContactForNAT(inviteRequest, null, proxyIP, proxyPort, "request", true);
				}

				helperIMS.addRecordRouteHeader(inviteRequest, PUBLIC_IP_ADDRESS, listeningPort, viaHeaderTransport, "handleInviteRequest", fromUser, toUser);

			} else {
				helperIMS.addRecordRouteHeader(inviteRequest, LISTEN_IP_ADDRESS, listeningPort, viaHeaderTransport, "handleInviteRequest", fromUser, toUser);
			}

			// Only in-dialog INVITEs are adjusted here, and only over TCP or TLS, where a
			// registered contact may replace the Request-URI or Route.
			if (requestEvent.getDialog() != null) {
				inviteRequest = updateIpPortInRequestURI(inviteRequest, viaHeaderTransport, fromUser, toUser);
			}

			ViaHeader viaHeader = helperIMS.getHeaderFactory().createViaHeader(LISTEN_IP_ADDRESS, listeningPort, viaHeaderTransport, null);
			viaHeader.setRPort();
			inviteRequest.addFirst(viaHeader);

			// The two transactions point at each other. handleInviteResponse reads the client
			// side's data to find the server transaction, and the server side's data holds the
			// client transaction.
			ClientTransaction clientTransaction = sipProvider.getNewClientTransaction(inviteRequest);
			clientTransaction.setApplicationData(serverTransaction);
			serverTransaction.setApplicationData(clientTransaction);

			//storing associate dialog in client and server transaction
			SIPDialog clientDialog = (SIPDialog) clientTransaction.getDialog();
			SIPDialog serverDialog = (SIPDialog) serverTransaction.getDialog();

			// For a re-INVITE carrying a To tag that the stack did not match to a dialog, the
			// server dialog's remote target is taken from the request's Contact, but only if none
			// is set yet.
			if (toHeader.getTag() != null && requestEvent.getDialog() == null && serverDialog != null && serverDialog.getRemoteTarget() == null) {
				if (request.getHeader(ContactHeader.NAME) != null) {
					serverDialog.setRemoteTarget((ContactHeader) request.getHeader(ContactHeader.NAME));
				}
			}
			// The dialogs are cross-linked too; handleCancelRequest reads the server dialog's
			// application data as the client dialog.
			if (serverDialog != null && clientDialog != null) {
				clientDialog.setApplicationData(serverDialog);
				serverDialog.setApplicationData(clientDialog);
			}
			// Sent only after all linking, so a response cannot arrive before the links exist.
			clientTransaction.sendRequest();
			helperIMS.printRequestLog(className, functionName, "Send", inviteRequest, null, fromUser, toUser);

			// Only an initial INVITE from the registrar is tracked. Without a To tag, the Call-ID
			// maps to itself, plus the X-coral_sbc_callid value to X-FSUUID when both are present.
			// With a tag, both entries are made only when both headers exist. For Call-ID a1,
			// X-coral_sbc_callid b2 and X-FSUUID u9, the result is a1→a1 and b2→u9.
			if (HA_SYNC && RECOVERYSYNC_PACKETS && requestEvent.getDialog() == null && fromRegistrar) {
				String X_coral_sbc_callid = Optional.ofNullable((ExtensionHeader) request.getHeader("X-coral_sbc_callid")).map(ExtensionHeader::getValue).orElse(null);
				String X_FSUUID = Optional.ofNullable((ExtensionHeader) request.getHeader("X-FSUUID")).map(ExtensionHeader::getValue).orElse(null);

				if (toHeader.getTag() == null) {
					call_uuidMap.put(callID, callID);
					if (X_FSUUID != null && X_coral_sbc_callid != null) {
						call_uuidMap.put(X_coral_sbc_callid, X_FSUUID);
					}
				} else if (toHeader.getTag() != null && X_FSUUID != null && X_coral_sbc_callid != null) {
					call_uuidMap.put(callID, callID);
					call_uuidMap.put(X_coral_sbc_callid, X_FSUUID);
				}
			}

			// The dialog is read before queueing so the task uses it as it stood at forwarding
			// time. A refused submit throws into the outer catch after the INVITE has already been
			// sent.
			if (V2STATE_MACHINE) {
				SIPDialog dialog = (SIPDialog) serverTransaction.getDialog();
				stateMachineExecutor.submit(() -> {
					try {
						featureIMSStateMachine.get().onInviteUpdate(dialog, fromRegistrar, fromUser, toUser);
					} catch (Exception e) {
						logger.error("Error while calling featureIMSStateMachine.onInviteUpdate for callID: {}", callID, e);
					}
				});
			}

		} catch (Exception ex) {
			logger.error("Error in handleInviteRequest Method: {}  callID: {} Error: {}", requestEvent.getRequest().getMethod(), requestEvent.getRequest().getHeader(CallIdHeader.NAME), ex.getLocalizedMessage(), ex);
		}
	}

	/**
	 * Forwards BYE, through its dialog when one exists, then starts recovery cleanup and the
	 * state-machine callback. Those two steps sit outside the forwarding try, so they run even if
	 * forwarding failed. No server transaction is created when the stack gave none.
	 */
	private void handleByeRequest(RequestEvent requestEvent, boolean fromRegistrar) {
		String functionName = "handleByeRequest";

		SipProvider sipProvider = (SipProvider) requestEvent.getSource();
		Request request = requestEvent.getRequest();
		ServerTransaction serverTransaction = requestEvent.getServerTransaction();
		CallIdHeader callIDHeader = (CallIdHeader) request.getHeader(CallIdHeader.NAME);
		String callID = callIDHeader.getCallId();

		String fromUser = ((SipURI) ((FromHeader) request.getHeader(FromHeader.NAME)).getAddress().getURI()).getUser();
		String toUser = ((SipURI) ((ToHeader) request.getHeader(ToHeader.NAME)).getAddress().getURI()).getUser();
		String viaHeaderTransport = ((ViaHeader) request.getHeader(ViaHeader.NAME)).getTransport().toUpperCase();
		int listeningPort = getPortAccordingToTransport(viaHeaderTransport, "listeningPort");

		try {
			Request byeRequest = (Request) request.clone();
			byeRequest = helperIMS.removeRouteHeaders(byeRequest, request.getMethod() + ":" + callID);

			// Over UDP the request is left as is; over TCP or TLS the Request-URI or Route may be
			// replaced by the peer's registered contact.
			byeRequest = updateIpPortInRequestURI(byeRequest, viaHeaderTransport, fromUser, toUser);

			ViaHeader viaHeader = helperIMS.getHeaderFactory().createViaHeader(LISTEN_IP_ADDRESS, listeningPort, viaHeaderTransport, null);
			viaHeader.setRPort();
			byeRequest.addFirst(viaHeader);

			// With a server transaction and a client dialog, the BYE goes out within the dialog.
			// If either is missing, it is sent statelessly and no client transaction carries the
			// response.
			if (serverTransaction != null) {
				ClientTransaction ct = sipProvider.getNewClientTransaction(byeRequest);
				ct.setApplicationData(serverTransaction);
				SIPDialog sipDialog = (SIPDialog) ct.getDialog();
				if (sipDialog != null) {
					sipDialog.sendRequest(ct);
				} else {
					sipProvider.sendRequest(byeRequest);
				}

			} else {
				sipProvider.sendRequest(byeRequest);
			}
			helperIMS.printRequestLog(className, functionName, "Send", byeRequest, null, fromUser, toUser);

		} catch (Exception ex) {
			logger.error("Error in handleByeRequest Method: {} : callID: {} Error: {}", requestEvent.getRequest().getMethod(), requestEvent.getRequest().getHeader(CallIdHeader.NAME), ex.getLocalizedMessage(), ex);
		}

		// When the Call-ID is mapped, the mapped value (the Call-ID itself or an X-FSUUID) is
		// removed from recovery data; otherwise the raw Call-ID is used, with a warning. Each task
		// removes the Call-ID entry only after its sync call. The map is read when the task runs,
		// not when it is queued.
		if (HA_SYNC && RECOVERYSYNC_PACKETS) {
			try {
				if (call_uuidMap.containsKey(callID)) {
					featureIMSExecutor.submit(() -> {
						SyncRecoveryData(call_uuidMap.get(callID), "BYE");
						removefrom_calluuidMap(callID);
					});
				} else {
					helperIMS.printCustomLogs(className, functionName, "warn", fromUser, toUser, "Uuid is not present in call_uuidMap. Sending callid : " + callID + " for RecoverySync operation for BYE method.");
					featureIMSExecutor.submit(() -> {
						SyncRecoveryData(callID, "BYE");
						removefrom_calluuidMap(callID);
					});
				}
			} catch (Exception e) {
				logger.error("Error while submitting recoverysync task to featureIMSexecutor thread {}", e);
			}
		}

		// The callback runs only when the BYE had a server transaction with a dialog.
		if (V2STATE_MACHINE && serverTransaction!=null && serverTransaction.getDialog()!=null) {
			SIPDialog dialog = (SIPDialog) serverTransaction.getDialog();
			stateMachineExecutor.submit(() -> {
				try {
					featureIMSStateMachine.get().onByeUpdate(dialog, fromRegistrar, fromUser, toUser);
				} catch (Exception e1) {
					logger.error("Error while calling featureIMSStateMachine.onByeUpdate for callID: {}", callID, e1);
				}
			});
		}

	}

	/**
	 * The ACK is not relayed here; the downstream ACK for a 2xx is built by handleInviteAckRequest
	 * when the 2xx arrives. This method only schedules recovery sync for calls present in
	 * call_uuidMap.
	 */
	private void handleAckRequest(RequestEvent requestEvent, boolean fromRegistrar) {
		String functionName = "handleAckRequest";
		Request request = requestEvent.getRequest();

		CallIdHeader callIDHeader = (CallIdHeader) request.getHeader(CallIdHeader.NAME);
		String callID = callIDHeader.getCallId();

		String fromUser = ((SipURI) ((FromHeader) request.getHeader(FromHeader.NAME)).getAddress().getURI()).getUser();
		String toUser = ((SipURI) ((ToHeader) request.getHeader(ToHeader.NAME)).getAddress().getURI()).getUser();

		if (HA_SYNC && RECOVERYSYNC_PACKETS) {
			if (!call_uuidMap.containsKey(callID)) {
				helperIMS.printCustomLogs(className, functionName, "info", fromUser, toUser, "UUID is missing in map .Skipping Sync for this callId " + callID);
				return;
			}
			try {

				helperIMS.printCustomLogs(className, functionName, "info", fromUser, toUser, "scheduling recoveryDatasync thread with delay for callID " + callID);
				// The uuid is read when the delayed task runs. If a BYE removes the entry within
				// THREADDELAY_RECOVERYSYNC_MILLISECONDS, the task gets null and SyncRecoveryData
				// skips the fetch.
				featureIMSScheduler.schedule(() -> SyncRecoveryData(call_uuidMap.get(callID), "INVITE"), THREADDELAY_RECOVERYSYNC_MILLISECONDS.intValue(), TimeUnit.MILLISECONDS);
			} catch (Exception e) {
				logger.error("Error in {} while creating thread for SyncRecoveryData in INVITE {}", callID, e.getMessage(), e);
			}
		}

	}

	/**
	 * Answers the CANCEL with 200 first, then forwards a CANCEL carrying the branch of the
	 * downstream INVITE transaction, which a CANCEL must match. If no branch can be found, only
	 * the 200 goes out. Cleanup and the state-machine callback run after normal completion or a
	 * caught exception, not after the early returns.
	 */
	private void handleCancelRequest(RequestEvent requestEvent, boolean fromRegistrar) {
		String functionName = "handleCancelRequest";
		ServerTransaction serverTransaction = requestEvent.getServerTransaction();
		Request request = requestEvent.getRequest();
		String fromUser = ((SipURI) ((FromHeader) request.getHeader(FromHeader.NAME)).getAddress().getURI()).getUser();
		String toUser = ((SipURI) ((ToHeader) request.getHeader(ToHeader.NAME)).getAddress().getURI()).getUser();

		try {

			SipProvider sipProvider = (SipProvider) requestEvent.getSource();

			CallIdHeader callIDHeader = (CallIdHeader) request.getHeader(CallIdHeader.NAME);
			String callID = callIDHeader.getCallId();

			// Without a server transaction nothing is answered or forwarded, and the return skips
			// the call_uuidMap cleanup below.
			if (serverTransaction == null) {
				helperIMS.printCustomLogs(className, functionName, "info", fromUser, toUser, "No associated serverTransaction found for callid:" + callID + ".Dropping the request \n" + request);
				return;
			}

			String viaHeaderTransport = ((ViaHeader) request.getHeader(ViaHeader.NAME)).getTransport().toUpperCase();
			int listeningPort = getPortAccordingToTransport(viaHeaderTransport, "listeningPort");

			SIPDialog serverDialog = (SIPDialog) serverTransaction.getDialog();
			SIPDialog clientDialog = serverDialog != null ? (SIPDialog) serverDialog.getApplicationData() : null;

			Response response = helperIMS.getMessageFactory().createResponse(Response.OK, request);
			response = helperIMS.setUserAgentHeaderResponse(response, request.getMethod());

			serverTransaction.sendResponse(response);
			helperIMS.printResponseLog(className, functionName, "Send", response, null, fromUser, toUser);

			Request cancelRequest = (Request) request.clone();
			cancelRequest = helperIMS.removeRouteHeaders(cancelRequest, request.getMethod() + ":" + callID);

			// A client-side CANCEL is retargeted to the registrar, the same way the initial INVITE
			// was.
			if (!fromRegistrar) {
				SipURI requestURI = (SipURI) cancelRequest.getRequestURI();
				requestURI.setHost(SIPREGISTRAR_IP);
				requestURI.setPort(getPortAccordingToTransport(viaHeaderTransport, "sipRegistrarPort"));
				requestURI.setTransportParam(viaHeaderTransport);
				cancelRequest.setRequestURI(requestURI);
			}

			String topMostViaBranch = null;

			// The branch is taken from the first source that has one: the client dialog's last
			// transaction, its first transaction, the top Via of its last response, and finally a
			// stack lookup of the client-side dialog ID among dialogs and then early dialogs.
			if (clientDialog != null && clientDialog.getLastTransaction() != null) {
				topMostViaBranch = clientDialog.getLastTransaction().getBranchId();
			} else if (clientDialog != null && clientDialog.getFirstTransactionInt() != null) {
				topMostViaBranch = clientDialog.getFirstTransactionInt().getBranchId();
			} else if (clientDialog != null && clientDialog.getLastResponseTopMostVia() != null) {
				topMostViaBranch = clientDialog.getLastResponseTopMostVia().getBranch();
			} else {
				String sipClientDialogID = ((SIPRequest) cancelRequest).getDialogId(false);
				SipStackImpl sipStackImpl = (SipStackImpl) helperIMS.getSipStack();
				SIPDialog sipClientDialog = sipStackImpl.getDialog(sipClientDialogID);
				if (sipClientDialog == null) {
					sipClientDialog = sipStackImpl.getEarlyDialog(sipClientDialogID);
				}

				if (sipClientDialog != null && sipClientDialog.getLastTransaction() != null) {
					topMostViaBranch = sipClientDialog.getLastTransaction().getBranchId();
				}
			}

			// Forwarding a CANCEL with an unmatched branch would not cancel anything, so it is
			// dropped. The return also skips the call_uuidMap cleanup.
			if (topMostViaBranch == null) {
				helperIMS.printCustomLogs(className, functionName, "info", fromUser, toUser, "No associated Transaction found . Dropping cancel Request for callId" + callID + " \n" + cancelRequest);
				return;
			}

			cancelRequest = updateIpPortInRequestURI(cancelRequest, viaHeaderTransport, fromUser, toUser);

			// The explicit branch replaces the automatic one, so the downstream side matches this
			// CANCEL to its INVITE.
			ViaHeader viaHeader = helperIMS.getHeaderFactory().createViaHeader(LISTEN_IP_ADDRESS, listeningPort, viaHeaderTransport, topMostViaBranch);
			viaHeader.setRPort();
			cancelRequest.addFirst(viaHeader);

			ClientTransaction ct = sipProvider.getNewClientTransaction(cancelRequest);
			ct.setApplicationData(serverTransaction);
			ct.sendRequest();
			helperIMS.printRequestLog(className, functionName, "Send", cancelRequest, null, fromUser, toUser);

		} catch (Exception ex) {
			logger.error("Error in handleCancelRequest Method: {} : callID: {} Error: {}", requestEvent.getRequest().getMethod(), requestEvent.getRequest().getHeader(CallIdHeader.NAME), ex.getLocalizedMessage(), ex);

		}
		// The Call-ID is re-read from the event because the local callID only exists inside the
		// try.
		removefrom_calluuidMap(((CallIdHeader) requestEvent.getRequest().getHeader(CallIdHeader.NAME)).getCallId());
		if (V2STATE_MACHINE && serverTransaction!=null && serverTransaction.getDialog()!=null) {
			SIPDialog dialog = (SIPDialog) serverTransaction.getDialog();
			stateMachineExecutor.submit(() -> {
				try {
					featureIMSStateMachine.get().onCancelUpdate(dialog, fromRegistrar, fromUser, toUser);
				} catch (Exception e) {
					logger.error("Error while calling featureIMSStateMachine.onCancelUpdate in catch for ", e);
				}
			});
		}

	}

	/**
	 * Forwards REFER after making sure a Referred-By names this proxy. If the header is missing,
	 * one is built from the From user at the listen address. Its host, port and transport are then
	 * forced to this proxy. When Refer-To has no Replaces, a token parameter holding the
	 * URL-encoded Call-ID is added. Client-side REFERs are also reported to the state machine.
	 */
	private void handleReferRequest(RequestEvent requestEvent, boolean fromRegistrar) {
		String functionName = "handleReferRequest";

		try {

			SipProvider sipProvider = (SipProvider) requestEvent.getSource();
			ServerTransaction serverTransaction = requestEvent.getServerTransaction();
			Request request = requestEvent.getRequest();

			CallIdHeader callIDHeader = (CallIdHeader) request.getHeader(CallIdHeader.NAME);
			String callID = callIDHeader.getCallId();

			String fromUser = ((SipURI) ((FromHeader) request.getHeader(FromHeader.NAME)).getAddress().getURI()).getUser();
			String toUser = ((SipURI) ((ToHeader) request.getHeader(ToHeader.NAME)).getAddress().getURI()).getUser();

			String viaHeaderTransport = ((ViaHeader) request.getHeader(ViaHeader.NAME)).getTransport().toUpperCase();
			int listeningPort = getPortAccordingToTransport(viaHeaderTransport, "listeningPort");

			ReferToHeader referToHeader = (ReferToHeader) request.getHeader(ReferToHeader.NAME);
			SipURI referToUri = referToHeader != null ? (SipURI) referToHeader.getAddress().getURI() : null;

			SipURI referredByUri = null;
			// The header is built through the generic factory call, and the cast below expects the
			// factory to return a ReferredByHeader for that name.
			if (request.getHeader(ReferredByHeader.NAME) == null) {
				referredByUri = helperIMS.getAddressFactory().createSipURI(fromUser, LISTEN_IP_ADDRESS);
				referredByUri.setPort(listeningPort);
				referredByUri.setTransportParam(viaHeaderTransport);

				Address referByAddress = helperIMS.getAddressFactory().createAddress(referredByUri);
				Header newReferredByHeader = helperIMS.getHeaderFactory().createHeader(ReferredByHeader.NAME, referByAddress.toString());

				request.addHeader(newReferredByHeader);

			}

			ReferredByHeader referredByHeader = (ReferredByHeader) request.getHeader(ReferredByHeader.NAME);
			if (referredByHeader != null) {

				// The original request is edited in place before it is cloned, so the forwarded
				// copy carries the rewritten Referred-By.
				referredByUri = (SipURI) referredByHeader.getAddress().getURI();
				referredByUri.setHost(LISTEN_IP_ADDRESS);
				referredByUri.setPort(listeningPort);
				referredByUri.setTransportParam(viaHeaderTransport);

				String replacesValue = referToUri != null ? referToUri.getHeader("Replaces") : null;
				if (replacesValue == null || replacesValue.isEmpty()) {
					String encodedCallId = URLEncoder.encode(callID, StandardCharsets.UTF_8.name());
					referredByHeader.setParameter("token", encodedCallId);
				}
			}

			if (serverTransaction == null) {
				helperIMS.printCustomLogs(className, functionName, "debug", fromUser, toUser, "ServerTransaction is null for callid: " + callID);
				serverTransaction = sipProvider.getNewServerTransaction(request);
			}

			Request referRequest = (Request) request.clone();
			referRequest = helperIMS.removeRouteHeaders(referRequest, request.getMethod() + ":" + callID);

			if (NAT) {
				String proxyIP = ((RequestEventExt) requestEvent).getRemoteIpAddress();
				int proxyPort = ((RequestEventExt) requestEvent).getRemotePort();
				helperIMS.handleContactForNAT(referRequest, null, proxyIP, proxyPort, "request", true);
			}

			ViaHeader viaHeader = helperIMS.getHeaderFactory().createViaHeader(LISTEN_IP_ADDRESS, listeningPort, viaHeaderTransport, null);
			viaHeader.setRPort();
			referRequest.addFirst(viaHeader);

			ClientTransaction ct = sipProvider.getNewClientTransaction(referRequest);
			ct.setApplicationData(serverTransaction);
			ct.sendRequest();
			helperIMS.printRequestLog(className, functionName, "Send", referRequest, null, fromUser, toUser);
			
			// Only REFERs that did not come from the registrar reach the state machine, which
			// receives the Refer-To and the rewritten Referred-By.
			if (V2STATE_MACHINE && !fromRegistrar) {
				SIPDialog dialog = (SIPDialog) requestEvent.getDialog();
				stateMachineExecutor.submit(() -> {
					try {
						featureIMSStateMachine.get().onReferUpdate(dialog, referToHeader, referredByHeader, fromUser, toUser);
					} catch (Exception e) {
						logger.error("Error while calling featureIMSStateMachine.onReferUpdate for callID: {}", callID, e);
					}
				});
			}

		} catch (Exception ex) {
			logger.error("Error in handleReferRequest Method: {} : callID: {} Error: {}", requestEvent.getRequest().getMethod(), requestEvent.getRequest().getHeader(CallIdHeader.NAME), ex.getLocalizedMessage(), ex);

		}

	}

	/**
	 * Routes NOTIFY by the exact, case-sensitive event type: message-summary, refer and talk each
	 * have a handler. Any other type, or a missing Event header, goes to the generic subscription
	 * handler.
	 */
	private void handleNotifyRequest(RequestEvent requestEvent, boolean fromRegistrar) {
		try {

			Request request = requestEvent.getRequest();
			EventHeader eventHeader = (EventHeader) request.getHeader(EventHeader.NAME);
			if (eventHeader != null && eventHeader.getEventType().equals("message-summary")) {
				handleRegisterNotifyRequest(requestEvent, fromRegistrar);
			} else if (eventHeader != null && eventHeader.getEventType().equals("refer")) {
				handleReferNotifyRequest(requestEvent, fromRegistrar);
			} else if (eventHeader != null && eventHeader.getEventType().equals("talk")) {
				handleAutoAnswerNotifyRequest(requestEvent, fromRegistrar);
			} else {
				handleSubscribeNotifyRequest(requestEvent, fromRegistrar);
			}

		} catch (Exception ex) {
			logger.error("Error in handleNotifyRequest Method: {} : callID: {} Error: {}", requestEvent.getRequest().getMethod(), requestEvent.getRequest().getHeader(CallIdHeader.NAME), ex.getLocalizedMessage(), ex);
		}

	}

	/**
	 * Forwards a message-summary NOTIFY without changing the Request-URI. When the client
	 * transaction has no dialog, both transactions are ended and the NOTIFY is sent statelessly,
	 * so its response is not tied to the server transaction.
	 */
	private void handleRegisterNotifyRequest(RequestEvent requestEvent, boolean fromRegistrar) {
		String functionName = "handleRegisterNotifyRequest";
		try {

			SipProvider sipProvider = (SipProvider) requestEvent.getSource();
			// The UDP default is replaced once the Via transport is known.
			int listeningPort = LISTEN_UDP_PORT;

			Request request = requestEvent.getRequest();

			ServerTransaction serverTransaction = requestEvent.getServerTransaction();
			CallIdHeader callIDHeader = (CallIdHeader) request.getHeader(CallIdHeader.NAME);
			String callID = callIDHeader.getCallId();

			Request registerNotifyRequest = (Request) request.clone();
			registerNotifyRequest = helperIMS.removeRouteHeaders(registerNotifyRequest, request.getMethod() + ":" + callID);

			String fromUser = ((SipURI) ((FromHeader) request.getHeader(FromHeader.NAME)).getAddress().getURI()).getUser();
			String toUser = ((SipURI) ((ToHeader) request.getHeader(ToHeader.NAME)).getAddress().getURI()).getUser();
			String viaHeaderTransport = ((ViaHeader) request.getHeader(ViaHeader.NAME)).getTransport().toUpperCase();

			listeningPort = getPortAccordingToTransport(viaHeaderTransport, "listeningPort");

			ViaHeader viaHeader = helperIMS.getHeaderFactory().createViaHeader(LISTEN_IP_ADDRESS, listeningPort, viaHeaderTransport, null);
			viaHeader.setRPort();
			registerNotifyRequest.addFirst(viaHeader);

			if (serverTransaction != null) {
				ClientTransaction clientTransaction = sipProvider.getNewClientTransaction(registerNotifyRequest);
				clientTransaction.setApplicationData(serverTransaction);
				Dialog dialog = clientTransaction.getDialog();
				if (dialog != null) {
					dialog.sendRequest(clientTransaction);
				} else {
					serverTransaction.terminate();
					clientTransaction.terminate();
					sipProvider.sendRequest(registerNotifyRequest);
				}

			} else {
				sipProvider.sendRequest(registerNotifyRequest);
			}
			helperIMS.printRequestLog(className, functionName, "Send", registerNotifyRequest, null, fromUser, toUser);

		} catch (Exception ex) {
			logger.error("Error in handleRegisterNotifyRequest Method: {} : callID: {} Error: {}", requestEvent.getRequest().getMethod(), requestEvent.getRequest().getHeader(CallIdHeader.NAME), ex.getLocalizedMessage(), ex);
		}

	}

	/**
	 * Forwards a refer-event NOTIFY within its dialog, after adjusting the Request-URI or Route
	 * for TCP and TLS. Without a server transaction it is sent statelessly.
	 */
	private void handleReferNotifyRequest(RequestEvent requestEvent, boolean fromRegistrar) {
		String functionName = "handleReferNotifyRequest";
		try {

			SipProvider sipProvider = (SipProvider) requestEvent.getSource();
			ServerTransaction serverTransaction = requestEvent.getServerTransaction();
			Request request = requestEvent.getRequest();

			CallIdHeader callIDHeader = (CallIdHeader) request.getHeader(CallIdHeader.NAME);
			String callID = callIDHeader.getCallId();
			String fromUser = ((SipURI) ((FromHeader) request.getHeader(FromHeader.NAME)).getAddress().getURI()).getUser();
			String toUser = ((SipURI) ((ToHeader) request.getHeader(ToHeader.NAME)).getAddress().getURI()).getUser();

			String viaHeaderTransport = ((ViaHeader) request.getHeader(ViaHeader.NAME)).getTransport().toUpperCase();
			int listeningPort = getPortAccordingToTransport(viaHeaderTransport, "listeningPort");

			Request referNotifyRequest = null;
			referNotifyRequest = (Request) request.clone();
			referNotifyRequest = helperIMS.removeRouteHeaders(referNotifyRequest, request.getMethod() + ":" + callID);
			referNotifyRequest = updateIpPortInRequestURI(referNotifyRequest, viaHeaderTransport, fromUser, toUser);

			ViaHeader viaHeader = helperIMS.getHeaderFactory().createViaHeader(LISTEN_IP_ADDRESS, listeningPort, viaHeaderTransport, null);
			viaHeader.setRPort();
			referNotifyRequest.addFirst(viaHeader);

			if (serverTransaction != null) {
				ClientTransaction ct = sipProvider.getNewClientTransaction(referNotifyRequest);
				ct.setApplicationData(serverTransaction);
				Dialog dialog = ct.getDialog();
				dialog.sendRequest(ct);
			} else {
				sipProvider.sendRequest(referNotifyRequest);
			}

			helperIMS.printRequestLog(className, functionName, "Send", referNotifyRequest, null, fromUser, toUser);

		} catch (Exception ex) {
			logger.error("Error in handleReferNotifyRequest Method: {} : callID: {} Error: {}", requestEvent.getRequest().getMethod(), requestEvent.getRequest().getHeader(CallIdHeader.NAME), ex.getLocalizedMessage(), ex);
		}

	}

	/**
	 * Forwards a talk-event NOTIFY the same way as the refer-event path: Request-URI or Route
	 * adjusted for TCP and TLS, in-dialog send when a server transaction exists, stateless send
	 * otherwise.
	 */
	private void handleAutoAnswerNotifyRequest(RequestEvent requestEvent, boolean fromRegistrar) {
		String functionName = "handleAutoAnswerNotifyRequest";
		try {

			SipProvider sipProvider = (SipProvider) requestEvent.getSource();
			ServerTransaction serverTransaction = requestEvent.getServerTransaction();
			Request request = requestEvent.getRequest();

			CallIdHeader callIDHeader = (CallIdHeader) request.getHeader(CallIdHeader.NAME);
			String callID = callIDHeader.getCallId();

			String fromUser = ((SipURI) ((FromHeader) request.getHeader(FromHeader.NAME)).getAddress().getURI()).getUser();
			String toUser = ((SipURI) ((ToHeader) request.getHeader(ToHeader.NAME)).getAddress().getURI()).getUser();

			String viaHeaderTransport = ((ViaHeader) request.getHeader(ViaHeader.NAME)).getTransport().toUpperCase();
			int listeningPort = getPortAccordingToTransport(viaHeaderTransport, "listeningPort");

			Request autoAnswerNotifyRequest = null;
			autoAnswerNotifyRequest = (Request) request.clone();
			autoAnswerNotifyRequest = helperIMS.removeRouteHeaders(autoAnswerNotifyRequest, request.getMethod() + ":" + callID);
			autoAnswerNotifyRequest = updateIpPortInRequestURI(autoAnswerNotifyRequest, viaHeaderTransport, fromUser, toUser);

			ViaHeader viaHeader = helperIMS.getHeaderFactory().createViaHeader(LISTEN_IP_ADDRESS, listeningPort, viaHeaderTransport, null);
			viaHeader.setRPort();
			autoAnswerNotifyRequest.addFirst(viaHeader);

			if (serverTransaction != null) {
				ClientTransaction ct = sipProvider.getNewClientTransaction(autoAnswerNotifyRequest);
				ct.setApplicationData(serverTransaction);
				Dialog dialog = ct.getDialog();
				dialog.sendRequest(ct);
			} else {
				sipProvider.sendRequest(autoAnswerNotifyRequest);
			}

			helperIMS.printRequestLog(className, functionName, "Send", autoAnswerNotifyRequest, null, fromUser, toUser);

		} catch (Exception ex) {
			logger.error("Error in handleAutoAnswerNotifyRequest Method: {} : callID: {} Error: {}", requestEvent.getRequest().getMethod(), requestEvent.getRequest().getHeader(CallIdHeader.NAME), ex.getLocalizedMessage(), ex);
		}

	}

	/**
	 * Forwards every other NOTIFY. A missing Event becomes "dialog" unless the subscription is
	 * terminated. A Route to the To user's node is added when that user is homed on another node
	 * and the NOTIFY has no Expires. A terminated NOTIFY is sent statelessly, and both the client
	 * and server dialogs are then marked terminated.
	 */
	private void handleSubscribeNotifyRequest(RequestEvent requestEvent, boolean fromRegistrar) {
		String functionName = "handleSubscribeNotifyRequest";
		try {

			SipProvider sipProvider = (SipProvider) requestEvent.getSource();

			Request request = requestEvent.getRequest();
			CallIdHeader callIDHeader = (CallIdHeader) request.getHeader(CallIdHeader.NAME);
			String callID = callIDHeader.getCallId();
			
			EventHeader eventHeader = (EventHeader) request.getHeader(EventHeader.NAME);
			ToHeader toHeader = (ToHeader) request.getHeader(ToHeader.NAME);
			String toUser = ((SipURI) toHeader.getAddress().getURI()).getUser();
			String fromUser = ((SipURI) ((FromHeader) request.getHeader(FromHeader.NAME)).getAddress().getURI()).getUser();
			String viaHeaderTransport = ((ViaHeader) request.getHeader(ViaHeader.NAME)).getTransport().toUpperCase();
			int listeningPort = getPortAccordingToTransport(viaHeaderTransport, "listeningPort");
			ExpiresHeader expiresHeader = (ExpiresHeader) request.getHeader(ExpiresHeader.NAME);

			SubscriptionStateHeader subscriptionState = (SubscriptionStateHeader) request.getHeader("Subscription-State");
			// The server transaction is taken from the request itself, not from the event.
			ServerTransaction serverTransaction = (ServerTransaction) ((SIPRequest) request).getTransaction();

			Request subscribeNotifyRequest = null;
			SipURI forwardURI = null;

			subscribeNotifyRequest = (Request) request.clone();
			subscribeNotifyRequest = helperIMS.removeRouteHeaders(subscribeNotifyRequest, request.getMethod() + ":" + callID);

			Response response = helperIMS.getMessageFactory().createResponse(Response.OK, request);
			// The 200 is sent here only when no server transaction exists; otherwise the
			// downstream response is relayed later through the transaction.
			if (serverTransaction == null) { sipProvider.sendResponse(response); }

			if (eventHeader == null && (subscriptionState == null || !subscriptionState.getState().equalsIgnoreCase("terminated"))) {
				eventHeader = helperIMS.getHeaderFactory().createEventHeader("dialog");
				subscribeNotifyRequest.addFirst(eventHeader);
			}

			String virtualIp = helperIMS.getVirtualIP(toUser);
			if (virtualIp != null && !virtualIp.equalsIgnoreCase(SIPREGISTRAR_IP) && !virtualIp.equalsIgnoreCase(LISTEN_IP_ADDRESS) && expiresHeader == null) {
				forwardURI = helperIMS.getAddressFactory().createSipURI(null, virtualIp);
				forwardURI.setPort(listeningPort);
				forwardURI.setTransportParam(viaHeaderTransport);
				forwardURI.setLrParam();
				Address address = helperIMS.getAddressFactory().createAddress(forwardURI);
				RouteHeader routeHeader = helperIMS.getHeaderFactory().createRouteHeader(address);
				subscribeNotifyRequest.addFirst(routeHeader);
			}

			subscribeNotifyRequest = updateIpPortInRequestURI(subscribeNotifyRequest, viaHeaderTransport, fromUser, toUser);

			ViaHeader viaHeader = helperIMS.getHeaderFactory().createViaHeader(LISTEN_IP_ADDRESS, listeningPort, viaHeaderTransport, null);
			viaHeader.setRPort();
			subscribeNotifyRequest.addFirst(viaHeader);

			// A terminated NOTIFY ends the server transaction and goes out statelessly, so no
			// transaction carries its response.
			if (subscriptionState != null && subscriptionState.getState().equalsIgnoreCase("terminated")) {
				if (serverTransaction != null) {serverTransaction.terminate();}
				sipProvider.sendRequest(subscribeNotifyRequest);
			} else if (serverTransaction != null) {
				ClientTransaction clientTransaction = sipProvider.getNewClientTransaction(subscribeNotifyRequest);
				clientTransaction.setApplicationData(serverTransaction);

				// Without a client dialog, both transactions are ended and the NOTIFY is sent
				// statelessly.
				if (clientTransaction.getDialog() != null) {
					Dialog clientDialog = clientTransaction.getDialog();
					clientDialog.sendRequest(clientTransaction);
				} else {
					clientTransaction.terminate();
					serverTransaction.terminate();
					sipProvider.sendRequest(subscribeNotifyRequest);
				}
			} else {
				sipProvider.sendRequest(subscribeNotifyRequest);
			}
			helperIMS.printRequestLog(className, functionName, "Send", subscribeNotifyRequest, null, fromUser, toUser);
			
			// The dialog IDs come from the forwarded copy; false and true select the two tag
			// orders, so both the client-side and the server-side dialog are found when the stack
			// still holds them.
			if (subscriptionState != null && subscriptionState.getState().equalsIgnoreCase("terminated")) {
				String clientDialogID = ((SIPRequest) subscribeNotifyRequest).getDialogId(false);
				String serverDialogID = ((SIPRequest) subscribeNotifyRequest).getDialogId(true);
				SipStackImpl sipStackImpl = (SipStackImpl) helperIMS.getSipStack();
				SIPDialog clientSipDialog = sipStackImpl.getDialog(clientDialogID);
				SIPDialog serverSipDialog= sipStackImpl.getDialog(serverDialogID);
				if(clientSipDialog!=null) {clientSipDialog.setState(SIPDialog.TERMINATED_STATE);}
				if(serverSipDialog!=null) {serverSipDialog.setState(SIPDialog.TERMINATED_STATE);}
			}

		} catch (Exception ex) {
			logger.error("Error in handleSubscribeNotifyRequest Method: {} : callID: {} Error: {}", requestEvent.getRequest().getMethod(), requestEvent.getRequest().getHeader(CallIdHeader.NAME), ex.getLocalizedMessage(), ex);
		}

	}

	/**
	 * Forwards SUBSCRIBE. It fills in Contact, Event and Accept, retargets client-side requests to
	 * the To user's node or to the registrar, adds Path on an initial request and always adds
	 * Record-Route and Via. When HA_SYNC is set and the target is not another node, it stores a
	 * SubscribeObject for pushtoPassiveServer to publish on a 2xx.
	 */
	private void handleSubscribeRequest(RequestEvent requestEvent, boolean fromRegistrar) {
		String functionName = "handleSubscribeRequest";
		try {
			String virtualIP = null;
			SipProvider sipProvider = (SipProvider) requestEvent.getSource();

			Request request = requestEvent.getRequest();
			CallIdHeader callIDHeader = (CallIdHeader) request.getHeader(CallIdHeader.NAME);
			String callID = callIDHeader.getCallId();

            // This value is replaced by a newly built Record-Route before it is used.
            RecordRouteHeader recordRouteHeader = (RecordRouteHeader) request.getHeader(RecordRouteHeader.NAME);
			ServerTransaction serverTransaction = (ServerTransaction) ((SIPRequest) request).getTransaction();

			HeaderFactoryImpl headerFactoryImpl = (HeaderFactoryImpl) helperIMS.getHeaderFactory();
			EventHeader eventHeader = (EventHeader) request.getHeader(EventHeader.NAME);

			AcceptHeader acceptHeader = (AcceptHeader) request.getHeader(AcceptHeader.NAME);
			ExpiresHeader expiresHeader = (ExpiresHeader) request.getHeader(ExpiresHeader.NAME);

			ToHeader toHeader = (ToHeader) request.getHeader(ToHeader.NAME);
			FromHeader fromHeader = (FromHeader) request.getHeader(FromHeader.NAME);
			
			// The domain is the From host unless an Authorization realm overrides it below.
			String domainName = ((SipURI) fromHeader.getAddress().getURI()).getHost();
			
			String toUser = ((SipURI) toHeader.getAddress().getURI()).getUser();
			String fromUser = ((SipURI) fromHeader.getAddress().getURI()).getUser();
			String viaHeaderTransport = ((ViaHeader) request.getHeader(ViaHeader.NAME)).getTransport().toUpperCase();
			int listeningPort = getPortAccordingToTransport(viaHeaderTransport, "listeningPort");
			
			AuthorizationHeader authorizationHeader = (AuthorizationHeader) request.getHeader(AuthorizationHeader.NAME);
			if (authorizationHeader != null && authorizationHeader.getRealm() != null) {
				domainName = authorizationHeader.getRealm();
			}

			// Create a new server transaction if serverTransaction is null
			if (serverTransaction == null) {
				helperIMS.printCustomLogs(className, functionName, "debug", fromUser, toUser, "ServerTransaction is null for callid: " + callID);
				serverTransaction = sipProvider.getNewServerTransaction(request);
			}

			ContactHeader contactHeader = (ContactHeader) request.getHeader(ContactHeader.NAME);
			Address contactAddress = contactHeader.getAddress();
			SipURI contactURI=(SipURI) contactAddress.getURI();
			if (contactURI.getUser()==null) {
				contactURI.setUser(fromUser);
				contactAddress.setURI(contactURI);
			}
			
			if (contactAddress.getDisplayName() == null || contactAddress.getDisplayName().isEmpty()) {
				contactAddress.setDisplayName(fromUser);
				contactHeader.setAddress(contactAddress);
			}
			request.setHeader(contactHeader);
		
			
			// Event and Accept fill each other in. With no Event and Accept
			// application/simple-message-summary, the Event becomes message-summary. With neither
			// header, the Event is dialog and the Accept becomes application/dialog-info+xml.
			if (eventHeader == null) {
				if (acceptHeader != null && acceptHeader.getContentSubType().equalsIgnoreCase("simple-message-summary")) {
					eventHeader = helperIMS.getHeaderFactory().createEventHeader("message-summary");
				} else {
					eventHeader = helperIMS.getHeaderFactory().createEventHeader("dialog");
				}
				request.addHeader(eventHeader);
			}

			if (acceptHeader == null) {
		        if (eventHeader.getEventType().equals("message-summary")) {
		            acceptHeader = helperIMS.getHeaderFactory().createAcceptHeader("application", "simple-message-summary");
		        } else {
		            acceptHeader = helperIMS.getHeaderFactory().createAcceptHeader("application", "dialog-info+xml");
		        }
		        request.addHeader(acceptHeader);
		    }
			
			
			Request subscribeRequest = null;
			subscribeRequest = (Request) request.clone();
			subscribeRequest = helperIMS.removeRouteHeaders(subscribeRequest, request.getMethod() + ":" + callID);
			
			if (NAT) {
				String proxyIP = ((RequestEventExt) requestEvent).getRemoteIpAddress();
				int proxyPort = ((RequestEventExt) requestEvent).getRemotePort();
				helperIMS.handleContactForNAT(subscribeRequest, null, proxyIP, proxyPort, "request", true);
			}

			if (!fromRegistrar) {
				// The URI built first is replaced in both branches. A To user homed on another
				// node is sent to that node at the listening port; otherwise the request goes to
				// the registrar at the transport's registrar port.
				SipURI requestURI = helperIMS.getAddressFactory().createSipURI(toUser, SIPREGISTRAR_IP);
				requestURI.setPort(getPortAccordingToTransport(viaHeaderTransport, "sipRegistrarPort"));
				virtualIP = helperIMS.getVirtualIP(toUser);
				if (virtualIP != null && !virtualIP.equalsIgnoreCase(SIPREGISTRAR_IP) && !virtualIP.equalsIgnoreCase(LISTEN_IP_ADDRESS)) {
					requestURI = helperIMS.getAddressFactory().createSipURI(toUser, virtualIP);
					requestURI.setPort(listeningPort);
				} else {
					requestURI = helperIMS.getAddressFactory().createSipURI(toUser, SIPREGISTRAR_IP);
					requestURI.setPort(getPortAccordingToTransport(viaHeaderTransport, "sipRegistrarPort"));
				}
				requestURI.setTransportParam(viaHeaderTransport);
				subscribeRequest.setRequestURI(requestURI);
			}

			SipURI pathURI = null;
			Address pathAddress = null;
			// Only an initial SUBSCRIBE, one without a To tag, gets a Path; refreshes within a
			// dialog do not.
			if (toHeader.getTag() == null) {
				pathURI = helperIMS.getAddressFactory().createSipURI(null, LISTEN_IP_ADDRESS);
				pathURI.setPort(listeningPort);
				pathURI.setLrParam();
				pathURI.setTransportParam(viaHeaderTransport);
				pathAddress = helperIMS.getAddressFactory().createAddress(pathURI);
				PathHeader pathHeader = headerFactoryImpl.createPathHeader(pathAddress);
				subscribeRequest.addFirst(pathHeader);
			}
			
			// Record-Route with lr keeps this proxy on the path of later in-dialog NOTIFYs and
			// refreshes.
			SipURI forwardURI = helperIMS.getAddressFactory().createSipURI(null, LISTEN_IP_ADDRESS);
			forwardURI.setPort(listeningPort);
			forwardURI.setLrParam();
			forwardURI.setTransportParam(viaHeaderTransport);
			Address address = helperIMS.getAddressFactory().createAddress(forwardURI);

            recordRouteHeader = helperIMS.getHeaderFactory().createRecordRouteHeader(address);
            subscribeRequest.addFirst(recordRouteHeader);


			ViaHeader viaHeader = helperIMS.getHeaderFactory().createViaHeader(LISTEN_IP_ADDRESS, listeningPort, viaHeaderTransport, null);
			viaHeader.setRPort();
			subscribeRequest.addFirst(viaHeader);

			if (serverTransaction != null) {
				ClientTransaction ct = sipProvider.getNewClientTransaction(subscribeRequest);
				ct.setApplicationData(serverTransaction);
				ct.sendRequest();
			} else {
				sipProvider.sendRequest(subscribeRequest);
			}
			helperIMS.printRequestLog(className, functionName, "Send", subscribeRequest, null, fromUser, toUser);

			// For SUBSCRIBEs from the registrar virtualIP stays null, so with HA_SYNC on they are
			// always recorded. Client SUBSCRIBEs sent to another node are not recorded.
			if (HA_SYNC && (virtualIP == null || virtualIP.equalsIgnoreCase(SIPREGISTRAR_IP) || virtualIP.equalsIgnoreCase(LISTEN_IP_ADDRESS))) {

				// A refresh has no Path header, so the path address is built here so the stored
				// contact still carries fs_path.
				if (pathURI == null || pathAddress == null) {
					pathURI = helperIMS.getAddressFactory().createSipURI(null, LISTEN_IP_ADDRESS);
					pathURI.setPort(listeningPort);
					pathURI.setLrParam();
					pathURI.setTransportParam(viaHeaderTransport);
					pathAddress = helperIMS.getAddressFactory().createAddress(pathURI);
				}

				ContactHeader localContactHeader = (ContactHeader) subscribeRequest.getHeader(ContactHeader.NAME);
				ContactHeader clonedContactHeader = (ContactHeader) localContactHeader.clone();
				SipURI clonedContactUri = (SipURI) clonedContactHeader.getAddress().getURI();
				String encodedPathURI = URLEncoder.encode(pathAddress.toString(), StandardCharsets.UTF_8.name());
				clonedContactUri.setParameter("fs_path", encodedPathURI);

				String contactWithPath = clonedContactHeader.getAddress().toString();
				String event = (eventHeader != null) ? eventHeader.getEventType() : null;
				String accept = (acceptHeader != null) ? acceptHeader.toString() : null;
				String via = viaHeader.toString();
				String from = fromHeader.toString();
				String acceptValue = (accept != null) ? accept.substring(accept.indexOf(":") + 2).trim() : null;
				String viaValue = via.substring(via.indexOf(":") + 2).trim();
				String fromValue = from.substring(from.indexOf(":") + 2).trim();
				// A SUBSCRIBE without Expires gets the 3600 s default of the dialog and
				// message-summary event packages.
				int expires = (expiresHeader != null) ? expiresHeader.getExpires() : 3600;
				// The record is keyed by Call-ID; pushtoPassiveServer later completes it with the
				// To, port and Via from the 2xx response.
				subscribeMap.put(callID, featureIMSService.makeSubscribeObject(fromUser, toUser, event, contactWithPath, callID, fromValue, viaValue, expires, Constants.USER_AGENT, acceptValue, LISTEN_IP_ADDRESS, String.valueOf(listeningPort), "", domainName, localContactHeader.getAddress().getURI().toString()));

			}

		} catch (Exception ex) {
			logger.error("Error in hanldeSubscribeRequest Method: {} : callID: {} Error: {}", requestEvent.getRequest().getMethod(), requestEvent.getRequest().getHeader(CallIdHeader.NAME), ex.getLocalizedMessage(), ex);
		}
	}

	/**
	 * Forwards INFO within its dialog. NAT Contact handling edits the original request, and the
	 * clone made afterwards inherits the change.
	 */
	private void handleInfoRequest(RequestEvent requestEvent, boolean fromRegistrar) {
		String functionName = "handleInfoRequest";
		try {
			SipProvider sipProvider = (SipProvider) requestEvent.getSource();
			Request request = requestEvent.getRequest();

			CallIdHeader callIDHeader = (CallIdHeader) request.getHeader(CallIdHeader.NAME);
			String callID = callIDHeader.getCallId();

			String fromUser = ((SipURI) ((FromHeader) request.getHeader(FromHeader.NAME)).getAddress().getURI()).getUser();
			String toUser = ((SipURI) ((ToHeader) request.getHeader(ToHeader.NAME)).getAddress().getURI()).getUser();
			String viaHeaderTransport = ((ViaHeader) request.getHeader(ViaHeader.NAME)).getTransport().toUpperCase();
			int listeningPort = getPortAccordingToTransport(viaHeaderTransport, "listeningPort");

			ServerTransaction serverTransaction = requestEvent.getServerTransaction();
			if (serverTransaction == null) {
				helperIMS.printCustomLogs(className, functionName, "debug", fromUser, toUser, "ServerTransaction is null for callid:" + callID);
				serverTransaction = sipProvider.getNewServerTransaction(request);
			}

			if (NAT) {
				String proxyIP = ((RequestEventExt) requestEvent).getRemoteIpAddress();
				int proxyPort = ((RequestEventExt) requestEvent).getRemotePort();
				helperIMS.handleContactForNAT(request, null, proxyIP, proxyPort, "request", true);
			}

			Request infoRequest = null;
			infoRequest = (Request) request.clone();
			infoRequest = helperIMS.removeRouteHeaders(infoRequest, request.getMethod() + ":" + callID);
			infoRequest = updateIpPortInRequestURI(infoRequest, viaHeaderTransport, fromUser, toUser);

			ViaHeader viaHeader = helperIMS.getHeaderFactory().createViaHeader(LISTEN_IP_ADDRESS, listeningPort, viaHeaderTransport, null);
			viaHeader.setRPort();
			infoRequest.addFirst(viaHeader);

			if (serverTransaction != null) {
				ClientTransaction ct = sipProvider.getNewClientTransaction(infoRequest);
				ct.setApplicationData(serverTransaction);
				ct.sendRequest();
			} else {
				sipProvider.sendRequest(infoRequest);
			}
			helperIMS.printRequestLog(className, functionName, "Send", infoRequest, null, fromUser, toUser);
		} catch (Exception ex) {
			logger.error("Error in handleInfoRequest Method: {} : callID: {} Error: {}", requestEvent.getRequest().getMethod(), requestEvent.getRequest().getHeader(CallIdHeader.NAME), ex.getLocalizedMessage(), ex);
		}
	}

	/**
	 * OPTIONS is always answered here with 200 and a User-Agent, whatever the target, and is never
	 * forwarded.
	 */
	private void handleOptionRequest(RequestEvent requestEvent, boolean fromRegistrar) {
		String functionName = "handleOptionRequest";
		try {
			SipProvider sipProvider = (SipProvider) requestEvent.getSource();
			Request request = requestEvent.getRequest();
			CallIdHeader callIDHeader = (CallIdHeader) request.getHeader(CallIdHeader.NAME);
			String callID = callIDHeader.getCallId();

			String fromUser = ((SipURI) ((FromHeader) request.getHeader(FromHeader.NAME)).getAddress().getURI()).getUser();
			String toUser = ((SipURI) ((ToHeader) request.getHeader(ToHeader.NAME)).getAddress().getURI()).getUser();

			ServerTransaction serverTransaction = requestEvent.getServerTransaction();
			if (serverTransaction == null) {
				helperIMS.printCustomLogs(className, functionName, "debug", fromUser, toUser, "ServerTransaction is null for callid: " + callID);
				serverTransaction = sipProvider.getNewServerTransaction(request);
			}

			Response response = helperIMS.getMessageFactory().createResponse(Response.OK, request);
			response = helperIMS.setUserAgentHeaderResponse(response, request.getMethod());
			serverTransaction.sendResponse(response);

		} catch (Exception e) {
			logger.error("handleOptionRequest Error while forwarding Request{}", e.getMessage(), e);

		}
	}

	/**
	 * Forwards UPDATE: Contact is adjusted on the clone under NAT, routes are stripped, the
	 * Request-URI or Route is changed for TCP and TLS, and the request goes out on a client
	 * transaction linked to the server transaction.
	 */
	private void handleUpdateRequest(RequestEvent requestEvent, boolean fromRegistrar) {
		String functionName = "handleUpdateRequest";
		try {

			SipProvider sipProvider = (SipProvider) requestEvent.getSource();
			Request request = requestEvent.getRequest();

			CallIdHeader callIDHeader = (CallIdHeader) request.getHeader(CallIdHeader.NAME);
			String callID = callIDHeader.getCallId();

			String fromUser = ((SipURI) ((FromHeader) request.getHeader(FromHeader.NAME)).getAddress().getURI()).getUser();
			String toUser = ((SipURI) ((ToHeader) request.getHeader(ToHeader.NAME)).getAddress().getURI()).getUser();
			String viaHeaderTransport = ((ViaHeader) request.getHeader(ViaHeader.NAME)).getTransport().toUpperCase();
			int listeningPort = getPortAccordingToTransport(viaHeaderTransport, "listeningPort");

			ServerTransaction serverTransaction = requestEvent.getServerTransaction();
			if (serverTransaction == null) {
				helperIMS.printCustomLogs(className, functionName, "debug", fromUser, toUser, "ServerTransaction is null for callid: " + callID);
				serverTransaction = sipProvider.getNewServerTransaction(request);
			}


			Request updateRequest = null;
			updateRequest = (Request) request.clone();

			if (NAT) {
				String proxyIP = ((RequestEventExt) requestEvent).getRemoteIpAddress();
				int proxyPort = ((RequestEventExt) requestEvent).getRemotePort();
				helperIMS.handleContactForNAT(updateRequest, null, proxyIP, proxyPort, "request", true);
			}
			updateRequest = helperIMS.removeRouteHeaders(updateRequest, request.getMethod() + ":" + callID);

			updateRequest = updateIpPortInRequestURI(updateRequest, viaHeaderTransport, fromUser, toUser);
			ViaHeader viaHeader = helperIMS.getHeaderFactory().createViaHeader(LISTEN_IP_ADDRESS, listeningPort, viaHeaderTransport, null);
			viaHeader.setRPort();
			updateRequest.addFirst(viaHeader);

			if (serverTransaction != null) {
				ClientTransaction ct = sipProvider.getNewClientTransaction(updateRequest);
				ct.setApplicationData(serverTransaction);
				ct.sendRequest();
			} else {
				sipProvider.sendRequest(updateRequest);
			}
			helperIMS.printRequestLog(className, functionName, "Send", updateRequest, null, fromUser, toUser);

		} catch (Exception ex) {
			logger.error("Error in handleUpdateRequest Method: {} : callID: {} Error: {}", requestEvent.getRequest().getMethod(), requestEvent.getRequest().getHeader(CallIdHeader.NAME), ex.getLocalizedMessage(), ex);
		}
	}

	/**
	 * Forwards PUBLISH. A client-side PUBLISH is retargeted to the registrar. For TCP and TLS,
	 * updateIpPortInRequestURI then leaves a Request-URI at SIPREGISTRAR_IP unchanged, so the
	 * retarget holds.
	 */
	private void handlePublishRequest(RequestEvent requestEvent, boolean fromRegistrar) {
		String functionName = "handlePublishRequest";
		try {

			SipProvider sipProvider = (SipProvider) requestEvent.getSource();
			Request request = requestEvent.getRequest();

			CallIdHeader callIDHeader = (CallIdHeader) request.getHeader(CallIdHeader.NAME);
			String callID = callIDHeader.getCallId();

			String fromUser = ((SipURI) ((FromHeader) request.getHeader(FromHeader.NAME)).getAddress().getURI()).getUser();
			String toUser = ((SipURI) ((ToHeader) request.getHeader(ToHeader.NAME)).getAddress().getURI()).getUser();
			String viaHeaderTransport = ((ViaHeader) request.getHeader(ViaHeader.NAME)).getTransport().toUpperCase();
			int listeningPort = getPortAccordingToTransport(viaHeaderTransport, "listeningPort");

			ServerTransaction serverTransaction = requestEvent.getServerTransaction();
			if (serverTransaction == null) {
				helperIMS.printCustomLogs(className, functionName, "debug", fromUser, toUser, "ServerTransaction is null for callid: " + callID);
				serverTransaction = sipProvider.getNewServerTransaction(request);
			}

			Request publishRequest = null;
			publishRequest = (Request) request.clone();

			if (NAT) {
				String proxyIP = ((RequestEventExt) requestEvent).getRemoteIpAddress();
				int proxyPort = ((RequestEventExt) requestEvent).getRemotePort();
				helperIMS.handleContactForNAT(publishRequest, null, proxyIP, proxyPort, "request", true);
			}
			
			if (!fromRegistrar) {
				SipURI requestURI = (SipURI) publishRequest.getRequestURI();
				requestURI.setHost(SIPREGISTRAR_IP);
				requestURI.setPort(getPortAccordingToTransport(viaHeaderTransport, "sipRegistrarPort"));
				requestURI.setTransportParam(viaHeaderTransport);
				publishRequest.setRequestURI(requestURI);
			}
			
			publishRequest = helperIMS.removeRouteHeaders(publishRequest, request.getMethod() + ":" + callID);

			publishRequest = updateIpPortInRequestURI(publishRequest, viaHeaderTransport, fromUser, toUser);
			ViaHeader viaHeader = helperIMS.getHeaderFactory().createViaHeader(LISTEN_IP_ADDRESS, listeningPort, viaHeaderTransport, null);
			viaHeader.setRPort();
			publishRequest.addFirst(viaHeader);

			if (serverTransaction != null) {
				ClientTransaction ct = sipProvider.getNewClientTransaction(publishRequest);
				ct.setApplicationData(serverTransaction);
				ct.sendRequest();
			} else {
				sipProvider.sendRequest(publishRequest);
			}
			helperIMS.printRequestLog(className, functionName, "Send", publishRequest, null, fromUser, toUser);

		} catch (Exception ex) {
			logger.error("Error in handlePublishRequest Method: {} : callID: {} Error: {}", requestEvent.getRequest().getMethod(), requestEvent.getRequest().getHeader(CallIdHeader.NAME), ex.getLocalizedMessage(), ex);
		}
	}

	/**
	 * Runs on featureIMSExecutor for every response. It logs the response, sets User-Agent,
	 * absorbs 100 Trying, then dispatches by CSeq method. CANCEL responses are absorbed because
	 * handleCancelRequest already answered the CANCEL with 200. Methods without a handler take the
	 * default relay path.
	 */
	protected void handleFeatureIMSResponse(ResponseEvent responseEvent) {
		String functionName = "handleFeatureIMSResponse";
		Response response = responseEvent.getResponse();
		try {

			String fromUser = ((SipURI) ((FromHeader) response.getHeader(FromHeader.NAME)).getAddress().getURI()).getUser();
			String toUser = ((SipURI) ((ToHeader) response.getHeader(ToHeader.NAME)).getAddress().getURI()).getUser();
			String methodName = ((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getMethod();
			boolean fromRegistrar=false;

			String remoteIp = ((ResponseEventExt) responseEvent).getRemoteIpAddress();
			int remotePort = ((ResponseEventExt) responseEvent).getRemotePort();
			String remoteIpPort = remoteIp + ":" + remotePort;
			helperIMS.printResponseLog(className, functionName, "Received", response, remoteIpPort, fromUser, toUser);
			response = helperIMS.setUserAgentHeaderResponse(response, methodName);

			// 100 Trying is hop-by-hop and is never relayed.
			if (response.getStatusCode() == Response.TRYING)
				return;

			if (helperIMS.isFromRegistrar(remoteIp, remotePort)) {
				fromRegistrar = true;
			}

			switch (methodName) {
			case Request.REGISTER:
				handleRegisterResponse(responseEvent, fromRegistrar);
				return;
			case Request.INVITE:
				handleInviteResponse(responseEvent, fromRegistrar);
				return;
			case Request.SUBSCRIBE:
				handleSubscribeResponse(responseEvent);
				return;
			case Request.BYE:
				handleByeResponse(responseEvent);
				return;
			case Request.CANCEL:
				return;
			case Request.REFER:
				handleReferResponse(responseEvent);
				return;
			case Request.NOTIFY:
				handleNotifyResponse(responseEvent);
				return;
			
			case Request.INFO:
				handleInfoResponse(responseEvent);
				return;
			case Request.UPDATE:
				handleUpdateResponse(responseEvent);
				return;
			case Request.PUBLISH:
				handlePublishResponse(responseEvent);
				return;
			// Default relay: this proxy's Via is popped. If no Via remains, the response ends
			// here; otherwise it goes back through the linked server transaction, or statelessly
			// through the provider.
			default: {
				SipProvider p = (SipProvider) responseEvent.getSource();
				response.removeFirst(ViaHeader.NAME);
				if (response.getHeader(ViaHeader.NAME) == null) {
					helperIMS.printCustomLogs(className, functionName, "info", fromUser, toUser, "Via Header is missing in to forward " + " \n" + response);

				} else {
					if (responseEvent.getClientTransaction() != null && responseEvent.getClientTransaction().getApplicationData() != null) {
						ClientTransaction ct = responseEvent.getClientTransaction();
						ServerTransaction st = (ServerTransaction) ct.getApplicationData();
						st.sendResponse(response);
					} else {
						p.sendResponse(response);
					}
					helperIMS.printCustomLogs(className, functionName, "info", fromUser, toUser, "In default way Send Response \n" + response);
				}
			}
				break;
			}
		} catch (Exception e) {
			logger.error("Exception in handleFeatureIMSResponse Error:{}", e.getMessage(), e);
		}
	}

	/**
	 * Standard relay: clone, pop the top Via, which is this proxy's, and drop the response if no
	 * Via remains. Otherwise it goes through the linked server transaction or statelessly through
	 * the provider.
	 */
	private void handleInfoResponse(ResponseEvent responseEvent) {
		String functionName = "handleInfoResponse";
		try {
			ClientTransaction clientTransaction = null;
			ServerTransaction serverTransaction = null;
			Response response = responseEvent.getResponse();

			String fromUser = ((SipURI) ((FromHeader) response.getHeader(FromHeader.NAME)).getAddress().getURI()).getUser();
			String toUser = ((SipURI) ((ToHeader) response.getHeader(ToHeader.NAME)).getAddress().getURI()).getUser();

			Response infoResponse = null;
			infoResponse = (Response) response.clone();
			infoResponse.removeFirst(ViaHeader.NAME);

			if (infoResponse.getHeader(ViaHeader.NAME) == null) {
				helperIMS.printCustomLogs(className, functionName, "info", fromUser, toUser, "Via Header is missing.Dropping the infoResponse" + " \n" + infoResponse);
				return;
			}

			clientTransaction = responseEvent.getClientTransaction();
			if (clientTransaction != null && clientTransaction.getApplicationData() != null) {

				serverTransaction = (ServerTransaction) clientTransaction.getApplicationData();
				serverTransaction.sendResponse(infoResponse);
			} else {
				SipProvider p = (SipProvider) responseEvent.getSource();
				p.sendResponse(infoResponse);
			}

			helperIMS.printResponseLog(className, functionName, "Send", infoResponse, null, fromUser, toUser);

		} catch (Exception e) {
			logger.error("handleInfoResponse Error while {}", e.getMessage(), e);
		}
	}

	private void handleUpdateResponse(ResponseEvent responseEvent) {
		String functionName = "handleUpdateResponse";
		try {
			ClientTransaction clientTransaction = null;
			ServerTransaction serverTransaction = null;
			Response response = responseEvent.getResponse();

			String fromUser = ((SipURI) ((FromHeader) response.getHeader(FromHeader.NAME)).getAddress().getURI()).getUser();
			String toUser = ((SipURI) ((ToHeader) response.getHeader(ToHeader.NAME)).getAddress().getURI()).getUser();

			// The answer to the liveness UPDATE of BackgroundTaskService, whose transaction holds the
			// dialog, is not relayed: it marks the dialog alive, and a final error releases the call.
			clientTransaction = responseEvent.getClientTransaction();
			// Forwarded UPDATEs store a ServerTransaction as application data, so a Dialog there
			// marks the liveness UPDATE. That check comes before the Via pop so such answers are
			// never relayed.
			if (clientTransaction != null && clientTransaction.getApplicationData() instanceof Dialog) {
				if (backgroundTaskService.isPresent())
					backgroundTaskService.get().updateAnswered(
							((Dialog) clientTransaction.getApplicationData()).getDialogId(), response.getStatusCode());
				return;
			}

			// Other UPDATE responses are relayed the same way as INFO responses.
			Response updateResponse = null;
			updateResponse = (Response) response.clone();
			updateResponse.removeFirst(ViaHeader.NAME);

			if (updateResponse.getHeader(ViaHeader.NAME) == null) {
				helperIMS.printCustomLogs(className, functionName, "info", fromUser, toUser, "Via Header is missing.Dropping the updateResponse" + " \n" + updateResponse);
				return;
			}
			clientTransaction = responseEvent.getClientTransaction();
			if (clientTransaction != null && clientTransaction.getApplicationData() != null) {

				serverTransaction = (ServerTransaction) clientTransaction.getApplicationData();
				serverTransaction.sendResponse(updateResponse);
			} else {
				SipProvider p = (SipProvider) responseEvent.getSource();
				p.sendResponse(updateResponse);
			}
			helperIMS.printResponseLog(className, functionName, "Send", updateResponse, null, fromUser, toUser);

		} catch (Exception e) {
			logger.error("handleUpdateResponse Error while {}", e.getMessage(), e);
		}
	}

	/**
	 * Relays the SUBSCRIBE response and, with HA_SYNC set, queues pushtoPassiveServer with the
	 * status, the To header, a port and the top Via value, all read from the received response
	 * before the Via pop.
	 */
	private void handleSubscribeResponse(ResponseEvent responseEvent) {
		String functionName = "handleSubscribeResponse";
		try {
			ClientTransaction clientTransaction = null;
			ServerTransaction serverTransaction = null;
			Response response = responseEvent.getResponse();
			CallIdHeader callIdHeader = (CallIdHeader) response.getHeader(CallIdHeader.NAME);
			ToHeader toHeader = (ToHeader) response.getHeader(ToHeader.NAME);
			String callID = callIdHeader.getCallId();

			clientTransaction = responseEvent.getClientTransaction();
			ViaHeader viaHeader = (ViaHeader) response.getHeader(ViaHeader.NAME);

			String viaHeaderString = viaHeader.toString();

			String fromUser = ((SipURI) ((FromHeader) response.getHeader(FromHeader.NAME)).getAddress().getURI()).getUser();
			String toUser = ((SipURI) ((ToHeader) response.getHeader(ToHeader.NAME)).getAddress().getURI()).getUser();

			Response subscribeResponse = null;
			subscribeResponse = (Response) response.clone();
			subscribeResponse.removeFirst(ViaHeader.NAME);

			if (subscribeResponse.getHeader(ViaHeader.NAME) == null) {
				helperIMS.printCustomLogs(className, functionName, "info", fromUser, toUser, "Via Header is missing.Dropping the subscribeRequest" + " \n" + subscribeResponse);
				return;
			}

			if (clientTransaction != null && clientTransaction.getApplicationData() != null) {
				serverTransaction = (ServerTransaction) clientTransaction.getApplicationData();
				serverTransaction.sendResponse(subscribeResponse);
			} else {
				SipProvider p = (SipProvider) responseEvent.getSource();
				p.sendResponse(subscribeResponse);
			}
			helperIMS.printResponseLog(className, functionName, "Send", subscribeResponse, null, fromUser, toUser);

			if (HA_SYNC) {

				int statusCode = response.getStatusCode();
				String viaValue = viaHeaderString.substring(viaHeaderString.indexOf(":") + 2).trim();
				// The port is the top Via's rport when positive, otherwise its sent-by port. For
				// example, rport=40001 gives 40001, and no rport with port 5060 gives 5060.
				int remotePort = (viaHeader.getRPort() > 0) ? viaHeader.getRPort() : viaHeader.getPort();
				String toHeaderString = (toHeader != null) ? toHeader.toString() : null;

				try {
					// A refused submit is caught here; the subscribeMap entry is then neither
					// published nor removed.
					featureIMSExecutor.submit(() -> {
						pushtoPassiveServer(callID, statusCode, Request.SUBSCRIBE, toHeaderString, remotePort, viaValue);
					});

				} catch (Exception e) {
					logger.error("Error occured while creating thread for pushtoPassiveServer in handleSubscribeResponse");
				}
			}

		} catch (Exception e) {
			logger.error("handleSubscribeResponse Error while {}", e.getMessage(), e);
		}
	}

	/**
	 * Relays NOTIFY responses with the standard pop-Via-and-forward pattern.
	 */
	private void handleNotifyResponse(ResponseEvent responseEvent) {
		String functionName = "handleNotifyResponse";
		try {
			ClientTransaction clientTransaction = null;
			ServerTransaction serverTransaction = null;
			Response response = responseEvent.getResponse();

			String fromUser = ((SipURI) ((FromHeader) response.getHeader(FromHeader.NAME)).getAddress().getURI()).getUser();
			String toUser = ((SipURI) ((ToHeader) response.getHeader(ToHeader.NAME)).getAddress().getURI()).getUser();

			Response notifyResponse = null;
			notifyResponse = (Response) response.clone();
			notifyResponse.removeFirst(ViaHeader.NAME);

			if (notifyResponse.getHeader(ViaHeader.NAME) == null) {
				helperIMS.printCustomLogs(className, functionName, "info", fromUser, toUser, "Via Header is missing.Dropping the notifyRequest" + " \n" + notifyResponse);
				return;
			}
			clientTransaction = responseEvent.getClientTransaction();
			if (clientTransaction != null && clientTransaction.getApplicationData() != null) {

				serverTransaction = (ServerTransaction) clientTransaction.getApplicationData();
				serverTransaction.sendResponse(notifyResponse);
			} else {
				SipProvider p = (SipProvider) responseEvent.getSource();
				p.sendResponse(notifyResponse);
			}
			helperIMS.printResponseLog(className, functionName, "Send", notifyResponse, null, fromUser, toUser);

		} catch (Exception e) {
			logger.error("handleNotifyResponse Error while {}", e.getMessage(), e);
		}
	}

	/**
	 * Relays INVITE responses. Under NAT the Contact is adjusted, and a 1xx or 2xx from the
	 * registrar gets PUBLIC_IP_ADDRESS in its SDP. With a linked server transaction, a 2xx is
	 * first ACKed downstream and then relayed. call_uuidMap and the state machine are updated
	 * after the relay. A response without a linked transaction is not relayed.
	 */
	private void handleInviteResponse(ResponseEvent responseEvent, boolean fromRegistrar) {
		String functionName = "handleInviteResponse";
		try {

			ClientTransaction clientTransaction = null;
			ServerTransaction serverTransaction = null;
			Response response = responseEvent.getResponse();
			int responseStatusCode = response.getStatusCode();
			CallIdHeader callIdHeader = (CallIdHeader) response.getHeader(CallIdHeader.NAME);
			String callID = callIdHeader.getCallId();
			String fromUser = ((SipURI) ((FromHeader) response.getHeader(FromHeader.NAME)).getAddress().getURI()).getUser();
			String toUser = ((SipURI) ((ToHeader) response.getHeader(ToHeader.NAME)).getAddress().getURI()).getUser();

			if (NAT) {
				String proxyIP = ((ResponseEventExt) responseEvent).getRemoteIpAddress();
				int proxyPort = ((ResponseEventExt) responseEvent).getRemotePort();
				helperIMS.handleContactForNAT(null, response, proxyIP, proxyPort, "response", true);
				if (fromRegistrar && responseStatusCode >= 100 && responseStatusCode < 300) {
					helperIMS.modifySDP(null, response, "response", "IP4", PUBLIC_IP_ADDRESS);
				}
			}

			Response inviteResponse = null;
			inviteResponse = (Response) response.clone();

			clientTransaction = responseEvent.getClientTransaction();
			if (clientTransaction != null && clientTransaction.getApplicationData() != null) {
				serverTransaction = (ServerTransaction) clientTransaction.getApplicationData();

				// The downstream ACK is sent before the 2xx goes upstream, so the downstream leg
				// is confirmed whatever the upstream side does.
				if (responseStatusCode >= 200 && responseStatusCode < 300) {
					handleInviteAckRequest(responseEvent, fromRegistrar);
				}

				inviteResponse.removeFirst(ViaHeader.NAME);
				if (inviteResponse.getHeader(ViaHeader.NAME) != null) {
					serverTransaction.sendResponse(inviteResponse);
					helperIMS.printResponseLog(className, functionName, "Send", inviteResponse, null, fromUser, toUser);

					// A 2xx from the registrar that carries X-FSUUID replaces the Call-ID's entry,
					// for example a1→a1 becomes a1→u9. Any status of 300 or more removes the
					// entry.
					if (HA_SYNC && RECOVERYSYNC_PACKETS) {
						if (responseStatusCode >= 200 && responseStatusCode < 300 && fromRegistrar) {
							String X_FSUUID = Optional.ofNullable((ExtensionHeader) response.getHeader("X-FSUUID")).map(ExtensionHeader::getValue).orElse(null);
							if (X_FSUUID != null) {
								call_uuidMap.put(callID, X_FSUUID);
							}
						} else if (responseStatusCode >= 300) {
							removefrom_calluuidMap(callID);
						}
					}

					if (V2STATE_MACHINE) {
						SIPDialog dialog = (SIPDialog) responseEvent.getDialog();
						stateMachineExecutor.submit(() -> {
							try {
								featureIMSStateMachine.get().updateResponse(dialog, fromRegistrar, fromUser, toUser);
							} catch (Exception e1) {
								logger.error("Error while calling featureIMSStateMachine.updateResponse for callID: {}", callID, e1);
							}
						});

					}
				} else {
					helperIMS.printCustomLogs(className, functionName, "info", fromUser, toUser, "Via Header is missing.Dropping the inviteRequest" + " \n" + inviteResponse);
					return;
				}
			}
		} catch (Exception e) {
			logger.error("handleInviteResponse Error while {}", e.getMessage(), e);
			// The same cleanup runs when handling failed partway, so a failed call does not leave
			// its entry behind.
			if (HA_SYNC && RECOVERYSYNC_PACKETS && responseEvent.getResponse().getStatusCode() >= 300) {
				removefrom_calluuidMap(((CallIdHeader) responseEvent.getResponse().getHeader(CallIdHeader.NAME)).getCallId());
			}
		}
	}

	/**
	 * Builds the ACK for a downstream 2xx from the client dialog, using the 2xx's CSeq number as
	 * the ACK must. It sets User-Agent and Max-Forwards, strips routes and adjusts the Request-URI
	 * or Route for TCP and TLS. rport and received are removed from the ACK's Via, and the ACK is
	 * sent through the dialog.
	 */
	private void handleInviteAckRequest(ResponseEvent responseEvent, boolean fromRegistrar) {
		String functionName = "handleInviteAckRequest";
		try {
			Request ackRequest = null;
			Response originalResponse = responseEvent.getResponse();

			ViaHeader viaHeader = (ViaHeader) originalResponse.getHeader(ViaHeader.NAME);
			CallIdHeader callIdHeader = (CallIdHeader) originalResponse.getHeader(CallIdHeader.NAME);
			String callID = callIdHeader.getCallId();
			String fromUser = ((SipURI) ((FromHeader) originalResponse.getHeader(FromHeader.NAME)).getAddress().getURI()).getUser();
			String toUser = ((SipURI) ((ToHeader) originalResponse.getHeader(ToHeader.NAME)).getAddress().getURI()).getUser();

			Response response = (Response) originalResponse.clone();
			ClientTransaction ct = responseEvent.getClientTransaction();

			// Without a client transaction and dialog, no ACK can be built, so only a log line is
			// written.
			if (ct == null || ct.getDialog() == null) {
				helperIMS.printCustomLogs(className, functionName, "info", fromUser, toUser, "Client Transaction is missing. Cannot create Ack for this 200 Invite Response" + "\n" + originalResponse);
				return;

			}

			SIPDialog dialog = (SIPDialog) ct.getDialog();
			CSeqHeader responseCSeq = (CSeqHeader) response.getHeader(CSeqHeader.NAME);
			ackRequest = dialog.createAck(responseCSeq.getSeqNumber());
			ackRequest = helperIMS.setUserAgentHeaderRequest(ackRequest, "handleInviteAckRequest");
			ackRequest = helperIMS.handleMaxForwardheader(ackRequest, ackRequest.getMethod());
			ackRequest = helperIMS.removeRouteHeaders(ackRequest, ackRequest.getMethod() + ":" + callID);
			// The transport comes from the response's top Via, the one this proxy added, so it is
			// the downstream leg's transport.
			ackRequest = updateIpPortInRequestURI(ackRequest, viaHeader.getTransport(), fromUser, toUser);

			((ViaHeader) ackRequest.getHeader(ViaHeader.NAME)).removeParameter("rport");
			((ViaHeader) ackRequest.getHeader(ViaHeader.NAME)).removeParameter("received");

			dialog.sendAck(ackRequest);
			helperIMS.printRequestLog(className, functionName, "Send", ackRequest, null, fromUser, toUser);

		} catch (Exception e) {
			logger.error("handleInviteAckRequest Error while :{}", e.getMessage(), e);
		}
	}

	/**
	 * Relays BYE responses with the standard pop-Via-and-forward pattern.
	 */
	private void handleByeResponse(ResponseEvent responseEvent) {
		String functionName = "handleByeResponse";
		try {
			ClientTransaction clientTransaction = null;
			ServerTransaction serverTransaction = null;
			Response response = responseEvent.getResponse();

			String fromUser = ((SipURI) ((FromHeader) response.getHeader(FromHeader.NAME)).getAddress().getURI()).getUser();
			String toUser = ((SipURI) ((ToHeader) response.getHeader(ToHeader.NAME)).getAddress().getURI()).getUser();

			Response byeResponse = null;
			byeResponse = (Response) response.clone();
			byeResponse.removeFirst(ViaHeader.NAME);

			if (byeResponse.getHeader(ViaHeader.NAME) == null) {
				helperIMS.printCustomLogs(className, functionName, "info", fromUser, toUser, "Via Header is missing.Dropping the byeResponse" + " \n" + byeResponse);
				return;
			}
			clientTransaction = responseEvent.getClientTransaction();
			if (clientTransaction != null && clientTransaction.getApplicationData() != null) {

				serverTransaction = (ServerTransaction) clientTransaction.getApplicationData();
				serverTransaction.sendResponse(byeResponse);
			} else {
				SipProvider p = (SipProvider) responseEvent.getSource();
				p.sendResponse(byeResponse);
			}
			helperIMS.printResponseLog(className, functionName, "Send", byeResponse, null, fromUser, toUser);

		} catch (Exception e) {
			logger.error("handleByeResponse Error while {}", e.getMessage(), e);
		}
	}

	/**
	 * Only responses from the registrar are handled; others are neither relayed nor applied to
	 * userRegisterMap. The reply is trimmed to contacts that match the client's Via before
	 * relaying. A 2xx then updates the stored registration and a non-2xx removes it, including a
	 * provisional other than 100.
	 */
	private void handleRegisterResponse(ResponseEvent responseEvent, boolean fromRegistrar) {
		String functionName = "handleRegisterResponse";

		if (!fromRegistrar) {
			return;
		}
		
		Response response = responseEvent.getResponse();
		String fromUser = ((SipURI) ((FromHeader) response.getHeader(FromHeader.NAME)).getAddress().getURI()).getUser();
		String toUser = ((SipURI) ((ToHeader) response.getHeader(ToHeader.NAME)).getAddress().getURI()).getUser();
		String callID = ((CallIdHeader) response.getHeader(CallIdHeader.NAME)).getCallId();
		int statusCode=response.getStatusCode();
		// rport when positive, else the sent-by port of the top Via, which is the Via this proxy
		// added. For example, rport=40001 gives 40001.
		int remotePort = (((ViaHeader)response.getHeader(ViaHeader.NAME)).getRPort() > 0) ? ((ViaHeader) response.getHeader(ViaHeader.NAME)).getRPort() : ((ViaHeader) response.getHeader(ViaHeader.NAME)).getPort();

		try {
			ClientTransaction ct = responseEvent.getClientTransaction();
			Response registerResponse = (Response) response.clone();

			registerResponse.removeFirst(ViaHeader.NAME);

			// This return leaves userRegisterMap untouched, because the map update below sits
			// after the try.
			if (registerResponse.getHeader(ViaHeader.NAME) == null) {
				helperIMS.printCustomLogs(className, functionName, "info", fromUser, toUser, "Via Header is missing.Dropping the registerResponse" + " \n" + registerResponse);
				return;
			}
			handleMultipleContacts(registerResponse);
			if (ct != null && ct.getApplicationData() != null) {

				ServerTransaction st = (ServerTransaction) ct.getApplicationData();
				st.sendResponse(registerResponse);
			} else {
				SipProvider p = (SipProvider) responseEvent.getSource();
				p.sendResponse(registerResponse);
			}
			helperIMS.printResponseLog(className, functionName, "Send", registerResponse, null, fromUser, toUser);

		} catch (Exception e) {
			logger.error("handleRegisterResponse Error while {}", e.getMessage(), e);
		}

		// The map update runs even when relaying threw, because it sits outside the try.
		if (statusCode>=200 && statusCode<=299) {
			removeFromUserRegisterMapIfZero(fromUser, callID,remotePort);
		} else {
			removeFromUserRegisterMap(fromUser, callID);
		}
	}

	private void handleCancelResponse(ResponseEvent responseEvent) {
		String functionName = "handleCancelResponse";
		try {
			ClientTransaction clientTransaction = null;
			ServerTransaction serverTransaction = null;
			Response response = responseEvent.getResponse();

			CallIdHeader callIdHeader = (CallIdHeader) response.getHeader(CallIdHeader.NAME);
			String fromUser = ((SipURI) ((FromHeader) response.getHeader(FromHeader.NAME)).getAddress().getURI()).getUser();
			String toUser = ((SipURI) ((ToHeader) response.getHeader(ToHeader.NAME)).getAddress().getURI()).getUser();

			Response cancelResponse = null;
			clientTransaction = responseEvent.getClientTransaction();
			if (clientTransaction != null && clientTransaction.getApplicationData() != null) {
				serverTransaction = (ServerTransaction) clientTransaction.getApplicationData();
				cancelResponse = (Response) response.clone();
				cancelResponse.removeFirst(ViaHeader.NAME);

				if (cancelResponse.getHeader(ViaHeader.NAME) != null) {
					serverTransaction.sendResponse(cancelResponse);
					helperIMS.printResponseLog(className, functionName, "Send", cancelResponse, null, fromUser, toUser);
				} else {
					helperIMS.printCustomLogs(className, functionName, "info", fromUser, toUser, "Via Header is missing.Dropping the cancelResponse" + " \n" + cancelResponse);
					return;
				}

			}

		} catch (Exception e) {
			logger.error("handleCancelResponse Error while {}", e.getMessage(), e);
		}

	}

	/**
	 * Relays REFER responses only through a linked server transaction. A response without one is
	 * not relayed and has no stateless fallback.
	 */
	private void handleReferResponse(ResponseEvent responseEvent) {
		String functionName = "handleReferResponse";
		try {
			ClientTransaction clientTransaction = null;
			ServerTransaction serverTransaction = null;
			Response response = responseEvent.getResponse();

			CallIdHeader callIdHeader = (CallIdHeader) response.getHeader(CallIdHeader.NAME);
			String fromUser = ((SipURI) ((FromHeader) response.getHeader(FromHeader.NAME)).getAddress().getURI()).getUser();
			String toUser = ((SipURI) ((ToHeader) response.getHeader(ToHeader.NAME)).getAddress().getURI()).getUser();

			Response referResponse = null;
			clientTransaction = responseEvent.getClientTransaction();
			if (clientTransaction != null && clientTransaction.getApplicationData() != null) {
				serverTransaction = (ServerTransaction) clientTransaction.getApplicationData();
				referResponse = (Response) response.clone();
				referResponse.removeFirst(ViaHeader.NAME);

				if (referResponse.getHeader(ViaHeader.NAME) != null) {
					serverTransaction.sendResponse(referResponse);
					helperIMS.printResponseLog(className, functionName, "Send", referResponse, null, fromUser, toUser);
				} else {
					helperIMS.printCustomLogs(className, functionName, "info", fromUser, toUser, "Via Header is missing.Dropping the referResponse" + " \n" + referResponse);
					return;
				}

			}

		} catch (Exception e) {
			logger.error("handleReferResponse Error while {}", e.getMessage(), e);
		}

	}

	/**
	 * Relays PUBLISH responses with the standard pop-Via-and-forward pattern.
	 */
	private void handlePublishResponse(ResponseEvent responseEvent) {
		String functionName = "handlePublishResponse";
		try {

			ClientTransaction clientTransaction = null;
			ServerTransaction serverTransaction = null;
			Response response = responseEvent.getResponse();
			CallIdHeader callIdHeader = (CallIdHeader) response.getHeader(CallIdHeader.NAME);
			String callID = callIdHeader.getCallId();

			String fromUser = ((SipURI) ((FromHeader) response.getHeader(FromHeader.NAME)).getAddress().getURI()).getUser();
			String toUser = ((SipURI) ((ToHeader) response.getHeader(ToHeader.NAME)).getAddress().getURI()).getUser();

			Response publishResponse = null;
			publishResponse = (Response) response.clone();
			publishResponse.removeFirst(ViaHeader.NAME);

			if (publishResponse.getHeader(ViaHeader.NAME) == null) {
				helperIMS.printCustomLogs(className, functionName, "info", fromUser, toUser, "Via Header is missing.Dropping the publishResponse" + " \n" + publishResponse);
				return;
			}

			clientTransaction = responseEvent.getClientTransaction();
			if (clientTransaction != null && clientTransaction.getApplicationData() != null) {

				serverTransaction = (ServerTransaction) clientTransaction.getApplicationData();
				serverTransaction.sendResponse(publishResponse);
			} else {
				SipProvider p = (SipProvider) responseEvent.getSource();
				p.sendResponse(publishResponse);
			}
			helperIMS.printResponseLog(className, functionName, "Send", publishResponse, null, fromUser, toUser);

		} catch (Exception e) {
			logger.error("handlePublishResponse Error while {}", e.getMessage(), e);
		}

	}

	private void handleMultipleContacts(Response response) {

		String functionName = "handleMultipleContacts";
		try {
			String fromUser = ((SipURI) ((FromHeader) response.getHeader(FromHeader.NAME)).getAddress().getURI()).getUser();
			ViaHeader viaHeader = (ViaHeader) response.getHeader(ViaHeader.NAME);
			String viaHost = viaHeader.getHost();
			int viaPort = viaHeader.getPort() <= 0 ? 5060 : viaHeader.getPort();
			int viaRemotePort = viaHeader.getRPort() <= 0 ? viaPort : viaHeader.getRPort();

			ListIterator<?> listIterator = response.getHeaders(ContactHeader.NAME);
			while (listIterator.hasNext()) {
				ContactHeader contact = (ContactHeader) listIterator.next();
				SipURI contactUri = (SipURI) contact.getAddress().getURI();
				String contactHost = contactUri.getHost();
				int contactPort = contactUri.getPort() <= 0 ? 5060 : contactUri.getPort();

				// Hosts are compared as exact strings, so a hostname never matches an IP address
				// for the same host.
				if (!contactHost.equals(viaHost) || !(contactPort == viaPort || contactPort == viaRemotePort)) {
					listIterator.remove();
				}
			}

			// A new iterator checks whether any Contact survived the removals.
			listIterator = response.getHeaders(ContactHeader.NAME);
			if (!listIterator.hasNext()) {
				SipURI sipURI = helperIMS.getAddressFactory().createSipURI(fromUser, viaHost);
				sipURI.setPort(viaPort);
				sipURI.setTransportParam(viaHeader.getTransport());
				Address address = helperIMS.getAddressFactory().createAddress(sipURI);
				ContactHeader contactHeader = helperIMS.getHeaderFactory().createContactHeader(address);
				response.addHeader(contactHeader);
			}
		} catch (Exception e) {
			logger.error("Error in handleMultipleContacts method while {}", e.getMessage(), e);
		}

	}

	/**
	 * Handles only SUBSCRIBE and returns early when any input is null or the status is 0. On a 2xx
	 * the stored record gets the To value, the port and the Via, and is published. The entry is
	 * removed for every status, so a non-2xx discards it unpublished.
	 */
	private void pushtoPassiveServer(String callID, int statusCode, String method, String toHeaderString, int remotePort, String viaValue) {
		String functionName = "pushtoPassiveServer";
		if (callID == null || statusCode == 0 || method == null || toHeaderString == null) {
			return;
		}

		if (method.equals(Request.SUBSCRIBE)) {
			try {
				if (subscribeMap.containsKey(callID)) {
					if (statusCode >= 200 && statusCode < 300) {
						// The To value is cut after "To: ", for example "To: <sip:1002@h>;tag=9f"
						// gives "<sip:1002@h>;tag=9f".
						String toValue = toHeaderString.substring(toHeaderString.indexOf(":") + 2).trim();
						SubscribeObject subscribeObjectToPublish = subscribeMap.get(callID);
						if (subscribeObjectToPublish != null) {
							subscribeObjectToPublish.setFullTo(toValue);
							subscribeObjectToPublish.setNetworkPort(String.valueOf(remotePort));
							subscribeObjectToPublish.setFullVia(viaValue);
							featureIMSService.publishSubscriptionOnRedis(subscribeMap.get(callID));
							helperIMS.printCustomLogs(className, functionName, "debug", null, null, "Subscription published to redis for callId: " + callID);
						} else {
							helperIMS.printCustomLogs(className, functionName, "warn", null, null, "SubscribeObject was null for user " + toHeaderString + " Dropping the publish operation. ");
						}
					}
					subscribeMap.remove(callID);
				}

			} catch (Exception e) {
				logger.error("Error in pushtoPassiveServer method {} for CallID {}: {}", method, callID, e.getMessage(), e);
			}
		}
	}

	/**
	 * A null or empty uuid is skipped with a warning. INVITE fetches and publishes the recovery
	 * data, BYE publishes its removal, and any other method does nothing.
	 */
	private void SyncRecoveryData(String uuid, String method) {
		String functionName = "SyncRecoveryData";
		if (uuid == null || uuid.isEmpty()) {
			helperIMS.printCustomLogs(className, functionName, "warn", null, null, "Uuid is null/empty. Skipping RecoverySync operation for : " + method);
			return;
		}
		if (method.equals(Request.INVITE)) {
			featureIMSService.fetchAndPublishRecoveryData(uuid);
		} else if (method.equals(Request.BYE)) {
			featureIMSService.publishToRemoveRecoveryData(uuid);
		}
	}

	/**
	 * Returns a point-in-time copy, so later changes to call_uuidMap do not show in it.
	 */
	public Map<String, String> getCallUuidMap() {
		return new HashMap<>(call_uuidMap);
	}

	/**
	 * Copies only the outer level; the inner per-user maps are shared, so changes made through
	 * them reach the live state.
	 */
	public ConcurrentHashMap<String, ConcurrentHashMap<String, RegisterObject>> getUserRegisterMap() {
		return new ConcurrentHashMap<>(userRegisterMap);
	}

	/**
	 * Acts only when both HA_SYNC and RECOVERYSYNC_PACKETS are set, and logs the removal even when
	 * the Call-ID was absent.
	 */
	private void removefrom_calluuidMap(String callId) {
		String functionName = "removeFrom_calluudiMap";
		if (HA_SYNC && RECOVERYSYNC_PACKETS) {
			if (call_uuidMap.containsKey(callId)) {
				call_uuidMap.remove(callId);
			}
			helperIMS.printCustomLogs(className, functionName, "debug", null, null, "Removed callid: " + callId);
		}
	}

	/**
	 * compute runs the update atomically for that user's key. With MULTIPLE_REG, the Call-ID entry
	 * is added or replaced and others stay. Without it, the user's map is replaced by one holding
	 * only this Call-ID. For user 1001 holding c1, a REGISTER with c2 gives {c1,c2} or {c2}.
	 */
	public void insertOrUpdateinUserRegisterMap(String userId, String callId, RegisterObject registerObject) {
		String functionName = "insertOrUpdateinUserRegisterMap";
		if (MULTIPLE_REG) {
			userRegisterMap.compute(userId, (uid, callIdMap) -> {
				if (callIdMap == null) {
					callIdMap = new ConcurrentHashMap<>();
				}
				callIdMap.put(callId, registerObject);
				if (helperIMS != null) {
					helperIMS.printCustomLogs(className, functionName, "info", userId, userId, "In multiple registrations added/updated " + userId + " -> " + callId);
				}
				return callIdMap;
			});
		} else {
			userRegisterMap.compute(userId, (uid, oldMap) -> {
				ConcurrentHashMap<String, RegisterObject> newMap = new ConcurrentHashMap<>();
				newMap.put(callId, registerObject);
				if (helperIMS != null) {
					helperIMS.printCustomLogs(className, functionName, "info", userId, userId, "In single registrations added/updated " + userId + " -> " + callId);
				}
				return newMap;
			});
		}
	}

	/**
	 * On a 2xx, the stored record gets the observed port and, with HA_SYNC, is queued for
	 * publishing, including a deregistration. A stored expiry of 0 removes the Call-ID. Returning
	 * null when the inner map is empty removes the user key. A user or Call-ID with no entry is
	 * left as is.
	 */
	private void removeFromUserRegisterMapIfZero(String userId, String callId,int remotePort) {
		String functionName = "removeFromUserRegisterMapIfZero";
		userRegisterMap.computeIfPresent(userId, (uid, callIdMap) -> {
			RegisterObject registerObject = callIdMap.get(callId);
			if (registerObject != null) {
				registerObject.setNetworkPort(String.valueOf(remotePort));
				if (HA_SYNC) {
					try {
						featureIMSExecutor.submit(() -> {
							featureIMSService.publishRegistrationOnRedis(registerObject);

						});
					} catch (Exception e) {
						logger.error("Error while scheduling publishRegistrationOnRedis", e);
					}
				}

				if (registerObject.getExpireHeaderInSeconds() == 0) {
					callIdMap.remove(callId);
					if (helperIMS != null) {
						helperIMS.printCustomLogs(className, functionName, "info", userId, userId, "On 200 OK Removed  " + userId + " -> " + callId);
					}
				}
			}

			return callIdMap.isEmpty() ? null : callIdMap;
		});
	}

	/**
	 * With MULTIPLE_REG only this Call-ID is removed, and the user key goes when nothing is left.
	 * Without it, the user's entry is removed whatever Call-ID is passed.
	 */
	public void removeFromUserRegisterMap(String userId, String callId) {
		String functionName = "removeFromUserRegisterMap";
		if (MULTIPLE_REG) {
			userRegisterMap.computeIfPresent(userId, (uid, callIdMap) -> {
				callIdMap.remove(callId);
				if (helperIMS != null) {
					helperIMS.printCustomLogs(className, functionName, "info", userId, userId, "In multiple registrations removed " + userId + " -> " + callId);
				}
				return callIdMap.isEmpty() ? null : callIdMap;
			});
		} else {
			userRegisterMap.remove(userId);
			if (helperIMS != null) {
				helperIMS.printCustomLogs(className, functionName, "info", userId, userId, "From UserRegisterMap removed " + userId);
			}
		}
	}

	/**
	 * True when any stored record's expire-at time in epoch seconds is later than now. For
	 * example, at 1000 with records expiring at 990 and 1200 it returns true. Expired records stay
	 * in the map; this check just ignores them.
	 */
	public boolean isUserRegistered(String user) {
		String functionName = "isUserRegistered";

		ConcurrentHashMap<String, RegisterObject> callMap = userRegisterMap.get(user);
		if (callMap == null || callMap.isEmpty()) {
			return false;
		}

		long currentEpochSeconds = System.currentTimeMillis() / 1000;

		for (RegisterObject registerObject : callMap.values()) {
			if (registerObject != null && registerObject.getExpireAtInSecondsEpoch() > currentEpochSeconds) {
				return true;
			}
		}

		return false;
	}

	/**
	 * The transport is upper-cased first, so "tcp" gives the TCP port. TLS, TCP and UDP map to
	 * their ports and anything else falls back to UDP. A type other than the two known names
	 * returns LISTEN_UDP_PORT. A null transport throws.
	 */
	private int getPortAccordingToTransport(String transport, String type) {

		String functionName = "getPortAccordingToTransport";

		transport = transport.toUpperCase();

		if (type.equals("listeningPort")) {
			int port = Constants.LISTEN_UDP_PORT;
			switch (transport) {
			case "TLS":
				port = Constants.LISTEN_TLS_PORT;
				break;

			case "TCP":
				port = Constants.LISTEN_TCP_PORT;
				break;

			case "UDP":
				port = Constants.LISTEN_UDP_PORT;
				break;
			default:
				port = Constants.LISTEN_UDP_PORT;
				break;
			}
			return port;
		} else if (type.equals("sipRegistrarPort")) {
			int port = Constants.SIPREGISTRAR_PORT;
			switch (transport) {
			case "TLS":
				port = Constants.SIPREGISTRAR_TLSPORT;
				break;

			case "TCP":
				port = Constants.SIPREGISTRAR_TCPPORT;
				break;

			case "UDP":
				port = Constants.SIPREGISTRAR_PORT;
				break;
			default:
				port = Constants.SIPREGISTRAR_PORT;
				break;
			}
			return port;
		}
		return Constants.LISTEN_UDP_PORT;
	}

	/**
	 * Over UDP the request is returned unchanged. With a Route to an unknown host, a user part and
	 * a registered user, the Route URI is replaced by that user's stored contact with lr. Without
	 * a Route, a Request-URI host outside the known servers and domains is replaced by the
	 * registered To user's contact. Errors are logged and the request is returned as it stands.
	 */
	private Request updateIpPortInRequestURI(Request request, String listeningTransport, String fromUser, String toUser) {
		String functionName = "updateIpPortInRequestURI";

		try {
			if (listeningTransport.equalsIgnoreCase("UDP")) {
				return request;
			}
			RouteHeader routeHeader = (RouteHeader) request.getHeader(RouteHeader.NAME);
			if (routeHeader != null) {
				SipURI routeURI = (SipURI) routeHeader.getAddress().getURI();
				String routeUser = routeURI.getUser();
				helperIMS.printCustomLogs(className, functionName, "debug", fromUser, toUser, "RouteHeader: " + routeURI.toString() + " in Request: \n" + request);
				// A Route to SIPSERVER_IP, PUBLIC_IP_ADDRESS, SIPREGISTRAR_IP,
				// CONFERENCING_SERVER_IP or any host in domainSet is left alone, as is one without
				// a user part.
				if (!routeURI.getHost().equals(SIPSERVER_IP) && !routeURI.getHost().equals(PUBLIC_IP_ADDRESS) && !routeURI.getHost().equals(SIPREGISTRAR_IP) && !routeURI.getHost().equals(CONFERENCING_SERVER_IP) && !helperIMS.domainSet.contains(routeURI.getHost())) {

					if (routeUser != null && !routeUser.isEmpty()) {
						if (userRegisterMap.containsKey(routeUser) && isUserRegistered(routeUser)) {
							int routeUriPort = routeURI.getPort() <= 0 ? 5060 : routeURI.getPort();
							SipURI actualContactURI = getUserContact(routeUser, routeURI.getHost(), routeUriPort);
							routeURI = (actualContactURI != null) ? actualContactURI : routeURI;
							routeURI.setLrParam();
							routeHeader.getAddress().setURI(routeURI);
							// The header object is already edited; removing the first Route and
							// adding it back keeps it on top.
							request.removeFirst(RouteHeader.NAME);
							request.addFirst(routeHeader);
						}
					} else {
						return request;
					}

				} else {
					return request;
				}
			} else {
				SipURI requestUri = (SipURI) request.getRequestURI();
				helperIMS.printCustomLogs(className, functionName, "debug", fromUser, toUser, "RequestURI: " + requestUri.toString() + " in Request: \n" + request);
				if (requestUri.getHost().equals(SIPSERVER_IP) || requestUri.getHost().equals(PUBLIC_IP_ADDRESS) || requestUri.getHost().equals(SIPREGISTRAR_IP) || requestUri.getHost().equals(CONFERENCING_SERVER_IP) || helperIMS.domainSet.contains(requestUri.getHost())) {
					return request;
				}
				if (userRegisterMap.containsKey(toUser) && isUserRegistered(toUser)) {
					int requestUriPort = requestUri.getPort() <= 0 ? 5060 : requestUri.getPort();
					SipURI actualContactURI = getUserContact(toUser, requestUri.getHost(), requestUriPort);
					requestUri = (actualContactURI != null) ? actualContactURI : requestUri;
					request.setRequestURI(requestUri);
				}

			}
		} catch (Exception ex) {
			logger.error("Error in UpdatePortInRequest Method: {} CallId :{}, Error: {}", request.getMethod(), ((CallIdHeader) request.getHeader(CallIdHeader.NAME)).getCallId(), ex.getLocalizedMessage(), ex);
		}
		return request;
	}

	/**
	 * Parses each stored contact as a URI and returns the first one whose host equals receivedIp,
	 * ignoring case; otherwise the first that parsed, or null. receivedPort is only logged.
	 * ConcurrentHashMap iteration order is unspecified, so with several contacts and no host match
	 * the one returned is arbitrary.
	 */
	private SipURI getUserContact(String user, String receivedIp, int receivedPort) {
		String functionName = "getUserContact";

		ConcurrentHashMap<String, RegisterObject> callMap = userRegisterMap.get(user);
		if (callMap == null || callMap.isEmpty()) {
			return null;
		}
		SipURI firstContactURI = null;

		for (RegisterObject registerObject : callMap.values()) {
			if (registerObject != null && registerObject.getContact() != null && registerObject.getContact().length() > 0) {
				try {
					SipURI contactURI = (SipURI) helperIMS.getAddressFactory().createURI(registerObject.getContact());

					if (firstContactURI == null) {
						firstContactURI = contactURI;
					}
					String contactHost = contactURI.getHost();
					if (contactHost.equalsIgnoreCase(receivedIp)) {
						return contactURI;
					}
				} catch (Exception e) {
					logger.error("Error in getUserContact method while finding contact for user:{}, recievedIp:{}, recievedPort:{}. --> {} \n{}", user, receivedIp, receivedPort, e.getLocalizedMessage(), e);

				}
			}
		}
		return firstContactURI;
	}

	/**
	 * Public entry for releasing a dialog in the state machine. It does nothing when the bean is
	 * absent. execute, not submit, is used so a refusal throws here and is counted; errors inside
	 * the task are logged.
	 */
	public void releaseTerminatedDialog(String callId, String localUser, String remoteUser) {
		if (featureIMSStateMachine.isPresent()) {
			try {
				stateMachineExecutor.execute(() -> {
					try {
						featureIMSStateMachine.get().releaseTerminatedDialog(callId, localUser, remoteUser);
					} catch (Exception e) {
						logger.error("Error while releasing Dialogs from StateMachine {}", e);
					}

				});
			} catch (RejectedExecutionException ex) {
				stateMachineRejectedCount.incrementAndGet();
				logger.error("Dropping releaseTerminatedDialog because stateMachineExecutor is saturated");
			}
		}
	}

	/**
	 * All three are shut down before any wait, so none accepts new work. They are then awaited one
	 * after another for up to 30 s each, 90 s at most, and leftover tasks are dropped and logged.
	 * The scheduler's periodic health task stops at shutdown, while already-delayed recovery tasks
	 * still run.
	 */
	public void shutdownExecutor() {
		featureIMSExecutor.shutdown();
		featureIMSScheduler.shutdown();
		stateMachineExecutor.shutdown();
		try {
			if (!featureIMSExecutor.awaitTermination(30, TimeUnit.SECONDS)) {
				List<Runnable> droppedTasks = featureIMSExecutor.shutdownNow();
				logger.warn("FeatureIMSExecutor was abruptly shut down. {} tasks were dropped.", droppedTasks.size());
				droppedTasks.forEach(task -> logger.info("FeatureIMSExecutor Dropped task: {}", task.toString()));
			} else {
				logger.info("FeatureIMSExecutor shutdown complete.");
			}
			if (!featureIMSScheduler.awaitTermination(30, TimeUnit.SECONDS)) {
				List<Runnable> droppedTasks = featureIMSScheduler.shutdownNow();
				logger.warn("FeatureIMSScheduler was abruptly shut down. {} tasks were dropped.", droppedTasks.size());
				droppedTasks.forEach(task -> logger.info("FeatureIMSScheduler Dropped task: {}", task.toString()));
			} else {
				logger.info("FeatureIMSScheduler shutdown complete.");
			}

			if (!stateMachineExecutor.awaitTermination(30, TimeUnit.SECONDS)) {
				List<Runnable> droppedTasks = stateMachineExecutor.shutdownNow();
				logger.warn("StateMachineExecutor was abruptly shut down. {} tasks were dropped.", droppedTasks.size());
				droppedTasks.forEach(task -> logger.info("StateMachineExecutor Dropped task: {}", task.toString()));
			} else {
				logger.info("StateMachineExecutor thread pool shutdown complete.");
			}

		} catch (InterruptedException e) {
			logger.error("Shutdown interrupted: {}", e.getMessage(), e);
			Thread.currentThread().interrupt();
			featureIMSExecutor.shutdownNow();
			featureIMSScheduler.shutdownNow();
			stateMachineExecutor.shutdownNow();
		} catch (Exception e) {
			logger.error("Exception in shutdownExecutor method : {}", e.getMessage(), e);
			featureIMSExecutor.shutdownNow();
			featureIMSScheduler.shutdownNow();
			stateMachineExecutor.shutdownNow();
		}
	}

	// Sends a NOTIFY carrying the pressed key to every subscriber of the user
	public void sendCustomNotify(String user, String keyPressed) {
		// Sends one NOTIFY per stored subscription whose subscribed-to user matches.
		// createAndSendNotify catches its own errors, so one failing subscription does not stop
		// the rest.
		String functionName = "sendCustomNotify";
		try {
			List<SipSubscription> list = sipSubscriptionRepository.findBySubToUser(user);
			for (SipSubscription sipSubscriptionEntity : list) {
				createAndSendNotify(sipSubscriptionEntity, keyPressed);
			}
		} catch (Exception e) {
			logger.error("Error in {} for {}", functionName, e);
		}
	}

	/**
	 * Builds a NOTIFY outside any dialog from a stored subscription. It gets a new UUID Call-ID,
	 * CSeq 1 and a fresh From tag. From and To are the stored To and From with their tags removed,
	 * the Request-URI is the stored contact without fs_path, and the Route comes from the decoded
	 * fs_path. The NOTIFY goes out statelessly through the provider keyed by listen IP and
	 * transport.
	 */
	public void createAndSendNotify(SipSubscription sipSubscriptionEntity, String keyPressed) {
		String functionName = "createAndSendNotify";
		try {
			String branchId = Utils.getInstance().generateBranchId();
			String fromTag = Utils.getInstance().generateTag();
			String toTag = Utils.getInstance().generateTag();

			String contactWithPath = sipSubscriptionEntity.getContact();
			// The stored contact may start with a display name, so it is cut at the first '<'. A
			// contact without '<' makes substring(-1) throw, and no NOTIFY is sent.
			contactWithPath = contactWithPath.substring(contactWithPath.indexOf("<"));
			Address contactWPath = helperIMS.getAddressFactory().createAddress(contactWithPath);
			SipURI contactUri = (SipURI) contactWPath.getURI();
			String fs_path = contactUri.getParameter("fs_path");
			contactUri.removeParameter("fs_path");
			RouteHeader routeHeader = null;
			// Decoding reverses the URLEncoder step used when the contact was stored, giving back
			// the Path address as a Route, so the NOTIFY travels through the node that recorded
			// it.
			if (fs_path != null) {
				String decodedPathURI = URLDecoder.decode(fs_path, StandardCharsets.UTF_8.name());
				Address routeAddress = helperIMS.getAddressFactory().createAddress(decodedPathURI);
				routeHeader = helperIMS.getHeaderFactory().createRouteHeader(routeAddress);
			}

			MaxForwardsHeader maxForwardsHeader = helperIMS.getHeaderFactory().createMaxForwardsHeader(70);

			String fullVia = sipSubscriptionEntity.getFullVia();
			String transport = "UDP";
			transport = getValueFromRegex(fullVia, "SIP/2\\.0/([A-Z]+)");
			transport = transport.toUpperCase();
			int listenPort = getPortAccordingToTransport(transport, "listeningPort");
			List<ViaHeader> listVia = new ArrayList<>();
			ViaHeader viaHeader = helperIMS.getHeaderFactory().createViaHeader(Constants.LISTEN_IP_ADDRESS, listenPort, transport, branchId);
			listVia.add(viaHeader);

			String fullTo = sipSubscriptionEntity.getFullTo();
			int indexOftoTag = fullTo.lastIndexOf(";tag");
			// Everything from the last ";tag" on is cut off, for example "<sip:1001@h>;tag=ab12"
			// becomes "<sip:1001@h>". A To tag would mark the request as in-dialog.
			fullTo = indexOftoTag > 0 ? fullTo.substring(0, indexOftoTag) : fullTo;

			Address toAddress = helperIMS.getAddressFactory().createAddress(fullTo);
			// The roles are swapped: the notifier is the subscribed-to party held in the stored
			// To, and the request goes to the original subscriber.
			FromHeader fromHeader = helperIMS.getHeaderFactory().createFromHeader(toAddress, Utils.getInstance().generateTag());

			String fullFrom = sipSubscriptionEntity.getFullFrom();
			int indexOffromTag = fullFrom.lastIndexOf(";tag");
			fullFrom = indexOffromTag > 0 ? fullFrom.substring(0, indexOffromTag) : fullFrom;
			Address fromAddress = helperIMS.getAddressFactory().createAddress(fullFrom);
			ToHeader toHeader = helperIMS.getHeaderFactory().createToHeader(fromAddress, null);

			CallIdHeader callIdHeader = helperIMS.getHeaderFactory().createCallIdHeader(UUID.randomUUID().toString());
			CSeqHeader cSeqHeader = helperIMS.getHeaderFactory().createCSeqHeader(1L, Request.NOTIFY);

			EventHeader eventHeader = helperIMS.getHeaderFactory().createEventHeader("dialog");

			SubscriptionStateHeader subscriptionStateHeader = helperIMS.getHeaderFactory().createSubscriptionStateHeader("active");

			long expireTime = sipSubscriptionEntity.getExpires();
			long currentTimeinSeconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
			// getExpires is treated as an absolute epoch second. With 1600 stored and now 1000,
			// the state header carries expires=600; a time already past gives 0.
			long diff = expireTime > currentTimeinSeconds ? (expireTime - currentTimeinSeconds) : 0;
			subscriptionStateHeader.setExpires((int) diff);

			Header keyPressedHeader = helperIMS.getHeaderFactory().createHeader("keypressed", keyPressed);

			// The body is empty under an application/dtmf-relay type; the value travels in the
			// keypressed header.
			String content = "";
			byte[] contentBytes = content.getBytes();
			ContentTypeHeader contentTypeHeader = helperIMS.getHeaderFactory().createContentTypeHeader("application", "dtmf-relay");

			Request notifyRequest = helperIMS.getMessageFactory().createRequest(contactUri, Request.NOTIFY, callIdHeader, cSeqHeader, fromHeader, toHeader, listVia, maxForwardsHeader, contentTypeHeader, contentBytes);
			if (routeHeader != null) {
				notifyRequest.addHeader(routeHeader);
			}
			notifyRequest = helperIMS.setUserAgentHeaderRequest(notifyRequest, functionName);
			notifyRequest.addHeader(eventHeader);
			notifyRequest.addHeader(subscriptionStateHeader);
			notifyRequest.addHeader(keyPressedHeader);
			notifyRequest = helperIMS.removeRouteHeaders(notifyRequest, Request.NOTIFY + ":" + callIdHeader.getCallId());
			helperIMS.printRequestLog(className, functionName, "Send", notifyRequest, null, sipSubscriptionEntity.getSipUser(), sipSubscriptionEntity.getSubToUser());
			SipProvider sipProvider = helperIMS.getSipProviders().get(Constants.LISTEN_IP_ADDRESS + ":" + transport);
			// When no provider exists for that IP and transport, nothing is sent and nothing is
			// logged.
			if (sipProvider != null) {
				sipProvider.sendRequest(notifyRequest);
			}
		} catch (Exception e) {
			logger.error("Error while sending custom notify {}", e);
		}
	}

	/**
	 * Returns group 1 of the first match, or null when nothing matches. The pattern is compiled on
	 * every call, and a null input throws.
	 */
	public String getValueFromRegex(String value, String regex) {
		Matcher matcher = Pattern.compile(regex).matcher(value);
		return matcher.find() ? matcher.group(1) : null;
	}

}
