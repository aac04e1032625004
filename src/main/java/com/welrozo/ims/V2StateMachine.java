/*
 * Tracks the live state of SIP call dialogs in memory as a Spring service. It is fed by handler
 * calls for INVITE, BYE, CANCEL, REFER and INVITE responses, and each call names its dialog by a
 * key the caller supplies. An INVITE for an unknown key creates a StateDialog in stateMap and
 * indexes that key by Call-ID and by user. Later messages move the dialog through states such as
 * trying, ringing, confirmed, stale, cancelled, declined, unavailable and terminated, and many of
 * these changes are copied onto the partner leg that findByLinkedCallIdAndDirection finds through
 * a shared link id. Each change runs under the dialog's own lock with a two-second wait, and an
 * ended dialog is removed, with its index entries, by a task the shared scheduler runs ten seconds
 * later.
 */
package com.welrozo.ims;

import com.welrozo.condition.EnableIMSV2_SERVER;
import com.welrozo.condition.EnableV2StateMachine;
import com.welrozo.helper.Constants;
import com.welrozo.interfaces.sip.address.Address;
import com.welrozo.interfaces.sip.address.SipURI;
import com.welrozo.interfaces.sip.header.CallIdHeader;
import com.welrozo.interfaces.sip.header.ContactHeader;
import com.welrozo.interfaces.sip.header.ContentLengthHeader;
import com.welrozo.interfaces.sip.header.ReferToHeader;
import com.welrozo.interfaces.sip.header.ToHeader;
import com.welrozo.interfaces.sip.message.Request;
import com.welrozo.interfaces.sip.message.Response;
import com.welrozo.javax.sip.header.extensions.ReferredByHeader;
import com.welrozo.javax.sip.header.extensions.ReplacesHeader;
import com.welrozo.javax.sip.stack.SIPDialog;
import com.welrozo.model.StateDialog;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.PreDestroy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Service;

/**
 * Loaded only when both the EnableV2StateMachine and EnableIMSV2_SERVER conditions match. All
 * dialog state lives in the instance maps below, so it exists only as long as this bean.
 */
@Service
@Conditional({EnableV2StateMachine.class,EnableIMSV2_SERVER.class})
public class V2StateMachine { 
	private static final Logger logger = LogManager.getLogger(V2StateMachine.class); 
	private static String className = "V2StateMachine";
	
	// Supplies the custom log calls, the epoch-to-date conversion getISTfromEpoch and
	// extensionMap, whose value lists hold the extension type at index 3.
	@Autowired
	HelperIMS helperIMS;
	
	// Runs this class's delayed tasks: the check for dialogs left in trying and the ten-second
	// removal of ended dialogs. The pool size comes from Constants.MAX_POOL_SIZE.
	private ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(Constants.MAX_POOL_SIZE);

	// The pool stops with the bean, so its threads do not outlive the application context.
	@PreDestroy
	public void shutdownScheduler() {
		scheduler.shutdownNow();
	}
	
	private ReentrantLock rluIpLock = new ReentrantLock();
	
	// Primary store from the caller-supplied dialog key to its StateDialog. Entries are created
	// only by onInviteUpdate and removed only by the task that scheduleRemoveDialog queues, and
	// every handler looks its dialog up here.
	private ConcurrentHashMap<String, StateDialog> stateMap = new ConcurrentHashMap<>();

    private ConcurrentHashMap<String, List<String>> subscribeMap = new ConcurrentHashMap<>();
    
    // Index from Call-ID to the set of dialog keys stored with it, so one Call-ID can lead to
    // several legs. Keys are added in onInviteUpdate and pruned by the removal task.
    private ConcurrentHashMap<String, ConcurrentSkipListSet<String>> keyCallIdMap = new ConcurrentHashMap<>();
    
    // Index from user part to dialog keys, filled with both the local and the remote user of each
    // new dialog and pruned the same way as keyCallIdMap.
    private ConcurrentHashMap<String, ConcurrentSkipListSet<String>> keyUserMap = new ConcurrentHashMap<>();

