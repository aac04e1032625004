/*
 * Keeps the IMS V2 server's in-memory state in step with Redis and a SQL store, and builds read
 * views of that state. The three live stores are the registration map held by ImsV2ServerIMS, the
 * subscription map held by ImsV2Subscriptions, and the callback maps held by
 * FeatureIMSStateMachine. startRedisScheduler writes all three to Redis on a fixed period, and
 * stopScheduledRegistrationAndSubscriptionSave writes them one final time at shutdown. The load
 * methods read the snapshots back and must be called to restore state after a restart. Other
 * methods publish register and deregister events, mirror each registration into a database row,
 * and turn the maps into summaries for display.
 */
package com.welrozo.service;

import com.welrozo.condition.EnableIMSV2_SERVER;
import com.welrozo.condition.EnableRedisPubSub;
import com.welrozo.db.telephony.main.entity.SipRegistrations_v2;
import com.welrozo.db.telephony.main.repository.SipRegistrationRepositoryV2;
import com.welrozo.db.telephony.pbx.entity.Extension;
import com.welrozo.db.telephony.pbx.repository.ExtensionsRepository;
import com.welrozo.helper.Constants;
import com.welrozo.ims.FeatureIMSStateMachine;
import com.welrozo.ims.HelperIMS;
import com.welrozo.ims.ImsV2ServerIMS;
import com.welrozo.ims.ImsV2Subscriptions;
import com.welrozo.interfaces.sip.address.SipURI;
import com.welrozo.model.CallbackObject;
import com.welrozo.model.RegisterUser;
import com.welrozo.model.SubscriberUser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Conditional;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The bean exists only when both the EnableRedisPubSub and EnableIMSV2_SERVER conditions match.
 */
@Service
@Conditional({ EnableRedisPubSub.class, EnableIMSV2_SERVER.class})
public class IMSV2ServerService {
	// Passed as the first argument to every printCustomLogs call so those log lines carry this
	// class's tag.
	String className = "IMSV2ServerService";
	// Redis keys for the two callback maps, written through the local template;
	// saveCallbackOnRedis and loadCallbackFromRedis must use the same keys.
	private final static String CALLBACKMAPKEY = "v2CallbackMap";
	private final static String CALLBACKWITHTIMEKEY = "v2CallbackWithTimeMap";

	private static final Logger logger = LogManager.getLogger(IMSV2ServerService.class);
	
    // When absent, saveCallbackOnRedis and loadCallbackFromRedis return without doing anything.
    @Autowired(required = false)
    private Optional<FeatureIMSStateMachine> featureIMSStateMachine;
	
	@Autowired
	private ImsV2ServerIMS imsV2ServerIMS;
	
	// The subscription load and save return early when this is empty, but getSubscriptionMapData
	// and getSubsMap call get() directly and throw NoSuchElementException in that case.
	@Autowired
	private Optional <ImsV2Subscriptions> imsV2Subscriptions;
	
	// Holds subscriptions as a single JSON string under the key "subscriptions", separate from the
	// object-valued local template used for registrations, callbacks and pub/sub.
	@Autowired
	private RedisTemplate<String, String> dbRedisTemplate;

	@Autowired
	private ObjectMapper objectMapper;
	
	@Autowired
	private HelperIMS helperIMS;
	
	// Stores registerMap and the callback maps as objects and sends the register events;
	// isRedisConnectionUp reports false when this template is absent.
	@Autowired
	@Qualifier("localRedisTemplate")
	private Optional<RedisTemplate<String, Object>> redisTemplate;
	
	@Autowired
	SipRegistrationRepositoryV2 sipRegistrationRepositoryV2;
	
	@Autowired
	private ExtensionsRepository extensionsRepository;
		
	// A single thread, so one periodic save never overlaps the next; once
	// stopScheduledRegistrationAndSubscriptionSave shuts it down, it cannot run new tasks.
	private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

	


	// publishRegisterationEventonRedis sends to this channel when expireTime is positive, and to
	// DEREGISTERCHANNEL otherwise.
	private static final String REGISTERCHANNEL = "imsv2register";
	private static final String DEREGISTERCHANNEL = "imsv2deregister";

	// Static lists shared by every instance; in this class only loadUDPSubscribePacket appends to
	// them, and only to the UDP list.
	public static List<DatagramPacket> UDPSubscriptionPackets = new ArrayList<>();
	public static List<DatagramPacket> TCPSubscriptionPackets = new ArrayList<>();
	public static List<DatagramPacket> TLSSubscriptionPackets = new ArrayList<>();

	// Key for the registerMap snapshot, shared by storeRegisterMap and loadRegisterMap.
	private static final String REGISTERATIONKEY = "registerMap";

