package com.welrozo.service;

import com.welrozo.condition.EnableBackgroundTaskClass;
import com.welrozo.helper.Constants;
import com.welrozo.ims.HelperIMS;
import com.welrozo.ims.V2StateMachine;
import com.welrozo.interfaces.sip.ClientTransaction;
import com.welrozo.interfaces.sip.Dialog;
import com.welrozo.interfaces.sip.DialogState;
import com.welrozo.interfaces.sip.address.SipURI;
import com.welrozo.interfaces.sip.header.RouteHeader;
import com.welrozo.interfaces.sip.message.Request;
import com.welrozo.javax.sip.SipStackImpl;
import com.welrozo.javax.sip.stack.SIPDialog;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Service;

/**
 * Created only when EnableBackgroundTaskClass matches. Without the bean, no liveness checks are
 * ever scheduled.
 */
@Service
@Conditional(EnableBackgroundTaskClass.class)
public class BackgroundTaskService {

	/**
	 * This logger object is used to log messages for the BackgroundTaskService
	 * class.
	 */
	private static final Logger logger = LogManager.getLogger(BackgroundTaskService.class);

	/**
	 * Scheduler used for scheduling repeated tasks, such as sending SIP UPDATE
	 * requests, at a fixed interval.
	 */
	private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

	/**
	 * Thread-safe map for storing dialog IDs and their associated responses for
	 * tracking liveness checks.
	 */
	public final Map<String, Boolean> dialogResponseMap = new ConcurrentHashMap<>();

	@Autowired
	HelperIMS helperIMS;

	@Autowired
	private Optional<V2StateMachine> v2StateMachine;

	/**
	 * Starts a scheduler to periodically send SIP UPDATE requests as a liveness
	 * check.
	 */
	public void startLivenessScheduler() {

		try {
			int delayInMinutes = Constants.BACKGROUND_TASK_TIMER_IN_MINUTES;

			// Zero or negative disables scheduling. The initial delay equals the period, so the
			// first round runs one full interval after start.
			if (delayInMinutes > 0) {
				scheduler.scheduleAtFixedRate(() -> {
					// An exception escaping a scheduleAtFixedRate run cancels all later runs, so
					// it is caught here to keep the checks going.
					try {
						livenessInfo();
					} catch (Exception e) {
						logger.error("Error during liveness check in startLivenessScheduler method: {}",
								e.getMessage(), e);
					}
				}, delayInMinutes, delayInMinutes, TimeUnit.MINUTES);
			} else {
				logger.info("Scheduler will not start because BACKGROUND_TASK_TIMER_IN_MINUTES is set to 0.");
			}
		} catch (Exception e) {
			logger.error("Error in startLivenessScheduler method {}", e);
		}
	}

	/**
	 * Sends liveness check messages for active dialogs using the SIP UPDATE method.
	 */
	private void livenessInfo() {
		try {

			SipStackImpl sipStackImpl = (SipStackImpl) helperIMS.getSipStack();
			Collection<Dialog> dialogCollection = sipStackImpl != null ? sipStackImpl.getDialogs() : null;

			if (dialogCollection == null || dialogCollection.isEmpty()) {
				logger.info("No active dialogs found for liveness check in livenessInfo method.");
				return;
			}

			for (Dialog dialog : dialogCollection) {
				try {
					if (dialog.getState() == DialogState.TERMINATED) {
						continue;
					}

					// An early dialog with no ID cannot be keyed in the map or looked up later.
					if (dialog.getState() == DialogState.EARLY && dialog.getDialogId() == null) {
						continue;
					}

					String dialogId = dialog.getDialogId();
					// Set to false before sending. If the entry is still false when its check
					// runs, the dialog is released.
					dialogResponseMap.put(dialogId, false);

					Request updateRequest = dialog.createRequest("UPDATE");
					updateRequest.removeHeader("Contact");

					dialog.incrementLocalSequenceNumber();

					// The top Routes naming this node's own listen address (a call is record-routed
					// here twice, on the receiving and the sending side) are dropped so the request
					// is not routed back here.
					RouteHeader routeHeader = (RouteHeader) updateRequest.getHeader("Route");
					while (routeHeader != null && ((SipURI) routeHeader.getAddress().getURI()).getHost().equalsIgnoreCase(Constants.LISTEN_IP_ADDRESS)) {
						updateRequest.removeFirst("Route");
						routeHeader = (RouteHeader) updateRequest.getHeader("Route");
					}

					ClientTransaction ct = helperIMS.getSipProvider().getNewClientTransaction(updateRequest);
					ct.setApplicationData(dialog);
					dialog.sendRequest(ct);

					logger.info("In livenessInfo method sent UPDATE request for dialog with Dialog-ID: {}", dialogId);

					// Fires 30 s before the next round overwrites the flag. For example, 5 minutes
					// gives 270 s and 1 minute gives 30 s. The single scheduler thread also runs
					// each round, so a slow round delays these checks.
					scheduler.schedule(() -> {
						checkResponse(dialogId);
					}, Constants.BACKGROUND_TASK_TIMER_IN_MINUTES * 60 - 30, TimeUnit.SECONDS);

				} catch (Exception ex) {
					logger.error("In livenessInfo method error sending UPDATE for dialog: {}", dialog.getDialogId(),
							ex);
				}
			}

		} catch (Exception e) {
			logger.error("Error in livenessInfo method: {}", e.getMessage(), e);
		}
	}

