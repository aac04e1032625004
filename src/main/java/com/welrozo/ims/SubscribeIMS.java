/*
 * Answers SIP SUBSCRIBE requests and sends NOTIFY messages whose dialog-info XML reports a watched
 * user's call state, as a Spring service that loads only when its condition class matches.
 * processRequest hands each SUBSCRIBE to one thread pool, where handleSubscription replies, stores
 * or deactivates a SubscriberUser under the watched user in the shared subscriptions map, and
 * sends a first NOTIFY on a new dialog. Call-state changes come in through sendNotify and
 * updateNotify on a second pool. There checkSubscription walks the user's watchers and takes each
 * entry's lock before updateStatusAndSendNotification sends, queues or releases a state. Each
 * entry keeps an in-progress flag, the last NOTIFY CSeq and one pending state, so a 'request' that
 * arrives while a NOTIFY is in progress waits until a delivered, timeout or error event with a
 * high enough sequence comes back.
 */
package com.welrozo.ims;

import com.welrozo.condition.EnableSUBSCRIBER_SERVER;
import com.welrozo.helper.Constants;
import com.welrozo.interfaces.sip.ClientTransaction;
import com.welrozo.interfaces.sip.Dialog;
import com.welrozo.interfaces.sip.RequestEvent;
import com.welrozo.interfaces.sip.ServerTransaction;
import com.welrozo.interfaces.sip.address.Address;
import com.welrozo.interfaces.sip.address.SipURI;
import com.welrozo.interfaces.sip.header.CSeqHeader;
import com.welrozo.interfaces.sip.header.CallIdHeader;
import com.welrozo.interfaces.sip.header.ContactHeader;
import com.welrozo.interfaces.sip.header.ContentTypeHeader;
import com.welrozo.interfaces.sip.header.EventHeader;
import com.welrozo.interfaces.sip.header.ExpiresHeader;
import com.welrozo.interfaces.sip.header.FromHeader;
import com.welrozo.interfaces.sip.header.RouteHeader;
import com.welrozo.interfaces.sip.header.SubscriptionStateHeader;
import com.welrozo.interfaces.sip.header.ToHeader;
import com.welrozo.interfaces.sip.message.Request;
import com.welrozo.interfaces.sip.message.Response;
import com.welrozo.javax.sip.RequestEventExt;
import com.welrozo.model.SubscriberUser;
import com.welrozo.model.SubscriberUserModel;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * The bean, and with it both thread pools, exists only when EnableSUBSCRIBER_SERVER matches.
 */
@Service
@Conditional(EnableSUBSCRIBER_SERVER.class)
public class SubscribeIMS {
	private static final Logger logger = LogManager.getLogger(SubscribeIMS.class);
	/**
	 * Queue feeding the SUBSCRIBE pool, with no capacity given, so it never refuses a task.
	 */
	BlockingQueue<Runnable> subscriberQueue = null;
	ThreadPoolExecutor subscriberExecutor = null;
	/**
	 * Queue feeding the NOTIFY pool, kept apart so slow NOTIFY work does not hold up answering
	 * SUBSCRIBE requests.
	 */
	BlockingQueue<Runnable> notifierQueue = null;
	ThreadPoolExecutor notifierExecutor = null;
	/**
	 * Keyed by the watched user, the To user of a SUBSCRIBE; each value lists one SubscriberUser
	 * per watching From user. This class only marks entries inactive and never removes them from a
	 * list.
	 */
	private Map<String, List<SubscriberUser>> subscriptions = new ConcurrentHashMap<String, List<SubscriberUser>>();

	/**
	 * Injected after the constructor runs, so the constructor must not touch it; it supplies the
	 * SIP provider, the factories, the per-user logging check and the time formatting.
	 */
	@Autowired
	HelperIMS helperIMS;

	/**
	 * Both pools use an unbounded LinkedBlockingQueue, so ThreadPoolExecutor never starts threads
	 * beyond CORE_POOL_SIZE and MAX_POOL_SIZE has no effect. CallerRunsPolicy only comes into play
	 * once a pool is shut down, and then it drops the task.
	 */
	public SubscribeIMS() {
		subscriberQueue = new LinkedBlockingQueue<>();
		subscriberExecutor = new ThreadPoolExecutor(Constants.CORE_POOL_SIZE, Constants.MAX_POOL_SIZE,
				Constants.KEEP_ALIVE_TIME, Constants.THREAD_TIME_UNIT, subscriberQueue,
				Executors.defaultThreadFactory(), new ThreadPoolExecutor.CallerRunsPolicy());

		notifierQueue = new LinkedBlockingQueue<>();
		notifierExecutor = new ThreadPoolExecutor(Constants.CORE_POOL_SIZE, Constants.MAX_POOL_SIZE,
				Constants.KEEP_ALIVE_TIME, Constants.THREAD_TIME_UNIT, notifierQueue,
				Executors.defaultThreadFactory(), new ThreadPoolExecutor.CallerRunsPolicy());
	}

	// The pools stop with the bean, so their threads do not outlive the application context.
	@PreDestroy
	public void shutdownExecutors() {
		// shutdown lets tasks already queued run to the end. Anything submitted afterwards is
		// rejected and dropped by CallerRunsPolicy.
		subscriberExecutor.shutdown();
		notifierExecutor.shutdown();
	}

