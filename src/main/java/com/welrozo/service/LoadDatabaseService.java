/*
 * Loads extensions, enabled inbound gateway addresses and RLU servers from the database into
 * in-memory collections and passes them to HelperIMS, along with a callback-day setting. When both
 * IMS beans exist, it also rebuilds live SIP registrations in FeatureIMS. loadDataFromDatabase
 * runs the load under a lock. reloadDataFromDatabase first swaps in empty collections so a fresh
 * load fills them, and restores and republishes the previous ones if the load fails. A second path
 * replaces the registration, subscription and recovery tables wholesale with lists received from a
 * master, and rebuilds the in-memory registration map to match.
 */
package com.welrozo.service;

import com.welrozo.db.telephony.main.entity.Recovery;
import com.welrozo.db.telephony.main.entity.SipRegistrations;
import com.welrozo.db.telephony.main.entity.SipSubscription;
import com.welrozo.db.telephony.main.repository.RecoveryRepository;
import com.welrozo.db.telephony.main.repository.SipRegistrationRepository;
import com.welrozo.db.telephony.main.repository.SipSubscriptionRepository;
import com.welrozo.db.telephony.pbx.entity.ControlRluServer;
import com.welrozo.db.telephony.pbx.entity.Extension;
import com.welrozo.db.telephony.pbx.entity.InboundGateway;
import com.welrozo.db.telephony.pbx.entity.SystemConfig;
import com.welrozo.db.telephony.pbx.repository.ControlRluServerRepository;
import com.welrozo.db.telephony.pbx.repository.ExtensionsRepository;
import com.welrozo.db.telephony.pbx.repository.InboundGatewayRepository;
import com.welrozo.db.telephony.pbx.repository.SystemConfigRepository;
import com.welrozo.ims.FeatureIMS;
import com.welrozo.ims.HelperIMS;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@DependsOn("helperIMS")
public class LoadDatabaseService {
	private static final Logger logger = LogManager.getLogger(LoadDatabaseService.class);

	private final static ZoneId systemZone = ZoneId.systemDefault();
	/**
	 * Formats registration times on a 12-hour clock with an AM/PM marker, after conversion to the
	 * system default zone.
	 */
	DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd hh:mm:ss a");

	/**
	 * Maps an extension number to an eight-entry list: name, RLU code, decrypted SIP password,
	 * type, subtype, SGW flag, connected IP and connected port, at the indices fixed in
	 * getExtensionData.
	 */
	private ConcurrentHashMap<String, List<String>> extensionMap = new ConcurrentHashMap<>();
	/**
	 * Maps a trimmed, lower-cased RLU code to a list of virtual IP, control-with-current-server,
	 * current status and RLU status.
	 */
	private ConcurrentHashMap<String, List<Object>> rluMap = new ConcurrentHashMap<>();
	private Set<String> rluVirtualIpSet = ConcurrentHashMap.newKeySet(); // New Set created
	/**
	 * A plain ArrayList, filled only by getInboundGatewayIp, which runs only while
	 * loadDataFromDatabase holds loadLock.
	 */
	private ArrayList<String> inboundGatewayEnableIpList = new ArrayList<String>();
	/**
	 * Serialises loads, and tryLock lets a caller give up after two seconds instead of queuing
	 * behind a running load.
	 */
	private Lock loadLock = new ReentrantLock();

	@Autowired
	private ExtensionsRepository extensionsRepository;
	@Autowired
	private ControlRluServerRepository controlRluServerRepository;
	@Autowired
	private InboundGatewayRepository inboundGatewayRepository;

	/**
	 * When any of these optional repositories is absent, the methods that use it log and return
	 * without doing any work.
	 */
	@Autowired(required = false)
	private SipRegistrationRepository sipRegistrationRepository;
	@Autowired(required = false)
	private SipSubscriptionRepository sipSubscriptionRepository;
	@Autowired(required = false)
	private RecoveryRepository recoveryRepository;