	// Payload sent by publishRegisterationEventonRedis; how it appears on the channel depends on
	// the local template's value serializer.
	@Getter
	@Setter
	@AllArgsConstructor
	@ToString
	public static class RegisterUserEvent {
	    private String extension;   // phone number
	    private String ipAddress;
	    private int port;
	    private int expireTime; 
	}
	
	// A non-static inner class, so each instance is tied to this service; getExtensionDetail and
	// getPhoneExtensionData fill it, and both replace the default status with "registered" or
	// "unregistered".
	@Getter
	@Setter
	@EqualsAndHashCode
	@ToString
	public class PhoneExtensionDTO 
	{
	    private String extension = "";

	    private String remoteIpAddress = "";
	    private String lastRegisterTime = "";
	    private Integer expireToken = 0;
	    private String expiresAt = "";
	    private String registerIp = "";
	    private String registerTransport = "";

	    private String status = "UnRegistered";  // registered / unregistered
	}

	// Clears the sgwUser flag on the extension's row when a live registration arrives. It skips
	// the update when the extensions database does not answer a count query, or when expireTime is
	// not positive. Errors are logged and not rethrown.
	public void setSgwUserOff(String extension, int expireTime)
	{
		String functionName = "setSqwUserOff";
		
		try {
			// ---- DB Connection Check ----
	    	if (!isExtensionsDatabaseConnected()) 
	    	{
		            helperIMS.printCustomLogs(className,functionName, "warn",extension, extension,
		                            "Database connection is down. Skipping setsgwUser OFF operation for extension: " + extension);
		            return;
			}
	    	
	    	// For example, expireTime 3600 goes on to clear the flag, while 0 (a deregistration)
	    	// or a negative value leaves the row unchanged.
	    	if(expireTime <= 0)
	    	{
	    		helperIMS.printCustomLogs(className,functionName, "info",extension, extension,
                        "Due to expireTime is 0 .Skipping setsgwUser OFF operation for extension: " + extension);
	            return;
	    	}
			
			// An unknown extension is only logged, so nothing is created for it.
			Optional<Extension> optionalExtension = extensionsRepository.findByExtension(extension);
			
			if(optionalExtension.isPresent())
			{
				Extension extensionEntity = optionalExtension.get();
				extensionEntity.setSgwUser(false);
				extensionsRepository.save(extensionEntity);
				
				helperIMS.printCustomLogs(className,functionName, "info",extension, extension,
                        "Set SgwUser column to false for extension: " + extension+" in database");
			}
			else
			{
				helperIMS.printCustomLogs(className,functionName, "warn",extension, extension,
                        "Extension:" + extension + " not found in table. Skipping setsgwUser OFF operation.");
			}
		}
		catch (Exception e) {
			logger.error("Error while setting sgwuser off in database of extension {} -{} {}",extension,e.getMessage(),e);
		}
		
	}
	
	// Schedules the three Redis saves on one thread. The first run comes after one full period,
	// not at once: with a timer of 5, the first save runs at minute 5 and then every 5 minutes.
	public void startRedisScheduler() 
	{    
	    try 
	    {
	        // A value of zero or less turns periodic saving off; the shutdown save in
	        // stopScheduledRegistrationAndSubscriptionSave still runs.
	        if (Constants.REGISTRATION_SAVE_TIMER_IN_MINUTES > 0) 
	        {
	            scheduler.scheduleAtFixedRate(() -> 
	            {
	                try 
	                {
	                    
	                	// The saves run in sequence, so an exception in one skips the ones after
	                	// it for that tick only.
	                	storeRegisterMap();
	                	saveSubscribePacketInRedis();
	                	saveCallbackOnRedis();
	                } 
	                catch (Exception e1)
	                {
	                    // This catch is needed because an exception that escapes a
	                    // scheduleAtFixedRate task cancels all of its later runs.
	                    logger.error("Error during store check in startRedisScheduler method: {}", e1.getMessage(), e1);
	                }
	            }, Constants.REGISTRATION_SAVE_TIMER_IN_MINUTES, Constants.REGISTRATION_SAVE_TIMER_IN_MINUTES, TimeUnit.MINUTES);
	        } 
	        else 
	        {
	            logger.info("Scheduler will not start because REGISTRATION_SAVE_TIMER_IN_MINUTES is set to 0.");
	        }
	    } 
	    catch (Exception e) 
	    {
	        logger.error("Error in startRedisScheduler method {}", e);
	    }
	}

