/*
 * Keeps this host's SIP registration table in the switch database in step with registrations
 * handled by peer hosts, which arrive as Redis messages. onMessage decodes the JSON wrapper, drops
 * messages sent by this host and converts the payload to a FeatureIMSService.RegisterObject. Once
 * a count query shows the database answers, it passes the object to saveAndUpdateEntry. Under one
 * lock of this listener instance and inside one switch-database transaction, that method updates
 * FeatureIMSService's register map and then deletes or replaces SipRegistrations rows, using
 * makeSipRegistrationObject to build the inserted row. Failures are logged and the message is
 * dropped, with no retry.
 */
package com.welrozo.messaging;

import com.welrozo.db.telephony.main.entity.SipRegistrations;
import com.welrozo.db.telephony.main.repository.SipRegistrationRepository;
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

public class RegistrationMessageListener implements MessageListener {

    private static final Logger logger = LogManager.getLogger(RegistrationMessageListener.class);

    private final SipRegistrationRepository sipRegistrationRepository;
    private final FeatureIMSService featureIMSService;
    /**
     * Built once in the constructor and reused for every message.
     */
    private ObjectMapper objectMapper = null;
    /**
     * One lock for every user, so this instance changes the registration table for only one
     * message at a time.
     */
    private transient Lock userLock = new ReentrantLock();

    /**
     * Injected into the field after construction, so saveAndUpdateEntry relies on the container
     * having wired this bean.
     */
    @Autowired
    @Qualifier("switchTransactionManager")
    private PlatformTransactionManager switchTransactionManager;