    // The first INVITE for a key creates and indexes a new StateDialog, and any later INVITE for
    // that key is handled as a re-INVITE that refreshes the CSeq and hold fields. The two received
    // user arguments are used only in log lines. Every exception ends in the final catch, so a
    // step that fails leaves the maps as they stood at that point.
    public void onInviteUpdate(SIPDialog inviteDialog, String key, String receivedFromUser, String receivedToUser) {
        String functionName = "onInviteUpdate";
        try {
            helperIMS.printCustomLogs(className, functionName, "info", receivedFromUser, receivedToUser, "Recieved INVITE dialog for DialogCallId: "+inviteDialog.getCallId().getCallId()+" fromRegistrar: " + inviteDialog.isServer() + " key: " + key + " ReceivedFromUser: " + receivedFromUser + " ReceivedToUser: " + receivedToUser);
                Boolean isServer = inviteDialog.isServer();
                Long epochMillis = System.currentTimeMillis();

                String callId = Optional.ofNullable(inviteDialog.getCallId())
                        .map(CallIdHeader::getCallId)
                        .orElse(null);
                
                // A dialog without a Call-ID could not be indexed or found again later, so nothing
                // is stored for it.
                if(callId == null) {
	            	helperIMS.printCustomLogs(className, functionName, "error", receivedFromUser, receivedFromUser, "CallId is null for key: " + key);
	            	return;
	            }
                
                
                // The 'to' values are taken from the dialog's local party and the 'from' values
                // from its remote party, and every from/to value below follows this mapping.
                Address toHeader = inviteDialog.getLocalParty();
                Address fromHeader = inviteDialog.getRemoteParty();

                // The casts assume SIP URIs, so a party with any other URI type throws here and
                // ends in the outer catch.
                SipURI fromURI = fromHeader != null ? (SipURI) fromHeader.getURI() : null;
                SipURI toURI = toHeader != null ? (SipURI) toHeader.getURI() : null;
                
                String fromUser = fromURI != null ? fromURI.getUser() : null;
				String toUser = toURI != null ? toURI.getUser() : null;
				
                // CSeq and From tag are read from the side that sent the INVITE: the remote side
                // when the dialog is server-side, the local side otherwise.
                long cSeqNumber = isServer ? inviteDialog.getRemoteSeqNumber() : inviteDialog.getLocalSeqNumber();

                String fromTag = isServer ? inviteDialog.getRemoteTag() : inviteDialog.getLocalTag();

                String toTag = isServer ? inviteDialog.getLocalTag() : inviteDialog.getRemoteTag();

                // Headers, body and Request-URI all come from the dialog's last transaction, so
                // without that transaction there is nothing to record.
                Request request = inviteDialog.getLastTransaction() != null ? inviteDialog.getLastTransaction().getRequest() : null;

                if (request == null || request.getRequestURI() == null) {
                    helperIMS.printCustomLogs(className, functionName, "error", fromUser,toUser, "Request or RequestURI is null for callId: " + callId);
                    return;
                }
                // A request without a Contact header throws here and is only logged by the outer
                // catch.
                Address contactHeader = ((ContactHeader) request.getHeader("Contact")).getAddress();
                
                ToHeader requestToHeader = (ToHeader) request.getHeader("To");
                String fieldName = "Referred-CallId";
				// A Referred-CallId parameter inside the To header names the dialog that a blind
				// transfer came from. findReplaceHeader extracts its value and findKeyByCallId
				// turns that value into the stored key, or null when no such dialog is stored.
				String referredCallId = findReplaceHeader(requestToHeader.toString(), fieldName, receivedFromUser,
						receivedToUser);
				String referredKey = referredCallId != null ? findKeyByCallId(referredCallId) : null;
                
                SipURI requestUri = (SipURI) request.getRequestURI();

                // Present on attended-transfer INVITEs and used below to copy transfer fields from
                // the dialog being replaced.
                ReplacesHeader replacesHeader = (ReplacesHeader) request.getHeader(ReplacesHeader.NAME);
                
                // The link id ties the two legs of one call together. For a server-side dialog it
                // is the key itself. For a client-side dialog it is the Call-ID joined to toUser
                // by a colon, so Call-ID abc and user 200 give abc:200.
                String linkCallId = isServer ? key : callId+":"+toUser;
                
                // Computed once at creation and stored; later INVITEs for the same key do not
                // recompute it.
                String callDirection = callDirectionCheck(fromUser, toUser);

                // An unknown key means a new dialog; a known key means this INVITE updates the
                // existing one.
                if (!stateMap.containsKey(key)) {
                    helperIMS.printCustomLogs(className, functionName, "info", fromUser, toUser, "No Existing StateDialog is found, creating new for callId : " + callId);

                    // New dialogs start in trying. localUser and localNumber take the 'from' side,
                    // and remoteUser and remoteNumber the 'to' side, as mapped above.
                    StateDialog inviteStateDialog = new StateDialog();
                    inviteStateDialog.setCallId(callId);
                    inviteStateDialog.setState("trying");
                    inviteStateDialog.setLocalUser(fromUser);
                    inviteStateDialog.setRemoteUser(toUser);
					inviteStateDialog.setLocalNumber(fromURI != null ? fromURI.toString() : null);
					inviteStateDialog.setRemoteNumber(toURI != null ? toURI.toString() : null);
                    
                    // The From tag goes into localTag on server-side dialogs and into remoteTag on
                    // client-side ones. handleInviteResponse later fills the other slot from the
                    // To tag.
                    if (isServer) {
                        inviteStateDialog.setLocalTag(fromTag);
                    } else {
                        inviteStateDialog.setRemoteTag(fromTag);
                    }
                    inviteStateDialog.setLocalContact(contactHeader.getURI().toString());
                    // epoch holds the creation time in milliseconds as a string, and epochDate
                    // holds its form from helperIMS.getISTfromEpoch.
                    inviteStateDialog.setEpoch(String.valueOf(epochMillis));
					inviteStateDialog.setEpochDate(helperIMS.getISTfromEpoch(epochMillis, TimeUnit.MILLISECONDS));
                    inviteStateDialog.setCseqNumber(String.valueOf(cSeqNumber));
                    inviteStateDialog.setCallDirection(callDirection);
                    // Direction is initiator for server-side and recipient for client-side
                    // dialogs. Linked legs must differ here, because
                    // findByLinkedCallIdAndDirection matches only a partner with the other
                    // direction.
                    inviteStateDialog.setDirection(isServer ? "initiator" : "recipient");

                    // For a server-side dialog the link id equals key, which this branch has just
                    // found absent, so linking normally happens when a client-side leg arrives
                    // whose link id names a stored leg. Both legs then share linkCallId. The
                    // stored leg's remote contact and the new leg's local contact become the
                    // Request-URI, and the new leg's remote contact becomes the stored leg's local
                    // contact.
                    if(linkCallId != null && stateMap.containsKey(linkCallId)) {
                          StateDialog linkStateDialog = stateMap.get(linkCallId);
                          linkStateDialog.setRemoteContact(requestUri.toString());
                          linkStateDialog.setLinkCallId(linkCallId);
                          inviteStateDialog.setLocalContact(requestUri.toString());
                          inviteStateDialog.setRemoteContact(linkStateDialog.getLocalContact());
                          inviteStateDialog.setLinkCallId(linkCallId);
                    }
                    
//					If referredKey was not null then referredDialog should be there and we have to map
					if(referredKey != null) {
						// Transfer fields are copied from the dialog that made the blind transfer,
						// and the type is fixed as blind_transfer. When that dialog is already
						// gone, nothing is copied.
						StateDialog referredDialog = referredKey != null ? stateMap.get(referredKey) : null;

						if(referredDialog != null) {
							inviteStateDialog.setReferredBy(referredDialog.getReferredBy());
							inviteStateDialog.setReferTo(referredDialog.getReferTo());
							inviteStateDialog.setTransferredBy(referredDialog.getTransferredBy());
							inviteStateDialog.setTransferredTo(referredDialog.getTransferredTo());
							inviteStateDialog.setTransferType("blind_transfer");
						}	
					}
                    
                    // An INVITE with a Replaces header takes the transfer details and transfer
                    // type from the dialog it replaces, when that dialog is known.
                    String replacesKey = replacesHeader != null && replacesHeader.getCallId() != null ? findKeyByCallId(replacesHeader.getCallId()) : null;
                    StateDialog replacesStateDialog = replacesKey != null ? stateMap.get(replacesKey) : null;

					if(replacesStateDialog != null) {
						inviteStateDialog.setReferredBy(replacesStateDialog.getReferredBy());
						inviteStateDialog.setReferTo(replacesStateDialog.getReferTo());
						inviteStateDialog.setTransferredBy(replacesStateDialog.getTransferredBy());
						inviteStateDialog.setTransferredTo(replacesStateDialog.getTransferredTo());
						inviteStateDialog.setTransferType(replacesStateDialog.getTransferType());
					}

                    // The dialog is stored only after all of its fields are set, and only then
                    // indexed under its Call-ID and users.
                    stateMap.put(key, inviteStateDialog);

                    keyCallIdMap.computeIfAbsent(callId, k -> new ConcurrentSkipListSet<>()).add(key);
                    
                    // A party without a user part is indexed under no user.
                    if (fromUser != null) {
                        keyUserMap.computeIfAbsent(fromUser, k -> new ConcurrentSkipListSet<>()).add(key);
                    }
                    if (toUser != null) {
                        keyUserMap.computeIfAbsent(toUser, k -> new ConcurrentSkipListSet<>()).add(key);
                    }

                    // The trying check is queued only when the timer constant is positive. With
                    // zero or less, a dialog that never gets a response stays in stateMap until
                    // some later handler queues its removal.
                    if(Constants.BACKGROUND_TASK_TIMER_IN_MINUTES > 0)
                    scheduler.schedule(() -> {
                        checkResponseTrying(key);
                    }, Constants.BACKGROUND_TASK_TIMER_IN_MINUTES, TimeUnit.MINUTES);

                } else {
                    // Re-INVITE path: the partner leg is looked up before any lock is taken,
                    // through the stored linkCallId and direction.
                    StateDialog inviteStateDialog = stateMap.get(key);

                    linkCallId = inviteStateDialog != null ? findByLinkedCallIdAndDirection(inviteStateDialog.getLinkCallId(), inviteStateDialog.getDirection()) : null;

                    StateDialog linkStateDialog = linkCallId != null ? stateMap.get(linkCallId) : null;

                    if (inviteStateDialog != null) {
                        try {
                            // Runs only if this dialog's lock is won within two seconds; otherwise
                            // updateStateWithLock skips the whole update.
                            updateStateWithLock(inviteStateDialog, () -> {
                	        	// A body containing a=inactive or a=sendonly marks hold; any other
                	        	// body, or no body, clears the hold.
                	        	boolean holdRequestFlag = isHoldRequest(request);
								System.out.println(request.toString());
                                inviteStateDialog.setCseqNumber(String.valueOf(cSeqNumber));

                                // Hold fields change only when a To tag exists, that is for an
                                // INVITE inside an established dialog; an INVITE without one
                                // updates only the CSeq. Example: a re-INVITE from user 100 with
                                // a=sendonly sets holdState true, holdBy 100 and holdTo the local
                                // user, and a later re-INVITE with a=sendrecv sets false and
                                // clears both.
                                if (toTag != null) {
                                    inviteStateDialog.setHoldState(holdRequestFlag ? "true" : "false");
                                    inviteStateDialog.setHoldBy(holdRequestFlag ? fromUser : null);
                                    inviteStateDialog.setHoldTo(holdRequestFlag ? toUser : null);

                                    // The partner's lock is taken while this dialog's lock is
                                    // still held, and the partner gets the same hold values.
                                    if (linkStateDialog != null) {
                                    	try {
                                            updateStateWithLock(linkStateDialog, () -> {
                                                linkStateDialog.setHoldState(holdRequestFlag ? "true" : "false");
                                                linkStateDialog.setHoldBy(holdRequestFlag ? fromUser : null);
                                                linkStateDialog.setHoldTo(holdRequestFlag ? toUser : null);
                                            });
                                        } catch (Exception e1) {
                                        	logger.error("Error updating linkStateDialog for linkCallId {}: {}", callId, e1.getMessage(), e1);
                                        } 
                                    }
                                }
                            });
                        } catch (Exception e) {
                        	logger.error("Error locking inviteStateDialog for callId {}: {}", key, e.getMessage(), e);
                        }
                    }
                }
        } catch(Exception e) {
        	logger.error("Error: {} in onInviteUpdate method. inviteDialogCallID: {}", e.getMessage(), inviteDialog.getCallId().getCallId(), e);
        }
    }
    
