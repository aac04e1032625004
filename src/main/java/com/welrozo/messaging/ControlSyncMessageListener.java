/*
 * Reacts to control-sync messages that peer hosts publish on Redis. Each message body is decoded
 * as JSON into a RedisMessageWrapper, and only its hostname is read; the payload is ignored. A
 * message whose hostname equals Constants.HOSTNAME, compared without regard to case, is dropped.
 * Any other decoded message makes this host give up control: it updates the shared HelperIMS state
 * and then asks FeatureIMSService to stop its save scheduler. Decoding and handling errors are
 * logged and swallowed, so the listener keeps receiving.
 */
package com.welrozo.messaging;

import com.welrozo.helper.Constants;
import com.welrozo.ims.HelperIMS;
import com.welrozo.model.RedisMessageWrapper;
import com.welrozo.service.FeatureIMSService;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.data.redis.connection.Message;
import org.springframework.data.redis.connection.MessageListener;

/**
 * Handles control-shift messages from peer hosts. A message sent by this host is ignored. Any
 * other message, including one with no hostname, resets HelperIMS.controlCount to zero, clears
 * controlIsHere and stops the save scheduler.
 */
public class ControlSyncMessageListener implements MessageListener {

    private static final Logger logger = LogManager.getLogger(ControlSyncMessageListener.class);

    private final FeatureIMSService featureIMSService;
    private final ObjectMapper objectMapper;

    public ControlSyncMessageListener(FeatureIMSService featureIMSService) {
        this.featureIMSService = featureIMSService;
        // Unknown JSON fields are ignored, so a wrapper that carries extra fields from a peer
        // still decodes.
        this.objectMapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    @Override
    public void onMessage(Message message, byte[] pattern) {
        // A message with no body is skipped before decoding, outside the try block.
        if (message == null || message.getBody() == null) {
            logger.warn("Received null or empty Redis control message. Skipping processing.");
            return;
        }
        String channel= new String(message.getChannel());
        try {

            byte[] messageBodyBytes = message.getBody();

            // The payload stays typed as Object because this listener needs only the hostname.
            final RedisMessageWrapper<?> wrapper = objectMapper.readValue(messageBodyBytes, new TypeReference<RedisMessageWrapper<Object>>() {});
            if (wrapper == null) {
                logger.warn("Received null wrapper from Redis message on channel {}. Skipping.", channel);
                return;
            }

            String hostname = wrapper.getHostname();

            if (hostname != null && hostname.equalsIgnoreCase(Constants.HOSTNAME)) {
                logger.info("Redis Message hostname {} matches with local hostname {}. Skipping processing.", hostname, Constants.HOSTNAME);
                return;
            }

            logger.info("Received controlHostname message on channel {}: {}",channel, hostname);
            // The counter and flag are reset before the scheduler is stopped, so an exception from
            // the stop call is logged below but leaves the reset in place.
            HelperIMS.controlCount.set(0);
            HelperIMS.controlIsHere.set(false);
            featureIMSService.stopSchedulerSaveAfterControlShift();


        } catch (Exception e) {
            logger.error("Error processing Redis control message on channel {}: {}",channel, e.getMessage(), e);
        }
    }
}
