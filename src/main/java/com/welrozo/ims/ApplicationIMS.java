/*
 * Builds the SIP stack and its listening points, runs the startup loading for the configured
 * Constants.IMS_MODE, and then serves as the SipListener of every provider, routing each request
 * and response to that mode's handler. init calls loadValues before creating the stack, stores the
 * stack and factories in helperIMS, opens the providers and replays stored SUBSCRIBE packets
 * through the UDP listening point. The static HelperIMS.controlIsHere flag, shared with
 * activatePersistence, makes a request try to take persistence control whenever the flag is false.
 * Dialog ends and timeouts both lead to releaseTerminatedDialog and the helperIMS stack-dialog
 * cleanup.
 */
package com.welrozo.ims;

import com.welrozo.helper.Constants;
import com.welrozo.interfaces.sip.DialogTerminatedEvent;
import com.welrozo.interfaces.sip.IOExceptionEvent;
import com.welrozo.interfaces.sip.ListeningPoint;
import com.welrozo.interfaces.sip.RequestEvent;
import com.welrozo.interfaces.sip.ResponseEvent;
import com.welrozo.interfaces.sip.SipFactory;
import com.welrozo.interfaces.sip.SipListener;
import com.welrozo.interfaces.sip.SipProvider;
import com.welrozo.interfaces.sip.TimeoutEvent;
import com.welrozo.interfaces.sip.Transaction;
import com.welrozo.interfaces.sip.TransactionTerminatedEvent;
import com.welrozo.interfaces.sip.address.SipURI;
import com.welrozo.interfaces.sip.header.CSeqHeader;
import com.welrozo.interfaces.sip.header.CallIdHeader;
import com.welrozo.interfaces.sip.header.FromHeader;
import com.welrozo.interfaces.sip.header.ToHeader;
import com.welrozo.interfaces.sip.header.UserAgentHeader;
import com.welrozo.interfaces.sip.message.Request;
import com.welrozo.interfaces.sip.message.Response;
import com.welrozo.javax.sip.ListeningPointImpl;
import com.welrozo.javax.sip.ResponseEventExt;
import com.welrozo.javax.sip.message.SIPMessage;
import com.welrozo.javax.sip.stack.MessageProcessor;
import com.welrozo.javax.sip.stack.SIPDialog;
import com.welrozo.javax.sip.stack.UDPMessageChannel;
import com.welrozo.service.BackgroundTaskService;
import com.welrozo.service.FeatureIMSService;
import com.welrozo.service.IMSV2ServerService;
import com.welrozo.service.LoadDatabaseService;
import com.welrozo.service.RegistrationCleanupService;
import com.welrozo.service.SubscribeIMSService;

import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

@Service
@DependsOn(value = { "helperIMS" })
public class ApplicationIMS implements SipListener {
	private static final Logger logger = LogManager.getLogger(ApplicationIMS.class);
	// Label passed to the helperIMS logging methods as the class part of each log line.
	private static String className = "ApplicationIMS";

	@Autowired
	/** This field holds the reference of HelperIMS Instance */
	HelperIMS helperIMS;
	// Spring injects Optional.empty() when no bean of a type exists, so each of these may be
	// empty; which ones are used depends on Constants.IMS_MODE, and the mode branches call get()
	// on the handler beans directly.
	@Autowired
	private Optional<SubscribeIMS> subscribeIMS;
	@Autowired
	private Optional<ImsV2ServerIMS> imsV2ServerIMS;
	@Autowired
	private Optional<FeatureIMS> featureIMS;
	@Autowired
	private Optional<FeatureIMSService> featureIMSService;
	@Autowired
	private Optional<SubscribeIMSService> subscribeIMSService;
	@Autowired
	private Optional<IMSV2ServerService> imsV2ServerService;
	@Autowired
	private Optional<SbcIMS> sbcIMS;
	@Autowired
	private Optional<RegistrationCleanupService> registrationCleanupService;
	@Autowired
	private Optional<BackgroundTaskService> backgroundTaskService;
	@Autowired
	private Optional<LoadDatabaseService> loadDatabaseService;

