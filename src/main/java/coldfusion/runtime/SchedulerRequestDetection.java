/*
 * Reports whether a request context belongs to a scheduler event by asking the context itself.
 */
package coldfusion.runtime;

import coldfusion.filter.FusionContext;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Small helper for recognizing scheduler-originated requests.
 */
final class SchedulerRequestDetection {

	static final String SCHEDULER_USER_AGENT = "CFSCHEDULE";

	private SchedulerRequestDetection() {}

	static boolean isSchedulerRequest(FusionContext context) {
		// A null context yields false instead of throwing a NullPointerException.
		if (context == null) {
			return false;
		}

		return context.isSchedulerEvent();
	}
}
