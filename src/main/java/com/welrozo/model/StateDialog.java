/*
 * Holds the state of one call dialog as mutable string fields keyed by callId, plus an in-memory
 * lock. Every value, including epochs, answer status and CSeq, is a string, so callers parse or
 * compare them as text. callId carries the persistence @Id. The lock carries @Transient and
 * @JsonIgnore, marking it as not persisted and excluded from JSON. There is one getter and one
 * setter per field, with no checks or links between fields.
 */
package com.welrozo.model;

import com.welrozo.condition.EnableV2StateMachine;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.persistence.Id;
import javax.persistence.Transient;

import org.springframework.context.annotation.Conditional;

@Conditional(EnableV2StateMachine.class)
public class StateDialog {

    @Id
    private  String callId;
    /**
     * state and direction are free-form strings; the class enforces no set of allowed values and
     * no order of transitions.
     */
    private  String state;
    private  String direction;
    private  String localUser;
    private  String remoteUser;
    private  String localNumber;
    private  String remoteNumber;
    /**
     * Tags and contacts are kept separately for the local and remote sides, and each one is set on
     * its own.
     */
    private  String localTag;
    private  String remoteTag;
    private  String localContact;
    private  String remoteContact;
    /**
     * Each timestamp is a pair of an epoch string and a matching date string. They have separate
     * setters, so nothing keeps the two in step.
     */
    private  String epoch;
    private  String epochDate;
    private  String ringEpoch;
    private  String ringEpochDate;
    private  String answerEpoch;
    private  String answerEpochDate;
    private  String endEpoch;
    private  String endEpochDate;
    /**
     * linkCallId and associateLinkCallId hold other call ids as plain strings; no reference to
     * another StateDialog object is kept.
     */
    private  String linkCallId;
    private  String associateLinkCallId;
    /**
     * The hold fields are separate strings; setting one does not change the other two.
     */
    private  String holdState;
    private  String holdBy;
    private  String holdTo;
    private  String callDirection;
    /**
     * The transfer and refer fields are independent strings; setting one does not fill the others.
     */
    private  String transferType;
    private  String transferredBy;
    private  String transferredTo;
    private  String referredBy;
    private  String referTo;
    /**
     * A string, not a boolean, so checks against it are text comparisons and null stands for
     * unset.
     */
    private  String isAnswered;
    private  String disconnectedBy;
    private  String disconnectedTo;
    private  String callType;
    /**
     * Stored as text, so ordering two values as strings differs from numeric order; for example,
     * "10" sorts before "9".
     */
    private  String cseqNumber;
    private  String fSUUID;

    @JsonIgnore
    @Transient
    Lock lock = new ReentrantLock();

    public StateDialog() {
    }

    @Override
    public String toString() {
        // Wraps each value in single quotes, so a null field prints as 'null'; the lock is not
        // part of the text.
        return "StateDialog - { " +
                "callId='" + callId + '\'' +
                ", state='" + state + '\'' +
                ", direction='" + direction + '\'' +
                ", localUser='" + localUser + '\'' +
                ", remoteUser='" + remoteUser + '\'' +
                ", localNumber='" + localNumber + '\'' +
                ", remoteNumber='" + remoteNumber + '\'' +
                ", localTag='" + localTag + '\'' +
                ", remoteTag='" + remoteTag + '\'' +
                ", localContact='" + localContact + '\'' +
                ", remoteContact='" + remoteContact + '\'' +
                ", epoch='" + epoch + '\'' +
                ", epochDate='" + epochDate + '\'' +
                ", ringEpoch='" + ringEpoch + '\'' +
                ", ringEpochDate='" + ringEpochDate + '\'' +
                ", answerEpoch='" + answerEpoch + '\'' +
                ", endEpoch='" + endEpoch + '\'' +
                ", linkCallId='" + linkCallId + '\'' +
                ", associateLinkCallId='" + associateLinkCallId + '\'' +
                ", holdState='" + holdState + '\'' +
                ", holdBy='" + holdBy + '\'' +
                ", holdTo='" + holdTo + '\'' +
                ", callDirection='" + callDirection + '\'' +
                ", transferType='" + transferType + '\'' +
                ", transferredBy='" + transferredBy + '\'' +
                ", transferredTo='" + transferredTo + '\'' +
                ", referredBy='" + referredBy + '\'' +
                ", referTo='" + referTo + '\'' +
                ", isAnswered='" + isAnswered + '\'' +
                ", disconnectedBy='" + disconnectedBy + '\'' +
                ", disconnectedTo='" + disconnectedTo + '\'' +
                ", callType='" + callType + '\'' +
                ", cseqNumber='" + cseqNumber + '\'' +
                ", FSUUID='" + fSUUID + '\'' +
                '}';
    }

    public  String getCallId() {
        return callId;
    }

    public  String getState() {
        return state;
    }

    public  String getDirection() {
        return direction;
    }

    public  String getLocalUser() {
        return localUser;
    }

    public  String getRemoteUser() {
        return remoteUser;
    }

    public  String getLocalNumber() {
        return localNumber;
    }

    public  String getRemoteNumber() {
        return remoteNumber;
    }

    public  String getLocalTag() {
        return localTag;
    }

    public  String getRemoteTag() {
        return remoteTag;
    }

    public  String getLocalContact() {
        return localContact;
    }

    public  String getRemoteContact() {
        return remoteContact;
    }

    /**
     * Returns the raw string; callers convert it to a number themselves.
     */
    public  String getEpoch() {
        return epoch;
    }

    public  String getEpochDate() {
        return epochDate;
    }

    public  String getRingEpoch() {
        return ringEpoch;
    }

    public  String getRingEpochDate() {
        return ringEpochDate;
    }

