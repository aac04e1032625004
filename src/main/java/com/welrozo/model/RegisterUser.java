/*
 * Holds one registration record as mutable fields with getters and setters, plus a per-instance
 * lock kept out of JSON. Jackson can read it from JSON through the no-arg constructor and setters.
 * ignoreUnknown lets incoming payloads carry extra keys without failing. The lock exists only in
 * memory: getLock hands it to callers, and setLock can swap it for another.
 */
package com.welrozo.model;

import com.welrozo.condition.EnableIMSV2_SERVER;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.springframework.context.annotation.Conditional;

@Conditional(EnableIMSV2_SERVER.class)
@JsonIgnoreProperties(ignoreUnknown = true)
public class RegisterUser {
    private String contact = null;
    private String remoteIpAddress = null;
    /**
     * Boxed Integer defaulting to 0 rather than null; expireToken follows the same rule.
     */
    private Integer remotePort = 0;
    private String callId = null;
    /**
     * cseq, expireTime and lastRegistrationTime have no initialiser, so they stay null until set.
     */
    private Long cseq;
    private Long expireTime;
    private String expiresAt = null;
    private Integer expireToken = 0;
    private String lastRegistrationTime;
    private String registerDomain = null;
    private String extensionType = null;

    private String listeningIp = null;
    /**
     * Primitive int, so unlike remotePort it can never be null.
     */
    private int listeningPort = 0;
    private String listeningTransport = null;

    @JsonIgnore
    private transient Lock lock = new ReentrantLock();

    public RegisterUser() {
    }

    @Override
    public String toString() {
        // Builds the text by plain concatenation, so null fields print as null; the lock is not
        // included.
        return "RegisterUser" + "{" +
                "contact=" + contact +
                "remoteIpAddress="+remoteIpAddress +
                "remotePort="+remotePort +
                ", callId='" + callId + '\'' +
                ", cseq=" + cseq +
                ", expireTime=" + expireTime +
                ", expireToken=" + expireToken +
                ", lastRegistrationTime=" + lastRegistrationTime +
                ", registerDomain=" + registerDomain +
                ", extensionType=" + extensionType +
                ", listeningIp=" + listeningIp +
                ", listeningPort=" + listeningPort +
                ", listeningTransport=" + listeningTransport +
                '}';
    }

    public String getContact() {
        return contact;
    }

    public String getRemoteIpAddress() {
        return remoteIpAddress;
    }

    public Integer getRemotePort() {
        return remotePort;
    }

    public String getCallId() {
        return callId;
    }

    public Long getCseq() {
        return cseq;
    }

    public Long getExpireTime() {
        return expireTime;
    }

    public String getExpiresAt() {
        return expiresAt;
    }

    /**
     * Returns the boxed value, which is 0 unless changed.
     */
    public Integer getExpireToken() {
        return expireToken;
    }

    public String getLastRegistrationTime() {
        return lastRegistrationTime;
    }

    public String getRegisterDomain() {
        return registerDomain;
    }

    public String getExtensionType() {
        return extensionType;
    }

    public String getListeningIp() {
        return listeningIp;
    }

    public int getListeningPort() {
        return listeningPort;
    }

    public String getListeningTransport() {
        return listeningTransport;
    }

    /**
     * Returns the current lock object. Code that already locked it keeps holding the old one if
     * setLock later swaps it.
     */
    public Lock getLock() {
        return lock;
    }

    public void setContact(  String contact) {
        this.contact = contact;
    }

    public void setRemoteIpAddress(  String remoteIpAddress) {
        this.remoteIpAddress = remoteIpAddress;
    }

    /**
     * Accepts null, which replaces the 0 default.
     */
    public void setRemotePort(  Integer remotePort) {
        this.remotePort = remotePort;
    }

    public void setCallId(  String callId) {
        this.callId = callId;
    }

    public void setCseq(  Long cseq) {
        this.cseq = cseq;
    }

    public void setExpireTime(  Long expireTime) {
        this.expireTime = expireTime;
    }

    public void setExpiresAt(  String expiresAt) {
        this.expiresAt = expiresAt;
    }

    public void setExpireToken(  Integer expireToken) {
        this.expireToken = expireToken;
    }

    public void setLastRegistrationTime(  String lastRegistrationTime) {
        this.lastRegistrationTime = lastRegistrationTime;
    }

    public void setRegisterDomain(  String registerDomain) {
        this.registerDomain = registerDomain;
    }

    public void setExtensionType(  String extensionType) {
        this.extensionType = extensionType;
    }

    public void setListeningIp(  String listeningIp) {
        this.listeningIp = listeningIp;
    }

    public void setListeningPort(  int listeningPort) {
        this.listeningPort = listeningPort;
    }

    public void setListeningTransport(  String listeningTransport) {
        this.listeningTransport = listeningTransport;
    }

    @JsonIgnore
    public void setLock( Lock lock) {
        this.lock = lock;
    }
}
