/*
 * Carries one extension's state as a plain mutable record: identity, registration, call, hook,
 * routing, forwarding, channel and directory fields. Each field has its own getter and setter, and
 * no logic links them. Nothing is derived, so a caller that changes one value, such as
 * consumedChannel, must set any related value itself. Several fields start from non-null defaults,
 * so an update built with the no-arg constructor and only partly filled still yields numbers and
 * empty strings for them.
 */
package com.welrozo.model;

import com.welrozo.condition.EnableSUBSCRIBER_SERVER;

import org.springframework.context.annotation.Conditional;

/**
 * This class will hold value of extension status.
 * <br>Register/Unregister
 * <br>DND Mode
 * <br>On hook/ off hook status.
 */
@Conditional(EnableSUBSCRIBER_SERVER.class)
public class ExtensionUpdate {

	/**
	 * Extension Number for which update is coming.
	 */
	private String number;
	
	/**
	 * Extension Name
	 */
	private String name;
	
	/**
	 * Extension Type
	 */
	private String extensionType;
	
	/**
	 * Extension registration status.
	 */
	private String registrationStatus;
	
	/**
	 * Call id for which this extension update has come.
	 */
	private String activeCallId;
	
	/**
	 * Call Status for this extension.
	 */
	private String callStatus;
	
	/**
	 * Extension feature code if any
	 */
	private int featureCode;
	
	/**
	 * Remote party number for this update.
	 */
	private String remoteParty;
	
	/**
	 * Group Code for this extension.
	 */
	private String groupCode;
	
	/**
	 * OnHook or OffHook status of this extension.
	 */
	private boolean onHook;
	
	private String registrationIP;
	
	private String lastNumberDialedExternal;
	
	private String lastNumberDialedInternal;
	
	private String lastReceivedCall;
	
	private String direction;
	
	private String rluCode;
	
	/**
	 * Starts at 2 rather than the int default of 0, so an update that never calls
	 * setAvailabilityState still reports 2.
	 */
	private int availabilityState=2;
	
	/**
	 * Boxed Long initialised to 0L, so getAvailabilityStateEpoch returns 0 rather than null unless
	 * a setter passes null.
	 */
	private Long availabilityStateEpoch=0L;
	
    private String didNumber;
	
	private String dodNumber;
	
	/**
	 * dnd through isd are int values with the Java default 0 until set; the class puts no range on
	 * them.
	 */
	private int dnd;
	
	private int vm;
	
	private int intercom;
	
	private int local;
	
	private int std;
	
	private int isd;
	
	/**
	 * The three fwd_ fields keep their underscore names, which also shape their accessor names,
	 * such as getFwd_no_ans.
	 */
	private String fwd_no_ans;
	
	private String fwd_busy;
	
	private String fwd_all;
	
	/**
	 * Set explicitly to 0 here, the same value the int default would give.
	 */
	private int registrationPort=0;
	
	private String data;

	/**
	 * The three channel counts are stored independently; setting maxChannel or consumedChannel
	 * does not recompute availableChannel.
	 */
	private int maxChannel = 0;
	
	private int consumedChannel = 0;
	
	private int availableChannel = 0;
	
	/**
	 * gatewayState, presenceStatus and homeRluCode start as empty strings instead of null, so
	 * their getters return an empty string on an update that never set them.
	 */
	private String gatewayState = "";
	
	private String company;

	private String department;

	private String designation;

	private String accountcode;

	private String location;

	private String contact;

	private String ucUser;
	
	private String presenceStatus = "";
	
	private String homeRluCode = "";
	
	private int expire = 0;
	
	/**
	 * Boxed like availabilityStateEpoch and likewise starts at 0L.
	 */
	private Long registrationEpoch = 0L;
	
	/**
	 * Defaults to false until setAvailable is called; nothing here ties it to availabilityState.
	 */
	private boolean available = false;
	
	/**
	 * Returns the number as set; it is null until setNumber is called, since the field has no
	 * default.
	 */
	public String getNumber() {
		return number;
	}

	public String getName() {
		return name;
	}

	public String getExtensionType() {
		return extensionType;
	}