	@Autowired
	private HelperIMS helperIMS;
	@Autowired
	private Optional<FeatureIMS> featureIMS;
	@Autowired
	private Optional<FeatureIMSService> featureIMSService;
	@PersistenceContext(unitName = "switchEntityManagerFactory")
	private EntityManager switchEntityManager;

	@Autowired(required = false)
	private SystemConfigRepository systemConfigRepository;

	/**
	 * False when the lock was busy or the query of the extensions, gateways or RLU servers failed,
	 * which reloadDataFromDatabase answers with its rollback; true otherwise.
	 */
	public boolean loadDataFromDatabase() {

		try {
			// Attempt to acquire the lock, waiting up to 2 seconds.
			if (loadLock.tryLock(2, TimeUnit.SECONDS)) {
				try {
					getExtensionData();
					getInboundGatewayIp();
					getRluServer();
					savetoHelperIMS();
					// Registrations are rebuilt only when both IMS beans exist, because the
					// rebuild writes into FeatureIMS.
					if (featureIMS.isPresent() && featureIMSService.isPresent()) {
						getRegistrationData();
					}
					loadSystemConfig();
					return true;
				} catch (Exception e) {// This catch block will log any exception that occurs during data loading.
					logger.error("Error while loading loadDataFromDatabase {}", e.getMessage(), e);
				} finally {
					loadLock.unlock(); // Ensures the lock is always released.
				}
			} else {
				logger.warn("Could not acquire lock for loadDataFromDatabase within 2 seconds. Skipping update.");
			}
		} catch (Exception e) {
			// Reached when tryLock is interrupted, after which the method returns false.
			logger.error("Thread interrupted while trying to acquire lock for savetoHelperIMS.", e);
		}
		return false;
	}

	/**
	 * Passes the current field collections to HelperIMS, with each setter in its own try so a
	 * failure in one still lets the others run. Reload calls it again after a rollback to
	 * republish the previous collections.
	 */
	private void savetoHelperIMS() {

		try {

			try {
				helperIMS.setExtensionMap(extensionMap);
			} catch (Exception e) {
				logger.error("Error while setting extension map after loading from database");
			}
			try {
				helperIMS.setInboundGatewayIpwithSubnet(inboundGatewayEnableIpList);
			} catch (Exception e) {
				logger.error("Error while setting InboundgatewayIP map after loading from database");
			}
			try {
				helperIMS.setRluMap(rluMap);
				helperIMS.setRluVirtualIpSet(rluVirtualIpSet); // Setting the new Set in HelperIMS
			} catch (Exception e) {
				logger.error("Error while setting RLU map after loading from database");
			}

		} catch (Exception e) {
			logger.error("Thread interrupted while trying to acquire lock for savetoHelperIMS.", e);
		}

	}

	/**
	 * Synchronized so that two reloads cannot interleave their field swaps and rollbacks.
	 */
	public synchronized void reloadDataFromDatabase() {
		// A count probe decides this, and when it fails nothing is replaced and HelperIMS keeps
		// its current data.
		if (!isDatabaseConnected()) {
			logger.info("Database connection is down. Skipping reload operation in reloadDataFromDatabase Method.");
			return;
		}

		// Backup current maps to rollback if reload fails
		ConcurrentHashMap<String, List<String>> oldExtensionMap = extensionMap;
		ConcurrentHashMap<String, List<Object>> oldRluMap = rluMap;
		Set<String> oldrluVirtualIpSet = rluVirtualIpSet; // Backup for new Set
		ArrayList<String> oldInboundGatewayEnableIpList = inboundGatewayEnableIpList;
		try {
			// Attempt to reload data from the database
			extensionMap = new ConcurrentHashMap<>();
			rluMap = new ConcurrentHashMap<>();
			rluVirtualIpSet = ConcurrentHashMap.newKeySet(); // Re-initialize the new Set
			inboundGatewayEnableIpList = new ArrayList<>();
			if (!loadDataFromDatabase()) {
				throw new IllegalStateException("Loading from the database failed");
			}
			logger.info("Database reloaded successfully for reloadDataFromDatabase.");
		} catch (Exception e) {
			// Rollback to old state if reload fails
			extensionMap = oldExtensionMap;
			rluMap = oldRluMap;
			rluVirtualIpSet = oldrluVirtualIpSet;
			inboundGatewayEnableIpList = oldInboundGatewayEnableIpList;
			// Republishes the restored collections so that HelperIMS matches the fields again.
			savetoHelperIMS();
			logger.error("Error during database reload, rolling back to previous state for reloadDataFromDatabase.", e);
			// The caller answers the reload as failed.
			throw e;
		} finally {
			// Runs after success and after failure alike, including when the exception is
			// rethrown.
			if (featureIMS.isPresent() && featureIMSService.isPresent()) {
				featureIMSService.get().setSipServerProfileName();
			}
		}
	}