	/**
	 * Returns the live map rather than a copy, so callers read and change the same state that the
	 * notify threads use.
	 */
	public Map<String, List<SubscriberUser>> getSubscriptions() {
		return subscriptions;
	}

	/**
	 * Runs the SUBSCRIBE on the subscription pool so the calling SIP thread returns at once. This
	 * catch only sees a failure of submit itself, because handleSubscription logs its own errors
	 * inside the task.
	 */
	public void processRequest(RequestEvent requestEvent) {
		try {
			subscriberExecutor.submit(() -> {
				handleSubscription(requestEvent);
			});
		} catch (Exception e) {
			logger.error("Error in processRequest method while handling subscription {}", e.getMessage(), e);
		}
	}

	/**
	 * Reports a new call state of subscriptionUser as event 'request', with no To user and
	 * sequence 0, so the sequence check in updateStatusAndSendNotification never applies to it.
	 */
	public void sendNotify(String subscriptionUser, String activeCallID, String callState) {
		notifierExecutor.submit(() -> {
			checkSubscription("request", subscriptionUser, "", activeCallID, callState, 0);
		});
	}

	/**
	 * Reports a follow-up event about a NOTIFY already sent, such as 're-request', 'delivered',
	 * 'timeout' or 'error'. toUser picks the watcher concerned, and responseSequence is compared
	 * with that watcher's stored CSeq.
	 */
	public void updateNotify(String eventType, String subscriptionUser, String toUser, long responseSequence) {
		notifierExecutor.submit(() -> {
			if (helperIMS.isValidLogUser(toUser) || helperIMS.isValidLogUser(subscriptionUser)) {
				logger.info(
						"In updateNotify method received eventype - {} , subscriptionUser - {} , toUser - {} , responseSequence - {}",
						eventType, subscriptionUser, toUser, responseSequence);
			}
			checkSubscription(eventType, subscriptionUser, toUser, "", "", responseSequence);
		});
	}

