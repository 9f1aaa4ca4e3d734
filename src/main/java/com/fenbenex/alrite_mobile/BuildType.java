/*
 * Names the build configurations; the channel handler sends an enum constant's name, such as Live,
 * to Dart.
 */
package com.fenbenex.alrite_mobile;

public enum BuildType {
	Debug,
	Demo,
	Live
}