	/**
	 * Builds extensionMap from every extension row. Rows with a null extension are skipped, and
	 * for a duplicate number the first row wins. An exception mid-loop is logged and keeps the
	 * entries added so far, while a failing findAll propagates to loadDataFromDatabase.
	 */
	private void getExtensionData() {
		List<Extension> extensionsList = extensionsRepository.findAll();
		try {
			if (extensionsList != null) {
				for (Extension data : extensionsList) {
					if (data != null) {
						String extension = data.getExtension();
						if (extension != null && !extensionMap.containsKey(extension)) {
							List<String> extensionData = new ArrayList<>();
							extensionData.add(0, data.getName());
							extensionData.add(1, String.valueOf(data.getRluCode()));
							// A null stored password stays null, and one that fails to decrypt
							// becomes an empty string.
							extensionData.add(2, decryptContains(data.getSipPassword(), extension));
							extensionData.add(3, data.getExtensionType());
							extensionData.add(4, data.getExtensionSubtype());
							extensionData.add(5, String.valueOf(data.getSgwUser()));
							extensionData.add(6, data.getConnectedip());
							extensionData.add(7, String.valueOf(data.getConnectedPort()));
							extensionMap.put(extension, extensionData);
						}
					}
				}
			}
		} catch (Exception e) {
			logger.error("Error while loading Extensions {}", e.getMessage(), e);
		}
	}

	private void getRluServer() {
		List<ControlRluServer> rluList = controlRluServerRepository.findAll();
		try {
			if (rluList != null) {
				for (ControlRluServer data : rluList) {
					if (data != null) {
						// Codes are trimmed and lower-cased, so "RLU1 " and "rlu1" collide and
						// only the first row is kept.
						String rluCodeString = (data.getRluCode() != null && !data.getRluCode().isEmpty())
								? data.getRluCode().trim().toLowerCase()
								: null;
						if (rluCodeString != null && !rluMap.containsKey(rluCodeString)) {
							List<Object> rluData = new ArrayList<>();
							rluData.add(0, data.getVirtualIp());
							rluData.add(1, data.getCtrlWithCurrentServer());
							// first time reload status and RlU same
							rluData.add(2, data.getCurrentStatus());
							rluData.add(3, data.getRluStatus());
							rluMap.put(rluCodeString, rluData);
							// Each virtual IP is added only together with a newly cached RLU
							// entry.
							rluVirtualIpSet.add(data.getVirtualIp()); // Add the vIP to the new Set
						}
					}
				}
			}
		} catch (Exception e) {
			logger.error("Error while loading RLU {}", e.getMessage(), e);
		}
	}

	/**
	 * Returns null, not an empty list, when the repository bean is absent; the subscription and
	 * recovery getters below behave the same way.
	 */
	protected List<SipRegistrations> getDatabaseRegistrations() {
		if (sipRegistrationRepository == null) {
			logger.info("SipRegistration repository is not present. Skipping operations");
			return null;
		}

		return sipRegistrationRepository.findAll();
	}