	// Stops the scheduler politely, waits up to 30 seconds for a running save to finish, then
	// forces it. The finally block then saves all three stores once more on the calling thread, so
	// changes since the last tick are kept even if the wait is interrupted.
	public void stopScheduledRegistrationAndSubscriptionSave() {
	    scheduler.shutdown();
	    try {
	        if (!scheduler.awaitTermination(30, TimeUnit.SECONDS)) 
	        {
	            logger.warn("Forcing stopScheduledRegistrationSave shutdown...");
	            scheduler.shutdownNow();
	        }
	    } 
	    catch (InterruptedException e)
	    {
	        logger.error("Error in  stopScheduledRegistrationAndSubscriptionSave method: {}", e.getMessage(), e);
	        scheduler.shutdownNow();
	    } 
	    finally 
	    {
	    	storeRegisterMap();
	    	saveSubscribePacketInRedis();
	    	saveCallbackOnRedis();
	    	
	        logger.info("Scheduler stopped and registerMap & subscription saved before shutdown.");
	    }
	}
	
	
	// Writes the callback maps only when the state machine is present, IMS_MODE is "IMSV2-SERVER"
	// and routing to the SIP server is on. Otherwise nothing is written, and no error is logged.
	private void saveCallbackOnRedis() {

	    String functionName = "saveCallbackOnRedis";
	    
		if(!(featureIMSStateMachine.isPresent() && Constants.IMS_MODE.equals("IMSV2-SERVER") 
		        &&  Constants.IMSV2_ROUTETO_SIPSERVER))
		{
			return;
		}
		
	    if (!isRedisConnectionUp()) 
	    {
	        logger.info("RedisConnection is down for saveCallbackOnRedis. Skipping save operation");
	        return;
	    }

	    try {
	        // The merged map from mergeAllCallbackMaps is stored under CALLBACKMAPKEY, and the
	        // time-ordered sets from getCallBackMap under CALLBACKWITHTIMEKEY; each key is deleted
	        // and then set.
	        ConcurrentHashMap<String, ConcurrentLinkedDeque<String>> callbackMap =
	        						featureIMSStateMachine.get().mergeAllCallbackMaps();
	        
	        ConcurrentHashMap<String, ConcurrentSkipListSet<CallbackObject>> callbackWithTimeMap =
	        		featureIMSStateMachine.get().getCallBackMap();
	        
	        redisTemplate.get().delete(CALLBACKMAPKEY);

	        redisTemplate.get().opsForValue().set(CALLBACKMAPKEY, callbackMap);
	        
	        redisTemplate.get().delete(CALLBACKWITHTIMEKEY);

	        redisTemplate.get().opsForValue().set(CALLBACKWITHTIMEKEY, callbackWithTimeMap);

	        helperIMS.printCustomLogs(className,functionName, "info", null,null,
	                "Saved callbackMap (" + callbackMap.size() + " entries) to Redis Database");

	    } catch (Exception e) {
	        logger.error("Error in saveCallbackOnRedis: {}", e.getMessage(), e);
	    }
	}

	// Restores both callback maps into the state machine. Unlike the save, it checks only that the
	// state machine is present, not the mode flags. Each key is handled on its own, so a missing
	// key only logs a warning and the other is still loaded.
	public void loadCallbackFromRedis() {
	    
		if(!featureIMSStateMachine.isPresent())
		{
			return;
		}
		
		if (!isRedisConnectionUp()) {
	        logger.warn("Redis connection down. Skipping callback load.");
	        return;
	    }

	    try 
	    {
	        Object result = redisTemplate.get().opsForValue().get(CALLBACKMAPKEY);
	        Object callbackWithTime = redisTemplate.get().opsForValue().get(CALLBACKWITHTIMEKEY);

	        // Only the outer type is checked; the element types come from the unchecked cast, so
	        // they depend on what the local template's serializer produced.
	        if (result != null && result instanceof Map) 
	        {
	            @SuppressWarnings("unchecked")
	            Map<String, ConcurrentLinkedDeque<String>> callbackData =
	                    (Map<String, ConcurrentLinkedDeque<String>>) result;

	            // putAll merges the stored entries into the existing backward callback map, and a
	            // stored entry replaces a live one with the same key.
	            featureIMSStateMachine.get().getBackwardcallbackMap().putAll(callbackData);
	            logger.info("loaded callback entries from Redis into StateMachine");
	        } 
	        else 
	        {
	            logger.warn("No callback found in Redis.");
	        }
	        
	        if (callbackWithTime != null && callbackWithTime instanceof Map) 
	        {
	            @SuppressWarnings("unchecked")
	            Map<String, ConcurrentSkipListSet<CallbackObject>> callbackWithTimeData =
	                    (Map<String, ConcurrentSkipListSet<CallbackObject>>) callbackWithTime;

	            featureIMSStateMachine.get().getCallBackMap().putAll(callbackWithTimeData);
	            logger.info("loaded callbackWithTime entries from Redis into featureIMSStateMachine");
	        }
	        else
	        {
	        	logger.warn("No callbackWithTime found in Redis.");
	        }

	    } catch (Exception e) {
	        logger.error("Error loading callback and callbackWithTime from Redis: {}", e.getMessage(), e);
	    }
	}


	

