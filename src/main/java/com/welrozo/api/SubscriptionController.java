/*
 * Exposes subscription state held by SubscribeIMS under /imsv2, and is registered only when
 * EnableSUBSCRIBER_SERVER allows it. One endpoint returns getSubscriptions() as is, and the other
 * wraps one extension's list in a RequestResponse.
 */
package com.welrozo.api;

import com.welrozo.condition.EnableSUBSCRIBER_SERVER;
import com.welrozo.helper.RequestResponse;
import com.welrozo.ims.SubscribeIMS;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("/imsv2")
@RestController
@Conditional(EnableSUBSCRIBER_SERVER.class)
public class SubscriptionController {

    @Autowired
    SubscribeIMS subscribeIMS;

    @GetMapping(value = "/subscriptions")
    public ResponseEntity<?> getSubscriptions(){
        return ResponseEntity.ok(subscribeIMS.getSubscriptions());
    }


    @GetMapping(value = "/subscriptions/{extension}")
    public ResponseEntity<RequestResponse>
    currentStatus(@PathVariable("extension") String extension) {
        RequestResponse returnValue = new RequestResponse();
        // Only the data field of the RequestResponse is set. Whatever the service returns for an
        // unknown extension is passed through inside a 200.
        returnValue.setData(subscribeIMS.getUserSubscriptionList(extension));
        return ResponseEntity.ok(returnValue);
    }
}
