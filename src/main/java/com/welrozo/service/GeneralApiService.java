/*
 * Backs the administrative HTTP endpoints: each public method wraps one operation and turns the
 * outcome into a plain-text string or a ResponseEntity. The operations are reloading data through
 * LoadDatabaseService, changing the Log4j root level, editing the log-filter and blocked
 * user-agent sets through HelperIMS, listing SIP dialogs from the stack HelperIMS exposes, and
 * describing the available routes for the configured mode. The class keeps no state of its own
 * beyond the two injected collaborators, and each HelperIMS set call returns a set that is echoed
 * back in the response body. Every method catches its own exceptions, so failures come back as
 * messages or error statuses instead of propagating.
 */
package com.welrozo.service;

import com.welrozo.helper.Constants;
import com.welrozo.ims.HelperIMS;
import com.welrozo.interfaces.sip.Dialog;
import com.welrozo.javax.sip.SipStackImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

@Service
public class GeneralApiService {

	private static final Logger logger = LogManager.getLogger(GeneralApiService.class);


	@Autowired
	private LoadDatabaseService loadDatabaseService;
	
	@Autowired
	private HelperIMS helperIMS;
	
	/**
	 * Any exception from the reload is swallowed and turned into the failure text, so callers can
	 * tell success from failure only by the returned string.
	 */
	public String reloadDatabase() {
	    try {
	    	loadDatabaseService.reloadDataFromDatabase();
	        return Constants.USER_AGENT + " ==> reload Database successfully.\n";
	    } catch (Exception e) {
	    	logger.error("Error occured while reloading v2 database");
	        return Constants.USER_AGENT + " ==> reload Database is Unsuccessfull.\n";
	    }
	}

	public String setRootLogLevel(String level) {
		try {
			// Level.toLevel falls back to DEBUG for a name it does not recognise instead of
			// throwing, so "verbose" sets DEBUG and still reports success. A null level fails on
			// toUpperCase and lands in the catch.
			Level newLevel = Level.toLevel(level.toUpperCase());
			// Changes the root level of the running configuration only. Loggers with their own
			// configured level keep it.
			Configurator.setRootLevel(newLevel);
			return "Successfully Set log level of Root level to " + newLevel + "\n";
		} catch (Exception e) {
			return "Failed to set log level: " + e.getMessage() + "\n";
		}
	}
	
	public ResponseEntity<?> viewAllLogFilter() {
        try {
            logger.info("Received in viewAllLogFilter");
            // The set is printed with its own toString, so an empty set shows as "[]" under the
            // heading.
            HashSet<String> logFilterUserSet = helperIMS.getLogFilterUserSet();
            return ResponseEntity.status(HttpStatus.OK).body("All Log Filter user is shown below -:" + System.lineSeparator() + logFilterUserSet);
        } catch (Exception e) {
            logger.error("Error in removeAllLogFilter");
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body("Cannot view All Log Filtered User");
        }
    }

