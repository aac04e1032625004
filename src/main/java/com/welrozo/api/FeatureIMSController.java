/*
 * Exposes read-only diagnostics and one recovery sync endpoint under /imsv2, and is registered
 * only when the EnableFEATUREIMS_SERVER condition matches. Each handler either delegates to the
 * injected FeatureIMSService for maps, extension data and database rows, or reads static values
 * from Constants and FeatureIMSService directly. The HA_SYNC and RECOVERYSYNC_PACKETS flags in
 * Constants change what the uuid and recovery endpoints do on each request. Handlers that log
 * their caller use getClientIp, which prefers the first X-Forwarded-For entry.
 */
package com.welrozo.api;

import com.welrozo.condition.EnableFEATUREIMS_SERVER;
import com.welrozo.db.telephony.main.entity.Recovery;
import com.welrozo.db.telephony.main.entity.SipRegistrations;
import com.welrozo.db.telephony.main.entity.SipSubscription;
import com.welrozo.helper.Constants;
import com.welrozo.service.FeatureIMSService;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Shares the /imsv2 prefix and the showregistrations, registrationState and getextensiondetail
 * paths with ImsV2ServerController; each controller is registered only when its own condition
 * class matches.
 */
@RestController
@Conditional(EnableFEATUREIMS_SERVER.class)
@RequestMapping("/imsv2")
public class FeatureIMSController {

    private static final Logger logger = LogManager.getLogger(FeatureIMSController.class);

    @Autowired
    private FeatureIMSService featureIMSService;

    @GetMapping("/showuuid")
    public ResponseEntity<?> showuuid(){

        // The uuid map is served only when HA sync is on; otherwise the caller gets 400 with a
        // plain "Invalid API" text instead of an empty map.
        if (!Constants.HA_SYNC)
            return ResponseEntity.badRequest().body("Invalid API");
        Map<String,String> map = featureIMSService.getCallUuidMap();
        logger.info("Returning {} uuid's map", map.size());
        return ResponseEntity.ok(map);
    }
    @GetMapping("/showregistrations")
    public ResponseEntity<?> showRegistration(){
        return ResponseEntity.ok(featureIMSService.getRegisterMap());
    }

    @GetMapping("/registrationState")
    public ResponseEntity<List<Object>> getAllPhoneExtensions() {
        // Passes null to the same getPhoneExtensionData call that the {extension} variant below
        // makes with a path value.
        return ResponseEntity.ok(featureIMSService.getPhoneExtensionData(null));

    }

    @GetMapping("/registrationState/{extension}")
    public ResponseEntity<List<Object>> getPhoneExtensionById(@PathVariable String extension) {

        return ResponseEntity.ok(featureIMSService.getPhoneExtensionData(extension));
    }

    @GetMapping("/getextensiondetail/{extension}")
    public ResponseEntity<Object> getextensiondetail(@PathVariable String extension,
                                                    HttpServletRequest request) {
        String clientIp = getClientIp(request);

        // The literal text "extension" is rejected along with null and empty, and all three answer
        // 406 Not Acceptable rather than 400.
        if (extension == null || extension.isEmpty() || extension.equals("extension")) {
            logger.info("Null or empty extension is received getExtensionDetail API from {}", clientIp);
            return new ResponseEntity<>("Extension is null or empty", HttpStatus.NOT_ACCEPTABLE);
        }

        logger.info("Extension {} details fetched by IpPort => {}", extension, clientIp);
        FeatureIMSService.PhoneExtensionDTO phoneExtensionDTO = featureIMSService.getExtensionDetail(extension);

        // A null DTO from the service is treated as the not-found case and becomes 404 with a text
        // message.
        if (phoneExtensionDTO != null) {
            return new ResponseEntity<>(phoneExtensionDTO, HttpStatus.OK);
        }

        return new ResponseEntity<>("Extension is not registered or not found", HttpStatus.NOT_FOUND);

    }