	// Replaces the Redis copy of registerMap with the live map. When the live map is empty the
	// write is skipped, so the last stored snapshot stays in Redis.
	private void storeRegisterMap() {
		
		 String functionName = "storeRegisterMap";
		 
		if(!isRedisConnectionUp())
		{
			return;
		}
		
		try {
			if (imsV2ServerIMS.registerMap.isEmpty()) {
				
			logger.info("No registrations available in Map to save in Redis." + "Skipping save operation");
			return;
			}

			redisTemplate.get().delete(REGISTERATIONKEY);
			redisTemplate.get().opsForValue().set(REGISTERATIONKEY, imsV2ServerIMS.registerMap);

			 helperIMS.printCustomLogs(className,functionName, "info", null,null, 
            		 "Saved RegisterMap to Redis Database");

		} 
		catch (Exception e) 
		{
			logger.error("Error loading in storeRegisterMap from Redis: {}", e.getMessage(), e);
		}
	}


	// Merges the stored registrations into the live registerMap, and a stored user replaces a live
	// entry with the same key. All exceptions are caught here, so the declared
	// JsonProcessingException never reaches the caller.
	public void loadRegisterMap() throws JsonProcessingException {
	    
	   
		if(!isRedisConnectionUp())
		{
			return;
		}
		
		try
		{
			Object result = redisTemplate.get().opsForValue().get(REGISTERATIONKEY);
	        if (result != null && result instanceof Map) 
	        {
	            @SuppressWarnings("unchecked")
	            Map<String, RegisterUser> regData = (Map<String, RegisterUser>) result;

	            imsV2ServerIMS.registerMap.putAll(regData);

	            logger.info("Loaded {} registrations from Redis.Stored in RegisterMap", imsV2ServerIMS.registerMap.size());
	        } 
	        else 
	        {
	            logger.warn("No registerMap found in Redis.");
	        }

		} catch (Exception e) {
		    logger.error("Error loading registerMap from Redis: {}", e.getMessage(), e);
		}
	}

	

	
	// Rebuilds live subscriptions from the JSON under "subscriptions". Only subscribers that are
	// not expired and use UDP are kept; each one gets a rebuilt packet and is put into
	// subscriptionsMap. For example, a subscriber with transport "udp" whose expirationTime is
	// later than now is kept, while a TCP subscriber or an expired one is dropped.
	public void loadSubscribePacketFromRedis() 
	{
		try 
		{
			if(!imsV2Subscriptions.isPresent())
			{
				return;
			}
			    if (!isRedisConnectionUp()) 
			    {
			        return;
			    }

			    // This is the key that saveSubscribePacketInRedis writes.
			    String jsonSubscriptions = dbRedisTemplate.opsForValue().get("subscriptions");
			    
			    if (jsonSubscriptions == null) 
			    {
			        logger.info("No subscription data found in Redis.");
			        return;
			    }

			    Map<String, List<SubscriberUser>> redisMap =
			            objectMapper.readValue(jsonSubscriptions,
			                    new TypeReference<Map<String, List<SubscriberUser>>>() {});
			    
			    if (redisMap == null || redisMap.isEmpty()) 
			    {
			        logger.info("No subscriptions found in Redis.");
			        return;
			    }

			    Map<String, List<SubscriberUser> > filteredMap = new ConcurrentHashMap<>();
			    long currentTime = System.currentTimeMillis();
			    int count = 0;

			    for (Map.Entry<String, List<SubscriberUser>> entry : redisMap.entrySet()) {
			        List<SubscriberUser> users = entry.getValue();
			        if (users == null || users.isEmpty()) continue;

			        List<SubscriberUser> validUdpUsers = new ArrayList<>();

			        for (SubscriberUser subscribeEntity : users) 
			        {
			        	if(subscribeEntity == null)
			        	{
			        		continue;
			        	}
			            // Compared against System.currentTimeMillis, the same clock
			            // saveSubscribePacketInRedis uses when it chooses what to store.
			            boolean notExpired = subscribeEntity.getExpirationTime() > currentTime;
			            boolean isUdp = "UDP".equalsIgnoreCase(subscribeEntity.getTransport());

			            if (notExpired && isUdp) 
			            {
			                validUdpUsers.add(subscribeEntity);

			                // One packet is added for each surviving subscriber, not one for each
			                // service key.
			                loadUDPSubscribePacket(
			                        subscribeEntity.getRequest(),
			                        subscribeEntity.getHostAddress(),
			                        subscribeEntity.getHostPort()
			                );

			                count++;
			            }
			        }

			        if (!validUdpUsers.isEmpty()) 
			        {
			            filteredMap.put(entry.getKey(), validUdpUsers);
			        }
			    }

			    // Clearing before putAll makes the stored snapshot replace the live subscriptions
			    // instead of merging into them, and services with no surviving subscribers are
			    // left out.
			    imsV2Subscriptions.get().subscriptionsMap.clear();
			    imsV2Subscriptions.get().subscriptionsMap.putAll(filteredMap);

			    logger.info("Loaded {} active subscriptions from Redis.", count);

		} catch (JsonProcessingException e) {
			logger.error("Error while parsing subscriptions from Redis: {}", e.getMessage());
		} catch (Exception e) {
			logger.error("Error in loadSubscribePacketFromRedis Method: {}", e.getMessage());
		}
	}


