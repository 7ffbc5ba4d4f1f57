/*
 * Stand-in for the fix of an old device's random generator. The JVM's SecureRandom needs no fix,
 * so apply does nothing.
 */
package org.nick.androidkeystore;

public final class PRNGFixes {

	private PRNGFixes() {
	}

	public static void apply() {
	}
}