	public String getRegistrationStatus() {
		return registrationStatus;
	}

	public String getActiveCallId() {
		return activeCallId;
	}

	public String getCallStatus() {
		return callStatus;
	}

	public int getFeatureCode() {
		return featureCode;
	}

	public String getRemoteParty() {
		return remoteParty;
	}

	public String getGroupCode() {
		return groupCode;
	}

	/**
	 * This boolean getter uses the is prefix, so bean tools see the property as onHook.
	 */
	public boolean isOnHook() {
		return onHook;
	}

	public String getRegistrationIP() {
		return registrationIP;
	}

	public String getLastNumberDialedExternal() {
		return lastNumberDialedExternal;
	}

	public String getLastNumberDialedInternal() {
		return lastNumberDialedInternal;
	}

	public String getLastReceivedCall() {
		return lastReceivedCall;
	}

	public String getDirection() {
		return direction;
	}

	public String getRluCode() {
		return rluCode;
	}

	public int getAvailabilityState() {
		return availabilityState;
	}

	/**
	 * Returns the boxed value. Callers that unbox it to long need it non-null, which holds unless
	 * a setter was given null.
	 */
	public Long getAvailabilityStateEpoch() {
		return availabilityStateEpoch;
	}

	public String getDidNumber() {
		return didNumber;
	}

	public String getDodNumber() {
		return dodNumber;
	}

	public int getDnd() {
		return dnd;
	}

	public int getVm() {
		return vm;
	}

	public int getIntercom() {
		return intercom;
	}

	public int getLocal() {
		return local;
	}

	public int getStd() {
		return std;
	}

	public int getIsd() {
		return isd;
	}

	public String getFwd_no_ans() {
		return fwd_no_ans;
	}

	public String getFwd_busy() {
		return fwd_busy;
	}

	public String getFwd_all() {
		return fwd_all;
	}

	public int getRegistrationPort() {
		return registrationPort;
	}

	public String getData() {
		return data;
	}

	public int getMaxChannel() {
		return maxChannel;
	}

	public int getConsumedChannel() {
		return consumedChannel;
	}

	/**
	 * Returns the stored count as set, not maxChannel minus consumedChannel.
	 */
	public int getAvailableChannel() {
		return availableChannel;
	}

	public String getGatewayState() {
		return gatewayState;
	}
	
	

	public String getCompany() {
		return company;
	}

	public String getDepartment() {
		return department;
	}

	public String getDesignation() {
		return designation;
	}

	public String getAccountcode() {
		return accountcode;
	}

	public String getLocation() {
		return location;
	}

	public String getContact() {
		return contact;
	}

	public String getUcUser() {
		return ucUser;
	}

	public String getPresenceStatus() {
		return presenceStatus;
	}
	
	

	public String getHomeRluCode() {
		return homeRluCode;
	}

	public int getExpire() {
		return expire;
	}

	/**
	 * Same boxing rule as getAvailabilityStateEpoch: 0 by default, and null only if set to null.
	 */
	public Long getRegistrationEpoch() {
		return registrationEpoch;
	}

	/**
	 * Plain read of the flag, independent of registrationStatus and availabilityState.
	 */
	public boolean isAvailable() {
		return available;
	}

	/**
	 * Setters overwrite their field with no validation; null strings are stored as given.
	 */
	public void setNumber(  String number) {
		this.number = number;
	}

	public void setName(  String name) {
		this.name = name;
	}

	public void setExtensionType(  String extensionType) {
		this.extensionType = extensionType;
	}

	public void setRegistrationStatus(  String registrationStatus) {
		this.registrationStatus = registrationStatus;
	}

	public void setActiveCallId(  String activeCallId) {
		this.activeCallId = activeCallId;
	}

	public void setCallStatus(  String callStatus) {
		this.callStatus = callStatus;
	}

	public void setFeatureCode(  int featureCode) {
		this.featureCode = featureCode;
	}

	public void setRemoteParty(  String remoteParty) {
		this.remoteParty = remoteParty;
	}

	public void setGroupCode(  String groupCode) {
		this.groupCode = groupCode;
	}

