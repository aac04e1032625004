/*
 * Mirrors subscriptions handled on peer hosts into this host's SIP subscription table in the
 * switch database, fed by Redis messages. onMessage decodes the JSON wrapper, ignores messages
 * from this host and converts the payload to a FeatureIMSService.SubscribeObject. If a count query
 * succeeds, it calls saveAndUpdateEntry. That method holds one lock of this listener instance and
 * one switch-database transaction while it deletes matching rows and inserts a new one, or only
 * deletes on unsubscribe; makeSipSubscriptionObject builds the inserted row. No in-memory map is
 * touched, and the callId is used as received, without trimming.
 */
package com.welrozo.messaging;

import com.welrozo.db.telephony.main.entity.SipSubscription;
import com.welrozo.db.telephony.main.repository.SipSubscriptionRepository;
import com.welrozo.helper.Constants;
import com.welrozo.model.RedisMessageWrapper;
import com.welrozo.service.FeatureIMSService;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.redis.connection.Message;
import org.springframework.data.redis.connection.MessageListener;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

public class SubscriptionMessageListener implements MessageListener {

    private static final Logger logger = LogManager.getLogger(SubscriptionMessageListener.class);

    private final SipSubscriptionRepository sipSubscriptionRepository;
    /**
     * Configured once in the constructor to ignore unknown JSON fields, and reused for every
     * message.
     */
    private ObjectMapper objectMapper = null;
    /**
     * A single lock for all users, so this instance changes the subscription table for one message
     * at a time.
     */
    private transient Lock userLock = new ReentrantLock();

    /**
     * Injected into the field after construction, so saveAndUpdateEntry relies on the container
     * having wired this bean.
     */
    @Autowired
    @Qualifier("switchTransactionManager")
    private PlatformTransactionManager switchTransactionManager;

