/*
 * Coordinates SIP registration, subscription, callback and call-recovery state between this node
 * and its peers through Redis and, for bulk data, over HTTP. The publish methods check Redis
 * first, then hand a payload to publishWrapped, which sends it with the local hostname on a
 * channel named in configuration. The process methods apply incoming callback updates to the maps
 * held by FeatureIMSStateMachine. While HelperIMS.controlIsHere is set, a single-thread scheduler
 * copies those callback maps into Redis keys on a fixed period, and loadCallbackFromRedis merges
 * them back into memory. The rest builds register and subscribe records, reports phone
 * registration status, picks the SIP profile name, and pulls database rows from the node at the
 * management IP.
 */
package com.welrozo.service;

import com.welrozo.condition.EnableFEATUREIMS_SERVER;
import com.welrozo.db.telephony.main.entity.Recovery;
import com.welrozo.db.telephony.main.entity.SipRegistrations;
import com.welrozo.db.telephony.main.entity.SipSubscription;
import com.welrozo.db.telephony.main.repository.RecoveryRepository;
import com.welrozo.db.telephony.pbx.entity.Extension;
import com.welrozo.db.telephony.pbx.repository.ExtensionsRepository;
import com.welrozo.helper.Constants;
import com.welrozo.ims.FeatureIMS;
import com.welrozo.ims.FeatureIMSStateMachine;
import com.welrozo.ims.HelperIMS;
import com.welrozo.interfaces.sip.address.SipURI;
import com.welrozo.model.CallbackObject;
import com.welrozo.model.RedisMessageWrapper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.PreDestroy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Conditional;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

/**
 * The bean is created only when the EnableFEATUREIMS_SERVER condition matches.
 */
@Service
@Conditional(EnableFEATUREIMS_SERVER.class)
public class FeatureIMSService {
	
	/**
	 * Passed as the class label to every helperIMS.printCustomLogs call in this class.
	 */
	String className="FeatureIMSService";
	
	private static final Logger logger = LogManager.getLogger(FeatureIMSService.class);
	
	 /**
	  * This executor only runs the periodic saveCallbackOnRedis task. stopSchedulerSave shuts it
	  * down for good, and after that startRedisScheduler can no longer schedule on it.
	  */
	 private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

	 /**
	  * True while a periodic save task is scheduled. startRedisScheduler and
	  * stopSchedulerSaveAfterControlShift flip it with compareAndSet, so at most one task is
	  * scheduled at a time.
	  */
	 private final AtomicBoolean schedulerRunning = new AtomicBoolean(false);

	 /**
	  * Volatile so that a stop call on another thread sees the future stored by
	  * startRedisScheduler. It is null whenever no task is scheduled.
	  */
	 private volatile ScheduledFuture<?> redisSchedulerFuture;

	 // Added to and removed from on the scheduler's threads, so a concurrent set.
	 public Set<String> recoveryUuidList = ConcurrentHashMap.newKeySet();

	/**
	 * Holds the delayed recovery-sync tasks created by syncRecovery. It has
	 * Constants.MAX_POOL_SIZE core threads and is separate from the Redis save scheduler.
	 */
	ScheduledThreadPoolExecutor featureIMSServiceScheduler = new ScheduledThreadPoolExecutor(Constants.MAX_POOL_SIZE);

	// The pool stops with the bean: the recovery syncs already scheduled still run, and then its
	// threads end.
	@PreDestroy
	public void shutdownRecoveryScheduler() {
		featureIMSServiceScheduler.shutdown();
	}


	/**
	 * A static, mutable value shared by every caller. setSipServerProfileName rewrites it, and
	 * both make*Object methods copy the value current at call time into each new record.
	 */
	public static String SIPSERVER_PROFILENAME = "internal";
	/**
	 * Set to the rluMap key whose flag is true, or reset to null by setSipServerProfileName when
	 * the map has one entry or none.
	 */
	public static String CURRENT_RLUCODENAME = null;

	@Autowired
	private FeatureIMS featureIMS;

	@Autowired
	private LoadDatabaseService loadDatabaseService;

	/**
	 * Optional because the state-machine bean may be absent. The save and load paths check
	 * isPresent and return early if it is missing.
	 */
	@Autowired
	private Optional<FeatureIMSStateMachine> featureIMSStateMachine;

	@Autowired
	private HelperIMS helperIMS;

	/**
	 * Optional; when it is empty, isDatabaseConnected reports false and the recovery fetch is
	 * skipped.
	 */
	@Autowired
	private Optional<RecoveryRepository> recoveryRepository;


	@Autowired
	private ExtensionsRepository extensionsRepository;

	/**
	 * The one Redis template used both for pub/sub messages and for the callback snapshot keys.
	 */
	@Autowired
	@Qualifier("redisTemplate")
	private Optional<RedisTemplate<String, Object>> publishRedisTemplate;


	/**
	 * Redis key holding the merged callback-deque map written by saveCallbackOnRedis and read by
	 * loadCallbackFromRedis.
	 */
	private static final String CALLBACKMAPKEY = "callbackMap";
	/**
	 * Redis key holding the time-ordered callback sets, keyed by callee.
	 */
	private static final String CALLBACKWITHTIMEKEY = "callbackWithTimeMap";

	/**
	 * Each channel below is read from a redis.* property. Each one is used by exactly one publish
	 * path in this class.
	 */
	@Value("${redis.recoveryAddHASyncChannel}")
	private String recoveryAddHASyncChannel;
	
	@Value("${redis.recoveryRemoveHASyncChannel}")
	private String recoveryRemoveHASyncChannel;

	@Value("${redis.registrationHASyncChannel}")
	private String registrationHASyncChannel;

	@Value("${redis.callbackHASyncChannel}")
	private String callbackHASyncChannel;

	@Value("${redis.callbackWithTimeAddHASyncChannel}")
	private String callbackWithTimeAddHASyncChannel;

	@Value("${redis.callbackWithTimeRemoveHASyncChannel}")
	private String callbackWithTimeRemoveHASyncChannel;

	@Value("${redis.subscriptionHASyncChannel}")
	private String subscriptionHASyncChannel;

	@Value("${redis.controlHASyncChannel}")
	private String controlHASyncChannel;


	 /**
	  * The local HTTP port; fetchAndSaveDataFromMaster calls the peer on this same port number.
	  */
	 @Value("${server.port}")
	 private String serverPort;

	/**
	 * One SIP registration binding. addUser_in_UserRegisterMap files it in featureIMS under its
	 * sipUser and then its callId, so one user can hold several bindings.
	 * publishRegistrationOnRedis sends it as a whole.
	 */
	public static class RegisterObject {		

		private String callId;
		private String sipUser;
		private String userAgent;
		private String domainName;
		private String networkIp;
		private String networkPort;
		private String networkTransport;
		private String contact;
		private String contactWithPath;
		private String sipServerProfileName;
		private String sipServerDomainName;
		/**
		 * The Expires value in seconds; 0 marks a binding being removed, which the status checks
		 * treat as unregistered.
		 */
		private Long expireHeaderInSeconds;
		/**
		 * The three epoch fields are in seconds, not milliseconds. The status checks multiply
		 * expireAt by 1000 before comparing it with System.currentTimeMillis.
		 */
		private Long registerTimeInSecondsEpoch;
		private Long expireAtInSecondsEpoch;
		private String registerDateTime;
		private String expireAtDateTime;


		public String getCallId()
		{
			return this.callId;
		}

		public String getSipUser()
		{
			return this.sipUser;
		}

		public String getUserAgent()
		{
			return this.userAgent;
		}

		public String getDomainName()
		{
			return this.domainName;
		}

		public String getNetworkIp()
		{
			return this.networkIp;
		}

		public String getNetworkPort()
		{
			return this.networkPort;
		}

		public String getNetworkTransport()
		{
			return this.networkTransport;
		}

		public String getContact()
		{
			return this.contact;
		}

		public String getContactWithPath()
		{
			return this.contactWithPath;
		}

		public String getSipServerProfileName()
		{
			return this.sipServerProfileName;
		}

		public String getSipServerDomainName()
		{
			return this.sipServerDomainName;
		}

		public Long getExpireHeaderInSeconds()
		{
			return this.expireHeaderInSeconds;
		}

		public Long getRegisterTimeInSecondsEpoch()
		{
			return this.registerTimeInSecondsEpoch;
		}

		public Long getExpireAtInSecondsEpoch()
		{
			return this.expireAtInSecondsEpoch;
		}

		public String getRegisterDateTime()
		{
			return this.registerDateTime;
		}

		public String getExpireAtDateTime()
		{
			return this.expireAtDateTime;
		}
		
		public void setCallId(final String callId)
		{
			this.callId = callId;
		}

		public void setSipUser(final String sipUser)
		{
			this.sipUser = sipUser;
		}

		public void setUserAgent(final String userAgent)
		{
			this.userAgent = userAgent;
		}

		public void setDomainName(final String domainName)
		{
			this.domainName = domainName;
		}

		public void setNetworkIp(final String networkIp)
		{
			this.networkIp = networkIp;
		}

		public void setNetworkPort(final String networkPort)
		{
			this.networkPort = networkPort;
		}

		public void setNetworkTransport(final String networkTransport)
		{
			this.networkTransport = networkTransport;
		}

		public void setContact(final String contact)
		{
			this.contact = contact;
		}

		public void setContactWithPath(final String contactWithPath)
		{
			this.contactWithPath = contactWithPath;
		}

		public void setSipServerProfileName(final String sipServerProfileName)
		{
			this.sipServerProfileName = sipServerProfileName;
		}

		public void setSipServerDomainName(final String sipServerDomainName)
		{
			this.sipServerDomainName = sipServerDomainName;
		}
		
