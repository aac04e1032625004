/*
 * Carries a flat snapshot of subscriber state using only plain values. It repeats several
 * SubscriberUser fields and holds the in-progress flag, sequence, last event and call ids as
 * Boolean, Long and String values rather than atomic holders. Values go in all at once through the
 * 14-argument constructor, the only constructor, or one at a time through the setters, and none is
 * checked.
 */
package com.welrozo.model;

public class SubscriberUserModel {
	private String subscriber;
	private Long epoch;
	private Long expires;
	private String subscriptionHost;
	private String contact;
	/**
	 * Primitive, so it is false unless set, whereas inWIP below is a Boolean and can be null.
	 */
	private boolean active;
	private String subscribedTo;

	private Boolean inWIP;
	private Long currentSequence;
	private String lastEvent;
	private String callId;
	private String callState;
	private String nextCallId;
	private String nextCallState;

	public String getSubscriber() {
		return subscriber;
	}

	public Long getEpoch() {
		return epoch;
	}

	public Long getExpires() {
		return expires;
	}

	public String getSubscriptionHost() {
		return subscriptionHost;
	}

	public String getContact() {
		return contact;
	}

	public boolean isActive() {
		return active;
	}

	public String getSubscribedTo() {
		return subscribedTo;
	}

	public Boolean getInWIP() {
		return inWIP;
	}

	public Long getCurrentSequence() {
		return currentSequence;
	}

	public String getLastEvent() {
		return lastEvent;
	}

	public String getCallId() {
		return callId;
	}

	public String getCallState() {
		return callState;
	}

	public String getNextCallId() {
		return nextCallId;
	}

	public String getNextCallState() {
		return nextCallState;
	}

	public void setSubscriber(final String subscriber) {
		this.subscriber = subscriber;
	}

	public void setEpoch(final Long epoch) {
		this.epoch = epoch;
	}

	public void setExpires(final Long expires) {
		this.expires = expires;
	}

	public void setSubscriptionHost(final String subscriptionHost) {
		this.subscriptionHost = subscriptionHost;
	}

	public void setContact(final String contact) {
		this.contact = contact;
	}

	public void setActive(final boolean active) {
		this.active = active;
	}

	public void setSubscribedTo(final String subscribedTo) {
		this.subscribedTo = subscribedTo;
	}

	public void setInWIP(final Boolean inWIP) {
		this.inWIP = inWIP;
	}

	public void setCurrentSequence(final Long currentSequence) {
		this.currentSequence = currentSequence;
	}

	public void setLastEvent(final String lastEvent) {
		this.lastEvent = lastEvent;
	}

	public void setCallId(final String callId) {
		this.callId = callId;
	}

	public void setCallState(final String callState) {
		this.callState = callState;
	}

	public void setNextCallId(final String nextCallId) {
		this.nextCallId = nextCallId;
	}

	public void setNextCallState(final String nextCallState) {
		this.nextCallState = nextCallState;
	}

	/**
	 * Arguments are stored in the order given. Neighbouring parameters often share a type, for
	 * example subscriptionHost and contact are both String, so swapping two of them still compiles
	 * and silently stores each value in the wrong field.
	 */
	public SubscriberUserModel(final String subscriber, final Long epoch, final Long expires,
			final String subscriptionHost, final String contact, final boolean active, final String subscribedTo,
			final Boolean inWIP, final Long currentSequence, final String lastEvent, final String callId,
			final String callState, final String nextCallId, final String nextCallState) {
		super();
		this.subscriber = subscriber;
		this.epoch = epoch;
		this.expires = expires;
		this.subscriptionHost = subscriptionHost;
		this.contact = contact;
		this.active = active;
		this.subscribedTo = subscribedTo;
		this.inWIP = inWIP;
		this.currentSequence = currentSequence;
		this.lastEvent = lastEvent;
		this.callId = callId;
		this.callState = callState;
		this.nextCallId = nextCallId;
		this.nextCallState = nextCallState;
	}

}