	protected List<SipSubscription> getDatabaseSubscriptions() {
		if (sipSubscriptionRepository == null) {
			logger.info("SipSubscription repository is not present. Skipping operations");
			return null;
		}

		return sipSubscriptionRepository.findAll();
	}

	protected List<Recovery> getDatabaseRecovery() {
		if (recoveryRepository == null) {
			logger.info("Recovery repository is not present. Skipping operations");
			return null;
		}

		return recoveryRepository.findAll();
	}

	@Transactional(transactionManager = "switchTransactionManager")
	public void saveRegistrationInDbFromMaster(List<SipRegistrations> registrations) {
		if (sipRegistrationRepository == null) {
			logger.info("SipRegistration repository is not present. Skipping operations");
			return;
		}
		// Read before the delete so the in-memory map can be rebuilt from these rows if the sync
		// fails.
		List<SipRegistrations> oldDbData = sipRegistrationRepository.findAll();
		try {
			sipRegistrationRepository.deleteAllInBatch();
			// Flushing and clearing empty the persistence context so that saveAll does not meet
			// stale managed entities from before the delete.
			switchEntityManager.flush();
			switchEntityManager.clear();
			sipRegistrationRepository.saveAll(registrations);
			logger.info("Processing {} SIP registrations into databse.", registrations.size());
			// Data for registrations has been cleared
			featureIMS.get().userRegisterMap.clear();
			processRegistrationEntities(registrations);
		} catch (Exception e) {
			// No need to clear transaction. After exception transaction will rollback
			featureIMS.get().userRegisterMap.clear();
			processRegistrationEntities(oldDbData);
			logger.error("Failed to sync registrations to DB. Rolling back", e);
			// Rethrowing lets the transaction undo the table changes, so the database again holds
			// the rows in oldDbData.
			throw e;
		}
	}

	@Transactional(transactionManager = "switchTransactionManager")
	public void saveSubscriptionInDbFromMaster(List<SipSubscription> subscriptions) {
		if (sipSubscriptionRepository == null) {
			logger.info("SipSubscription repository is not present. Skipping operations");
			return;
		}

		try {
			sipSubscriptionRepository.deleteAllInBatch();
			switchEntityManager.flush();
			switchEntityManager.clear();
			sipSubscriptionRepository.saveAll(subscriptions);
			logger.info("Processing {} SIP subscriptions into databse.", subscriptions.size());
		} catch (Exception e) {
			logger.error("Failed to sync subscriptions to DB. Rolling back", e);
			throw e;
		}
	}

	@Transactional(transactionManager = "switchTransactionManager")
	public void saveRecoveryInDbFromMaster(List<Recovery> recoveries) {
		if (recoveryRepository == null) {
			logger.info("Recovery repository is not present. Skipping operations");
			return;
		}

		try {
			recoveryRepository.deleteAllInBatch();
			switchEntityManager.flush();
			switchEntityManager.clear();
			recoveryRepository.saveAll(recoveries);
			logger.info("Processing {} Recovery entries into database.", recoveries.size());
		} catch (Exception e) {
			logger.error("Failed to sync recoveries to DB. Rolling back", e);
			throw e;
		}
	}

	/**
	 * Repopulates FeatureIMS from the stored registrations. Errors are logged and swallowed, so
	 * loadDataFromDatabase still goes on to loadSystemConfig.
	 */
	public void getRegistrationData() {
		try {
			if (sipRegistrationRepository == null) {
				logger.info("SipRegistration repository is not present. Skipping operations");
				return;
			}

			List<SipRegistrations> registrations = sipRegistrationRepository.findAll();
			processRegistrationEntities(registrations);
		} catch (Exception e) {
			logger.error("Failed to load SIP registrations from database", e);
		}
	}

