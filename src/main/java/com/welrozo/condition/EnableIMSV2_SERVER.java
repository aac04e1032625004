/*
 * Spring condition that matches only when the IMS mode is exactly IMSV2-SERVER; the comparison is
 * case-sensitive, so a value such as imsv2-server does not match.
 */
package com.welrozo.condition;

import com.welrozo.helper.Constants;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;
import org.springframework.util.StringUtils;

public class EnableIMSV2_SERVER implements Condition {
	private static final Logger logger = LogManager.getLogger(EnableIMSV2_SERVER.class);

	@Override
	public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
		// A null or empty mode is logged as NULL for display only.
		logger.info("IMS MODE {}", StringUtils.hasLength(Constants.IMS_MODE) ? Constants.IMS_MODE : "NULL");
		return Constants.IMS_MODE.equals("IMSV2-SERVER");
	}
}
