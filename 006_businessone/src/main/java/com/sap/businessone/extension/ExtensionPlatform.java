/*
 * Names each target platform by a one-letter code and finds the platform for a code through a map
 * filled once when the enum initializes.
 */
package com.sap.businessone.extension;

import java.util.HashMap;
import java.util.Map;

public enum ExtensionPlatform {
	UNKNOWN {
		@Override
		public String getName() {
			return UNKNOWN_NAME;
		}
	},

	X86 {
		@Override
		public String getName() {
			return X86_NAME;
		}
	},

	X64 {
		@Override
		public String getName() {
			return X64_NAME;
		}
	},

	ANY_CPU {
		@Override
		public String getName() {
			return ANY_CPU_NAME;
		}
	};

	private final static String UNKNOWN_NAME = "U";
	private final static String X86_NAME = "N";
	private final static String X64_NAME = "X";
	private final static String ANY_CPU_NAME = "A";

	private static final Map<String, ExtensionPlatform> directory = new HashMap<String, ExtensionPlatform>(
			6);
	static {
		for (ExtensionPlatform p : values()) {
			directory.put(p.getName(), p);
		}
	}

	public abstract String getName();

	/**
	 * Matching is exact, so "X" gives X64, while "x", null or an unlisted code give null.
	 */
	public static ExtensionPlatform fromName(String name) {
		return directory.get(name);
	}
}