    @GetMapping("/showprofilename")
    public ResponseEntity<?> showProfileName(){
        // LinkedHashMap keeps insertion order, so the JSON keys appear in the order they are put
        // below.
        Map<String,String> response = new LinkedHashMap<>();
        response.put("Debian Version",Constants.DEBIAN_VERSION);
        response.put("ProfileName",FeatureIMSService.SIPSERVER_PROFILENAME);
        response.put("DomainName",Constants.SIPSERVER_DOMAINNAME);
        response.put("CurrentControlName", FeatureIMSService.CURRENT_RLUCODENAME);
        return ResponseEntity.ok(response);
    }
    @GetMapping("/showprofilename/{user}")
    public ResponseEntity<?> showProfileName(@PathVariable String user){
        // Only a non-empty user gets the profile lookup; otherwise the 400 body is a one-entry
        // JSON map keyed "error".
        if(user !=null && user.length()>0){
            Map<String,String> response = new LinkedHashMap<>();
            response.put("User",user);
            response.put("ProfileName",featureIMSService.getSipServerProfileName(user));
            response.put("DomainName",Constants.SIPSERVER_DOMAINNAME);
            response.put("CurrentControlName", FeatureIMSService.CURRENT_RLUCODENAME);
            response.put("Debian Version",Constants.DEBIAN_VERSION);
            return ResponseEntity.ok(response);
        }else {
            return ResponseEntity.badRequest().body(Collections.singletonMap("error", "user is null or Empty"));
        }

    }
    @GetMapping("/virtualIp/{user}")
    public ResponseEntity<?> getVirtualIp(@PathVariable String user) {
        String virtualIP = featureIMSService.getVirtualIP(user);
        // Plain text, so the user echoed from the path is never read as markup.
        return ResponseEntity.ok().contentType(MediaType.TEXT_PLAIN).body("VirtualIP for user : "+user+" is: "+virtualIP);
    }
    @GetMapping("/showrecoveryuuidlist")
    public Set<String> getRecoveryUuidList() {
        // Returns the service's recoveryUuidList field itself, which Spring writes out as a JSON
        // array.
        return featureIMSService.recoveryUuidList;
    }

    public ResponseEntity<?> getList(@PathVariable String user) {

            String virtualIP = featureIMSService.getVirtualIP(user);
        return ResponseEntity.ok().body("VirtualIP for user : "+user+" is: "+virtualIP);
    }

    @PostMapping("/recovery")
    public ResponseEntity<?> updateStatus(@RequestParam String status, @RequestParam String uuid, HttpServletRequest request) {
        String clientIp = getClientIp(request);
        logger.info("Received status={}, uuid={} from={} .", status, uuid, clientIp);

        // There are three outcomes, and all return 200. With HA sync on and packet sync off, the
        // status and uuid pair is handed to syncRecovery. With both on, recovery is left to packet
        // sync and the request is only acknowledged. With HA sync off, nothing is applied.
        if (Constants.HA_SYNC && !Constants.RECOVERYSYNC_PACKETS) {
            featureIMSService.syncRecovery(status, uuid);
            return ResponseEntity.ok("Received uuid : "+uuid+" successfully in IMSV2");
        }else if (Constants.HA_SYNC && Constants.RECOVERYSYNC_PACKETS) {
            return ResponseEntity.ok("Received uuid : "+uuid+" successfully in IMSV2. But Sync is done with Packets.");
        }
        return ResponseEntity.ok().body("Received uuid : "+uuid+" successfully in IMSV2. But Sync is off");
    }
    /**
     * Each of the three getDb endpoints returns the service's entity list as a JSON array with
     * 200.
     */
    @GetMapping("/getDbRegistration")
    public ResponseEntity<List<SipRegistrations>> getAllDbRegistration(){
        return ResponseEntity.ok(featureIMSService.getRegistrationsFromDb());
    }
    @GetMapping("/getDbSubscription")
    public ResponseEntity<List<SipSubscription>> getAllDbSubscription(){
        return ResponseEntity.ok(featureIMSService.getSubscriptionsFromDb());
    }
    @GetMapping("/getDbRecovery")
    public ResponseEntity<List<Recovery>> getAllDbRecovery(){
        return ResponseEntity.ok(featureIMSService.getRecoveryFromDb());
    }

    private String getClientIp(HttpServletRequest request) {
        String forwarded = request.getHeader("X-Forwarded-For");
        if (forwarded != null && !forwarded.isEmpty()) {
            return forwarded.split(",")[0];
        }
        return request.getRemoteHost() + ":" + request.getRemotePort();
    }

}