	// Turns a stored request string into a DatagramPacket addressed to hostIp and hostPort, and
	// appends it to UDPSubscriptionPackets. getBytes uses the platform default charset. If the
	// host cannot be resolved, the packet is dropped and the error logged. A null string throws
	// before the try, and the caller's catch then ends the whole load.
	public void loadUDPSubscribePacket(String subscribePacketString, String hostIp, int hostPort) {
 
		 byte[] dummyPacketArray = subscribePacketString.getBytes();

		 DatagramPacket dummyPacket = new DatagramPacket(dummyPacketArray, dummyPacketArray.length);
		
		 try {
		
		 	InetAddress inetAddress = InetAddress.getByName(hostIp);
		 	dummyPacket.setAddress(inetAddress);
		 	dummyPacket.setPort(hostPort);
		 	UDPSubscriptionPackets.add(dummyPacket);
		 } catch (Exception e) {
		 	logger.error("Error while setting InetAddress error -{}", e.getLocalizedMessage());
		 	e.printStackTrace();
		 }
	}

	


	
	// Builds a JSON snapshot of the subscriptions that have not expired, writes it to Redis, and
	// then removes the expired ones from the live store. Each user is checked under its own lock
	// with a 2-second timeout. A user whose lock cannot be taken in time is neither saved nor
	// removed in this round.
	private void saveSubscribePacketInRedis() {
        try 
        {
        	if(!imsV2Subscriptions.isPresent())
        	{
        		return;
        	}
        	
            Map<String, List<SubscriberUser>> serviceSubscriptions =
                    imsV2Subscriptions.get().getSubscriptions();

            if (serviceSubscriptions == null || serviceSubscriptions.isEmpty()) {
                logger.info("No subscriptions found. Skipping save operation to Redis.");
                return;
            }


            Map<String, List<SubscriberUser>> filteredSubscriptions = new HashMap<>();
            List<SubscriberUser> expiredSubscriptions = new ArrayList<>();

            for (Map.Entry<String, List<SubscriberUser>> entry : serviceSubscriptions.entrySet()) {
                List<SubscriberUser> users = entry.getValue();
                if (users == null || users.isEmpty()) continue;
                // A copy taken under the list's lock, as a SUBSCRIBE may change the list meanwhile.
                synchronized (users) {
                    users = new ArrayList<>(users);
                }

                List<SubscriberUser> validUsersForService = new ArrayList<>();

                for (SubscriberUser subscribedByUser : users) {
                    // unlock in the finally block runs only after tryLock has succeeded, so a lock
                    // that was not acquired is never released here.
                    if (subscribedByUser.getLock().tryLock(2, TimeUnit.SECONDS)) {
                        try {
                            if (subscribedByUser.getExpirationTime() > System.currentTimeMillis()) {
                                validUsersForService.add(subscribedByUser);
                            } else {
                                expiredSubscriptions.add(subscribedByUser);
                            }
                        } catch (Exception e) {
                            logger.error("Error while processing subscription: {}. Error: {}", subscribedByUser.getRequest(), e.getMessage());
                        } finally {
                            subscribedByUser.getLock().unlock();
                        }
                    }
                }

                // Services whose users have all expired, or whose locks all timed out, are left
                // out of the snapshot entirely.
                if (!validUsersForService.isEmpty()) {
                    filteredSubscriptions.put(entry.getKey(), validUsersForService);
                }
            }

            // Serialized from a HashMap, so the order of services in the JSON is not kept.
            String jsonSubscriptions = objectMapper.writeValueAsString(filteredSubscriptions);

            dbRedisTemplate.delete("subscriptions");
            dbRedisTemplate.opsForValue().set("subscriptions", jsonSubscriptions);

            logger.info("Saved subscription entities to Redis Database");

          
            // Removal happens after the write and outside the per-user locks, using the
            // subscribedTo, subscriber and callId of each expired entry.
            for (SubscriberUser expiredSub : expiredSubscriptions) 
            {
                imsV2Subscriptions.get().removeV2Subscription(
                        expiredSub.getSubscribedTo(),
                        expiredSub.getSubscriber(),
                        expiredSub.getCallId()
                );
            }

        }
        catch (JsonProcessingException e)
        {
            logger.error("Error converting subscriptions to JSON: {}", e.getMessage(), e);
        } 
        catch (Exception e) 
        {
            logger.error("Error in processing saveSubscribePacketInRedis Method: {}", e.getMessage(), e);
        }
    }

