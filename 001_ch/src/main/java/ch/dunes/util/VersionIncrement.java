package ch.dunes.util;

/**
 * The part of an "x.y.z" version that {@link VersionUtil#increment(String, VersionIncrement)} raises.
 */
public enum VersionIncrement {
	Major, Minor, Micro
}
