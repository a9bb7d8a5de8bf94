/*
 * Builds an id string by joining the current milliseconds, a rising counter and a random int.
 */
package com.peldelia.access.client.impl;

import java.util.Random;

public class UUIDGenerator {
	private static int counter = 0;
	private static Random random = new Random( System.currentTimeMillis());
	
	
	public static synchronized String generate () {
		return String.valueOf( System.currentTimeMillis()) + counter++ + random.nextInt();
	}
	
}