	/**
	 * Handles one SUBSCRIBE: a request with no dialog on its event gets 202 Accepted and a new To
	 * tag, and one inside a dialog gets 200 OK. It then settles Expires, stores or deactivates the
	 * watcher, sends the response, and on a new dialog sends the first NOTIFY. Any exception is
	 * logged and ends the method, and the steps after the failure do not run.
	 */
	public void handleSubscription(RequestEvent requestEvent) {
		try {
			SubscriptionStateHeader subscriptionState = null;
			SubscriberUser subscriberUser = null;
			Response response = null;
			Request request = requestEvent.getRequest();
			EventHeader eventHeader = ((EventHeader) request.getHeader(EventHeader.NAME));
			FromHeader fromHeader = (FromHeader) request.getHeader(FromHeader.NAME);
			// The casts assume From and To hold SIP URIs; anything else throws and lands in the
			// catch at the end.
			String fromUser = ((SipURI) fromHeader.getAddress().getURI()).getUser();
			ToHeader toHeader = (ToHeader) request.getHeader(ToHeader.NAME);
			String toUser = ((SipURI) toHeader.getAddress().getURI()).getUser();
			CallIdHeader callIdHeader = (CallIdHeader) request.getHeader(CallIdHeader.NAME);

			ContactHeader contactHeader = (ContactHeader) request.getHeader(ContactHeader.NAME);
			ExpiresHeader expiresHeader = (ExpiresHeader) request.getHeader(ExpiresHeader.NAME);

			// "ip:port" of the packet source, compared later with FORWARDING_IP_ADDRESS_WITH_PORT
			// to decide whether a NOTIFY must be routed back through the forwarding address. The
			// cast requires the event to be a RequestEventExt.
			String subscriptionHost = ((RequestEventExt) requestEvent).getRemoteIpAddress() + ":"
					+ ((RequestEventExt) requestEvent).getRemotePort();
			ServerTransaction serverTransaction = requestEvent.getServerTransaction();
			if (helperIMS.isValidLogUser(toUser) || helperIMS.isValidLogUser(fromUser)) {
				logger.info("In handleSubscription method Received request from : {} ->\n{}", subscriptionHost,
						request);
			}

			// A request the stack gave no server transaction gets one here, because both the
			// response and the dialog come from it.
			if (serverTransaction == null) {
				serverTransaction = helperIMS.getSipProvider().getNewServerTransaction(request);
			}
			boolean initial = false;
			Dialog dialog = serverTransaction.getDialog();
			if (requestEvent.getDialog() == null) {
				if (helperIMS.isValidLogUser(toUser) || helperIMS.isValidLogUser(fromUser)) {
					logger.info("In handleSubscription method request from : {} : For User {} :  New Dialog Created",
							fromUser, toUser);
				}
				initial = true;
				// Random To tag in hex from a non-negative int below Integer.MAX_VALUE, e.g. 0.5 *
				// 2147483647 truncates to 1073741823, which gives "3fffffff".
				String toTag = Integer.toHexString((int) (Math.random() * Integer.MAX_VALUE));

				response = helperIMS.getMessageFactory().createResponse(Response.ACCEPTED, request);
				if (toHeader.getTag() != null) {
					if (helperIMS.isValidLogUser(toUser) || helperIMS.isValidLogUser(fromUser)) {
						logger.info("In handleSubscription method To-tag!=null but no dialog match! My dialog {}",
								dialog.getState());
					}
				}
				// Once the tag is set the dialog is read again from the transaction, and
				// terminateOnBye(false) keeps a BYE from ending this subscription dialog.
				toHeader.setTag(toTag);
				dialog = serverTransaction.getDialog();
				dialog.terminateOnBye(false);
			} else {
				if (helperIMS.isValidLogUser(toUser) || helperIMS.isValidLogUser(fromUser)) {
					logger.info(
							"In handleSubscription method request from : {} : For User {} :  Dialog Already available",
							((SipURI) fromHeader.getAddress().getURI()).getUser(),
							((SipURI) toHeader.getAddress().getURI()).getUser());
				}
				response = helperIMS.getMessageFactory().createResponse(Response.OK, request);
			}

			// Expires fallback when the request has none: the Contact's expires value unless it is
			// -1, otherwise 0. For example, Contact ";expires=3600" gives 3600, and a bare Contact
			// gives 0, which makes this an unsubscribe below. The value is also written into the
			// request.
			if (expiresHeader == null) {
				if (contactHeader.getExpires() != -1) {
					expiresHeader = helperIMS.getHeaderFactory().createExpiresHeader(contactHeader.getExpires());
				} else {
					expiresHeader = helperIMS.getHeaderFactory().createExpiresHeader(0);
				}
				request.setExpires(expiresHeader);
			}

			// The response echoes the settled Expires and the request's own Contact header.
			response.addHeader(expiresHeader);
			response.addHeader(contactHeader);

			if (helperIMS.isValidLogUser(toUser) || helperIMS.isValidLogUser(fromUser)) {
				logger.info(
						"In handleSubscription method request from : {} : For User {} :  Source {} : Contact {}", // Created 200 OK or 202
						((SipURI) fromHeader.getAddress().getURI()).getUser(),
						((SipURI) toHeader.getAddress().getURI()).getUser(), subscriptionHost,
						contactHeader.getAddress());
			}

			// Expires above zero stores an active watcher. E.g. Expires 3600 received at epoch
			// second 1000 gives epoch 1000, expires 4600, and expirationTime equal to the current
			// milliseconds plus 3600000.
			if (expiresHeader.getExpires() > 0) {
				subscriptionState = helperIMS.getHeaderFactory().createSubscriptionStateHeader("active");
				subscriptionState.setExpires(expiresHeader.getExpires());

				subscriberUser = new SubscriberUser();
				subscriberUser.setEpoch(Instant.now().getEpochSecond());
				subscriberUser.setExpires(subscriberUser.getEpoch() + expiresHeader.getExpires());
				subscriberUser.setSubscriber(((SipURI) fromHeader.getAddress().getURI()).getUser());
				subscriberUser.setSubscriptionHost(subscriptionHost);
				subscriberUser.setSubscribeDialog(dialog);
				subscriberUser.setContact(contactHeader.getAddress().getURI().toString());
				subscriberUser.setActive(true);

				subscriberUser.setHostAddress(((RequestEventExt) requestEvent).getRemoteIpAddress());
				subscriberUser.setHostPort(((RequestEventExt) requestEvent).getRemotePort());
				subscriberUser.setRequest(request.toString());
				subscriberUser.setExpirationTime(System.currentTimeMillis() + expiresHeader.getExpires() * 1000L);
				subscriberUser.setExpirationDateTime(
						helperIMS.getISTfromEpoch(subscriberUser.getExpires(), TimeUnit.SECONDS));

				// Stored under the To user, who is the watched party; the From user, set as
				// subscriber above, is the watcher.
				updateSubscription(((SipURI) toHeader.getAddress().getURI()).getUser(), subscriberUser);
			} else {
				// Expires 0 answers with terminated;reason=noresource and marks the watcher's
				// existing entry inactive. Nothing is added for a watcher that was never stored.
				subscriptionState = helperIMS.getHeaderFactory().createSubscriptionStateHeader("terminated");
				subscriptionState.setReasonCode("noresource");
				removeSubscription(((SipURI) toHeader.getAddress().getURI()).getUser(),
						((SipURI) fromHeader.getAddress().getURI()).getUser());
			}
			response.addHeader(subscriptionState);
			// Content-Length 0 because the response carries no body.
			response.addHeader(helperIMS.getHeaderFactory().createContentLengthHeader(0));

			// The response is sent before the first NOTIFY below, and that NOTIFY uses the same
			// dialog.
			serverTransaction.sendResponse(response);
			if (helperIMS.isValidLogUser(toUser) || helperIMS.isValidLogUser(fromUser)) {
				logger.info("In handleSubscription method request from : {} : For User {} :  Acceptance sent \r\n {}",
						((SipURI) fromHeader.getAddress().getURI()).getUser(),
						((SipURI) toHeader.getAddress().getURI()).getUser(), response.toString());
			}
			// Only a new dialog gets an immediate NOTIFY. A refresh inside a dialog waits for the
			// next call-state event.
			if (initial) {
				if (helperIMS.isValidLogUser(toUser) || helperIMS.isValidLogUser(fromUser)) {
					logger.info(
							"In handleSubscription method request from : {} : For User {} :  Creating notify for new Dialog",
							((SipURI) fromHeader.getAddress().getURI()).getUser(),
							((SipURI) toHeader.getAddress().getURI()).getUser());
				}
				// After helperIMS.removeRouteHeaders has processed the dialog's request, the
				// Request-URI is set to the Contact URI from the SUBSCRIBE.
				Request notifyRequest = dialog.createRequest("NOTIFY");
				notifyRequest = helperIMS.removeRouteHeaders(notifyRequest, "handleSubscription");
				notifyRequest.setRequestURI(contactHeader.getAddress().getURI());

				// When the SUBSCRIBE came from the forwarding address, a UDP Route with lr to that
				// address goes first and the Contact is replaced by the same address. The
				// hasLength check keeps an empty forwarding address from ever matching.
				if (StringUtils.hasLength(Constants.FORWARDING_IP_ADDRESS)
						&& subscriptionHost.equals(Constants.FORWARDING_IP_ADDRESS_WITH_PORT)) {
					SipURI routeSipUri = helperIMS.getAddressFactory().createSipURI(null,
							Constants.FORWARDING_IP_ADDRESS);
					routeSipUri.setPort(Constants.FORWARDING_PORT);
					routeSipUri.setLrParam();
					routeSipUri.setTransportParam("UDP");

					Address routeSipAddress = helperIMS.getAddressFactory().createAddress(routeSipUri);
					RouteHeader routeHeader = helperIMS.getHeaderFactory().createRouteHeader(routeSipAddress);

					notifyRequest.addFirst(routeHeader);

					ContactHeader contactHeader2 = helperIMS.getHeaderFactory().createContactHeader(routeSipAddress);

					notifyRequest.setHeader(contactHeader2);
				}
				helperIMS.setUserAgentHeaderRequest(notifyRequest, "handleSubscription");
				// The NOTIFY carries the same Event header the SUBSCRIBE had.
				notifyRequest.setHeader(eventHeader);
				// An active subscription gets a dialog-info body with version 0, state full and no
				// dialog element, so no call is reported yet. The entity becomes sip:<watched
				// user>@<forwarding address>.
				if (expiresHeader.getExpires() > 0) {
					subscriptionState = helperIMS.getHeaderFactory().createSubscriptionStateHeader("active");
					subscriptionState.setExpires(expiresHeader.getExpires());
					notifyRequest.addHeader(subscriptionState);

					String subScriberContent = "<?xml version=\"1.0\"?>\r\n"
							+ "<dialog-info xmlns=\"urn:ietf:params:xml:ns:dialog-info\" version=\"0\" state=\"full\" entity=\"sip:#subscriberUser@#subscriberIP\">\r\n"
							+ "</dialog-info>";

					subScriberContent = subScriberContent
							.replace("#subscriberUser", ((SipURI) toHeader.getAddress().getURI()).getUser())
							.replace("#subscriberIP", Constants.FORWARDING_IP_ADDRESS);

					// getBytes uses the platform default charset.
					byte[] contentBytes = subScriberContent.getBytes();
					ContentTypeHeader contentTypeHeader = helperIMS.getHeaderFactory()
							.createContentTypeHeader("application", "dialog-info+xml");
					notifyRequest.setContent(contentBytes, contentTypeHeader);
				} else {
					// An unsubscribe still gets a NOTIFY, with terminated;reason=noresource and an
					// empty body.
					subscriptionState = helperIMS.getHeaderFactory().createSubscriptionStateHeader("terminated");
					subscriptionState.setReasonCode("noresource");
					notifyRequest.addHeader(subscriptionState);
					notifyRequest.addHeader(helperIMS.getHeaderFactory().createContentLengthHeader(0));
				}

				// Sent inside the dialog through a new client transaction.
				ClientTransaction ct = helperIMS.getSipProvider().getNewClientTransaction(notifyRequest);
				dialog.sendRequest(ct);
				if (helperIMS.isValidLogUser(toUser) || helperIMS.isValidLogUser(fromUser)) {
					logger.info(
							"From handleSubscription method request from : {} : For User {} :  Sent notify for new Dialog : \n{}",
							((SipURI) fromHeader.getAddress().getURI()).getUser(),
							((SipURI) toHeader.getAddress().getURI()).getUser(), notifyRequest.toString());

				}
			}
		} catch (Exception e) {
			logger.error("Error in handleSubscription method while handling subscription {}", e.getMessage(), e);
		}
	}

