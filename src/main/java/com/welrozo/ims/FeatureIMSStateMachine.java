/*
 * Tracks each SIP call leg in memory as a StateDialog keyed by Call-ID, fed by INVITE, REFER, BYE,
 * CANCEL and INVITE-response events, and launches queued callbacks between users. A Call-ID's
 * first INVITE creates its record and may pair it with another leg in linkKeyMap; later events
 * change it under its own lock via updateStateWithLock, and terminal events call
 * scheduleRemoveDialog to purge it ten seconds later. REFER handling copies transfer details onto
 * both legs and re-pairs the surviving ones. After a call ends or fails, initiateCallBack walks
 * the backward or forward queues and runs fs_cli once both users are free and registered.
 */
package com.welrozo.ims;

import com.welrozo.condition.EnableV2StateMachine;
import com.welrozo.helper.Constants;
import com.welrozo.interfaces.sip.address.Address;
import com.welrozo.interfaces.sip.address.SipURI;
import com.welrozo.interfaces.sip.header.CallIdHeader;
import com.welrozo.interfaces.sip.header.ContactHeader;
import com.welrozo.interfaces.sip.header.ContentLengthHeader;
import com.welrozo.interfaces.sip.header.ExtensionHeader;
import com.welrozo.interfaces.sip.header.ReferToHeader;
import com.welrozo.interfaces.sip.message.Request;
import com.welrozo.interfaces.sip.message.Response;
import com.welrozo.javax.sip.header.extensions.ReferredByHeader;
import com.welrozo.javax.sip.stack.SIPDialog;
import com.welrozo.model.CallbackObject;
import com.welrozo.model.StateDialog;
import com.welrozo.service.FeatureIMSService;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.PreDestroy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
@Conditional(EnableV2StateMachine.class)
public class FeatureIMSStateMachine {

    private final static Logger logger = LogManager.getLogger(FeatureIMSStateMachine.class);

    /**
     * Tag passed as the class name to every helperIMS.printCustomLogs call, next to the per-method
     * functionName each method sets.
     */
    private static String className = "FeatureIMSStateMachine";
    @Autowired
    private HelperIMS helperIMS;

    /**
     * Optional bean; initiateCallBack asks it whether users are registered unless
     * Constants.IMS_MODE is "IMSV2-SERVER" with IMSV2_ROUTETO_SIPSERVER set.
     */
    @Autowired(required = false)
    private FeatureIMS featureIMS;

    /**
     * Optional bean; consulted for registration in place of featureIMS only in the "IMSV2-SERVER"
     * mode with IMSV2_ROUTETO_SIPSERVER set.
     */
    @Autowired(required = false)
    private ImsV2ServerIMS imsV2ServerIMS;

    /**
     * Optional bean; each call to it sits behind a Constants.HA_SYNC check, and it is told of
     * callback queue changes and of callback request removals.
     */
    @Autowired(required = false)
    private FeatureIMSService featureIMSService;

    /**
     * Runs the two-second callback triggers and the ten-second dialog purges; the pool size comes
     * from Constants.MAX_POOL_SIZE.
     */
    private ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(Constants.MAX_POOL_SIZE);

    /**
     * Separate pool used by releaseTerminatedDialog for its forced ten-second removals.
     */
    private ScheduledExecutorService releaseScheduler = Executors.newScheduledThreadPool(Constants.MAX_POOL_SIZE);

    // The pools stop with the bean, so their threads do not outlive the application context.
    @PreDestroy
    public void shutdownSchedulers() {
        // shutdownNow discards tasks not yet due, so pending purges and callback triggers are
        // dropped rather than run at shutdown.
        scheduler.shutdownNow();
        releaseScheduler.shutdownNow();
    }

    // <callId, StateDialog>
    private ConcurrentHashMap<String, StateDialog> stateMap = new ConcurrentHashMap<>();
    /**
     * Link key to the Call-IDs of the legs paired under it; findOtherCallIdByCallId reads it to
     * get a leg's partner. The key is itself a Call-ID: the one named by the link header, one
     * recovered through associateKeyMap, or an initiator leg's own Call-ID.
     */
    private ConcurrentHashMap<String, Set<String>> linkKeyMap = new ConcurrentHashMap<>();

    // associateLinkCallId -> callId, used to resolve a link key after a transfer
    private ConcurrentHashMap<String, String> associateKeyMap = new ConcurrentHashMap<>();

    /**
     * Kept symmetric: each pairing adds B to A's set and A to B's, and removeCallFromUserMap takes
     * both out and drops emptied sets.
     */
    private final ConcurrentHashMap<String, ConcurrentSkipListSet<String>> userMap = new ConcurrentHashMap<>(); // userA -> [userB]

    // backwardcallbackMap: callback target -> [callback initiators]
    // forwardcallbackMap: callback initiator -> [callback targets]
    private final ConcurrentHashMap<String, ConcurrentLinkedDeque<String>> backwardcallbackMap = new ConcurrentHashMap<>();
    /**
     * Both queues keep insertion order; each add in this class first checks contains, so a user
     * appears once per deque, and the removal paths delete a key as soon as its deque empties.
     */
    private final ConcurrentHashMap<String, ConcurrentLinkedDeque<String>> forwardcallbackMap = new ConcurrentHashMap<>();

    // toUser -> callbacks requested for that user
    private final ConcurrentHashMap<String, ConcurrentSkipListSet<CallbackObject>> callbackMap = new ConcurrentHashMap<>();

    // for lock concurrent ...
    private final ConcurrentHashMap<String, Boolean> callbackInProgress = new ConcurrentHashMap<>();

    // fromUser:toUser → mediaType
    private final ConcurrentHashMap<String, String> mediaTypeMap = new ConcurrentHashMap<>();

    /**
     * updateStateWithLock makes at most this many tryLock attempts of 1000 ms each, so a contended
     * dialog holds the caller for about 2.05 s (1000 + 50 + 1000 ms) before the update is skipped.
     */
    private static final int MAX_RETRIES = 2;

    /**
     * Slept only between attempts, never after the last one.
     */
    private static final long LOCK_RETRY_DELAY_MS = 50;

    /**
     * Runs ten seconds after the previous run finishes; each callback request older than
     * HelperIMS.noOfOldDayCallback milliseconds is dropped from callbackMap together with any
     * queued backward or forward entry for the same pair, in both directions.
     */
    @Scheduled(fixedDelay = 10000)
    public void RemoveCallBackafter24Hours() {
        String functionName = "RemoveCallBackafter24Hours";



        try {
            // Atomic because the lambda can only capture effectively final locals; the count feeds
            // only the log below.
            AtomicInteger removedCount = new AtomicInteger(); // for debugging purpose
            // Read once so every entry is judged against the same instant; with a limit of
            // 86,400,000 ms an entry exactly that old stays and one a millisecond older goes, as
            // the test is strictly greater.
            long now = System.currentTimeMillis();

            // Expired entries are collected into a list before any removal, so the set is not
            // changed while its stream is being consumed.
            callbackMap.forEach((user, set) -> {
                // return list of callbackObject which expire time > noOfOldDayCallback
                List<CallbackObject> expiredList = set.stream()
                        .filter(cbObject -> now - cbObject.getEpoch() > HelperIMS.noOfOldDayCallback)
                        .collect(Collectors.toList());

                // after finding the desire one then by iterating each CBO to remove from backward or forward map
                for (CallbackObject cbo : expiredList) {
                    String fromUser = cbo.getFromUser();
                    String toUser = cbo.getToUser();
                    // The WithTime variant clears backward and forward entries without publishing
                    // through featureIMSService; both argument orders are passed because either
                    // user may have been queued as the initiator.
                    removeFromCallBackMapWithTime(fromUser, toUser);
                    removeFromCallBackMapWithTime(toUser, fromUser);
                    // The skip-list set locates the object through CallbackObject ordering, so the
                    // entry removed is the one that compares equal to it.
                    set.remove(cbo);
                    removedCount.incrementAndGet();
                }

                // If the set becomes empty, remove the key; the check and the removal are one
                // step, so a callback that setInOriginalCallbackMap adds meanwhile stays.
                callbackMap.computeIfPresent(user, (key, current) -> current.isEmpty() ? null : current);
            });

            // Logs only when something was dropped; the hours figure is the limit converted from
            // milliseconds, e.g. 86,400,000 ms prints 24.
            if (removedCount.get() > 0) {
                helperIMS.printCustomLogs(className, functionName, "info", null, null,
                        "Removed " + removedCount.get() + " callbacks after " + TimeUnit.MILLISECONDS.toHours(HelperIMS.noOfOldDayCallback) + " hours");
            }


        } catch (Exception e) {
            // A failure ends this run only; entries not yet handled are examined again on the next
            // run.
            logger.error("error while removing callback from {} method {} ", functionName, e.getMessage());
        }

    }