	// Sends one register or deregister event through the local template. For example, expireTime
	// 3600 goes to "imsv2register", while 0 or a negative value goes to "imsv2deregister". When
	// Redis is reported down, nothing is sent.
	public void publishRegisterationEventonRedis(String extension, String IpAddress, int port, int expireTime) {
	    String functionName = "publishRegisterationEventonRedis";

	    if (!isRedisConnectionUp()) {
	        return;
	    }

	    try {
	    	 RegisterUserEvent event =
	                 new RegisterUserEvent(extension, IpAddress, port, expireTime);

	        String channel = (expireTime > 0) ? REGISTERCHANNEL : DEREGISTERCHANNEL;

	        redisTemplate.get().convertAndSend(channel, event);

	        helperIMS.printCustomLogs(
	                className,
	                functionName,
	                "info",
	                extension,
	                extension,
	                "Extension: " + extension + " published on redis channel : " + channel + " data  : " + event
	        );

	    } catch (Exception e) {
	        logger.error("Error in publishRegisterationEventonRedis: {}", e.getMessage(), e);
	    }
	}


	
	// Returns the live registerMap itself, or null when it is null or empty, so callers must
	// handle null, and anything they change affects the registrations.
	public ConcurrentHashMap<String, RegisterUser> showRegistrationData()
	{
		try {
			
			if(imsV2ServerIMS.registerMap== null || imsV2ServerIMS.registerMap.isEmpty())
			{
				return null;
			}
			return imsV2ServerIMS.registerMap;
		} catch (Exception e) {
			logger.error("Error while fetching registration data", e);
		}
		return null;
	}


    // True when the local template is present and has a connection factory; no command is sent to
    // the Redis server.
    private boolean isRedisConnectionUp() {
        try {
            if (!redisTemplate.isPresent()) {
                return false;
            }

            RedisTemplate<String, Object> template = redisTemplate.get();
            RedisConnectionFactory connectionFactory = template.getConnectionFactory();

            if (connectionFactory != null) {
                return true;
            } else {
                return false;
            }

        } catch (Exception e) {
            return false;
        }
    }


	// Passes the call ID straight to ImsV2ServerIMS.
	public void releaseblf(String callId) {
		imsV2ServerIMS.releaseblf(callId);
	}
	
    // Lists subscribers whose expires value is greater than the current epoch seconds. A null
    // search returns every extension; otherwise an extension must contain the search text. For
    // example, a subscriber with expires 100 is kept when the current epoch is 99 and dropped when
    // it is 100, and extensions left with no subscribers are omitted.
    public Map<String, List<SubscriberUser>> getSubscriptionMapData(String search) {

        Map<String, List<SubscriberUser>> resultMap = new LinkedHashMap<>();

        Map<String, List<SubscriberUser>> subMap = imsV2Subscriptions.get().subscriptionsMap;

        long currentEpoch = System.currentTimeMillis() / 1000;

        for (Map.Entry<String, List<SubscriberUser>> entry : subMap.entrySet()) {

            String extension = entry.getKey();

            // Search filter
            if (search != null && !extension.contains(search)) 
            {
                continue;
            }

            // Filter only subscribers with expires > currentEpoch, under the list's lock as a
            // SUBSCRIBE may change it meanwhile
            List<SubscriberUser> validSubscribers;
            synchronized (entry.getValue()) {
                validSubscribers = entry.getValue().stream()
                        .filter(sub -> sub.getExpires() > currentEpoch)
                        .collect(Collectors.toList());
            }

            // Only add extension if we still have valid subscribers
            if (!validSubscribers.isEmpty()) 
            {
                resultMap.put(extension, validSubscribers);
            }
        }

        return resultMap;
    }

