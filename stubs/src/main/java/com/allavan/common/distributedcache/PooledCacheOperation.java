/* Stand-in for the platform's distributed cache client: a Jedis pool on one key-value server, keys under a prefix. */
package com.allavan.common.distributedcache;

import com.allavan.runtime.core.TraceLoggerFactory;
import com.allavan.system.logging.Logger;
import com.peldelia.common.distributedcache.utils.DataSerializeUtils;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import redis.clients.jedis.BinaryJedisPubSub;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.exceptions.JedisException;

class PooledCacheOperation implements IDistributedCacheOperation {

	private static Logger logger = TraceLoggerFactory.getLogger(PooledCacheOperation.class);

	private static final Charset UTF8 = Charset.forName("UTF-8");

	private final String prefix;
	private final String host;
	private final int port;
	private final JedisPool pool;

	// Running subscriptions, each on its own connection, so close() can end them.
	private final List<Subscriber> subscribers = new ArrayList<Subscriber>();
	private volatile boolean closed = false;

	PooledCacheOperation(String prefix, String host, int port) {
		this.prefix = prefix;
		this.host = host;
		this.port = port;
		this.pool = new JedisPool(host, port);
	}

	private byte[] key(String key) {
		String full = (prefix == null || prefix.length() == 0) ? key : prefix + ":" + key;
		return full.getBytes(UTF8);
	}

	public Object get(String key) {
		Jedis jedis = pool.getResource();
		try {
			return DataSerializeUtils.objectDeserialized(jedis.get(key(key)));
		} finally {
			jedis.close();
		}
	}

	public void put(String key, Object value) {
		Jedis jedis = pool.getResource();
		try {
			jedis.set(key(key), DataSerializeUtils.objectSerialize(value));
		} finally {
			jedis.close();
		}
	}

	public void del(String key) {
		Jedis jedis = pool.getResource();
		try {
			jedis.del(key(key));
		} finally {
			jedis.close();
		}
	}

	public void setExpireTime(String key, int seconds) {
		Jedis jedis = pool.getResource();
		try {
			// The server deletes a key at once on a time of zero or less; a session of such an
			// interval never times out, so its key just keeps no expiry.
			if (seconds > 0) {
				jedis.expire(key(key), seconds);
			} else {
				jedis.persist(key(key));
			}
		} finally {
			jedis.close();
		}
	}

	public void publish(String channel, byte[] message) {
		Jedis jedis = pool.getResource();
		try {
			jedis.publish(channel.getBytes(UTF8), message);
		} finally {
			jedis.close();
		}
	}

	public void psubscribe(IMessageListener listener, String[] patterns) {
		byte[][] raw = new byte[patterns.length][];
		for (int i = 0; i < patterns.length; i++) {
			raw[i] = patterns[i].getBytes(UTF8);
		}
		Jedis jedis = new Jedis(host, port);
		Subscriber subscriber = new Subscriber(listener, jedis);
		synchronized (subscribers) {
			if (closed) {
				jedis.close();
				throw new IllegalStateException("The cache client is closed.");
			}
			subscribers.add(subscriber);
		}
		try {
			// Returns when the subscription ends (punsubscribe from close()).
			jedis.psubscribe(subscriber, raw);
		} catch (JedisException e) {
			// close() may have cut the connection under the blocked read.
			if (!closed) {
				throw e;
			}
		} finally {
			synchronized (subscribers) {
				subscribers.remove(subscriber);
			}
			jedis.close();
		}
	}

	public void close() {
		List<Subscriber> running;
		synchronized (subscribers) {
			closed = true;
			running = new ArrayList<Subscriber>(subscribers);
		}
		for (Subscriber subscriber : running) {
			try {
				subscriber.punsubscribe();
			} catch (RuntimeException e) {
				// Not subscribed yet or the server is gone: cutting the connection ends the read.
				subscriber.jedis.close();
			}
		}
		pool.close();
	}

	private class Subscriber extends BinaryJedisPubSub {
		private final IMessageListener listener;
		final Jedis jedis;

		Subscriber(IMessageListener listener, Jedis jedis) {
			this.listener = listener;
			this.jedis = jedis;
		}

		public void onPSubscribe(byte[] pattern, int subscribedChannels) {
			// close() came before this subscription was set up and could not end it.
			if (closed) {
				punsubscribe();
			}
		}

		public void onPMessage(byte[] pattern, byte[] channel, byte[] message) {
			// A failing listener must not end the subscription for the messages after it.
			try {
				listener.onMessage(new Message(channel, message), pattern);
			} catch (RuntimeException e) {
				logger.error("Message listener failed on channel " + new String(channel, UTF8), e);
			}
		}
	}

	private static class Message implements IMessage {
		private final byte[] channel;
		private final byte[] body;

		Message(byte[] channel, byte[] body) {
			this.channel = channel;
			this.body = body;
		}

		public byte[] getChannel() {
			return channel;
		}

		public byte[] getBody() {
			return body;
		}
	}
}