    /**
     * Called per INVITE dialog. A Call-ID not yet in stateMap gets a new record in state "trying";
     * a known Call-ID is treated as a re-INVITE and only its CSeq and hold fields change.
     * fromRegistrar picks the default direction: "recipient" when true, "initiator" when false.
     */
    public void onInviteUpdate(SIPDialog inviteDialog, boolean fromRegistrar, String receivedFromUser, String receivedToUser) {
        String functionName = "onInviteUpdate";

        try {
            helperIMS.printCustomLogs(className, functionName, "info", receivedFromUser, receivedToUser, "Recieved INVITE dialog for DialogCallId: " + inviteDialog.getCallId().getCallId() + " fromRegistrar: " + fromRegistrar + " ReceivedFromUser: " + receivedFromUser + " ReceivedToUser: " + receivedToUser);

            Long epochMillis = System.currentTimeMillis();
            CallIdHeader callIdHeader = inviteDialog.getCallId();
            String callID = callIdHeader.getCallId();
            Address toHeader = inviteDialog.getLocalParty();
            // The remote party is read as the caller and the local party as the callee;
            // onByeUpdate and onCancelUpdate read the parties the same way, while
            // handleInviteResponse reads them the other way round.
            Address fromHeader = inviteDialog.getRemoteParty();
            SipURI fromURI = fromHeader != null ? (SipURI) fromHeader.getURI() : null;
            SipURI toURI = toHeader != null ? (SipURI) toHeader.getURI() : null;

            String fromUser = fromURI != null ? fromURI.getUser() : null;
            String toUser = toURI != null ? toURI.getUser() : null;

            long cSeqNumber = inviteDialog.getRemoteSeqNumber();
            String fromTag = inviteDialog.getRemoteTag();
            String toTag = inviteDialog.getLocalTag();

            // Without the INVITE request nothing is recorded, since the contact and the extension
            // headers below all come from it.
            Request request = inviteDialog.getLastTransaction() != null ? inviteDialog.getLastTransaction().getRequest() : null;
            if (request == null || request.getRequestURI() == null) {
                helperIMS.printCustomLogs(className, functionName, "error", fromUser, toUser, "Request or RequestURI is null for callId: " + callID);
                return;
            }
            Address contactHeader = ((ContactHeader) request.getHeader("Contact")).getAddress();
            SipURI requestUri = (SipURI) request.getRequestURI();
            ReferredByHeader referredByHeader = (ReferredByHeader) request.getHeader("Referred-By");
            // The link header's value names the Call-ID of another leg; resolveLinkKey decides
            // whether the new leg can be paired with it.
            String linkCallId = Optional.ofNullable((ExtensionHeader) request.getHeader("X-coral_sbc_callid")).map(ExtensionHeader::getValue).orElse(null);
            String xCallType = Optional.ofNullable((ExtensionHeader) request.getHeader("X-Call-Type")).map(ExtensionHeader::getValue).orElse(null);
            // Computed from helperIMS.extensionMap on every INVITE, but only stored when a new
            // record is created.
            String callDirection = callDirectionCheck(fromUser, toUser);

            if (!stateMap.containsKey(callID)) {
                helperIMS.printCustomLogs(className, functionName, "info", fromUser, toUser, "No Existing StateDialog is found, creating new for callId : " + callID);
                StateDialog inviteStateDialog = new StateDialog();
                inviteStateDialog.setCallId(callID);
                inviteStateDialog.setState("trying");
                inviteStateDialog.setLocalUser(fromUser);
                inviteStateDialog.setRemoteUser(toUser);
                inviteStateDialog.setLocalNumber(fromURI != null ? fromURI.toString() : null);
                inviteStateDialog.setRemoteNumber(toURI != null ? toURI.toString() : null);
                inviteStateDialog.setLocalTag(fromTag);
                inviteStateDialog.setLocalContact(contactHeader.getURI().toString());
                inviteStateDialog.setEpoch(String.valueOf(epochMillis));
                inviteStateDialog.setEpochDate(helperIMS.getISTfromEpoch(epochMillis, TimeUnit.MILLISECONDS));
                inviteStateDialog.setCseqNumber(String.valueOf(cSeqNumber));
                inviteStateDialog.setCallDirection(callDirection);
                inviteStateDialog.setDirection(fromRegistrar ? "recipient" : "initiator");
                // The FSUUID starts as the Call-ID only for registrar-side legs; a later 200 OK
                // carrying X-FSUUID overwrites it, and onReferUpdate passes it as the target of
                // uuid_setvar_multi.
                inviteStateDialog.setFSUUID(fromRegistrar ? callID : null);
                // X-Call-Type header value, "regular" when absent
                inviteStateDialog.setCallType(xCallType != null ? xCallType : "regular");

                // Null means either no link header or a key that neither names an active dialog
                // nor was recorded by a transfer; the new leg then stays unpaired.
                String resolvedLinkKey = resolveLinkKey(linkCallId);

                if (resolvedLinkKey != null) {

                    StateDialog linkStateDialog = stateMap.get(resolvedLinkKey);
                    if (linkStateDialog != null) {
                        // direction if first inviteDialog is intitat then current inviteDialog should be recipient and vice versa
                        String direction = "initiator".equals(linkStateDialog.getDirection()) ? "recipient" : "initiator";
                        inviteStateDialog.setDirection(direction);

                        String linkIdToUse;
                        // Example: leg A is a recipient already keyed under "L1"; new leg B
                        // becomes initiator, so "L1" is dropped from linkKeyMap, both legs take
                        // B's Call-ID as link key, and the computeIfAbsent below creates B's set
                        // holding B and A.
                        if ("initiator".equals(direction) && linkStateDialog.getLinkCallId() != null) {
                            // remove old key from linkKeyMap
                            linkKeyMap.remove(linkStateDialog.getLinkCallId());

                            // create new key for linkKeyMap
                            linkIdToUse = inviteStateDialog.getCallId();
                            linkStateDialog.setLinkCallId(linkIdToUse);
                            inviteStateDialog.setLinkCallId(linkIdToUse);

                        } else {
                            // Otherwise the resolved key is reused, and trimming its set before
                            // the new leg joins means a partner left over from an earlier pairing
                            // is replaced rather than kept as a third member.
                            linkIdToUse = resolvedLinkKey;

                            if (linkStateDialog.getLinkCallId() != null) {
                                Set<String> callIds = linkKeyMap.get(linkStateDialog.getLinkCallId());

                                // keep only the linked dialog's callId in the existing set
                                if (callIds != null) {
                                    callIds.removeIf(id -> !id.equals(linkStateDialog.getCallId())); // if other id is found, then remove
                                    //Then it add currentCallId
                                    callIds.add(inviteStateDialog.getCallId());
                                }
                            }
                            // set resolvedLinkKey into linkStateDialog and current inviteDialog
                            linkStateDialog.setLinkCallId(linkIdToUse);
                            inviteStateDialog.setLinkCallId(linkIdToUse);
                        }

                        // computeIfAbsent covers the initiator branch, whose new key has no set
                        // yet, and a linked leg that had no link key; adding an id already present
                        // changes nothing.
                        Set<String> callIds = linkKeyMap.computeIfAbsent(linkIdToUse, k -> ConcurrentHashMap.newKeySet());
                        callIds.add(inviteStateDialog.getCallId());
                        callIds.add(linkStateDialog.getCallId());

                        // for an initiator leg the users are swapped on both dialogs
                        if (direction.equals("initiator")) {
                            linkStateDialog.setLocalUser(toUser);
                            linkStateDialog.setRemoteUser(fromUser);

                            inviteStateDialog.setLocalUser(toUser);
                            inviteStateDialog.setRemoteUser(fromUser);

                        } else {
                            // In this branch the new record already holds fromUser and toUser, so
                            // after the update both legs carry the same local and remote users,
                            // just as they do after the swap above.
                            linkStateDialog.setLocalUser(fromUser);
                            linkStateDialog.setRemoteUser(toUser);
                        }

                        // The new leg takes the linked leg's contact as its local contact, and
                        // both legs record this INVITE's Request-URI as their remote contact.
                        inviteStateDialog.setLocalContact(linkStateDialog.getLocalContact());
                        inviteStateDialog.setRemoteContact(requestUri.toString());
                        linkStateDialog.setRemoteContact(requestUri.toString());

                    }
                }


                // A Referred-By header marks a leg made by a transfer; findReplaceHeader takes the
                // value after "token=" in the decoded header, and when that names a tracked
                // Call-ID its five transfer fields are copied onto the new record.
                if (referredByHeader != null) {
                    String replaceCallID = findReplaceHeader(referredByHeader.toString(), "token", receivedFromUser, receivedToUser);
                    StateDialog replacesStateDialog = (replaceCallID != null) ? stateMap.get(replaceCallID) : null;
                    if (replacesStateDialog != null) {
                        inviteStateDialog.setReferredBy(replacesStateDialog.getReferredBy());
                        inviteStateDialog.setReferTo(replacesStateDialog.getReferTo());
                        inviteStateDialog.setTransferredBy(replacesStateDialog.getTransferredBy());
                        inviteStateDialog.setTransferredTo(replacesStateDialog.getTransferredTo());
                        inviteStateDialog.setTransferType(replacesStateDialog.getTransferType());
                    }
                }

                // The record becomes visible to other threads only here, after all its fields are
                // set; userMap is then updated in both directions.
                stateMap.put(callID, inviteStateDialog);
                userMap.computeIfAbsent(inviteStateDialog.getLocalUser(), k -> new ConcurrentSkipListSet<>()).add(inviteStateDialog.getRemoteUser());
                userMap.computeIfAbsent(inviteStateDialog.getRemoteUser(), k -> new ConcurrentSkipListSet<>()).add(inviteStateDialog.getLocalUser());
            } else {
                StateDialog inviteStateDialog = stateMap.get(callID);
                helperIMS.printCustomLogs(className, functionName, "info", receivedFromUser, receivedToUser, "Existing StateDialog is found for callId : " + callID);
                if (inviteStateDialog != null) {
                    // Hold fields change only when the dialog has a local tag. A re-INVITE whose
                    // SDP has a=sendonly or a=inactive sets holdState "true" with holdBy as caller
                    // and holdTo as callee; any other re-INVITE sets "false" and clears both.
                    updateStateWithLock(inviteStateDialog, () -> {
                        boolean holdRequest = isHoldRequest(request);
                        inviteStateDialog.setCseqNumber(String.valueOf(cSeqNumber));
                        if (toTag != null) {
                            inviteStateDialog.setHoldState(holdRequest ? "true" : "false");
                            inviteStateDialog.setHoldBy(holdRequest ? fromUser : null);
                            inviteStateDialog.setHoldTo(holdRequest ? toUser : null);
                        }
                    });
                }
            }
        } catch (Exception e) {
            // Any failure is logged and the event is dropped; the Call-ID is read again for the
            // log message.
            logger.error("Error : {} in onInviteUpdate method inviteDialogCallID : {} ", e.getLocalizedMessage(), inviteDialog.getCallId().getCallId(), e);
        }
    }

    /**
     * Returns the key a new leg should join: the link header value itself while a dialog with that
     * Call-ID is in HelperIMS.VALID_ACTIVE_STATES, else the Call-ID findTransferType stored for it
     * in associateKeyMap, else null. A header naming a leg that is gone is thus followed to the
     * leg that took its place in a transfer.
     */
    private String resolveLinkKey(String linkCallId) {
        if (linkCallId == null) return null;

        StateDialog dialog = stateMap.get(linkCallId);
        if (dialog != null && HelperIMS.VALID_ACTIVE_STATES.contains(dialog.getState())) return linkCallId;

        String prevKey = findKeyByAssociateLinkCallId(linkCallId);
        if (prevKey != null) return prevKey;


        return null; // treat as new
    }


    /**
     * Classifies a call from the type at index 3 of each party's helperIMS.extensionMap entry.
     * With both known, two internal types give "INT", an internal caller gives the callee's type
     * and any other case gives the caller's type; e.g. "phone" to a type X returns X. Only the
     * caller known gives "OUT", only the callee "IN", and "INT" results when neither is known,
     * either is null or a lookup throws.
     */
    private String callDirectionCheck(String fromExtension, String toExtension) {
        String functionName = "callDirectionCheck";
        try {
            helperIMS.printCustomLogs(className, functionName, "info", fromExtension, toExtension, "Recieved  params from : " + fromExtension + " and to : " + toExtension + " extension.");
            if (fromExtension == null || toExtension == null) return "INT";
            if (helperIMS.extensionMap.containsKey(fromExtension) && helperIMS.extensionMap.containsKey(toExtension)) {
                // An entry shorter than four elements throws here and a null type throws in
                // isInternal; the catch below turns either into "INT".
                String fromType = helperIMS.extensionMap.get(fromExtension).get(3);
                String toType = helperIMS.extensionMap.get(toExtension).get(3);

                if (isInternal(fromType) && isInternal(toType)) {
                    return "INT";
                } else if (isInternal(fromType)) {
                    return toType; // Outbound to category
                } else if (isInternal(toType)) {
                    return fromType; // Inbound from category
                } else {
                    return fromType; // External to External
                }
            }
            if (helperIMS.extensionMap.containsKey(fromExtension)) return "OUT";
            if (helperIMS.extensionMap.containsKey(toExtension)) return "IN";

            return "INT";
        } catch (Exception e) {
            logger.error("Receved Error :{}  in callDirectionCheck Method while processing from : {} and to : {} extensions", e.getLocalizedMessage(), fromExtension, toExtension, e);
            return "INT";
        }

    }

    /**
     * Case-insensitive, so "Phone" or "AGENT" count as internal; any other type is returned by
     * callDirectionCheck as a category label.
     */
    private boolean isInternal(String extensionType) {
        return extensionType.equalsIgnoreCase("phone") || extensionType.equalsIgnoreCase("agent") || extensionType.equalsIgnoreCase("fax") || extensionType.equalsIgnoreCase("remoteUser");
    }

    /**
     * Reads hold from the SDP body: it needs a positive Content-Length and a body containing
     * "a=inactive" or "a=sendonly" anywhere. The bytes are decoded with the platform default
     * charset, and a sendonly line on any media stream counts.
     */
    private boolean isHoldRequest(Request request) {
        ContentLengthHeader contentLengthHeader = (ContentLengthHeader) request.getHeader("Content-Length");
        if (contentLengthHeader != null) {
            int contentLength = contentLengthHeader.getContentLength();
            if (contentLength > 0) {
                byte[] content = request.getRawContent();
                if (content != null) {
                    String sdpContent = new String(content);
                    return sdpContent.contains("a=inactive") || sdpContent.contains("a=sendonly");
                }
            }
        }
        return false;
    }

