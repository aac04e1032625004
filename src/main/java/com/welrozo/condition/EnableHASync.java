/*
 * Spring condition that passes the HA sync flag straight through as its match result, logging ON
 * or OFF so startup logs show whether HA-sync beans were loaded.
 */
package com.welrozo.condition;

import com.welrozo.helper.Constants;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class EnableHASync implements Condition {
	private static final Logger logger = LogManager.getLogger(EnableHASync.class);

	@Override
	public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
		if (Constants.HA_SYNC) {
			logger.info("HA-SYNC ON");
			return true;
		}
		logger.info("HA-SYNC OFF");
		return false;
	}
}