    public RegistrationMessageListener(SipRegistrationRepository sipRegistrationRepository,
                                       FeatureIMSService featureIMSService) {
        this.sipRegistrationRepository = sipRegistrationRepository;
        this.featureIMSService = featureIMSService;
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

            // The untyped payload from generic decoding is mapped onto RegisterObject, and unknown
            // fields are ignored by the mapper setting. A missing payload yields null.
            FeatureIMSService.RegisterObject registerObject = payload != null
                    ? objectMapper.convertValue(payload, FeatureIMSService.RegisterObject.class)
                    : null;

            logger.info("Received Registration message on channel: {} ->  {}", channel, registerObject != null ? registerObject.getSipUser() + ":" + registerObject.getCallId() : null);

            // The database probe runs before the null check, so a null payload that arrives while
            // the database is down logs only the connection warning.
            if (!isDatabaseConnected()) {
                logger.warn("Database connection is down. Skipping save operation for RegistrationHASync.");
                return;
            }

            if (registerObject == null) {
                logger.warn("RegisterObject is null after conversion. Skipping processing.");
                return;
            }

            saveAndUpdateEntry(registerObject);

        } catch (Exception e) {
            logger.error("Error processing Redis message RegistrationMessageListener", e);
        }
    }

    /**
     * Applies one registration or deregistration to the in-memory map and to the table. An expire
     * header of exactly 0 means deregister; any other value registers. With
     * Constants.MULTIPLE_REG, rows are keyed by callId, so one user may hold several. Without it,
     * each register removes every row of that sipUser before inserting.
     */
    private void saveAndUpdateEntry(FeatureIMSService.RegisterObject registerObject) {
        try {
            // Waits up to 5 seconds; on timeout the message is only logged and dropped. An
            // interrupt while waiting is handled by the outer catch.
            if (userLock.tryLock(5, TimeUnit.SECONDS)) {
                // The deletes and the insert are one transaction of the switch database, under the
                // lock, so an insert that fails leaves the earlier row in place.
                TransactionStatus transaction = null;
                try {
                    // The default definition means propagation REQUIRED with the default isolation
                    // and timeout.
                    transaction = switchTransactionManager.getTransaction(new DefaultTransactionDefinition());
                    // A null callId throws here and is logged by the inner catch. The trimmed
                    // value is used for the lookups and deletes below and for the saved row.
                    String callId = registerObject.getCallId().trim();

                    ////// IF USER IS TRYING TO DEREGISTER
                    if (registerObject.getExpireHeaderInSeconds().longValue() == 0L) {

                        // This map change happens outside the database transaction, so a later
                        // rollback does not restore it.
                        featureIMSService.removeUser_from_UserRegisterMap(registerObject);

                        // In multiple-registration mode only the row with this callId is removed;
                        // otherwise every row of the sipUser goes, whatever its callId.
                        if (Constants.MULTIPLE_REG) {
                            if (sipRegistrationRepository.existsByCallId(callId)) {
                                sipRegistrationRepository.deleteByCallId(callId);
                                logger.info("UnRegister for callId={} onMessage RegistrationMessageListener", callId);
                            } else {
                                logger.info("No callId is present for UnRegister for callId={} onMessage RegistrationMessageListener", callId);
                            }
                        } else {
                            // Delete BY SipSUser if Status is Deregister
                            if (sipRegistrationRepository.existsBySipUser(registerObject.getSipUser())) {
                                sipRegistrationRepository.deleteBySipUser(registerObject.getSipUser());
                                logger.info("UnRegister for sipUser={} onMessage RegistrationMessageListener", registerObject.getSipUser());
                            } else {
                                logger.info("No User is present for UnRegister for sipUser={} onMessage RegistrationMessageListener", registerObject.getSipUser());
                            }
                        }
                    }
                    ////// IF USER IS TRYING TO REGISTER
                    else {
                        // As with deregistration, the map is updated before any row is touched and
                        // is not undone by a rollback.
                        featureIMSService.addUser_in_UserRegisterMap(registerObject);

                        // Now Inserting in database
                        SipRegistrations sipRegistrations = makeSipRegistrationObject(registerObject);
                        // Replaces the untrimmed callId that makeSipRegistrationObject copied, so
                        // the stored value matches the key used by the lookups and deletes.
                        sipRegistrations.setCallId(callId);

                        if (Constants.MULTIPLE_REG) {
                            // Delete By CallId if register is already present on callID
                            if (sipRegistrationRepository.existsByCallId(callId)) {
                                int rows = sipRegistrationRepository.deleteByCallId(callId);
                                logger.info("Deleted {} existing registration for sipUser={} before inserting a new one on callID:{}", rows, registerObject.getSipUser(), callId);
                            } else {
                                // When no row has this callId, rows found for this sipUser and
                                // contactWithPath are deleted instead. For example, a row with
                                // callId A for user 1001 at contact C is replaced when callId B
                                // arrives with the same user and contact.
                                int deletedRows = sipRegistrationRepository.deleteBySipUserAndContact(registerObject.getSipUser(), registerObject.getContactWithPath());
                                logger.info("No existing registration is present for callId={} onMessage RegistrationMessageListener", callId);
                                if (deletedRows > 0) {
                                    logger.info("Deleted existing registration for sipUser={} before inserting a new one on same ContactWithPath: {}", registerObject.getSipUser(), registerObject.getContactWithPath());
                                }
                            }
                        } else {
                            // Delete existing entry by SIP User before inserting if not unregister
                            if (sipRegistrationRepository.existsBySipUser(registerObject.getSipUser())) {
                                sipRegistrationRepository.deleteBySipUser(registerObject.getSipUser());
                                logger.info("Deleted existing registration for sipUser={} onMessage RegistrationMessageListener", registerObject.getSipUser());
                            }
                        }
                        sipRegistrationRepository.save(sipRegistrations);
                        logger.info("Inserted Registration for user:callid {} : {} in database", sipRegistrations.getSipUser(), sipRegistrations.getCallId());
                    }
                    switchTransactionManager.commit(transaction);
                } catch (Exception e) {
                    // The commit itself may have failed, so a rollback is attempted only on a
                    // transaction that is still open.
                    if (transaction != null && !transaction.isCompleted()) {
                        switchTransactionManager.rollback(transaction);
                    }
                    logger.error("Error while saving in database with lock for Entity :{} , callid :{}, {}",
                            registerObject.getSipUser(), registerObject.getCallId(), e.getMessage(), e);
                } finally {
                    // Released in finally, so a failed message never leaves later ones waiting on
                    // the lock.
                    userLock.unlock();
                }
            } else {
                logger.info("Lock not acquired by user: {} within 5 seconds", registerObject.getSipUser());
            }
        } catch (InterruptedException e) {
            // The interrupt stays visible to the thread's owner.
            Thread.currentThread().interrupt();
            logger.error("Interrupted while waiting for the lock for Entity :{} , callid :{}",
                    registerObject.getSipUser(), registerObject.getCallId());
        } catch (Exception e) {
            logger.error("Error while saving in database for Entity :{} , callid :{}, {}",
                    registerObject.getSipUser(), registerObject.getCallId(), e.getMessage(), e);
        }
    }

    /**
     * Copies RegisterObject fields onto a new row. The server domain name fills the host,
     * presence, MWI and sub host columns, the sipUser fills every user column, and several other
     * columns get fixed values.
     */
    private SipRegistrations makeSipRegistrationObject(FeatureIMSService.RegisterObject registerObject) {
        SipRegistrations sipRegistrations = new SipRegistrations();
        sipRegistrations.setCallId(registerObject.getCallId());
        sipRegistrations.setSipUser(registerObject.getSipUser());
        sipRegistrations.setSipHost(registerObject.getSipServerDomainName());
        sipRegistrations.setPresenceHosts(registerObject.getSipServerDomainName());
        sipRegistrations.setContact(registerObject.getContactWithPath());
        // The status embeds the transport: networkTransport UDP gives Registered(UDP-NAT), and a
        // null transport gives Registered(null-NAT).
        sipRegistrations.setStatus("Registered" + "(" + registerObject.getNetworkTransport() + "-NAT" + ")");
        sipRegistrations.setPingStatus("Reachable");
        sipRegistrations.setPingCount(0);
        sipRegistrations.setForcePing(0);
        sipRegistrations.setRpid("unknown");
        sipRegistrations.setExpires(registerObject.getExpireAtInSecondsEpoch());
        // Both times come from the sender as epoch seconds. pingExpires takes the register time
        // narrowed with intValue, so a null register time throws and the transaction is rolled
        // back.
        sipRegistrations.setPingExpires(registerObject.getRegisterTimeInSecondsEpoch().intValue());
        sipRegistrations.setUserAgent(Constants.USER_AGENT);
        sipRegistrations.setServerUser(registerObject.getSipUser());
        sipRegistrations.setServerHost(Constants.LISTEN_IP_ADDRESS);
        sipRegistrations.setProfileName(registerObject.getSipServerProfileName());
        sipRegistrations.setHostname("sipserver");
        sipRegistrations.setNetworkIp(registerObject.getNetworkIp());
        sipRegistrations.setNetworkPort(registerObject.getNetworkPort());
        sipRegistrations.setSipUsername(registerObject.getSipUser());
        sipRegistrations.setSipRealm(registerObject.getDomainName());
        sipRegistrations.setMwiUser(registerObject.getSipUser());
        sipRegistrations.setMwiHost(registerObject.getSipServerDomainName());
        sipRegistrations.setOrigServerHost(Constants.LISTEN_IP_ADDRESS);
        sipRegistrations.setOrigHostname("sipserver");
        sipRegistrations.setSubHost(registerObject.getSipServerDomainName());
        return sipRegistrations;
    }

    /**
     * Any exception from the count query is read as a database that is down, so the message is
     * dropped with a warning rather than retried.
     */
    private boolean isDatabaseConnected() {
        try {
            sipRegistrationRepository.count(); // Simple, fast query to check DB
            return true;
        } catch (Exception e) {
            return false;
        }
    }

}
