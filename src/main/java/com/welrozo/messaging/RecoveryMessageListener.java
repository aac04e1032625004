/*
 * Mirrors Recovery table changes received from peer hosts over Redis pub/sub. Each message body is
 * JSON parsed into a wrapper carrying a hostname and a payload, and messages whose hostname
 * matches the local one are dropped. The channel then decides whether the payload becomes a
 * Recovery to insert or update, or a UUID whose rows are deleted. Before either write, a count
 * query probes the database, and the write is skipped if the probe fails. Errors are logged and
 * never rethrown to the caller.
 */
package com.welrozo.messaging;

import com.welrozo.db.telephony.main.entity.Recovery;
import com.welrozo.db.telephony.main.repository.RecoveryRepository;
import com.welrozo.helper.Constants;
import com.welrozo.model.RedisMessageWrapper;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.connection.Message;
import org.springframework.data.redis.connection.MessageListener;
import org.springframework.lang.Nullable;
import org.springframework.transaction.annotation.Transactional;

public class RecoveryMessageListener implements MessageListener {

	private static final Logger logger = LogManager.getLogger(RecoveryMessageListener.class);
	private final RecoveryRepository recoveryRepository;

	@Value("${redis.recoveryAddHASyncChannel}")
	private String recoveryAddHASyncChannel;

	@Value("${redis.recoveryRemoveHASyncChannel}")
	private String recoveryRemoveHASyncChannel;

	/**
	 * Built once in the constructor and reused for every message; unknown JSON properties are
	 * ignored, so extra fields in the wrapper or payload do not fail parsing.
	 */
	private ObjectMapper objectMapper = null;

	public RecoveryMessageListener(RecoveryRepository recoveryRepository) {
		this.recoveryRepository = recoveryRepository;
		this.objectMapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}

	@Override
	public void onMessage(Message message, @Nullable byte[] pattern) {
		if (message == null || message.getBody() == null) {
			logger.warn("Received a null or empty Redis message body. Skipping processing.");
			return;
		}

		String channel = new String(message.getChannel());
		String patternStr = pattern != null ? new String(pattern) : "N/A";

		try {
			byte[] messageBodyBytes = message.getBody();

			// The payload is read as a generic Object (a map for a JSON object) and is converted
			// to a concrete type only once the channel shows what it should be.
			RedisMessageWrapper<?> wrapper = objectMapper.readValue(messageBodyBytes,
					new TypeReference<RedisMessageWrapper<Object>>() {
					});

			if (wrapper == null) {
				logger.warn("Received null wrapper from Redis message on channel {}. Skipping.", channel);
				return;
			}

			Object payload = wrapper.getPayload();
			String hostname = wrapper.getHostname();

			// Comparison ignores case, so "HostA" matches "hosta"; a wrapper with a null hostname
			// is treated as coming from another host and is processed.
			if (hostname != null && hostname.equalsIgnoreCase(Constants.HOSTNAME)) {
				logger.info("Redis Message hostname {} matches with local hostname {}. Skipping processing.", hostname,
						Constants.HOSTNAME);
				return;
			}

			// Both channel names come from properties; a channel equal to neither falls through to
			// the warning branch, which logs the raw body.
			if (channel.equals(recoveryAddHASyncChannel)) {
				// convertValue maps the generic payload onto Recovery fields, which works because
				// unknown properties are ignored by this mapper.
				Recovery recovery = (payload != null) ? objectMapper.convertValue(payload, Recovery.class) : null;
				logger.info("Received Recovery message on channel: {} (pattern: {}). Object: {}", channel, patternStr,
						recovery != null ? recovery.getUuid() : null);

				// The database probe runs before the null check, so with the database down a
				// message is skipped with the connection message even if its payload was null.
				if (!isDatabaseConnected()) {
					logger.info("Database connection is down. Skipping save operation in Recovery Table.");
					return;
				}

				if (recovery == null) {
					logger.warn("Recovery object is null after conversion. Skipping processing.");
					return;
				}

				saveAndUpdateEntry(recovery);

			} else if (channel.equals(recoveryRemoveHASyncChannel)) {

				// On the remove channel the payload is the bare UUID string rather than an object.
				String uuidToRemove = (payload != null) ? objectMapper.convertValue(payload, String.class) : "";
				logger.info("Received Recovery (Remove) message on channel: {} (pattern: {}). UUID to remove: {}",
						channel, patternStr, uuidToRemove);

				if (isDatabaseConnected()) {
					removeEntryByUuid(uuidToRemove);
				} else {
					logger.info("Database connection is down. Skipping Remove operation from Recovery Table.");
				}
			} else {
				logger.warn("Received message on unknown channel: {} (pattern: {}). Message Body: {}", channel,
						patternStr, new String(messageBodyBytes));
			}
		} catch (Exception e) {
			logger.error("An unexpected error occurred while processing Recovery message on channel {}. Error: {}",
					channel, e.getMessage(), e);
		}
	}

	@Transactional(transactionManager = "switchTransactionManager")
	private void saveAndUpdateEntry(Recovery recovery) {

		try {

			// The UUID is the lookup key for the upsert, so a record without one cannot be matched
			// or saved.
			if (recovery == null || recovery.getUuid() == null || recovery.getUuid().isEmpty()) {
				logger.warn("Recovery object or its UUID is null/empty. Cannot save or update.");
				return;
			}

			Optional<Recovery> existingRecoveryOptional = recoveryRepository.findByUuid(recovery.getUuid());

			// When a row exists, six fields are copied onto the stored entity so it keeps its
			// identity and any fields not copied; otherwise the incoming object is saved as a new
			// row.
			if (existingRecoveryOptional.isPresent()) {
				Recovery existingRecovery = existingRecoveryOptional.get();
				existingRecovery.setTechnology(recovery.getTechnology());
				existingRecovery.setProfile_name(recovery.getProfile_name());
				existingRecovery.setHostname(recovery.getHostname());
				existingRecovery.setServercode(recovery.getServercode());
				existingRecovery.setRuntime_uuid(recovery.getRuntime_uuid());
				existingRecovery.setMetadata(recovery.getMetadata());
				recoveryRepository.save(existingRecovery);
				logger.info("Recovery entry for UUID: {} updated successfully.", recovery.getUuid());
			} else {
				recoveryRepository.save(recovery);
				logger.info("New Recovery entry for UUID: {} saved successfully.", recovery.getUuid());
			}
		} catch (Exception e) {
			logger.error("Error while saving or updating Recovery entry for UUID: {}. Error: {}",
					recovery != null ? recovery.getUuid() : "N/A", e.getMessage(), e);
		}
	}

	@Transactional(transactionManager = "switchTransactionManager")
	private void removeEntryByUuid(String uuid) {
		try {

			// The returned count is the number of rows removed; zero means no row had this UUID
			// and is logged as a warning, not an error.
			int deletedCount = recoveryRepository.deleteByUuid(uuid);

			if (deletedCount > 0) {
				logger.info("Successfully removed {} Recovery entries for UUID: {}", deletedCount, uuid);
			} else {
				logger.warn("No Recovery entry found to remove for UUID: {}", uuid);
			}
		} catch (Exception e) {
			logger.error("Error while removing Recovery entry for UUID: {}. Error: {}", uuid, e.getMessage(), e);
		}
	}

	/**
	 * Any exception from count is read as the database being unreachable; on success the count
	 * itself is discarded.
	 */
	private boolean isDatabaseConnected() {
		try {
			recoveryRepository.count();
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
