/*
 * Spring condition that matches when the IMS mode is either IMSV2-SERVER or FEATUREIMS-SERVER, so
 * one guarded bean is loaded in both modes; unlike the sibling mode checks it does not log the
 * mode.
 */
package com.welrozo.condition;

import com.welrozo.helper.Constants;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class EnableIMSV2orFeatureIMS implements Condition {
	private static final Logger logger = LogManager.getLogger(EnableIMSV2orFeatureIMS.class);

	@Override
	public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
		return Constants.IMS_MODE.equals("IMSV2-SERVER")
				|| Constants.IMS_MODE.equals("FEATUREIMS-SERVER");
	}
}