	/**
	 * Adds or refreshes the watcher entry subscribedBy under subscribedUser. An existing entry
	 * with the same subscriber name is updated field by field under its lock and keeps its
	 * in-progress flag, sequence and pending call state; otherwise the new object is appended.
	 * E.g. if alice subscribes to bob again, her entry in bob's list gets the new dialog, expiry
	 * and contact, and any queued call state stays as it was.
	 */
	public void updateSubscription(String subscribedUser, SubscriberUser subscribedBy) {
		String subscribedByUser = "";
		try {

			subscribedByUser = subscribedBy.getSubscriber();
			if (helperIMS.isValidLogUser(subscribedUser) || helperIMS.isValidLogUser(subscribedByUser)) {
				logger.info("In updateSubscription method request SubscribedUser : {} : SubscribedBy {} :  received",
						subscribedUser, subscribedBy.getSubscriber());
			}
			// A copy-on-write list, so a notify pass that walks it on another thread is not
			// broken by a watcher added here.
			List<SubscriberUser> subscriberList = subscriptions.computeIfAbsent(subscribedUser,
					k -> new CopyOnWriteArrayList<SubscriberUser>());
			// found is reassigned for each element and the loop stops at the first match, so after
			// the loop it is true only if some entry matched. An empty list leaves it false.
			Boolean found = false;
			for (SubscriberUser subscriber : subscriberList) {
				found = subscriber.getSubscriber().equals(subscribedBy.getSubscriber());

				if (found.booleanValue()) {
					// If the lock is not free within 2 seconds the refresh is skipped, but found
					// stays true and the loop still breaks, so no duplicate entry is appended.
					if (subscriber.getLock().tryLock(2, TimeUnit.SECONDS)) {
						try {
							if (helperIMS.isValidLogUser(subscribedUser) || helperIMS.isValidLogUser(subscribedByUser)) {
								logger.info(
										"In updateSubscription method request from : {} : For User {} :  Dialog found updating dialog information",
										subscribedBy.getSubscriber(), subscribedUser);
							}
							subscriber.setEpoch(subscribedBy.getEpoch());
							subscriber.setExpires(subscribedBy.getExpires());
							subscriber.setSubscribeDialog(subscribedBy.getSubscribeDialog());
							subscriber.setSubscriptionHost(subscribedBy.getSubscriptionHost());
							subscriber.setActive(true);
							subscriber.setSubscribedTo(subscribedUser);
							subscriber.setContact(subscribedBy.getContact());
							subscriber.setHostAddress(subscribedBy.getHostAddress());
							subscriber.setHostPort(subscribedBy.getHostPort());
							subscriber.setRequest(subscribedBy.getRequest());
							subscriber.setExpirationTime(subscribedBy.getExpirationTime());
							subscriber.setExpirationDateTime(subscribedBy.getExpirationDateTime());
						} catch (Exception e) {
							logger.error(
									"Attempting lock in updateSubscription  method Error while updating subscription from : {} : for User {} :  Fetching",
									subscribedUser, subscribedBy.getSubscriber());
						} finally {
							subscriber.getLock().unlock();
						}
					}
					break;
				}
			}

			// No entry for this watcher yet, so the fresh SubscriberUser built by
			// handleSubscription joins the list as it is.
			if (Boolean.FALSE.equals(found)) {
				if (helperIMS.isValidLogUser(subscribedUser) || helperIMS.isValidLogUser(subscribedByUser)) {
					logger.info(
							"In updateSubscription method request from : {} : For User {} :  Dialog not found adding new dialog",
							subscribedBy.getSubscriber(), subscribedUser);
				}
				subscribedBy.setSubscribedTo(subscribedUser);
				subscriberList.add(subscribedBy);
			}
		} catch (Exception e) {
			logger.error(
					"Error in updateSubscription method while updating subscription from : {} : for User {} :  Fetching",
					subscribedUser, subscribedBy.getSubscriber());
		}
	}

