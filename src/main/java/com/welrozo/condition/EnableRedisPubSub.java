/*
 * Spring condition that loads Redis publish/subscribe beans in IMS when the ENABLE_REDIS_PUB_SUB
 * constant is true, logging Enabled or Disabled before returning that same flag as the match
 * result.
 */
package com.welrozo.condition;

import com.welrozo.helper.Constants;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class EnableRedisPubSub implements Condition {
	private static final Logger logger = LogManager.getLogger(EnableRedisPubSub.class);

	@Override
	public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
		logger.info("Redis PUB/SUB in IMS {} ",
				Boolean.TRUE.equals(Constants.ENABLE_REDIS_PUB_SUB) ? "Enabled" : "Disabled");
		return Constants.ENABLE_REDIS_PUB_SUB;
	}

}
