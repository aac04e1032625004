/*
 * Holds one subscription's record: who subscribed to whom, call id, contact, host address and
 * port, expiry values and the notify sequence, plus working state kept in atomic holders, a SIP
 * Dialog and a lock. Jackson serialises only the plain fields, because every holder, the dialog
 * and the lock carry @JsonIgnore on both field and setter. A deserialised object therefore starts
 * with fresh empty holders. Threads sharing an instance coordinate through the holders and the
 * lock the getters return.
 */
package com.welrozo.model;

import com.welrozo.interfaces.sip.Dialog;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SubscriberUser {

	/**
	 * Defaults to "UDP" until setTransport replaces it; passing null leaves it null with no
	 * fallback.
	 */
	private String transport = "UDP";
	private String subscriber;
	private String subscribedTo;
	private String callId;
	private String contact;
	private boolean active;
	private String expirationDateTime;
	private Long expires;
	private Long epoch;
	private String subscriptionHost;
	private String hostAddress;
	/**
	 * Primitive, so it reads 0 when never set, while the Long fields read null.
	 */
	private int hostPort;
	private Long expirationTime;
	private Long notifyCSeq;

	/**
	 * Each holder is built per instance and starts empty: this flag is false, the sequence below
	 * is 0 and every AtomicReference holds null.
	 */
	@JsonIgnore
	private AtomicBoolean inWIP = new AtomicBoolean();

	@JsonIgnore
	private AtomicLong currentSequence = new AtomicLong();

	@JsonIgnore
	private AtomicReference<String> lastEvent = new AtomicReference<>();

	@JsonIgnore
	private AtomicReference<String> currentcallId = new AtomicReference<String>();

	@JsonIgnore
	private AtomicReference<String> callState = new AtomicReference<String>();

	@JsonIgnore
	private AtomicReference<String> nextCallId = new AtomicReference<String>();

	@JsonIgnore
	private AtomicReference<String> nextCallState = new AtomicReference<String>();

	/**
	 * Unlike the dialog below, this request text is a plain String and is serialised.
	 */
	private String request;

	@JsonIgnore
	private Dialog subscribeDialog;

	/**
	 * Package-private, and each instance gets its own ReentrantLock; getLock returns this same
	 * object, so all callers exclude each other only while none calls setLock.
	 */
	@JsonIgnore
	Lock lock = new ReentrantLock();

	// Getter Methods

	public String getTransport() {
		return transport;
	}

	public String getSubscriber() {
		return subscriber;
	}

	public String getSubscribedTo() {
		return subscribedTo;
	}

	public String getCallId() {
		return callId;
	}

	public String getContact() {
		return contact;
	}

	public boolean isActive() {
		return active;
	}

	public String getExpirationDateTime() {
		return expirationDateTime;
	}

	public Long getExpires() {
		return expires;
	}

	public Long getEpoch() {
		return epoch;
	}

	public String getSubscriptionHost() {
		return subscriptionHost;
	}

	public String getHostAddress() {
		return hostAddress;
	}

	public int getHostPort() {
		return hostPort;
	}

	public Long getExpirationTime() {
		return expirationTime;
	}

	public Long getNotifyCSeq() {
		return notifyCSeq;
	}

	/**
	 * Returns the live holder rather than a copy, so callers change this object's state through it
	 * without calling any setter.
	 */
	public AtomicBoolean getInWIP() {
		return inWIP;
	}

	public AtomicLong getCurrentSequence() {
		return currentSequence;
	}

	public AtomicReference<String> getLastEvent() {
		return lastEvent;
	}

	public AtomicReference<String> getCurrentcallId() {
		return currentcallId;
	}

	public AtomicReference<String> getCallState() {
		return callState;
	}

	public AtomicReference<String> getNextCallId() {
		return nextCallId;
	}

	public AtomicReference<String> getNextCallState() {
		return nextCallState;
	}

	public String getRequest() {
		return request;
	}

	public Dialog getSubscribeDialog() {
		return this.subscribeDialog;
	}

	public Lock getLock() {
		return lock;
	}

	// Setter Methods
	public void setTransport(final String transport) {
		this.transport = transport;
	}

	public void setSubscriber(final String subscriber) {
		this.subscriber = subscriber;
	}

	public void setSubscribedTo(final String subscribedTo) {
		this.subscribedTo = subscribedTo;
	}

	public void setCallId(final String callId) {
		this.callId = callId;
	}

	public void setContact(final String contact) {
		this.contact = contact;
	}

	public void setActive(final boolean active) {
		this.active = active;
	}

	public void setExpirationDateTime(final String expirationDateTime) {
		this.expirationDateTime = expirationDateTime;
	}

	public void setExpires(final Long expires) {
		this.expires = expires;
	}

	public void setEpoch(final Long epoch) {
		this.epoch = epoch;
	}

	public void setSubscriptionHost(final String subscriptionHost) {
		this.subscriptionHost = subscriptionHost;
	}

	public void setHostAddress(final String hostAddress) {
		this.hostAddress = hostAddress;
	}

	public void setHostPort(final int hostPort) {
		this.hostPort = hostPort;
	}

	public void setExpirationTime(final Long expirationTime) {
		this.expirationTime = expirationTime;
	}

	public void setNotifyCSeq(final Long notifyCSeq) {
		this.notifyCSeq = notifyCSeq;
	}

	/**
	 * This setter and the other holder setters swap the holder object itself; a reference taken
	 * earlier from the getter keeps pointing at the old holder and stops seeing later updates.
	 */
	@JsonIgnore
	public void setInWIP(final AtomicBoolean inWIP) {
		this.inWIP = inWIP;
	}

	@JsonIgnore
	public void setCurrentSequence(final AtomicLong currentSequence) {
		this.currentSequence = currentSequence;
	}

	@JsonIgnore
	public void setLastEvent(final AtomicReference<String> lastEvent) {
		this.lastEvent = lastEvent;
	}

	@JsonIgnore
	public void setCurrentcallId(final AtomicReference<String> currentcallId) {
		this.currentcallId = currentcallId;
	}

	@JsonIgnore
	public void setCallState(final AtomicReference<String> callState) {
		this.callState = callState;
	}

	@JsonIgnore
	public void setNextCallId(final AtomicReference<String> nextCallId) {
		this.nextCallId = nextCallId;
	}

	@JsonIgnore
	public void setNextCallState(final AtomicReference<String> nextCallState) {
		this.nextCallState = nextCallState;
	}

	public void setRequest(final String request) {
		this.request = request;
	}

	@JsonIgnore
	public void setSubscribeDialog(final Dialog subscribeDialog) {
		this.subscribeDialog = subscribeDialog;
	}

	@JsonIgnore
	public void setLock(final Lock lock) {
		this.lock = lock;
	}

}