	/**
	 * Checks the response status for a dialog and releases it if necessary.
	 * 
	 * @param dialogId The dialog ID to check.
	 */
	private void checkResponse(String dialogId) {

		Boolean isAlive = dialogResponseMap.get(dialogId);
		SipStackImpl sipStackImpl = (SipStackImpl) helperIMS.getSipStack();
		Boolean dialogPresent = sipStackImpl.getDialog(dialogId) != null;
		logger.info("CheckResponse Method is executed for Dialog-ID: : {} and isAlive: {}", dialogId, isAlive);

		// A null entry means the ID was never stored or was already removed, and nothing is
		// released.
		if (isAlive != null && !isAlive && dialogPresent) {
			try {
				if ((Constants.IMS_MODE.equals("IMSV2-SERVER")
						|| Constants.IMS_MODE.equals("IMSV2-SBC")) && v2StateMachine.isPresent()) {
					v2StateMachine.get()
							.releaseDialog(sipStackImpl.getDialog(dialogId).getCallId().getCallId());
				}

				releaseAssociatedDialog(dialogId);
				dialogResponseMap.remove(dialogId);

				// The dialog is deleted last because the lookups above still need it in the stack.
				sipStackImpl.getDialog(dialogId).delete();

				logger.info("In checkResponse Method releasing Dialog for Dialog-ID: {}", dialogId);

			} catch (Exception e) {
				logger.error("In checkResponse Method Error while Releasing Dialog for Dialog-ID: {} \r\n {}", dialogId,
						e);
			}
		}
	}

	/**
	 * Takes the answer to a liveness UPDATE: the dialog is alive, and a final error releases the
	 * other side of its call.
	 * 
	 * @param dialogId   The dialog ID the UPDATE was sent in.
	 * @param statusCode The status code of the answer.
	 */
	public void updateAnswered(String dialogId, int statusCode) {
		if (statusCode >= 400)
			releaseAssociatedDialog(dialogId);
		dialogResponseMap.remove(dialogId);
	}

	/**
	 * Releases associated dialogs for the given dialog ID by sending a BYE request.
	 * 
	 * @param dialogId The dialog ID to release.
	 */
	public void releaseAssociatedDialog(String dialogId) {

		try {

			SipStackImpl sipStackImpl = (SipStackImpl) helperIMS.getSipStack();

			// The associated dialog is the one stored under this ID with its last two parts
			// swapped. If it is missing or terminated, no BYE is sent.
			String newDialogId = swapDialogId(dialogId);
			SIPDialog newDialog = newDialogId != null && sipStackImpl.getDialog(newDialogId) != null
					? sipStackImpl.getDialog(newDialogId)
					: null;

			if (newDialog != null && newDialog.getState() != DialogState.TERMINATED) {

				Request byeRequest = newDialog.createRequest("BYE");

				// Same self-route trimming as the UPDATE path.
				RouteHeader routeHeader = (RouteHeader) byeRequest.getHeader("Route");
				while (routeHeader != null && ((SipURI) routeHeader.getAddress().getURI()).getHost().equalsIgnoreCase(Constants.LISTEN_IP_ADDRESS)) {
					byeRequest.removeFirst("Route");
					routeHeader = (RouteHeader) byeRequest.getHeader("Route");
				}
				logger.info("In releaseAssociatedDialog method Send byeRequest {}", byeRequest.toString());
				newDialog.sendRequest(helperIMS.getSipProvider().getNewClientTransaction(byeRequest));

			}

		} catch (Exception e) {
			logger.error(
					"Error while handling releaseAssociatedDialog method for dialog-ID: {} , \r\n {}", dialogId,
					e.getMessage(), e);
		}

	}

	/**
	 * Shuts down the liveness scheduler, forcing termination if it does not stop
	 * within 10 seconds.
	 */
	public void shutdownScheduler() {
		scheduler.shutdown();
		try {
			// Running tasks get 10 s. After that, or if the wait is interrupted, shutdownNow
			// interrupts them and drops pending checks.
			if (!scheduler.awaitTermination(10, TimeUnit.SECONDS)) {
				logger.warn("Forcing ScheduledExecutorService shutdown...");
				scheduler.shutdownNow();
			}
		} catch (Exception e) {
			logger.error("Error while shutting down ScheduledExecutorService: {}", e.getMessage(), e);
			scheduler.shutdownNow();
		}
	}

	/**
	 * Swaps the last two parts of the given dialog ID to generate a new dialog ID.
	 * 
	 * @param dialogId The original dialog ID in the format
	 *                 "part1:part2:part3".
	 * @return A new dialog ID with the last two parts swapped, or {@code null} if
	 *         the input is null or empty, the format is invalid or an error
	 *         occurs.
	 */
	private String swapDialogId(String dialogId) {

		// Example: "abc:x:y" becomes "abc:y:x".
		String newDialogId = null;

		try {
			// Check if dialogId is null or empty
			if (dialogId == null || dialogId.isEmpty()) {
				return newDialogId;
			}

			// Split the dialogId into parts using ':' as the delimiter
			String[] parts = dialogId.split(":");

			// Ensure the dialogId has exactly three parts
			if (parts.length == 3) {
				// Swap the last two parts to create the new dialog ID
				newDialogId = parts[0] + ":" + parts[2] + ":" + parts[1];
			}

		} catch (Exception e) {
			logger.error("Error in swapDialogId method : {}", e.getMessage(), e);
		}

		return newDialogId;
	}

}