	/**
	 * This PostConstruct is used to initiate the SipStack
	 */
	@PostConstruct
	public void init() {
		// One try covers every step, so a failure at any point is only logged and every later
		// step, such as provider creation and replay, is skipped while the bean still starts.
		try {
			// loadValues catches its own exceptions, so a failed load does not stop the stack from
			// being created below.
			loadValues();
			SipFactory sipFactory = SipFactory.getInstance();
			sipFactory.setPathName("com.welrozo");
			Properties properties = new Properties();
			properties.setProperty("javax.sip.STACK_NAME", "Coral-IMSV2-Stack");

			properties.setProperty("com.welrozo.javax.sip.DELIVER_UNSOLICITED_NOTIFY", "true");
			properties.setProperty("com.welrozo.javax.sip.MIN_KEEPALIVE_TIME_SECONDS", "10");
			properties.setProperty("com.welrozo.javax.sip.CACHE_CLIENT_CONNECTIONS", "true");
			properties.setProperty("com.welrozo.javax.sip.CACHE_SERVER_CONNECTIONS", "true");
			properties.setProperty("com.welrozo.javax.sip.REENTRANT_LISTENER", "true");
			// TLS settings are added only in the two server modes with LISTEN_ON_TLS on; the same
			// keystore file is also given as the truststore.
			if ((Constants.IMS_MODE.equals("IMSV2-SERVER") || Constants.IMS_MODE.equals("FEATUREIMS-SERVER"))
					&& Constants.LISTEN_ON_TLS) {
				// Keystore and truststore for TLS listening points
				properties.setProperty("javax.net.ssl.keyStore", Constants.CORALKEYSTORE_FILEPATH);
				properties.setProperty("javax.net.ssl.keyStorePassword", Constants.CORALKEYSTORE_PASS);
				properties.setProperty("javax.net.ssl.keyStoreType", "jks");
				properties.setProperty("javax.net.ssl.trustStore", Constants.CORALKEYSTORE_FILEPATH);
				properties.setProperty("com.welrozo.javax.sip.TLS_CLIENT_AUTH_TYPE", "Disabled");
				properties.setProperty("com.welrozo.javax.sip.TLS_CLIENT_PROTOCOLS", "TLSv1.2,TLSv1.3");
			}
			// Placed after the general settings because setProperty replaces an earlier value:
			// with LOW, REENTRANT_LISTENER ends up "false" and the pool has 2 threads.
			if (Constants.SCALABILITY.equalsIgnoreCase("LOW")) {
				properties.setProperty("com.welrozo.javax.sip.THREAD_POOL_SIZE", String.valueOf(2));
				properties.setProperty("com.welrozo.javax.sip.REENTRANT_LISTENER", "false");
			}

			// The stack and factories must be stored before any listening point is made, since
			// initializeListeningPoint reads the stack from helperIMS and the replay uses the
			// message factory.
			helperIMS.setSipStack(sipFactory.createSipStack(properties));
			helperIMS.setAddressFactory(sipFactory.createAddressFactory());
			helperIMS.setHeaderFactory(sipFactory.createHeaderFactory());
			helperIMS.setMessageFactory(sipFactory.createMessageFactory());
			if (Constants.IMS_MODE.equals("IMSV2-SERVER") || Constants.IMS_MODE.equals("FEATUREIMS-SERVER")) {
				//for server modes, all listening points get cached as listening on multiple ports possible simultaneously
				initializeMultipleListeningPoint();		//inside this, addSipProvider() also done
			} else {
				// Other modes open just one UDP point, kept as the default provider but not added
				// to the helperIMS provider map.
				SipProvider sipProvider = initializeListeningPoint(Constants.LISTEN_IP_ADDRESS, Constants.LISTEN_UDP_PORT, "UDP");
				helperIMS.setSipProvider(sipProvider);
			}
			// The SUBSCRIBEs stored before a restart were rebuilt by loadValues, before the stack
			// existed. They now reach the UDP listening point as if received again.
			if (subscribeIMSService.isPresent()) {
				// Must follow provider creation, because the replay looks up the UDP listening
				// point on helperIMS.getSipProvider().
				replayReceivedPackets(SubscribeIMSService.packets);
			}
			if (imsV2ServerService.isPresent()) {
				replayReceivedPackets(IMSV2ServerService.UDPSubscriptionPackets);
			}
		} catch (Exception ex) {
			logger.error("Error while starting SIP Stack {}", ex.getMessage(), ex);
		}
	}

