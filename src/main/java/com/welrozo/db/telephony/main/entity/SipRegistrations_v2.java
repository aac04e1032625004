/*
 * Maps one row of the public.sip_registrations_v2 table to an entity, with one field per column
 * and the call id as primary key. Lombok generates the accessors, toString and both constructors.
 * An instance initializer fills every field with a default describing a local UDP registration on
 * the listen address. Those defaults are later overwritten by setters, by the all-args constructor
 * or by JPA when a row is loaded.
 */
package com.welrozo.db.telephony.main.entity;

import com.welrozo.helper.Constants;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The empty prefix keeps standard getX/setX names. Because of ignoreUnknown, JSON carrying extra
 * properties still binds and the unmatched keys are dropped.
 */
@Accessors(prefix = "")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString
@Entity
@Table(schema = "public", name = "sip_registrations_v2")
@JsonIgnoreProperties(ignoreUnknown = true)
public class SipRegistrations_v2 {
    /**
     * The initializer sets this primary key to an empty string on every new instance, so assign a
     * distinct call id before saving, or separate records will share one key.
     */
    @Id
    @Column(name = "call_id", length = 255)
    private String callId;

    @Column(name = "sip_user", length = 255)
    private String sipUser;

    @Column(name = "sip_host", length = 255)
    private String sipHost;

    @Column(name = "presence_hosts", length = 255)
    private String presenceHosts;

    @Column(name = "contact", length = 1024)
    private String contact;

    @Column(name = "status", length = 255)
    private String status;

    @Column(name = "ping_status", length = 255)
    private String pingStatus;

    @Column(name = "ping_count")
    private Integer pingCount;

    @Column(name = "rpid", length = 255)
    private String rpid;

    @Column(name = "expires")
    private Long expires;

    /**
     * The column is NOT NULL with a database default of 0. The Java default is the current time in
     * epoch seconds narrowed to int, so 1700000000123 ms becomes 1700000000.
     */
    @Column(name = "ping_expires", nullable = false, columnDefinition = "integer default 0")
    private Integer pingExpires;

    @Column(name = "user_agent", length = 255)
    private String userAgent;

    @Column(name = "server_user", length = 255)
    private String serverUser;

    @Column(name = "server_host", length = 255)
    private String serverHost;

    @Column(name = "profile_name", length = 255)
    private String profileName;

    @Column(name = "hostname", length = 255)
    private String hostname;

    @Column(name = "network_ip", length = 255)
    private String networkIp;

    /**
     * The port is held as text of at most six characters, filled from the UDP listen port.
     */
    @Column(name = "network_port", length = 6)
    private String networkPort;

    @Column(name = "sip_username", length = 255)
    private String sipUsername;

    @Column(name = "sip_realm", length = 255)
    private String sipRealm;

    @Column(name = "mwi_user", length = 255)
    private String mwiUser;

    @Column(name = "mwi_host", length = 255)
    private String mwiHost;

    @Column(name = "orig_server_host", length = 255)
    private String origServerHost;

    @Column(name = "orig_hostname", length = 255)
    private String origHostname;

    @Column(name = "sub_host", length = 255)
    private String subHost;

    {
        // The initializer runs before any constructor body. The no-args constructor therefore
        // keeps these values, while the all-args constructor replaces every one of them.
        this.callId = "";
        this.sipUser = "";
        this.sipHost = Constants.LISTEN_IP_ADDRESS;
        this.presenceHosts = Constants.LISTEN_IP_ADDRESS;
        this.contact = "";
        // A fresh record therefore describes a reachable UDP registration on the internal profile,
        // with a ping count of zero.
        this.status = "Registered(UDP)";
        this.pingStatus = "Reachable";
        this.pingCount = 0;
        this.rpid = "unknown";
        this.expires = 0l;
        this.pingExpires = (int) (System.currentTimeMillis() / 1000); // current time in epoch seconds
        this.userAgent = Constants.USER_AGENT;
        this.serverUser = "";
        this.serverHost = Constants.LISTEN_IP_ADDRESS;
        this.profileName = "internal";
        this.hostname = "sipserver";
        this.networkIp = Constants.LISTEN_IP_ADDRESS;
        this.networkPort = Constants.LISTEN_UDP_PORT.toString();
        this.sipUsername = "";
        this.sipRealm = Constants.LISTEN_IP_ADDRESS;
        this.mwiUser = "";
        this.mwiHost = Constants.LISTEN_IP_ADDRESS;
        this.origServerHost = Constants.LISTEN_IP_ADDRESS;
        this.origHostname = "sipserver";
        this.subHost = Constants.LISTEN_IP_ADDRESS;
    }
}
