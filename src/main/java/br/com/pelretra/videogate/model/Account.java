/*
 * Mutable settings for one SIP account: credentials, primary and secondary domains, proxy options,
 * registration timing, gate and door-lock numbers, the IP addresses resolved for each domain, and
 * the last registration state. The only logic is defaulting the digit interval and mapping it to a
 * list position.
 */
package br.com.pelretra.videogate.model;

import br.com.pelretra.videogate.service.RegistrationState;

public class Account {
	/**
	 * Fallback digit interval, used whenever the field holds 0.
	 */
	private static final long TIME_INTERVAL_DIGIT = 500;	
	
	private String username;
	private String sipProxy;
	private String password;
	private String domain;
	private String secondDomain;
	private String proxy;	
	private boolean outboundProxy;	
	private boolean enableAccount;	
	private int registerTimeInterval;
	private int expireTimeout;
	private String gateNumber;
	private String doorLockNumber;
	private long timeIntervalDigit;
	
	private String iPFromPrimaryDomain;	
	private String ipFromSecondaryDomain;
	/**
	 * Starts at RegistrationNone and changes only through setState.
	 */
	private RegistrationState state = RegistrationState.RegistrationNone;

	public long getTimeIntervalDigit() {
		// A stored 0, which is also the field's unset default, is replaced by 500 on first read
		// and written back. Calling setTimeIntervalDigit(0) therefore reads back as 500.
		if (timeIntervalDigit == 0) {
			timeIntervalDigit = TIME_INTERVAL_DIGIT;
		}
		return timeIntervalDigit;
	}
	
	public void setTimeIntervalDigit(long timeIntervalDigit) {
		this.timeIntervalDigit = timeIntervalDigit;
	}

	/**
	 * Maps the interval to an index in the order 100, 250, 500, 1000. For example, 250 gives 1 and
	 * 1000 gives 3. Any other value, such as 300, gives 2, the same as 500.
	 */
	public int getPositionFromTimeInterval() {
		int position = 2; // default 500
		if (getTimeIntervalDigit() != 0) {
			if (getTimeIntervalDigit() == 100) {
				position = 0;
			} else if (getTimeIntervalDigit() == 250) {
				position = 1;
			} else if (getTimeIntervalDigit() == 500) {
				position = 2;
			} else if (getTimeIntervalDigit() == 1000) {
				position = 3;
			}
		}
		return position;
	}
	
	public String getSipProxy() {
		return sipProxy;
	}

	public void setSipProxy(String sipProxy) {
		this.sipProxy = sipProxy;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String name) {
		this.username = name;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}
	
	public String getSecondDomain() {
		return secondDomain;
	}

	public void setSecondDomain(String secondDomain) {
		this.secondDomain = secondDomain;
	}

	public String getProxy() {
		return proxy;
	}

	public void setProxy(String proxy) {
		this.proxy = proxy;
	}

	public boolean isOutboundProxy() {
		return outboundProxy;
	}

	public void setOutboundProxy(boolean outboundProxy) {
		this.outboundProxy = outboundProxy;
	}

	public boolean isEnableAccount() {
		return enableAccount;
	}

	public void setEnableAccount(boolean enableAccount) {
		this.enableAccount = enableAccount;
	}

	public int getRegisterTimeInterval() {
		return registerTimeInterval;
	}

	public void setRegisterTimeInterval(int registerTimeInterval) {
		this.registerTimeInterval = registerTimeInterval;
	}
	
	public int getExpireTimeout() {
		return expireTimeout;
	}

	public void setExpireTimeout(int expireTimeout) {
		this.expireTimeout = expireTimeout;
	}

	public String getGateNumber() {
		return gateNumber;
	}

	public void setGateNumber(String gateNumber) {
		this.gateNumber = gateNumber;
	}

	public String getDoorLockNumber() {
		return doorLockNumber;
	}
	
	public void setDoorLockNumber(String doorLockNumber) {
		this.doorLockNumber = doorLockNumber;
	}	

	public String getIPFromPrimaryDomain() {
		return iPFromPrimaryDomain;
	}

	public void setIPFromPrimaryDomain(String iPFromPrimaryDomain) {
		this.iPFromPrimaryDomain = iPFromPrimaryDomain;
	}

	public String getIpFromSecondaryDomain() {
		return ipFromSecondaryDomain;
	}

	public void setIPFromSecondaryDomain(String iPFromSecondaryDomain) {
		this.ipFromSecondaryDomain = iPFromSecondaryDomain;
	}	
	
	public RegistrationState getState() {
		return state;
	}

	public void setState(RegistrationState state) {
		this.state = state;
	}
}