		public void setExpireHeaderInSeconds(final Long expireHeaderInSeconds)
		{
			this.expireHeaderInSeconds = expireHeaderInSeconds;
		}
		
		public void setRegisterTimeInSecondsEpoch(final Long registerTimeInSecondsEpoch)
		{
			this.registerTimeInSecondsEpoch = registerTimeInSecondsEpoch;
		}
		
		public void setExpireAtInSecondsEpoch(final Long expireAtInSecondsEpoch)
		{
			this.expireAtInSecondsEpoch = expireAtInSecondsEpoch;
		}
		
		public void setRegisterDateTime(final String registerDateTime)
		{
			this.registerDateTime = registerDateTime;
		}
		
		public void setExpireAtDateTime(final String expireAtDateTime)
		{
			this.expireAtDateTime = expireAtDateTime;
		}
		
		public String toString()
		{
			return "FeatureIMSService.RegisterObject(callId=" + this.getCallId() + ", sipUser=" + this.getSipUser() + ", userAgent=" + this.getUserAgent() + ", domainName=" + this.getDomainName() + ", networkIp=" + this.getNetworkIp() + ", networkPort=" + this.getNetworkPort() + ", networkTransport=" + this.getNetworkTransport() + ", contact=" + this.getContact() + ", contactWithPath=" + this.getContactWithPath() + ", sipServerProfileName=" + this.getSipServerProfileName() + ", sipServerDomainName=" + this.getSipServerDomainName() + ", expireHeaderInSeconds=" + this.getExpireHeaderInSeconds() + ", registerTimeInSecondsEpoch=" + this.getRegisterTimeInSecondsEpoch() + ", expireAtInSecondsEpoch=" + this.getExpireAtInSecondsEpoch() + ", registerDateTime=" + this.getRegisterDateTime() + ", expireAtDateTime=" + this.getExpireAtDateTime() + ")";
		}
		
		/**
		 * Positional constructor with sixteen arguments, many of them of the same type, so swapped
		 * arguments compile silently; makeRegisterObject uses the no-arg constructor and setters
		 * instead.
		 */
		public RegisterObject(final String callId, final String sipUser, final String userAgent, final String domainName, final String networkIp, final String networkPort, final String networkTransport, final String contact, final String contactWithPath, final String sipServerProfileName, final String sipServerDomainName, final Long expireHeaderInSeconds, final Long registerTimeInSecondsEpoch, final Long expireAtInSecondsEpoch, final String registerDateTime, final String expireAtDateTime)
		{
			this.callId = callId;
			this.sipUser = sipUser;
			this.userAgent = userAgent;
			this.domainName = domainName;
			this.networkIp = networkIp;
			this.networkPort = networkPort;
			this.networkTransport = networkTransport;
			this.contact = contact;
			this.contactWithPath = contactWithPath;
			this.sipServerProfileName = sipServerProfileName;
			this.sipServerDomainName = sipServerDomainName;
			this.expireHeaderInSeconds = expireHeaderInSeconds;
			this.registerTimeInSecondsEpoch = registerTimeInSecondsEpoch;
			this.expireAtInSecondsEpoch = expireAtInSecondsEpoch;
			this.registerDateTime = registerDateTime;
			this.expireAtDateTime = expireAtDateTime;
		}

		public RegisterObject()
		{
		}

	}

	/**
	 * A non-static inner class, so each instance holds a reference to the enclosing service and
	 * can only be created through an instance of it. Both reporting methods do exactly that.
	 */
	public class PhoneExtensionDTO {

		private String extension = "";
		private String remoteIpAddress = "";
		private String lastRegisterTime = "";
		private Long expireToken = 0L;
		private String expiresAt = "";
		private String registerIp = "";
		private String registerTransport = "";
		/**
		 * This mixed-case default survives only when no setter runs; both reporting methods always
		 * overwrite it with lowercase "registered" or "unregistered".
		 */
		private String status = "UnRegistered";

		public String getExtension() {
			return extension;
		}

		public String getRemoteIpAddress() {
			return remoteIpAddress;
		}

		public String getLastRegisterTime() {
			return lastRegisterTime;
		}

		public Long getExpireToken() {
			return expireToken;
		}

		public String getExpiresAt() {
			return expiresAt;
		}

		public String getRegisterIp() {
			return registerIp;
		}

		public String getRegisterTransport() {
			return registerTransport;
		}

		public String getStatus() {
			return status;
		}

		public void setExtension(final String extension) {
			this.extension = extension;
		}

		public void setRemoteIpAddress(final String remoteIpAddress) {
			this.remoteIpAddress = remoteIpAddress;
		}

		public void setLastRegisterTime(final String lastRegisterTime) {
			this.lastRegisterTime = lastRegisterTime;
		}

		public void setExpireToken(final Long expireToken) {
			this.expireToken = expireToken;
		}

		public void setExpiresAt(final String expiresAt) {
			this.expiresAt = expiresAt;
		}

		public void setRegisterIp(final String registerIp) {
			this.registerIp = registerIp;
		}

		public void setRegisterTransport(final String registerTransport) {
			this.registerTransport = registerTransport;
		}

		public void setStatus(final String status) {
			this.status = status;
		}

		/**
		 * Compares all eight fields, treating two nulls as equal. The canEqual call lets a
		 * subclass refuse equality with this class.
		 */
		@Override
		public boolean equals(final Object o) {
			if (o == this) return true;
			if (!(o instanceof PhoneExtensionDTO)) return false;
			final PhoneExtensionDTO other = (PhoneExtensionDTO) o;
			if (!other.canEqual(this)) return false;
			final Object this$expireToken = this.getExpireToken();
			final Object other$expireToken = other.getExpireToken();
			if (this$expireToken == null ? other$expireToken != null : !this$expireToken.equals(other$expireToken))
				return false;
			final Object this$extension = this.getExtension();
			final Object other$extension = other.getExtension();
			if (this$extension == null ? other$extension != null : !this$extension.equals(other$extension))
				return false;
			final Object this$remoteIpAddress = this.getRemoteIpAddress();
			final Object other$remoteIpAddress = other.getRemoteIpAddress();
			if (this$remoteIpAddress == null ? other$remoteIpAddress != null : !this$remoteIpAddress.equals(other$remoteIpAddress))
				return false;
			final Object this$lastRegisterTime = this.getLastRegisterTime();
			final Object other$lastRegisterTime = other.getLastRegisterTime();
			if (this$lastRegisterTime == null ? other$lastRegisterTime != null : !this$lastRegisterTime.equals(other$lastRegisterTime))
				return false;
			final Object this$expiresAt = this.getExpiresAt();
			final Object other$expiresAt = other.getExpiresAt();
			if (this$expiresAt == null ? other$expiresAt != null : !this$expiresAt.equals(other$expiresAt))
				return false;
			final Object this$registerIp = this.getRegisterIp();
			final Object other$registerIp = other.getRegisterIp();
			if (this$registerIp == null ? other$registerIp != null : !this$registerIp.equals(other$registerIp))
				return false;
			final Object this$registerTransport = this.getRegisterTransport();
			final Object other$registerTransport = other.getRegisterTransport();
			if (this$registerTransport == null ? other$registerTransport != null : !this$registerTransport.equals(other$registerTransport))
				return false;
			final Object this$status = this.getStatus();
			final Object other$status = other.getStatus();
			if (this$status == null ? other$status != null : !this$status.equals(other$status))
				return false;
			return true;
		}

		protected boolean canEqual(final Object other) {
			return other instanceof PhoneExtensionDTO;
		}

		/**
		 * Combines the same eight fields as equals, using 59 as the multiplier and 43 for a null
		 * field, so objects that are equal also hash equally.
		 */
		@Override
		public int hashCode() {
			final int PRIME = 59;
			int result = 1;
			final Object $expireToken = this.getExpireToken();
			result = result * PRIME + ($expireToken == null ? 43 : $expireToken.hashCode());
			final Object $extension = this.getExtension();
			result = result * PRIME + ($extension == null ? 43 : $extension.hashCode());
			final Object $remoteIpAddress = this.getRemoteIpAddress();
			result = result * PRIME + ($remoteIpAddress == null ? 43 : $remoteIpAddress.hashCode());
			final Object $lastRegisterTime = this.getLastRegisterTime();
			result = result * PRIME + ($lastRegisterTime == null ? 43 : $lastRegisterTime.hashCode());
			final Object $expiresAt = this.getExpiresAt();
			result = result * PRIME + ($expiresAt == null ? 43 : $expiresAt.hashCode());
			final Object $registerIp = this.getRegisterIp();
			result = result * PRIME + ($registerIp == null ? 43 : $registerIp.hashCode());
			final Object $registerTransport = this.getRegisterTransport();
			result = result * PRIME + ($registerTransport == null ? 43 : $registerTransport.hashCode());
			final Object $status = this.getStatus();
			result = result * PRIME + ($status == null ? 43 : $status.hashCode());
			return result;
		}

		@Override
		public String toString() {
			return "FeatureIMSService.PhoneExtensionDTO(extension=" + this.getExtension() + ", remoteIpAddress=" + this.getRemoteIpAddress() + ", lastRegisterTime=" + this.getLastRegisterTime() + ", expireToken=" + this.getExpireToken() + ", expiresAt=" + this.getExpiresAt() + ", registerIp=" + this.getRegisterIp() + ", registerTransport=" + this.getRegisterTransport() + ", status=" + this.getStatus() + ")";
		}
	}

