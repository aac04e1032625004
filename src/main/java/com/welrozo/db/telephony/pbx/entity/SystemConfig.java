/*
 * JPA entity for pbx.m_systemconfigs, holding a generated id and a single Integer setting. It has
 * only accessors and two constructors.
 */
package com.welrozo.db.telephony.pbx.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(schema = "pbx", name = "m_systemconfigs")
public class SystemConfig {
	
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Integer id;
	/**
	 * The default 1 applies only to schema generated from this mapping. Saving an entity with this
	 * field null writes null.
	 */
	@Column(name = "noofoldday_callback", columnDefinition = "Integer default 1")
	private Integer noofoldday_callback;

		public Integer getId() {
		return id;
	}

	public Integer getNoofoldday_callback() {
		return noofoldday_callback;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public void setNoofoldday_callback(Integer noofoldday_callback) {
		this.noofoldday_callback = noofoldday_callback;
	}

		/**
		 * Needed by JPA to load rows. Both fields start null.
		 */
		public SystemConfig() {
		super();
	}

	public SystemConfig(Integer id, Integer noofoldday_callback) {
		super();
		this.id = id;
		this.noofoldday_callback = noofoldday_callback;
	}
}
