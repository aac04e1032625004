package com.welrozo.messaging;

import com.welrozo.helper.Constants;
import com.welrozo.model.CallbackObject;
import com.welrozo.model.RedisMessageWrapper;
import com.welrozo.service.FeatureIMSService;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.connection.Message;
import org.springframework.data.redis.connection.MessageListener;

/**
 * Applies callback changes published by peer hosts to this node's state machine maps. One
 * listener receives the callback channel and the two callback-with-time channels and tells them
 * apart by the message's channel. Messages this host published itself are ignored.
 */
public class CallbackMessageListener implements MessageListener {

	private static final Logger logger = LogManager.getLogger(CallbackMessageListener.class);

	private final FeatureIMSService featureIMSService;
	private final ObjectMapper objectMapper;

	@Value("${redis.callbackHASyncChannel}")
	private String callbackHASyncChannel;

	@Value("${redis.callbackWithTimeAddHASyncChannel}")
	private String callbackWithTimeAddHASyncChannel;

	@Value("${redis.callbackWithTimeRemoveHASyncChannel}")
	private String callbackWithTimeRemoveHASyncChannel;

	public CallbackMessageListener(FeatureIMSService featureIMSService) {
		this.featureIMSService = featureIMSService;
		this.objectMapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}

	@Override
	public void onMessage(Message message, byte[] pattern) {
		if (message == null || message.getBody() == null) {
			logger.warn("Received a null or empty Redis callback message body. Skipping processing.");
			return;
		}
		String channel = new String(message.getChannel());
		try {
			RedisMessageWrapper<?> wrapper = objectMapper.readValue(message.getBody(),
					new TypeReference<RedisMessageWrapper<Object>>() {
					});
			if (wrapper == null || wrapper.getPayload() == null) {
				logger.warn("Received empty callback message on channel {}. Skipping.", channel);
				return;
			}
			String hostname = wrapper.getHostname();
			if (hostname != null && hostname.equalsIgnoreCase(Constants.HOSTNAME)) {
				logger.info("Redis Message hostname {} matches with local hostname {}. Skipping processing.", hostname,
						Constants.HOSTNAME);
				return;
			}

			if (channel.equals(callbackHASyncChannel)) {
				FeatureIMSService.CallbackUpdate update = objectMapper.convertValue(wrapper.getPayload(),
						FeatureIMSService.CallbackUpdate.class);
				logger.info("Received Callback message on channel {}: {}", channel, update);
				featureIMSService.processCallbackOperation(update);
			} else if (channel.equals(callbackWithTimeAddHASyncChannel)
					|| channel.equals(callbackWithTimeRemoveHASyncChannel)) {
				CallbackObject callbackObject = objectMapper.convertValue(wrapper.getPayload(), CallbackObject.class);
				String operation = channel.equals(callbackWithTimeAddHASyncChannel) ? "add" : "remove";
				logger.info("Received CallbackWithTime {} message on channel {}: {}", operation, channel, callbackObject);
				featureIMSService.processCallbackWithTimeOperation(callbackObject, operation);
			} else {
				logger.warn("Received message on unknown channel: {}", channel);
			}
		} catch (Exception e) {
			logger.error("Error processing Redis callback message on channel {}: {}", channel, e.getMessage(), e);
		}
	}
}
