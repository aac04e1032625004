/*
 * Answers SIP SUBSCRIBE requests for presence and dialog events and sends the matching NOTIFY
 * messages to each subscriber. Incoming SUBSCRIBEs go to one bounded thread pool, which answers
 * them, records the subscriber in a map keyed by the watched user and, for a fresh subscription,
 * sends a first NOTIFY with that user's current state. State changes and NOTIFY outcomes go to a
 * second bounded pool, which walks a snapshot of the watched user's subscribers and, for most
 * events, decides under each subscriber's lock whether to send now or store the change for later.
 * A scheduler logs pool health every 30 seconds and deletes released dialogs after 10 seconds;
 * full pools answer SUBSCRIBEs with 503 and drop notify work.
 */
package com.welrozo.ims;

import com.welrozo.condition.EnableIMSV2_SERVER;
import com.welrozo.helper.Constants;
import com.welrozo.interfaces.sip.ClientTransaction;
import com.welrozo.interfaces.sip.Dialog;
import com.welrozo.interfaces.sip.RequestEvent;
import com.welrozo.interfaces.sip.ServerTransaction;
import com.welrozo.interfaces.sip.SipProvider;
import com.welrozo.interfaces.sip.address.Address;
import com.welrozo.interfaces.sip.address.SipURI;
import com.welrozo.interfaces.sip.header.CSeqHeader;
import com.welrozo.interfaces.sip.header.CallIdHeader;
import com.welrozo.interfaces.sip.header.ContactHeader;
import com.welrozo.interfaces.sip.header.ContentTypeHeader;
import com.welrozo.interfaces.sip.header.EventHeader;
import com.welrozo.interfaces.sip.header.ExpiresHeader;
import com.welrozo.interfaces.sip.header.FromHeader;
import com.welrozo.interfaces.sip.header.Header;
import com.welrozo.interfaces.sip.header.MaxForwardsHeader;
import com.welrozo.interfaces.sip.header.SubscriptionStateHeader;
import com.welrozo.interfaces.sip.header.ToHeader;
import com.welrozo.interfaces.sip.header.ViaHeader;
import com.welrozo.interfaces.sip.message.Request;
import com.welrozo.interfaces.sip.message.Response;
import com.welrozo.javax.sip.RequestEventExt;
import com.welrozo.javax.sip.Utils;
import com.welrozo.javax.sip.stack.SIPDialog;
import com.welrozo.model.SubscriberUser;
import com.welrozo.model.SubscriberUserModel;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.PreDestroy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * The bean exists only when the EnableIMSV2_SERVER condition matches, so nothing here runs unless
 * that condition holds.
 */
@Service
@Conditional(EnableIMSV2_SERVER.class)
public class ImsV2Subscriptions {

	/**
	 * Passed as the first argument of every printCustomLogs call below, so all custom log lines
	 * name this class.
	 */
	String className = "ImsV2Subscriptions";
	private static final Logger logger = LogManager.getLogger(ImsV2Subscriptions.class);

	/**
	 * Kept as a field, not only inside the executor, so the health logger can read its size
	 * directly.
	 */
	BlockingQueue<Runnable> imsV2SubscriptionsQueue = null;
	ThreadPoolExecutor imsV2SubscriptionsExecutor = null;

	BlockingQueue<Runnable> imsV2notifierQueue = null;
	ThreadPoolExecutor imsV2notifierExecutor = null;

	// Subscribers keyed by the subscribed user
	public ConcurrentHashMap<String, List<SubscriberUser>> subscriptionsMap = new ConcurrentHashMap<>();

	/**
	 * Shared by the health logger and the delayed dialog deletions in releaseSubscriptionsDialog.
	 */
	private ScheduledExecutorService imsv2SubscriptionsScheduler = null;

	@Autowired
	HelperIMS helperIMS;
	
	@Autowired
	ImsV2ServerIMS imsV2ServerIMS;

	/**
	 * Counts SUBSCRIBEs refused because the pool and its queue were full; only the health log
	 * reads it.
	 */
	private final AtomicLong subscriptionsRequestRejectedCount = new AtomicLong(0);
	/**
	 * Counts notify tasks dropped by sendNotify and updateNotify when the notifier pool was full.
	 */
	private final AtomicLong notifierRejectedCount = new AtomicLong(0);

	public ImsV2Subscriptions() {

		imsv2SubscriptionsScheduler = new ScheduledThreadPoolExecutor(Constants.MAX_POOL_SIZE);

		imsV2SubscriptionsQueue = new LinkedBlockingQueue<>(Constants.QUEUE_CAPACITY);
		// With AbortPolicy, execute throws RejectedExecutionException once all MAX_POOL_SIZE
		// threads are busy and QUEUE_CAPACITY tasks are waiting; ImsV2SubscriptionsRequest catches
		// it and answers 503.
		imsV2SubscriptionsExecutor = new ThreadPoolExecutor(Constants.CORE_POOL_SIZE, Constants.MAX_POOL_SIZE,
				Constants.KEEP_ALIVE_TIME, Constants.THREAD_TIME_UNIT, imsV2SubscriptionsQueue,
				Executors.defaultThreadFactory(), new ThreadPoolExecutor.AbortPolicy());
		logger.info("Initialized imsV2SubscriptionsExecutor with core: {}, max: {}, queueCapacity: {}",
				Constants.CORE_POOL_SIZE, Constants.MAX_POOL_SIZE, Constants.QUEUE_CAPACITY);

		imsV2notifierQueue = new LinkedBlockingQueue<>(Constants.QUEUE_CAPACITY);
		// Same sizing and rejection rule as the SUBSCRIBE pool, kept separate so a burst of NOTIFY
		// work cannot fill the queue that SUBSCRIBE handling needs.
		imsV2notifierExecutor = new ThreadPoolExecutor(Constants.CORE_POOL_SIZE, Constants.MAX_POOL_SIZE,
				Constants.KEEP_ALIVE_TIME, Constants.THREAD_TIME_UNIT, imsV2notifierQueue,
				Executors.defaultThreadFactory(), new ThreadPoolExecutor.AbortPolicy());
		logger.info("Initialized imsV2notifierExecutor with core: {}, max: {}, queueCapacity: {}",
				Constants.CORE_POOL_SIZE, Constants.MAX_POOL_SIZE, Constants.QUEUE_CAPACITY);

		// The first health line appears 30 seconds after construction.
		startExecutorHealthLogger();
	}

	// The pools stop with the bean, so their threads do not outlive the application context.
	@PreDestroy
	public void shutdownExecutors() {
		// shutdownNow discards dialog deletions still waiting in the scheduler, while plain
		// shutdown lets tasks already queued in the two worker pools finish and refuses new ones.
		imsv2SubscriptionsScheduler.shutdownNow();
		imsV2SubscriptionsExecutor.shutdown();
		imsV2notifierExecutor.shutdown();
	}