    /**
     * Handles a REFER on a tracked dialog; both Refer-To and Referred-By are required, otherwise
     * it logs and returns. A Replaces value in the Refer-To URI marks an attended or semi-attended
     * transfer whose replaced dialog is also updated; without one the transfer is blind. The
     * resulting fields are then pushed to the switch as channel variables through
     * helperIMS.hitFsCommand.
     */
    public void onReferUpdate(SIPDialog referDialog, ReferToHeader referToHeader, ReferredByHeader referredByHeader, String receivedFromUser, String receivedToUser) {
        String functionName = "onReferUpdate";
        try {
            helperIMS.printCustomLogs(className, functionName, "info", receivedFromUser, receivedToUser, "Received REFER dialog for DialogCallId : " + referDialog.getCallId().getCallId() +
                    ",\nreferToHeader : " + (referToHeader != null ? referToHeader.getAddress().toString() : "null") +
                    ",\nreferredByHeader : " + (referredByHeader != null ? referredByHeader.getAddress().toString() : "null") + ",\nreceivedFromUser: " + receivedFromUser + " receivedToUser: " + receivedToUser);
            String callID = referDialog.getCallId().getCallId();
            StateDialog referStateDialog = stateMap.get(callID);
            long cSeqNumber = referDialog.getRemoteSeqNumber();

            if (referStateDialog == null) {
                helperIMS.printCustomLogs(className, functionName, "info", receivedFromUser, receivedToUser, "No Existing StateDialog is found for key : " + callID);
                return;
            }
            if (referredByHeader == null || referToHeader == null) {
                helperIMS.printCustomLogs(className, functionName, "info", receivedFromUser, receivedToUser, "ReferredByHeader or ReferToHeader is null for key : " + callID);
                return;
            }
            // Replaces travels escaped inside the URI, so findReplaceHeader URL-decodes first;
            // e.g. "sip:b@h?Replaces=abc%40h%3Bto-tag%3D1" decodes to "...Replaces=abc@h;to-tag=1"
            // and yields "abc@h", the Call-ID looked up below.
            String replaceCallID = findReplaceHeader(referToHeader.getAddress().getURI().toString(), "Replaces", receivedFromUser, receivedToUser);
            // The referring leg is updated first; updateStateDialog also copies the details onto
            // its linked leg under that leg's lock.
            updateStateWithLock(referStateDialog, () -> updateStateDialog(referStateDialog, cSeqNumber, referToHeader, referredByHeader, replaceCallID, receivedFromUser, receivedToUser));
            if (replaceCallID != null) {
                StateDialog replacekeyDialog = stateMap.get(replaceCallID);
                if (replacekeyDialog != null) {
                    // The replaced dialog is given its own stored CSeq so the REFER's number is
                    // not written onto it; its transfer type is left to findTransferType, since
                    // replaceCallID is non-null here.
                    updateStateWithLock(replacekeyDialog, () -> updateStateDialog(replacekeyDialog, Long.parseLong(replacekeyDialog.getCseqNumber()), referToHeader, referredByHeader, replaceCallID, receivedFromUser, receivedToUser));
                    // Reads the replaced dialog's state: "ringing" gives a semi-attended transfer,
                    // any other state an attended one.
                    findTransferType(referStateDialog, replacekeyDialog, replacekeyDialog.getState());
                }
            }

            // Re-read by Call-ID; normally the same object as referStateDialog, now carrying the
            // transfer type set above.
            StateDialog st = stateMap.get(callID);
            String type = helperIMS.mapTransferType(st.getTransferType());

            // Each value goes through fsArgValue so it holds no quote, semicolon or whitespace
            // that would end its quoted assignment; a null value prints as the text "null" through
            // string concatenation.
            String cmd = "uuid_setvar_multi " + fsArgValue(st.getFSUUID()) + " transfertype='" + fsArgValue(type) + "';transferto='" + fsArgValue(st.getTransferredTo()) + "';transferby='" + fsArgValue(st.getTransferredBy()) + "'";
            helperIMS.hitFsCommand(cmd);
            logger.info("fs command hit successfully in refer details referTo:{} : referFrom:{} : referType:{} : fsUUID:{} : notifyRequest:{} ",
                    st.getTransferredTo(), st.getTransferredBy(), type, st.getFSUUID(), referDialog.getLastTransaction().getRequest());
        } catch (Exception e) {
            logger.error("Error : {} in onReferUpdate method referDialogCallID : {} ", e.getLocalizedMessage(), referDialog.getCallId().getCallId(), e);
        }
    }

    /**
     * Sets the transfer type on both dialogs of the transfer, then joins their partner legs, found
     * through findOtherCallIdByCallId, into one pair. If either partner is missing, only the two
     * types are set. Each partner gets as associate key the link key of the opposite transferred
     * dialog, and associateKeyMap maps that key to the partner's Call-ID, so resolveLinkKey can
     * send a later INVITE carrying the old key to the surviving leg.
     */
    private void findTransferType(StateDialog stateDialog, StateDialog replacekeyDialog, String state) {
        String transferType = "ringing".equals(state) ? "semiAttended_transfer" : "attended_transfer";

        stateDialog.setTransferType(transferType);
        replacekeyDialog.setTransferType(transferType);

        // get other callId
        String stateLinkedCallId = findOtherCallIdByCallId(stateDialog.getCallId());
        String replaceLinkedCallId = findOtherCallIdByCallId(replacekeyDialog.getCallId());

        StateDialog stateLinkedDialog = stateLinkedCallId == null ? null : stateMap.get(stateLinkedCallId);
        StateDialog replaceLinkedDialog = replaceLinkedCallId == null ? null : stateMap.get(replaceLinkedCallId);

        if (stateLinkedDialog == null || replaceLinkedDialog == null) return;

        // remove old associate link call Id
        Optional.ofNullable(stateLinkedDialog.getAssociateLinkCallId()).ifPresent(associateKeyMap::remove);
        Optional.ofNullable(replaceLinkedDialog.getAssociateLinkCallId()).ifPresent(associateKeyMap::remove);

        // set new transfer type
        stateLinkedDialog.setTransferType(transferType);
        replaceLinkedDialog.setTransferType(transferType);
        // The replaced side's partner takes the referring dialog's direction, so the test below
        // turns on the referring leg's direction.
        replaceLinkedDialog.setDirection(stateDialog.getDirection());

        // set new associate Id
        stateLinkedDialog.setAssociateLinkCallId(replacekeyDialog.getLinkCallId());
        replaceLinkedDialog.setAssociateLinkCallId(stateDialog.getLinkCallId());

        // B2's Call-ID becomes the shared key: both old sets are dropped, B2's remote user becomes
        // its local user, A2's remote user becomes B2's remote user, and A2 takes B2's new local
        // user, so both legs hold the same pair.
        if ("initiator".equals(replaceLinkedDialog.getDirection())) {
            linkKeyMap.remove(stateDialog.getLinkCallId());
            linkKeyMap.remove(replacekeyDialog.getLinkCallId());

            String linkId = replaceLinkedCallId;

            replaceLinkedDialog.setLinkCallId(linkId);
            stateLinkedDialog.setLinkCallId(linkId);

            replaceLinkedDialog.setLocalUser(replaceLinkedDialog.getRemoteUser()); // refer replaceLinkdId user now localUser
            replaceLinkedDialog.setRemoteUser(stateLinkedDialog.getRemoteUser());

            stateLinkedDialog.setLocalUser(replaceLinkedDialog.getLocalUser());

            userMap.computeIfAbsent(replaceLinkedDialog.getLocalUser(), k -> new ConcurrentSkipListSet<>()).add(stateLinkedDialog.getRemoteUser());
            userMap.computeIfAbsent(replaceLinkedDialog.getRemoteUser(), k -> new ConcurrentSkipListSet<>()).add(replaceLinkedDialog.getLocalUser());

            Set<String> set = linkKeyMap.computeIfAbsent(replaceLinkedCallId, k -> ConcurrentHashMap.newKeySet());
            set.add(stateLinkedCallId);
            set.add(replaceLinkedCallId);

        } else if ("initiator".equals(stateLinkedDialog.getDirection())) {
            // A2's Call-ID is the key: B1's set is dropped, A2 takes B2's remote user and B2 takes
            // A2's local user. A2's set is trimmed to A2 before B2 joins, and is updated only when
            // a set already exists under A2's Call-ID.
            linkKeyMap.remove(replacekeyDialog.getLinkCallId());

            String linkId = stateLinkedCallId;

            stateLinkedDialog.setLinkCallId(linkId);
            replaceLinkedDialog.setLinkCallId(linkId);

            stateLinkedDialog.setRemoteUser(replaceLinkedDialog.getRemoteUser());
            replaceLinkedDialog.setLocalUser(stateLinkedDialog.getLocalUser());

            userMap.computeIfAbsent(replaceLinkedDialog.getLocalUser(), k -> new ConcurrentSkipListSet<>()).add(stateLinkedDialog.getRemoteUser());
            userMap.computeIfAbsent(replaceLinkedDialog.getRemoteUser(), k -> new ConcurrentSkipListSet<>()).add(replaceLinkedDialog.getLocalUser());

            Set<String> set = linkKeyMap.get(stateLinkedCallId);
            if (set != null) {
                set.removeIf(id -> !id.equals(stateLinkedDialog.getCallId())); // keep only stateLinkedDialog's callId
                set.add(replaceLinkedDialog.getCallId());
            }

        }

        // When no partner is an initiator neither branch runs, so link keys stay as they were and
        // only types and associate keys change.
        String associateKeyForState = stateLinkedDialog.getAssociateLinkCallId();
        String associateKeyForReplace = replaceLinkedDialog.getAssociateLinkCallId();

        // Save new associated ids
        if (associateKeyForState != null) {
            associateKeyMap.put(associateKeyForState, stateLinkedDialog.getCallId());
        }
        if (associateKeyForReplace != null) {
            associateKeyMap.put(associateKeyForReplace, replaceLinkedDialog.getCallId());
        }
    }

    /**
     * Copies one REFER's details onto a dialog and then onto its linked leg: the full Referred-By
     * URI, the Refer-To URI cut at '?', and the user parts of both as transferredBy and
     * transferredTo. A non-SIP URI makes the cast throw before any field is set, and the failure
     * is only logged. The linked leg is locked while the caller still holds this dialog's lock,
     * each wait bounded by updateStateWithLock's timeouts.
     */
    private void updateStateDialog(StateDialog stateDialog, long cSeqNumber, ReferToHeader referToHeader, ReferredByHeader referredByHeader, String replaceCallID, String receivedFromUser, String receivedToUser) {
        String functionName = "updateStateDialog";
        try {
            helperIMS.printCustomLogs(className, functionName, "info", receivedFromUser, receivedToUser, "Received stateDialog for callid: " + stateDialog.getCallId() + " cseqNumber: " + cSeqNumber + " \nreferToHeader: " + referToHeader + " \nreferredByHeader: " + referredByHeader + " \nreplaceCallID: " + replaceCallID + " \nReceivedFromUser: " + receivedFromUser + " ReceivedToUser: " + receivedToUser);
            String referredBy = referredByHeader.getAddress().getURI().toString();
            // extractSipUri drops the URI header part, so "sip:b@h?Replaces=..." is stored as
            // "sip:b@h".
            String referToUri = extractSipUri(referToHeader.getAddress().getURI().toString());
            String transferredBy = ((SipURI) referredByHeader.getAddress().getURI()).getUser();
            String transferredTo = ((SipURI) referToHeader.getAddress().getURI()).getUser();
            String cSeqString = String.valueOf(cSeqNumber);

            stateDialog.setCseqNumber(cSeqString);
            stateDialog.setReferredBy(referredBy);
            stateDialog.setReferTo(referToUri);
            stateDialog.setTransferredBy(transferredBy);
            stateDialog.setTransferredTo(transferredTo);

            // Only a REFER without Replaces sets a type here; otherwise findTransferType sets it
            // after this returns.
            if (replaceCallID == null) {
                stateDialog.setTransferType("blind_transfer");
            }

            // The partner comes from linkKeyMap; an unpaired dialog has no copy made.
            String linkCallId = findOtherCallIdByCallId(stateDialog.getCallId());
            StateDialog linkStateDialog = linkCallId == null ? null : stateMap.get(linkCallId);

            if (linkStateDialog != null) {
                try {
                    updateStateWithLock(linkStateDialog, () -> {
                        linkStateDialog.setCseqNumber(cSeqString);
                        linkStateDialog.setReferredBy(referredBy);
                        linkStateDialog.setReferTo(referToUri);
                        linkStateDialog.setTransferredBy(transferredBy);
                        linkStateDialog.setTransferredTo(transferredTo);
                        if (replaceCallID == null) {
                            linkStateDialog.setTransferType("blind_transfer");
                        }
                    });
                } catch (Exception e) {
                    logger.error("Error updating linkStateDialog in updateStateDialog function for linkCallId {}: {}", linkCallId, e.getMessage(), e);
                }
            }

        } catch (Exception e) {
            logger.error("Error in updateStateDialog method for StateDialog callid: " + stateDialog.getCallId() + " cseqNumber: " + cSeqNumber + " \nreferToHeader: " + referToHeader + " \nreferredByHeader: " + referredByHeader + " \nreplaceCallID: " + replaceCallID + " \nReceivedFromUser: " + receivedFromUser + " ReceivedToUser: " + receivedToUser + "\t" + e.getMessage() + "\n" + e);
        }
    }