	/**
	 * One SIP subscription: the subscriber, the user subscribed to, the event, and the copied
	 * From, Via, To and Accept headers. It carries the same network and expiry fields as
	 * RegisterObject and is published whole by publishSubscriptionOnRedis.
	 */
	public static class SubscribeObject {		
		private String sipUser;		
		private String subToUser;		
		private String event;		
		private String callId;		
		private String fullFrom;		
		private String fullVia;		
		private String accept;		
		private String fullTo;	
		private String userAgent;
		private String domainName;
		private String networkIp;
		private String networkPort;
		private String networkTransport;
		private String contact;
		private String contactWithPath;
		private String sipServerProfileName;
		private String sipServerDomainName;
		private Long expireHeaderInSeconds;
		private Long registerTimeInSecondsEpoch;
		private Long expireAtInSecondsEpoch;
		private String registerDateTime;
		private String expireAtDateTime;


		public String getSipUser()
		{
			return this.sipUser;
		}

		public String getSubToUser()
		{
			return this.subToUser;
		}

		public String getEvent()
		{
			return this.event;
		}

		public String getCallId()
		{
			return this.callId;
		}

		public String getFullFrom()
		{
			return this.fullFrom;
		}

		public String getFullVia()
		{
			return this.fullVia;
		}

		public String getAccept()
		{
			return this.accept;
		}

		public String getFullTo()
		{
			return this.fullTo;
		}

		public String getUserAgent()
		{
			return this.userAgent;
		}

		public String getDomainName()
		{
			return this.domainName;
		}

		public String getNetworkIp()
		{
			return this.networkIp;
		}

		public String getNetworkPort()
		{
			return this.networkPort;
		}

		public String getNetworkTransport()
		{
			return this.networkTransport;
		}

		public String getContact()
		{
			return this.contact;
		}

		public String getContactWithPath()
		{
			return this.contactWithPath;
		}

		public String getSipServerProfileName()
		{
			return this.sipServerProfileName;
		}

		public String getSipServerDomainName()
		{
			return this.sipServerDomainName;
		}

		public Long getExpireHeaderInSeconds()
		{
			return this.expireHeaderInSeconds;
		}

		public Long getRegisterTimeInSecondsEpoch()
		{
			return this.registerTimeInSecondsEpoch;
		}

		public Long getExpireAtInSecondsEpoch()
		{
			return this.expireAtInSecondsEpoch;
		}

		public String getRegisterDateTime()
		{
			return this.registerDateTime;
		}

		public String getExpireAtDateTime()
		{
			return this.expireAtDateTime;
		}
		
		public void setSipUser(final String sipUser)
		{
			this.sipUser = sipUser;
		}

		public void setSubToUser(final String subToUser)
		{
			this.subToUser = subToUser;
		}

		public void setEvent(final String event)
		{
			this.event = event;
		}

		public void setCallId(final String callId)
		{
			this.callId = callId;
		}

		public void setFullFrom(final String fullFrom)
		{
			this.fullFrom = fullFrom;
		}

		public void setFullVia(final String fullVia)
		{
			this.fullVia = fullVia;
		}

		public void setAccept(final String accept)
		{
			this.accept = accept;
		}

		public void setFullTo(final String fullTo)
		{
			this.fullTo = fullTo;
		}

		public void setUserAgent(final String userAgent)
		{
			this.userAgent = userAgent;
		}

		public void setDomainName(final String domainName)
		{
			this.domainName = domainName;
		}

		public void setNetworkIp(final String networkIp) {
			this.networkIp = networkIp;
		}

		public void setNetworkPort(final String networkPort) {
			this.networkPort = networkPort;
		}

		public void setNetworkTransport(final String networkTransport) {
			this.networkTransport = networkTransport;
		}

		public void setContact(final String contact) {
			this.contact = contact;
		}

		public void setContactWithPath(final String contactWithPath) {
			this.contactWithPath = contactWithPath;
		}

		public void setSipServerProfileName(final String sipServerProfileName) {
			this.sipServerProfileName = sipServerProfileName;
		}

		public void setSipServerDomainName(final String sipServerDomainName) {
			this.sipServerDomainName = sipServerDomainName;
		}

		public void setExpireHeaderInSeconds(final Long expireHeaderInSeconds) {
			this.expireHeaderInSeconds = expireHeaderInSeconds;
		}

		public void setRegisterTimeInSecondsEpoch(final Long registerTimeInSecondsEpoch) {
			this.registerTimeInSecondsEpoch = registerTimeInSecondsEpoch;
		}

		public void setExpireAtInSecondsEpoch(final Long expireAtInSecondsEpoch) {
			this.expireAtInSecondsEpoch = expireAtInSecondsEpoch;
		}

		public void setRegisterDateTime(final String registerDateTime) {
			this.registerDateTime = registerDateTime;
		}

		public void setExpireAtDateTime(final String expireAtDateTime) {
			this.expireAtDateTime = expireAtDateTime;
		}

		public String toString()
		{
			return "FeatureIMSService.SubscribeObject(sipUser=" + this.getSipUser() + ", subToUser=" + this.getSubToUser() + ", event=" + this.getEvent() + ", callId=" + this.getCallId() + ", fullFrom=" + this.getFullFrom() + ", fullVia=" + this.getFullVia() + ", accept=" + this.getAccept() + ", fullTo=" + this.getFullTo() + ", userAgent=" + this.getUserAgent() + ", domainName=" + this.getDomainName() + ", networkIp=" + this.getNetworkIp() + ", networkPort=" + this.getNetworkPort() + ", networkTransport=" + this.getNetworkTransport() + ", contact=" + this.getContact() + ", contactWithPath=" + this.getContactWithPath() + ", sipServerProfileName=" + this.getSipServerProfileName() + ", sipServerDomainName=" + this.getSipServerDomainName() + ", expireHeaderInSeconds=" + this.getExpireHeaderInSeconds() + ", registerTimeInSecondsEpoch=" + this.getRegisterTimeInSecondsEpoch() + ", expireAtInSecondsEpoch=" + this.getExpireAtInSecondsEpoch() + ", registerDateTime=" + this.getRegisterDateTime() + ", expireAtDateTime=" + this.getExpireAtDateTime() + ")";
		}

		/**
		 * Positional constructor with twenty-two arguments; makeSubscribeObject builds through
		 * setters instead, and those setters replace most nulls with empty strings.
		 */
		public SubscribeObject(final String sipUser, final String subToUser, final String event, final String callId, final String fullFrom, final String fullVia, final String accept, final String fullTo, final String userAgent, final String domainName, final String networkIp, final String networkPort, final String networkTransport, final String contact, final String contactWithPath, final String sipServerProfileName, final String sipServerDomainName, final Long expireHeaderInSeconds, final Long registerTimeInSecondsEpoch, final Long expireAtInSecondsEpoch, final String registerDateTime, final String expireAtDateTime)
		{
			this.sipUser = sipUser;
			this.subToUser = subToUser;
			this.event = event;
			this.callId = callId;
			this.fullFrom = fullFrom;
			this.fullVia = fullVia;
			this.accept = accept;
			this.fullTo = fullTo;
			this.userAgent = userAgent;
			this.domainName = domainName;
			this.networkIp = networkIp;
			this.networkPort = networkPort;
			this.networkTransport = networkTransport;
			this.contact = contact;
			this.contactWithPath = contactWithPath;
			this.sipServerProfileName = sipServerProfileName;
			this.sipServerDomainName = sipServerDomainName;
			this.expireHeaderInSeconds = expireHeaderInSeconds;
			this.registerTimeInSecondsEpoch = registerTimeInSecondsEpoch;
			this.expireAtInSecondsEpoch = expireAtInSecondsEpoch;
			this.registerDateTime = registerDateTime;
			this.expireAtDateTime = expireAtDateTime;
		}

		public SubscribeObject()
		{
		}

	}

	/**
	 * A message describing one change to a callback deque. processCallbackOperation reads mapType
	 * to choose the backward or forward map and operation to add or remove fromUser under toUser.
	 */
	public static class CallbackUpdate {
		private String fromUser;
		private String toUser;
		private String mapType; // "backward" || "forward"
		private String operation; // "add" || "remove"
		private String mediaType; // Media type of the call
		public String getFromUser()
		{
			return this.fromUser;
		}

		public String getToUser()
		{
			return this.toUser;
		}

		public String getMapType()
		{
			return this.mapType;
		}

		public String getOperation()
		{
			return this.operation;
		}

		public String getMediaType() { return this.mediaType;}

		public void setFromUser(final String fromUser)
		{
			this.fromUser = fromUser;
		}

		public void setToUser(final String toUser)
		{
			this.toUser = toUser;
		}

		public void setMapType(final String mapType)
		{
			this.mapType = mapType;
		}

		public void setOperation(final String operation)
		{
			this.operation = operation;
		}

		public void setMediaType(final String mediaType)
		{
			this.mediaType = mediaType;
		}

		public String toString()
		{
			return "FeatureIMSService.CallbackUpdate(fromUser=" + this.getFromUser() + ", toUser=" + this.getToUser() + ", mapType=" + this.getMapType() + ", operation=" + this.getOperation() + ", mediaType=" + this.getMediaType() +  ")";
		}

		public CallbackUpdate(final String fromUser, final String toUser, final String mapType, final String operation, final String mediaType)
		{
			this.fromUser = fromUser;
			this.toUser = toUser;
			this.mapType = mapType;
			this.operation = operation;
			this.mediaType = mediaType;
		}

		public CallbackUpdate()
		{
		}

	}