	public void setOnHook(  boolean onHook) {
		this.onHook = onHook;
	}

	public void setRegistrationIP(  String registrationIP) {
		this.registrationIP = registrationIP;
	}

	public void setLastNumberDialedExternal(  String lastNumberDialedExternal) {
		this.lastNumberDialedExternal = lastNumberDialedExternal;
	}

	public void setLastNumberDialedInternal(  String lastNumberDialedInternal) {
		this.lastNumberDialedInternal = lastNumberDialedInternal;
	}

	public void setLastReceivedCall(  String lastReceivedCall) {
		this.lastReceivedCall = lastReceivedCall;
	}

	public void setDirection(  String direction) {
		this.direction = direction;
	}

	public void setRluCode(  String rluCode) {
		this.rluCode = rluCode;
	}

	/**
	 * Accepts any int; the value is not checked against a set of states.
	 */
	public void setAvailabilityState(  int availabilityState) {
		this.availabilityState = availabilityState;
	}

	/**
	 * Takes a boxed Long, so null is accepted and later returned as null.
	 */
	public void setAvailabilityStateEpoch(  Long availabilityStateEpoch) {
		this.availabilityStateEpoch = availabilityStateEpoch;
	}

	public void setDidNumber(  String didNumber) {
		this.didNumber = didNumber;
	}

	public void setDodNumber(  String dodNumber) {
		this.dodNumber = dodNumber;
	}

	public void setDnd(  int dnd) {
		this.dnd = dnd;
	}

	public void setVm(  int vm) {
		this.vm = vm;
	}

	public void setIntercom(  int intercom) {
		this.intercom = intercom;
	}

	public void setLocal(  int local) {
		this.local = local;
	}

	public void setStd(  int std) {
		this.std = std;
	}

	public void setIsd(  int isd) {
		this.isd = isd;
	}

	public void setFwd_no_ans(  String fwd_no_ans) {
		this.fwd_no_ans = fwd_no_ans;
	}

	public void setFwd_busy(  String fwd_busy) {
		this.fwd_busy = fwd_busy;
	}

	public void setFwd_all(  String fwd_all) {
		this.fwd_all = fwd_all;
	}

	public void setRegistrationPort(  int registrationPort) {
		this.registrationPort = registrationPort;
	}

	public void setData(  String data) {
		this.data = data;
	}

	public void setMaxChannel(  int maxChannel) {
		this.maxChannel = maxChannel;
	}

	public void setConsumedChannel(  int consumedChannel) {
		this.consumedChannel = consumedChannel;
	}

	/**
	 * Stores the given count as is; it is not checked against maxChannel or consumedChannel.
	 */
	public void setAvailableChannel(  int availableChannel) {
		this.availableChannel = availableChannel;
	}

	/**
	 * Passing null replaces the empty-string default, after which getGatewayState returns null.
	 */
	public void setGatewayState(  String gatewayState) {
		this.gatewayState = gatewayState;
	}

	public void setCompany(  String company) {
		this.company = company;
	}

	public void setDepartment(  String department) {
		this.department = department;
	}

	public void setDesignation(  String designation) {
		this.designation = designation;
	}

	public void setAccountcode(  String accountcode) {
		this.accountcode = accountcode;
	}

	public void setLocation(  String location) {
		this.location = location;
	}

	public void setContact(  String contact) {
		this.contact = contact;
	}

	public void setUcUser(  String ucUser) {
		this.ucUser = ucUser;
	}

	public void setPresenceStatus(  String presenceStatus) {
		this.presenceStatus = presenceStatus;
	}

	public void setHomeRluCode(  String homeRluCode) {
		this.homeRluCode = homeRluCode;
	}

	public void setExpire(  int expire) {
		this.expire = expire;
	}

	/**
	 * Like setAvailabilityStateEpoch, a null argument replaces the 0L default.
	 */
	public void setRegistrationEpoch(  Long registrationEpoch) {
		this.registrationEpoch = registrationEpoch;
	}

	/**
	 * The only setter for available; it does not touch availabilityState or its epoch.
	 */
	public void setAvailable(  boolean available) {
		this.available = available;
	}


}