    /**
     * Marks a tracked dialog "stale", records who hung up and when, schedules its purge and
     * triggers callbacks waiting on the freed user. A dialog already in
     * HelperIMS.DISCONNECTED_STATES returns at once, so no second purge or callback is scheduled.
     * An untracked Call-ID still reaches the callback step.
     */
    public void onByeUpdate(SIPDialog byeDialog, boolean fromRegistrar, String receivedFromUser, String receivedToUser) {
        String functionName = "onByeUpdate";
        try {
            helperIMS.printCustomLogs(className, functionName, "info", receivedFromUser, receivedToUser, "Recieved BYE dialog for DialogCallId: " + byeDialog.getCallId().getCallId() + " fromRegistrar: " + fromRegistrar + " ReceivedFromUser: " + receivedFromUser + " ReceivedToUser: " + receivedToUser);

            Long epochMillis = System.currentTimeMillis();
            CallIdHeader callIdHeader = byeDialog.getCallId();
            String callID = callIdHeader.getCallId();

            Address toHeader = byeDialog.getLocalParty();
            Address fromHeader = byeDialog.getRemoteParty();

            SipURI fromURI = (SipURI) fromHeader.getURI();
            SipURI toURI = (SipURI) toHeader.getURI();
            String toUser = toURI.getUser();
            String fromUser = fromURI.getUser();
            long cSeqNumber = byeDialog.getRemoteSeqNumber();

            StateDialog stateDialog = stateMap.get(callID);
            if (stateDialog != null) {

                if (HelperIMS.DISCONNECTED_STATES.contains(stateDialog.getState())) return;
                updateStateWithLock(stateDialog, () -> {
                    stateDialog.setCseqNumber(String.valueOf(cSeqNumber));
                    stateDialog.setState("stale");
                    stateDialog.setDisconnectedBy(fromUser);
                    stateDialog.setDisconnectedTo(toUser);
                    stateDialog.setEndEpoch(String.valueOf(epochMillis));
                    stateDialog.setEndEpochDate(helperIMS.getISTfromEpoch(epochMillis, TimeUnit.MILLISECONDS));
                });
            }
            scheduleRemoveDialog(callID, receivedFromUser, receivedToUser);

            // The user checked for callbacks is the callee for registrar-side BYEs and the caller
            // otherwise.
            String key = fromRegistrar ? toUser : fromUser;

            if (key == null) return;

            // Backward queues are checked first and only one trigger is scheduled; the two-second
            // delay lets this event finish first, while the dialog record remains until its
            // ten-second purge.
            if (backwardcallbackMap.containsKey(key)) {
                scheduler.schedule(() -> {
                    initiateCallBack(key, "backwardcallbackMap");
                }, 2, TimeUnit.SECONDS);
            } else if (forwardcallbackMap.containsKey(key)) {
                scheduler.schedule(() -> {
                    initiateCallBack(key, "forwardcallbackMap");
                }, 2, TimeUnit.SECONDS);
            }

        } catch (Exception e) {
            logger.error("Error : {} in onByeUpdate method ByeDialogCallID : {} ", e.getLocalizedMessage(), byeDialog.getCallId().getCallId(), e);
        }

    }

    /**
     * Records a CANCEL as "cancelled" when its CSeq is not below the stored one, so an older
     * CANCEL arriving late is ignored. For a registrar-side callback call it first settles the
     * callback queues; for non-registrar CANCELs, callbacks waiting on the caller are triggered
     * afterwards. The purge is scheduled whenever the Call-ID is tracked, even when the CSeq test
     * fails.
     */
    public void onCancelUpdate(SIPDialog cancelDialog, boolean fromRegistrar, String receivedFromUser, String receivedToUser) {
        String functionName = "onCancelUpdate";

        try {
            helperIMS.printCustomLogs(className, functionName, "info", receivedFromUser, receivedToUser, "Recieved CANCEL dialog for DialogCallId: " + cancelDialog.getCallId().getCallId() + " fromRegistrar: " + fromRegistrar + " ReceivedFromUser: " + receivedFromUser + " ReceivedToUser: " + receivedToUser);
            Long epochMillis = System.currentTimeMillis();
            CallIdHeader callIdHeader = cancelDialog.getCallId();
            String callID = callIdHeader.getCallId();
            Address toHeader = cancelDialog.getLocalParty();
            Address fromHeader = cancelDialog.getRemoteParty();
            SipURI fromURI = (SipURI) fromHeader.getURI();
            SipURI toURI = (SipURI) toHeader.getURI();

            long cSeqNumber = cancelDialog.getRemoteSeqNumber();

            StateDialog stateDialog = stateMap.get(callID);
            // Example: stored CSeq "2" with a CANCEL CSeq of 1 skips the update; a CSeq of 2 or 3
            // applies it.
            if (stateDialog != null && cSeqNumber >= Long.parseLong(stateDialog.getCseqNumber())) {
                if (HelperIMS.DISCONNECTED_STATES.contains(stateDialog.getState())) return;

                // Only callback calls seen from the registrar side get this handling; callType is
                // "regular" unless the INVITE carried X-Call-Type.
                if (fromRegistrar && stateDialog.getCallType().equals("callback")) {
                    removeFromCallBackMap(stateDialog.getLocalUser(), stateDialog.getRemoteUser());
                    removeFromCallBackMap(stateDialog.getRemoteUser(), stateDialog.getLocalUser());
                    // Still "trying": after removal the pair is re-queued in forwardcallbackMap
                    // under the remote user with the local user as target, so a later trigger on
                    // the remote user retries it. In any later state the callback request and its
                    // media types are discarded instead.
                    if (stateDialog.getState().equals("trying")) {
                        ConcurrentLinkedDeque<String> deque = forwardcallbackMap.computeIfAbsent(stateDialog.getRemoteUser(), k -> new ConcurrentLinkedDeque<>());
                        if (!deque.contains(stateDialog.getLocalUser())) {
                            deque.addLast(stateDialog.getLocalUser());
                            if (Constants.HA_SYNC)
                                featureIMSService.publishCallbackOnRedis(stateDialog.getLocalUser(), stateDialog.getRemoteUser(), "forward", "add", "");
                        }
                        helperIMS.printCustomLogs(className, functionName, "info", receivedFromUser, receivedToUser,
                                "In cancelDialog Callback Initiator is Not Available. Stopping callback for initiatedBy: " + stateDialog.getRemoteUser() + " initiatedTo: " + stateDialog.getLocalUser());

                    } else {
                        removeFromOriginalCallbackMap(receivedFromUser, receivedToUser);
                        if (Constants.HA_SYNC)
                            featureIMSService.publishCallbackWithTimeOnRedis(receivedFromUser, receivedToUser, "", System.currentTimeMillis(), "remove");
                        mediaTypeMap.remove(stateDialog.getLocalUser() + ":" + stateDialog.getRemoteUser());
                        mediaTypeMap.remove(stateDialog.getRemoteUser() + ":" + stateDialog.getLocalUser());

                    }
                    // Callbacks queued for the local user are checked two seconds later in
                    // backward mode.
                    scheduler.schedule(() -> {
                        initiateCallBack(stateDialog.getLocalUser(), "backwardcallbackMap");
                    }, 2, TimeUnit.SECONDS);
                }

                updateStateWithLock(stateDialog, () -> {
                    stateDialog.setCseqNumber(String.valueOf(cSeqNumber));
                    stateDialog.setState("cancelled");
                    stateDialog.setDisconnectedBy(fromURI != null ? fromURI.getUser() : null);
                    stateDialog.setDisconnectedTo(toURI != null ? toURI.getUser() : null);
                    stateDialog.setEndEpoch(String.valueOf(epochMillis));
                    stateDialog.setEndEpochDate(helperIMS.getISTfromEpoch(epochMillis, TimeUnit.MILLISECONDS));
                });
            }
            scheduleRemoveDialog(callID, receivedFromUser, receivedToUser);

            // Uses the dialog's remote-party user; only one of the two modes is scheduled,
            // backward first.
            if (!fromRegistrar && backwardcallbackMap.containsKey(fromURI.getUser())) {
                scheduler.schedule(() -> {
                    initiateCallBack(fromURI.getUser(), "backwardcallbackMap");
                }, 2, TimeUnit.SECONDS);
            } else if (!fromRegistrar && forwardcallbackMap.containsKey(fromURI.getUser())) {
                scheduler.schedule(() -> {
                    initiateCallBack(fromURI.getUser(), "forwardcallbackMap");
                }, 2, TimeUnit.SECONDS);
            }

        } catch (Exception e) {
            logger.error("Error : {} in onCancelUpdate method CancelDialogCallId : {} ", e.getLocalizedMessage(), cancelDialog.getCallId().getCallId(), e);
        }
    }

    /**
     * Passes on only dialogs whose last response answered an INVITE; any other response is logged
     * and ignored.
     */
    public void updateResponse(SIPDialog responseDialog, boolean fromRegistrar, String receivedFromUser, String receivedToUser) {
        String functionName = "updateResponse";
        helperIMS.printCustomLogs(className, functionName, "info", receivedFromUser, receivedToUser, "Received " + responseDialog.getMethod().toUpperCase() + " response Dialog for DialogCallId : " + responseDialog.getCallId().getCallId() + " fromRegistrar: " + fromRegistrar + " receivedfromUser: " + receivedFromUser + " receivedTouser: " + receivedToUser);
        Long epochMillis = System.currentTimeMillis();
        try {
            if (responseDialog != null && responseDialog.getLastResponseMethod().equals("INVITE")) {
                handleInviteResponse(responseDialog, epochMillis, fromRegistrar, receivedFromUser, receivedToUser);
            }
        } catch (Exception e) {
            logger.error("Error : {} in updateResponse method ResponseDialogCallId : {} ", e.getLocalizedMessage(), responseDialog.getCallId().getCallId(), e);
        }
    }