	/**
	 * Schedules saveCallbackOnRedis on the single-thread scheduler every
	 * REGISTRATION_SAVE_TIMER_IN_MINUTES minutes. A second call while a task is already scheduled
	 * does nothing.
	 */
	public void startRedisScheduler() {

		// compareAndSet claims the running flag atomically, so two concurrent calls cannot both
		// schedule a task.
		if (!schedulerRunning.compareAndSet(false, true)) {
			logger.info("Redis scheduler already running. Skipping restart.");
			return;
		}
		try {
			// A period of zero or less disables saving. The flag is released so that a later call
			// can try again.
			if (Constants.REGISTRATION_SAVE_TIMER_IN_MINUTES <= 0) {
				logger
						.info("Scheduler not started because REGISTRATION_SAVE_TIMER_IN_MINUTES = 0");
				schedulerRunning.set(false);
				return;
			}

			// The first run comes one full period after scheduling; with a period of 5, runs
			// happen at 5, 10, 15 minutes and so on. The try/catch inside the task matters: an
			// exception escaping a fixed-rate task would stop all its later runs.
			redisSchedulerFuture = scheduler.scheduleAtFixedRate(() -> {
				try {
					saveCallbackOnRedis();

				} catch (Exception e) {
					logger.error("Error during saveCallbackOnRedis execution {}", e);
				}
			}, Constants.REGISTRATION_SAVE_TIMER_IN_MINUTES,
					Constants.REGISTRATION_SAVE_TIMER_IN_MINUTES, TimeUnit.MINUTES);
			logger.info(
					"In startRedisScheduler method .Started redis scheduler for persistence.");
		} catch (Exception e) {
			// Reached if scheduling throws, for example after stopSchedulerSave has shut the
			// executor down. Clearing the flag and future lets a later start attempt run again.
			schedulerRunning.set(false);
			redisSchedulerFuture = null;
			logger.error("Error starting Redis scheduler {}", e);
		}
	}

	/**
	 * Clears HelperIMS.controlIsHere before cancelling. Any save that starts after this point
	 * returns at its control check, even if cancel has not taken effect yet. The flag is cleared
	 * even when no task is running.
	 */
	public void stopSchedulerSaveAfterControlShift() {
		HelperIMS.controlIsHere.set(false);

		// If no task is scheduled, the method returns here, but controlIsHere has already been
		// cleared above.
		if (!schedulerRunning.compareAndSet(true, false)) {

			logger.info("Redis scheduler already stopped. Skipping restop.");
			return;
		}
		try {

			ScheduledFuture<?> future = redisSchedulerFuture;
			if (future != null) {
				// cancel(false) lets a save already in progress finish its Redis writes instead of
				// interrupting it partway.
				future.cancel(false);
			}
		} catch (Exception e) {
			logger.error("Error while stopping Redis scheduler in stopSchedulerSaveAfterControlShift  {}", e);
			return;
		} finally {
			// This finally block also runs after the return in the catch, so the future is always
			// dropped.
			redisSchedulerFuture = null;
			logger.info(
					"In stopSchedulerSaveAfterControlShift method .Stopped redis scheduler for persistence.");
		}
	}

	/**
	 * Shuts the save executor down permanently. It waits up to 30 seconds for a running save, then
	 * forces it to stop. After this, startRedisScheduler can only fail.
	 */
	public void stopSchedulerSave() {

		try {
			scheduler.shutdown();
			if (!scheduler.awaitTermination(30, TimeUnit.SECONDS)) {
				logger.warn("Forcing scheduler shutdown...");
				scheduler.shutdownNow();
			}
		} catch (InterruptedException e) {
			// On interrupt, the executor is forced down and the thread's interrupt status is
			// restored for the caller.
			scheduler.shutdownNow();
			Thread.currentThread().interrupt();
		} finally {
			// The flag is reset however shutdown ended, so the executor state and the flag agree.
			schedulerRunning.set(false);
		}
	}

	/**
	 * Runs on the scheduler thread. It writes only when the state machine exists, this node holds
	 * control, and the Redis template has a connection factory.
	 */
	public void saveCallbackOnRedis() {
		String functionName = "saveCallbackOnRedis";
		if (!featureIMSStateMachine.isPresent()) {
			return;
		}
		if (!HelperIMS.controlIsHere.get()) {
			return;
		}
		// This overload does not ping Redis. A Redis call that fails later is caught by the try
		// block below instead.
		if (!isRedisConnectionUp("localRedisTemplate")) {
			logger.info("RedisConnection is down for saveCallbackOnRedis. Skipping save operation");
			return;
		}


		try {
			// Call mergeAllCallbackMaps to ensure that the latest data is included
			ConcurrentHashMap<String, ConcurrentLinkedDeque<String>> callbackMap = featureIMSStateMachine.get().mergeAllCallbackMaps();
			// Unlike callbackMap, this is the state machine's live map, so it is serialized as it
			// stands at the moment of the write.
			ConcurrentHashMap<String, ConcurrentSkipListSet<CallbackObject>> callbackWithTimeMap = featureIMSStateMachine.get().getCallBackMap();

			// Each key is deleted and then set with the whole map, so the stored value is a full
			// replacement, never a merge. A reader between the two calls finds no key.
			publishRedisTemplate.get().delete(CALLBACKMAPKEY);
			publishRedisTemplate.get().opsForValue().set(CALLBACKMAPKEY, callbackMap);
			publishRedisTemplate.get().delete(CALLBACKWITHTIMEKEY);
			publishRedisTemplate.get().opsForValue().set(CALLBACKWITHTIMEKEY, callbackWithTimeMap);
			
			// The logged count covers callbackMap only, not callbackWithTimeMap.
			helperIMS.printCustomLogs(className, functionName, "info",null,null,
					"Saved callbackMap (" + callbackMap.size() + " entries) to Redis Database");
		}
		catch (Exception e) {
			logger.error("Error in saveCallbackOnRedis: {}", e.getMessage(), e);
		}
	}


	/**
	 * Reads both snapshot keys and merges them into the state machine with putAll. Keys present in
	 * Redis replace the in-memory entries, and other in-memory keys stay. Unlike the save path, it
	 * does not check controlIsHere.
	 */
	public void loadCallbackFromRedis() {
		if (!featureIMSStateMachine.isPresent()) {
			return;
		}
		if (!isRedisConnectionUp("localRedisTemplate")) {
			logger.warn("Redis connection down. Skipping callback load.");
			return;
		}
		try {
			// Load callbackMap
			Object result = publishRedisTemplate.get().opsForValue().get(CALLBACKMAPKEY);
			// Load callbackWithTime
			Object callbackWithTime = publishRedisTemplate.get().opsForValue().get(CALLBACKWITHTIMEKEY);
			// The instanceof test already rejects null. The unchecked cast trusts that the
			// template's serializer rebuilt the values as the stated deque and set types.
			if (result != null && result instanceof Map) {
				// Use putAll to add all entries back
				featureIMSStateMachine.get().getBackwardcallbackMap().putAll((Map<String, ConcurrentLinkedDeque<String>>) result);
				logger.info("loaded callback entries from Redis into featureIMSStateMachine");
			} else {
				logger.warn("No callback found in Redis.");
			}
			// load callbackwithTimeMap in memory 
			if (callbackWithTime != null && callbackWithTime instanceof Map) {
				// Use putAll to add all entries back
				featureIMSStateMachine.get().getCallBackMap().putAll((Map<String, ConcurrentSkipListSet<CallbackObject>>) callbackWithTime);  
				logger.info("loaded callbackWithTime entries from Redis into featureIMSStateMachine");
			} else {
				logger.warn("No callbackWithTime found in Redis.");
			}
		} catch (Exception e) {
			logger.error("Error loading callback and callbackWithTime from Redis: {}", e.getMessage(), e);
		}
	}


	/**
	 * Sends a CallbackUpdate on the callback channel after a live PING. Any failure is logged and
	 * never thrown to the caller.
	 */
	public void publishCallbackOnRedis(String fromUser, String toUser, String mapType, String operation,String mediaType) {
		String functionName= "publishCallbackOnRedis";
		try {

			// The no-argument check opens a real connection and sends PING, so each publish costs
			// one extra round trip to Redis.
			if (!isRedisConnectionUp()) {
				helperIMS.printCustomLogs(className,functionName,"warn",fromUser,toUser, "Redis connection is down. Skipping callback publish operation for user: " + fromUser + ":" + toUser);
				return;
			}

			CallbackUpdate update = new CallbackUpdate(fromUser,toUser, mapType, operation,mediaType);

			publishWrapped(callbackHASyncChannel, update);

			helperIMS.printCustomLogs(className,functionName,"info",fromUser,toUser, "Extension: " + fromUser+":"+toUser + " callback published on redis channel : " + callbackHASyncChannel+ " data : "+ fromUser+":"+toUser+":"+mapType+":"+operation);	
		} catch (Exception e) {
			logger.error("Error in publishCallbackOnRedis: {}", e.getMessage(), e);
		}
	}

	/**
	 * Builds a CallbackObject whose epochTime is read as milliseconds and whose formatted time
	 * comes from helperIMS.getISTfromEpoch. The operation decides which of the two channels
	 * receives it.
	 */
	public void publishCallbackWithTimeOnRedis(String fromUser, String toUser, String mediaType, long epochTime,
			String operation) {
		String functionName = "publishCallbackWithTimeOnRedis";

		try {

			if (!isRedisConnectionUp()) {
				helperIMS.printCustomLogs(className, functionName, "warn", fromUser, toUser, "Redis connection is down. Skipping CallbackWithTime publish operation for user: " + fromUser + ":" + toUser);
				return;
			}

			CallbackObject updateObj = new CallbackObject(fromUser, toUser, mediaType,epochTime , helperIMS.getISTfromEpoch(epochTime, TimeUnit.MILLISECONDS));

			// Only the exact string "add" selects the add channel. Any other value, including null
			// or "ADD", goes to the remove channel.
			if ("add".equals(operation)) {
				publishWrapped(callbackWithTimeAddHASyncChannel, updateObj);
				helperIMS.printCustomLogs(className, functionName, "info", fromUser, toUser,
						"Extension: " + fromUser + ":" + toUser + " callbackWithTime published on redis channel : "
								+ callbackWithTimeAddHASyncChannel + " data : " + fromUser + ":" + toUser);
			
			} else {
				publishWrapped(callbackWithTimeRemoveHASyncChannel, updateObj);
				helperIMS.printCustomLogs(className, functionName, "info", fromUser, toUser,
						"Extension: " + fromUser + ":" + toUser + " callbackWithTime published on redis channel : "
								+ callbackWithTimeRemoveHASyncChannel + " data : " + fromUser + ":" + toUser);
			}

		} catch (Exception e) {
			logger.error("Error in publishCallbackWithTimeOnRedis: {}", e.getMessage(), e);
		}
	}