    public  String getAnswerEpoch() {
        return answerEpoch;
    }

    public  String getAnswerEpochDate() {
        return answerEpochDate;
    }

    public  String getEndEpoch() {
        return endEpoch;
    }

    public  String getEndEpochDate() {
        return endEpochDate;
    }

    public  String getLinkCallId() {
        return linkCallId;
    }

    public  String getAssociateLinkCallId() {
        return associateLinkCallId;
    }

    public  String getHoldState() {
        return holdState;
    }

    public  String getHoldBy() {
        return holdBy;
    }

    public  String getHoldTo() {
        return holdTo;
    }

    public  String getCallDirection() {
        return callDirection;
    }

    public  String getTransferType() {
        return transferType;
    }

    public  String getTransferredBy() {
        return transferredBy;
    }

    public  String getTransferredTo() {
        return transferredTo;
    }

    public  String getReferredBy() {
        return referredBy;
    }

    public  String getReferTo() {
        return referTo;
    }

    /**
     * Returns the string as set, possibly null.
     */
    public  String getIsAnswered() {
        return isAnswered;
    }

    public  String getDisconnectedBy() {
        return disconnectedBy;
    }

    public  String getDisconnectedTo() {
        return disconnectedTo;
    }

    public  String getCallType() {
        return callType;
    }

    /**
     * Returns the text as stored, with no numeric conversion.
     */
    public  String getCseqNumber() {
        return cseqNumber;
    }

    /**
     * The accessor name uses FSUUID in capitals while the field is fSUUID; toString also labels it
     * FSUUID.
     */
    public  String getFSUUID() {
        return fSUUID;
    }

    /**
     * Returns the current lock; after setLock, callers get the replacement, not the one taken
     * earlier.
     */
    public Lock getLock() {
        return lock;
    }

    /**
     * Changes the identifier in place; nothing stops a dialog from being re-keyed after creation.
     */
    public void setCallId(  String callId) {
        this.callId = callId;
    }

    /**
     * Overwrites state with no transition check against the current value.
     */
    public void setState(  String state) {
        this.state = state;
    }

    public void setDirection(  String direction) {
        this.direction = direction;
    }

    public void setLocalUser(  String localUser) {
        this.localUser = localUser;
    }

    public void setRemoteUser(  String remoteUser) {
        this.remoteUser = remoteUser;
    }

    public void setLocalNumber(  String localNumber) {
        this.localNumber = localNumber;
    }

    public void setRemoteNumber(  String remoteNumber) {
        this.remoteNumber = remoteNumber;
    }

    public void setLocalTag(  String localTag) {
        this.localTag = localTag;
    }

    public void setRemoteTag(  String remoteTag) {
        this.remoteTag = remoteTag;
    }

    public void setLocalContact(  String localContact) {
        this.localContact = localContact;
    }

    public void setRemoteContact(  String remoteContact) {
        this.remoteContact = remoteContact;
    }

    /**
     * Does not update epochDate, so set both when the time changes.
     */
    public void setEpoch(  String epoch) {
        this.epoch = epoch;
    }

    public void setEpochDate(  String epochDate) {
        this.epochDate = epochDate;
    }

    public void setRingEpoch(  String ringEpoch) {
        this.ringEpoch = ringEpoch;
    }

    public void setRingEpochDate(  String ringEpochDate) {
        this.ringEpochDate = ringEpochDate;
    }

    public void setAnswerEpoch(  String answerEpoch) {
        this.answerEpoch = answerEpoch;
    }

    public void setAnswerEpochDate(  String answerEpochDate) {
        this.answerEpochDate = answerEpochDate;
    }

    /**
     * Does not touch endEpochDate, which has its own setter.
     */
    public void setEndEpoch(  String endEpoch) {
        this.endEpoch = endEpoch;
    }

    public void setEndEpochDate(  String endEpochDate) {
        this.endEpochDate = endEpochDate;
    }

    public void setLinkCallId(  String linkCallId) {
        this.linkCallId = linkCallId;
    }

    public void setAssociateLinkCallId(  String associateLinkCallId) {
        this.associateLinkCallId = associateLinkCallId;
    }

    public void setHoldState(  String holdState) {
        this.holdState = holdState;
    }

    public void setHoldBy(  String holdBy) {
        this.holdBy = holdBy;
    }

    public void setHoldTo(  String holdTo) {
        this.holdTo = holdTo;
    }

    public void setCallDirection(  String callDirection) {
        this.callDirection = callDirection;
    }

    public void setTransferType(  String transferType) {
        this.transferType = transferType;
    }

    public void setTransferredBy(  String transferredBy) {
        this.transferredBy = transferredBy;
    }

    public void setTransferredTo(  String transferredTo) {
        this.transferredTo = transferredTo;
    }

    public void setReferredBy(  String referredBy) {
        this.referredBy = referredBy;
    }

    public void setReferTo(  String referTo) {
        this.referTo = referTo;
    }

    /**
     * Takes any string; the value is not checked or normalised.
     */
    public void setIsAnswered(  String isAnswered) {
        this.isAnswered = isAnswered;
    }

    public void setDisconnectedBy(  String disconnectedBy) {
        this.disconnectedBy = disconnectedBy;
    }

    public void setDisconnectedTo(  String disconnectedTo) {
        this.disconnectedTo = disconnectedTo;
    }

    public void setCallType(  String callType) {
        this.callType = callType;
    }

    /**
     * Stores the value as text with no parsing.
     */
    public void setCseqNumber(  String cseqNumber) {
        this.cseqNumber = cseqNumber;
    }

    public void setFSUUID(  String fSUUID) {
        this.fSUUID = fSUUID;
    }

    @JsonIgnore
    public void setLock(  Lock lock) {
        this.lock = lock;
    }
}