    /**
     * Moves a tracked, not yet disconnected dialog to ringing, confirmed or a terminal state by
     * the last response code. Here the local party is read as the caller and the remote party as
     * the callee. Codes 403, 480, 486 and 487 share the closing path after the switch; other codes
     * of 400 or above end as "terminated", and codes under 400 other than 180, 183 and 200 change
     * nothing.
     */
    private void handleInviteResponse(SIPDialog responseDialog, Long epochMillis, boolean fromRegistrar, String receivedFromUser, String receivedToUser) throws Exception {
        String functionName = "hanldeInviteResponse";
        String callID = responseDialog.getCallId().getCallId();
        helperIMS.printCustomLogs(className, functionName, "info", receivedFromUser, receivedToUser, "Received INVITE response Dialog for DialogCallId : " + callID + " fromRegistrar: " + fromRegistrar + " receivedfromUser: " + receivedFromUser + " receivedTouser: " + receivedToUser);
        StateDialog stateDialog = stateMap.get(callID);
        if (stateDialog == null) {
            return;
        }
        Address toHeader = responseDialog.getRemoteParty();
        Address fromHeader = responseDialog.getLocalParty();
        SipURI fromURI = fromHeader != null ? (SipURI) fromHeader.getURI() : null;
        SipURI toURI = toHeader != null ? (SipURI) toHeader.getURI() : null;
        String toTag = responseDialog.getRemoteTag();
        int statusCode = responseDialog.getLastResponseStatusCode();
        Response response = responseDialog.getLastTransaction() != null ? responseDialog.getLastTransaction().getResponse() : null;

        if (HelperIMS.DISCONNECTED_STATES.contains(stateDialog.getState())) {
            logger.info("Disconnected state found in handleInviteResponse " + stateDialog.getState());
            return;
        }

        switch (statusCode) {
            // 180 and 183 both set "ringing" and store the callee's tag; a repeat only refreshes
            // the ring time.
            case Response.RINGING:
            case Response.SESSION_PROGRESS:
                updateStateWithLock(stateDialog, () -> {
                    stateDialog.setRingEpoch(String.valueOf(epochMillis));
                    stateDialog.setRingEpochDate(helperIMS.getISTfromEpoch(epochMillis, TimeUnit.MILLISECONDS));
                    stateDialog.setState("ringing");
                    stateDialog.setRemoteTag(toTag);
                });
                return;

            case Response.OK:
                // A 200 OK counts only while the dialog is in VALID_ACTIVE_STATES, so one arriving
                // after the call ended does not revive it.
                if (HelperIMS.VALID_ACTIVE_STATES.contains(stateDialog.getState())) {
                    updateStateWithLock(stateDialog, () -> {
                        stateDialog.setState("confirmed");
                        stateDialog.setAnswerEpoch(String.valueOf(epochMillis));
                        stateDialog.setAnswerEpochDate(helperIMS.getISTfromEpoch(epochMillis, TimeUnit.MILLISECONDS));
                        stateDialog.setIsAnswered("true");
                        if (response != null) {
                            // With no In-REPLY-CAUSE header the answered call settles any callback
                            // between the two users: queue entries, the callbackMap request and
                            // both media-type entries are removed. With the header present they
                            // are kept.
                            String in_Reply_Cause = Optional.ofNullable((ExtensionHeader) response.getHeader("In-REPLY-CAUSE")).map(ExtensionHeader::getValue).orElse(null);
                            String fSUUId = Optional.ofNullable((ExtensionHeader) response.getHeader("X-FSUUID")).map(ExtensionHeader::getValue).orElse(null);

                            if (fSUUId != null) {
                                stateDialog.setFSUUID(fSUUId);
                            }
                            if (in_Reply_Cause == null && stateDialog.getState().equals("confirmed")) {
                                String localUser = stateDialog.getLocalUser();
                                String remoteUser = stateDialog.getRemoteUser();
                                removeFromCallBackMap(localUser, remoteUser);
                                removeFromCallBackMap(remoteUser, localUser);
                                removeFromOriginalCallbackMap(localUser, remoteUser);
                                if (Constants.HA_SYNC)
                                    featureIMSService.publishCallbackWithTimeOnRedis(receivedFromUser, receivedToUser, "", System.currentTimeMillis(), "remove");
                                mediaTypeMap.remove(localUser + ":" + remoteUser);
                                mediaTypeMap.remove(remoteUser + ":" + localUser);
                            }
                        }
                    });
                }
                return;
            // 403 and 480 first schedule callbacks waiting on the caller, then fall to the closing
            // path, where 480 gives "unavailable" and 403 gives "cancelled".
            case Response.FORBIDDEN:
            case Response.TEMPORARILY_UNAVAILABLE:
                if (backwardcallbackMap.containsKey(fromURI.getUser())) {
                    scheduler.schedule(() -> {
                        initiateCallBack(fromURI.getUser(), "backwardcallbackMap");
                    }, 2, TimeUnit.SECONDS);
                } else if (forwardcallbackMap.containsKey(fromURI.getUser())) {
                    scheduler.schedule(() -> {
                        initiateCallBack(fromURI.getUser(), "forwardcallbackMap");
                    }, 2, TimeUnit.SECONDS);
                }
                break;

            // A proxy authentication challenge leaves the dialog as it is.
            case Response.PROXY_AUTHENTICATION_REQUIRED:
                return;
            case Response.BUSY_HERE:
            case Response.REQUEST_TERMINATED:
                break;
            default:
                // Example: 404 gives "terminated", while 302 or 202 return with no change. The
                // parties are recorded as caller then callee, the reverse of the closing path
                // below.
                if (statusCode >= 400) {
                    updateStateWithLock(stateDialog, () -> {
                        stateDialog.setState("terminated");
                        stateDialog.setDisconnectedBy(fromURI.getUser());
                        stateDialog.setDisconnectedTo(toURI.getUser());
                        stateDialog.setEndEpoch(String.valueOf(epochMillis));
                        stateDialog.setEndEpochDate(helperIMS.getISTfromEpoch(epochMillis, TimeUnit.MILLISECONDS));
                    });
                    scheduleRemoveDialog(callID, receivedFromUser, receivedToUser);
                }
                return;
        }

        // A 487 answering a CANCEL already recorded keeps the CANCEL's record; onCancelUpdate has
        // already scheduled the purge.
        if (statusCode == Response.REQUEST_TERMINATED && stateDialog.getState().equals("cancelled")) {
            return;
        }

        updateStateWithLock(stateDialog, () -> {
            // Worked mapping: 480 gives "unavailable", 486 "declined", 403 and 487 "cancelled";
            // the callee is recorded as the one who disconnected.
            stateDialog.setState(statusCode == Response.TEMPORARILY_UNAVAILABLE ? "unavailable" : statusCode == Response.BUSY_HERE ? "declined" : "cancelled");
            stateDialog.setDisconnectedBy(toURI.getUser());
            stateDialog.setDisconnectedTo(fromURI.getUser());
            stateDialog.setEndEpoch(String.valueOf(epochMillis));
            stateDialog.setEndEpochDate(helperIMS.getISTfromEpoch(epochMillis, TimeUnit.MILLISECONDS));
        });
        // A callback call refused with 486 or ended with 487 is not retried: the pair leaves the
        // queues, callbackMap and mediaTypeMap, and callbacks waiting on the local user are
        // checked two seconds later.
        if ((statusCode == Response.BUSY_HERE || statusCode == Response.REQUEST_TERMINATED) && stateDialog.getCallType().equals("callback")) {
            String localUser = stateDialog.getLocalUser();
            String remoteUser = stateDialog.getRemoteUser();
            removeFromCallBackMap(localUser, remoteUser);
            removeFromCallBackMap(remoteUser, localUser);
            removeFromOriginalCallbackMap(localUser, remoteUser);
            if (Constants.HA_SYNC)
                featureIMSService.publishCallbackWithTimeOnRedis(receivedFromUser, receivedToUser, "", System.currentTimeMillis(), "remove");

            mediaTypeMap.remove(localUser + ":" + remoteUser);
            mediaTypeMap.remove(remoteUser + ":" + localUser);

            scheduler.schedule(() -> {
                initiateCallBack(localUser, "backwardcallbackMap");
            }, 2, TimeUnit.SECONDS);
        }

        // Each closing-path outcome is purged ten seconds later.
        scheduleRemoveDialog(callID, receivedFromUser, receivedToUser);
    }

    /**
     * Removes the pair in its backward form under from and its forward form under to; returning
     * null from computeIfPresent deletes an emptied key. The publish runs whenever the key exists,
     * even if the user was not in its deque, and runs inside the map's remapping step.
     */
    private void removeFromCallBackMap(String from, String to) {
        backwardcallbackMap.computeIfPresent(from, (k, set) -> {
            set.remove(to);
            if (Constants.HA_SYNC)
                featureIMSService.publishCallbackOnRedis(to, from, "backward", "remove", "");
            return set.isEmpty() ? null : set;
        });

        forwardcallbackMap.computeIfPresent(to, (k, set) -> {
            set.remove(from);
            if (Constants.HA_SYNC)
                featureIMSService.publishCallbackOnRedis(from, to, "forward", "remove", "");
            return set.isEmpty() ? null : set;
        });
    }

    /**
     * Same removal for the expiry job, without publishing.
     */
    private void removeFromCallBackMapWithTime(String from, String to) {
        backwardcallbackMap.computeIfPresent(from, (k, set) -> {
            set.remove(to);
            return set.isEmpty() ? null : set;
        });

        forwardcallbackMap.computeIfPresent(to, (k, set) -> {
            set.remove(from);
            return set.isEmpty() ? null : set;
        });
    }

    /**
     * Runs task while holding the dialog's lock, trying at most MAX_RETRIES times. If the lock is
     * never obtained the task is skipped and only a warning is logged, so callers learn nothing
     * from the return. An exception from the task, or an interrupt while waiting, is logged and
     * rethrown at once with no further attempt; the finally releases the lock first.
     */
    private void updateStateWithLock(StateDialog stateDialog, Runnable task) throws Exception {
        String functionName = "updateStateWithLock";
        String callId = stateDialog.getCallId();
        for (int i = 0; i < MAX_RETRIES; i++) {
            try {
                if (stateDialog.getLock().tryLock(1000, TimeUnit.MILLISECONDS)) {
                    try {
                        task.run();
                    } finally {
                        stateDialog.getLock().unlock();
                    }
                    return;
                } else {
                    helperIMS.printCustomLogs(className, functionName, "debug", stateDialog.getLocalUser(), stateDialog.getRemoteUser(), "Failed to acquire lock for Dialog: " + callId + " on attempt -> " + (i + 1) + "/" + MAX_RETRIES + ". Retrying..");
                    // No sleep after the last attempt, so the warning follows straight away.
                    if (i < MAX_RETRIES - 1) {
                        Thread.sleep(LOCK_RETRY_DELAY_MS);
                    }
                }
            } catch (Exception e) {
                logger.error("Error during task execution for dialog {}: {}", callId, e.getMessage(), e);
                throw e;
            }
        }
        helperIMS.printCustomLogs(className, functionName, "warn", stateDialog.getLocalUser(), stateDialog.getRemoteUser(), "Failed to acquire lock for Dialog: " + callId + " after " + MAX_RETRIES + " attempt.");
    }

    /**
     * Schedules the purge of a Call-ID ten seconds on, but only if it is tracked now; during the
     * delay the ended record stays readable to the lookups below. The task re-reads the record so
     * it works from its latest fields, and does nothing if another path removed it first. Two
     * calls for one Call-ID schedule two tasks, and the second finds nothing to do.
     */
    private void scheduleRemoveDialog(String callId, String fromUser, String toUser) {
        String functionName = "scheduleRemoveDialog";
        try {
            if (stateMap.get(callId) == null) {
                helperIMS.printCustomLogs(className, functionName, "info", fromUser, toUser, "CallId : " + callId + " is not found in StateMap");
                return;
            }

            scheduler.schedule(() -> {
                StateDialog dialog = stateMap.get(callId);
                if (dialog != null) {
                    stateMap.remove(callId);


                    removeCallFromUserMap(dialog.getLocalUser(), dialog.getRemoteUser());

                    if (dialog.getAssociateLinkCallId() != null) {
                        // The two-argument remove deletes the entry only while it still maps to
                        // this Call-ID, so a key that a later transfer pointed elsewhere survives.
                        associateKeyMap.remove(dialog.getAssociateLinkCallId(), callId);
                    }

                    // An initiator's purge drops the whole pairing under its link key; any other
                    // leg removes only its own Call-ID and drops the set once it is empty.
                    if (dialog.getLinkCallId() != null && dialog.getDirection().equals("initiator")) {
                        linkKeyMap.remove(dialog.getLinkCallId());
                    } else if (dialog.getLinkCallId() != null) {
                        Set<String> callIds = linkKeyMap.get(dialog.getLinkCallId());
                        if (callIds != null) {
                            callIds.remove(callId);
                            if (callIds.isEmpty()) {
                                linkKeyMap.remove(dialog.getLinkCallId());
                            }
                        }
                    }

                }

            }, 10, TimeUnit.SECONDS);
        } catch (Exception e) {
            logger.error("Error in scheduleRemoveDialog for callId : {} ,{}", callId, e.getLocalizedMessage(), e);
        }
    }

    /**
     * Ignores nulls; each user is removed from the other's set, and a key whose set becomes empty
     * is removed.
     */
    private void removeCallFromUserMap(String user1, String user2) {
        if (user1 == null || user2 == null) return;
        Set<String> set1 = userMap.get(user1);
        Set<String> set2 = userMap.get(user2);
        if (set1 != null) {
            set1.remove(user2);
            if (set1.isEmpty()) userMap.remove(user1);
        }
        if (set2 != null) {
            set2.remove(user1);
            if (set2.isEmpty()) userMap.remove(user2);
        }

    }

