/*
 * Holds a leader IP string with a deadline 60000 ms (one minute) after construction, and isExpired
 * turns true once the current time passes that deadline.
 */
package com.ibm.maestro.util;

import java.io.Serializable;

public class LeaderIPEntry implements Serializable {
	private static final long serialVersionUID = -3477338536970284991L;
	private String leaderIP;
	private long expired;

	public LeaderIPEntry(String leaderIP) {
		this.leaderIP = leaderIP;
		this.expired = System.currentTimeMillis() + 60000;
	}
	
	public boolean isExpired() {
		return System.currentTimeMillis() > expired;
	}

	public String getLeaderIP() {
		return leaderIP;
	}
}
