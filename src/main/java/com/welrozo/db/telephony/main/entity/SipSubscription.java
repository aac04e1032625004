/*
 * Maps one row of public.sip_subscriptions to a mutable JPA entity, with accessors, toString and
 * an all-field constructor generated by Lombok. The no-argument constructor seeds a complete
 * default subscription: protocol "sip", event "dialog", fixed profile and host labels, zero expiry
 * and version, and address, domain, port and user agent from Constants. Identity and header text
 * are left empty for callers to fill before saving.
 */
package com.welrozo.db.telephony.main.entity;

import com.welrozo.helper.Constants;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Entity
@Table(schema = "public",name = "sip_subscriptions")
@Getter
@Setter
@AllArgsConstructor
@ToString
public class SipSubscription {

    /**
     * Empty by default, so each subscription needs its own callId before persisting or rows
     * collide on the key.
     */
    @Id
    @Column(name = "call_id", length = 255)
    private String callId;

    @Column(name = "proto", length = 255)
    private String proto;

    @Column(name = "sip_user", length = 255)
    private String sipUser;

    @Column(name = "sip_host", length = 255)
    private String sipHost;

    @Column(name = "sub_to_user", length = 255)
    private String subToUser;

    @Column(name = "sub_to_host", length = 255)
    private String subToHost;

    @Column(name = "presence_hosts", length = 255)
    private String presenceHosts;

    @Column(name = "event", length = 255)
    private String event;

    @Column(name = "contact", length = 1024)
    private String contact;

    @Column(name = "full_from", length = 255)
    private String fullFrom;

    @Column(name = "full_via", length = 255)
    private String fullVia;

    @Column(name = "expires")
    private Long expires;

    @Column(name = "user_agent", length = 255)
    private String userAgent;

    @Column(name = "accept", length = 255)
    private String accept;

    @Column(name = "profile_name", length = 255)
    private String profileName;

    @Column(name = "hostname", length = 255)
    private String hostname;

    @Column(name = "network_port", length = 6)
    private String networkPort;

    @Column(name = "network_ip",length = 255)
    private String networkIp;

    /**
     * A plain NOT NULL column, not a JPA optimistic-lock version, so JPA does not advance it; the
     * constructor starts it at 0 to satisfy the constraint.
     */
    @Column(name = "version", nullable = false)
    private Integer version;

    @Column(name = "orig_proto", length = 255)
    private String origProto;

    @Column(name = "full_to", length = 255)
    private String fullTo;

    @Column(name = "servercode", length = 10)
    private String servercode;

    public SipSubscription(){
        this.callId = "";
        this.proto = "sip";
        this.sipUser = "";
        this.sipHost = Constants.LISTEN_IP_ADDRESS;
        this.subToUser = "";
        this.subToHost = Constants.SIPSERVER_DOMAINNAME;
        this.presenceHosts = Constants.SIPSERVER_DOMAINNAME;
        this.event = "dialog";
        this.contact = "";
        this.fullFrom = "";
        this.fullVia = "";
        this.expires = 0L;
        this.userAgent = Constants.USER_AGENT;
        this.accept = "";
        this.profileName = "internal";
        this.hostname = "sipserver";
        // The port column is text of up to six characters, hence the string conversion.
        this.networkPort = Constants.LISTEN_UDP_PORT.toString();
        this.networkIp = Constants.LISTEN_IP_ADDRESS;
        this.version = 0;
        this.origProto = "";
        this.fullTo = "";
        this.servercode = "";
    }

}
