/*
 * Wraps a Redisson client for JSON caching, key scanning, deleting, pub/sub topics and distributed
 * locks. Buckets and topics share one codec that stores any value's toString as UTF-8 text and
 * reads every stored value back as a JSONObject, so get gives a JSONObject or null. lock runs a
 * piece of work while holding a Redis lock named after the key.
 */
package com.af.v4.system.common.redis;

import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.redisson.api.RLock;
import org.redisson.api.RTopic;
import org.redisson.api.RedissonClient;
import org.redisson.api.options.KeysScanOptions;
import org.redisson.client.codec.BaseCodec;
import org.redisson.client.codec.Codec;
import org.redisson.client.protocol.Decoder;
import org.redisson.client.protocol.Encoder;
import org.springframework.stereotype.Component;

@Component
public class RedisService {

    // 缓存值与消息都是 JSONObject，以 JSON 文本存入 redis
    private static final Codec JSON_CODEC = new BaseCodec() {
        private final Encoder encoder = value -> Unpooled.copiedBuffer(value.toString(), StandardCharsets.UTF_8);
        // Decoding throws for stored text that is not a JSON object, such as a value whose
        // toString is an array.
        private final Decoder<Object> decoder = (buf, state) ->
                new JSONObject(buf.toString(StandardCharsets.UTF_8));

        @Override
        public Decoder<Object> getValueDecoder () {
            return decoder;
        }

        @Override
        public Encoder getValueEncoder () {
            return encoder;
        }
    };

    private final RedissonClient redissonClient;

    public RedisService(RedissonClient redissonClient) {
        this.redissonClient = redissonClient;
    }

    public Object get (String key) {
        return redissonClient.getBucket(key, JSON_CODEC).get();
    }

    // 值为 null 时删除该键
    public void set (String key, Object value) {
        redissonClient.getBucket(key, JSON_CODEC).set(value);
    }

    public Collection<String> getKeys (String pattern) {
        // Scans the keys matching the glob pattern step by step and collects them into a list, for
        // example every key under "LiuLiConfigCache@*".
        return redissonClient.getKeys().getKeysStream(KeysScanOptions.defaults().pattern(pattern)).toList();
    }

    public void deleteList (Collection<String> keys) {
        redissonClient.getKeys().delete(keys.toArray(String[]::new));
    }

    public RTopic getTopic (String name) {
        return redissonClient.getTopic(name, JSON_CODEC);
    }

    // 锁不放在 key 本身上，key 下存放的是缓存值
    public <T> T lock (String key, Supplier<T> supplier) {
        RLock lock = redissonClient.getLock("lock:" + key);
        // Blocks until the lock is free, so callers using the same key, on any instance, run their
        // work one at a time.
        lock.lock();
        try {
            return supplier.get();
        } finally {
            // The lock is released in finally, so a supplier that throws does not leave it held.
            lock.unlock();
        }
    }

    public void lock (String key, Runnable runnable) {
        lock(key, () -> {
            runnable.run();
            return null;
        });
    }
}