    // Runs once, BACKGROUND_TASK_TIMER_IN_MINUTES after the dialog was created. A dialog still in
    // trying at that point, meaning no handler has moved it on, is queued for removal. Any other
    // state, or a missing entry, is left alone.
    private void checkResponseTrying(String key) {
    	String functionName = "checkResponseTrying";
    	try {
    		if (stateMap.containsKey(key) && "trying".equals(stateMap.get(key).getState())) {
                scheduleRemoveDialog(key);
                helperIMS.printCustomLogs(className, functionName, "info", stateMap.get(key).getLocalUser(), stateMap.get(key).getRemoteUser(), "Dialog stuck in trying, scheduled removal of dialog for key: " + key);
            }
    	} catch (Exception e) {
    		logger.error("Error: {} in checkResponseTrying method for key: {}", e.getMessage(), key, e);
    	}
    }
    
    // Classifies a call from the two user parts using helperIMS.extensionMap. When both users are
    // known, the result is INT if both types are internal, otherwise the type of the side that is
    // not internal, or fromType when neither side is internal. Only from known gives OUT and only
    // to known gives IN. Neither known, a null argument or any exception gives INT. Example: from
    // type agent and to type X returns X.
    private String callDirectionCheck(String fromExtension, String toExtension) {
		String functionName = "callDirectionCheck";

		try {
			helperIMS.printCustomLogs(className,functionName,"info", fromExtension, toExtension,"Received fromExtension: " + fromExtension + " toExtension: " + toExtension);

			if(fromExtension == null || toExtension == null)
				return "INT";

			if (helperIMS.extensionMap.containsKey(fromExtension) && helperIMS.extensionMap.containsKey(toExtension)) {
				String fromType = helperIMS.extensionMap.get(fromExtension).get(3);
				String toType = helperIMS.extensionMap.get(toExtension).get(3);

				if (isInternal(fromType) && isInternal(toType)) {
					return "INT";
				} else if (isInternal(fromType)) {
					return toType;
				} else if (isInternal(toType)) {
					return fromType;
				} else {
					return fromType;
				}

			} else if (helperIMS.extensionMap.containsKey(fromExtension)) {
				return "OUT";
			} else if (helperIMS.extensionMap.containsKey(toExtension)) {
				return "IN";
			}  else {
				return "INT";
			}
		} catch (Exception e) {
			logger.error("Receved Error :{}  in callDirectionCheck Method while processing from : {} and to : {} extensions", e.getLocalizedMessage(), fromExtension, toExtension, e);
			return "INT";
		}
	}

	// Internal types are phone, agent, fax and remoteUser, compared without case. A null type
	// throws, which callDirectionCheck turns into INT.
	private boolean isInternal(String extensionType) {
		return extensionType.equalsIgnoreCase("phone") || extensionType.equalsIgnoreCase("agent")
				|| extensionType.equalsIgnoreCase("fax") || extensionType.equalsIgnoreCase("remoteUser");
	}
    