    public SubscriptionMessageListener(SipSubscriptionRepository sipSubscriptionRepository) {
        this.sipSubscriptionRepository = sipSubscriptionRepository;
        this.objectMapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    @Override
    public void onMessage(Message message, byte[] pattern) {
        if (message == null || message.getBody() == null) {
            logger.warn("Received a null or empty Redis message body. Skipping processing.");
            return;
        }
        String channel= new String(message.getChannel());

        try {

            byte[] messageBodyBytes = message.getBody();

            // Decoded with an Object payload so the sender's hostname can be checked before the
            // payload type matters.
            final RedisMessageWrapper<?> wrapper = objectMapper.readValue(messageBodyBytes, new TypeReference<RedisMessageWrapper<Object>>() {});
            if (wrapper == null) {
                logger.warn("Received null wrapper from Redis message on channel {}. Skipping.", channel);
                return;
            }
            Object payload = wrapper.getPayload();
            String hostname = wrapper.getHostname();         // Sender's host

            if (hostname != null && hostname.equalsIgnoreCase(Constants.HOSTNAME)) {
                logger.info("Redis Message hostname {} matches with local hostname {}. Skipping processing.", hostname, Constants.HOSTNAME);
                return;
            }

            // A null payload gives a null object, which is rejected only after the database check
            // below.
            FeatureIMSService.SubscribeObject subscribeObject = payload != null
                    ? objectMapper.convertValue(payload, FeatureIMSService.SubscribeObject.class)
                    : null;

            logger.info("Received Subscription message on channel: {} -> {} - {}", channel, subscribeObject != null ? subscribeObject.getSipUser() + ":" + subscribeObject.getSubToUser() : null, subscribeObject != null ? subscribeObject.getCallId() : null);

            // Logged at info level here; a database that is down costs this message, which is not
            // retried.
            if (!isDatabaseConnected()) {
                logger.info("Database connection is down. Skipping save operation for SubscriptionHASync.");
                return;
            }

            if (subscribeObject == null) {
                logger.warn("SubscribeObject is null after conversion. Skipping processing.");
                return;
            }

            saveAndUpdateEntry(subscribeObject);

        } catch (Exception e) {
            logger.error("Error processing Redis message in SubscriptionMessageListener", e);
        }
    }

    /**
     * Subscribes when the expire header is above 0 and unsubscribes for 0 or less. With
     * Constants.MULTIPLE_REG, rows are keyed by callId. Otherwise they are keyed by the sipUser
     * and subToUser pair, so a new subscription replaces every row of that pair.
     */
    private void saveAndUpdateEntry(FeatureIMSService.SubscribeObject subscribeObject) {
        try {
            // Waits at most 5 seconds; on timeout the message is dropped with an info log.
            if (userLock.tryLock(5, TimeUnit.SECONDS)) {
                // The deletes and the insert are one transaction of the switch database, under the
                // lock, so an insert that fails leaves the earlier row in place.
                TransactionStatus transaction = null;
                try {
                    transaction = switchTransactionManager.getTransaction(new DefaultTransactionDefinition());
                    if (subscribeObject.getExpireHeaderInSeconds() > 0) {
                        // Make object
                        SipSubscription sipSubscription = makeSipSubscriptionObject(subscribeObject);

                        if (Constants.MULTIPLE_REG) {
                            if (sipSubscriptionRepository.existsByCallId(subscribeObject.getCallId())) {
                                sipSubscriptionRepository.deleteByCallId(subscribeObject.getCallId());
                            } else {
                                // When no row has this callId, the delete is given sipUser,
                                // subToUser and contactWithPath. The count it returns only decides
                                // whether the log line is written; a count of 0 writes nothing.
                                int deletedRows = sipSubscriptionRepository.deleteBySipUserAndContact(subscribeObject.getSipUser(), subscribeObject.getSubToUser(), subscribeObject.getContactWithPath());
                                if (deletedRows > 0) {
                                    logger.info("Deleting existing subscription for callId={} onMessage SubscriptionMessageListener", subscribeObject.getCallId());
                                }
                            }
                        } else {
                            // The existence check only decides whether the delete runs and is
                            // logged.
                            if (sipSubscriptionRepository.existsBySipUserAndSubToUser(subscribeObject.getSipUser(), subscribeObject.getSubToUser())) {
                                sipSubscriptionRepository.deleteBySipUserAndSubToUser(subscribeObject.getSipUser(), subscribeObject.getSubToUser());
                                logger.info("Deleting existing subscription for sipUser={} & subToUser={} onMessage SubscriptionMessageListener", subscribeObject.getSipUser(), subscribeObject.getSubToUser());
                            }
                        }

                        sipSubscriptionRepository.save(sipSubscription);
                        logger.info("Inserted Subscription for ==> {} -> {} for callId {}",
                                sipSubscription.getSipUser(), sipSubscription.getSubToUser(), sipSubscription.getCallId());
                    } else {
                        // Unsubscribe
                        if (Constants.MULTIPLE_REG) {
                            // In multiple-registration mode, unsubscribe removes only this
                            // callId's row; other rows of the same user stay.
                            if (sipSubscriptionRepository.existsByCallId(subscribeObject.getCallId())) {
                                sipSubscriptionRepository.deleteByCallId(subscribeObject.getCallId());
                                logger.info("Removed subscription for callId={} onMessage SubscriptionMessageListener", subscribeObject.getCallId());
                            } else {
                                logger.info("No callId is present for Unsubscription for callId={} onMessage SubscriptionMessageListener", subscribeObject.getCallId());
                            }
                        } else {
                            // Without multiple registration, every row of the sipUser and
                            // subToUser pair is removed, whatever its callId.
                            if (sipSubscriptionRepository.existsBySipUserAndSubToUser(subscribeObject.getSipUser(), subscribeObject.getSubToUser())) {
                                sipSubscriptionRepository.deleteBySipUserAndSubToUser(subscribeObject.getSipUser(), subscribeObject.getSubToUser());
                                logger.info("Removed subscription for sipUser={} & subToUser={} onMessage SubscriptionMessageListener", subscribeObject.getSipUser(), subscribeObject.getSubToUser());
                            } else {
                                logger.info("No subscription is present for Unsubscription for sipUser={} onMessage SubscriptionMessageListener", subscribeObject.getSipUser());
                            }
                        }
                    }
                    // Commits everything above. A failure here lands in the catch below, which
                    // rolls back only a transaction that is still open.
                    switchTransactionManager.commit(transaction);
                } catch (Exception e) {
                    if (transaction != null && !transaction.isCompleted()) {
                        switchTransactionManager.rollback(transaction);
                    }
                    // Logged with the stack trace; the message is not retried, and the lock is
                    // released in the finally below.
                    logger.error("Error while saving in database with lock for Entity :{} , callid :{}, {}", subscribeObject.getSipUser(), subscribeObject.getCallId(), e.getMessage(), e);
                } finally {
                    // Always released, so one failing message does not make later ones wait out
                    // the 5 seconds.
                    userLock.unlock();
                }
            } else {
                logger.info("Lock not acquired by user: {} within 5 seconds", subscribeObject.getSipUser());
            }
        } catch (InterruptedException e) {
            // The interrupt stays visible to the thread's owner.
            Thread.currentThread().interrupt();
            logger.error("Interrupted while waiting for the lock for Subscription Entity: {}, callId: {}",
                    subscribeObject.getSipUser(), subscribeObject.getCallId());
        } catch (Exception e) {
            logger.error("Error while saving in database for Subscription Entity: {}, callId: {}, {}", subscribeObject.getSipUser(), subscribeObject.getCallId(), e.getMessage(), e);
        }
    }

    /**
     * Copies SubscribeObject fields onto a new row. The subscriber host comes from domainName,
     * while the watched host and presence host come from sipServerDomainName. Proto, user agent
     * and hostname are fixed values.
     */
    private SipSubscription makeSipSubscriptionObject(FeatureIMSService.SubscribeObject subscribeObject) {
        SipSubscription sipSubscription = new SipSubscription();
        sipSubscription.setProto("sip");
        sipSubscription.setSipUser(subscribeObject.getSipUser());
        sipSubscription.setSipHost(subscribeObject.getDomainName());
        sipSubscription.setSubToUser(subscribeObject.getSubToUser());
        sipSubscription.setSubToHost(subscribeObject.getSipServerDomainName());
        sipSubscription.setPresenceHosts(subscribeObject.getSipServerDomainName());
        sipSubscription.setEvent(subscribeObject.getEvent());
        sipSubscription.setContact(subscribeObject.getContactWithPath());
        sipSubscription.setCallId(subscribeObject.getCallId());
        sipSubscription.setFullFrom(subscribeObject.getFullFrom());
        sipSubscription.setFullVia(subscribeObject.getFullVia());
        // Stores the sender's epoch-seconds expiry as it was sent.
        sipSubscription.setExpires(subscribeObject.getExpireAtInSecondsEpoch());
        sipSubscription.setUserAgent(Constants.USER_AGENT);
        sipSubscription.setAccept(subscribeObject.getAccept());
        sipSubscription.setProfileName(subscribeObject.getSipServerProfileName());
        sipSubscription.setHostname("sipserver");
        sipSubscription.setNetworkPort(subscribeObject.getNetworkPort());
        sipSubscription.setNetworkIp(subscribeObject.getNetworkIp());
        sipSubscription.setFullTo(subscribeObject.getFullTo());
        return sipSubscription;
    }

    /**
     * A count query serves as the connectivity probe, and any exception is read as a database that
     * is down.
     */
    private boolean isDatabaseConnected() {
        try {
            sipSubscriptionRepository.count(); // Simple, fast query to check DB
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