	/**
	 * Publishes the full RegisterObject. Both the skip warning and the success line are logged
	 * only for users that helperIMS.isValidLogUser accepts.
	 */
	public void publishRegistrationOnRedis(RegisterObject registerObject) {
		String functionName= "publishRegistrationOnRedis";
		try {

			if (!isRedisConnectionUp()) {
				if(helperIMS.isValidLogUser(registerObject.getSipUser())) {
					logger.warn("Redis Connection is down. Skipping  publish in publishRegistrationOnRedis method for{}", registerObject.getSipUser());
				}
				return;
			}

			publishWrapped(registrationHASyncChannel, registerObject);

			if(helperIMS.isValidLogUser(registerObject.getSipUser())) {
				logger.info("registerObject published on redis channel : " + registrationHASyncChannel + " data : "+ registerObject.getSipUser()+":"+registerObject.getCallId());
			}
		} catch (Exception e) {
			logger.error("Error in publishRegistrationOnRedis: {}", e.getMessage(), e);
		}
	}

	/**
	 * The Redis check sits outside the try block; that is fine because isRedisConnectionUp catches
	 * all of its own exceptions and returns false.
	 */
	public void publishSubscriptionOnRedis(SubscribeObject subscribeObject) {
		String functionName= "publishSubscriptionOnRedis";
		if (!isRedisConnectionUp()) {
			if(helperIMS.isValidLogUser(subscribeObject.getSipUser())) {
				logger.warn("Redis Connection is down. Skipping  publish in publishSubscriptionOnRedis method for user {}", subscribeObject.getSipUser());
			}
			return;
		}

		try{			
			publishWrapped(subscriptionHASyncChannel, subscribeObject);

			if(helperIMS.isValidLogUser(subscribeObject.getSipUser())) {
				logger.info("subscribeObject published on redis channel : "+subscriptionHASyncChannel+ " data  : "+ subscribeObject.getSipUser()+":"+subscribeObject.getSubToUser()+":"+subscribeObject.getCallId());
			}
		}	catch (Exception e) {
			logger.error("Error in publishSubscriptionOnRedis: {}", e.getMessage(), e);
		}


	}



	/**
	 * Sends only the uuid string, not the recovery row, on the remove channel.
	 */
	public void publishToRemoveRecoveryData(String uuid) {
		String functionName= "publishToRemoveRecoveryData";
		if (!isRedisConnectionUp()) {
			logger.warn("Redis Connection is down. Skipping  publish to remove operation in publishToRemoveRecoveryData method for uuid {}", uuid);
			return;
		}

		try {

			publishWrapped(recoveryRemoveHASyncChannel, uuid);
			logger.debug("uuid {} published on redis channel to remove for recoverysync ", uuid);

		} catch (Exception e) {
			logger.error("Error in publishToRemoveRecoveryData: {}", e.getMessage(), e);
		}
	}


	/**
	 * Requires both the recovery database and Redis to answer before the lookup. It then loads the
	 * row for the uuid and publishes the whole entity; a missing row publishes nothing.
	 */
	public void fetchAndPublishRecoveryData(String uuid) {
		if (!isDatabaseConnected()) {
			logger.warn("Database connection is down. Skipping fetch operation in fetchAndPublishRecoveryData Method for uuid {}", uuid);
			return;
		}
		if (!isRedisConnectionUp()) {
			logger.warn("Redis Connection is down. Skipping publish operation in fetchAndPublishRecoveryData method for uuid {}", uuid);
			return;
		}

		logger.debug("Received uuid {} : {} in fetchAndPublishRecoveryData method", "INVITE", uuid);

		Recovery recoveryData = fetchRecoveryDataByUuid(uuid);

		if (recoveryData != null) {
			publishRecoveryDataToRedis(recoveryData);
		}
	}
	/**
	 * Returns null both when no row exists and when the query throws, so callers cannot tell the
	 * two cases apart. isDatabaseConnected has already confirmed that the Optional repository is
	 * present.
	 */
	private Recovery fetchRecoveryDataByUuid(String uuid) {
		try {
			Optional<Recovery> optionalRecovery = recoveryRepository.get().findByUuid(uuid);
			if (optionalRecovery.isPresent()) {
				logger.debug("Fetched Recovery data for UUID {}", uuid);
				return optionalRecovery.get();
			} else {
				logger.info("No Recovery record found for UUID: {}", uuid);
			}
		} catch (Exception e) {
			logger.error("Error while fetching Recovery data for UUID {}: {}", uuid, e.getMessage(), e);
		}
		return null;
	}

	/**
	 * publishWrapped catches its own send errors, so this outer catch handles failures raised
	 * before the send, such as getUuid in the log line.
	 */
	private void publishRecoveryDataToRedis(Recovery recoveryData) {
		try {

			publishWrapped(recoveryAddHASyncChannel, recoveryData);

			logger.debug("For RecoverySync uuid " + recoveryData.getUuid() + " published on redis channel : " + recoveryAddHASyncChannel);
		} catch (Exception e) {
			logger.error("Error in publishRecoveryDataToRedis: {}", e.getMessage(), e);
		}
	}

	/**
	 * Returns details for the first binding of the extension whose expiry is still in the future,
	 * or null. ConcurrentHashMap iteration order is unspecified, so when several bindings are
	 * live, which one is returned is not fixed.
	 */
	public PhoneExtensionDTO getExtensionDetail(String extension) {
		try {
			// Get all register data
			Map<String, ConcurrentHashMap<String, RegisterObject>> multiPhoneRegisterMap = featureIMS.userRegisterMap;

			if (multiPhoneRegisterMap.containsKey(extension)) {
				ConcurrentHashMap<String, RegisterObject> callidMap = multiPhoneRegisterMap.get(extension);
				long currentEpochSeconds = System.currentTimeMillis() / 1000L;
				for (RegisterObject userObj : callidMap.values()) {
					// Compared in epoch seconds. A binding with expireAt 4600 is chosen at second
					// 4599 and skipped at second 4600.
					if (userObj.getExpireAtInSecondsEpoch() > currentEpochSeconds) {
						PhoneExtensionDTO dto = new PhoneExtensionDTO();
						dto.setExtension(extension);
						dto.setExpireToken(userObj.getExpireHeaderInSeconds());
						dto.setLastRegisterTime(userObj.getRegisterDateTime());
						dto.setExpiresAt(userObj.getExpireAtDateTime());
						dto.setRegisterIp(userObj.getDomainName());
						dto.setRegisterTransport(userObj.getNetworkTransport());
						// The status also needs a non-zero Expires value. A binding with
						// expireHeader 0 but a future expireAt would be "unregistered", though
						// this branch only sees unexpired bindings.
						String status = (userObj.getExpireHeaderInSeconds() != 0 && System.currentTimeMillis() < userObj.getExpireAtInSecondsEpoch() * 1000) ? "registered" : "unregistered";
						dto.setStatus(status);
						// The stored contact is parsed and cast to SipURI so that the remote
						// address can be shown as host:port. If parsing fails or the cast fails,
						// the catch below makes the method return null.
						SipURI contactUri = (SipURI) helperIMS.getAddressFactory().createURI(userObj.getContact());
						dto.setRemoteIpAddress(contactUri.getHost() + ":" + contactUri.getPort());
						return dto; // return immediately after first found
					}
				}
			}
		} catch (Exception e) {
			// Errors are logged at info level, and the method then falls through to the same null
			// result as "not found".
			logger.info("Error in getExtensionDetail method for extension {} \n {}", extension, e);
		}
		return null;
	}

