/*
 * JPA entity for rows of pbx.extensions, holding an extension's number, type and subtype, name,
 * two password columns, a Boolean flag, a code, and a connected IP and port. Fields annotated with
 * @Column map to the named lowercase columns. The rest use the default column named after the
 * field. It exposes plain getters and setters, a no-argument constructor for JPA and an all-fields
 * constructor, and holds no logic.
 */
package com.welrozo.db.telephony.pbx.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(schema = "pbx", name = "extensions")
public class Extension {

    /**
     * The key comes from the database identity column. Leave it null on new rows so the insert
     * obtains it.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;
    private String extension;
    @Column(name = "extension_type")
    private String extensionType;
    private String password;
    private String name;
    /**
     * sipPassword is a separate column from password. The two are stored and returned
     * independently.
     */
    @Column(name = "sip_password")
    private String sipPassword;
    @Column(name = "extension_subtype")
    private String extensionSubtype;
    /**
     * A Boolean wrapper, so it reads back as null when the column is null.
     */
    @Column(name = "sgwuser")
    private Boolean sgwUser;
    @Column(name = "rlucode")
    private String rluCode;
    @Column(name = "connectedip")
    private String connectedip;
    /**
     * columnDefinition only shapes schema generated from this mapping. An insert writes this
     * field's own value, so a new Extension with connectedPort null stores null rather than 0.
     */
    @Column(name = "connectedport", columnDefinition = "Integer default 0")
    private Integer connectedPort;

    public Integer getId() {
        return id;
    }

    public String getExtension() {
        return extension;
    }

    public String getExtensionType() {
        return extensionType;
    }

    public String getPassword() {
        return password;
    }

    public String getName() {
        return name;
    }

    public String getSipPassword() {
        return sipPassword;
    }

    public String getExtensionSubtype() {
        return extensionSubtype;
    }

    public Boolean getSgwUser() {
        return sgwUser;
    }

    public String getRluCode() {
        return rluCode;
    }

    public String getConnectedip() {
        return connectedip;
    }

    public Integer getConnectedPort() {
        return connectedPort;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public void setExtensionType(String extensionType) {
        this.extensionType = extensionType;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSipPassword(String sipPassword) {
        this.sipPassword = sipPassword;
    }

    public void setExtensionSubtype(String extensionSubtype) {
        this.extensionSubtype = extensionSubtype;
    }

    public void setSgwUser(Boolean sgwUser) {
        this.sgwUser = sgwUser;
    }

    public void setRluCode(String rluCode) {
        this.rluCode = rluCode;
    }

    public void setConnectedip(String connectedip) {
        this.connectedip = connectedip;
    }

    public void setConnectedPort(Integer connectedPort) {
        this.connectedPort = connectedPort;
    }

    /**
     * Used by JPA when materialising rows. Every field starts null.
     */
    public Extension() {
        super();
    }

    /**
     * Sets all eleven fields in order. Passing a non-null id makes Spring Data's save merge into
     * an existing row instead of inserting.
     */
    public Extension(Integer id, String extension, String extensionType, String password, String name,
            String sipPassword, String extensionSubtype, Boolean sgwUser, String rluCode, String connectedip,
            Integer connectedPort) {
        super();
        this.id = id;
        this.extension = extension;
        this.extensionType = extensionType;
        this.password = password;
        this.name = name;
        this.sipPassword = sipPassword;
        this.extensionSubtype = extensionSubtype;
        this.sgwUser = sgwUser;
        this.rluCode = rluCode;
        this.connectedip = connectedip;
        this.connectedPort = connectedPort;
    }

}
