/* Stand-in for the platform's distributed cache API: what a cache client of one key prefix can do. */
package com.allavan.common.distributedcache;

public interface IDistributedCacheOperation {

	/**
	 * The value stored under the key, or null when there is none.
	 */
	public Object get(String key);

	/**
	 * Stores the value (serialized) under the key; the key loses any expiry it had.
	 */
	public void put(String key, Object value);

	public void del(String key);

	/**
	 * The key expires after the given seconds; zero or less keeps it without expiry.
	 */
	public void setExpireTime(String key, int seconds);

	/**
	 * Publishes the message on the channel as named, without the key prefix.
	 */
	public void publish(String channel, byte[] message);

	/**
	 * Subscribes to the channel patterns and hands each message to the listener. Blocks the
	 * calling thread until close().
	 */
	public void psubscribe(IMessageListener listener, String[] patterns);

	/**
	 * Ends the subscriptions and releases the connections.
	 */
	public void close();
}
