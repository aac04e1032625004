/*
 * Spring condition that lets the guarded bean or configuration load only when the background task
 * interval in minutes is above zero; zero or negative disables it.
 */
package com.welrozo.condition;

import com.welrozo.helper.Constants;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class EnableBackgroundTaskClass implements Condition {

	@Override
	public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
		if (Constants.BACKGROUND_TASK_TIMER_IN_MINUTES.intValue() > 0)
			return true;
		else
			return false;
	}

}
