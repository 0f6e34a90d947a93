/*
 * Names the split-tunnel modes; toString returns each constant's own uppercase name.
 */
package com.pelvaro.vpn.config;

public enum  SplitTunnel {
	ON("ON"),
	OFF("OFF"),
	REVERSE("REVERSE"),
	UNKNOWN("UNKNOWN");

	private String name;

	SplitTunnel(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return this.name;
	}
}