    public ResponseEntity<?> setLogFilterForUser(String user) {
        try {
            logger.info("Received in setLogFilterForUser {}", user);
            // The literal route template text "{user}", in any letter case, is rejected before
            // HelperIMS is called, so an unfilled path variable never becomes a filter entry. A
            // null user throws on equalsIgnoreCase and is answered with BAD_REQUEST by the catch.
            if (user.equalsIgnoreCase("{user}")) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST).body("Cannot set Log Filter for this user " + user);
            }
            HashSet<String> logFilterUserSet = helperIMS.setLogFilterForUser(user);
            return ResponseEntity.status(HttpStatus.OK).body("Log Filter set successfully for user " + user + System.lineSeparator() + logFilterUserSet);
        } catch (Exception e) {
            logger.error("Error in setLogFilterForUser {}", user);
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body("Cannot set Log Filter for this user " + user);
        }
    }

    /**
     * With isRemoveAll true the user argument is ignored and null is passed along with the flag,
     * leaving HelperIMS to clear everything. Otherwise only the named user is removed, and the
     * resulting set is listed.
     */
    public ResponseEntity<?> removeLogFilter(String user, boolean isRemoveAll) {
        try {
            if (isRemoveAll) {
                logger.info("Received in removeLogFilter for all users");
                HashSet<String> logFilterUserSet = helperIMS.removeLogFilterForUser(null, true);
                return ResponseEntity.status(HttpStatus.OK).body("Removed All users from Log Filter" + System.lineSeparator() + logFilterUserSet);
            }
            logger.info("Received in removeLogFilter for user: {}", user);
            HashSet<String> logFilterUserSet = helperIMS.removeLogFilterForUser(user, false);
            return ResponseEntity.status(HttpStatus.OK).body("Removed Log Filter for user " + user + System.lineSeparator() + logFilterUserSet);
        } catch (Exception e) {
            logger.error("Error in removeAllLogFilter {} ", e);
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body("Cannot remove from Log Filter for user: " + user + " isRemoveAll: " + isRemoveAll);
        }
    }

    public ResponseEntity<?> viewAllValidUserAgent() {
        try {
            logger.info("Received in viewAllValidUserAgent");
            HashSet<String> validUserAgentSet = helperIMS.getValidUserAgentSet();
            // The set is reported as having nothing to show both when it is empty and when it
            // holds exactly two entries. A set of one or three entries is listed in full.
            if (validUserAgentSet.isEmpty() || validUserAgentSet.size() == 2) {
                return ResponseEntity.status(HttpStatus.OK).body("No userAgent is set to show");
            }
            return ResponseEntity.status(HttpStatus.OK).body("All valid UserAgents are shown below -:" + System.lineSeparator() + validUserAgentSet);
        } catch (Exception e) {
            logger.error("Error in viewAllValidUserAgent {}", e);
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body("Cannot view All valid UserAgents");
        }
    }

    public ResponseEntity<?> viewAllBlockedUserAgent() {
        try {
            logger.info("Received in viewAllBlockedUserAgent");
            HashSet<String> blockedUserAgentSet = helperIMS.getBlockedUserAgentSet();
            return ResponseEntity.status(HttpStatus.OK).body("All Blocked UserAgents is shown below -:" + System.lineSeparator() + blockedUserAgentSet);
        } catch (Exception e) {
            logger.error("Error in viewAllBlockedUserAgent {}", e);
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body("Cannot view All blocked UserAgents");
        }
    }

    public ResponseEntity<?> addBlockUserAgentForUser(String user) {
        try {
            logger.info("Received in addBlockUserAgentForUser {}", user);
            // Same template guard as the log filter: a request whose path variable arrived
            // unfilled as "{user}" is refused with BAD_REQUEST.
            if (user.equalsIgnoreCase("{user}")) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST).body("Cannot block UserAgent for this user " + user);
            }
            HashSet<String> blockedUserAgentSet = helperIMS.addBlockUserAgentForUser(user);
            return ResponseEntity.status(HttpStatus.OK).body("Successfully blocked UserAgent " + user + System.lineSeparator() + blockedUserAgentSet);
        } catch (Exception e) {
            logger.error("Error in addBlockUserAgentForUser {}", user);
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body("Cannot block UserAgent for this user " + user);        }
    }

    /**
     * Mirrors removeLogFilter: true clears all blocked entries and passes null for the user, while
     * false removes just the given user.
     */
    public ResponseEntity<?> removeBlockUserAgent(String user, boolean isRemoveAll) {
        try {
            if (isRemoveAll) {
                logger.info("Received in removeBlockUserAgent for all users");
                HashSet<String> blockedUserAgentSet = helperIMS.removeBlockUserAgentForUser(null, true);
                return ResponseEntity.status(HttpStatus.OK).body("Removed All Blocked UserAgents" + System.lineSeparator() + blockedUserAgentSet);
            }
            logger.info("Received in removeBlockUserAgentForUser {}", user);
            HashSet<String> blockedUserAgentSet = helperIMS.removeBlockUserAgentForUser(user, false);
            return ResponseEntity.status(HttpStatus.OK).body("Removed from BlockUserAgent for user " + user + System.lineSeparator() + blockedUserAgentSet);
        } catch (Exception e) {
            logger.error("Error in removeAllBlockUserAgent {}", e);
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body("Cannot remove Blocked User: " + user + " isRemoveAll: " + isRemoveAll);
        }
    }

    public ResponseEntity<?> showDialogs() {
        try
        {
            // The cast requires HelperIMS to hand back a SipStackImpl. A stack of another type
            // throws ClassCastException, which the catch turns into the 500 response.
            SipStackImpl sipStackImpl = (SipStackImpl) helperIMS.getSipStack();
            Collection<Dialog> dialogCollection = (sipStackImpl != null) ? sipStackImpl.getDialogs() : null;

            // A missing stack and a stack with no dialogs both return 200 with an empty JSON list,
            // not an error.
            if (dialogCollection == null || dialogCollection.isEmpty()) {
                logger.info("No active dialogs found for showDialogs API.");
                return ResponseEntity.ok(Collections.emptyList());
            }

            List<String> dialogIds = new ArrayList<>();
            for (Dialog dialog : dialogCollection) {
                // The dialog id is preferred, and the Call-ID is used when the id is null, so the
                // list can mix both kinds of identifier. If getCallId() also returned null, the
                // whole request would fall into the catch.
                if(dialog.getDialogId()!=null){
                    dialogIds.add(dialog.getDialogId());
                }else {
                    dialogIds.add(dialog.getCallId().getCallId());
                }
            }

            return ResponseEntity.ok(dialogIds);

        } catch (Exception e) {
            logger.error("Error while fetching dialogs: {}", e.getMessage(), e);
        }
        // Reached only from the catch, because both success paths return inside the try.
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body("Failed to fetch dialogs.");
    }

    /**
     * Builds a catalogue that maps route descriptions to paths for the current Constants.IMS_MODE.
     * LinkedHashMap keeps insertion order, so the entries come out in the order they are put.
     */
    public ResponseEntity<Map<String, Object>> getAPIlist() {
        try {
            String mode;
            // Any mode other than the three named here, including an unexpected spelling, is
            // reported as FEATUREIMS-SERVER and gets that mode's routes. A null Constants.IMS_MODE
            // throws on equals and yields the error map.
            if (Constants.IMS_MODE.equals("IMSV2-SERVER")) {
                mode = "IMSV2-SERVER";
            } else if (Constants.IMS_MODE.equals("IMSV2-SBC")) {
                mode = "IMSV2-SBC";
            } else if (Constants.IMS_MODE.equals("SUBSCRIBER-SERVER")) {
                mode = "SUBSCRIBER-SERVER";
            } else {
                mode = "FEATUREIMS-SERVER";
            }

            // Common APIs
            Map<String, String> generalApis = new LinkedHashMap<>();
            generalApis.put("Post api to reload database", "/app/v2/reloadDatabase");
            generalApis.put("Get api for configurations view", "/imsv2/configuration");
            generalApis.put("Get api for IMSV2 health", "/imsv2/health");
            generalApis.put("Get api for SIP dialogs view", "/imsv2/showDialogs");
            generalApis.put("Get api for showextension", "/imsv2/showExtension/{extension}");
            generalApis.put("Get api for valid user agents", "/imsv2/viewValidUserAgent");
            generalApis.put("Get api for block User agent by user", "/imsv2/blockUserAgent/{user}");
            generalApis.put("Get api for view blocked user agents", "/imsv2/viewBlockedUserAgent");
            generalApis.put("Get api for remove all blocked user agents", "/imsv2/removeBlockUserAgent");
            generalApis.put("Get api for remove blocked user agent", "/imsv2/removeBlockUserAgent/{user}");
            generalApis.put("Post api to set log level", "/imsv2/loglevel");
            generalApis.put("Get api for view log filters", "/imsv2/viewLogFilter");
            generalApis.put("Get api for set log filter for user", "/imsv2/setLogFilter/{user}");
            generalApis.put("Get api for remove all log filters", "/imsv2/removeLogFilter");
            generalApis.put("Get api for remove log filter for user", "/imsv2/removeLogFilter/{user}");

            // Mode-specific APIs
            Map<String, String> modeApis = new LinkedHashMap<>();
            // IMSV2-SBC matches none of these branches, so in that mode modeSpecificApis is an
            // empty map while generalApis is still filled.
            if ("FEATUREIMS-SERVER".equals(mode)) {
                modeApis.put("Get api for stateMachine", "/app/v2/channel");
                modeApis.put("Get api for release stateMachine dialog by callId", "/app/v2/releaseDialog/{callId}");
                modeApis.put("Get api for callback map", "/app/v2/getCallback");
                modeApis.put("Get api to set callback (Default Audio)", "/app/v2/callBack/{from}/{to}");
                modeApis.put("Get api to set callback (Media Type)", "/app/v2/callBack/{from}/{to}/{mediaType}");
                modeApis.put("Get api for busy users map", "/app/v2/relations");
                modeApis.put("Get api for registration state", "/imsv2/registrationState");
                modeApis.put("Get api for registration state by extension", "/imsv2/registrationState/{extension}");
                modeApis.put("Get api for FSUUid list", "/imsv2/showuuid");
                modeApis.put("Post api for recovery sync", "/imsv2/recovery?status={status}&uuid={uuid}");
                modeApis.put("Get api for show recovery UUID list", "/imsv2/showrecoveryuuidlist");
                modeApis.put("Get api for profile name", "/imsv2/showprofilename");
                modeApis.put("Get api for profile by user", "/imsv2/showprofilename/{user}");
                modeApis.put("Get api for virtualIp by user", "/imsv2/virtualIp/{user}");
                modeApis.put("Get api for registration map", "/imsv2/showregistrations");
            } else if ("IMSV2-SERVER".equals(mode)) {
                modeApis.put("Get api for Channel", "/app/v2/channel");
                modeApis.put("Get api for state machine dialog release by callId", "/app/v2/releaseDialog/{callId}");
                modeApis.put("Get api for channel by callId", "/imsv2/dialogs/{callId}");
                modeApis.put("Get api for registration state", "/imsv2/registrationState");
                modeApis.put("Get api for registration state by extension", "/imsv2/registrationState/{extension}");
                modeApis.put("Get api for IMSV2 subscriptions", "/imsv2/v2Subscriptions");
                modeApis.put("Get api for subscription by extension", "/imsv2/v2Subscriptions/{extension}");
                modeApis.put("Get api for release BLF by callId", "/imsv2/releaseblf/{callId}");
                modeApis.put("Get api for registration map", "/imsv2/showregistrations");
                modeApis.put("Get api for channel by user extension", "/imsv2/dialogs/user/{user}");
            } else if ("SUBSCRIBER-SERVER".equals(mode)) {
                modeApis.put("Get api for subscription list", "/imsv2/subscriptions");
                modeApis.put("Get api for subscription by extension", "/imsv2/subscriptions/{extension}");
            }

            // Keys are inserted as mode, modeSpecificApis, generalApis, which is the order a
            // serializer iterating this map emits them.
            Map<String, Object> response = new LinkedHashMap<>();
            response.put("mode", mode);
            response.put("modeSpecificApis", modeApis);
            response.put("generalApis", generalApis);

            return ResponseEntity.ok(response);

        } catch (Exception e) {
            logger.error("Error while fetching dialogs: {}", e.getMessage(), e);
        }
        // The error body is a one-entry map, so the declared Map<String, Object> body type still
        // holds on failure.
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body(Collections.singletonMap("error", "Failed to fetch API list."));
    }
}