	/**
	 * Each packet is processed by the UDP listening point as a request received from the packet's
	 * address and port. The list is emptied afterwards.
	 */
	private void replayReceivedPackets(List<DatagramPacket> packets) {
		try {
			// In server modes the default provider is set only when LISTEN_ON_UDP is on; without
			// it this line throws, the outer catch logs, and the list is left uncleared.
			MessageProcessor udpProcessor = ((ListeningPointImpl) helperIMS.getSipProvider().getListeningPoint("UDP")).getMessageProcessor();
			for (DatagramPacket packet : packets) {
				try {
					// The bytes up to getLength are decoded with the platform default charset and
					// parsed back into a request; a packet that fails to parse or process is
					// logged and skipped without stopping the rest.
					SIPMessage request = (SIPMessage) helperIMS.getMessageFactory()
							.createRequest(new String(packet.getData(), 0, packet.getLength()));
					((UDPMessageChannel) udpProcessor.createMessageChannel(packet.getAddress(), packet.getPort())).processMessage(request);
				} catch (Exception e) {
					logger.error("Error while replaying a stored packet {}", e.getMessage(), e);
				}
			}
			// The count includes packets that failed, and clear runs after all of them, so failed
			// packets are dropped as well; the list is a static field of the service, so it is
			// emptied for every other user too.
			logger.info("Replayed {} stored SUBSCRIBE packets", packets.size());
			packets.clear();
		} catch (Exception e) {
			logger.error("Error in replayReceivedPackets Method {}", e.getMessage(), e);
		}
	}

	@Override
	public void processDialogTerminated(DialogTerminatedEvent dialogTerminatedEvent) {
		// Tags come from the local and remote sides of the dialog and are passed as from and to
		// tags to deleteSipStackDialog; all four stay null when the event has no dialog.
		String fromUser = null, toUser = null, fromTag = null, toTag = null;
		if (dialogTerminatedEvent.getDialog() != null) {
			fromTag = dialogTerminatedEvent.getDialog().getLocalTag();
			toTag = dialogTerminatedEvent.getDialog().getRemoteTag();
			fromUser = dialogTerminatedEvent.getDialog().getLocalParty() != null
					? ((SipURI) dialogTerminatedEvent.getDialog().getLocalParty().getURI()).getUser()
					: null;
			toUser = dialogTerminatedEvent.getDialog().getRemoteParty() != null
					? ((SipURI) dialogTerminatedEvent.getDialog().getRemoteParty().getURI()).getUser()
					: null;
		}
		// isValidLogUser is called with null for a side whose dialog or party is missing; the line
		// is written when either call accepts its user.
		if (helperIMS.isValidLogUser(fromUser) || helperIMS.isValidLogUser(toUser)) {
			logger.info("Dialog Terminated for : {} ", dialogTerminatedEvent.getDialog().getDialogId());
		}
		// A dialog whose last response status was PROXY_AUTHENTICATION_REQUIRED keeps both its
		// mode-specific state and its stack entry; any other status releases them, mode state
		// first.
		if (((SIPDialog) dialogTerminatedEvent.getDialog()).getLastResponseStatusCode() != Response.PROXY_AUTHENTICATION_REQUIRED) {
			releaseTerminatedDialog(dialogTerminatedEvent.getDialog().getCallId().getCallId(), fromUser, toUser);
			helperIMS.deleteSipStackDialog(dialogTerminatedEvent.getDialog().getCallId().getCallId(), fromTag, toTag);
		}
	}

	@Override
	public void processIOException(IOExceptionEvent ioExceptionEvent) {
		// Only logs; a send failure triggers no dialog or transaction cleanup.
		logger.error("Unable to send packet Terminated for : {} : {} : {} ", ioExceptionEvent.getHost(),
				ioExceptionEvent.getPort(), ioExceptionEvent.getTransport());
	}

	@Override
	public void processRequest(RequestEvent requestEvent) {
		// controlIsHere is static and shared; activatePersistence sets it back to false on a
		// non-master node, so there every request repeats the master-hostname check until this
		// node is master.
		if (!HelperIMS.controlIsHere.get()) {
			HelperIMS.controlIsHere.set(true);
			logger.info("ControlIsHere set to true On first Request in ApplicationIMS");
			activatePersistence();
		}

		// controlCount only grows here, so this command goes out on at most ten requests for the
		// life of the process.
		if (HelperIMS.controlIsHere.get() && HelperIMS.controlCount.get() < 10) {
			HelperIMS.controlCount.incrementAndGet();
			helperIMS.hitFsCommand("bgapi presence in hostname@"+Constants.LISTEN_IP_ADDRESS+" unknown hostname "+Constants.HOSTNAME);
		}

		Request request = requestEvent.getRequest();
		// A request failing the user-agent check gets a 503 and reaches no mode handler.
		if (isValidRequest(request)) {
			// In SUBSCRIBER-SERVER mode only SUBSCRIBE is handled; any other method passes through
			// with no handler and no response from here. A mode not named below falls to
			// featureIMS.
			if (Constants.IMS_MODE.equals("SUBSCRIBER-SERVER")) {
				if (request.getMethod().equals(Request.SUBSCRIBE)) {
					subscribeIMS.get().processRequest(requestEvent);
				}
			} else if (Constants.IMS_MODE.equals("IMSV2-SERVER")) {
				imsV2ServerIMS.get().IMSV2Request(requestEvent);
			} else if (Constants.IMS_MODE.equals("IMSV2-SBC")) {
				sbcIMS.get().handleSbcIMSRequest(requestEvent);
			} else {
				featureIMS.get().featureIMSRequest(requestEvent);
			}
		} else {
			serviceUnavailableResponse(requestEvent);
		}
	}