	// Detects hold by a plain substring search of the body, decoded with the platform default
	// charset, and only when Content-Length is above zero. a=inactive or a=sendonly anywhere in
	// the body, in any media section, counts as hold.
	public boolean isHoldRequest(Request request) {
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

    // Handles a BYE for the dialog under key. The dialog and its partner leg become stale and
    // record the disconnecting users and the end time. Both keys are then handed to
    // scheduleRemoveDialog whether or not the locked update ran.
    public void onByeUpdate(SIPDialog byeDialog, String key, String receivedFromUser, String receivedToUser) {
    	String functionName = "onByeUpdate";
    	try {
            helperIMS.printCustomLogs(className, functionName, "info", receivedFromUser, receivedToUser, "Recieved BYE dialog for DialogCallId: " + byeDialog.getCallId().getCallId() + " key: " + key + " ReceivedFromUser: " + receivedFromUser + " ReceivedToUser: " + receivedToUser);
                Boolean isServer = byeDialog.isServer();
                Long epochMillis = System.currentTimeMillis();
                
                Address toHeader = byeDialog.getLocalParty();
                Address fromHeader = byeDialog.getRemoteParty();

                SipURI fromURI = fromHeader != null ? (SipURI) fromHeader.getURI() : null;
                SipURI toURI = toHeader != null ? (SipURI) toHeader.getURI() : null;

                // CSeq is taken from the side that sent the BYE, as in onInviteUpdate.
                long cSeqNumber = isServer ? byeDialog.getRemoteSeqNumber() : byeDialog.getLocalSeqNumber();

                StateDialog stateDialog = stateMap.get(key);

                // The partner is found before locking, so a partner stored after this point is not
                // updated by this BYE.
                String linkCallId = stateDialog != null ? findByLinkedCallIdAndDirection(stateDialog.getLinkCallId(), stateDialog.getDirection()) : null;

                StateDialog linkStateDialog = linkCallId != null ? stateMap.get(linkCallId) : null;

                if (stateDialog != null) {
                    updateStateWithLock(stateDialog, () -> {
                        stateDialog.setCseqNumber(String.valueOf(cSeqNumber));
                        stateDialog.setState("stale");
                        // disconnectedBy is the 'from' (remote party) user and disconnectedTo is
                        // the 'to' (local party) user, and both legs get the same values.
                        stateDialog.setDisconnectedBy(fromURI != null ? fromURI.getUser() : null);
                        stateDialog.setDisconnectedTo(toURI != null ? toURI.getUser() : null);
                        stateDialog.setEndEpoch(String.valueOf(epochMillis));
    					stateDialog.setEndEpochDate(helperIMS.getISTfromEpoch(epochMillis, TimeUnit.MILLISECONDS));

                        if (linkStateDialog != null) {
                        	try {
                                // Nested under this dialog's lock; the partner gets the same CSeq,
                                // state and end time.
                                updateStateWithLock(linkStateDialog, () -> {
                                    linkStateDialog.setCseqNumber(String.valueOf(cSeqNumber));
                                    linkStateDialog.setState("stale");
                                    linkStateDialog.setDisconnectedBy(fromURI != null ? fromURI.getUser() : null);
                                    linkStateDialog.setDisconnectedTo(toURI != null ? toURI.getUser() : null);
                                    linkStateDialog.setEndEpoch(String.valueOf(epochMillis));
        					    	linkStateDialog.setEndEpochDate(helperIMS.getISTfromEpoch(epochMillis, TimeUnit.MILLISECONDS));
                                });
                            } catch (Exception e1) {
                            	logger.error("Error updating linkStateDialog in onByeUpdate for callId {}: {}", linkCallId, e1.getMessage(), e1);
                            }
                        }
                    });
                }
                // Removal is queued outside the lock, so it happens even when the lock was not won
                // and the state was left unchanged.
                scheduleRemoveDialog(key);
                if(linkCallId != null) scheduleRemoveDialog(linkCallId);
            } catch(Exception e) {
                logger.error("Error: {} in onByeUpdate method ByeDialogCallID: {},key: {}", e.getLocalizedMessage(), byeDialog.getCallId().getCallId(), key, e);
            } 
        }

    // Handles a CANCEL: marks the dialog under key and its partner cancelled with the disconnect
    // data and end time, then queues both for removal.
    public void onCancelUpdate(SIPDialog cancelDialog, String key, String receivedFromUser, String receivedToUser) {
    	String functionName = "onCancelUpdate";
    	try {
    		helperIMS.printCustomLogs(className, functionName, "info", receivedFromUser, receivedToUser, "Recieved CANCEL dialog for DialogCallId: "+cancelDialog.getCallId().getCallId()+" key: " + key + " ReceivedFromUser: " + receivedFromUser + " ReceivedToUser: " + receivedToUser);
                Long epochMillis = System.currentTimeMillis();
                
                Address toHeader = cancelDialog.getLocalParty();
                Address fromHeader = cancelDialog.getRemoteParty();

                SipURI fromURI = fromHeader != null ? (SipURI) fromHeader.getURI() : null;
                SipURI toURI = toHeader != null ? (SipURI) toHeader.getURI() : null;

                // CSeq is always read from the remote side here, whichever side the dialog is on.
                long cSeqNumber = cancelDialog.getRemoteSeqNumber();

                StateDialog stateDialog = stateMap.get(key);

                String linkCallId = stateDialog != null ? findByLinkedCallIdAndDirection(stateDialog.getLinkCallId(), stateDialog.getDirection()) : null;

                StateDialog linkStateDialog = linkCallId != null ? stateMap.get(linkCallId) : null;

                // The update runs only when the CANCEL's CSeq is not lower than the stored one.
                // For example, stored 2 and CANCEL 2 updates, while stored 3 and CANCEL 2 does
                // not. The stored string is parsed, so a non-numeric value throws into the outer
                // catch.
                if (stateDialog != null && cSeqNumber >= Long.parseLong(stateDialog.getCseqNumber())) {
                    updateStateWithLock(stateDialog, () -> {
                        stateDialog.setCseqNumber(String.valueOf(cSeqNumber));
                        stateDialog.setState("cancelled");
                        stateDialog.setDisconnectedBy(fromURI != null ? fromURI.getUser() : null);
                        stateDialog.setDisconnectedTo(toURI != null ? toURI.getUser() : null);
                        stateDialog.setEndEpoch(String.valueOf(epochMillis));
    					stateDialog.setEndEpochDate(helperIMS.getISTfromEpoch(epochMillis, TimeUnit.MILLISECONDS));

                        if (linkStateDialog != null) {
                        	try {
                                updateStateWithLock(linkStateDialog, () -> {
                                    linkStateDialog.setCseqNumber(String.valueOf(cSeqNumber));
                                    linkStateDialog.setState("cancelled");
                                    linkStateDialog.setDisconnectedBy(fromURI != null ? fromURI.getUser() : null);
                                    linkStateDialog.setDisconnectedTo(toURI != null ? toURI.getUser() : null);
                                    linkStateDialog.setEndEpoch(String.valueOf(epochMillis));
        					        linkStateDialog.setEndEpochDate(helperIMS.getISTfromEpoch(epochMillis, TimeUnit.MILLISECONDS));
                                });
                            } catch (Exception ex) {
                            	logger.error("Error updating linkStateDialog in onCancelUpdate for callId {}: {}", linkCallId, ex.getMessage(), ex);
                            }
                        }
                    });
                }
                // Removal is queued whether or not the CSeq check passed.
                scheduleRemoveDialog(key);
                if(linkCallId != null) {
                	scheduleRemoveDialog(linkCallId);
                }
            } catch(Exception e) {
                logger.error("Error: {} in onCancelUpdate method CancelDialogCallId: {}", e.getLocalizedMessage(), cancelDialog.getCallId().getCallId(), e);
            } 
        }

    // Entry point for responses on a dialog. It returns without change when the Call-ID is
    // missing, the key is unknown or the dialog's state is in HelperIMS.DISCONNECTED_STATES. Only
    // responses to INVITE are passed on to handleInviteResponse.
    public void updateResponse(SIPDialog responseDialog, String key, String receivedFromUser, String receivedToUser) {
        String functionName = "updateResponse";
        helperIMS.printCustomLogs(className, functionName, "info", receivedFromUser, receivedToUser, "Received " + responseDialog.getMethod().toUpperCase() + " response Dialog for DialogCallId : " + responseDialog.getCallId().getCallId() + " fromRegistrar: " + responseDialog.isServer() + " key: " + key + " receivedfromUser: "+receivedFromUser + " receivedTouser: "+ receivedToUser);

        Long epochMillis = System.currentTimeMillis();
        Boolean isServer = responseDialog.isServer();
        try {
            CallIdHeader callIdHeader = responseDialog.getCallId();
            String callID = callIdHeader != null ? callIdHeader.getCallId() : null;

            if(callID == null || !stateMap.containsKey(key)) {
            	helperIMS.printCustomLogs(className, functionName, "info", receivedFromUser, receivedToUser, "No Existing StateDialog is found for callID : " + callID +" for Key: " + key);
                return;
            }
            
            StateDialog responseStateDialog = stateMap.get(key);
            
            // Ended dialogs keep their final state, so late responses cannot reopen them.
            if (HelperIMS.DISCONNECTED_STATES.contains(responseStateDialog.getState())) { 
                return;
            }
            
            Address toHeader = responseDialog.getLocalParty();
            Address fromHeader = responseDialog.getRemoteParty();

            SipURI fromURI = fromHeader != null ? (SipURI) fromHeader.getURI() : null;
            SipURI toURI = toHeader != null ? (SipURI) toHeader.getURI() : null;

            // The To tag lives on the local side for server-side dialogs and on the remote side
            // otherwise.
            String toTag = isServer ? responseDialog.getLocalTag() : responseDialog.getRemoteTag();

            // Status code and method come from the dialog's last response, not from a response
            // object passed in.
            int statusCode = responseDialog.getLastResponseStatusCode();

            if(responseDialog.getLastResponseMethod().equals("INVITE")) {
            	handleInviteResponse(statusCode, responseStateDialog, epochMillis, toURI, fromURI, toTag, isServer, key);
            }
        } catch(Exception e) {
        	logger.error("Error : {} in updateResponse method ResponseDialogCallId : {},key:{} ", e.getLocalizedMessage(), responseDialog.getCallId().getCallId(), key, e);
        }
    }
    
    // Maps an INVITE response status to a dialog state. 180 and 183 give ringing; 200, 202 and 204
    // give confirmed; 480 gives unavailable, 486 declined, 487 cancelled, and any other code of
    // 400 or more gives terminated. 407, and any other code below 400, change nothing. Each
    // failure state is copied to the partner leg, and both legs are queued for removal.
    private void handleInviteResponse(int statusCode, StateDialog stateDialog, Long epochMillis, SipURI toURI, SipURI fromURI, String toTag, Boolean isServer, String key) throws Exception {
    	String functionName = "hanldeInviteResponse";
        // fromURI and toURI are dereferenced here and in the failure branches, so a null party
        // ends in updateResponse's catch.
        helperIMS.printCustomLogs(className, functionName, "info", fromURI.getUser(), toURI.getUser(), "Received INVITE response Dialog for DialogCallId : "+ stateDialog.getCallId() +" statusCode: "+statusCode+" fromURI: "+fromURI +" toURI: "+toURI +" toTag: "+toTag+" isServer: "+isServer+" key: "+key);
        switch (statusCode) {
            case Response.RINGING:
            case Response.SESSION_PROGRESS:
                updateStateWithLock(stateDialog, () -> {
                    stateDialog.setRingEpoch(String.valueOf(epochMillis));
					stateDialog.setRingEpochDate(helperIMS.getISTfromEpoch(epochMillis, TimeUnit.MILLISECONDS));
                    stateDialog.setState("ringing");
                    // Fills the tag slot that onInviteUpdate left empty: remoteTag on server-side
                    // dialogs, localTag on client-side ones.
                    if (isServer) {
                        stateDialog.setRemoteTag(toTag);
                    } else {
                        stateDialog.setLocalTag(toTag);
                    }
                });
                break;

            case Response.OK:
            case Response.ACCEPTED:
            case 204: 
                // Only the first 2xx is recorded, so a repeated 200 keeps the original answer time
                // and isAnswered stays true.
                if (!"confirmed".equals(stateDialog.getState())) {
                    updateStateWithLock(stateDialog, () -> {
                        stateDialog.setState("confirmed");
                        if (isServer) {
                            stateDialog.setRemoteTag(toTag);
                        } else {
                            stateDialog.setLocalTag(toTag);
                        }
                        stateDialog.setAnswerEpoch(String.valueOf(epochMillis));
    					stateDialog.setAnswerEpochDate(helperIMS.getISTfromEpoch(epochMillis, TimeUnit.MILLISECONDS));
                        stateDialog.setIsAnswered("true");
                    });
                }
                break;
                
            // 407 leaves the state, tags and times exactly as they are.
            case Response.PROXY_AUTHENTICATION_REQUIRED:
            	break;

            // The partner leg is found and updated inside this dialog's lock but without taking
            // the partner's own lock. The 487 branch and the other failure codes work the same
            // way.
            case Response.TEMPORARILY_UNAVAILABLE:
            case Response.BUSY_HERE:
                updateStateWithLock(stateDialog, () -> {
                    String linkCallId = findByLinkedCallIdAndDirection(stateDialog.getLinkCallId(), stateDialog.getDirection());

                    StateDialog linkStateDialog = linkCallId != null ? stateMap.get(linkCallId) : null;

                    // Example: 480 gives unavailable and 486 gives declined, on both legs.
                    stateDialog.setState(statusCode == Response.TEMPORARILY_UNAVAILABLE ? "unavailable" : "declined");
                    stateDialog.setDisconnectedBy(fromURI.getUser());
                    stateDialog.setDisconnectedTo(toURI.getUser());
                    stateDialog.setEndEpoch(String.valueOf(epochMillis));
					stateDialog.setEndEpochDate(helperIMS.getISTfromEpoch(epochMillis, TimeUnit.MILLISECONDS));

                    if (linkStateDialog != null) {
                        linkStateDialog.setState(statusCode == Response.TEMPORARILY_UNAVAILABLE ? "unavailable" : "declined");
                        linkStateDialog.setDisconnectedBy(fromURI.getUser());
                        linkStateDialog.setDisconnectedTo(toURI.getUser());
                        linkStateDialog.setEndEpoch(String.valueOf(epochMillis));
					    linkStateDialog.setEndEpochDate(helperIMS.getISTfromEpoch(epochMillis, TimeUnit.MILLISECONDS));
                    }
                    
                    // scheduleRemoveDialog returns at once for a null key, so this line needs no
                    // partner check.
                    scheduleRemoveDialog(linkCallId);
                });
                scheduleRemoveDialog(key);
                break;

            case Response.REQUEST_TERMINATED:
            	// A dialog already marked cancelled, for instance by onCancelUpdate, keeps its
            	// disconnect data and end time, and no second removal is queued for it.
            	if(stateDialog.getState().equals("cancelled")) {
            		return;
                }
                updateStateWithLock(stateDialog, () -> {
                    String linkCallId = findByLinkedCallIdAndDirection(stateDialog.getLinkCallId(), stateDialog.getDirection());

                    StateDialog linkStateDialog = linkCallId != null ? stateMap.get(linkCallId) : null;

                    stateDialog.setState("cancelled");
                    stateDialog.setDisconnectedBy(fromURI.getUser());
                    stateDialog.setDisconnectedTo(toURI.getUser());
                    stateDialog.setEndEpoch(String.valueOf(epochMillis));
					stateDialog.setEndEpochDate(helperIMS.getISTfromEpoch(epochMillis, TimeUnit.MILLISECONDS));

                    if (linkStateDialog != null) {
                        linkStateDialog.setState("cancelled");
                        linkStateDialog.setDisconnectedBy(fromURI.getUser());
                        linkStateDialog.setDisconnectedTo(toURI.getUser());
                        linkStateDialog.setEndEpoch(String.valueOf(epochMillis));
					    linkStateDialog.setEndEpochDate(helperIMS.getISTfromEpoch(epochMillis, TimeUnit.MILLISECONDS));
                    }
                    
                    scheduleRemoveDialog(linkCallId);
                });
                scheduleRemoveDialog(key);
                break;

            default:
                // Other codes below 400, such as other 1xx or any 3xx, fall through without
                // change.
                if (statusCode >= 400) {
                    updateStateWithLock(stateDialog, () -> {
                        String linkCallId = findByLinkedCallIdAndDirection(stateDialog.getLinkCallId(), stateDialog.getDirection());

                        StateDialog linkStateDialog = linkCallId != null ? stateMap.get(linkCallId) : null;

                        stateDialog.setState("terminated");
                        stateDialog.setDisconnectedBy(fromURI.getUser());
                        stateDialog.setDisconnectedTo(toURI.getUser());
                        stateDialog.setEndEpoch(String.valueOf(epochMillis));
					    stateDialog.setEndEpochDate(helperIMS.getISTfromEpoch(epochMillis, TimeUnit.MILLISECONDS));

                        if (linkStateDialog != null) {
                            linkStateDialog.setState("terminated");
                            linkStateDialog.setDisconnectedBy(fromURI.getUser());
                            linkStateDialog.setDisconnectedTo(toURI.getUser());
                            linkStateDialog.setEndEpoch(String.valueOf(epochMillis));
					        linkStateDialog.setEndEpochDate(helperIMS.getISTfromEpoch(epochMillis, TimeUnit.MILLISECONDS));
                        }
                        
                        scheduleRemoveDialog(linkCallId);
                    });
                    scheduleRemoveDialog(key);
                }
                break;
        }
    }

    // Records a REFER on the dialog under key. The Refer-To URI may carry a Replaces parameter
    // naming another dialog's Call-ID. Without one the transfer is blind; with one, both dialogs
    // and their partners get the type that findTransferType picks.
    public void onReferUpdate(SIPDialog referDialog, ReferToHeader referToHeader, ReferredByHeader referredByHeader, String key, String receivedFromUser, String receivedToUser) {
    	String functionName = "onReferUpdate";
    	try {
    		// The log line reads both headers, so a null Refer-To or Referred-By header throws
    		// here into the catch.
    		helperIMS.printCustomLogs(className, functionName, "info", receivedFromUser, receivedToUser, "Received REFER dialog key: "+key+" for DialogCallId : " + referDialog.getCallId().getCallId() + ",\n referToHeader : "+ referToHeader.getAddress().getURI().toString()+",\nreferByHeader : "+referredByHeader.getAddress().toString() + ",\nreceivedFromUser: "+ receivedFromUser + " receivedToUser: "+receivedToUser);
            StateDialog referStateDialog = stateMap.get(key);

            if(referStateDialog == null) {
            	helperIMS.printCustomLogs(className, functionName, "info", receivedFromUser, receivedToUser, "No Existing StateDialog is found for key : " + key);
                return;
            }

            Boolean isServer = referDialog.isServer();

            // CSeq is taken from the side that sent the REFER, as for INVITE and BYE.
            long cSeqNumber = isServer ? referDialog.getRemoteSeqNumber() : referDialog.getLocalSeqNumber();

         // Handle replaceHeader to find replaceKey
			String fieldName = "Replaces";
			// Example: a Refer-To URI ending ?Replaces=abc%40h%3Bto-tag%3D1 decodes to
			// Replaces=abc@h;to-tag=1 and yields abc@h, which findKeyByCallId then looks up.
			String replaceHeader = findReplaceHeader(referToHeader.getAddress().getURI().toString(), fieldName, receivedFromUser, receivedToUser);
			String replaceKey = replaceHeader != null ? findKeyByCallId(replaceHeader) : null;
			
			// The referring dialog is updated and its lock released before the replaced dialog's
			// lock is taken, so these two locks are not held together.
			updateStateWithLock(referStateDialog, () -> updateStateDialog(referStateDialog, cSeqNumber, referToHeader, referredByHeader, replaceKey));

			if (replaceKey != null) {
				StateDialog replacekeyDialog = stateMap.get(replaceKey);
				if (replacekeyDialog != null) {
					// The replaced dialog gets the same referral fields with its own stored CSeq,
					// and because replaceKey is set it is not marked blind. findTransferType then
					// writes the type onto the referring dialog and both partners while only this
					// dialog's lock is held.
					updateStateWithLock(replacekeyDialog, () -> {
						// Update state dialog
						updateStateDialog(replacekeyDialog, Long.parseLong(replacekeyDialog.getCseqNumber()), referToHeader, referredByHeader, replaceKey);
						
						// Determine transfer type
						findTransferType(referStateDialog, replacekeyDialog, replacekeyDialog.getState());
					});
				}
			}
        } catch(Exception e) {
            logger.error("Error in onReferUpdate for referDialogCallID: {} - {}", referDialog.getCallId(), e.getMessage(), e);
        } 
    }
    
    // Copies referral data from the two headers onto stateDialog and its partner leg. referredBy
    // is the full Referred-By URI, referTo is the Refer-To URI cut at its first '?', and the
    // transferred users are the user parts of those URIs; the casts assume SIP URIs. Both callers
    // hold stateDialog's lock, and the partner's lock is taken inside it.
    private void updateStateDialog(StateDialog stateDialog, long cSeqNumber, ReferToHeader referToHeader, ReferredByHeader referredByHeader, String replaceKey) {
        String referredBy = referredByHeader.getAddress().getURI().toString();
        String referToUri = extractSipUri(referToHeader.getAddress().getURI().toString());
        String transferredBy = ((SipURI) referredByHeader.getAddress().getURI()).getUser();
        String transferredTo = ((SipURI) referToHeader.getAddress().getURI()).getUser();
        String cSeqString = String.valueOf(cSeqNumber);

        stateDialog.setCseqNumber(cSeqString);
        stateDialog.setReferredBy(referredBy);
        stateDialog.setReferTo(referToUri);
        stateDialog.setTransferredBy(transferredBy);
        stateDialog.setTransferredTo(transferredTo);

        String linkCallId = findByLinkedCallIdAndDirection(stateDialog.getLinkCallId(), stateDialog.getDirection());

        StateDialog linkStateDialog = linkCallId != null ? stateMap.get(linkCallId) : null;

        if(linkStateDialog != null) {
        	try {
                updateStateWithLock(linkStateDialog, () -> {   
                    linkStateDialog.setCseqNumber(cSeqString);
                    linkStateDialog.setReferredBy(referredBy);
                    linkStateDialog.setReferTo(referToUri);
                    linkStateDialog.setTransferredBy(transferredBy);
                    linkStateDialog.setTransferredTo(transferredTo);
                    
                    // A null replaceKey means no Replaces parameter, so both legs are marked
                    // blind_transfer. When a Replaces parameter is present, the type is left for
                    // findTransferType.
                    if (replaceKey == null) {
                        linkStateDialog.setTransferType("blind_transfer");
                    }
                });
            } catch (Exception e) {
            	logger.error("Error updating linkStateDialog in updateStateDialog function for linkCallId {}: {}", linkCallId, e.getMessage(), e);
            }
        }
        
        if (replaceKey == null) {
            stateDialog.setTransferType("blind_transfer");
		}
    }
    
    // The type depends only on the replaced dialog's state: ringing gives semiAttended_transfer
    // and any other state gives attended_transfer. It is written to both dialogs and to each one's
    // partner that still exists, without taking those dialogs' locks.
    private void findTransferType(StateDialog stateDialog, StateDialog replacekeyDialog, String state) {
        String transferType = "ringing".equals(state) ? "semiAttended_transfer" : "attended_transfer";

        String stateLinkedCallId = findByLinkedCallIdAndDirection(stateDialog.getLinkCallId(), stateDialog.getDirection());
        
        String replaceLinkedCallId = findByLinkedCallIdAndDirection(replacekeyDialog.getLinkCallId(), replacekeyDialog.getDirection());

        StateDialog stateLinkedDialog = stateLinkedCallId != null ? stateMap.get(stateLinkedCallId) : null;

        StateDialog replaceLinkedDialog = replaceLinkedCallId != null ? stateMap.get(replaceLinkedCallId) : null;

        stateDialog.setTransferType(transferType);
        replacekeyDialog.setTransferType(transferType);

        if (stateLinkedDialog != null) {
            stateLinkedDialog.setTransferType(transferType);
        }
        
        if (replaceLinkedDialog != null) {
            replaceLinkedDialog.setTransferType(transferType);
        }
	}
    
	// Returns the value of the first fieldName=value pair found anywhere in the URL-decoded input,
	// cut at the next ';' and trimmed. Returns null for an empty argument, no match or a decoding
	// error. fieldName goes into the regex unescaped, so any regex special characters in it would
	// change the match.
	public String findReplaceHeader(String input, String fieldName, String receivedFromUser, String receivedToUser) {
		String functionName = "findReplaceHeader";
		if (input == null || input.isEmpty() || fieldName == null || fieldName.isEmpty()) {
			helperIMS.printCustomLogs(className, functionName, "warn", receivedFromUser, receivedToUser,
					"Invalid  input or any fieldName: input= " + input + ", key= " + fieldName);
			return null;
		}

		try {
			// URLDecoder also turns '+' into a space, and the trim below removes only leading and
			// trailing spaces from the value.
			String decodedInput = URLDecoder.decode(input, "UTF-8");
			String pattern = fieldName + "=([^;]+)";
			Pattern compiledPattern = Pattern.compile(pattern);
			Matcher matcher = compiledPattern.matcher(decodedInput);
			if (matcher.find()) {
				String replacesCallID = matcher.group(1);
				System.out.println(fieldName + " Call ID: " + replacesCallID);
				return replacesCallID.trim();
			}
		} catch (Exception e) {
			System.err.println("Error decoding input: " + e.getMessage());
		}
		return null;
	}

    // Drops everything from the first '?' onward; for example, sip:200@h?Replaces=x becomes
    // sip:200@h, and input without '?' is returned unchanged.
    private static String extractSipUri(String input) {
    	int questionMarkIndex = input.indexOf('?');
    	if (questionMarkIndex != -1) {
    		return input.substring(0, questionMarkIndex);
    	}
    	return input;
    }

    // Runs task under the dialog's own lock, waiting at most two seconds for it. If the lock is
    // not won in time, the task is skipped with no log line. An interruption, or an exception from
    // the task, is logged here and not passed on, so callers' catch blocks do not see it. The
    // finally block releases the lock even when the task throws.
    private void updateStateWithLock(StateDialog stateDialog, Runnable task) throws Exception {
        try {
            if (stateDialog.getLock().tryLock(2L, TimeUnit.SECONDS)) {
                try {
                    task.run();
                } finally {
                    stateDialog.getLock().unlock();
                }
            }
        } catch (Exception e) {
        	logger.error("Lock acquisition interrupted for dialog: {} ,{}", stateDialog.getCallId(), e.getLocalizedMessage());
		}
    }

    // Queues removal of the dialog under key for ten seconds from now, and ignores a null or
    // unknown key. During that delay the final state can still be read by the query methods.
    private void scheduleRemoveDialog(String key) {
    	String functionName = "scheduleRemoveDialog";
    	try {
    		if(key == null)
    			return;

			// An unknown key is only logged, and no task is queued for it.
			if(stateMap.get(key) == null){
				helperIMS.printCustomLogs(className, functionName, "info", null, null, "Dialog is not found to remove for key:" + key);
				return;
			}
		
        	// The task re-reads the entry when it runs and removes whatever dialog is under key at
        	// that moment, together with its Call-ID index entry and both user index entries. If
        	// the entry is already gone nothing happens, so queuing the same key twice has no
        	// further effect.
        	scheduler.schedule(() -> {
            	StateDialog dialog = stateMap.get(key);
            	if(dialog != null) {
	            	stateMap.remove(key);
            		removeKeyFromMapSet(keyCallIdMap, dialog.getCallId(), key);
	                removeKeyFromMapSet(keyUserMap, dialog.getLocalUser(), key);
	                removeKeyFromMapSet(keyUserMap, dialog.getRemoteUser(), key);
            	}
            }, 10, TimeUnit.SECONDS);
        } catch (Exception e) {
        	logger.error("Error in scheduleRemoveDialog for key : {} ,{}", key, e.getLocalizedMessage(), e);
        }
    }

    // Removes one key from an index set and drops the set once it is empty. The two-argument
    // remove deletes the mapping only while it still holds this same set.
    private void removeKeyFromMapSet(ConcurrentHashMap<String, ConcurrentSkipListSet<String>> map, String mapKey, String valueToRemove) {
        if (mapKey == null || valueToRemove == null)
            return;

        ConcurrentSkipListSet<String> set = map.get(mapKey);
        if (set != null) {
            set.remove(valueToRemove);
            if (set.isEmpty()) {
                map.remove(mapKey, set);
            }
        }
    }

	// Linear scan of stateMap that returns the key of a dialog with this Call-ID, or null. With
	// several legs on one Call-ID, which key comes back is not defined, since ConcurrentHashMap
	// has no iteration order.
	private String findKeyByCallId(String callId) {
		return stateMap.entrySet().stream()
			.filter(entry -> callId.equals(entry.getValue().getCallId()))
			.map(Map.Entry::getKey)
			.findFirst()
			.orElse(null);
	}
	
	// Finds the partner leg: a dialog with the same linkCallId but a different direction. A dialog
	// that was never linked has no linkCallId and gets null. Example: two legs share link abc:200,
	// one initiator and one recipient; called with the initiator's values, this returns the
	// recipient's key.
	public String findByLinkedCallIdAndDirection(String linkedCallId, String direction) {
		if(linkedCallId == null || direction == null)
			return null;
		return stateMap.entrySet().stream()
				.filter(entry -> linkedCallId.equals(entry.getValue().getLinkCallId()))
				.filter(entry -> !direction.equals(entry.getValue().getDirection()))
				.map(Map.Entry::getKey)
				.findFirst()
				.orElse(null);
	}
	
	// A new list of the current dialogs; the StateDialog objects in it are the same live objects
	// held in stateMap.
	public List<StateDialog> getchannel(){
		return new ArrayList<>(stateMap.values());
	}

    // Keys come out in sorted order from the skip-list set, and keys whose entry was removed in
    // the meantime are dropped. An unknown Call-ID gives an empty immutable list.
    public List<StateDialog> getDialogsByCallId(String callId) {
        ConcurrentSkipListSet<String> keys = keyCallIdMap.get(callId);

        if (keys == null || keys.isEmpty()) {
            return Collections.emptyList();
        }

        return keys.stream()
                .map(stateMap::get)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    // Same as getDialogsByCallId but through the user index, which covers both the local and the
    // remote user of each dialog.
    public List<StateDialog> getDialogsByUser(String user) {
        ConcurrentSkipListSet<String> keys = keyUserMap.get(user);

        if (keys == null || keys.isEmpty()) {
            return Collections.emptyList();
        }

        return keys.stream()
                .map(stateMap::get)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }
	
	// Ends a call on request. It finds a dialog by Call-ID, marks it and its partner stale under
	// their locks, and queues both for removal. An unknown Call-ID leaves everything unchanged,
	// because scheduleRemoveDialog ignores a null key.
	public void releaseDialog(String callId) {
		String callKey = findKeyByCallId(callId);
        StateDialog stateDialog = callKey != null ? stateMap.get(callKey) : null;
        
        String linkedKey = null;
        if(stateDialog != null) {
        	linkedKey = findByLinkedCallIdAndDirection(stateDialog.getLinkCallId(), stateDialog.getDirection());
        	
        	try {
				updateStateWithLock(stateDialog, () -> {
					stateDialog.setState("stale");
				});
			} catch(Exception e) {
				logger.error("Error updating stateDialog for linkCallId {}: {}", callId, e.getMessage(), e);
			}
        }
        
        StateDialog linkStateDialog = linkedKey != null ? stateMap.get(linkedKey) : null;
        
        if(linkStateDialog != null) {
        	try {
                updateStateWithLock(linkStateDialog, () -> {
                    linkStateDialog.setState("stale");
                });
            } catch (Exception e) {
                logger.error("Error updating linkStateDialog for linkCallId {}: {}", callId, e.getMessage(), e);
            }
        }
        
        scheduleRemoveDialog(callKey);
        if(linkedKey != null) scheduleRemoveDialog(linkedKey);  
	}

	// Initiator dialogs give Call while ringing, and recipient dialogs give Ring. Confirmed gives
	// Hold when holdState is set to anything but false, and Talk otherwise. A missing dialog, or
	// any other state, gives Available. Example: a recipient dialog that is confirmed with a null
	// holdState gives Talk.
	public String getCallStatusFromStateMachine(String key) {
        String callStatus = "Available";

        // One read, as the scheduler may remove the key at any time.
        StateDialog stateDialog = stateMap.get(key);
        if(stateDialog != null) {

            // Direction is read without a null check; onInviteUpdate always sets it when creating
            // a dialog.
            if(stateDialog.getDirection().equals("initiator")) {
                if(stateDialog.getState().equalsIgnoreCase("ringing")) {
                    callStatus = "Call";
                } else if(stateDialog.getState().equalsIgnoreCase("confirmed")) {
                    if(stateDialog.getHoldState() != null && !stateDialog.getHoldState().equals("false")) {
                        callStatus = "Hold";
                    } else {
                        callStatus = "Talk";
                    }
                }
            } else {
                if(stateDialog.getState().equalsIgnoreCase("ringing")) {
                    callStatus = "Ring";
                } else if(stateDialog.getState().equalsIgnoreCase("confirmed")) {
                    if(stateDialog.getHoldState() != null && !stateDialog.getHoldState().equals("false")) {
                        callStatus = "Hold";
                    } else {
                        callStatus = "Talk";
                    }
                }
            }
		}
        return callStatus;
    }

	// True when another dialog, meaning one with a different Call-ID, has the user as local or
	// remote party and is in trying, ringing or confirmed, compared without case.
	public boolean hasOtherActiveCallLegs(String user, String currentCallId) {
        return stateMap.values().stream()
            .filter(s -> !s.getCallId().equals(currentCallId))
            .anyMatch(s -> (s.getLocalUser().equals(user) || s.getRemoteUser().equals(user)) &&
                isActiveState(s.getState()));
	}
	
	// Same check as hasOtherActiveCallLegs but counting only confirmed dialogs.
	public boolean hasOtherConfirmCallLegs(String user, String currentCallId) {
        return stateMap.values().stream()
            .filter(s -> !s.getCallId().equals(currentCallId))
            .anyMatch(s -> (s.getLocalUser().equals(user) || s.getRemoteUser().equals(user)) &&
                isConfirmedState(s.getState()));
    }

    private boolean isActiveState(String state) {
        String lower = state.toLowerCase();
        return lower.equals("confirmed") || lower.equals("ringing") || lower.equals("trying");
    }

    private boolean isConfirmedState(String state) {
        String lower = state.toLowerCase();
        return lower.equals("confirmed");
    }

	// Returns the local user and then the remote user of a dialog with this Call-ID, or null when
	// none is stored. With several legs, any one of them may be chosen.
	public String[] getUsersfromCallId(String callId) {
        String callKey = findKeyByCallId(callId);
        StateDialog stateDialog = callKey != null ? stateMap.get(callKey) : null;

		if(stateDialog != null) {
            String[] users = new String[2];
			users[0] = stateDialog.getLocalUser();
			users[1] = stateDialog.getRemoteUser();
			return users;
        }
        return null;		
	}

	// Returns the state and Call-ID of the first dialog found that has the user on either side.
	// Iteration order is not defined, so when several dialogs match, any one may answer. No match
	// gives stale and a single space.
	public String[] getUsers_StateAndCallId(String user) {
        for (StateDialog dialog : stateMap.values()) {
            if (user.equals(dialog.getLocalUser()) || user.equals(dialog.getRemoteUser())) {
                return new String[]{dialog.getState(), dialog.getCallId()};
            }
        }
        return new String[]{"stale", " "};
    }

    // Returns the user's state and the other party's user for the first matching dialog. Only a
    // holdState of exactly "true" replaces the state with Hold, while
    // getCallStatusFromStateMachine counts any value other than "false". No match gives stale and
    // a single space.
    public String[] getUsers_StateAndOtherUser(String user) {
        for (StateDialog dialog : stateMap.values()) {
            if (user.equals(dialog.getLocalUser())) {
                if ("true".equals(dialog.getHoldState())) {
                    return new String[]{"Hold", dialog.getRemoteUser()};
                } else {
                    return new String[]{dialog.getState(), dialog.getRemoteUser()};
                }
            } else if (user.equals(dialog.getRemoteUser())) {
                if ("true".equals(dialog.getHoldState())) {
                    return new String[]{"Hold", dialog.getLocalUser()};
                } else {
                    return new String[]{dialog.getState(), dialog.getLocalUser()};
                }
            }
        }
        return new String[]{"stale", " "};
    }

    // These accessors hand out the live maps, lock and scheduler themselves, so changes made
    // through them affect the handlers above. Replacing the scheduler also changes which pool
    // shutdownScheduler stops.
    public HelperIMS getHelperIMS() { return helperIMS; }

    public ScheduledExecutorService getScheduler() { return scheduler; }

    public ReentrantLock getRluIpLock() { return rluIpLock; }

    public ConcurrentHashMap<String, StateDialog> getStateMap() { return stateMap; }

    public ConcurrentHashMap<String, List<String>> getSubscribeMap() { return subscribeMap; }

    public ConcurrentHashMap<String, ConcurrentSkipListSet<String>> getKeyCallIdMap() { return keyCallIdMap; }

    public ConcurrentHashMap<String, ConcurrentSkipListSet<String>> getKeyUserMap() { return keyUserMap; }

    public void setHelperIMS(final HelperIMS helperIMS) { this.helperIMS = helperIMS; }

    public void setScheduler(final ScheduledExecutorService scheduler) { this.scheduler = scheduler; }

    public void setRluIpLock(final ReentrantLock rluIpLock) { this.rluIpLock = rluIpLock; }

    public void setStateMap(final ConcurrentHashMap<String, StateDialog> stateMap) { this.stateMap = stateMap; }

    public void setSubscribeMap(final ConcurrentHashMap<String, List<String>> subscribeMap) { this.subscribeMap = subscribeMap; }

    public void setKeyCallIdMap(final ConcurrentHashMap<String, ConcurrentSkipListSet<String>> keyCallIdMap) { this.keyCallIdMap = keyCallIdMap; }

    public void setKeyUserMap(final ConcurrentHashMap<String, ConcurrentSkipListSet<String>> keyUserMap) { this.keyUserMap = keyUserMap; }

}
