/*
 * Serves IMS v2 server state under /imsv2: registration, extension and subscription data from
 * IMSV2ServerService, SIP dialog lookups from V2StateMachine, and a BLF release action. Both
 * collaborators are injected as Optional, so the controller can be created without them. Only
 * showRegistrations and releaseCall check presence and answer 400 "Invalid API"; the other
 * handlers call get() directly and need the bean present. Empty results map to 204 or 404
 * depending on the endpoint, and service exceptions become 500 only where a handler catches them.
 */
package com.welrozo.api;

import com.welrozo.condition.EnableIMSV2_SERVER;
import com.welrozo.ims.V2StateMachine;
import com.welrozo.model.RegisterUser;
import com.welrozo.model.StateDialog;
import com.welrozo.service.IMSV2ServerService;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Conditional(EnableIMSV2_SERVER.class)
@RequestMapping("/imsv2")
public class ImsV2ServerController {

    private static final Logger logger = LogManager.getLogger(ImsV2ServerController.class);
    /**
     * Optional lets injection succeed when no such bean exists; calling get() on an empty Optional
     * throws NoSuchElementException.
     */
    @Autowired
    Optional<IMSV2ServerService> imsV2ServerService;
    @Autowired
    Optional<V2StateMachine> v2StateMachine;

    @GetMapping("/showregistrations")
    public ResponseEntity<?> showRegistrations() {

        logger.info("showRegistrations api hit successfully");

        if (!imsV2ServerService.isPresent()) {
            return ResponseEntity.badRequest().body("Invalid API");
        }

        ConcurrentHashMap<String, RegisterUser> map = imsV2ServerService.get().showRegistrationData();

        // A null map and an empty map both answer 204 No Content with a text body, not an empty
        // JSON object.
        if (map == null || map.isEmpty()) {
            logger.info("No registrations are available to show");
            return ResponseEntity.status(HttpStatus.NO_CONTENT).body("No registrations available");
        }

        logger.info("Returning {} registration(s)", map.size());
        return ResponseEntity.ok(map);
    }

    @GetMapping("/registrationState")
    public ResponseEntity<List<Object>> getAllPhoneExtensions() {
        // Passes null to the same getPhoneExtensionData call that the {extension} variant below
        // makes with a path value.
        return ResponseEntity.ok(imsV2ServerService.get().getPhoneExtensionData(null));
    }

    @GetMapping("/registrationState/{extension}")
    public ResponseEntity<List<Object>> getPhoneExtensionById(@PathVariable String extension) {

        return ResponseEntity.ok(imsV2ServerService.get().getPhoneExtensionData(extension));
    }


    @GetMapping("/getextensiondetail/{extension}")
    public ResponseEntity<Object> getextensiondetail(@PathVariable String extension,
                                                    HttpServletRequest request) {
        String clientIp = getClientIp(request);

        // Unlike the FeatureIMS variant, an empty extension gets a bodyless 404 and the literal
        // "extension" is not rejected. Any other value is passed to the service, and its result is
        // returned with 200 as is.
        if (extension == null || extension.isEmpty()) {
            logger.info("Null or empty extension is received getExtensionDetail API from {}", clientIp);
            return new ResponseEntity<>(HttpStatus.NOT_FOUND);
        }

        logger.info("Extension {} details fetched by IpPort => {}", extension, clientIp);
        return ResponseEntity.ok(imsV2ServerService.get().getExtensionDetail(extension));
    }


    @GetMapping("/releaseblf/{callId}")
    public ResponseEntity<String> releaseCall(@PathVariable String callId) {
        if (!imsV2ServerService.isPresent()) {
            return ResponseEntity.badRequest().body("Invalid API");
        }

        // Presence is checked before the callId, so a missing service always answers "Invalid API"
        // first.
        if (callId == null || callId.isEmpty()) {
            return ResponseEntity.badRequest().body("CallId is missing or invalid.");
        }

        logger.info("releaseblf API hit with call id {}", callId);

        // Any exception from releaseblf is logged with its stack trace and reported as a generic
        // 500 text, which keeps service details out of the response.
        try {
            imsV2ServerService.get().releaseblf(callId);
            return ResponseEntity.ok("BLF released successfully");
        } catch (Exception e) {
            logger.error("Error occurred in releaseCall API", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body("Error occurred in API");
        }
    }

    @GetMapping("/dialogs/{callId}")
    public ResponseEntity<List<StateDialog>> getCallDetailByCallId(@PathVariable String callId) {

        List<StateDialog> dialogs = v2StateMachine.get().getDialogsByCallId(callId);
        // No dialogs for the call id means 404; exceptions here are not caught and go to Spring's
        // default handling.
        if (dialogs.isEmpty()) {
            return ResponseEntity.notFound().build();
        }
        return ResponseEntity.ok(dialogs);
    }

    @GetMapping("/dialogs/user/{user}")
    public ResponseEntity<List<StateDialog>> getCallDetailByUser(@PathVariable String user) {
        try {
            List<StateDialog> dialogs = v2StateMachine.get().getDialogsByUser(user);
            // For a user, an empty list gives 204 No Content rather than 404, and any exception is
            // logged and turned into a bodyless 500.
            if (dialogs.isEmpty()) {
                return ResponseEntity.noContent().build();
            }
            return ResponseEntity.ok(dialogs);
        } catch (Exception e) {
            logger.error("Error fetching dialogs for user {}: {}", user, e.getMessage(), e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build();
        }
    }

    @GetMapping("/v2Subscriptions")
    public ResponseEntity<?> getSubscriptions(){
        // Passes null where the overload below passes the path extension, both calling
        // getSubscriptionMapData.
        return ResponseEntity.ok(imsV2ServerService.get().getSubscriptionMapData(null));
    }

    @GetMapping("/v2Subscriptions/{extension}")
    public ResponseEntity<?> getSubscriptions(@PathVariable String extension){
        return ResponseEntity.ok(imsV2ServerService.get().getSubscriptionMapData(extension));
    }

    /**
     * Same rule as in FeatureIMSController: the first X-Forwarded-For entry, else the remote
     * host:port. The result is used only in log lines.
     */
    private String getClientIp(HttpServletRequest request) {
        String forwarded = request.getHeader("X-Forwarded-For");
        if (forwarded != null && !forwarded.isEmpty()) {
            return forwarded.split(",")[0];
        }
        return request.getRemoteHost() + ":" + request.getRemotePort();
    }

}
