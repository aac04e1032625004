/*
 * Serves the /app/v2 inspection and control endpoints over the call state machines, and is
 * registered only when EnableV2StateMachine allows it. Every collaborator except GeneralApiService
 * is injected as an Optional, and most handlers check that the state machine they read is present,
 * answering 400 with a short message when it is not. The read handlers mostly return maps and sets
 * owned by FeatureIMSStateMachine directly. handleCallback is the writer: it adds to the
 * backward-callback map, the original-callback record and the media-type map, and mirrors them
 * through FeatureIMSService to Redis when Constants.HA_SYNC is set. The channel and releaseDialog
 * handlers pick their engine at request time from Constants.IMS_MODE.
 */
package com.welrozo.api;

import com.welrozo.condition.EnableV2StateMachine;
import com.welrozo.helper.Constants;
import com.welrozo.ims.FeatureIMS;
import com.welrozo.ims.FeatureIMSStateMachine;
import com.welrozo.ims.ImsV2ServerIMS;
import com.welrozo.ims.V2StateMachine;
import com.welrozo.model.CallbackObject;
import com.welrozo.model.StateDialog;
import com.welrozo.service.FeatureIMSService;
import com.welrozo.service.GeneralApiService;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("/app/v2")
@RestController
@Conditional(EnableV2StateMachine.class)
public class StateMachineController {

    /**
     * Each Optional field is empty when no bean of that type exists, which lets the controller
     * start in any mode, but calling get() on an empty one throws NoSuchElementException.
     */
    @Autowired
    private Optional<V2StateMachine> v2StateMachine;

    @Autowired
    private Optional<FeatureIMSStateMachine> featureIMSStateMachine;

    @Autowired
    private Optional<ImsV2ServerIMS> imsV2ServerIMS;

    @Autowired
    private Optional<FeatureIMS> featureIMS;

    @Autowired
    private Optional<FeatureIMSService> featureIMSService;


    @Autowired
    private GeneralApiService generalApiService;


    @GetMapping("/channel")
    public ResponseEntity<String> channelStateDialog() {
        try {
            List<StateDialog> stateDialogList = null;
            // This check rejects the request only when both machines are missing. If just the one
            // picked below is absent, its get() throws and the generic catch returns a 500
            // "Internal Server Error".
            if (!v2StateMachine.isPresent() && !featureIMSStateMachine.isPresent()) {
                return ResponseEntity.badRequest().body("Invalid API");
            }

            // Feature mode, or V2 mode routing to the SIP server, reads the feature machine, and
            // plain V2 mode reads the V2 machine. Any other mode leaves the list null.
            if (Constants.IMS_MODE.equals("FEATUREIMS-SERVER") || (Constants.IMS_MODE.equals("IMSV2-SERVER") && Constants.IMSV2_ROUTETO_SIPSERVER)) {
                stateDialogList = featureIMSStateMachine.get().getchannel();
            } else if (Constants.IMS_MODE.equals("IMSV2-SERVER")) {
                stateDialogList = v2StateMachine.get().getchannel();
            }


            // A null list means IMS_MODE matched neither branch or getchannel returned null.
            if (stateDialogList == null) {
                return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body("No state dialogs available");
            }

            // The list is serialized here because the response type is ResponseEntity<String>. The
            // JsonProcessingException catch must stay ahead of the Exception catch because it is a
            // subclass of it.
            ObjectMapper objectMapper = new ObjectMapper();
            String json = objectMapper.writeValueAsString(stateDialogList);

            return ResponseEntity.ok(json);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body("Error converting to JSON");
        } catch (Exception e) {
            e.printStackTrace();
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body("Internal Server Error");
        }
    }

    @GetMapping(value = "/callBack/{from}/{to}")
    public ResponseEntity<String> handleCallbackWithDefault(@PathVariable String from,
                                                            @PathVariable String to) {
        // A path without the third segment defaults the media type to "audio", so
        // /callBack/1001/2002 behaves like /callBack/1001/2002/audio.
        return handleCallback(from, to, "audio");
    }