	/**
	 * Marks the watcher subscribedBy of subscribedUser inactive without taking it out of the list.
	 * checkSubscription then skips it, while getUserSubscriptionList still shows it. Nothing
	 * changes when the user has no list, no entry matches, or the lock is not obtained within 2
	 * seconds.
	 */
	public void removeSubscription(String subscribedUser, String subscribedBy) {
		try {
			if (helperIMS.isValidLogUser(subscribedUser) || helperIMS.isValidLogUser(subscribedBy)) {
				logger.info("In removeSubscription method request from : {} : for User {} :  Fetching", subscribedUser,
						subscribedBy);
			}
			List<SubscriberUser> users = subscriptions.get(subscribedUser);
			if (users != null) {
				// Only the first matching subscriber is considered
				for (SubscriberUser subscriber : users) {
					if (subscriber.getSubscriber().equals(subscribedBy)) {
						if (subscriber.getLock().tryLock(2, TimeUnit.SECONDS)) {
							try {
								if (helperIMS.isValidLogUser(subscribedUser) || helperIMS.isValidLogUser(subscribedBy)) {
									logger.info(
											"In removeSubscription method request from : {} : for User {} :  Removing dialog",
											subscribedUser, subscribedBy);
								}
								subscriber.setActive(false);
							} catch (Exception e) {
								logger.error(
										"Error in removeSubscription method while removing subscription from : {} : for User {} :  Fetching",
										subscribedUser, subscribedBy);
							} finally {
								// Set again in finally so the entry ends up inactive even if the
								// logging above throws.
								subscriber.setActive(false);
								subscriber.getLock().unlock();
							}
						}
						break;
					}
				}
			}
		} catch (Exception e) {
			logger.error(
					"Error in removeSubscription method while removing subscription from : {} : for User {} :  Fetching",
					subscribedUser, subscribedBy);
		}
	}

	/**
	 * Returns the live list or null when the user has never been subscribed to. The catch covers a
	 * null key, which ConcurrentHashMap.get rejects by throwing.
	 */
	public List<SubscriberUser> getUserSubscription(String subscribeUser) {
		List<SubscriberUser> users = null;
		try {
			users = subscriptions.get(subscribeUser);
		} catch (Exception e) {
			logger.error("Error in getUserSubscription method {} \n:{}", subscribeUser, e.getLocalizedMessage(), e);
		}
		return users;
	}