	// Builds a detail view for one registered extension, or returns null when it is not in
	// registerMap. The status is "registered" only when expireToken is non-zero and the current
	// millisecond time is before expireTime. The remote address comes from parsing the contact as
	// a SIP URI, and a parse or cast error makes the method return null.
	public PhoneExtensionDTO getExtensionDetail(String extension) {
		
		try {
			if (!imsV2ServerIMS.registerMap.containsKey(extension))
		    {
		        return null;
		    }

		    RegisterUser user = imsV2ServerIMS.registerMap.get(extension);

		    PhoneExtensionDTO dto = new PhoneExtensionDTO();

		    dto.setExtension(extension);
		    dto.setExpireToken(user.getExpireToken());
		    dto.setLastRegisterTime(user.getLastRegistrationTime());
		    dto.setExpiresAt(user.getExpiresAt());
		    dto.setRegisterIp(user.getRegisterDomain());
		    dto.setRegisterTransport(user.getListeningTransport());

		    String status =
		        (user.getExpireToken() != 0 &&
		         System.currentTimeMillis() < user.getExpireTime())
		            ? "registered" : "unregistered";

		    dto.setStatus(status);
		    
		    SipURI contactUri =  (SipURI) helperIMS.getAddressFactory().createURI(user.getContact());
		    
		    dto.setRemoteIpAddress(contactUri.getHost()+":"+contactUri.getPort());

		    return dto;
		} catch (Exception e) {
			
			logger.info("Error in getExtensionDetail method for extension {} \n {}", extension, e);
		}
		return null;
	}
	
	// Returns a two-element list: a summary of counts, then a map of the extensions whose fourth
	// data field (index 3) equals "phone", ignoring case. For example, three phones — one with
	// token 3600 and a future expireTime, one with token 0, and one missing from registerMap —
	// give totalPhones 3, registeredPhones 1 and unregisteredPhones 2.
	public List<Object> getPhoneExtensionData(String search)
	{
	    Map<String, PhoneExtensionDTO> phonesMap = new LinkedHashMap<>();

	    Map<String, List<String>> phoneExtensionMap = helperIMS.getExtensionMap();
	    Map<String, RegisterUser> phoneRegisterMap = imsV2ServerIMS.registerMap;

	    int registered = 0;
	    int unregistered = 0;

	    for (Map.Entry<String, List<String>> entry : phoneExtensionMap.entrySet()) {

	        String extension = entry.getKey();

	        if (search != null && !extension.contains(search)) {
	            continue;
	        }

	        List<String> data = entry.getValue();

	        // The size check stops get(3) from throwing on entries with fewer than four fields.
	        if (data.size() > 3 && "phone".equalsIgnoreCase(data.get(3))) {

	            PhoneExtensionDTO dto = new PhoneExtensionDTO();
	            dto.setExtension(extension);

	            RegisterUser user = phoneRegisterMap.get(extension);

	            if (user != null) 
	            {
	                // Unlike getExtensionDetail, the remote address here comes from the stored
	                // remote IP, not from the parsed contact.
	                dto.setRemoteIpAddress(user.getRemoteIpAddress());
	                dto.setExpireToken(user.getExpireToken());
	                dto.setLastRegisterTime(user.getLastRegistrationTime());
	                dto.setExpiresAt(user.getExpiresAt());
	                dto.setRegisterIp(user.getRegisterDomain());
	                dto.setRegisterTransport(user.getListeningTransport());

	                String status =
	                        (user.getExpireToken() != 0 &&
	                         System.currentTimeMillis() < user.getExpireTime())
	                                ? "registered" : "unregistered";

	                dto.setStatus(status);

	                if ("registered".equals(status)) {
	                    registered++;
	                } else {
	                    unregistered++;
	                }

	            } else {
	                dto.setStatus("unregistered");
	                unregistered++;
	            }

	            phonesMap.put(extension, dto);
	        }
	    }

	    Map<String, Integer> summary = new LinkedHashMap<>();
	    summary.put("totalPhones", phonesMap.size());
	    summary.put("registeredPhones", registered);
	    summary.put("unregisteredPhones", unregistered);

	    List<Object> result = new ArrayList<>();
	    result.add(summary);
	    result.add(phonesMap);

	    return result;
	}


    // Probes the registration table with a count query; any exception counts as not connected.
    private boolean isDatabaseConnected() 
    {
        try 
        {
        	 sipRegistrationRepositoryV2.count();
            return true;
        } 
        catch (Exception e) 
        {
            return false;
        }
    }
    
    // The same probe against the extensions table, used by setSgwUserOff.
    private boolean isExtensionsDatabaseConnected() 
    {
        try 
        {
        	extensionsRepository.count();
            return true;
        } 
        catch (Exception e) 
        {
            return false;
        }
    }
	
