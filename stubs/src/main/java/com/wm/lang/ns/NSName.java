package com.wm.lang.ns;

/**
 * Stand-in for the integration server's namespace name: a service name such as
 * "folder.subfolder:service".
 */
public class NSName {

	private final String name;

	private NSName(String name) {
		this.name = name;
	}

	public static NSName create(String name) {
		return new NSName(name);
	}

	@Override
	public String toString() {
		return name;
	}
}
