/*
 * Copies the live subscription map from SubscribeIMS into the V2_Subscription table and turns
 * stored rows back into DatagramPackets. scheduleSubscriptionSave starts a fixed-rate job that
 * runs saveSubscribePacketInDatabase, keeping its handle in scheduledTask.
 * stopScheduledSubscriptionSave cancels that job and then saves once more, whether or not a job
 * was ever started. loadSubscribePacketFromDatabase reads each row's stored request text and
 * appends it to the static packets list as a packet addressed to the forwarding IP and port.
 */
package com.welrozo.service;

import com.welrozo.condition.EnableSUBSCRIBER_SERVER;
import com.welrozo.db.telephony.pbx.entity.V2_Subscription;
import com.welrozo.db.telephony.pbx.repository.V2_SubscriptionRepository;
import com.welrozo.helper.Constants;
import com.welrozo.ims.SubscribeIMS;
import com.welrozo.model.SubscriberUser;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Conditional;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

@Service
@Conditional(EnableSUBSCRIBER_SERVER.class)
public class SubscribeIMSService {

	String className = SubscribeIMSService.class.getSimpleName();
	private static final Logger logger = LogManager.getLogger(SubscribeIMSService.class);

	@Autowired
	V2_SubscriptionRepository v2_SubscriptionRepository;

	@Autowired
	SubscribeIMS subscribeIMS;

	@Autowired
	@Qualifier("switchTransactionManager")
	PlatformTransactionManager switchTransactionManager;
	public static List<DatagramPacket> packets = new ArrayList<>(); // packets rebuilt from stored subscriptions
	/**
	 * Minutes are converted to milliseconds, so 5 minutes gives 5 × 60 × 1000 = 300000 ms; a value
	 * of zero or less turns off the periodic save.
	 */
	public static final long SUBSCRIBER_SAVE_TIMER_IN_MILLISECONDS = Constants.SUBSCRIBER_SAVE_TIMER_IN_MINUTES * 60
			* 1000;

	@Autowired
	private TaskScheduler taskScheduler;

	/**
	 * Stays null until scheduleSubscriptionSave runs with a positive interval, which is why the
	 * stop method checks for null.
	 */
	private ScheduledFuture<?> scheduledTask;

	public void scheduleSubscriptionSave() {
		try {
			if (SUBSCRIBER_SAVE_TIMER_IN_MILLISECONDS > 0) {
				// Schedule the save at the configured interval
				logger.info("Initializing subscription save with timer : {} ms",
						SUBSCRIBER_SAVE_TIMER_IN_MILLISECONDS);
				// This two-argument form of scheduleAtFixedRate takes the period in milliseconds
				// and starts the first run as soon as possible.
				scheduledTask = taskScheduler.scheduleAtFixedRate(this::saveSubscribePacketInDatabase,
						SUBSCRIBER_SAVE_TIMER_IN_MILLISECONDS);
			} else {
				logger.info("scheduleSubscriptionSave will not work due to : {} ms ",
						SUBSCRIBER_SAVE_TIMER_IN_MILLISECONDS);
			}
		} catch (Exception e) {
			logger.error("Error in scheduledSubscriptionSave method {}", e);
		}
	}

	// Cancel the scheduled task and save the subscriptions one last time
	public void stopScheduledSubscriptionSave() {
		if (scheduledTask != null && !scheduledTask.isCancelled()) {
			// Passing true interrupts a save that is running; an interrupted tryLock then throws,
			// and the save's outer catch abandons that run.
			scheduledTask.cancel(true);
			logger.info("scheduleSubscriptionSave task stopped");
		}

		logger.info(
				"SubscriptionSaveBeforeShutdown in stopScheduledSubscriptionSave method executed");
		saveSubscribePacketInDatabase();
	}