	/**
	 * Inserts or updates entries without clearing the map first, so a caller that wants an exact
	 * copy must clear userRegisterMap beforehand, as the master sync does.
	 */
	public void processRegistrationEntities(List<SipRegistrations> registrations) {
		int loaded = 0;
		// In epoch seconds, the same unit that the expiry comparison and setExpireAtInSecondsEpoch
		// use.
		long now = System.currentTimeMillis() / 1000;

		for (SipRegistrations entity : registrations) {
			// Drops rows with no expiry or with an expiry at or before now; a row expiring at
			// now+1 is kept.
			if (entity.getExpires() == null || entity.getExpires() <= now) {
				continue;
			}

			String status = entity.getStatus() != null ? entity.getStatus().toUpperCase() : "";
			String transport = "UDP";

			// The transport comes from the status text, so "Registered tcp" gives TCP. TCP is
			// tested before TLS, and anything else, including a null status, gives UDP.
			if (status.contains("TCP")) {
				transport = "TCP";
			} else if (status.contains("TLS")) {
				transport = "TLS";
			} else {
				transport = "UDP"; // default
			}

			FeatureIMSService.RegisterObject registerObject = new FeatureIMSService.RegisterObject();
			registerObject.setCallId(entity.getCallId());
			registerObject.setSipUser(entity.getSipUser());
			registerObject.setContact(entity.getContact());
			// The raw contact is kept here, while the contact field itself may be replaced by the
			// parsed SIP URI below.
			registerObject.setContactWithPath(entity.getContact());
			// Network IP and Port
			registerObject.setNetworkIp(entity.getNetworkIp());
			registerObject.setNetworkPort(entity.getNetworkPort());
			registerObject.setNetworkTransport(transport);

			registerObject.setExpireAtInSecondsEpoch(entity.getExpires());
			// The ping-expiry column is used as the registration time.
			registerObject.setRegisterTimeInSecondsEpoch((long) entity.getPingExpires().intValue());
			// expire seconds
			registerObject.setExpireHeaderInSeconds(
					registerObject.getExpireAtInSecondsEpoch() - registerObject.getRegisterTimeInSecondsEpoch());

			registerObject.setExpireAtDateTime(
					Instant.ofEpochSecond(registerObject.getExpireAtInSecondsEpoch()).atZone(systemZone)
							.toLocalDateTime().format(dateTimeFormatter));
			registerObject.setRegisterDateTime(
					Instant.ofEpochSecond(registerObject.getRegisterTimeInSecondsEpoch()).atZone(systemZone)
							.toLocalDateTime().format(dateTimeFormatter));
			registerObject.setUserAgent(entity.getUserAgent());
			// Will add the realm also
			registerObject.setDomainName(entity.getSipRealm());
			registerObject.setSipServerProfileName(entity.getProfileName());
			registerObject.setSipServerDomainName(entity.getSipHost());

			// When parsing yields null, the raw contact is left in place.
			String parsedContact = helperIMS.extractSipURIfromContact(entity.getContact());
			if (parsedContact != null) {
				registerObject.setContact(parsedContact);
			}

			featureIMS.get().insertOrUpdateinUserRegisterMap(entity.getSipUser(), entity.getCallId(), registerObject);
			loaded++;
		}

		logger.info("Successfully loaded {} SIP registrations into memory.", loaded);
	}

	private void getInboundGatewayIp() {
		List<InboundGateway> inboundGatewayIpList = inboundGatewayRepository.findAll();
		try {
			if (inboundGatewayIpList != null) {
				for (InboundGateway data : inboundGatewayIpList) {
					// Keeps only gateways with a parameter and an enable flag of exactly true; a
					// null flag counts as disabled.
					if (data != null && data.getGwparam() != null && Boolean.TRUE.equals(data.getIsenable())) {
						inboundGatewayEnableIpList.add(convertToCIDR(data.getGwparam()));
					}
				}
			}

		} catch (Exception e) {
			logger.error("Error while loading getInboundGatewayIp {}", e.getMessage(), e);
		}
	}

