/*
 * Supplies a Redis connection factory and template aimed at a Redis server on the same machine,
 * active only when both listed conditions match. The template gets its connection by calling the
 * factory bean method, which the configuration proxy resolves to the one singleton factory. Either
 * bean logs and becomes null if it cannot be built.
 */
package com.welrozo.config;

import com.welrozo.condition.EnableIMSV2orFeatureIMS;
import com.welrozo.condition.EnableRedisPubSub;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.GenericJackson2JsonRedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;

@Configuration
@Conditional({EnableRedisPubSub.class, EnableIMSV2orFeatureIMS.class})
public class RedisConfigforIMSV2SERVERorFeatureIMS {
    private static final Logger logger = LogManager.getLogger(RedisConfigforIMSV2SERVERorFeatureIMS.class);

    //IMSV2 AND FEATURE SERVER LOCAL REDIS
    @Bean
    @Primary
    JedisConnectionFactory dbJedisConnectionFactory() {
        // Marked primary, so where another JedisConnectionFactory bean also exists, unqualified
        // injection by type gets this local one.
        try {
            RedisStandaloneConfiguration dbConfig = new RedisStandaloneConfiguration();
            // The loopback address and the standard Redis port are fixed in code rather than read
            // from properties.
            dbConfig.setHostName("127.0.0.1");
            dbConfig.setPort(6379);
            return new JedisConnectionFactory(dbConfig);
        }
        catch (Exception e) {
            logger.error("Failed to create Redis localhost connection", e);
            return null;
        }
    }

    // Not primary, so code that wants this template must ask for the name localRedisTemplate,
    // since another RedisTemplate of the same type may also exist.
    @Bean("localRedisTemplate")
    public RedisTemplate<String, Object> localRedisTemplate() {
        try {
            JedisConnectionFactory connectionFactory = dbJedisConnectionFactory();

            if (connectionFactory == null) {
                logger.warn("Redis connection factory is null, publish template can not created.");
                return null;
            }

            RedisTemplate<String, Object> template = new RedisTemplate<>();
            template.setConnectionFactory(connectionFactory);
            // Same serializers as the HA sync template: string keys, and values stored as JSON
            // with their type.
            template.setKeySerializer(new StringRedisSerializer());
            template.setValueSerializer(new GenericJackson2JsonRedisSerializer());
            return template;
        }
        catch (Exception e) {
            logger.error("Failed to create Redis publish template", e);
            return null;
        }
    }


}
