/*
 * Picks Demo when a fixed version string contains "demo" and Live otherwise; "4.3.1" has no such
 * substring, so it resolves to Live.
 */
package com.fenbenex.alrite_mobile;

public final class BuildTypeResolver {
	public static final BuildType resolveBuildType() {
		if ("4.3.1".contains("demo")) {
			return BuildType.Demo;
		} else {
			return BuildType.Live;
		}
	}

}
