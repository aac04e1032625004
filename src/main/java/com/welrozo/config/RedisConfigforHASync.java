/*
 * Subscribes this node to Redis publish/subscribe channels for HA sync and builds a JSON template
 * on the same connection. One Jedis connection factory, aimed at the host and port held in
 * Constants, backs both the template and the listener container. Eight channel names come from
 * properties, and each becomes a ChannelTopic bean. The container routes each topic to one of five
 * listeners, which get the repositories and FeatureIMSService injected here. The factory and
 * template catch any exception, and the container a connection failure; each then logs and returns
 * null rather than stopping startup.
 */
package com.welrozo.config;

import com.welrozo.condition.EnableFEATUREIMS_SERVER;
import com.welrozo.condition.EnableHASync;
import com.welrozo.condition.EnableRedisPubSub;
import com.welrozo.db.telephony.main.repository.RecoveryRepository;
import com.welrozo.db.telephony.main.repository.SipRegistrationRepository;
import com.welrozo.db.telephony.main.repository.SipSubscriptionRepository;
import com.welrozo.helper.Constants;
import com.welrozo.messaging.CallbackMessageListener;
import com.welrozo.messaging.ControlSyncMessageListener;
import com.welrozo.messaging.RecoveryMessageListener;
import com.welrozo.messaging.RegistrationMessageListener;
import com.welrozo.messaging.SubscriptionMessageListener;
import com.welrozo.service.FeatureIMSService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.RedisConnectionFailureException;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.listener.ChannelTopic;
import org.springframework.data.redis.listener.RedisMessageListenerContainer;
import org.springframework.data.redis.listener.adapter.MessageListenerAdapter;
import org.springframework.data.redis.serializer.GenericJackson2JsonRedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;

/**
 * Spring registers this class's beans only when all three listed conditions match; if any one
 * fails, this class creates no listener container, no topics and no redisTemplate.
 */
@Configuration
@Conditional({EnableRedisPubSub.class, EnableHASync.class, EnableFEATUREIMS_SERVER.class})
public class RedisConfigforHASync {

    private static final Logger logger = LogManager.getLogger(RedisConfigforHASync.class);

    // Each channel property must be present: these placeholders have no default, so a missing key
    // stops bean creation at startup.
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

    @Value("${redis.recoveryAddHASyncChannel}")
    private String recoveryAddHASyncChannel;

    @Value("${redis.recoveryRemoveHASyncChannel}")
    private String recoveryRemoveHASyncChannel;

    @Value("${redis.controlHASyncChannel}")
    private String controlHASyncChannel;


    // These are not used by this class itself; they are handed to the listener constructors below,
    // and featureIMSService is shared by the registration, callback and control listeners.
    @Autowired
    private SipRegistrationRepository sipRegistrationRepository;
    @Autowired
    private SipSubscriptionRepository sipSubscriptionRepository;

    @Autowired
    private RecoveryRepository recoveryRepository;
    @Autowired
    private FeatureIMSService featureIMSService;


    //REDIS FOR HASYNC
    @Bean(name = "jedisConnectionFactoryPubSub")
    public JedisConnectionFactory jedisConnectionFactoryPubSub() {
        // Building the factory does not connect to Redis, so an unreachable server shows up later,
        // on first use, not here; the catch covers errors raised while the configuration is filled
        // in, such as a port that is not positive.
        try {
            RedisStandaloneConfiguration remoteConfig = new RedisStandaloneConfiguration();
            remoteConfig.setHostName(Constants.REDIS_IP);
            remoteConfig.setPort(Constants.REDIS_PORT);
            return new JedisConnectionFactory(remoteConfig);
        }
        catch (Exception e) {
            logger.error("Failed to create Redis PUBLISH connection", e);
            return null;
        }
    }

    // Spring Boot's own auto-configured template uses the name redisTemplate and is skipped when a
    // bean of that name exists, so this bean takes its place.
    @Bean(name = "redisTemplate")
    public RedisTemplate<String, Object> pubSubRedisTemplate() {
        try {
            // The class is a proxied @Configuration, so this call returns the singleton factory
            // bean rather than building a second factory; the template and the container therefore
            // share one.
            JedisConnectionFactory connectionFactory = jedisConnectionFactoryPubSub();

            if (connectionFactory == null) {
                logger.warn("Redis connection factory is null, Pub-Sub template can not created.");
                return null;
            }

            RedisTemplate<String, Object> template = new RedisTemplate<>();
            template.setConnectionFactory(connectionFactory);
            // Keys are plain strings, and values go out as JSON carrying their type, so a
            // receiving node needs the same classes to read them back as typed objects.
            template.setKeySerializer(new StringRedisSerializer());
            template.setValueSerializer(new GenericJackson2JsonRedisSerializer());
            return template;
        }
        catch (Exception e) {
            logger.error("Failed to create Redis Pub-Sub template", e);
            return null;
        }
    }

    @Bean
    public RegistrationMessageListener registrationMessageListener() {
        return new RegistrationMessageListener(sipRegistrationRepository, featureIMSService);
    }

    @Bean(name = "registrationListenerAdapter")
    public MessageListenerAdapter registrationListenerAdapter(RegistrationMessageListener registrationMessageListener) {
        // The adapter passes each message to the delegate, calling onMessage directly when the
        // delegate implements MessageListener and otherwise calling the adapter's default handler
        // method by reflection.
        return new MessageListenerAdapter(registrationMessageListener);
    }

