/*
 * Names the split-DNS modes; toString returns each constant's own uppercase name.
 */
package com.pelvaro.vpn.config;

public enum SplitDns {
	LOCAL("LOCAL"),
	REMOTE("REMOTE"),
	BOTH("BOTH"),
	UNKNOWN("UNKNOWN");

	private String name;

	SplitDns(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return this.name;
	}
}
