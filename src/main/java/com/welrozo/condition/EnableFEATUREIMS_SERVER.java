/*
 * Spring condition that matches when the IMS mode is none of IMSV2-SBC, IMSV2-SERVER or
 * SUBSCRIBER-SERVER, so it serves as the fallback for every other mode value, FEATUREIMS-SERVER
 * included.
 */
package com.welrozo.condition;

import com.welrozo.helper.Constants;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;
import org.springframework.util.StringUtils;

public class EnableFEATUREIMS_SERVER implements Condition {
	private static final Logger logger = LogManager.getLogger(EnableFEATUREIMS_SERVER.class);

	@Override
	public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
		// An empty mode is shown as defaultMode in the log only; the comparisons below still use
		// the raw value.
		logger.info("IMS MODE {}", StringUtils.hasLength(Constants.IMS_MODE) ? Constants.IMS_MODE : "defaultMode");
		return !Constants.IMS_MODE.equals("IMSV2-SBC")
				&& !Constants.IMS_MODE.equals("IMSV2-SERVER")
				&& !Constants.IMS_MODE.equals("SUBSCRIBER-SERVER");
	}

}