	private void startExecutorHealthLogger() {
		// The body catches every exception because a run of scheduleAtFixedRate that throws stops
		// all later runs.
		imsv2SubscriptionsScheduler.scheduleAtFixedRate(() -> {
			try {
				// The queue size is read twice, through the field and through getQueue(); both are
				// the same queue, so the two numbers differ only by changes made between the
				// reads.
				logger.error(
						"ImsV2Subscriptions Executor Health | PoolSize={} active={} queue={} queuedTasks={} completed={} taskCount={} rejectedReq={} | imsV2notifierPoolSize={} active={} queue={} queuedTasks={} completed={} taskCount={} rejected={} ",
						imsV2SubscriptionsExecutor.getPoolSize(), imsV2SubscriptionsExecutor.getActiveCount(),
						imsV2SubscriptionsQueue.size(), imsV2SubscriptionsExecutor.getQueue().size(),
						imsV2SubscriptionsExecutor.getCompletedTaskCount(), imsV2SubscriptionsExecutor.getTaskCount(),
						subscriptionsRequestRejectedCount.get(),

						imsV2notifierExecutor.getPoolSize(), imsV2notifierExecutor.getActiveCount(),
						imsV2notifierQueue.size(), imsV2notifierExecutor.getQueue().size(),
						imsV2notifierExecutor.getCompletedTaskCount(), imsV2notifierExecutor.getTaskCount(),
						notifierRejectedCount.get()

				);
			} catch (Exception e) {
				logger.error("Error while logging ImsV2Subscriptions executor health {}", e.getMessage(), e);
			}
		}, 30, 30, TimeUnit.SECONDS);
	}

	/**
	 * Returns at once; handleV2Subscription runs on a pool thread. A full pool leads to a 503 for
	 * the caller, while any other failure to submit is only logged and the request gets no answer.
	 */
	protected void ImsV2SubscriptionsRequest(final RequestEvent requestEvent) {
		try {
			imsV2SubscriptionsExecutor.execute(() -> {
				handleV2Subscription(requestEvent);
			});
		} catch (RejectedExecutionException ex) {
			subscriptionsRequestRejectedCount.incrementAndGet();
			rejectOverloadedRequest(requestEvent, "imsV2SubscriptionsExecutor is saturated");
		} catch (Exception e) {
			logger.error("Error while handling ImsV2Subscriptions request {}", e.getMessage(), e);
		}
	}

	/**
	 * Reports a state change of subscriptionUser with event type "request", no named subscriber
	 * and sequence 0, so checkSubscription considers every subscriber of that user. Values such as
	 * "keypressed", "registered" and "Unregistered" in activeCallID select special handling there.
	 */
	protected void sendNotify(final String subscriptionUser, final String activeCallID, final String callState) {
		try {
			imsV2notifierExecutor.execute(() -> {
				checkSubscription("request", subscriptionUser, "", activeCallID, callState, 0);
			});
		} catch (RejectedExecutionException ex) {
			notifierRejectedCount.incrementAndGet();
			logger.error("Dropping SIP response because imsV2notifierExecutor is saturated");
		} catch (Exception e) {
			logger.error("Error while handling sendNotify method {}", e.getMessage(), e);
		}
	}

	/**
	 * Routes an event for one watched user through checkSubscription;
	 * updateStatusAndSendNotification acts on "request" and "re-request" as state events and on
	 * "delivered", "timeout" and "error" as results for the NOTIFY whose CSeq is responseSequence.
	 */
	protected void updateNotify(final String eventType, final String subscribedUser, final String subscribedByUser,
			final long responseSequence, final String callId) {
		final String functionName = "updateNotify";
		try {
			imsV2notifierExecutor.execute(() -> {
				// Only state events are logged here; NOTIFY results add no line at this point.
				if (eventType.equals("request") || eventType.equals("re-request")) {
					helperIMS.printCustomLogs(className, functionName, "info", subscribedByUser, subscribedUser,
							"Received Params SubscribedBy: " + subscribedByUser + " SubscribedUser: " + subscribedUser
									+ " callId: " + callId + " eventType: " + eventType + " responseSequence: "
									+ responseSequence);
				}
				checkSubscription(eventType, subscribedUser, subscribedByUser, "", "", responseSequence);
			});
		} catch (RejectedExecutionException ex) {
			notifierRejectedCount.incrementAndGet();
			logger.error("Dropping SIP response because imsV2notifierExecutor is saturated");
		} catch (Exception e) {
			logger.error("Error while handling {} method {}", functionName, e.getMessage(), e);
		}
	}

