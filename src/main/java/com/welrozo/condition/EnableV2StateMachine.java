/*
 * Spring condition that returns the V2STATE_MACHINE flag as its match result, logging the value so
 * startup logs show whether the V2 state machine beans were registered.
 */
package com.welrozo.condition;

import com.welrozo.helper.Constants;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class EnableV2StateMachine implements Condition {
	private static final Logger logger = LogManager.getLogger(EnableV2StateMachine.class);

	@Override
	public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
		logger.info("V2STATE_MACHINE {}", Constants.V2STATE_MACHINE);
		return Constants.V2STATE_MACHINE;
	}

}