	/**
	 * Builds a two-element list: a summary of counts first, then a map from extension to its
	 * bindings keyed by Call-ID. Only extensions that helperIMS marks as phones are included.
	 */
	public List<Object> getPhoneExtensionData(String search) {	  

		Map<String, Object> phonesMap = new LinkedHashMap<>();
		Map<String, List<String>> phoneExtensionMap = helperIMS.getExtensionMap();
		Map<String, ConcurrentHashMap<String, RegisterObject>> multiPhoneRegisterMap = featureIMS.userRegisterMap;

		int registered = 0;
		int unregistered = 0;    

		for (Map.Entry<String, List<String>> entry : phoneExtensionMap.entrySet()) {
			String extension = entry.getKey();


			// A substring filter on the extension. With null, every extension passes; an empty
			// string also matches every extension.
			if (search != null && !extension.contains(search)) {
				continue; 
			}

			List<String> data = entry.getValue();

			// The fourth element of the extension's data list marks its kind; lists with three
			// elements or fewer never count as phones.
			if (data.size() > 3 && "phone".equalsIgnoreCase(data.get(3))) {
				ConcurrentHashMap<String, RegisterObject> registrations = multiPhoneRegisterMap.get(extension);

				Map<String, Object> registrationMap = new LinkedHashMap<>();
				if (registrations != null && !registrations.isEmpty()) {
					for (Map.Entry<String, RegisterObject> regEntry : registrations.entrySet()) {
						String callId = regEntry.getKey();
						RegisterObject user = regEntry.getValue();

						PhoneExtensionDTO dto = new PhoneExtensionDTO();
						dto.setExtension(extension);
						// Here the raw contact string is reported as the remote address, whereas
						// getExtensionDetail reports a parsed host:port.
						dto.setRemoteIpAddress(user.getContact());
						dto.setExpireToken(user.getExpireHeaderInSeconds());
						dto.setLastRegisterTime(user.getRegisterDateTime());
						dto.setExpiresAt(user.getExpireAtDateTime());
						dto.setRegisterIp(user.getDomainName());
						dto.setRegisterTransport(user.getNetworkTransport());

						// The counts are per binding, not per phone. A phone with one live binding
						// and one expired binding adds 1 to registered and 1 to unregistered, but
						// only 1 to totalPhones.
						String status = (user.getExpireHeaderInSeconds() != 0 &&
								System.currentTimeMillis() < user.getExpireAtInSecondsEpoch() * 1000)
								? "registered" : "unregistered";
						dto.setStatus(status);

						if ("registered".equals(status)) {
							registered++;
						} else {
							unregistered++;
						}

						registrationMap.put(callId, dto); // Call-ID as key
					}
				} else {
					// A phone with no bindings gets a single placeholder entry under the
					// empty-string key and counts as one unregistered.
					PhoneExtensionDTO dto = new PhoneExtensionDTO();
					dto.setExtension(extension);
					dto.setStatus("unregistered");
					unregistered++;
					registrationMap.put("", dto);
				}

				phonesMap.put(extension, registrationMap);
			}
		}


		// totalPhones is the number of matching phone extensions, so it can differ from the
		// registered plus unregistered sum when phones have several bindings.
		Map<String, Integer> summary = new LinkedHashMap<>();
		summary.put("totalPhones", phonesMap.size());
		summary.put("registeredPhones", registered);
		summary.put("unregisteredPhones", unregistered);

		List<Object> result = new ArrayList<>();
		result.add(summary);
		result.add(phonesMap);

		return result;
	}
	/**
	 * Probes the recovery repository with a count query; an absent repository or any exception
	 * counts as down.
	 */
	private boolean isDatabaseConnected() {
		try {
			if (!recoveryRepository.isPresent()) {
				return false;
			}
			recoveryRepository.get().count(); 
			return true;

		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Opens a connection from the template's factory and sends PING. The try-with-resources block
	 * closes that connection. Any missing template, missing factory or failure returns false
	 * rather than throwing.
	 */
	private boolean isRedisConnectionUp() {	    
		try {
			if (!publishRedisTemplate.isPresent()) {                
				return false;
			}

			RedisTemplate<String, Object> template = publishRedisTemplate.get();
			RedisConnectionFactory connectionFactory = template.getConnectionFactory();

			if (connectionFactory == null) {
				return false;
			}

			try (RedisConnection connection = connectionFactory.getConnection()) {
				connection.ping();
				return true;
			} catch (Exception ex) {

				return false;
			}
		} catch (Exception e) {
			return false;
		} 
	}

	/**
	 * Returns true as soon as the template has a connection factory, without opening a connection.
	 * The save and load paths use this lighter check.
	 */
	private boolean isRedisConnectionUp(String templateName) {
		try {
			if (!publishRedisTemplate.isPresent()) {
				return false;
			}

			RedisTemplate<String, Object> template = publishRedisTemplate.get();
			RedisConnectionFactory connectionFactory = template.getConnectionFactory();
			if (connectionFactory != null) {
				return true;

			}
		} catch (Exception e) {
			return false;

		} 
		return false;
	}


	/**
	 * Stamps a new registration with the current epoch second. With now = 1000 and expire = 3600,
	 * expireAt becomes 4600 and both date strings are set. With expire = 0, registerDateTime stays
	 * null and expireAt equals now.
	 */
	public RegisterObject makeRegisterObject(String callId, String sipUser, String contactWithPath,
			String networkIp, String networkPort, String transport, int expire, String domainName,String contact) {

		Long currentEpochSeconds = System.currentTimeMillis() / 1000;
		RegisterObject registerObject = new RegisterObject();
		registerObject.setCallId(callId != null ? callId : "");
		registerObject.setSipUser(sipUser != null ? sipUser : "");
		registerObject.setNetworkIp(networkIp != null ? networkIp : "0.0.0.0");
		registerObject.setNetworkPort(networkPort);
		registerObject.setNetworkTransport(transport);
		registerObject.setContactWithPath(contactWithPath);
		registerObject.setContact(contact);
		registerObject.setExpireHeaderInSeconds((long) expire);
		registerObject.setRegisterTimeInSecondsEpoch(currentEpochSeconds);
		if (expire != 0) {
			registerObject.setRegisterDateTime(helperIMS.getISTfromEpoch(currentEpochSeconds, TimeUnit.SECONDS));
		}
		registerObject.setExpireAtInSecondsEpoch(currentEpochSeconds + expire);
		registerObject.setExpireAtDateTime(helperIMS.getISTfromEpoch(registerObject.getExpireAtInSecondsEpoch(), TimeUnit.SECONDS));
		// The user agent is this server's Constants.USER_AGENT, not the client's header.
		// makeSubscribeObject, by contrast, keeps the caller's value.
		registerObject.setUserAgent(Constants.USER_AGENT);
		registerObject.setDomainName(domainName);
		registerObject.setSipServerDomainName(Constants.SIPSERVER_DOMAINNAME);
		registerObject.setSipServerProfileName(SIPSERVER_PROFILENAME);

		return registerObject;
	}

	/**
	 * Like makeRegisterObject, it turns most null arguments into empty strings, but fullTo,
	 * domainName and actualContact are kept as given. registerDateTime is set even when expire is
	 * 0.
	 */
	public SubscribeObject makeSubscribeObject(String sipUser, String subToUser, String event,
			String contactwithPath, String callId, String fromHeader, String viaHeader, int expire, String userAgent,
			String accept, String networkIp, String networkPort, String fullTo, String domainName,String actualContact) {

		Long currentEpochSeconds = System.currentTimeMillis() / 1000;
		SubscribeObject subscribeObject = new SubscribeObject();
		subscribeObject.setSipUser(sipUser != null ? sipUser : "");
		subscribeObject.setSubToUser(subToUser != null ? subToUser : "");
		subscribeObject.setEvent(event != null ? event : "");
		subscribeObject.setContactWithPath(contactwithPath != null ? contactwithPath : "");
		subscribeObject.setContact(actualContact);
		subscribeObject.setCallId(callId != null ? callId : "");
		subscribeObject.setFullFrom(fromHeader != null ? fromHeader : "");
		subscribeObject.setFullVia(viaHeader != null ? viaHeader : "");
		subscribeObject.setExpireHeaderInSeconds((long) expire);
		subscribeObject.setRegisterTimeInSecondsEpoch(currentEpochSeconds);
		subscribeObject.setRegisterDateTime(helperIMS.getISTfromEpoch(currentEpochSeconds, TimeUnit.SECONDS));
		subscribeObject.setExpireAtInSecondsEpoch(currentEpochSeconds + expire);
		subscribeObject.setExpireAtDateTime(helperIMS.getISTfromEpoch(subscribeObject.getExpireAtInSecondsEpoch(), TimeUnit.SECONDS));
		subscribeObject.setUserAgent(userAgent != null ? userAgent : "");
		subscribeObject.setAccept(accept != null ? accept : "");
		subscribeObject.setNetworkIp(networkIp != null ? networkIp : "");
		subscribeObject.setNetworkPort(networkPort != null ? networkPort : "");
		subscribeObject.setFullTo(fullTo);
		subscribeObject.setDomainName(domainName);
		subscribeObject.setSipServerDomainName(Constants.SIPSERVER_DOMAINNAME);
		subscribeObject.setSipServerProfileName(SIPSERVER_PROFILENAME);

		return subscribeObject;
	}

	/**
	 * The next five methods pass straight through to featureIMS or loadDatabaseService and add no
	 * logic of their own.
	 */
	public Map<String, String> getCallUuidMap() {
		return featureIMS.getCallUuidMap();
	}

	public ConcurrentHashMap<String, ConcurrentHashMap<String, RegisterObject>> getRegisterMap() {
		return featureIMS.getUserRegisterMap();
	}

	public List<SipRegistrations> getRegistrationsFromDb() {
		return loadDatabaseService.getDatabaseRegistrations();
	}

	public List<SipSubscription> getSubscriptionsFromDb() {
		return loadDatabaseService.getDatabaseSubscriptions();
	}

	public List<Recovery> getRecoveryFromDb() {
		return loadDatabaseService.getDatabaseRecovery();
	}

	/**
	 * Files the binding under its sipUser and callId in featureIMS. A failure is logged with the
	 * Call-ID and not rethrown.
	 */
	public void addUser_in_UserRegisterMap(RegisterObject registerObject) {

		try {
			String callId = registerObject.getCallId();
			String user = registerObject.getSipUser();
			featureIMS.insertOrUpdateinUserRegisterMap(user, callId, registerObject);
		} catch (Exception e) {
			logger.error("Error while adding/updating user {} in UserRegisterMap of FeatureIMS in addUser_in_UserRegisterMap method {}", registerObject.getCallId(), e);
		}

	}

	/**
	 * Removes only the one binding named by the record's user and Call-ID; the user's other
	 * bindings stay.
	 */
	public void removeUser_from_UserRegisterMap(RegisterObject registerObject) {

		try {
			String callId = registerObject.getCallId();
			String user = registerObject.getSipUser();
			featureIMS.removeFromUserRegisterMap(user, callId);

		} catch (Exception e) {
			logger.error("Error while removing user {} in UserRegisterMap of FeatureIMS in removeUser_from_UserRegisterMap method {}", registerObject.getCallId(), e);
		}
	}

	/**
	 * Chooses SIPSERVER_PROFILENAME from Constants.DEBIAN_VERSION and helperIMS's rluMap. For "10"
	 * or "12", with two or more map entries where entry "X" has true at index 1, the profile
	 * becomes "internal_X". For "9", it becomes "X" itself. Other versions leave both statics
	 * unchanged.
	 */
	public void setSipServerProfileName() {
		if (Constants.DEBIAN_VERSION.equals("10") || Constants.DEBIAN_VERSION.equals("12")) {
			// The map is searched only when it has more than one entry; a single entry or a null
			// map resets to the plain default.
			if(helperIMS.getRluMap() != null && helperIMS.getRluMap().size() > 1) {
				// Iterate through each entry in the rluMap
				ConcurrentHashMap<String, List<Object>> rluMap = helperIMS.getRluMap();
				for (Map.Entry<String, List<Object>> entry : rluMap.entrySet()) {
					String key = entry.getKey();
					List<Object> values = entry.getValue();
					// Each value list must carry a Boolean at index 1; entries with a shorter list
					// or another type are passed over.
					if (values.size() > 1 && values.get(1) instanceof Boolean) {
						boolean ctrlWithCurrentServer = (Boolean) values.get(1);
						// If the flag is true, set SIPSERVER_PROFILENAME and break the loop
						if (ctrlWithCurrentServer) {
							CURRENT_RLUCODENAME =  key;
							SIPSERVER_PROFILENAME = "internal"+"_"+CURRENT_RLUCODENAME;
							break;
						}
					}
				}
			} else {
				SIPSERVER_PROFILENAME = "internal";
				CURRENT_RLUCODENAME=null;
			}

		} else if (Constants.DEBIAN_VERSION.equalsIgnoreCase("9")) {
			// Presetting "main" means a search with no flagged entry still ends on "main" for this
			// version.
			SIPSERVER_PROFILENAME = "main";
			if(helperIMS.getRluMap() != null && helperIMS.getRluMap().size() > 1) {
				// Iterate through each entry in the rluMap
				ConcurrentHashMap<String, List<Object>> rluMap = helperIMS.getRluMap();
				for (Map.Entry<String, List<Object>> entry : rluMap.entrySet()) {
					String key = entry.getKey();
					List<Object> values = entry.getValue();
					if (values.size() > 1 && values.get(1) instanceof Boolean) {
						boolean ctrlWithCurrentServer = (Boolean) values.get(1);
						// If the flag is true, set SIPSERVER_PROFILENAME and break the loop
						if (ctrlWithCurrentServer) {
							CURRENT_RLUCODENAME =  key;
							SIPSERVER_PROFILENAME = CURRENT_RLUCODENAME;
							break;

						}
					}
				}
			}else {
				SIPSERVER_PROFILENAME = "main";
				CURRENT_RLUCODENAME=null;
			}}

	}

	/**
	 * Returns the one shared profile name, the same value for every user.
	 */
	public String getSipServerProfileName(String user) {
		return SIPSERVER_PROFILENAME;
	}

	public String getVirtualIP(String user) {
		return helperIMS.getVirtualIP(user);
	}

	/**
	 * Handles a call-state event for a recovery uuid. "answer" schedules the add-and-publish step
	 * after THREADDELAY_RECOVERYSYNC_MILLISECONDS. "bye" or a null status schedules removal after
	 * the same delay. Any other status, such as "ringing", does nothing.
	 */
	public void syncRecovery(String status, String uuid) {
		try {
			// A null or empty uuid is rejected before any task is scheduled.
			if (uuid == null || uuid.length() <= 0) {
				logger.info("Uuid is null or Empty. Skipping sync Operation");
				return;
			}

			if (status != null && !status.equalsIgnoreCase("bye")) {
				if (status.equalsIgnoreCase("answer")) {
					// Schedule the task with the configured recovery-sync delay
					featureIMSServiceScheduler.schedule(() -> {
						// Runs on a pool thread after the delay. The uuid is tracked even if the
						// fetch below then finds no row or Redis is down.
						recoveryUuidList.add(uuid);
						fetchAndPublishRecoveryData(uuid);
					}, Constants.THREADDELAY_RECOVERYSYNC_MILLISECONDS, TimeUnit.MILLISECONDS);
				}
		
	
			} else {
				// Schedule the task with the configured recovery-sync delay
				featureIMSServiceScheduler.schedule(() -> {
					// Untracks the uuid and publishes its removal. Both happen inside the delayed
					// task, not at the moment of the call.
					recoveryUuidList.remove(uuid);
					publishToRemoveRecoveryData(uuid);
				}, Constants.THREADDELAY_RECOVERYSYNC_MILLISECONDS, TimeUnit.MILLISECONDS);
			}
		} catch (Exception e) {
			logger.error("Error in syncRecovery method {} ", e);
		}

	}

	/**
	 * Sets the extension's SgwUser column to true. This happens only when the extensions database
	 * answers, expireTime is positive and the extension row exists; every other case logs and
	 * returns.
	 */
	public void setSgwUserOn(String extension, Long expireTime) {
		String functionName = "setSqwUserOn";
		try {
			if (!isExtensionsDatabaseConnected()) {
				helperIMS.printCustomLogs(className, functionName, "warn", extension, extension, "Database connection is down. Skipping setsgwUser OFF operation for extension: " + extension);
				return;
			}
			// An expireTime of 0 or less returns here without writing, so this method never sets
			// the column back to false.
			if ( expireTime <=  0) {
				helperIMS.printCustomLogs(className, functionName, "info", extension, extension, "Due to expireTime is 0 .Skipping setsgwUser ON operation for extension: " + extension);
				return;
			}
			Optional<Extension> optionalExtension = extensionsRepository.findByExtension(extension);
			if (optionalExtension.isPresent()) {
				Extension extensionEntity = optionalExtension.get();
				extensionEntity.setSgwUser(true);
				extensionsRepository.save(extensionEntity); 
				helperIMS.printCustomLogs(className, functionName, "info", extension, extension, "Set SgwUser column to true for extension: " + extension + " in database");
			} else {
				helperIMS.printCustomLogs(className, functionName, "warn", extension, extension, "Extension:" + extension + " not found in table. Skipping setsgwUser ON operation.");
			}

		} catch (Exception e) {
			logger.error("Error while setting sgwuser On in database of extension {} -{} {}", extension, e.getMessage(), e);
		}
	}

	/**
	 * Uses a count query on the extensions repository as a connectivity probe; any exception means
	 * down.
	 */
	private boolean isExtensionsDatabaseConnected() {
		try {

			extensionsRepository.count();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Applies one CallbackUpdate to the backward or forward map chosen by mapType,
	 * case-insensitively. Each map key is a callee, and its deque lists the callers waiting on it.
	 */
	public void processCallbackOperation(CallbackUpdate update) {
		String functionName = "processCallbackOperation";
		try {
			String fromUser = update.getFromUser();
			String toUser = update.getToUser();
			String mapType = update.getMapType();
			String operation = update.getOperation();
			String mediaType = update.getMediaType();

			FeatureIMSStateMachine stateMachine = featureIMSStateMachine.get();
			if (stateMachine == null) {
				logger.warn("FeatureIMSStateMachine not initialized. Skipping callback processing for {} -> {}", fromUser, toUser);
				return;
			}

			// Get the appropriate map
			ConcurrentHashMap<String, ConcurrentLinkedDeque<String>> map;
			if ("backward".equalsIgnoreCase(mapType)) {
				map = stateMachine.getBackwardcallbackMap();
			} else if ("forward".equalsIgnoreCase(mapType)) {
				map =  stateMachine.getForwardcallbackMap();
			} else {
				logger.warn("Unknown mapType '{}' received for callback. Skipping.", mapType);
				return;
			}


			// compute runs the whole add or remove atomically for this callee key. Returning null
			// from the function deletes the key.
			map.compute(toUser, (key, deque) -> {
				if (deque == null) {
					deque = new ConcurrentLinkedDeque<>();
				}

				if ("add".equalsIgnoreCase(operation)) {
					// A caller is added at most once per callee, and the deque keeps callers in
					// arrival order.
					if (!deque.contains(fromUser)) {
						deque.add(fromUser);
						// Remember the media type for this caller/callee pair
						if(!mediaType.isEmpty()){
							stateMachine.getMediaTypeMap().put(fromUser + ":" + toUser, mediaType);
						}
						helperIMS.printCustomLogs(className, functionName, "info", fromUser, toUser, "Added callback between " + fromUser + " & " + toUser + " in " + mapType +mediaType);
					}
				} else if ("remove".equalsIgnoreCase(operation)) {
					// The media-type entry is dropped only when the caller was really in the
					// deque.
					if (deque.remove(fromUser)) {
						stateMachine.getMediaTypeMap().remove(fromUser + ":" + toUser);
						helperIMS.printCustomLogs(className, functionName, "info", fromUser, toUser, "Removed callback from " + fromUser + " & " + toUser + " in "+ mapType);
					}
					// Removing the last caller drops the callee key, so the map keeps no empty
					// deques. A remove for an unknown callee creates a deque and drops it again.
					if (deque.isEmpty()) {
						return null;
					}
				} else {
					logger.warn("Unknown operation '{}' for {} -> {}", operation, toUser, fromUser);
				}

				return deque; // Keep the updated deque in map
			});
		} catch (Exception e) {
			logger.error("Error in processCallbackOperation: {}", e.getMessage(), e);
		}
	}



	/**
	 * Keeps at most one timed callback per caller under each callee for "add", compared
	 * case-insensitively. For any other value, it removes the pair in both directions from both
	 * users' sets.
	 */
	public void processCallbackWithTimeOperation(CallbackObject updateObj,String opt) {
		String functionName = "processCallbackWithTimeOperation";
		try {
			String fromUser = updateObj.getFromUser();
			String toUser = updateObj.getToUser();

			FeatureIMSStateMachine stateMachine = featureIMSStateMachine.get();
			if (stateMachine == null) {
				logger.warn("FeatureIMSStateMachine not initialized. Skipping callbackWithTime processing for {} -> {}", fromUser, toUser);
				return;
			}

			// Each value is a ConcurrentSkipListSet, so CallbackObject's ordering decides both the
			// iteration order and which objects the set treats as the same element.
			ConcurrentHashMap<String, ConcurrentSkipListSet<CallbackObject>> map = stateMachine.getCallBackMap();
			if (map == null) {
				logger.warn("Callback map is null. Skipping operation for {} -> {}", fromUser, toUser);
				return;
			}

			// The old entry for the same caller is removed before the new one is added, so a
			// changed scheduled time replaces the earlier one rather than sitting beside it.
			if ( "add".equalsIgnoreCase(opt)) {  
				// Ensure the set exists for toUser
				ConcurrentSkipListSet<CallbackObject> skipList = map.computeIfAbsent(toUser, k -> new ConcurrentSkipListSet<>());

				// Remove existing CallbackObject with same fromUser to avoid duplicates
				skipList.removeIf(cb -> cb.getFromUser().equals(fromUser));

				// Add the new callback
				skipList.add(updateObj);


				helperIMS.printCustomLogs(className, functionName, "info", fromUser, toUser, "Added callbackWithTime between " + fromUser+ " & "+toUser+ " at: "+ updateObj.getScheduledAt());
			} else {
				// For caller A and callee B, entries A→B and B→A are removed from the set under B
				// here and from the set under A next. Any set left empty is dropped from the map.
				map.computeIfPresent(toUser, (key, set) -> {
					set.removeIf(cb -> cb.getFromUser().equals(fromUser) && cb.getToUser().equals(toUser)
							|| cb.getFromUser().equals(toUser) && cb.getToUser().equals(fromUser));
					return set.isEmpty() ? null : set;
				});

				map.computeIfPresent(fromUser, (key, set) -> {
					set.removeIf(cb -> cb.getFromUser().equals(fromUser) && cb.getToUser().equals(toUser)
							|| cb.getFromUser().equals(toUser) && cb.getToUser().equals(fromUser));
					return set.isEmpty() ? null : set;
				});

				helperIMS.printCustomLogs(className, functionName, "info", fromUser, toUser, "Removed callbackWithTime between " + fromUser + " & " + toUser);
			}

		} catch (Exception e) {
			logger.error("Error in processCallbackWithTimeOperation: {}", e.getMessage(), e);

		}
	}


	/**
	 * Announces a control change by sending this node's Constants.HOSTNAME on the control channel
	 * after a live PING.
	 */
	public void publishControlShiftOnRedis() {
		String functionName= "publishControlShiftOnRedis";

		try {
			if (!isRedisConnectionUp()) {
				helperIMS.printCustomLogs(className, functionName, "warn", null, null, "Redis connection is down. Skipping control message publish operation.");
				return;
			}

			publishWrapped(controlHASyncChannel, Constants.HOSTNAME);

			helperIMS.printCustomLogs(className, functionName, "info", null, null, "ControlShift message published on redis channel : " + controlHASyncChannel + " data : " + Constants.HOSTNAME);
		} catch (Exception e) {
			logger.error("Error in publishControlShiftOnRedis: {}", e.getMessage(), e);
		}
	}
	/**
	 * Every outgoing message goes through here, wrapped with Constants.HOSTNAME. Send errors are
	 * logged and swallowed, so the callers' catch blocks never see them and their success log
	 * lines still run.
	 */
	private <T> void publishWrapped(String channel, T payload) {
		try {
			RedisMessageWrapper<T> wrapper = new RedisMessageWrapper<>(payload, Constants.HOSTNAME);
			publishRedisTemplate.get().convertAndSend(channel, wrapper);
		} catch (Exception e) {
			logger.error("Error publishing wrapped message to {}: {}", channel, e.getMessage(), e);
		}
	}



	   /**
	    * Resolves the management IP once, then pulls registrations, subscriptions and recovery
	    * rows in that order. Each fetch catches its own errors, so a failure in one does not stop
	    * the next.
	    */
	   public void fetchAndSaveDataFromMaster() {
		  
		   String managementIp =fetchManagementIP();
		if(managementIp == null) {
			logger.warn("Management IP not found");
			return;
		}
			fetchAndSaveDataFromMaster(managementIp, "registrations");
			fetchAndSaveDataFromMaster(managementIp, "subscriptions");
			 fetchAndSaveDataFromMaster(managementIp, "recovery");
	     }
	   
	    public  String fetchManagementIP() {
	        String[] command;
	        String line = "";
	        String lastLine = "";
	        try {
	            command = new String[]{"/bin/sh", "-c", "cat /etc/keepalived/nodes | grep virtualip_main:"};
	            Process process = Runtime.getRuntime().exec(command);
	            // The method waits for the process to exit before reading its output, and the last
	            // matching line read wins.
	            process.waitFor();
	            try (BufferedReader buf = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
	                while ((line = buf.readLine()) != null) {
	                    lastLine = line;
	                }
	            }
	            if (lastLine != null && lastLine.length() > 0) {
	                // A line that ends right at the colon splits into a single element, so IP[1]
	                // throws and the catch turns that into null.
	                String[] IP = lastLine.split(":");
	                return IP[1].trim();
	            } else {
	                return null;
	            }
	        } catch (Exception e) {
	            logger.error("Exception to fetch getDebianVersion:" + e.getMessage());
	            return null;
	        }
	    }

	    
	    public void  fetchAndSaveDataFromMaster(String managementIp, String dataType) {
	        String url = "http://" + managementIp + ":" + serverPort;
	        // A fresh RestTemplate with default settings is built for each call, so no timeouts or
	        // interceptors carry over between calls.
	        RestTemplate restTemplate = new RestTemplate();

	        switch (dataType) {
	            case "registrations":
	                url += "/imsv2/getDbRegistration";
	                try {
	                    // The ParameterizedTypeReference keeps the element type, so the JSON body
	                    // is read as List<SipRegistrations> rather than a list of generic maps.
	                    ResponseEntity<List<SipRegistrations>> response = restTemplate.exchange(
	                            url,
	                            HttpMethod.GET,
	                            null,
	                            new ParameterizedTypeReference<List<SipRegistrations>>() {}
	                    );

	                    // Rows are saved only for a 2xx status with a non-null body. An empty list
	                    // still reaches saveRegistrationInDbFromMaster.
	                    if (response.getStatusCode().is2xxSuccessful() && response.getBody() != null) {
	                        List<SipRegistrations> registrations = response.getBody();
	                        loadDatabaseService.saveRegistrationInDbFromMaster(registrations);
	                        logger.info("Synced {} registrations from master", registrations.size());
	                    }
	                } catch (HttpClientErrorException.NotFound e) {
	                    logger.error("API not found on master: {}", url);
	                } catch (ResourceAccessException e) {
	                    logger.error("Timeout while calling master API {}", url, e.getMessage());
	                } catch (Exception e) {
	                    logger.error("Error syncing registrations from master {}", e.getMessage());
	                }

	                break;

	            case "subscriptions":
	                url += "/imsv2/getDbSubscription";
	                try {
	                    // Same request pattern as registrations, typed for SipSubscription rows.
	                    ResponseEntity<List<SipSubscription>> response = restTemplate.exchange(
	                            url,
	                            HttpMethod.GET,
	                            null,
	                            new ParameterizedTypeReference<List<SipSubscription>>() {}
	                    );

	                    if (response.getStatusCode().is2xxSuccessful() && response.getBody() != null) {
	                        List<SipSubscription> subscriptions = response.getBody();
	                        loadDatabaseService.saveSubscriptionInDbFromMaster(subscriptions);
	                        logger.info("Synced {} subscriptions from master", subscriptions.size());
	                    }
	                } catch (HttpClientErrorException.NotFound e) {
	                    logger.error("API not found on master: {}", url);
	                } catch (ResourceAccessException e) {
	                    logger.error("Timeout while calling master API {}", url, e.getMessage());
	                } catch (Exception e) {
	                    logger.error("Error syncing subscriptions from master {}", e.getMessage());
	                }

	                break;

	            case "recovery":
	                url += "/imsv2/getDbRecovery";
	                try {
	                    // Same request pattern again, typed for Recovery rows and stored through
	                    // saveRecoveryInDbFromMaster.
	                    ResponseEntity<List<Recovery>> response = restTemplate.exchange(
	                            url,
	                            HttpMethod.GET,
	                            null,
	                            new ParameterizedTypeReference<List<Recovery>>() {}
	                    );

	                    if (response.getStatusCode().is2xxSuccessful() && response.getBody() != null) {
	                        List<Recovery> recoveries = response.getBody();
	                        loadDatabaseService.saveRecoveryInDbFromMaster(recoveries);
	                        logger.info("Synced {} recoveries from master", recoveries.size());
	                    }
	                } catch (HttpClientErrorException.NotFound e) {
	                    logger.error("API not found on master: {}", url);
	                } catch (ResourceAccessException e) {
	                    logger.error("Timeout while calling master API {}", url, e.getMessage());
	                } catch (Exception e) {
	                    logger.error("Error syncing recoveries from master {}", e.getMessage());
	                }

	                break;
	        }
	        

	       
	    }
}