	// Check if the database connection is alive
	private boolean isDatabaseConnected() {
		try {
			v2_SubscriptionRepository.count(); // Simple query to test the DB connection
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Skips the run if the probe query fails or the map is empty. Otherwise it snapshots the
	 * active, unexpired subscribers and replaces the table with them.
	 */
	private void saveSubscribePacketInDatabase() {
		String functionName = "saveSubscribe";
		try {
			if (!isDatabaseConnected()) {
				logger.info(
						"Database connection is down. Skipping save operation in saveSubscribePacketInDatabase Method.");
				return;
			}
			Map<String, List<SubscriberUser>> serviceSubscriptions = subscribeIMS.getSubscriptions();
			if (serviceSubscriptions == null || serviceSubscriptions.isEmpty()) {
				logger.info(
						"SubscriptionsHashmap is empty or null.Skipping save operation in saveSubscribePacketInDatabase Method.");
				return;
			}

			List<V2_Subscription> subscribeEntities = new ArrayList<>();
			for (Map.Entry<String, List<SubscriberUser>> entry : serviceSubscriptions.entrySet()) {
				List<SubscriberUser> subscribedByUsersList = entry.getValue();
				for (SubscriberUser subscribedByUser : subscribedByUsersList) {
					// Waits at most 2 seconds per subscriber. A subscriber whose lock stays busy
					// is left out of this snapshot and is not retried until the next run. The lock
					// is released only when it was acquired.
					if (subscribedByUser.getLock().tryLock(2, TimeUnit.SECONDS)) {
						try {
							// The expiration time is compared with epoch milliseconds. An entry
							// that expires exactly now is still saved because the comparison is
							// >=.
							if (subscribedByUser.isActive()
									&& subscribedByUser.getExpirationTime() >= System.currentTimeMillis()) {
								V2_Subscription subscribeEntity = new V2_Subscription();
								subscribeEntity.setFromUser(subscribedByUser.getSubscriber());
								subscribeEntity.setToUser(subscribedByUser.getSubscribedTo());
								subscribeEntity.setHostAddress(subscribedByUser.getHostAddress());
								subscribeEntity.setHostPort(subscribedByUser.getHostPort());
								subscribeEntity.setExpire(subscribedByUser.getExpirationTime());
								// The raw request is stored as the dialog, and it is what the load
								// path later turns back into a packet.
								subscribeEntity.setDialog(subscribedByUser.getRequest());
								subscribeEntities.add(subscribeEntity);
							}
						} catch (Exception e) {
							// A failure while building one entity drops only that subscriber; the
							// loop continues with the rest.
							logger.error(
									" Error in saveSubscribePacketInDatabase Method while adding Subscribe packet in database  {}. Error: {}",
									subscribedByUser.getRequest().toString(), e.getMessage());
						} finally {
							subscribedByUser.getLock().unlock(); // Ensure the lock is always released
						}
					}
				}
			}
			// When nothing qualifies, the existing rows are left as they are rather than deleted.
			if (!subscribeEntities.isEmpty()) {
				// The table is replaced wholesale, so stored rows always mirror the last snapshot
				// taken. The delete and the inserts are one transaction, so a failed insert keeps
				// the stored rows.
				new TransactionTemplate(switchTransactionManager).executeWithoutResult(status -> {
					v2_SubscriptionRepository.deleteAllSubscriptionsDirect();
					v2_SubscriptionRepository.saveAll(subscribeEntities);
				});
				logger.info("Saved {} subscription entities to the database.", subscribeEntities.size());
			} else {
				logger.info("No valid subscriptions to save.");
			}
		} catch (Exception e) {
			logger.error(" Error in processing  saveSubscribePacketInDatabase Method  Error: {}", e.getMessage());
		}
	}

	/**
	 * Appends to the static list without clearing it, so calling this twice queues each stored
	 * packet twice.
	 */
	public void loadSubscribePacketFromDatabase() {
		try {
			List<V2_Subscription> subscribeRepoList = v2_SubscriptionRepository.findAll();
			if (subscribeRepoList != null && !subscribeRepoList.isEmpty()) {
				for (V2_Subscription subscribeEntity : subscribeRepoList) {
					if (subscribeEntity != null) {
						String subscribePacket = subscribeEntity.getDialog();
						// A row with a null dialog makes getBytes throw a NullPointerException.
						// That exception reaches this method's catch and ends the loop for the
						// remaining rows.
						loadUDPPacketInV2_SubscriptionService(subscribePacket);
					} else {
						logger.info("In loadSubscribePacketFromDatabase Method subscribeEntity is null ");
					}
				}
			} else {
				logger.info("In loadSubscribePacketFromDatabase Method  subscribeRepository is null or empty");
			}
		} catch (Exception e) {
			logger.error("Error while loading SubscribePacket in loadSubscribePacketFromDatabase  {}", e.getMessage(),
					e);
		}
	}

	public void loadUDPPacketInV2_SubscriptionService(String subscribePacket) {

		logger.debug(" loadUDPPacketInV2_SubscriptionService method executed - subscribePacket - {} ",
				subscribePacket);
		// getBytes uses the platform default charset. The packet length is the whole byte array.
		byte[] dummyPacketArray = subscribePacket.getBytes();

		DatagramPacket dummyPacket = new DatagramPacket(dummyPacketArray, dummyPacketArray.length);
		try {
			// The host is resolved on every call. If it cannot be resolved, the error is logged
			// and the packet is not added.
			InetAddress inetAddress = InetAddress.getByName(Constants.FORWARDING_IP_ADDRESS);
			dummyPacket.setAddress(inetAddress);
			dummyPacket.setPort(Constants.FORWARDING_PORT);

			// Add the packet to the list
			packets.add(dummyPacket);
		} catch (UnknownHostException e) {
			logger.error("Error while setting InetAddress error -{}", e.getLocalizedMessage());
			e.printStackTrace();
		}

	}

}