    @GetMapping(value = "/callBack/{from}/{to}/{mediaType}")
    public ResponseEntity<String> handleCallback(@PathVariable String from,
                                                 @PathVariable String to,
                                                 @PathVariable String mediaType) {

        if (featureIMSStateMachine.isPresent()) {
            // The check and the add are one step of the map, so two equal requests add and publish
            // once, and a queue that the state machine empties and drops meanwhile is not used.
            // The publish, a Redis round trip, follows the step instead of holding the map's lock.
            AtomicBoolean added = new AtomicBoolean();
            featureIMSStateMachine.get().getBackwardcallbackMap().compute(to, (key, deque) -> {
                ConcurrentLinkedDeque<String> current = (deque != null) ? deque : new ConcurrentLinkedDeque<>();
                if (!current.contains(from)) {
                    current.addLast(from);
                    added.set(true);
                }
                return current;
            });
            if (added.get() && Constants.HA_SYNC) {
                featureIMSService.get().publishCallbackOnRedis(from, to, "backward", "add", mediaType);
            }

            // Unlike the backward entry, the steps from here on run on every request, so repeating
            // a call refreshes the epoch and the media type even when the add above was skipped.
            long epoch = System.currentTimeMillis();
            featureIMSStateMachine.get().setInOriginalCallbackMap(from, to, mediaType, epoch);

            if (Constants.HA_SYNC)
                featureIMSService.get().publishCallbackWithTimeOnRedis(from, to, mediaType, epoch, "add");

            // The key is "from:to", so from 1001 and to 2002 give "1001:2002", and a later request
            // for the same pair overwrites the stored media type.
            featureIMSStateMachine.get().getMediaTypeMap().put(from + ":" + to, mediaType);

            // Plain text, so the values echoed from the path are never read as markup.
            return ResponseEntity.ok().contentType(MediaType.TEXT_PLAIN).body(mediaType + " Callback has been scheduled from " + from + " -> " + to);

        }
        return ResponseEntity.badRequest().body("Invalid API");
    }

//    /app/v2/relations
    @GetMapping("/relations")
    public ResponseEntity<?> getUserRelations() {
        if (featureIMSStateMachine.isPresent()) {
            return ResponseEntity.ok(featureIMSStateMachine.get().getUserMap());
        }
        return ResponseEntity.badRequest().body("Invalid API");
    }

    @GetMapping("/forwardcallback")
    public ResponseEntity<?> getCallBacks() {
        if (featureIMSStateMachine.isPresent()) {
            return ResponseEntity.ok(featureIMSStateMachine.get().getForwardCallBack());
        }
        return ResponseEntity.badRequest().body("Invalid API");
    }

    @GetMapping("/getCallback")
    public  ResponseEntity<?> getAllCallbacks() {
        if (featureIMSStateMachine.isPresent()) {
            ConcurrentHashMap<String, ConcurrentSkipListSet<CallbackObject>> map = featureIMSStateMachine.get().getCallBackMap();

            // Every key's set is flattened into one list, ordered by the map's iteration and then
            // by each set's sorted order.
            List<CallbackObject> allCallbacks = map.values().stream().flatMap(Collection::stream).collect(Collectors.toList());

            return ResponseEntity.ok(allCallbacks);
        }
        return ResponseEntity.badRequest().body("FeatureIMSStateMachine not initialized");
    }

    @GetMapping("/getCallback/{key}")
    public ResponseEntity<?> getCallbacksByKey(@PathVariable String key) {

        if (featureIMSStateMachine.isPresent()) {
            ConcurrentHashMap<String, ConcurrentSkipListSet<CallbackObject>> map = featureIMSStateMachine.get().getCallBackMap();

            // An empty map answers 200 with a message rather than a not-found status, and the
            // missing-key case below does the same.
            if (map == null || map.isEmpty()) {
                return ResponseEntity.ok("Callback map is empty");
            }

            ConcurrentSkipListSet<CallbackObject> set = map.get(key);
            if (set == null || set.isEmpty()
            ) {
                // Plain text, so the key echoed from the path is never read as markup.
                return ResponseEntity.ok().contentType(MediaType.TEXT_PLAIN).body("No callbacks found for key: " + key);
            }
            // The set is copied into a list in its sorted order, so the response holds a snapshot
            // rather than the live set.
            List<CallbackObject> result = new ArrayList<>(set);
            return ResponseEntity.ok(result);
        }

        return ResponseEntity.badRequest().body("FeatureIMSStateMachine not initialized");
    }

    @GetMapping("/backwardcallback")
    public ResponseEntity<?> getBackwardCallBacks() {
        if (featureIMSStateMachine.isPresent()) {
            return ResponseEntity.ok(featureIMSStateMachine.get().getBackwardCallBack());
        }
        return ResponseEntity.badRequest().body("Invalid API");
    }

    @GetMapping(value = "/releaseDialog/{callId}")
    public ResponseEntity<?> releaseDialog(@PathVariable String callId) {
        // This handler is gated by the V2STATE_MACHINE flag, not by bean presence, so an empty
        // Optional for the selected mode throws from get().
        if (!Constants.V2STATE_MACHINE) {
            return ResponseEntity.badRequest().body("Invalid API");
        }

        if(Constants.IMS_MODE.equals("FEATUREIMS-SERVER")) {
            // Only the call id is known here, so the other two arguments are null. In any mode
            // other than the two below, nothing is released but the reply is still "OK".
            featureIMS.get().releaseTerminatedDialog(callId, null, null);
        } else if (Constants.IMS_MODE.equals("IMSV2-SERVER")){
            imsV2ServerIMS.get().releaseTerminatedDialog(callId, null,null);
        }

        return ResponseEntity.ok().body("OK");
    }

    @PostMapping("/reloadDatabase")
    public String reloadDatabase() {
        return generalApiService.reloadDatabase();
    }

}
