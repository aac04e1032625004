package com.welrozo.db.users.entity;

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
 * A REST API user. keyValue is the API key of the Opaque scheme, accepted from ipAddress only, or
 * from any address when ipAddress is "all-ip".
 */
@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(name = "users")
public class User {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;

    @Column(name = "username", length = 255, unique = true)
    private String username;

    @Column(name = "ip_address", length = 255)
    private String ipAddress;

    @Column(name = "key_value", length = 255)
    private String keyValue;
}
