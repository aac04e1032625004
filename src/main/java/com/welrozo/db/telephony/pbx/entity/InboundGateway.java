/*
 * JPA entity for pbx.inboundgateway, holding a generated id, a gwparam string and an enable flag.
 * It has only accessors and constructors, and holds no logic.
 */
package com.welrozo.db.telephony.pbx.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(schema = "pbx", name = "inboundgateway")
public class InboundGateway {
	
	@Id	
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Integer id;
	
	@Column(name = "gwparam",nullable=true)	
	private String gwparam;
	
	/**
	 * Starts as false when created with the no-argument constructor. The three-argument
	 * constructor overwrites it, so passing null there leaves it null.
	 */
	@Column(name="isenable",nullable=true)
	private Boolean isenable=false;

	
	public Integer getId() {
		return id;
	}

	public String getGwparam() {
		return gwparam;
	}

	public Boolean getIsenable() {
		return isenable;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public void setGwparam(String gwparam) {
		this.gwparam = gwparam;
	}

	public void setIsenable(Boolean isenable) {
		this.isenable = isenable;
	}
	
	/**
	 * Assigns all three fields directly, with no defaulting of isenable.
	 */
	public InboundGateway(Integer id, String gwparam, Boolean isenable) {
		super();
		this.id = id;
		this.gwparam = gwparam;
		this.isenable = isenable;
	}

	public InboundGateway() {
		super();
	}

}