    /**
     * Returns the trimmed text between "fieldName=" and the next ';' in the URL-decoded input, or
     * null for null or empty arguments, no match, or a decode error such as a malformed % escape.
     * The match is case-sensitive, takes the first occurrence and is not anchored, so a longer
     * name ending in fieldName also matches; '+' decodes to a space. Example:
     * "<sip:a@h>;token=abc;x=1" with "token" gives "abc".
     */
    public String findReplaceHeader(String input, String fieldName, String fromUser, String toUser) {
        String functionName = "findReplaceHeader";

        // Check for null or empty input and fieldName
        if (input == null || input.isEmpty() || fieldName == null || fieldName.isEmpty()) {
            helperIMS.printCustomLogs(className, functionName, "warn", fromUser, toUser, "Invalid input or fieldName: input= " + input + ", key= " + fieldName);
            return null;
        }

        try {
            // Decode the input string
            String decodedInput = URLDecoder.decode(input, "UTF-8");

            // fieldName goes into the regex unescaped; "Replaces" and "token", the two names
            // passed in this class, hold no regex metacharacters.
            String pattern = fieldName + "=([^;]+)";

            Pattern r = Pattern.compile(pattern);

            Matcher m = r.matcher(decodedInput);

            if (!m.find()) return null;

            return m.group(1).trim();
        } catch (Exception e) {
            logger.error("Error in {} - {} \n{}", functionName, e.getMessage(), e);
            return null;
        }
    }

    /**
     * Deletes single and double quotes, semicolons, commas, braces, backslashes and all
     * whitespace, so a value stays within one variable of a command; e.g. "10 01;x" becomes
     * "1001x". Null stays null.
     */
    private static String fsArgValue(String value) {
        if (value == null) return null;
        return value.replaceAll("['\";,{}\\\\\\s]", "");
    }

    /**
     * Cuts the URI at its first '?', dropping the header part; input without one is returned as
     * is, and a null input throws.
     */
    private static String extractSipUri(String input) {
        // Find the position of '?'
        int questionMarkIndex = input.indexOf('?');

        // Check if '?' exists
        if (questionMarkIndex != -1) {
            // Extract the substring up to '?'
            return input.substring(0, questionMarkIndex);
        }
        // If no '?' is found, return the entire input
        return input;
    }

    /**
     * Returns a partner leg's Call-ID: the first member of the dialog's link set that differs from
     * callId. Null comes back when the Call-ID is untracked or unlinked, its key has no set, or it
     * is alone. The set is hash-based, so with three or more members which other one is returned
     * is unspecified.
     */
    public String findOtherCallIdByCallId(String callId) {
        if (callId == null) return null;

        StateDialog current = stateMap.get(callId);
        if (current == null || current.getLinkCallId() == null) return null;

        Set<String> callIds = linkKeyMap.get(current.getLinkCallId());
        if (callIds == null) return null;

        for (String otherId : callIds) {
            if (!otherId.equals(callId)) {
                return otherId; // Found the other callId in the pair
            }
        }

        return null; // No valid other callId found
    }

    private String findKeyByAssociateLinkCallId(String associateLinkCallId) {
        return associateKeyMap.get(associateLinkCallId);
    }

    /**
     * A new list of the records present at the moment of the call; the list is separate, but the
     * StateDialog objects in it are the live ones.
     */
    public List<StateDialog> getchannel() {
        return new ArrayList<>(stateMap.values());
    }

    /**
     * Builds a fresh map from copies of the backward deques, then appends each forward value its
     * key's deque lacks, so one key can list initiators and targets together. Example: backward
     * {B:[A]} and forward {B:[C], A:[B]} give {B:[A,C], A:[B]}; the source maps are untouched.
     */
    public ConcurrentHashMap<String, ConcurrentLinkedDeque<String>> mergeAllCallbackMaps() {
        ConcurrentHashMap<String, ConcurrentLinkedDeque<String>> cbMap = new ConcurrentHashMap<>();
        try {
            backwardcallbackMap.forEach((key, value) -> cbMap.put(key, new ConcurrentLinkedDeque<>(value)));

            forwardcallbackMap.forEach((key, value) -> {
                cbMap.computeIfAbsent(key, k -> new ConcurrentLinkedDeque<>());
                ConcurrentLinkedDeque<String> deque = cbMap.get(key);
                for (String val : value) {
                    if (!deque.contains(val)) {
                        deque.addLast(val);
                    }
                }
            });
        } catch (Exception e) {
            logger.error("Error while merging callback maps in FeatureIMSStateMachine: {}", e.getMessage(), e);
        }
        return cbMap;
    }


    /**
     * In "backwardcallbackMap" mode user is the callback target and its queued initiators are
     * walked; in any other mode user is the initiator and its targets are walked. At most one
     * originate is launched per call, and entries that cannot run yet are moved between the two
     * queues.
     */
    private void initiateCallBack(String user, String typeofMap) {
        String functionName = "initiateCallBack";
        helperIMS.printCustomLogs(className, functionName, "info", user, user, "Received callback Initiation for user " + user);

        if (typeofMap.equals("backwardcallbackMap")) {
            String cbInitiatedTo = user; // callback target; its initiators are the values in backwardcallbackMap
            // An absent key yields an empty deque and the loop does nothing; the deque's iterator
            // tolerates the removals made below during the loop.
            Deque<String> cbInitiatedBySet = backwardcallbackMap.getOrDefault(cbInitiatedTo, new ConcurrentLinkedDeque<>());
            for (String cbInitiatedBy : cbInitiatedBySet) {
                boolean is_cbInitiatedTo_Busy = isUserInActiveDialog(cbInitiatedTo);
                boolean is_cbInitiatedBy_Busy = isUserInActiveDialog(cbInitiatedBy);
                boolean is_cbInitiatedTo_Register = false;
                boolean is_cbInitiatedBy_Register = false;

                // Registration comes from imsV2ServerIMS only in the routed "IMSV2-SERVER" mode,
                // otherwise from featureIMS.
                if ((Constants.IMS_MODE).equals("IMSV2-SERVER") && (Constants.IMSV2_ROUTETO_SIPSERVER)) {
                    is_cbInitiatedTo_Register = imsV2ServerIMS.isUserRegistered(cbInitiatedTo);
                    is_cbInitiatedBy_Register = imsV2ServerIMS.isUserRegistered(cbInitiatedBy);
                } else {
                    is_cbInitiatedTo_Register = featureIMS.isUserRegistered(cbInitiatedTo);
                    is_cbInitiatedBy_Register = featureIMS.isUserRegistered(cbInitiatedBy);
                }
                if (!is_cbInitiatedTo_Busy && !is_cbInitiatedBy_Busy && is_cbInitiatedTo_Register && is_cbInitiatedBy_Register) {
                    // In this mode the in-progress flag is keyed by the initiator. On success the
                    // pair is not dequeued here; the response handling removes it once the call
                    // between them is answered or, for a callback call, refused.
                    if (callbackInProgress.putIfAbsent(cbInitiatedBy, true) == null) {
                        // callbackCommandCreation runs on this thread and waits for fs_cli to
                        // exit, so the flag stays held until the process ends.
                        try {
                            // proceed with callback execution
                            callbackCommandCreation(cbInitiatedBy, cbInitiatedTo);
                        } finally {
                            // release the in-progress flag
                            callbackInProgress.remove(cbInitiatedBy);
                        }
                    } else {
                        // Already in progress → push into retry (forwardcallbackMap)
                        ConcurrentLinkedDeque<String> deque = forwardcallbackMap.computeIfAbsent(cbInitiatedBy, k -> new ConcurrentLinkedDeque<>());
                        if (!deque.contains(cbInitiatedTo)) {
                            deque.addLast(cbInitiatedTo);
                            if (Constants.HA_SYNC)
                                featureIMSService.publishCallbackOnRedis(cbInitiatedTo, cbInitiatedBy, "forward", "add", "");
                        }

                        // remove from backward map
                        backwardcallbackMap.computeIfPresent(cbInitiatedTo, (key, currentDeque) -> {
                            currentDeque.remove(cbInitiatedBy);
                            if (Constants.HA_SYNC)
                                featureIMSService.publishCallbackOnRedis(cbInitiatedBy, cbInitiatedTo, "backward", "remove", "");
                            return currentDeque.isEmpty() ? null : currentDeque;
                        });

                        helperIMS.printCustomLogs(className, functionName, "info", cbInitiatedBy,
                                cbInitiatedTo, "Callback already in progress for " + cbInitiatedTo + ". " + "Added in forwardMap for skipping duplicate trigger.");
                    }
                    // After one attempt, launched or deferred, the loop stops; remaining
                    // initiators wait for the next trigger.
                    return;
                } else if (!is_cbInitiatedTo_Busy && is_cbInitiatedTo_Register) {

                    // The target is free and registered but the initiator is not, so the pair
                    // moves to the forward queue under the initiator and the loop tries the next
                    // initiator.
                    if (is_cbInitiatedBy_Busy || !is_cbInitiatedBy_Register) {
                        // initiator is busy or unregistered: move the entry to forwardcallbackMap

                        ConcurrentLinkedDeque<String> deque = forwardcallbackMap.computeIfAbsent(cbInitiatedBy, k -> new ConcurrentLinkedDeque<>());
                        if (!deque.contains(cbInitiatedTo)) {
                            deque.addLast(cbInitiatedTo);
                            if (Constants.HA_SYNC) {
                                featureIMSService.publishCallbackOnRedis(cbInitiatedTo, cbInitiatedBy, "forward", "add", "");
                            }
                        }

                        backwardcallbackMap.computeIfPresent(cbInitiatedTo, (key, currentDeque) -> {
                            currentDeque.remove(cbInitiatedBy);
                            if (Constants.HA_SYNC)
                                featureIMSService.publishCallbackOnRedis(cbInitiatedBy, cbInitiatedTo, "backward", "remove", "");
                            return currentDeque.isEmpty() ? null : currentDeque;
                        });

                        helperIMS.printCustomLogs(className, functionName, "info", cbInitiatedBy, cbInitiatedTo,
                                "In backwardcallback map Callback initiator : " + cbInitiatedBy + " is busy or unregistered." + "Stopping callback attempts for callback initiatedBy: " + cbInitiatedBy + " intiatedTo: " + cbInitiatedTo);

                    }
                    continue;
                }
                // callback receiver is busy or unregistered
                helperIMS.printCustomLogs(className, functionName, "info", cbInitiatedBy, cbInitiatedTo,
                        "In backwardcallback map Callback receiver : " + cbInitiatedTo + " is busy or unregistered." + "Stopping callback attempts for callback initiatedBy: " + cbInitiatedBy + " intiatedTo: " + cbInitiatedTo);

                // With the target busy or unregistered the loop stops and the remaining entries
                // stay queued in backward form.
                return;

            }


        } else {

            String cbInitiatedBy = user; // callback initiator; its targets are the values in forwardcallbackMap
            // Forward mode walks the initiator's targets in queue order.
            Deque<String> cbInitiatedToSet = forwardcallbackMap.getOrDefault(cbInitiatedBy, new ConcurrentLinkedDeque<>());
            for (String cbInitiatedTo : cbInitiatedToSet) {
                boolean is_cbInitiatedTo_Busy = isUserInActiveDialog(cbInitiatedTo);
                boolean is_cbInitiatedBy_Busy = isUserInActiveDialog(cbInitiatedBy);
                boolean is_cbInitiatedBy_Register = false;
                boolean is_cbInitiatedTo_Register = false;

                if ((Constants.IMS_MODE).equals("IMSV2-SERVER") && (Constants.IMSV2_ROUTETO_SIPSERVER)) {
                    is_cbInitiatedBy_Register = imsV2ServerIMS.isUserRegistered(cbInitiatedBy);
                    is_cbInitiatedTo_Register = imsV2ServerIMS.isUserRegistered(cbInitiatedTo);
                } else {
                    is_cbInitiatedBy_Register = featureIMS.isUserRegistered(cbInitiatedBy);
                    is_cbInitiatedTo_Register = featureIMS.isUserRegistered(cbInitiatedTo);
                }

                if (!is_cbInitiatedTo_Busy && !is_cbInitiatedBy_Busy && is_cbInitiatedTo_Register && is_cbInitiatedBy_Register) {
                    //if there is not busy

                    if (callbackInProgress.putIfAbsent(cbInitiatedTo, true) == null) {
                        try {
                            // proceed with callback execution
                            callbackCommandCreation(cbInitiatedBy, cbInitiatedTo);
                        } finally {
                            // release the in-progress flag
                            callbackInProgress.remove(cbInitiatedTo);
                        }
                    } else {
                        ConcurrentLinkedDeque<String> deque = backwardcallbackMap.computeIfAbsent(cbInitiatedTo, k -> new ConcurrentLinkedDeque<>());
                        if (!deque.contains(cbInitiatedBy)) {
                            deque.addLast(cbInitiatedBy);
                            if (Constants.HA_SYNC)
                                featureIMSService.publishCallbackOnRedis(cbInitiatedBy, cbInitiatedTo, "backward", "add", "");
                        }

                        // remove from forward map
                        forwardcallbackMap.computeIfPresent(cbInitiatedBy, (key, currentDeque) -> {
                            currentDeque.remove(cbInitiatedTo);
                            if (Constants.HA_SYNC)
                                featureIMSService.publishCallbackOnRedis(cbInitiatedTo, cbInitiatedBy, "forward", "remove", "");
                            return currentDeque.isEmpty() ? null : currentDeque;
                        });

                        helperIMS.printCustomLogs(className, functionName, "info", cbInitiatedBy,
                                cbInitiatedTo, "Callback already in progress for " + cbInitiatedTo + ". " + "Added in backwardMap for skipping duplicate trigger.");
                    }
                    return;

                } else if (!is_cbInitiatedTo_Busy && is_cbInitiatedTo_Register) {

                    // With the target available but the initiator busy or unregistered, the loop
                    // stops and the pair stays in the forward queue.
                    if (is_cbInitiatedBy_Busy || !is_cbInitiatedBy_Register) {
                        helperIMS.printCustomLogs(className, functionName, "info", cbInitiatedBy, cbInitiatedTo,
                                "In forwardcallback map Callback receiver : " + cbInitiatedBy + " is busy or unregistered." + "Stopping callback attempts for callback initiatedBy: " + cbInitiatedTo + " intiatedTo: " + cbInitiatedBy);
                        return;
                    }
                    // all are Free
                    continue;
                }
                // Target busy or unregistered: the pair moves to the backward queue under the
                // target, so a later BYE or CANCEL by the target can trigger it, and the loop goes
                // on to the next target.
                ConcurrentLinkedDeque<String> deque = backwardcallbackMap.computeIfAbsent(cbInitiatedTo, k -> new ConcurrentLinkedDeque<>());
                if (!deque.contains(cbInitiatedBy)) {
                    deque.addLast(cbInitiatedBy);
                    if (Constants.HA_SYNC)
                        featureIMSService.publishCallbackOnRedis(cbInitiatedBy, cbInitiatedTo, "backward", "add", "");
                }

                forwardcallbackMap.computeIfPresent(cbInitiatedBy, (key, currentDeque) -> {
                    currentDeque.remove(cbInitiatedTo);
                    if (Constants.HA_SYNC)
                        featureIMSService.publishCallbackOnRedis(cbInitiatedTo, cbInitiatedBy, "forward", "remove", "");
                    return currentDeque.isEmpty() ? null : currentDeque;
                });
                helperIMS.printCustomLogs(className, functionName, "info", cbInitiatedBy, cbInitiatedTo,
                        "In forwardcallback map Callback initiator : " + cbInitiatedTo + " is busy or unregistered." + "Stopping callback attempts for callback initiatedBy: " + cbInitiatedTo + " intiatedTo: " + cbInitiatedBy);


            }


        }
    }