	// Mirrors one registration into the database inside a transaction on switchTransactionManager.
	// An expireToken of 0 deletes the user's row; any other value replaces the old row with a new
	// one. Errors are logged and not rethrown.
	@Transactional(transactionManager = "switchTransactionManager")
	public void saveRegisterationsInDatabase(RegisterUser userObj, String user, String userAgent) {

	    String functionName = "saveRegisterationsInDatabase";
	    try {

	        // ---- DB Connection Check ----
	        if (!isDatabaseConnected()) {
	            helperIMS.printCustomLogs(
	                    className,
	                    functionName,
	                    "warn",
	                    user, user,
	                    "Database connection is down. Skipping DB operation for user: " + user
	            );
	            return;
	        }
	        
	        if(userObj == null)
	        {
	            helperIMS.printCustomLogs(
	                    className,
	                    functionName,
	                    "warn",
	                    user, user,
	                    "RegisterUser Object is null. Skipping DB operation for user: " + user
	            );
	            return;
	        }
	        
	        String callId = userObj.getCallId();
	        
	        // A deregistration deletes by callId when that row exists, and otherwise deletes by
	        // user and contact; either way nothing is inserted.
	        if (userObj.getExpireToken() == 0) {
	        	if (sipRegistrationRepositoryV2.existsById(callId)) 
	        	{
		            sipRegistrationRepositoryV2.deleteById(callId);

		            helperIMS.printCustomLogs(
		                    className,
		                    functionName,
		                    "info",
		                    user, user,
		                    "Due to expireTime is 0. Removed Entry from DB for user: " + user + " and callId: " + callId
		            );
	        	}
	        	else 
	        	{
	        		sipRegistrationRepositoryV2.deleteBySipUserAndContact(user, userObj.getContact());

		            helperIMS.printCustomLogs(
		                    className,
		                    functionName,
		                    "info",
		                    user, user,
		                   "Due to expireTime is 0. Removed Entry from DB for user: " + user + " and contact: " + userObj.getContact()
		            );
	            }
	            return;
	        }
	        
	        // If an entry already exists with the same callId, or otherwise for the same sipUser, delete it first
	        if (sipRegistrationRepositoryV2.existsById(callId)) 
	        {
	            sipRegistrationRepositoryV2.deleteById(callId);

	            helperIMS.printCustomLogs(
	                    className,
	                    functionName,
	                    "info",
	                    user, user,
	                    "Removed existing entry from DB for user: " + user + " and callId: " + callId + " before inserting new entry"
	            );
	        } 
	        else 
	        {
	            // Delete any existing entry with the same sipUser but different callId
	            int deleted = sipRegistrationRepositoryV2.deleteBySipUser(user);
	            if(deleted > 0) 
	            {
	                 helperIMS.printCustomLogs(
	                    className,
	                    functionName,
	                    "info",
	                    user, user,
	                    "Removed duplicate entry from DB for user: " + user + " and callId: " + callId + " before inserting new entry"
	                 );
	            }
	        }
	        
	        SipRegistrations_v2 entity = new SipRegistrations_v2();

	        entity.setCallId(callId);
	        entity.setSipUser(user);
	        entity.setSipHost(userObj.getRegisterDomain());
	        entity.setPresenceHosts(userObj.getRegisterDomain());
	        entity.setContact(userObj.getContact());
	        entity.setStatus("Registered(" + userObj.getListeningTransport() + ")");
			// Set current Unix epoch time
	        entity.setPingExpires((int) (System.currentTimeMillis() / 1000));
	        entity.setPingStatus("Reachable");
	        entity.setExpires(userObj.getExpireTime());
	        entity.setServerUser(user);
	        entity.setNetworkIp(userObj.getRemoteIpAddress());
	        entity.setNetworkPort(String.valueOf(userObj.getRemotePort()));
	        entity.setSipUsername(user);
	        entity.setSipRealm(Constants.LISTEN_IP_ADDRESS);
	        entity.setMwiUser(user);
	        entity.setMwiHost(userObj.getRegisterDomain());
	        entity.setOrigServerHost(Constants.LISTEN_IP_ADDRESS);
	        entity.setOrigHostname("sipserver");
			// A null user agent is stored as an empty string.
			entity.setUserAgent(userAgent != null ? userAgent : "");
	        entity.setSubHost(userObj.getRegisterDomain());

	        sipRegistrationRepositoryV2.save(entity);

	        helperIMS.printCustomLogs(
	                className,
	                functionName,
	                "info",
	                user, user,
	                "Inserted new entry to DB for user: " + user + " and callId: " + callId + " successfully"
	        );

	    } catch (Exception e) {

	        logger.error("Error while saving/deleting registration for {}: {}", user, e.getMessage(), e);
	    }
	}

	// Returns the subscriptions from getSubscriptions without any filtering; throws
	// NoSuchElementException when the subscriptions bean is absent.
	public Map<String, List<SubscriberUser>> getSubsMap() 	
	{
		return imsV2Subscriptions.get().getSubscriptions();
	}

}