	/**
	 * Builds a snapshot of the user's watchers as SubscriberUserModel rows and reads each atomic
	 * field once, without taking the entry lock. With no list for the user, forEach is called on
	 * null, and the method logs that and returns the empty list.
	 */
	public List<SubscriberUserModel> getUserSubscriptionList(String subscribeUser) {
		List<SubscriberUserModel> users = new ArrayList<SubscriberUserModel>();
		try {

			subscriptions.get(subscribeUser).forEach(row -> {
				users.add(new SubscriberUserModel(row.getSubscriber(), row.getEpoch(), row.getExpires(),
						row.getSubscriptionHost(), row.getContact(), row.isActive(), row.getSubscribedTo(),
						row.getInWIP().get(), row.getCurrentSequence().get(), row.getLastEvent().get(),
						row.getCurrentcallId().get(), row.getCallState().get(), row.getNextCallId().get(),
						row.getNextCallState().get()));
			});

		} catch (Exception e) {
			logger.error("Error in getUserSubscription method {} :\n{}", subscribeUser, e.getLocalizedMessage(), e);
		}
		return users;
	}

	/**
	 * Fans one event out to every watcher of subscribedUser. Each entry runs through
	 * updateStatusAndSendNotification while holding its lock, so events for one watcher never
	 * interleave. Entries that are inactive or past their expiry second are only logged.
	 */
	private void checkSubscription(String eventType, String subscribedUser, String toUser, String activeCallID,
			String callState, long packetSequence) {
		List<SubscriberUser> subscription = null;

		if (helperIMS.isValidLogUser(subscribedUser) || helperIMS.isValidLogUser(toUser)) {
			logger.info(
					"In checkSubscription method received -> eventType : {}, subscribedUser : {} , toUser : {}, activeCallID : {}, callState : {}, packetSequence : {}",
					eventType, subscribedUser, toUser, activeCallID, callState, packetSequence);
		}

		try {
			subscription = getUserSubscription(subscribedUser);

			if (subscription == null || subscription.isEmpty()) {

				if (helperIMS.isValidLogUser(subscribedUser) || helperIMS.isValidLogUser(toUser)) {
					logger.info(
							"In checkSubscription method No Subscription active/inactive found :  subscriptionUser : {}, activeCallID : {}, callState : {}",
							subscribedUser, activeCallID, callState);
				}
				return;
			}
			for (SubscriberUser subscribedBy : subscription) {
				// Expiry is checked to the second, e.g. with expires 4600 an event at epoch second
				// 4599 is processed and one at 4600 is not.
				if (subscribedBy.isActive() && Instant.now().getEpochSecond() < subscribedBy.getExpires()) {
					if (helperIMS.isValidLogUser(subscribedUser) || helperIMS.isValidLogUser(subscribedBy.getSubscriber())) {
						logger.info(
								"In checkSubscription method subscribedBy user is active. Processing notification for subscribedUser: {} to SubscribeByUser: {}",
								subscribedUser, subscribedBy.getSubscriber());
					}
					// A lock not obtained within 2 seconds means this watcher misses this event,
					// with no retry.
					if (subscribedBy.getLock().tryLock(2, TimeUnit.SECONDS)) {
						try {
							if (helperIMS.isValidLogUser(subscribedUser) || helperIMS.isValidLogUser(subscribedBy.getSubscriber())) {
								logger.info(
										"In checkSubscription method Lock acquired processing notification for subscriptionUser: {} to SubscribeUser: {}",
										subscribedUser, subscribedBy.getSubscriber());
							}
							updateStatusAndSendNotification(subscribedBy, eventType, subscribedUser, toUser,
									activeCallID, callState, packetSequence);
						} catch (Exception e) {

							logger.error(
									"Error in checkSubscription method While processing notification for subscriptionUser: {} to SubscribeUser: {}",
									subscribedUser, subscribedBy.getSubscriber());
						} finally {
							subscribedBy.getLock().unlock();
						}
					}
				} else {
					if (helperIMS.isValidLogUser(subscribedUser) || helperIMS.isValidLogUser(subscribedBy.getSubscriber())) {
						logger.info(
								"In checkSubscription method subscribedUser : {} is inactive. Not sending Notify for subscriptionUser: {} to SubscribedUser: {}",
								subscribedBy.getSubscriber(), subscribedUser, subscribedBy.getSubscriber());
					}
				}
			}
		} catch (Exception e) {
			logger.error("Error in checkSubscription method {} :\n{}", subscribedUser, e.getLocalizedMessage(), e);
		}

	}