    /**
     * Builds an originate command under a fresh random UUID that dials the initiator, shows the
     * target as caller number, marks the call with X-Call-Type=callback (the header onInviteUpdate
     * stores as callType) and names the target and the v2callback context as destination. Both
     * user values pass through fsArgValue first, and any failure is only logged.
     */
    private void callbackCommandCreation(String cbInitiatedBy, String cbInitiatedTo) {
        String functionName = "callbackCommandCreation";

        try {
            helperIMS.printCustomLogs(className, functionName, "info", cbInitiatedTo, cbInitiatedBy,
                    "Received callback command creation for: " + cbInitiatedBy + " to: " + cbInitiatedTo);

            String callUUID = UUID.randomUUID().toString();
            String originateCmd;
            String mediaTypeKey = cbInitiatedBy + ":" + cbInitiatedTo;
            // The media type comes from mediaTypeMap under "initiator:target", default "audio";
            // only "video", in any case, drops the PCMU/PCMA codec limit.
            String mediaType = mediaTypeMap.getOrDefault(mediaTypeKey, "audio");
            String v2ip = Constants.LISTEN_IP_ADDRESS;
            String by = fsArgValue(cbInitiatedBy);
            String to = fsArgValue(cbInitiatedTo);

            // Routed mode dials the initiator as sofia/internal/<initiator>@LISTEN_IP_ADDRESS with
            // X-ForwardRoute set; the other mode dials user/<initiator> and sets
            // hangup_after_bridge.
            if ((Constants.IMS_MODE).equals("IMSV2-SERVER") && (Constants.IMSV2_ROUTETO_SIPSERVER)) {
                if ("video".equalsIgnoreCase(mediaType)) {
                    originateCmd = String.format("bgapi originate {origination_uuid=%s,origination_caller_id_name='CB-CallBack',origination_caller_id_number=%s,sip_h_X-Call-Type=callback,alert_info='alert-callback',callbackuser=%s,sip_h_X-ForwardRoute=true}sofia/internal/%s@%s %s XML v2callback", callUUID, to, by, by, v2ip, to);

                    helperIMS.printCustomLogs(className, functionName, "info", cbInitiatedBy, cbInitiatedTo,
                            "Video Callback command created for callID [" + callUUID + "] from [" + cbInitiatedBy + "] to [" + cbInitiatedTo + "], mediaType: " + mediaType + " command:\n " + originateCmd);
                } else {
                    originateCmd = String.format("bgapi originate {origination_uuid=%s,origination_caller_id_name='CB-CallBack',origination_caller_id_number=%s,sip_h_X-Call-Type=callback,absolute_codec_string='PCMU,PCMA',alert_info='alert-callback',callbackuser=%s,sip_h_X-ForwardRoute=true}sofia/internal/%s@%s %s XML v2callback", callUUID, to, by, by, v2ip, to);

                    helperIMS.printCustomLogs(className, functionName, "info", cbInitiatedBy, cbInitiatedTo,
                            "Audio Callback created for callID [" + callUUID + "] from [" + cbInitiatedBy + "] to [" + cbInitiatedTo + "], mediaType: " + mediaType + " command:\n " + originateCmd);
                }
            } else {
                if ("video".equalsIgnoreCase(mediaType)) {
                    originateCmd = String.format("bgapi originate {origination_uuid=%s,origination_caller_id_name='CB-CallBack',origination_caller_id_number=%s,sip_h_X-Call-Type=callback,alert_info='alert-callback',hangup_after_bridge=true,callbackuser=%s}user/%s %s XML v2callback", callUUID, to, by, by, to);

                    helperIMS.printCustomLogs(className, functionName, "info", cbInitiatedBy, cbInitiatedTo,
                            "Video Callback command created for callID [" + callUUID + "] from [" + cbInitiatedBy + "] to [" + cbInitiatedTo + "], mediaType: " + mediaType + " command:\n " + originateCmd);
                } else {
                    // Example: initiator "1001", target "1002", audio, unrouted mode gives
                    // "...callbackuser=1001}user/1001 1002 XML v2callback", with 1002 as the shown
                    // caller number.
                    originateCmd = String.format("bgapi originate {origination_uuid=%s,origination_caller_id_name='CB-CallBack',origination_caller_id_number=%s,sip_h_X-Call-Type=callback,absolute_codec_string='PCMU,PCMA',alert_info='alert-callback',hangup_after_bridge=true,callbackuser=%s}user/%s %s XML v2callback", callUUID, to, by, by, to);

                    helperIMS.printCustomLogs(className, functionName, "info", cbInitiatedBy, cbInitiatedTo,
                            "Audio Callback created for callID [" + callUUID + "] from [" + cbInitiatedBy + "] to [" + cbInitiatedTo + "], mediaType: " + mediaType + " command:\n " + originateCmd);

                }
            }
            getSwitchInfo(originateCmd);
        } catch (Exception e) {
            logger.error("Error during callbackCommand creation {}", e);
        }


    }

