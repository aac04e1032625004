package com.welrozo.db.telephony.pbx.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One saved SUBSCRIBE dialog of the subscriber server. dialog holds the whole SUBSCRIBE text, and
 * expire is the expiry in epoch milliseconds.
 */
@Getter
@Setter
@NoArgsConstructor
@Entity(name = "V2_Subscription")
@Table(schema = "pbx", name = "v2_subscription")
public class V2_Subscription {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "from_user", length = 255)
    private String fromUser;

    @Column(name = "to_user", length = 255)
    private String toUser;

    @Column(name = "host_address", length = 255)
    private String hostAddress;

    @Column(name = "host_port")
    private int hostPort;

    @Column(name = "expire")
    private Long expire;

    @Column(name = "dialog", columnDefinition = "TEXT")
    private String dialog;
}