	/**
	 * Per-watcher state machine, called with the watcher's lock held. 'request' sends at once when
	 * no NOTIFY is in progress and otherwise stores the call as pending. 're-request' for this
	 * watcher resends the current call. 'delivered', 'timeout' or 'error' for this watcher, with a
	 * sequence not below the last CSeq sent, clears the current call and then either sends the
	 * pending state or marks the watcher idle. Any other event type, or an event for a different
	 * watcher, does nothing.
	 */
	public void updateStatusAndSendNotification(SubscriberUser subscribedBy, String eventType, String subscribedUser,
			String toUser, String activeCallID, String callState, long packetSequence) {
		if (helperIMS.isValidLogUser(subscribedUser) || helperIMS.isValidLogUser(subscribedBy.getSubscriber())) {
			logger.info(
					"updateStatusAndSendNotification Processing : subscribedBy : {}, eventType : {} , subscribedUser : {}, toUser : {} , activeCallID : {}, callState : {}, packetSequence : {}",
					subscribedBy.getSubscriber(), eventType, subscribedUser, toUser, activeCallID, callState,
					packetSequence);
		}

		if (eventType.equals("request")) {
			if (!subscribedBy.getInWIP().get()) {
				subscribedBy.getLastEvent().getAndSet(eventType);
				subscribedBy.getInWIP().set(true);
				sendNotification(subscribedUser, subscribedBy, activeCallID, callState, eventType);
			} else {// Save the status
				// Only one pending state is kept: if 'ringing' and then 'confirmed' arrive during
				// one NOTIFY, only 'confirmed' is sent next.
				subscribedBy.getNextCallId().set(activeCallID);
				subscribedBy.getNextCallState().set(callState);
			}
		} else if (eventType.equals("re-request") && subscribedBy.getSubscriber().equals(toUser)) {
			// Resends the call id and state stored by the last sendNotification, and
			// sendNotification returns early if either is null.
			sendNotification(subscribedUser, subscribedBy, subscribedBy.getCurrentcallId().get(),
					subscribedBy.getCallState().get(), eventType);
		} else if ((eventType.equals("delivered") || eventType.equals("timeout") || eventType.equals("error"))
				&& subscribedBy.getSubscriber().equals(toUser)) {
			// Events with an older CSeq than the last NOTIFY are ignored, so a late answer to an
			// earlier NOTIFY cannot release the next one. E.g. with current sequence 7,
			// packetSequence 7 or 8 proceeds and 6 is only logged.
			if (packetSequence >= subscribedBy.getCurrentSequence().get()) { // Correct Order
				subscribedBy.getCurrentcallId().set("");
				subscribedBy.getCallState().set("");
				// A pending state is sent next with the in-progress flag still on, and the pending
				// slots are cleared after the send has read them. With nothing pending, the
				// watcher becomes idle so the next 'request' goes out at once.
				if (StringUtils.hasText(subscribedBy.getNextCallState().get())) {
					subscribedBy.getLastEvent().getAndSet("request");
					subscribedBy.getInWIP().set(true);
					sendNotification(subscribedUser, subscribedBy, subscribedBy.getNextCallId().get(),
							subscribedBy.getNextCallState().get(), eventType);
					subscribedBy.getNextCallId().set("");
					subscribedBy.getNextCallState().set("");
				} else {
					subscribedBy.getLastEvent().getAndSet("");
					subscribedBy.getInWIP().set(false);
				}
			} else {
				if (helperIMS.isValidLogUser(subscribedUser) || helperIMS.isValidLogUser(subscribedBy.getSubscriber())) {
					logger.info(
							"Sequence Out of packet Event : {} Subscribed User : {} To User : {} Active Call Id : {} Calls : {} Packet Sequence : {}",
							eventType, subscribedUser, toUser, activeCallID, callState, packetSequence);
				}
			}
		}
	}

