/*
 * Exposes the /imsv2 admin endpoints, where each handler forwards to GeneralApiService,
 * HealthService, HelperIMS or the static IMS configuration builder and returns the result as the
 * HTTP response. Most handlers only delegate, so the status codes and bodies come from the
 * service; the health and extension handlers build their own responses. The log-filter and
 * user-agent groups each pair a per-user endpoint with an all-users one, and both call the same
 * service method, the all-users one with a null user and a true flag. The controller itself holds
 * no request state beyond its injected beans.
 */
package com.welrozo.api;

import com.welrozo.IMS;
import com.welrozo.ims.HelperIMS;
import com.welrozo.service.GeneralApiService;
import com.welrozo.service.HealthService;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/imsv2")
public class GeneralApiController {
    private static final Logger logger = LogManager.getLogger(GeneralApiController.class);

    @Autowired
    private GeneralApiService generalApiService;

    @Autowired
    private HelperIMS helperIMS;

    @Autowired
    private HealthService healthService;

    /**
     * The empty path maps this handler to a GET on /imsv2 itself, which returns the service's
     * endpoint listing.
     */
    @GetMapping("")
    public ResponseEntity<Map<String, Object>> listingAPIs() {
        return generalApiService.getAPIlist();
    }

    /**
     * Returns the full health snapshot from {@link HealthService} as JSON.
     * Responds with 500 and the error message if building the snapshot fails.
     */
    @GetMapping("/health")
    public ResponseEntity<Map<String, Object>> fullHealth() {
        try {
            return ResponseEntity.ok(healthService.fullHealthSnapshot());
        } catch (Exception e) {
            // The entry's value is the exception message as is, so it can be null, which the
            // singleton map accepts.
            return ResponseEntity.status(500).body(
                Collections.singletonMap("error", e.getMessage()));
        }
    }

    @GetMapping("/configuration")
    public ResponseEntity<Map<String, Object>> getConfigurations() {
        // The configuration map is built fresh by IMS.buildConfigurations on every request and
        // wrapped in a 200.
        return ResponseEntity.ok(IMS.buildConfigurations());
    }

    /**
     * The level arrives as a request parameter, as in ?level=..., and the string the service
     * returns is sent back as the body.
     */
    @PostMapping("/loglevel")
    public String setLogLevel(@RequestParam String level) {
        return generalApiService.setRootLogLevel(level);
    }

    @GetMapping(value = "/viewLogFilter", produces = MediaType.TEXT_PLAIN_VALUE)
    public ResponseEntity<?> viewAllLogFilter () {
        return generalApiService.viewAllLogFilter();
    }

    @GetMapping(value = "/setLogFilter/{user}", produces = MediaType.TEXT_PLAIN_VALUE)
    public ResponseEntity<?> setLogFilterForUser(@PathVariable String user) {
        return generalApiService.setLogFilterForUser(user);
    }

    @GetMapping(value = "/removeLogFilter", produces = MediaType.TEXT_PLAIN_VALUE)
    public ResponseEntity<?> removeAllLogFilter() {
        // A null user with the true flag takes the all-users path of removeLogFilter, while the
        // per-user endpoint below passes the user and false.
        return generalApiService.removeLogFilter(null, true);
    }

    @GetMapping(value = "/removeLogFilter/{user}", produces = MediaType.TEXT_PLAIN_VALUE)
    public ResponseEntity<?> removeLogFilterForUser(@PathVariable String user) {
        return generalApiService.removeLogFilter(user, false);
    }

    @GetMapping(value = "/viewValidUserAgent", produces = MediaType.TEXT_PLAIN_VALUE)
    public ResponseEntity<?> viewAllValidUserAgent() {
        return generalApiService.viewAllValidUserAgent();
    }

    @GetMapping(value = "/viewBlockedUserAgent", produces = MediaType.TEXT_PLAIN_VALUE)
    public ResponseEntity<?> viewAllBlockedUserAgent() { return generalApiService.viewAllBlockedUserAgent();}

    @GetMapping(value = "/blockUserAgent/{user}", produces = MediaType.TEXT_PLAIN_VALUE)
    public ResponseEntity<?> addBlockUserAgentForUser(@PathVariable String user) {
        return generalApiService.addBlockUserAgentForUser(user);
    }

    @GetMapping(value = "/removeBlockUserAgent", produces = MediaType.TEXT_PLAIN_VALUE)
    public ResponseEntity<?> removeAllBlockUserAgent() {
        // This uses the same null-user and true-flag convention as removeAllLogFilter, applied to
        // the blocked user-agent list.
        return generalApiService.removeBlockUserAgent(null, true);
    }

    @GetMapping(value = "/removeBlockUserAgent/{user}", produces = MediaType.TEXT_PLAIN_VALUE)
    public ResponseEntity<?> removeBlockUserAgentForUser(@PathVariable String user) {
        return generalApiService.removeBlockUserAgent(user, false);
    }

    @GetMapping("/showDialogs")
    public ResponseEntity<?> showDialogs(){
        return generalApiService.showDialogs();
    }

    /**
     * Debug aid: shows the list tracked by {@link HelperIMS} for the given
     * extension, or a "not found" message when there is none.
     */
    @GetMapping("/showExtension/{extension}")
    public ResponseEntity<?> showExtensions(@PathVariable("extension") String extension){
        // A missing key and a key mapped to an empty list both fall through to the not-found
        // reply, which is still a 200.
        List<String> extensionlist = helperIMS.getExtensionMap().get(extension);
        if(extensionlist != null && extensionlist.size() >0 ){
            return ResponseEntity.ok(extensionlist);
        }
        // Plain text, so the extension echoed from the path is never read as markup.
        return ResponseEntity.ok().contentType(MediaType.TEXT_PLAIN).body("Extension: " + extension + " not found in Map" );
    }
}