	/**
	 * Answers a request the pool could not take with 503 Service Unavailable. ACK is dropped
	 * instead, as SIP never answers an ACK; without a server transaction the 503 goes out through
	 * the provider that raised the event.
	 */
	private void rejectOverloadedRequest(final RequestEvent requestEvent, final String reason) {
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
				// The transaction is terminated right after the 503, since no further work on this
				// request will happen.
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
	 * Answers a SUBSCRIBE, stores or refreshes the subscriber's record and, for a fresh
	 * subscription, sends the first NOTIFY. A missing From, To, Call-ID or Via header, or a
	 * non-SIP URI, throws before any response is sent and ends only in the log at the bottom.
	 */
	public void handleV2Subscription(RequestEvent requestEvent) {
		String functionName = "handleV2Subscription";
		try {
			SipProvider sipProvider = (SipProvider) requestEvent.getSource();

			Request request = requestEvent.getRequest();

			Response response = null;

			EventHeader eventHeader = (EventHeader) request.getHeader(EventHeader.NAME);

			FromHeader fromHeader = (FromHeader) request.getHeader(FromHeader.NAME);
			String fromUser = ((SipURI) fromHeader.getAddress().getURI()).getUser();

			ToHeader toHeader = (ToHeader) request.getHeader(ToHeader.NAME);
			String toUser = ((SipURI) toHeader.getAddress().getURI()).getUser();

			String callId = ((CallIdHeader) request.getHeader(CallIdHeader.NAME)).getCallId();

			// The top Via transport picks the server's listening port for the Contact of the
			// answer and is stored for later NOTIFYs.
			String viaHeaderTransport = ((ViaHeader) request.getHeader(ViaHeader.NAME)).getTransport();

			ExpiresHeader expiresHeader = (ExpiresHeader) request.getHeader(ExpiresHeader.NAME);

			ServerTransaction serverTransaction = requestEvent.getServerTransaction();

			// Assumes the stack delivers RequestEventExt; the remote address and port identify the
			// proxy the SUBSCRIBE came from, stored as subscriptionHost.
			String proxyIP = ((RequestEventExt) requestEvent).getRemoteIpAddress();
			int proxyPort = ((RequestEventExt) requestEvent).getRemotePort();
			// Runs before the Contact header is read below, so the contact stored for the
			// subscriber is the value as it stands after this call.
			helperIMS.handleContactForNAT(request, null, proxyIP, proxyPort, "request", true);
			String subscriptionHost = proxyIP + ":" + proxyPort;

			ContactHeader contactHeader = (ContactHeader) request.getHeader(ContactHeader.NAME);

			// The stack may deliver the request without a server transaction; one is created so
			// the response and the dialog come from it.
			if (serverTransaction == null) {
				serverTransaction = sipProvider.getNewServerTransaction(request);
			}

			// Without an Expires header the Contact expires parameter is used, and -1, the value
			// for an absent parameter, falls back to 0. Example: Contact with expires=3600 gives
			// Expires 3600; neither present gives 0, which makes this request an unsubscribe
			// further down.
			if (expiresHeader == null) {
				if (contactHeader.getExpires() != -1) {
					expiresHeader = helperIMS.getHeaderFactory().createExpiresHeader(contactHeader.getExpires());
				} else {
					expiresHeader = helperIMS.getHeaderFactory().createExpiresHeader(0);
				}
				// Written back into the request so the response built from it and later reads
				// agree on the same value.
				request.setExpires(expiresHeader);
			}

			boolean initial = false;

			// The dialog of the server transaction, whose local CSeq numbers the NOTIFYs sent
			// later in sendNotification.
			SIPDialog dialog = (SIPDialog) serverTransaction.getDialog();

			// No dialog on the event means a fresh SUBSCRIBE, answered 202 Accepted and flagged
			// for a first NOTIFY; an existing dialog means a refresh (Expires above 0) or an
			// unsubscribe, answered 200 OK.
			if (requestEvent.getDialog() == null) {
				helperIMS.printCustomLogs(className, functionName, "info", fromUser, toUser,
						"Received Fresh Subscribe Request from: " + subscriptionHost + " FromUser: " + fromUser
								+ " ToUser: " + toUser + " callId: " + callId);
				initial = true;
				// A random hex tag, applied only when the request's To header has none, so the 202
				// created from the request carries it.
				String toTag = Integer.toHexString((int) (Math.random() * Integer.MAX_VALUE));
				if (toHeader.getTag() != null) {
					helperIMS.printCustomLogs(className, functionName, "info", fromUser, toUser, "FromUser: "
							+ fromUser + " ToUser: " + toUser + " callId: " + callId + ". " + "To-Tag is present but no dialog is present.");
				} else {
					toHeader.setTag(toTag);
				}
				response = helperIMS.getMessageFactory().createResponse(Response.ACCEPTED, request);
			} else {
				if (expiresHeader.getExpires() > 0) {
					helperIMS.printCustomLogs(className, functionName, "info", fromUser, toUser,
							"Received Re-Subscribe Request from: " + subscriptionHost + " FromUser: " + fromUser
									+ " ToUser: " + toUser + " callId: " + callId);
				} else {
					helperIMS.printCustomLogs(className, functionName, "info", fromUser, toUser,
							"Received UnSubscribe Request from: " + subscriptionHost + " FromUser: " + fromUser
									+ " ToUser: " + toUser + " callId: " + callId);
				}
				response = helperIMS.getMessageFactory().createResponse(Response.OK, request);
			}

			// Echoes the granted expiry, the same value stored in the record below.
			response.addHeader(expiresHeader);
			// The answer names this server as the contact, as the NOTIFYs do, so the subscriber's
			// refreshes and unsubscribe in the dialog come back here.
			SipURI serverContactUri = helperIMS.getAddressFactory().createSipURI(toUser,
					((SipURI) toHeader.getAddress().getURI()).getHost());
			serverContactUri.setPort(helperIMS.getPortAccordingToTransport(viaHeaderTransport, "listeningPort"));
			serverContactUri.setTransportParam(viaHeaderTransport);
			response.setHeader(helperIMS.getHeaderFactory()
					.createContactHeader(helperIMS.getAddressFactory().createAddress(serverContactUri)));
			// The answer has no body, so Content-Length is 0.
			response.addHeader(helperIMS.getHeaderFactory().createContentLengthHeader(0));

			serverTransaction.sendResponse(response);

			helperIMS.printCustomLogs(className, functionName, "info", fromUser, toUser,
					"FromUser: " + fromUser + " ToUser: " + toUser + " callId: " + callId + ". "
							+ "Sending " + response.getStatusCode() + " Subscribe Response \n" + response);

			// Read after the response was sent, so it is the dialog's local CSeq from which
			// NOTIFYs in this dialog continue.
			long currentSequence = dialog.getLocalSeqNumber();

			// Returns the existing record for this subscriber of toUser, or a new one already
			// added to the list.
			SubscriberUser existingSubscriberUser = getSubscriberUserFromMap(toUser, fromUser, callId);

			// Waits at most 2 seconds for the record's lock; if that fails the record is left as
			// it was, but the first NOTIFY and the unsubscribe handling below still run.
			if (existingSubscriberUser.getLock().tryLock(2, TimeUnit.SECONDS)) {
				try {
					// A null Call-ID marks a record just created by getSubscriberUserFromMap, so
					// the dialog's CSeq is taken as is.
					if (existingSubscriberUser.getCallId() == null) {
						existingSubscriberUser.setNotifyCSeq(currentSequence);
						logger.info("Fresh dialog cseq no {}", currentSequence);
					} else {
						// A different Call-ID means the subscriber opened a new dialog: the stored
						// CSeq is reset so the new dialog's number wins the check below, and the
						// old dialog is scheduled for deletion.
						if (!existingSubscriberUser.getCallId().equals(callId)) {
							existingSubscriberUser.setNotifyCSeq(0L);
							releaseSubscriptionsDialog(existingSubscriberUser.getSubscribeDialog());

						}

						// Keeps the higher of the two numbers. Example: stored 3, dialog 5 stores
						// 5; stored 5, dialog 3 moves the dialog up to 5, so the next NOTIFY in
						// this dialog does not reuse a lower CSeq.
						if (existingSubscriberUser.getNotifyCSeq() <= currentSequence) {
							logger.info("existing notify cseq is less  or equal so updating to new one {} < {}",
									existingSubscriberUser.getNotifyCSeq(), currentSequence);
							existingSubscriberUser.setNotifyCSeq(currentSequence);
						} else {
							logger.info(
									"existing notify cseq is greater so keeping existing one existing one {} > new one {}",
									existingSubscriberUser.getNotifyCSeq(), currentSequence);
							dialog.setLocalSequenceNumber(existingSubscriberUser.getNotifyCSeq());
						}
					}

					// Expiry is kept in epoch seconds and, below, in milliseconds. Example: now
					// 1000 and Expires 3600 give expires 4600 and expirationTime 4600000.
					existingSubscriberUser.setEpoch(Instant.now().getEpochSecond());
					existingSubscriberUser.setExpires(existingSubscriberUser.getEpoch() + expiresHeader.getExpires());
					existingSubscriberUser.setSubscriber(fromUser);
					existingSubscriberUser.setSubscribedTo(toUser);
					existingSubscriberUser.setCallId(callId);
					existingSubscriberUser.setSubscriptionHost(subscriptionHost);
					existingSubscriberUser.setSubscribeDialog(dialog);
					// This URI becomes the Request-URI of every NOTIFY to this subscriber, in
					// sendNotification and in createAndSendNotify.
					existingSubscriberUser.setContact(contactHeader.getAddress().getURI().toString());
					existingSubscriberUser.setActive(true);
					existingSubscriberUser.setTransport(viaHeaderTransport);
					existingSubscriberUser.setHostAddress(((RequestEventExt) requestEvent).getRemoteIpAddress());
					existingSubscriberUser.setHostPort(((RequestEventExt) requestEvent).getRemotePort());
					existingSubscriberUser.setRequest(request.toString());
					existingSubscriberUser
							.setExpirationTime((existingSubscriberUser.getEpoch() + expiresHeader.getExpires()) * 1000L);
					existingSubscriberUser.setExpirationDateTime(
							helperIMS.getISTfromEpoch(existingSubscriberUser.getExpires(), TimeUnit.SECONDS));
				} catch (Exception e) {
					logger.error(
							"Attempting lock in {} Error while handling subscription from : {} : for User {} . \n{}",
							functionName, toUser, fromUser, e.getMessage());
				} finally {
					// The unlock sits inside the tryLock branch, so it runs only when the lock was
					// obtained.
					existingSubscriberUser.getLock().unlock();
				}
			}

			// The first NOTIFY is sent without holding the record's lock and with the stored CSeq
			// as its sequence.
			if (initial) {
				if (eventHeader.getEventType().equalsIgnoreCase("presence")) {
					String toUserCurrentState = imsV2ServerIMS.getUserCurrentStatus(toUser, "presence");
					updateStatusAndSendNotification(existingSubscriberUser, "freshRequest", toUser, fromUser, " ",
							toUserCurrentState, existingSubscriberUser.getNotifyCSeq());
				} 
				else {
					// The dialog status is expected as two colon-separated parts: part 0 is passed
					// as callState and part 1 as activeCallID; a status without a colon makes the
					// index 1 read throw, which the catch below logs.
					String toUserCurrentState = imsV2ServerIMS.getUserCurrentStatus(toUser, "dialog");
					String[] toUserCurrentStateArray = toUserCurrentState.split(":");
					logger.info("toUsercurrent state - {} -- > {}", toUserCurrentStateArray[0],
							toUserCurrentStateArray[1]);
					updateStatusAndSendNotification(existingSubscriberUser, "freshRequest", toUser, fromUser,
							toUserCurrentStateArray[1], toUserCurrentStateArray[0],
							existingSubscriberUser.getNotifyCSeq());
				}
			}

			// An Expires of 0 or less removes the record and schedules the dialog for deletion
			// after the response and any first NOTIFY have gone out.
			if (expiresHeader.getExpires() <= 0) {
				removeV2Subscription(toUser, fromUser, callId);
				releaseSubscriptionsDialog(dialog);
			}
		} catch (Exception e) {
			logger.error("In handleV2Subscription Error while handling subscription {}", e.getMessage(), e);
		}
	}

	/**
	 * Gets or creates the record for one subscriber of one watched user. Matching is by subscriber
	 * name only; callId is used only in the log, so a subscriber has at most one record per
	 * watched user whatever its dialog.
	 */
	public SubscriberUser getSubscriberUserFromMap(String subscribedUser, String subscribedBy, String callId) {
		String functionName = "getSubscriberUserFromMap";
		List<SubscriberUser> subscriberList = subscriptionsMap.computeIfAbsent(subscribedUser, k -> new ArrayList<>());
		// Default result, added to the list only when no entry matches.
		SubscriberUser foundSubscriberUser = new SubscriberUser();
		boolean found = false;
		// The list is changed only under its own lock, as removeV2Subscription does; a list that
		// removeV2Subscription emptied and took out of the map meanwhile is not used.
		synchronized (subscriberList) {
			// If removeV2Subscription took this list out of the map between computeIfAbsent and
			// this lock, the lookup starts again with the list now in the map.
			if (subscriptionsMap.get(subscribedUser) != subscriberList) {
				return getSubscriberUserFromMap(subscribedUser, subscribedBy, callId);
			}
			for (SubscriberUser subscriber : subscriberList) {
				if (subscriber.getSubscriber().equals(subscribedBy)) {
					helperIMS.printCustomLogs(className, functionName, "info", subscribedBy, subscribedUser,
							"Found SubscribedUser: " + subscribedUser
									+ " entry in subscriptionsMap. Fetching the SubscriberUser for params SubscribedBy: "
									+ subscribedBy + " SubscribedUser: " + subscribedUser + " callId: " + callId);
					found = true;
					foundSubscriberUser = subscriber;
					break;
				}
			}
			if (!found) {
				// Named at once, as the other threads that walk the list compare the subscriber.
				foundSubscriberUser.setSubscriber(subscribedBy);
				subscriberList.add(foundSubscriberUser);
			}
		}
		return foundSubscriberUser;
	}

	/**
	 * Removes the first record whose subscriber and Call-ID both match; a removal carrying an
	 * older Call-ID leaves a record that has since moved to a newer dialog untouched. The dialog
	 * is scheduled for deletion before the record's lock is tried.
	 */
	public void removeV2Subscription(String subscribedUser, String subscribedBy, String callId) {
		String functionName = "removeV2Subscription";

		List<SubscriberUser> users = subscriptionsMap.get(subscribedUser);
		if (users == null) {
			helperIMS.printCustomLogs(className, functionName, "info", subscribedBy, subscribedUser,
					"Not found SubscribedUser: " + subscribedUser
							+ " entry in subscriptionsMap. Dropping the remove Operation for params SubscribedBy: "
							+ subscribedBy + " SubscribedUser: " + subscribedUser + " callId: " + callId);
			return;
		}

		synchronized (users) {
			Iterator<SubscriberUser> iterator = users.iterator();
			while (iterator.hasNext()) {
				SubscriberUser subscriber = iterator.next();
				if (subscriber.getSubscriber().equals(subscribedBy) && subscriber.getCallId() != null
						&& subscriber.getCallId().equals(callId)) {
					releaseSubscriptionsDialog(subscriber.getSubscribeDialog());

					boolean locked = false;
					try {
						// Waits up to 2 seconds for the record's lock; the record is removed
						// whether the lock is obtained, not obtained, or the wait is interrupted.
						locked = subscriber.getLock().tryLock(2, TimeUnit.SECONDS);
						if (locked) {
							iterator.remove();
							helperIMS.printCustomLogs(className, functionName, "info", subscribedBy, subscribedUser,
										"Removed SubscribedBy User: " + subscribedBy + " mapping for key: "
												+ subscribedUser + " from subscriptionsMap for callId: " + callId);
						} else {
							helperIMS.printCustomLogs(className, functionName, "warn", subscribedBy, subscribedUser,
									"Cannot acquire Lock " + "Forcefully Removing SubscribedBy User: " + subscribedBy
											+ " mapping for key: " + subscribedUser
											+ " from subscriptionsMap for callId: " + callId);
							iterator.remove();
						}
					} catch (InterruptedException e) {
						logger.error("Interrupted while trying to lock for removal: {} for User: {}", subscribedBy,
								subscribedUser);
						// Restores the interrupt flag that the interrupted tryLock cleared.
						Thread.currentThread().interrupt();
						iterator.remove();
					} finally {
						if (locked) {
							subscriber.getLock().unlock();
						}
					}
					break;
				}
			}
			// Only this list is taken out of the map, not a newer one made for the user meanwhile.
			if (users.isEmpty()) {
				// The two-argument remove deletes the key only while it still maps to this list.
				subscriptionsMap.remove(subscribedUser, users);
			}
		}
	}

	/**
	 * Returns null when the user has no list, otherwise a new list holding the same record
	 * objects, so the records themselves stay shared with the map.
	 */
	public List<SubscriberUser> getUserSubscription(String subscribedUser) {
		List<SubscriberUser> users = null;
		try {
			users = subscriptionsMap.get(subscribedUser);
			// A copy taken under the list's lock, so a notify pass is not broken by a change.
			if (users != null) {
				synchronized (users) {
					users = new ArrayList<>(users);
				}
			}
		} catch (Exception e) {
			logger.error("Exception in getUserSubscription {} error:{}", subscribedUser, e.getLocalizedMessage(), e);
		}
		return users;
	}

	/**
	 * Turns a snapshot of the records into models for display; each atomic field is read
	 * separately, so one model can mix values from moments just apart. An unknown user yields an
	 * empty list.
	 */
	public List<SubscriberUserModel> getUserSubscriptionList(String subscribeUser) {
		List<SubscriberUserModel> users = new ArrayList<SubscriberUserModel>();
		try {
			getUserSubscription(subscribeUser)
					.forEach(row -> users.add(new SubscriberUserModel(row.getSubscriber(), row.getEpoch(),
							row.getExpires(), row.getSubscriptionHost(), row.getContact(), row.isActive(),
							row.getSubscribedTo(), row.getInWIP().get(), row.getCurrentSequence().get(),
							row.getLastEvent().get(), row.getCurrentcallId().get(), row.getCallState().get(),
							row.getNextCallId().get(), row.getNextCallState().get())));
		} catch (Exception e) {
			logger.error("Exception in getUserSubscription {} error:{}", subscribeUser, e.getLocalizedMessage(), e);
		}
		return users;
	}

	/**
	 * Filters the watched user's subscribers and sends or schedules a NOTIFY for each one left.
	 * Inactive, expired and unregistered subscribers, a subscriber's own keypress, and
	 * registration changes for dialog subscribers are skipped; everyone else is handled in list
	 * order.
	 */
	private void checkSubscription(String eventType, String subscribedUser, String receivedSubscribByUser,
			String activeCallID, String callState, long packetSequence) {
		String functionName = "checkSubscription";
		List<SubscriberUser> subscription = null;
		try {
			subscription = getUserSubscription(subscribedUser);
			if (subscription != null && !subscription.isEmpty()) {
				for (SubscriberUser subscribedBy : subscription) {
					if (!subscribedBy.isActive()) {
						helperIMS.printCustomLogs(className, functionName, "info", receivedSubscribByUser,
								subscribedUser,
								"InActive subscription found. Dropping the Notify ->  Subsciber(SubscribeBy): "
										+ subscribedBy.getSubscriber() + " SubscribedUser: " + subscribedUser
										+ " callId: " + activeCallID);
						continue;
					}

					// A subscription expires at its stored second. Example: expires 4600 and now
					// 4600 is already skipped.
					if (Instant.now().getEpochSecond() >= subscribedBy.getExpires()) {
						helperIMS.printCustomLogs(className, functionName, "info", receivedSubscribByUser,
								subscribedUser,
								"Expiry subscription found. Dropping the Notify ->  Subsciber(SubscribeBy): "
										+ subscribedBy.getSubscriber() + " SubscribedUser: " + subscribedUser
										+ " callId: " + activeCallID);
						continue;
					}

					// Subscribers that are not currently registered get no NOTIFY, although their
					// record stays in the map.
					if (!imsV2ServerIMS.isUserRegistered(subscribedBy.getSubscriber())) {
						helperIMS.printCustomLogs(className, functionName, "info", receivedSubscribByUser,
								subscribedUser,
								"Unregistered subscriber found.Dropping the Notify ->  Subsciber(SubscribeBy): "
										+ subscribedBy.getSubscriber() + " SubscribedUser: " + subscribedUser
										+ " callId: " + activeCallID);
						continue;
					}

					if ("keypressed".equals(activeCallID) && subscribedBy.getSubscriber().equals(subscribedUser)) {
						helperIMS.printCustomLogs(className, functionName, "info", receivedSubscribByUser,
								subscribedUser,
								"Self subscriber found for ENM Key Pressed. Dropping the Notify ->  Subsciber(SubscribeBy): "
										+ subscribedBy.getSubscriber() + " SubscribedUser: " + subscribedUser
										+ " callId: " + activeCallID + " KeyPressed: " + callState);
						continue;
					}

					// Registration state changes are not notified to dialog-event subscribers
					if (("registered".equals(activeCallID) || "Unregistered".equals(activeCallID)) && ((SIPDialog) subscribedBy.getSubscribeDialog()).getEventHeader().getEventType().equals("dialog")) {
						continue;
					}

					if (eventType.equals("request") || eventType.equals("re-request")) {
						helperIMS.printCustomLogs(className, functionName, "info", receivedSubscribByUser,
								subscribedUser, "Active Subsciber(SubscribeBy): " + subscribedBy.getSubscriber()
										+ " found in SubscriptionMap for key SubscribedUser: " + subscribedUser
										+ " callId: " + activeCallID);
					}

					// Keypresses go out as a separate out-of-dialog NOTIFY without taking the
					// record's lock or touching its in-progress state.
					if ("keypressed".equals(activeCallID)) {
						helperIMS.printCustomLogs(className, functionName, "info", receivedSubscribByUser,
								subscribedUser,
								"Key Pressed Notify for Subsciber(SubscribeBy): " + subscribedBy.getSubscriber()
										+ " found in SubscriptionMap for key SubscribedUser: " + subscribedUser
										+ " KeyPressed: " + callState);
						createAndSendNotify(subscribedBy, callState);
						continue;
					}

					// A record whose lock is not obtained within 2 seconds gets nothing for this
					// event.
					if (subscribedBy.getLock().tryLock(2, TimeUnit.SECONDS)) {
						try {
							updateStatusAndSendNotification(subscribedBy, eventType, subscribedUser,
									receivedSubscribByUser, activeCallID, callState, packetSequence);
						} catch (Exception e) {
							logger.error(
									"In checkSubscription While processing notification for subscriptionUser: {} to SubscribeUser: {}",
									subscribedUser, subscribedBy.getSubscriber());
						} finally {
							subscribedBy.getLock().unlock();
						}
					}
				}
			} else if (eventType.equals("request") || eventType.equals("re-request")) {
				helperIMS.printCustomLogs(className, functionName, "info", receivedSubscribByUser, subscribedUser,
						"No subscriptions found for params SubscribedUser: " + subscribedUser + " callId: "
								+ activeCallID);
			}
		} catch (Exception e) {
			logger.error("Exception in checkSubscription {} error:{}", subscribedUser, e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Decides per event whether to send, resend or hold a NOTIFY, using the record's in-progress
	 * flag and its one-slot store of the next call id and state. The flag is set while a NOTIFY is
	 * being built and sent; a change arriving then is stored, overwriting any earlier stored
	 * change. Results named "delivered", "timeout" or "error" are acted on only when they come
	 * from this same subscriber.
	 */
	public void updateStatusAndSendNotification(SubscriberUser subscribedBy, String eventType, String subscribedUser,
			String receivedSubscribeByUser, String activeCallID, String callState, long packetSequence) {
		String functionName = "updateStatusAndSendNotification";

		if (eventType.equals("request") || eventType.equals("re-request")) {
			helperIMS.printCustomLogs(className, functionName, "info", subscribedBy.getSubscriber(), subscribedUser,
					"Received params SubscribedByUser: " + subscribedBy.getSubscriber() + " ,subscribedUser: "
							+ subscribedUser + " ,eventType: " + eventType + " ,activeCallId: " + activeCallID
							+ " ,receivedSubscribeByUser: " + receivedSubscribeByUser + " ,callState: " + callState
							+ " ,packetSequence: " + packetSequence);
		}

		// Example: while the flag is set, changes B and then C arrive; the slot ends up holding
		// only C, which is sent when a later result releases it.
		if (eventType.equals("request") || eventType.equals("freshRequest")) {
			if (!subscribedBy.getInWIP().get()) {
				subscribedBy.getLastEvent().getAndSet(eventType);
				subscribedBy.getInWIP().set(true);
				sendNotification(subscribedUser, subscribedBy, activeCallID, callState, eventType);
			} else {
				helperIMS.printCustomLogs(className, functionName, "info", subscribedBy.getSubscriber(), subscribedUser,
						"Subscription is in WIP for params SubscribedByUser: " + subscribedBy.getSubscriber()
								+ " ,subscribedUser: " + subscribedUser + " ,eventType: " + eventType
								+ " ,activeCallId: " + activeCallID + " ,receivedSubscribeByUser: "
								+ receivedSubscribeByUser + " ,callState: " + callState + " ,packetSequence: "
								+ packetSequence + ". Storing the Next CallID and CallState");
				subscribedBy.getNextCallId().set(activeCallID);
				subscribedBy.getNextCallState().set(callState);
			}

		} else if (eventType.equals("re-request") && subscribedBy.getSubscriber().equals(receivedSubscribeByUser)) {
			sendNotification(subscribedUser, subscribedBy, subscribedBy.getCurrentcallId().get(),
					subscribedBy.getCallState().get(), eventType);
		} else if ((eventType.equals("delivered") || eventType.equals("timeout") || eventType.equals("error"))
				&& subscribedBy.getSubscriber().equals(receivedSubscribeByUser)) {
			// packetSequence is the CSeq a result answers, compared with the CSeq of the last
			// NOTIFY sent. Example: last sent 7, a result for 7 clears the current state and sends
			// any stored change; a result for 6 is treated as out of sequence and leaves the
			// stored change in place.
			if (packetSequence >= subscribedBy.getCurrentSequence().get()) {
				subscribedBy.getCurrentcallId().set("");
				subscribedBy.getCallState().set("");
				if (StringUtils.hasText(subscribedBy.getNextCallState().get())) {
					subscribedBy.getLastEvent().getAndSet("request");
					subscribedBy.getInWIP().set(true);

					// The stored change is sent with the result's event type, so in
					// sendNotification an expired subscription ends with reason "timeout" rather
					// than "noresource".
					sendNotification(subscribedUser, subscribedBy, subscribedBy.getNextCallId().get(),
							subscribedBy.getNextCallState().get(), eventType);

					subscribedBy.getNextCallId().set("");
					subscribedBy.getNextCallState().set("");
				} else {
					subscribedBy.getLastEvent().getAndSet("");
					subscribedBy.getInWIP().set(false);
				}
			} else {
				subscribedBy.getLastEvent().getAndSet("");
				subscribedBy.getInWIP().set(false);

				helperIMS.printCustomLogs(className, functionName, "info", subscribedUser,
						subscribedBy.getSubscriber(),
						"Out of Sequence Notify Response received for params SubscribedByUser: "
								+ subscribedBy.getSubscriber() + " ,subscribedUser: " + subscribedUser
								+ " ,eventType: " + eventType + " ,activeCallId: " + activeCallID
								+ " ,receivedSubscribeByUser: " + receivedSubscribeByUser + " ,callState: " + callState
								+ " ,packetSequence: " + packetSequence);
			}
		}
	}

	/**
	 * Builds an in-dialog NOTIFY for one subscriber and sends it through the subscription dialog.
	 * The body type follows the dialog's Event header; the record's current call id, state and
	 * CSeq are updated only after the send, and any failure clears the in-progress flag.
	 */
	public void sendNotification(String subscribedUser, SubscriberUser subscribedBy, String activeCallID,
			String callState, String eventType) {
		String functionName = "sendNotification";
		try {
			helperIMS.printCustomLogs(className, functionName, "info", subscribedBy.getSubscriber(), subscribedUser,
					"Received params SubscribedByUser: " + subscribedBy.getSubscriber() + " ,subscribedUser: "
							+ subscribedUser + " ,eventType: " + eventType + " ,activeCallId: " + activeCallID
							+ " ,callState: " + callState);

			// A re-request with no current call id or state sends nothing and leaves the flag as
			// it was.
			if (eventType.equals("re-request") && (activeCallID == null || callState == null)) {
				return;
			}

			Request notifyRequest = null;

			SubscriptionStateHeader subscriptionState = null;

			subscribedBy.getInWIP().set(true);

			// Remaining lifetime in seconds. Example: expires 4600 and now 4000 give 600, sent as
			// active with expires 600; zero or less gives 0.
			int expireTimeOut = (int) (subscribedBy.getExpires() - Instant.now().getEpochSecond());
			ExpiresHeader expiresHeader = helperIMS.getHeaderFactory()
					.createExpiresHeader((expireTimeOut > 0) ? expireTimeOut : 0);

			helperIMS.printCustomLogs(className, functionName, "info", subscribedBy.getSubscriber(), subscribedUser,
					"Creating Notify for SubscribedByUser: " + subscribedBy.getSubscriber() + " ,subscribedUser: "
							+ subscribedUser + " ,eventType: " + eventType + " ,activeCallId: " + activeCallID
							+ " ,contact: " + subscribedBy.getContact());

			SIPDialog dialog = (SIPDialog) subscribedBy.getSubscribeDialog();

			// The dialog fills From, To, Call-ID and CSeq; after route headers are removed, the
			// Request-URI is replaced with the contact stored from the SUBSCRIBE.
			notifyRequest = dialog.createRequest("NOTIFY");
			notifyRequest = helperIMS.removeRouteHeaders(notifyRequest, className + "<->" + functionName);

			helperIMS.setUserAgentHeaderRequest(notifyRequest, "NOTIFY");

			SipURI contactUri = (SipURI) helperIMS.getAddressFactory().createURI(subscribedBy.getContact());
			notifyRequest.setRequestURI(contactUri);

			// The Contact is rebuilt from the From user and host with the listening port for the
			// subscriber's transport, matching the Contact put in the SUBSCRIBE answer in
			// handleV2Subscription.
			FromHeader fromHeader = (FromHeader) notifyRequest.getHeader(FromHeader.NAME);
			String fromUser = ((SipURI) fromHeader.getAddress().getURI()).getUser();
			String contactHost = ((SipURI) fromHeader.getAddress().getURI()).getHost();
			SipURI sipURI = helperIMS.getAddressFactory().createSipURI(fromUser, contactHost);
			sipURI.setPort(helperIMS.getPortAccordingToTransport(subscribedBy.getTransport(), "listeningPort"));
			sipURI.setTransportParam(subscribedBy.getTransport());
			Address address = helperIMS.getAddressFactory().createAddress(sipURI);
			ContactHeader newContactHeader = helperIMS.getHeaderFactory().createContactHeader(address);
			notifyRequest.setHeader(newContactHeader);

			// A spent subscription gets state terminated, reason noresource for a fresh one and
			// timeout otherwise; the record is removed from the map, while the NOTIFY itself is
			// still built and sent.
			if (expiresHeader.getExpires() > 0) {
				subscriptionState = helperIMS.getHeaderFactory().createSubscriptionStateHeader("active");
				subscriptionState.setExpires(expiresHeader.getExpires());
			} else {
				if(eventType.equals("freshRequest")) {
					subscriptionState = helperIMS.getHeaderFactory().createSubscriptionStateHeader("terminated");
					subscriptionState.setReasonCode("noresource");
				}
				else {
					subscriptionState = helperIMS.getHeaderFactory().createSubscriptionStateHeader("terminated");
					subscriptionState.setReasonCode("timeout");
				}

				removeV2Subscription(subscribedUser, subscribedBy.getSubscriber(), subscribedBy.getCallId());
			}
			notifyRequest.addHeader(subscriptionState);

			if ("keypressed".equals(activeCallID)) {
				Header keyPressedHeader = helperIMS.getHeaderFactory().createHeader(activeCallID, callState);
				notifyRequest.addHeader(keyPressedHeader);

				ContentTypeHeader contentTypeHeader = helperIMS.getHeaderFactory().createContentTypeHeader("application", "dtmf-relay");
				notifyRequest.addHeader(contentTypeHeader);
				return;
			}

			// The body is chosen by the Event header of the dialog, not by the eventType argument.
			if (dialog.getEventHeader().getEventType().equals("presence")) {
				String notifyContentStr = getNotifyContentBody("presence", subscribedUser, activeCallID, callState);

				byte[] contentBytes = notifyContentStr.getBytes();
				ContentTypeHeader contentTypeHeader = helperIMS.getHeaderFactory().createContentTypeHeader("application",
						"pidf+xml");

				notifyRequest.setContent(contentBytes, contentTypeHeader);
			} else {
				// A fresh subscription already carries the dialog state (early or confirmed); only
				// presence text is converted.
				if (!callState.equals(HelperIMS.early) && !callState.equals(HelperIMS.confirmed)) {
					callState = helperIMS.presenceToDialogEventCallState(callState);
				}
				String notifyContentStr = getNotifyContentBody("dialog", subscribedUser, activeCallID, callState);
				byte[] contentBytes = notifyContentStr.getBytes();

				ContentTypeHeader contentTypeHeader = helperIMS.getHeaderFactory()
						.createContentTypeHeader("application", "dialog-info+xml");
				notifyRequest.setContent(contentBytes, contentTypeHeader);
			}

			helperIMS.printCustomLogs(className, functionName, "info", subscribedUser, subscribedBy.getSubscriber(),
					"subscribeByUser: " + subscribedBy.getSubscriber() + " subscribedUser: " + subscribedUser
							+ " for activecallId: " + activeCallID + ". Sent Notify -> \n" + notifyRequest);

			// Read before sending: the CSeq of this NOTIFY becomes currentSequence, against which
			// later delivered, timeout or error results are compared.
			CSeqHeader seqHeader = (CSeqHeader) notifyRequest.getHeader(CSeqHeader.NAME);
			ClientTransaction ct = dialog.getSipProvider().getNewClientTransaction(notifyRequest);

			dialog.sendRequest(ct);
			// notifyCSeq then records the dialog's local number after this increment, which
			// handleV2Subscription compares on the subscriber's next SUBSCRIBE.
			dialog.incrementLocalSequenceNumber();

			subscribedBy.setNotifyCSeq(dialog.getLocalSeqNumber());
			subscribedBy.getCurrentcallId().getAndSet(activeCallID);
			subscribedBy.getCallState().getAndSet(callState);
			subscribedBy.getCurrentSequence().set(seqHeader.getSeqNumber());
			subscribedBy.getInWIP().set(false);
		} catch (Exception e) {
			// The notify is no longer in progress, so later changes are sent and not only queued.
			subscribedBy.getInWIP().set(false);
			logger.error("In sendNotification Error while sending notification for {} : to : {}", subscribedUser,
					subscribedBy.getSubscriber(), e);
		}
	}

	/**
	 * Deletes the dialog from the stack 10 seconds later rather than at once, so a NOTIFY or
	 * response just sent in it still finds it; the task does not run if the scheduler is shut down
	 * first.
	 */
	public void releaseSubscriptionsDialog(Dialog dialog) {
		String functionName = "releaseSubscriptionsDialog";
		imsv2SubscriptionsScheduler.schedule(() -> {
			helperIMS.printCustomLogs(className, functionName, "info",
					((SipURI) dialog.getLocalParty().getURI()).getUser(),
					((SipURI) dialog.getRemoteParty().getURI()).getUser(),
					"Deleted Subscription Dialog from sipStack dialogId: " + dialog.getDialogId());
			dialog.delete();
		}, 10, TimeUnit.SECONDS);
	}

	/**
	 * Fills one of five XML templates by string replacement. Presence: a state containing
	 * "Available" gives basic open with the note reduced to "Available"; one containing
	 * "Unregistered" gives basic closed; any other gives open plus an on-the-phone activity, the
	 * note keeping the full state. Dialog: a state containing "Available" gives an empty
	 * dialog-info at version 0, any other one dialog element with the call id and state at version
	 * 1.
	 */
	public String getNotifyContentBody(String eventType, String subscribedUser, String activeCallID, String callState) {
		String notifyContentStr = null;
		if (eventType.equals("presence")) {

			// The "Available" test comes first, so a state containing both words gets the open
			// body.
			if (callState.contains("Available")) {
				callState = "Available";
				notifyContentStr = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n"
						+ "<presence xmlns='urn:ietf:params:xml:ns:pidf'\n"
						+ " xmlns:dm='urn:ietf:params:xml:ns:pidf:data-model'\n"
						+ " xmlns:rpid='urn:ietf:params:xml:ns:pidf:rpid'\n"
						+ " xmlns:c='urn:ietf:params:xml:ns:pidf:cipid' entity='sip:#subscriberUser@#subscriberIP'>\n"
						+ "  <tuple id='t6a5ed77e'>\n" + "    <status>\n" + "      <basic>open</basic>\n"
						+ "    </status>\n" + "  </tuple>\n" + "  <dm:person id='p06360c4a'>\n" + "    <dm:note>"
						+ "#callState</dm:note>\n" + "  </dm:person>\n" + "</presence>";
			
				notifyContentStr = notifyContentStr.replace("#subscriberUser", subscribedUser)
						.replace("#subscriberIP", Constants.LISTEN_IP_ADDRESS).replace("#callState", callState);
				
			} else if (callState.contains("Unregistered")) {
				notifyContentStr = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n"
						+ "<presence xmlns='urn:ietf:params:xml:ns:pidf'\n"
						+ " xmlns:dm='urn:ietf:params:xml:ns:pidf:data-model'\n"
						+ " xmlns:rpid='urn:ietf:params:xml:ns:pidf:rpid'\n"
						+ " xmlns:c='urn:ietf:params:xml:ns:pidf:cipid' entity='sip:#subscriberUser@#subscriberIP'>\n"
						+ "  <tuple id='t6a5ed77e'>\n" + "    <status>\n" + "      <basic>closed</basic>\n"
						+ "    </status>\n" + "  </tuple>\n" + "  <dm:person id='p06360c4a'>\n" + "    <dm:note>"
						+ "#callState</dm:note>\n" + "  </dm:person>\n" + "</presence>";
			
				notifyContentStr = notifyContentStr.replace("#subscriberUser", subscribedUser)
						.replace("#subscriberIP", Constants.LISTEN_IP_ADDRESS).replace("#callState", callState);
			} else {
				notifyContentStr = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n"
						+ "<presence xmlns='urn:ietf:params:xml:ns:pidf'\n"
						+ " xmlns:dm='urn:ietf:params:xml:ns:pidf:data-model'\n"
						+ " xmlns:rpid='urn:ietf:params:xml:ns:pidf:rpid'\n"
						+ " xmlns:c='urn:ietf:params:xml:ns:pidf:cipid' entity='sip:#subscriberUser@#subscriberIP'>\n"
						+ "  <tuple id='t6a5ed77e'>\n" + "    <status>\n" + "      <basic>open</basic>\n"
						+ "    </status>\n" + "  </tuple>\n" + "  <dm:person id='p06360c4a'>\n"
					    + "  <rpid:activities>\n"	  
						+ "   <rpid:on-the-phone/>\n"
						+ "  </rpid:activities>\n"
						+ "    <dm:note>" + "#callState</dm:note>\n"
						+ "  </dm:person>\n" + "</presence>";
				
				notifyContentStr = notifyContentStr.replace("#subscriberUser", subscribedUser)
						.replace("#subscriberIP", Constants.LISTEN_IP_ADDRESS).replace("#callState", callState);
			}

		} else {
			// String.replace throws on a null replacement, so a missing call id becomes a single
			// space in the dialog id.
			if (activeCallID == null) {
				activeCallID = " ";
			}

			if (callState.contains("Available")) {
				logger.info("received callstate is available {} {} {} ", subscribedUser, activeCallID, callState);
				
				notifyContentStr = "<?xml version=\"1.0\"?>\r\n"
						+ "<dialog-info xmlns=\"urn:ietf:params:xml:ns:dialog-info\" version=\"0\" state=\"full\" entity=\"sip:#subscriberUser@#subscriberIP\">\r\n"
						+ "</dialog-info>";
				
				notifyContentStr = notifyContentStr.replace("#subscriberUser", subscribedUser)
							.replace("#subscriberIP", Constants.LISTEN_IP_ADDRESS);
				
			} else {
				 notifyContentStr = "<?xml version=\"1.0\"?>\r\n"
						+ "<dialog-info xmlns=\"urn:ietf:params:xml:ns:dialog-info\" version=\"1\" state=\"full\" entity=\"sip:#subscriberUser@#subscriberIP\">\r\n"
						+ "<dialog id=\"#activeCallID\" direction=\"recipient\">\r\n" + "<state>#callState</state>\r\n"
						+ "</dialog>\r\n" + "</dialog-info>";
				 
				 notifyContentStr = notifyContentStr.replace("#activeCallID", activeCallID)
						.replace("#subscriberUser", subscribedUser)
						.replace("#subscriberIP", Constants.LISTEN_IP_ADDRESS).replace("#callState", callState);
			}
		}
		return notifyContentStr;
	}

	/**
	 * A shallow copy: new map, but the lists inside are the same ones the live map holds.
	 */
	public Map<String, List<SubscriberUser>> getSubscriptions() {
		return new HashMap<>(subscriptionsMap);
	}

	
	/**
	 * Sends a keypress as a standalone NOTIFY outside any dialog: new random Call-ID, CSeq 1,
	 * fresh From tag, no To tag, Event dialog, an active Subscription-State with the remaining
	 * seconds, a keypressed header and an empty dtmf-relay body. From names the watched user and
	 * To the subscriber, both at this server's address.
	 */
	public void createAndSendNotify(SubscriberUser subscribedBy, String keyPressedValue) {
		String functionName = "createAndSendNotify";
		try {
			SipURI contactUri = (SipURI) helperIMS.getAddressFactory().createURI(subscribedBy.getContact());
			MaxForwardsHeader maxForwardsHeader = helperIMS.getHeaderFactory().createMaxForwardsHeader(70);

			// An empty or missing stored transport falls back to UDP; the value is upper-cased
			// before it builds the Via, picks the port and forms the provider key below.
			String transport = (subscribedBy.getTransport() != null && !subscribedBy.getTransport().isEmpty())
					? subscribedBy.getTransport().toUpperCase()
					: "UDP";
			int listenPort = helperIMS.getPortAccordingToTransport(transport, "listeningPort");

			List<ViaHeader> listVia = new ArrayList<>();
			ViaHeader viaHeader = helperIMS.getHeaderFactory().createViaHeader(Constants.LISTEN_IP_ADDRESS, listenPort,
					transport, Utils.getInstance().generateBranchId());
			listVia.add(viaHeader);

			SipURI fromUri = helperIMS.getAddressFactory().createSipURI(subscribedBy.getSubscribedTo(),
					Constants.LISTEN_IP_ADDRESS);
			fromUri.setPort(listenPort);
			Address fromAddress = helperIMS.getAddressFactory().createAddress(fromUri);
			FromHeader fromHeader = helperIMS.getHeaderFactory().createFromHeader(fromAddress,
					Utils.getInstance().generateTag());

			SipURI toUri = helperIMS.getAddressFactory().createSipURI(subscribedBy.getSubscriber(),
					Constants.LISTEN_IP_ADDRESS);
			toUri.setPort(listenPort);
			Address toAddress = helperIMS.getAddressFactory().createAddress(toUri);
			ToHeader toHeader = helperIMS.getHeaderFactory().createToHeader(toAddress, null);

			CallIdHeader callIdHeader = helperIMS.getHeaderFactory().createCallIdHeader(UUID.randomUUID().toString());
			CSeqHeader cSeqHeader = helperIMS.getHeaderFactory().createCSeqHeader(1L, "NOTIFY");
			EventHeader eventHeader = helperIMS.getHeaderFactory().createEventHeader("dialog");
			SubscriptionStateHeader subscriptionStateHeader = helperIMS.getHeaderFactory()
					.createSubscriptionStateHeader("active");

			// Same remaining-lifetime rule as sendNotification; an expired subscription still gets
			// active with expires 0 here.
			int expireTimeOut = (int) (subscribedBy.getExpires() - Instant.now().getEpochSecond());
			subscriptionStateHeader.setExpires((expireTimeOut > 0) ? expireTimeOut : 0);

			Header keyPressedHeader = helperIMS.getHeaderFactory().createHeader("keypressed", keyPressedValue);

			String content = "";
			byte[] contentBytes = content.getBytes();
			ContentTypeHeader contentTypeHeader = helperIMS.getHeaderFactory().createContentTypeHeader("application",
					"dtmf-relay");

			Request notifyRequest = helperIMS.getMessageFactory().createRequest(contactUri, "NOTIFY", callIdHeader,
					cSeqHeader, fromHeader, toHeader, listVia, maxForwardsHeader, contentTypeHeader, contentBytes);

			notifyRequest = helperIMS.setUserAgentHeaderRequest(notifyRequest, functionName);

			notifyRequest.addHeader(eventHeader);
			notifyRequest.addHeader(subscriptionStateHeader);
			notifyRequest.addHeader(keyPressedHeader);

			helperIMS.printRequestLog(className, functionName, "Send", notifyRequest, null,
					subscribedBy.getSubscriber(), subscribedBy.getSubscribedTo());

			// Providers are looked up by "address:TRANSPORT"; when none matches, nothing is sent
			// and nothing is logged.
			SipProvider sipProvider = helperIMS.getSipProviders()
					.get(Constants.LISTEN_IP_ADDRESS + ":" + transport);
			if (sipProvider != null) {
				// Sent directly through the provider, with no client transaction, so no result for
				// this NOTIFY comes back through updateNotify.
				sipProvider.sendRequest(notifyRequest);
			}
		} catch (Exception e) {
			logger.error("Error while sending custom notify {}", e);
		}
	}
}