	/**
	 * Decrypts a Base64 AES value. The key string's UTF-8 bytes are hashed with SHA-1, and the
	 * 20-byte digest is cut to 16 bytes for an AES-128 key used in ECB mode with PKCS5 padding.
	 * Returns null for null input and an empty string when any step fails; the extension name is
	 * used only in the error log.
	 */
	private static String decryptContains(String encryptValue, String extensionName) {
		final String algorithm = "AES";
		MessageDigest sha = null;
		String rtrVal = "";
		String privatekey = "<PRIVATE_KEY_PLACEHOLDER>";
		final String passwordkey = privatekey;
		try {
			if (encryptValue == null) {
				return null;
			}
			// Trimmed because the basic Base64 decoder rejects surrounding whitespace.
			encryptValue = encryptValue.trim();
			byte[] key = passwordkey.getBytes("UTF-8");
			sha = MessageDigest.getInstance("SHA-1");
			key = sha.digest(key);
			key = Arrays.copyOf(key, 16);
			SecretKeySpec secretKey = new SecretKeySpec(key, algorithm);
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5PADDING");
			cipher.init(Cipher.DECRYPT_MODE, secretKey);
			// using base64 decoder
			rtrVal = new String(cipher.doFinal(Base64.getDecoder().decode(encryptValue)));

		} catch (NoSuchAlgorithmException e) {
			logger.error("NoSuchAlgorithmexception in decryptcontains() :" + e.getMessage());
		} catch (UnsupportedEncodingException e) {
			logger.error("unsupportedexception at decryptcontains() :" + e.getMessage());
		} catch (Exception e) {
			logger.error("exception at decryptcontains () :" + e.getMessage() + "   ----- " + extensionName);
		}

		return rtrVal;
	}

	public String convertToCIDR(String ipAddress) {
		if (ipAddress.endsWith(".0.0.0")) {
			return ipAddress + "/8";
		} else if (ipAddress.endsWith(".0.0")) {
			return ipAddress + "/16";
		} else if (ipAddress.endsWith(".0")) {
			return ipAddress + "/24";
		} else {
			return ipAddress + "/32";
		}
	}

	/**
	 * Clears the SGW flag on the stored extension only, so the cached value at index 5 of
	 * extensionMap is unchanged until the next reload. Errors are logged, not thrown.
	 */
	public void setSgwUserOff(String extension) {
		try {
			if (!isDatabaseConnected()) {
				logger.info(
						"Database connection is down. Skipping setsgwUser OFF operation in setSgwUserOff Method.");
				return;
			}
			Optional<Extension> optionalExtension = extensionsRepository.findByExtension(extension);

			if (optionalExtension.isPresent()) {
				Extension extensionEntity = optionalExtension.get();
				extensionEntity.setSgwUser(false);
				extensionsRepository.save(extensionEntity);
				logger.info("Set sgwUser to 'off' for extension {} in database.", extension);
			} else {
				logger.warn("Extension {} not found in database. Skipping update.", extension);
			}
		} catch (Exception e) {
			logger.error("Error while setting sgwuser off in database of extension {} -{} {}", extension,
					e.getMessage(), e);
		}
	}

	/**
	 * Any exception from the count query, not only a lost connection, is treated as the database
	 * being down.
	 */
	private boolean isDatabaseConnected() {
		try {
			// Perform a simple query to check the connection status
			extensionsRepository.count();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * When several rows exist, the last non-null one wins, and with no rows HelperIMS gets the
	 * default of 1. An exception skips the HelperIMS update entirely.
	 */
	public void loadSystemConfig() {
		try {
			int noOfOldDaysCallBack = 1;
			if (systemConfigRepository == null) {
				logger.info("systemConfig repository is not present. Skipping operations");
				return;
			}

			List<SystemConfig> data = systemConfigRepository.findAll();
			for (SystemConfig entity : data) {
				if (entity != null) {
					noOfOldDaysCallBack = entity.getNoofoldday_callback();
				}
			}
			helperIMS.setNoOfOldDaysCallBack(noOfOldDaysCallBack);
		} catch (Exception e) {
			logger.error("Error in loadSystemConfig method while fetching noOfOldDaysCallback value {}",
					e.getMessage());
		}
	}
}
