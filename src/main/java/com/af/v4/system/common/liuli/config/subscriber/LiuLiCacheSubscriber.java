package com.af.v4.system.common.liuli.config.subscriber;

import cn.hutool.cache.Cache;

import com.af.v4.system.common.liuli.config.service.LiuLiConfigService;
import com.af.v4.system.common.redis.RedisService;

import java.util.List;

import org.json.JSONObject;
import org.redisson.api.RTopic;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Component;

/**
 * Registers the cache-clear listener once at startup. Every instance running it receives each
 * message published by LiuLiConfigService.removeCache.
 */
@Component
public class LiuLiCacheSubscriber implements ApplicationRunner {
    public static final String CLEAR_CACHE_TOPIC_NAME = "Topic_LiuLi_ClearCache";

    private final RedisService redisService;

    public LiuLiCacheSubscriber(RedisService redisService) {
        this.redisService = redisService;
    }

    @Override
    public void run(ApplicationArguments args) throws Exception {
        RTopic topic = redisService.getTopic(CLEAR_CACHE_TOPIC_NAME);

        topic.addListener(JSONObject.class, (channel, object) -> {
            String namespaceName = object.getString("namespaceName");
            String environment = object.getString("environment");
            String configName = object.getString("configName");
            // "*" stands for any tenant, so getKeys below matches Redis keys across all tenants.
            String configCacheKey = LiuLiConfigService.getConfigCacheKey("*", namespaceName, environment, configName);

            redisService.lock(configCacheKey, () -> {
                Cache<String, JSONObject> localCache = LiuLiConfigService.getLiuliConfigLocalCache();
                // 删除 _nameSpaceGroup_ 缓存, and the config's caches with and without its parent configs
                for (String cacheConfigName : List.of(LiuLiConfigService.NAMESPACE_CONFIGS_KEY, configName,
                        LiuLiConfigService.getCacheConfigName(configName, false))) {
                    String cacheKey = LiuLiConfigService.getConfigCacheKey("*", namespaceName, environment, cacheConfigName);
                    redisService.deleteList(redisService.getKeys(cacheKey));

                    // The pattern matches no local key as it is. Local entries are matched against it
                    // rather than against the Redis keys, which another instance may have deleted first.
                    String keySuffix = cacheKey.substring(cacheKey.indexOf('*') + 1);
                    localCache.cacheObjIterator().forEachRemaining(entry -> {
                        if (entry.getKey().endsWith(keySuffix)) {
                            localCache.remove(entry.getKey());
                        }
                    });
                }
            });
        });
    }
}