    /**
     * Runs fs_cli -x with the command as a single argument, without a shell, and blocks until the
     * process exits; its output is not read. A start failure or an interrupt is printed, not
     * rethrown.
     */
    private void getSwitchInfo(String cmd) {
        String functionName = "getSwitchInfo";
        try {
            String[] fsCliArgs = {"fs_cli", "-x", cmd};
            Process p = Runtime.getRuntime().exec(fsCliArgs);
            helperIMS.printCustomLogs(className, functionName, "info", null, null, "Executed callback command : " + cmd);
            p.waitFor();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Linear scan of every record; true when a dialog in HelperIMS.VALID_ACTIVE_STATES has user as
     * its local or remote user.
     */
    public boolean isUserInActiveDialog(String user) {
        return stateMap.values().stream()
                .filter(dialog -> HelperIMS.VALID_ACTIVE_STATES.contains(dialog.getState()))
                .anyMatch(dialog -> user.equals(dialog.getLocalUser()) || user.equals(dialog.getRemoteUser()));
    }

    /**
     * These getters return the live maps, not copies; callers that modify them change this
     * machine's state directly.
     */
    public ConcurrentHashMap<String, ConcurrentSkipListSet<String>> getUserMap() {
        return userMap;
    }

    /**
     * getForwardCallBack and getForwardcallbackMap return the same map, as do the two backward
     * getters.
     */
    public ConcurrentHashMap<String, ConcurrentLinkedDeque<String>> getForwardCallBack() {
        return forwardcallbackMap;
    }

    public ConcurrentHashMap<String, ConcurrentSkipListSet<CallbackObject>> getCallBackMap() {
        return callbackMap;
    }

    public ConcurrentHashMap<String, ConcurrentLinkedDeque<String>> getBackwardCallBack() {
        return backwardcallbackMap;
    }

    /**
     * Marks a dialog and its partner "stale", each under its own lock, then schedules both purges;
     * a null or untracked Call-ID does nothing.
     */
    public void releaseDialog(String callId) {
        if (callId == null) return;

        StateDialog stateDialog = stateMap.get(callId);
        // The partner is looked up before anything changes, while the link set that
        // findOtherCallIdByCallId reads still exists.
        String linkedKey = (stateDialog != null) ? findOtherCallIdByCallId(callId) : null;
        StateDialog linkStateDialog = (linkedKey != null) ? stateMap.get(linkedKey) : null;

        // Update stateDialog if it exists
        if (stateDialog != null) {
            try {
                // A failure on one leg is logged and the other leg is still handled; both purges
                // are scheduled after both state changes.
                updateStateWithLock(stateDialog, () -> stateDialog.setState("stale"));
            } catch (Exception e) {
                logger.error("Error updating stateDialog for callId {}: {}", callId, e.getMessage(), e);
            }
        }
        // Update linkStateDialog if it exists
        if (linkStateDialog != null) {
            try {
                updateStateWithLock(linkStateDialog, () -> linkStateDialog.setState("stale"));
            } catch (Exception e) {
                logger.error("Error updating linkStateDialog for callId {}: {}", linkedKey, e.getMessage(), e);
            }
        }

        // Schedule removal for stateDialog if it exists
        if (stateDialog != null) {
            scheduleRemoveDialog(callId, stateDialog.getLocalUser(), stateDialog.getRemoteUser());
        }
        // Schedule removal for linkStateDialog if it exists
        if (linkStateDialog != null) {
            scheduleRemoveDialog(linkedKey, linkStateDialog.getLocalUser(), linkStateDialog.getRemoteUser());
        }
    }

    /**
     * Returns {localUser, remoteUser}, or null when callId is null or untracked.
     */
    public String[] getUsersfromCallId(String callId) {

        StateDialog stateDialog = callId != null ? stateMap.get(callId) : null;
        if (stateDialog != null) {
            String[] users = new String[2];
            users[0] = stateDialog.getLocalUser();
            users[1] = stateDialog.getRemoteUser();
            return users;
        }
        return null;
    }

    /**
     * Maps a dialog to a status label: "ringing" gives "Call" for an initiator and "Ring"
     * otherwise; "confirmed" gives "Hold" when holdState is set and not "false", else "Talk". Any
     * other state or an untracked key gives "Available"; e.g. a confirmed recipient with holdState
     * "true" is "Hold".
     */
    public String getCallStatusFromStateMachine(String key) {
        String callStatus = "Available";
        // One read, as the scheduler may remove the key at any time.
        StateDialog stateDialog = stateMap.get(key);
        if (stateDialog != null) {
            if (stateDialog.getDirection().equals("initiator")) {
                if (stateDialog.getState().equalsIgnoreCase("ringing")) {
                    callStatus = "Call";
                } else if (stateDialog.getState().equalsIgnoreCase("confirmed")) {
                    if (stateDialog.getHoldState() != null && !stateDialog.getHoldState().equals("false")) {
                        callStatus = "Hold";
                    } else {
                        callStatus = "Talk";
                    }
                }

            } else {
                if (stateDialog.getState().equalsIgnoreCase("ringing")) {
                    callStatus = "Ring";
                } else if (stateDialog.getState().equalsIgnoreCase("confirmed")) {
                    if (stateDialog.getHoldState() != null && !stateDialog.getHoldState().equals("false")) {
                        callStatus = "Hold";
                    } else {
                        callStatus = "Talk";
                    }
                }
            }

        }
        return callStatus;
    }

    /**
     * Returns the pair caller first: {local, remote} for an initiator, {remote, local} otherwise,
     * or null when untracked.
     */
    public String[] findCurrentUser(String callId) {
        if (stateMap.containsKey(callId)) {
            StateDialog sd = stateMap.get(callId);
            if (sd.getDirection().equals("initiator")) {
                return new String[]{sd.getLocalUser(), sd.getRemoteUser()};
            } else {
                return new String[]{sd.getRemoteUser(), sd.getLocalUser()};
            }
        }

        return null;
    }

    /**
     * True when user appears, in a trying, ringing or confirmed state, on a linked dialog whose
     * link key differs from the current one; initiator records are matched on the local user,
     * others on the remote user. Unlinked records are not counted, and a current record with no
     * link key lets every linked record through the filter.
     */
    public boolean hasOtherActiveCallLegs(String user, String currentCallId) {
        StateDialog sd = stateMap.get(currentCallId);
        if (sd == null) return false;

        String linkCallId = sd.getLinkCallId();

        return stateMap.values().stream()
                .filter(s -> s.getLinkCallId() != null)
                .filter(s -> !Objects.equals(s.getLinkCallId(), linkCallId)) // skip current linked call
                .anyMatch(s -> {
                    if ("initiator".equalsIgnoreCase(s.getDirection())) {
                        return user.equals(s.getLocalUser()) && isActiveState(s.getState());
                    } else {
                        return user.equals(s.getRemoteUser()) && isActiveState(s.getState());
                    }
                });
    }

    /**
     * Same test as hasOtherActiveCallLegs, counting only confirmed dialogs.
     */
    public boolean hasOtherConfirmCallLegs(String user, String currentCallId) {
        StateDialog sd = stateMap.get(currentCallId);
        if (sd == null) return false;

        String linkCallId = sd.getLinkCallId();

        return stateMap.values().stream()
                .filter(s -> s.getLinkCallId() != null)
                .filter(s -> !Objects.equals(s.getLinkCallId(), linkCallId)) // skip current linked call
                .anyMatch(s -> {
                    if ("initiator".equalsIgnoreCase(s.getDirection())) {
                        return user.equals(s.getLocalUser()) && isConfirmedState(s.getState());
                    } else {
                        return user.equals(s.getRemoteUser()) && isConfirmedState(s.getState());
                    }
                });
    }

    /**
     * Returns {state, other user} from the first matching record in map iteration order, which is
     * unspecified when the user is in several dialogs; a holdState of "true" replaces the state
     * with "Hold", and no match gives {"stale", " "}.
     */
    public String[] getUsers_StateAndOtherUser(String user) {
        // loop over all StateDialogs and find any where local/remote matches user
        for (StateDialog dialog : stateMap.values()) {
            if (user.equals(dialog.getLocalUser())) {
                // If holdState exists and is "true", set state to "Hold"
                if ("true".equals(dialog.getHoldState())) {
                    return new String[]{"Hold", dialog.getRemoteUser()};
                }
                return new String[]{dialog.getState(), dialog.getRemoteUser()};
            } else if (user.equals(dialog.getRemoteUser())) {
                if ("true".equals(dialog.getHoldState())) {
                    return new String[]{"Hold", dialog.getLocalUser()};
                }
                return new String[]{dialog.getState(), dialog.getLocalUser()};
            }
        }
        // fallback
        return new String[]{"stale", " "};
    }


    /**
     * Returns {state, Call-ID} from the first record in map iteration order that involves user, or
     * {"stale", " "} when none does.
     */
    public String[] getUsers_StateAndCallId(String user) {
        // loop over all StateDialogs and find any where local/remote matches user
        for (StateDialog dialog : stateMap.values()) {
            if (user.equals(dialog.getLocalUser()) || user.equals(dialog.getRemoteUser())) {
                return new String[]{dialog.getState(), dialog.getCallId()};
            }
        }
        // fallback
        return new String[]{"stale", " "};
    }

    /**
     * Case-insensitive and fixed here, separate from HelperIMS.VALID_ACTIVE_STATES, which other
     * methods use.
     */
    private boolean isActiveState(String state) {
        String lower = state.toLowerCase();
        return lower.equals("confirmed") || lower.equals("ringing") || lower.equals("trying");
    }

    private boolean isConfirmedState(String state) {
        String lower = state.toLowerCase();
        return lower.equals("confirmed");
    }

    /**
     * Forces a tracked, not yet disconnected dialog to "stale" and removes it ten seconds later on
     * releaseScheduler. Only stateMap and userMap are cleaned; linkKeyMap and associateKeyMap
     * entries stay. localUser and remoteUser serve only the log.
     */
    public void releaseTerminatedDialog(String callId, String localUser, String remoteUser) {
        String functionName = "releaseTerminatedDialog";
        if (callId == null || callId.isEmpty()) return;

        if (stateMap.containsKey(callId)) {
            if (!HelperIMS.DISCONNECTED_STATES.contains(stateMap.get(callId).getState())) {
                // Set directly, without the dialog's lock.
                stateMap.get(callId).setState("stale");

                releaseScheduler.schedule(() -> {
                    StateDialog dialog = stateMap.get(callId);
                    if (dialog != null) {
                        stateMap.remove(callId);
                        helperIMS.printCustomLogs(className, functionName, "info", localUser, remoteUser, "Removing StateDialog forcefully for callid: " + callId + " ,localUser: " + localUser + " ,remoteUser: " + remoteUser);
                        removeCallFromUserMap(dialog.getLocalUser(), dialog.getRemoteUser());
                    }
                }, 10, TimeUnit.SECONDS);
            }
        }
    }

    /**
     * Keeps one request per caller for each target: a newer request replaces the older one.
     * Example: A asks for a callback to B at t1 and again at t2; B's set then holds one entry from
     * A stamped t2, and the expiry job measures age from t2. Requests from other callers to B
     * stay.
     */
    public void setInOriginalCallbackMap(String fromUser, String toUser, String mediaType, long epoch) {
        String functionName = "setInOriginalCallbackMap";

        try {

            CallbackObject newCallback = new CallbackObject(fromUser, toUser, mediaType, epoch, helperIMS.getISTfromEpoch(epoch, TimeUnit.MILLISECONDS));
            // key = toUser, value = priority-based set of callbacks; the set is changed inside
            // compute, so the expiry job cannot drop the key between the lookup and the add
            callbackMap.compute(toUser, (key, skipList) -> {
                ConcurrentSkipListSet<CallbackObject> set = (skipList != null) ? skipList : new ConcurrentSkipListSet<>();
                // now here removing fromUser's object if it was exists, because last call's epoch will only be stored
                set.removeIf(cb -> cb.getFromUser().equals(fromUser));
                set.add(newCallback);
                return set;
            });

            helperIMS.printCustomLogs(className, functionName, "info", fromUser, toUser,
                    "Added " + mediaType + " callback between " + fromUser + " & " + toUser + " at: " + newCallback.getScheduledAt());

        } catch (Exception e) {
            logger.error("Error in {} \n{}", functionName, e);
        }
    }


    /**
     * Deletes requests for the pair in either direction under both users' keys; e.g. A to B stored
     * under B and B to A stored under A both go. Emptied sets drop their keys, and publishing is
     * left to the callers.
     */
    public void removeFromOriginalCallbackMap(String fromUser, String toUser) {
        String functionName = "removeFromOGCallbackMap";

        try {
            // Remove in both directions
            callbackMap.computeIfPresent(toUser, (key, set) -> {
                set.removeIf(cb -> (cb.getFromUser().equals(fromUser) && cb.getToUser().equals(toUser)) || (cb.getFromUser().equals(toUser) && cb.getToUser().equals(fromUser)));
                return set.isEmpty() ? null : set;
            });

            callbackMap.computeIfPresent(fromUser, (key, set) -> {
                set.removeIf(cb -> (cb.getFromUser().equals(fromUser) && cb.getToUser().equals(toUser)) || (cb.getFromUser().equals(toUser) && cb.getToUser().equals(fromUser)));
                return set.isEmpty() ? null : set;
            });
            helperIMS.printCustomLogs(className, functionName, "info", fromUser, toUser, "Removed callback(s) between " + fromUser + " & " + toUser);
        } catch (Exception e) {
            logger.error("Error in {} \n{}", functionName, e);
        }
    }

    public HelperIMS getHelperIMS() {
        return this.helperIMS;
    }

    public FeatureIMS getFeatureIMS() {
        return this.featureIMS;
    }

    public ImsV2ServerIMS getImsV2ServerIMS() {
        return this.imsV2ServerIMS;
    }

    public FeatureIMSService getFeatureIMSService() {
        return this.featureIMSService;
    }

    public ScheduledExecutorService getScheduler() {
        return this.scheduler;
    }

    public ScheduledExecutorService getReleaseScheduler() {
        return this.releaseScheduler;
    }

    public ConcurrentHashMap<String, StateDialog> getStateMap() {
        return this.stateMap;
    }

    public ConcurrentHashMap<String, Set<String>> getLinkKeyMap() {
        return this.linkKeyMap;
    }

    public ConcurrentHashMap<String, String> getAssociateKeyMap() {
        return this.associateKeyMap;
    }

    public ConcurrentHashMap<String, ConcurrentLinkedDeque<String>> getBackwardcallbackMap() {
        return this.backwardcallbackMap;
    }

    public ConcurrentHashMap<String, ConcurrentLinkedDeque<String>> getForwardcallbackMap() {
        return this.forwardcallbackMap;
    }

    public ConcurrentHashMap<String, Boolean> getCallbackInProgress() {
        return this.callbackInProgress;
    }

    public ConcurrentHashMap<String, String> getMediaTypeMap() {
        return this.mediaTypeMap;
    }

    public void setHelperIMS(final HelperIMS helperIMS) {
        this.helperIMS = helperIMS;
    }

    public void setFeatureIMS(final FeatureIMS featureIMS) {
        this.featureIMS = featureIMS;
    }

    public void setImsV2ServerIMS(final ImsV2ServerIMS imsV2ServerIMS) {
        this.imsV2ServerIMS = imsV2ServerIMS;
    }

    public void setFeatureIMSService(final FeatureIMSService featureIMSService) {
        this.featureIMSService = featureIMSService;
    }

    /**
     * Tasks already scheduled stay on the old executor, and shutdownSchedulers stops only the
     * executor held at that moment.
     */
    public void setScheduler(final ScheduledExecutorService scheduler) {
        this.scheduler = scheduler;
    }

    public void setReleaseScheduler(final ScheduledExecutorService releaseScheduler) {
        this.releaseScheduler = releaseScheduler;
    }

    /**
     * Replaces the map wholesale; records in the old map are no longer seen, and tasks scheduled
     * earlier read the field again when they run, so they act on the new map.
     */
    public void setStateMap(final ConcurrentHashMap<String, StateDialog> stateMap) {
        this.stateMap = stateMap;
    }

    public void setLinkKeyMap(final ConcurrentHashMap<String, Set<String>> linkKeyMap) {
        this.linkKeyMap = linkKeyMap;
    }

    public void setAssociateKeyMap(final ConcurrentHashMap<String, String> associateKeyMap) {
        this.associateKeyMap = associateKeyMap;
    }
}