    @Bean
    public CallbackMessageListener callbackMessageListener() {
        // One callback listener serves three channels (see redisContainer), so plain, time-add and
        // time-remove callback messages all arrive at the same instance.
        return new CallbackMessageListener(featureIMSService);
    }

    @Bean(name = "callbackListenerAdapter")
    public MessageListenerAdapter callbackListenerAdapter(CallbackMessageListener callbackMessageListener) {
        return new MessageListenerAdapter(callbackMessageListener);
    }

    @Bean
    public SubscriptionMessageListener subscriptionMessageListener() {
        return new SubscriptionMessageListener(sipSubscriptionRepository);
    }

    @Bean(name = "subscriptionListenerAdapter")
    public MessageListenerAdapter subscriptionListenerAdapter(SubscriptionMessageListener subscriptionMessageListener) {
        return new MessageListenerAdapter(subscriptionMessageListener);
    }

    @Bean
    public RecoveryMessageListener recoveryMessageListener() {
        // This listener is registered on both the recovery add and recovery remove channels.
        return new RecoveryMessageListener(recoveryRepository);
    }

    @Bean(name = "recoveryMessageListenerAdapter")
    public MessageListenerAdapter recoveryMessageListenerAdapter(RecoveryMessageListener recoveryMessageListener) {
        return new MessageListenerAdapter(recoveryMessageListener);
    }

    @Bean
    public ControlSyncMessageListener controlSyncMessageListener() {
        return new ControlSyncMessageListener(featureIMSService);
    }

    @Bean(name = "controlSyncListenerAdapter")
    public MessageListenerAdapter controlSyncListenerAdapter(ControlSyncMessageListener controlSyncMessageListener) {
        return new MessageListenerAdapter(controlSyncMessageListener);
    }


    // Five MessageListenerAdapter beans exist, so each parameter needs its qualifier; injection by
    // type alone could not choose among them.
    @Bean
    public RedisMessageListenerContainer redisContainer(@Qualifier("registrationListenerAdapter") MessageListenerAdapter registrationListenerAdapter,
                                                        @Qualifier("callbackListenerAdapter") MessageListenerAdapter callbackListenerAdapter,
                                                        @Qualifier("subscriptionListenerAdapter") MessageListenerAdapter subscriptionListenerAdapter,
                                                        @Qualifier("recoveryMessageListenerAdapter") MessageListenerAdapter recoveryMessageListenerAdapter,
                                                        @Qualifier("controlSyncListenerAdapter") MessageListenerAdapter controlSyncListenerAdapter) {
        try {

            // Goes through the proxy as well, so the container subscribes over the same factory
            // the template uses; if that bean is null, no subscription is made.
            JedisConnectionFactory connectionFactory = jedisConnectionFactoryPubSub();

            if (connectionFactory == null) {
                logger.warn("Redis connection factory is null, listener container not created in redisContainer method");
                return null;
            }

            RedisMessageListenerContainer container = new RedisMessageListenerContainer();
            container.setConnectionFactory(connectionFactory);
            // Eight subscriptions on five adapters: the callback adapter takes three topics and
            // the recovery adapter two, so a new channel needs both a ChannelTopic bean and a line
            // here. Each topic call also goes through the proxy and returns its registered bean.
            container.addMessageListener(registrationListenerAdapter, registrationHASyncChannel());
            container.addMessageListener(callbackListenerAdapter, callbackHASyncChannel());
            container.addMessageListener(callbackListenerAdapter, callbackWithTimeAddHASyncChannel());
            container.addMessageListener(callbackListenerAdapter, callbackWithTimeRemoveHASyncChannel());
            container.addMessageListener(subscriptionListenerAdapter, subscriptionHASyncChannel());
            container.addMessageListener(recoveryMessageListenerAdapter, recoveryAddHASyncChannel());
            container.addMessageListener(recoveryMessageListenerAdapter, recoveryRemoveHASyncChannel());
            container.addMessageListener(controlSyncListenerAdapter, controlHASyncChannel());

            // The container is a lifecycle bean, so Spring starts it when the context finishes
            // refreshing, and that is when the channels are subscribed; a null return leaves this
            // node with no HA sync subscriptions.
            return container;
        }
        catch (RedisConnectionFailureException e) {
            logger.error("Redis is not available. Message listener container will not be initialized.", e);
            return null;
        }
    }


    // Each ChannelTopic matches its property value exactly as a channel name, not as a pattern, so
    // publishers must use the identical string.
    @Bean
    public ChannelTopic registrationHASyncChannel() {
        return new ChannelTopic(registrationHASyncChannel);
    }

    @Bean
    public ChannelTopic callbackWithTimeAddHASyncChannel() {
        return new ChannelTopic(callbackWithTimeAddHASyncChannel);
    }

    @Bean
    public ChannelTopic callbackWithTimeRemoveHASyncChannel() {
        return new ChannelTopic(callbackWithTimeRemoveHASyncChannel);
    }

    @Bean
    public ChannelTopic callbackHASyncChannel() {
        return new ChannelTopic(callbackHASyncChannel);
    }

    @Bean
    public ChannelTopic subscriptionHASyncChannel() {
        return new ChannelTopic(subscriptionHASyncChannel);
    }

    @Bean
    public ChannelTopic recoveryAddHASyncChannel() {
        return new ChannelTopic(recoveryAddHASyncChannel);
    }

    @Bean
    public ChannelTopic recoveryRemoveHASyncChannel() {
        return new ChannelTopic(recoveryRemoveHASyncChannel);
    }
    @Bean
    public ChannelTopic controlHASyncChannel() {
        return new ChannelTopic(controlHASyncChannel);
    }


}
