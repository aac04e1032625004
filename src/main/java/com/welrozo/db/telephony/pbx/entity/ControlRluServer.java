/*
 * JPA entity mapped to pbx.m_control_rluserver, with a database-generated Integer key and columns
 * for IP address, virtual IP, code, two Boolean flags and a status string. It has only fields,
 * plain accessors and two constructors, and holds no logic.
 */
package com.welrozo.db.telephony.pbx.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(schema = "pbx", name = "m_control_rluserver")
public class ControlRluServer {

	/**
	 * The database identity column assigns the key on insert, so new rows are created with id left
	 * null.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Integer id;
	@Column(name = "ipaddress")
	private String ipAddress;
	@Column(name = "virtualip")
	private String virtualIp;
	@Column(name = "rlucode")
	private String rluCode;
	/**
	 * The Boolean wrappers may be null when the column is null; callers must check before
	 * unboxing.
	 */
	@Column(name = "ctrlwithcurrentserver")
	private Boolean ctrlWithCurrentServer;
	@Column(name = "currentstatus")
	private String currentStatus;
	@Column(name = "rlustatus")
	private Boolean rluStatus;

	public Integer getId() {
		return id;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public String getVirtualIp() {
		return virtualIp;
	}

	public String getRluCode() {
		return rluCode;
	}

	public Boolean getCtrlWithCurrentServer() {
		return ctrlWithCurrentServer;
	}

	public String getCurrentStatus() {
		return currentStatus;
	}

	public Boolean getRluStatus() {
		return rluStatus;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public void setVirtualIp(String virtualIp) {
		this.virtualIp = virtualIp;
	}

	public void setRluCode(String rluCode) {
		this.rluCode = rluCode;
	}

	public void setCtrlWithCurrentServer(Boolean ctrlWithCurrentServer) {
		this.ctrlWithCurrentServer = ctrlWithCurrentServer;
	}

	public void setCurrentStatus(String currentStatus) {
		this.currentStatus = currentStatus;
	}

	public void setRluStatus(Boolean rluStatus) {
		this.rluStatus = rluStatus;
	}

	/**
	 * Fills every field, including id. With a non-null id, Spring Data's save treats the object as
	 * existing and merges it instead of inserting it.
	 */
	public ControlRluServer(Integer id, String ipAddress, String virtualIp, String rluCode,
			Boolean ctrlWithCurrentServer, String currentStatus, Boolean rluStatus) {
		super();
		this.id = id;
		this.ipAddress = ipAddress;
		this.virtualIp = virtualIp;
		this.rluCode = rluCode;
		this.ctrlWithCurrentServer = ctrlWithCurrentServer;
		this.currentStatus = currentStatus;
		this.rluStatus = rluStatus;
	}

	/**
	 * JPA needs this no-argument constructor to build instances when loading rows.
	 */
	public ControlRluServer() {
		super();
	}
}
