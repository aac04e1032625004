package com.welrozo.service;

import com.welrozo.condition.EnableIMSV2_SERVER;
import com.welrozo.db.telephony.main.repository.SipRegistrationRepositoryV2;
import com.welrozo.ims.ImsV2ServerIMS;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Service;

/**
 * Removes registrations whose expiry has passed without a new REGISTER, from registerMap and
 * from sip_registrations_v2. Both hold the expiry in epoch milliseconds.
 */
@Service
@Conditional(EnableIMSV2_SERVER.class)
public class RegistrationCleanupService {

	private static final Logger logger = LogManager.getLogger(RegistrationCleanupService.class);

	static final long CLEANUP_INTERVAL_MILLISECONDS = 10000L;

	@Autowired
	private ImsV2ServerIMS imsV2ServerIMS;

	@Autowired
	private SipRegistrationRepositoryV2 sipRegistrationRepositoryV2;

	private volatile Thread cleanupThread;

	public synchronized void startThread() {
		if (cleanupThread != null && cleanupThread.isAlive()) {
			return;
		}
		cleanupThread = new Thread(this::run, "RegistrationCleanup");
		cleanupThread.setDaemon(true);
		cleanupThread.start();
		logger.info("Registration cleanup thread started, interval {} ms", CLEANUP_INTERVAL_MILLISECONDS);
	}

	public synchronized void stopThread() {
		if (cleanupThread != null) {
			cleanupThread.interrupt();
			cleanupThread = null;
			logger.info("Registration cleanup thread stopped");
		}
	}

	private void run() {
		while (!Thread.currentThread().isInterrupted()) {
			try {
				Thread.sleep(CLEANUP_INTERVAL_MILLISECONDS);
				removeExpiredRegistrations();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			} catch (Exception e) {
				logger.error("Error in registration cleanup {}", e.getMessage(), e);
			}
		}
	}

	void removeExpiredRegistrations() {
		long now = System.currentTimeMillis();
		imsV2ServerIMS.registerMap.entrySet().removeIf(entry -> {
			Long expireTime = entry.getValue().getExpireTime();
			boolean expired = expireTime != null && expireTime <= now;
			if (expired) {
				logger.info("Registration of {} expired, removed from registerMap", entry.getKey());
			}
			return expired;
		});
		int deleted = sipRegistrationRepositoryV2.deleteExpired(now);
		if (deleted > 0) {
			logger.info("Removed {} expired registrations from database", deleted);
		}
	}
}
