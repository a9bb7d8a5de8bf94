/* Stand-in for the platform's distributed cache API: one message received on a channel. */
package com.allavan.common.distributedcache;

public interface IMessage {

	public byte[] getChannel();

	public byte[] getBody();
}
