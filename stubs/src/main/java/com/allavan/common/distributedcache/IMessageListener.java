/* Stand-in for the platform's distributed cache API: receives the messages of a subscription. */
package com.allavan.common.distributedcache;

public interface IMessageListener {

	/**
	 * Called for each message; pattern is the subscribed pattern the channel matched.
	 */
	public void onMessage(IMessage message, byte[] pattern);
}
