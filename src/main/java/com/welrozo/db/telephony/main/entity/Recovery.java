package com.welrozo.db.telephony.main.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * JPA entity for the call recovery table. Rows travel between nodes as JSON by uuid; the local id
 * is left out of the JSON so that a peer's id never overwrites another local row.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
@Entity
@Table(schema = "public", name = "recovery")
@JsonIgnoreProperties(ignoreUnknown = true)
public class Recovery {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    @JsonIgnore
    private Integer id;

    @Column(name = "runtime_uuid", length = 255)
    private String runtime_uuid;

    @Column(name = "technology", length = 255)
    private String technology;

    @Column(name = "profile_name", length = 255)
    private String profile_name;

    @Column(name = "hostname", length = 255)
    private String hostname;

    @Column(name = "uuid", length = 255)
    private String uuid;

    @Column(name = "metadata", columnDefinition = "TEXT")
    private String metadata;

    @Column(name = "servercode", length = 10)
    private String servercode;
}
