/*
 * Maps one row of the public.sip_registrations table to a mutable JPA entity whose accessors,
 * toString and all-field constructor are generated by Lombok. The hand-written no-argument
 * constructor pre-fills every field, so a new instance is already a complete default registration.
 * Identity and address text starts empty, status, profile and host labels are fixed, and counters
 * are zero. The listen address, port and user agent come from Constants, and callers overwrite the
 * real values before saving.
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
import lombok.Setter;
import lombok.ToString;

@Entity
@Table(schema = "public",name = "sip_registrations")
@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
@AllArgsConstructor
@ToString
public class SipRegistrations {

    /**
     * A fresh instance holds an empty string here, so two unsaved defaults share one key and
     * callId must be set on each row before persisting.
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

    @Column(name = "ping_time")
    private Long pingTime;

    @Column(name = "force_ping")
    private Integer forcePing;

    @Column(name = "rpid", length = 255)
    private String rpid;

    @Column(name = "expires")
    private Long expires;

    /**
     * The column is NOT NULL with a database default of 0, but the constructor always assigns a
     * value, so inserts from this entity never fall back on that default.
     */
    @Column(name = "ping_expires", columnDefinition = "integer default 0", nullable = false)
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
     * The port is kept as text of at most six characters, hence the toString conversion in the
     * constructor.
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

    @Column(name = "servercode", length = 10)
    private String serverCode;

    public SipRegistrations(){
        this.callId = "";
        this.sipUser = "";
        this.sipHost = "";
        this.presenceHosts = "";
        this.contact = "";
        this.status = "Registered(UDP)";
        this.pingStatus = "Reachable";
        this.pingCount = 0;
        this.pingTime = 0L;
        this.forcePing = 0;
        this.rpid = "unknown";
        this.expires = 0L;
        // Whole seconds since the epoch, truncated before the int cast: 1,234,567,890 ms becomes
        // 1,234,567.
        this.pingExpires = (int) (System.currentTimeMillis() / 1000);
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
        this.mwiHost = "";
        this.origServerHost = Constants.LISTEN_IP_ADDRESS;
        this.origHostname = "sipserver";
        this.subHost = "";
        this.serverCode = "";
    }

}