	@Override
	public void processResponse(ResponseEvent responseEvent) {
		Response response = responseEvent.getResponse();
		// The CSeq method tells which request this response answers; SUBSCRIBER-SERVER acts only
		// on responses to its NOTIFY requests and ignores the rest.
		CSeqHeader cseqHeader = (CSeqHeader) response.getHeader(CSeqHeader.NAME);
		if (Constants.IMS_MODE.equals("SUBSCRIBER-SERVER")) {
			if (cseqHeader.getMethod().equals(Request.NOTIFY)) {
				processNotifyResponse(responseEvent);
			}
		} else if (Constants.IMS_MODE.equals("IMSV2-SERVER")) {
			imsV2ServerIMS.get().IMSV2Response(responseEvent);
		} else if (Constants.IMS_MODE.equals("IMSV2-SBC")) {
			sbcIMS.get().handleSbcIMSResponse(responseEvent);
		} else {
			featureIMS.get().featureIMSResponse(responseEvent);
		}
	}

	// -------------------------------DBASE RELATED--------------------------------

	/**
	 * This Method is used to Update Notify Record on Basis of Notify state
	 * 
	 * @param responseEvent
	 */
	public void processNotifyResponse(ResponseEvent responseEvent) {
		String methodName = "processNotifyResponse";
		// The cast relies on the stack's ResponseEventExt, which carries the sender's address and
		// port used in the log line.
		String remoteIpPort = ((ResponseEventExt) responseEvent).getRemoteIpAddress() + ":"
				+ ((ResponseEventExt) responseEvent).getRemotePort();

		Response response = responseEvent.getResponse();
		int responseStatusCode = response.getStatusCode();
		String fromUser = ((SipURI) ((FromHeader) response.getHeader(FromHeader.NAME)).getAddress().getURI())
				.getUser();
		String toUser = ((SipURI) ((ToHeader) response.getHeader(ToHeader.NAME)).getAddress().getURI()).getUser();
		// The CSeq number, with the From and To users, identifies which stored NOTIFY the outcome
		// is written to.
		long notifyCseqNo = ((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getSeqNumber();
		helperIMS.printResponseLog(className, methodName, "Received", response, remoteIpPort, fromUser, toUser);
		// Example: 200 or 202 gives "delivered", REQUEST_TIMEOUT gives "timeout",
		// CALL_OR_TRANSACTION_DOES_NOT_EXIST gives "re-request", 486 gives "error", and a
		// provisional 180 updates nothing.
		if (responseStatusCode >= 200 && responseStatusCode < 300) {
			subscribeIMS.get().updateNotify("delivered", fromUser, toUser, notifyCseqNo);
		} else if (responseStatusCode >= 300) {
			if (responseStatusCode == Response.REQUEST_TIMEOUT) {
				subscribeIMS.get().updateNotify("timeout", fromUser, toUser, notifyCseqNo);
			} else if (responseStatusCode == Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST) {
				subscribeIMS.get().updateNotify("re-request", fromUser, toUser, notifyCseqNo);
			} else {
				subscribeIMS.get().updateNotify("error", fromUser, toUser, notifyCseqNo);
			}
		}
	}

/**
 * This method is used to manage Timeout 
 * @param timeoutEvent
 */
	@Override
	public void processTimeout(TimeoutEvent timeoutEvent) {
		String methodName = "processTimeout";
		Transaction transaction;
		// The event carries either a server or a client transaction, and the flag picks which
		// getter returns it.
		if (timeoutEvent.isServerTransaction()) {
			transaction = timeoutEvent.getServerTransaction();
		} else {
			transaction = timeoutEvent.getClientTransaction();
		}
		Request tansactionRequest = transaction.getRequest();
		// Each value falls back to null when the transaction has no request, so the log, release
		// and cleanup still run, with null keys.
		FromHeader fromHeader = tansactionRequest == null ? null : (FromHeader) tansactionRequest.getHeader(FromHeader.NAME);
		ToHeader toHeader = tansactionRequest == null ? null : (ToHeader) tansactionRequest.getHeader(ToHeader.NAME);
		String from = fromHeader == null ? null : ((SipURI) fromHeader.getAddress().getURI()).getUser();
		String to = toHeader == null ? null : ((SipURI) toHeader.getAddress().getURI()).getUser();
		String callId = tansactionRequest == null ? null : ((CallIdHeader) tansactionRequest.getHeader(CallIdHeader.NAME)).getCallId();
		helperIMS.printCustomLogs(className, methodName, "error", from, to, "Process TimeOut for CallId:" + callId + " forRequest:\n" + tansactionRequest);
		// Same cleanup as a terminated dialog but with no PROXY_AUTHENTICATION_REQUIRED exception;
		// here the tags come from the request's From and To headers.
		releaseTerminatedDialog(callId, from, to);
		helperIMS.deleteSipStackDialog(callId, fromHeader == null ? null : fromHeader.getTag(), toHeader == null ? null : toHeader.getTag());
	}

/**
 * This method is used to Terminate the Transaction
 * @param transactionTerminatedEvent
 */
	@Override
	public void processTransactionTerminated(TransactionTerminatedEvent transactionTerminatedEvent) {
		String methodName = "processTransactionTerminated";
		// Both branches only write a debug line through printCustomLogs; nothing is released here,
		// as cleanup happens on dialog end or timeout.
		if (transactionTerminatedEvent.isServerTransaction()) {
			Transaction transaction = transactionTerminatedEvent.getServerTransaction();
			Request request = transaction == null ? null : transaction.getRequest();
			String fromUser = request == null ? null  : ((SipURI) ((FromHeader) request.getHeader(FromHeader.NAME)).getAddress().getURI()).getUser();
			String toUser = request == null ? null : ((SipURI) ((ToHeader) request.getHeader(ToHeader.NAME)).getAddress().getURI()).getUser();
			String callId = request == null ? null : ((CallIdHeader) request.getHeader(CallIdHeader.NAME)).getCallId();
			Long cseqNumber = request == null ? null : ((CSeqHeader) request.getHeader(CSeqHeader.NAME)).getSeqNumber();
			helperIMS.printCustomLogs(className, methodName, "debug", fromUser, toUser, "Server Transaction Terminated for CallId:" + callId + " CseqNumber: " + cseqNumber + " Fromuser: " + fromUser + " Touser:" + toUser);
		} else {
			Transaction transaction = transactionTerminatedEvent.getClientTransaction();
			Request request = transaction == null ? null : transaction.getRequest();
			String fromUser = request == null ? null : ((SipURI) ((FromHeader) request.getHeader(FromHeader.NAME)).getAddress().getURI()).getUser();
			String toUser = request == null ? null : ((SipURI) ((ToHeader) request.getHeader(ToHeader.NAME)).getAddress().getURI()).getUser();
			String callId = request == null ? null : ((CallIdHeader) request.getHeader(CallIdHeader.NAME)).getCallId();
			Long cseqNumber = request == null ? null :((CSeqHeader) request.getHeader(CSeqHeader.NAME)).getSeqNumber();
			helperIMS.printCustomLogs(className, methodName, "debug", fromUser, toUser, "Client Transaction Terminated for CallId:" + callId + " CseqNumber: " + cseqNumber + " Fromuser: " + fromUser + " Touser:" + toUser);
		}
	}

/**
 * This method intitializes the multiple listening point and sip providers based on the listening flag as udp or tcp ip or tls
 */
	private void initializeMultipleListeningPoint() {
		try {
			// The UDP provider also becomes the default provider, which the replay in init uses;
			// with UDP off no default provider is set here.
			if (Constants.LISTEN_ON_UDP) {
				SipProvider sipProvider = initializeListeningPoint(Constants.LISTEN_IP_ADDRESS, Constants.LISTEN_UDP_PORT, "UDP");
				helperIMS.addSipProvider(Constants.LISTEN_IP_ADDRESS, Constants.LISTEN_UDP_PORT, "UDP", sipProvider);
				helperIMS.setSipProvider(sipProvider);
			}
			if (Constants.LISTEN_ON_TCP) {
				SipProvider sipProvider = initializeListeningPoint(Constants.LISTEN_IP_ADDRESS, Constants.LISTEN_TCP_PORT, "TCP");
				helperIMS.addSipProvider(Constants.LISTEN_IP_ADDRESS, Constants.LISTEN_TCP_PORT, "TCP", sipProvider);
			}
			if (Constants.LISTEN_ON_TLS) {
				SipProvider sipProvider = initializeListeningPoint(Constants.LISTEN_IP_ADDRESS, Constants.LISTEN_TLS_PORT, "TLS");
				helperIMS.addSipProvider(Constants.LISTEN_IP_ADDRESS, Constants.LISTEN_TLS_PORT, "TLS", sipProvider);
			}
			// Logs the keys of the helperIMS provider map, whose format is set by addSipProvider.
			if (helperIMS.getSipProviders().size() >= 1) {
				String data = helperIMS.getSipProviders().keySet().stream().collect(Collectors.joining(", "));
				logger.info("SipProvider list are : {}", data);
			} else {
				logger.info("SipProvider List is Empty");
			}
		} catch (Exception e) {
			logger.error("Error in initializeMultipleListeningPoint Method {}", e.getMessage(), e);
		}
	}

	/**
	 * This Method is Used to initialized Listening Point and SipProvider
	 * against(IP_ADDRESS and Port)
	 * 
	 * @param ipAddress
	 * @param portNumber
	 * @param protocol
	 * @return the created SipProvider, or null on failure
	 */
	private SipProvider initializeListeningPoint(String ipAddress, int portNumber, String protocol) {
		try {
			// Every provider registers this object as its listener, so events from all transports
			// reach the methods of this class.
			ListeningPoint listeningPoint = helperIMS.getSipStack().createListeningPoint(ipAddress, portNumber, protocol);
			SipProvider sipProvider = helperIMS.getSipStack().createSipProvider(listeningPoint);
			sipProvider.addSipListener(this);
			// Automatic dialog support has the stack create dialogs for dialog-forming requests,
			// which later produces the DialogTerminatedEvent handled above.
			sipProvider.setAutomaticDialogSupportEnabled(true);
			logger.info("SIP listening point {}:{}/{}", ipAddress, portNumber, protocol);
			return sipProvider;
		} catch (Exception e) {
			logger.error("Error in initializeListeningPoint Method {}", e.getMessage(), e);
		}
		return null;
	}

	/**
	 * This Method is Used to validate User Agent is Valid or Invalid.
	 * 
	 * @param request
	 * @return
	 */
	private boolean isValidRequest(Request request) {
		// The check is skipped, accepting the request, when helperIMS.validUserAgentSet is empty
		// or holds exactly two entries.
		if (helperIMS.validUserAgentSet.isEmpty() || helperIMS.validUserAgentSet.size() == 2) {
			return true;
		}
		try {
			// INVITE and other methods differ only when User-Agent is missing: an INVITE without
			// it is rejected, any other method is accepted.
			if (request.getMethod().equalsIgnoreCase(Request.INVITE)) {
				UserAgentHeader userAgent = (UserAgentHeader) request.getHeader(UserAgentHeader.NAME);
				if (userAgent != null) {
					ListIterator<String> userAgentProductList = userAgent.getProduct();
					while (userAgentProductList.hasNext()) {
						// Each product token is lowercased and matched by substring, skipping
						// empty entries: a token "ABC-Client/2.0" becomes "abc-client/2.0" and
						// matches an entry "abc". A header with no matching token falls through to
						// false.
						String productName = userAgentProductList.next().toLowerCase();
						for (String validUserAgent : helperIMS.validUserAgentSet) {
							if (!validUserAgent.isEmpty() && productName.contains(validUserAgent)) {
								return true;
							}
						}
					}
				} else {
					return false;
				}
			} else {
				UserAgentHeader userAgent = (UserAgentHeader) request.getHeader(UserAgentHeader.NAME);
				if (userAgent != null) {
					ListIterator<String> userAgentProductList = userAgent.getProduct();
					while (userAgentProductList.hasNext()) {
						String productName = userAgentProductList.next().toLowerCase();
						for (String validUserAgent : helperIMS.validUserAgentSet) {
							if (!validUserAgent.isEmpty() && productName.contains(validUserAgent)) {
								return true;
							}
						}
					}
				} else {
					return true;
				}
			}

		} catch (Exception e) {
			logger.error("Error in isValidUserAgent Method {}", e.getMessage(), e);
		}
		// Reached when no token matched or the check threw, so an error also rejects the request.
		return false;
	}

/**
 * Send 503 Response
 * @param requestEvent
 */
	private void serviceUnavailableResponse(RequestEvent requestEvent) {
		String methodName = "serviceUnavailableResponse";
		try {
			// The event source is the provider that received the request, used for a stateless
			// reply when no server transaction exists.
			SipProvider sipProvider = (SipProvider) requestEvent.getSource();
			Request request = requestEvent.getRequest();
			UserAgentHeader userAgent = (UserAgentHeader) request.getHeader(UserAgentHeader.NAME);
			// From and To are read before the response is built, so a request lacking either
			// throws here, gets no 503, and ends in the catch log.
			String fromUser = ((SipURI) ((FromHeader) request.getHeader(FromHeader.NAME)).getAddress().getURI()).getUser();
			String toUser = ((SipURI) ((ToHeader) request.getHeader(ToHeader.NAME)).getAddress().getURI()).getUser();
			Response response = helperIMS.getMessageFactory().createResponse(Response.SERVICE_UNAVAILABLE, requestEvent.getRequest());
			// With a server transaction the 503 goes through it and the transaction is then ended;
			// otherwise the provider sends it outside any transaction.
			if (requestEvent.getServerTransaction() != null) {
				requestEvent.getServerTransaction().sendResponse(response);
				requestEvent.getServerTransaction().terminate();
			} else {
				sipProvider.sendResponse(response);
			}
			if (userAgent != null) {
				ListIterator<String> userAgentProductList = userAgent.getProduct();
				while (userAgentProductList.hasNext()) {
					String productName = userAgentProductList.next().toLowerCase();
					// Uses exact membership in blockedUserAgentSet, unlike the substring match in
					// isValidRequest, and writes one line per product token that is not blocked.
					if (!helperIMS.blockedUserAgentSet.contains(productName)) {
						helperIMS.printCustomLogs(className, methodName, "info", fromUser, toUser, "Send 503 response for: " + request.getMethod() + ", FromUser: "
								+ fromUser + ", ToUser: " + toUser + ", UserAgent: " + productName);
					}
				}
			}
		} catch (Exception ex) {
			logger.error("Error in serviceUnavailableResponse Method: {}  , Error: {}", requestEvent.getRequest().getMethod(), ex.getLocalizedMessage(), ex);
		}
	}
	
/**
 * This Method is used to load startup data and start the schedulers for the current IMS mode
 */

	private void loadValues() {
		try {
			// The master hostname is fetched first because the mode branches below compare
			// Constants.HOSTNAME with Constants.MASTER_HOSTNAME.
			helperIMS.fetchAndSetMasterHostname();
			
			// The user-agent data is built here, before any listening point exists, so
			// isValidRequest can use it from the first request.
			helperIMS.buildUserAgentSet();
			helperIMS.loadDomainSet();

			if (loadDatabaseService.isPresent()) {
				loadDatabaseService.get().loadDataFromDatabase();
				// The RLU virtual IP list is read only after the database load, and the SBC
				// receives a new list copied from the set.
				if (sbcIMS.isPresent()) {
					sbcIMS.get().setRluVirtualIPList(new ArrayList<>(helperIMS.getRluVirtualIpSet()));
				}
			}
			if (backgroundTaskService.isPresent()) {
				backgroundTaskService.get().startLivenessScheduler();
			}

			if (Constants.IMS_MODE.equals("FEATUREIMS-SERVER")) {
				if (featureIMSService.isPresent()) {
					featureIMSService.get().setSipServerProfileName();
					// On the master, callbacks come from Redis and the Redis scheduler starts;
					// other nodes fetch their data from the master instead.
					if (Constants.HOSTNAME.equals(Constants.MASTER_HOSTNAME)) {
						featureIMSService.get().loadCallbackFromRedis();
						featureIMSService.get().startRedisScheduler();
					} else {
						featureIMSService.get().fetchAndSaveDataFromMaster();
					}
				}
			} else if (Constants.IMS_MODE.equals("IMSV2-SERVER")) {
				if (imsV2ServerService.isPresent()) {
					// routeVia runs only when imsV2ServerService is present, and the Redis loading
					// and scheduler only on the master; the registration cleanup thread starts on
					// every node.
					imsV2ServerIMS.get().routeVia();
					if (Constants.HOSTNAME.equals(Constants.MASTER_HOSTNAME)) {
						imsV2ServerService.get().loadRegisterMap();
						imsV2ServerService.get().loadSubscribePacketFromRedis();
						imsV2ServerService.get().loadCallbackFromRedis();
						imsV2ServerService.get().startRedisScheduler();
					}
				}
				if (registrationCleanupService.isPresent()) {
					registrationCleanupService.get().startThread();
				}
			} else if (Constants.IMS_MODE.equals("SUBSCRIBER-SERVER")) {
				if (subscribeIMSService.isPresent()) {
					// Stored SUBSCRIBE packets are loaded before the periodic save is scheduled.
					subscribeIMSService.get().loadSubscribePacketFromDatabase();
					subscribeIMSService.get().scheduleSubscriptionSave();
				}
			}
			
		} catch (Exception e) {
			// Exceptions are logged and swallowed, so init carries on with stack creation.
			logger.error("Error in loadValues method {}", e);
		}
	}

	/**
	 * This Method is Used to Release Dialog on the basis Of CallId
	 * @param callId
	 * @param fromUser
	 * @param toUser
	 */
	public void releaseTerminatedDialog(String callId, String fromUser, String toUser) {

		// Without the V2 state machine flag nothing is released, and only IMSV2-SERVER and
		// FEATUREIMS-SERVER have handlers to call; callId may be null when it comes from
		// processTimeout.
		if (!Constants.V2STATE_MACHINE) {
			return;
		}

		if (Constants.IMS_MODE.equals("IMSV2-SERVER")) {
			imsV2ServerIMS.get().releaseTerminatedDialog(callId, fromUser, toUser);
		} else if (Constants.IMS_MODE.equals("FEATUREIMS-SERVER")) {
			featureIMS.get().releaseTerminatedDialog(callId, fromUser, toUser);
		}
	}	
	
	/**
	 * Takes over persistence when this node is the master, otherwise gives control back
	 */
	public void activatePersistence() {
		try {
			// Refetching the master hostname on every call lets a node that became master after
			// startup take control on its next request.
			helperIMS.fetchAndSetMasterHostname();
			if (Constants.HOSTNAME.equals(Constants.MASTER_HOSTNAME)) {
				helperIMS.hitFsCommand("bgapi presence in hostname@"+Constants.LISTEN_IP_ADDRESS+" unknown hostname "+Constants.HOSTNAME);
				if (Constants.IMS_MODE.equals("IMSV2-SERVER")) {
					if(imsV2ServerService.isPresent()) {
						// In IMSV2 mode starting the scheduler is the only step; FEATUREIMS mode
						// also announces the control shift on Redis.
						imsV2ServerService.get().startRedisScheduler();
					}
				} else if (Constants.IMS_MODE.equals("FEATUREIMS-SERVER")) {
					if(featureIMSService.isPresent()) {
						featureIMSService.get().startRedisScheduler();
						featureIMSService.get().publishControlShiftOnRedis();
					}
				}				
			} else {
				logger.info(	"Stopping redis scheduler from application IMS as it is not master. MasterHostname: {} and localHostname: {}", Constants.MASTER_HOSTNAME, Constants.HOSTNAME);
				// Clearing the flag makes processRequest call this method again on the next
				// request.
				HelperIMS.controlIsHere.set(false);
			}
		} catch (Exception e) {
			logger.error("Error in activatePersistence method {}", e);
		}
	}


	// Spring publishes ContextClosedEvent before it destroys beans, so this save runs before
	// stopSchedulers.
	@EventListener(ContextClosedEvent.class)
    public void onContextClosed(ContextClosedEvent event) {
        logger.info("ContextClosedEvent received. Starting graceful shutdown.");
        try {
            if (Constants.IMS_MODE.equals("IMSV2-SERVER")) {
                if (imsV2ServerService.isPresent()) {
                }
            } else if (Constants.IMS_MODE.equals("FEATUREIMS-SERVER")) {
                if (featureIMSService.isPresent()) {
                    // The final save runs while this node still holds control, as only then does
                    // saveCallbackOnRedis save; the control-shift scheduler is stopped after it.
                    featureIMSService.get().saveCallbackOnRedis();
                    featureIMSService.get().stopSchedulerSaveAfterControlShift();
                }
            }
        } catch (Exception e) {
            logger.error("Error during shutdown save", e);
        }
    }

	@PreDestroy
	public void stopSchedulers() {
		try {
			// The liveness scheduler started in loadValues is stopped first, whatever the mode.
			if (backgroundTaskService.isPresent()) {
				backgroundTaskService.get().shutdownScheduler();
			}

			// Each branch stops the savers, threads or executors of the current mode only.
			if (Constants.IMS_MODE.equals("IMSV2-SERVER")) {
				if (imsV2ServerService.isPresent()) {
					imsV2ServerService.get().stopScheduledRegistrationAndSubscriptionSave();
				}
				if (registrationCleanupService.isPresent()) {
					registrationCleanupService.get().stopThread();
				}
			} else if (Constants.IMS_MODE.equals("FEATUREIMS-SERVER")) {
				featureIMS.get().shutdownExecutor();
				if (featureIMSService.isPresent()) {
					featureIMSService.get().stopSchedulerSave();
				}
			} else if (Constants.IMS_MODE.equals("SUBSCRIBER-SERVER")) {
				if (subscribeIMSService.isPresent()) {
					subscribeIMSService.get().stopScheduledSubscriptionSave();
				}
			}
		} catch (Exception e) {
			logger.error("Error in stopSchedulers method {}", e);
		}
	}

}