	/**
	 * Builds and sends one in-dialog NOTIFY with the call id and state as dialog-info XML. It then
	 * records them, together with the NOTIFY's CSeq, on the watcher, so later events can be
	 * matched. The Subscription-State comes from the watcher's remaining time. Errors are logged,
	 * not thrown.
	 */
	public void sendNotification(String subscribedUser, SubscriberUser subscribedBy, String activeCallID,
			String callState, String eventType) {
		try {
			if (helperIMS.isValidLogUser(subscribedUser) || helperIMS.isValidLogUser(subscribedBy.getSubscriber())) {
				logger.info(
						"In sendNotification method  Processing : subscribedUser : {}, subscribedBy : {} , activeCallID : {}, callState : {} , eventType : {} ",
						subscribedUser, subscribedBy.getSubscriber(), activeCallID, callState, eventType);
			}
			// A 're-request' with a null call id or state sends nothing; every other event type
			// goes on.
			if (eventType.equals("re-request")) {
				if (activeCallID == null || callState == null) {
					return;
				}
			}
			subscribedBy.getInWIP().set(true);
			// Remaining seconds, clamped at 0. E.g. expires 4600 at epoch second 4000 gives 600,
			// while at 4700 it gives -100, which becomes 0 and yields a terminated NOTIFY.
			int expireTimeOut = (int) (subscribedBy.getExpires() - Instant.now().getEpochSecond());
			final ExpiresHeader expires = helperIMS.getHeaderFactory()
					.createExpiresHeader((expireTimeOut > 0) ? expireTimeOut : 0);
			if (helperIMS.isValidLogUser(subscribedUser) || helperIMS.isValidLogUser(subscribedBy.getSubscriber())) {
				logger.info(
						"In sendNotification method creating Notify of Subscriber {} : SubscriptionHost {} : contact {}",
						subscribedBy.getSubscriber(), subscribedBy.getSubscriptionHost(), subscribedBy.getContact());
			}

			// The stored dialog must be set, or this throws and the NOTIFY is only logged as an
			// error. Its local sequence number is advanced before the request is built.
			Dialog dialog = subscribedBy.getSubscribeDialog();
			dialog.incrementLocalSequenceNumber();

			Request notifyRequest = dialog.createRequest("NOTIFY");

			notifyRequest = helperIMS.removeRouteHeaders(notifyRequest, "sendNotification");

			// The Request-URI is the Contact stored from the SUBSCRIBE; the cast requires it to
			// parse as a SIP URI.
			SipURI contactUri = (SipURI) helperIMS.getAddressFactory().createURI(subscribedBy.getContact());

			notifyRequest.setRequestURI(contactUri);

			// The Contact shows the watched user at the forwarding address and port over UDP.
			SipURI contactSipURI = helperIMS.getAddressFactory().createSipURI(subscribedUser,
					Constants.FORWARDING_IP_ADDRESS);
			contactSipURI.setPort(Constants.FORWARDING_PORT);
			contactSipURI.setTransportParam("UDP");

			Address contactAddress = helperIMS.getAddressFactory().createAddress(contactSipURI);
			ContactHeader contactHeader = helperIMS.getHeaderFactory().createContactHeader(contactAddress);
			notifyRequest.setHeader(contactHeader);

			// Same routing rule as the first NOTIFY in handleSubscription. Calling equals on the
			// constant keeps a null subscription host from throwing.
			if (StringUtils.hasLength(Constants.FORWARDING_IP_ADDRESS)
					&& Constants.FORWARDING_IP_ADDRESS_WITH_PORT.equals(subscribedBy.getSubscriptionHost())) {
				SipURI proxyUri = helperIMS.getAddressFactory().createSipURI(null, Constants.FORWARDING_IP_ADDRESS);
				proxyUri.setPort(Constants.FORWARDING_PORT);
				proxyUri.setLrParam();
				proxyUri.setTransportParam("UDP");

				RouteHeader routeHeader = helperIMS.getHeaderFactory()
						.createRouteHeader(helperIMS.getAddressFactory().createAddress(proxyUri));
				notifyRequest.addFirst(routeHeader);
			}
			helperIMS.setUserAgentHeaderRequest(notifyRequest, "sendNotification");

			SubscriptionStateHeader subscriptionState = null;
			if (expires.getExpires() > 0) {
				subscriptionState = helperIMS.getHeaderFactory().createSubscriptionStateHeader("active");
				subscriptionState.setExpires(expires.getExpires());
			} else {
				// With no time left the NOTIFY says terminated;reason=timeout and the watcher is
				// marked inactive, so later events skip it.
				subscriptionState = helperIMS.getHeaderFactory().createSubscriptionStateHeader("terminated");
				subscriptionState.setReasonCode("timeout");
				removeSubscription(subscribedUser, subscribedBy.getSubscriber());
			}
			notifyRequest.addHeader(subscriptionState);

			// A version 1 body with one dialog element: its id is the call id, direction is
			// recipient, and the call state goes in <state>.
			String notifyContentStr = "<?xml version=\"1.0\"?>\r\n"
					+ "<dialog-info xmlns=\"urn:ietf:params:xml:ns:dialog-info\" version=\"1\" state=\"full\" entity=\"sip:#subscriberUser@#subscriberIP\">\r\n"
					+ "<dialog id=\"#activeCallID\" direction=\"recipient\">\r\n" + "<state>#callState</state>\r\n"
					+ "</dialog>\r\n" + "</dialog-info>";

			notifyContentStr = notifyContentStr.replace("#activeCallID", activeCallID)
					.replace("#subscriberUser", subscribedUser)
					.replace("#subscriberIP", Constants.FORWARDING_IP_ADDRESS).replace("#callState", callState);

			byte[] contentBytes = notifyContentStr.getBytes();
			ContentTypeHeader contentTypeHeader = helperIMS.getHeaderFactory().createContentTypeHeader("application",
					"dialog-info+xml");
			notifyRequest.setContent(contentBytes, contentTypeHeader);
			CSeqHeader cseqHeader = (CSeqHeader) notifyRequest.getHeader(CSeqHeader.NAME);

			// Recorded before sending. Later event sequences are compared with currentSequence,
			// and 're-request' resends currentcallId and callState.
			subscribedBy.getCurrentcallId().getAndSet(activeCallID);
			subscribedBy.getCallState().getAndSet(callState);
			subscribedBy.getCurrentSequence().set(cseqHeader.getSeqNumber());

			if (helperIMS.isValidLogUser(subscribedUser) || helperIMS.isValidLogUser(subscribedBy.getSubscriber())) {
				logger.info(
						"In sendNotification method Notify Sent for subscriptionUser: {} to SubscribeUser: {} : Sequence {} NotifyPacket: \r\n{} ",
						subscribedUser, subscribedBy.getSubscriber(), cseqHeader.getSeqNumber(), notifyRequest);
			}

			// Sent inside the watcher's stored dialog through a new client transaction.
			ClientTransaction ct = helperIMS.getSipProvider().getNewClientTransaction(notifyRequest);
			dialog.sendRequest(ct);
		} catch (Exception e) {
			logger.error("Error in sendNotification method while sending Notify for {} : to : {} \n{}", subscribedUser,
					subscribedBy.getSubscriber(), e);
		}
	}
}
