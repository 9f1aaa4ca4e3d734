package com.fenbenex.alrite_mobile;

public final class BuildTypeResolver {
	/**
	 * Returns Demo or Live; its name is the build-type channel's reply.
	 */
	public static final BuildType resolveBuildType() {
		BuildType buildType;
		if ("4.3.1".contains("demo")) {
			buildType = BuildType.Demo;
		} else {
			buildType = BuildType.Live;
		}
		return buildType;
	}

}
