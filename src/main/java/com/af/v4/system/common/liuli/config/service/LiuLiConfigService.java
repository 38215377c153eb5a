/*
 * Resolves a JSON config for the current tenant, application and environment through a chain of
 * lookups: a process-wide LRU cache, Redis, a stored copy held by the af-system service, and
 * finally the config center over HTTP. Each layer runs only when the one before it yields null,
 * and a Redis lock on the cache key plus a second cache check makes concurrent misses wait for one
 * loader. A config fetched with precompilation is parsed by its type and written back to both
 * caches and af-system. In DEV the cache and stored-copy layers are skipped, so lookups go
 * straight to the config center. removeCache publishes a Redis topic message that other instances
 * act on to evict entries.
 */
package com.af.v4.system.common.liuli.config.service;

import cn.hutool.cache.Cache;
import cn.hutool.cache.CacheUtil;

import com.af.v4.system.api.RemoteLogicService;
import com.af.v4.system.api.factory.DynamicFeignClientFactory;
import com.af.v4.system.common.core.domain.R;
import com.af.v4.system.common.core.enums.EnvType;
import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.liuli.config.ConfigParser;
import com.af.v4.system.common.liuli.config.enums.LiuLiConfigTypeEnum;
import com.af.v4.system.common.liuli.utils.ApplicationUtils;
import com.af.v4.system.common.liuli.utils.LiuLiUtil;
import com.af.v4.system.common.plugins.http.RestTools;
import com.af.v4.system.common.redis.RedisService;

import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.redisson.api.RTopic;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class LiuLiConfigService {

    // 配置空间下所有配置
    public static final String NAMESPACE_CONFIGS_KEY = "_nameSpaceGroup_";

    /**
     * Appended to liuLiUtil.getCloudUrl() to form the config center endpoint used by
     * getConfigByRequest.
     */
    private static final String GET_CONFIG_PATH = "/af-liuli/logic/openapi/getConfigByClient";
    private static final Logger LOGGER = LoggerFactory.getLogger(LiuLiConfigService.class);
    /**
     * Static, so every instance shares it; the constructor overwrites it, and the cache and
     * stored-copy layers compare it with DEV to decide whether to run.
     */
    private static EnvType envType = null;

    // 流里配置缓存
    private static final Cache<String, JSONObject> LIULI_CONFIG_LOCAL_CACHE = CacheUtil.newLRUCache(100);

    private final LiuLiUtil liuLiUtil;
    private final ApplicationUtils applicationUtils;
    private final RedisService redisService;
    /**
     * Used per call to obtain the RemoteLogicService client for "af-system", both to read and to
     * store config copies.
     */
    private final DynamicFeignClientFactory<RemoteLogicService> dynamicFeignClientFactory;

    public LiuLiConfigService(LiuLiUtil liuLiUtil, ApplicationUtils applicationUtils, RedisService redisService,
                              DynamicFeignClientFactory<RemoteLogicService> dynamicFeignClientFactory) {
        this.liuLiUtil = liuLiUtil;
        this.applicationUtils = applicationUtils;
        this.redisService = redisService;
        this.dynamicFeignClientFactory = dynamicFeignClientFactory;

        // Set at construction, before any lookup can run, since getConfigByCache calls
        // envType.getValue() without a null check.
        envType = applicationUtils.getEnvType();
    }

    /**
     * For example tenant t1, namespace app, env prod and config menu give
     * "LiuLiConfigCache@t1_app_prod_menu"; the cache subscriber passes "*" as the tenant to build
     * a Redis key pattern.
     */
    public static String getConfigCacheKey (String tenantName, String namespaceName, String environment, String configName) {
        return "LiuLiConfigCache@" + tenantName + "_" + namespaceName + "_" + environment + "_" + configName;
    }

    /**
     * A config fetched without its parent configs is cached and stored in af-system under its own
     * name, apart from the same config fetched with them.
     */
    public static String getCacheConfigName (String configName, Boolean shouldGetConfigByParent) {
        // For example ("menu", true) gives "menu" and ("menu", false) gives "menu@self".
        return shouldGetConfigByParent ? configName : configName + "@self";
    }

    /**
     * Exposed so the cache subscriber evicts entries from the same static LRU that lookups read.
     */
    public static Cache<String, JSONObject> getLiuliConfigLocalCache() {
        return LIULI_CONFIG_LOCAL_CACHE;
    }

    /**
     * Includes parent configs and returns null instead of throwing when the config is missing.
     */
    public JSONObject get (String configName) {
        return get(configName, false);
    }

    /**
     * Excludes parent configs, so the result is cached and stored under the name@self form, and a
     * missing config gives null.
     */
    public JSONObject getBySelf (String configName) {
        return get(configName, false, false);
    }

    public JSONObject getAll () {
        return getAll(false);
    }

    public JSONObject get (String configName, Boolean isThrowExceptionOnConfigNotFound, Boolean shouldGetConfigByParent) {
        // 如果配置为空且isThrowExceptionOnConfigNotFound为false，则返回为空标识
        String cacheConfigName = getCacheConfigName(configName, shouldGetConfigByParent);
        // Order of lookups: cache; on a miss, lock on the cache key and check the cache again so a
        // thread that waited sees what the lock holder loaded; then the af-system copy; then the
        // config center with precompilation on. Cache and stored-copy lookups use cacheConfigName,
        // while the request sends the plain configName with the flag.
        return getConfigByCache(cacheConfigName, (configCacheKey) -> redisService.lock(configCacheKey, () ->
            getConfigByCache(cacheConfigName, (configCacheKey2) ->
                getConfigByDatabase(cacheConfigName, () ->
                    getConfigByRequest(configName, shouldGetConfigByParent, (result) -> {
                        // Reached only when the config center answers with a code other than 200.
                        if (!isThrowExceptionOnConfigNotFound) {
                            // 配置为空直接添加空配置节点到缓存，避免大量发送无效本地请求
                            LOGGER.warn("获取配置失败，相关信息：" + result);
                            String tenantName = applicationUtils.getTenantName();
                            String namespaceName = applicationUtils.getApplicationName();
                            String environment = applicationUtils.getEnvType().getValue();
                            // Writes a null entry under the same key the cache lookups use, then
                            // returns null to every caller up the chain.
                            this.addCache(tenantName, namespaceName, environment, cacheConfigName, null);
                            return null;
                        }
                        // The exception carries the message and code from the config center
                        // response.
                        throw new ServiceException(result.getMsg(), result.getCode());
                    }, true)
                )
            )
        ));
    }

    /**
     * Defaults to merging parent configs.
     */
    public JSONObject get (String configName, Boolean isThrowExceptionOnConfigNotFound) {
        return get(configName, isThrowExceptionOnConfigNotFound, true);
    }

    public JSONObject getAll (Boolean isThrowExceptionOnConfigNotFound) {
        // The namespace group holds a "value" array of objects with name and content. The result
        // maps each name to its content, and a repeated name keeps the last entry. A group that is not
        // found gives null, as get does.
        JSONObject namespaceConfigs = this.get(NAMESPACE_CONFIGS_KEY, isThrowExceptionOnConfigNotFound);
        // get returns null here only when the group is missing and
        // isThrowExceptionOnConfigNotFound is false.
        if (namespaceConfigs == null) {
            return null;
        }
        JSONArray configs = namespaceConfigs.getJSONArray("value");
        JSONObject result = new JSONObject();
        configs.forEach(value -> {
            JSONObject valueObj = (JSONObject) value;

            result.put(valueObj.getString("name"), valueObj.getJSONObject("content"));
        });
        return result;
    }

    /**
     * notFoundFun receives the computed cache key so get can lock on exactly that key.
     */
    private JSONObject getConfigByCache (String configName, Function<String, JSONObject> notFoundFun) {
        String tenantName = applicationUtils.getTenantName();
        String namespaceName = applicationUtils.getApplicationName();
        String configCacheKey = getConfigCacheKey(tenantName, namespaceName, envType.getValue(), configName);

        JSONObject configContent = null;
        // 开发环境不走缓存，方便测试
        if (envType != EnvType.DEV) {
            // 获取本地缓存
            configContent = LIULI_CONFIG_LOCAL_CACHE.get(configCacheKey);
            if (configContent == null) {
                // 获取redis 缓存
                configContent = (JSONObject) redisService.get(configCacheKey);

                // The Redis result is copied into the local LRU so later calls on this instance
                // skip Redis; a null result is stored too.
                LIULI_CONFIG_LOCAL_CACHE.put(configCacheKey, configContent);
            }
        }

        return configContent != null ? configContent : notFoundFun.apply(configCacheKey);
    }

    /**
     * Asks af-system, through its "getLiuLiConfig" logic, for a stored copy of the config under
     * the given cache name.
     */
    private JSONObject getConfigByDatabase (String configName, Supplier<JSONObject> notFoundFun) {
        // 开发环境不走数据库缓存，方便测试
        if (envType == EnvType.DEV) {
            return notFoundFun.get();
        }
        String tenantName = applicationUtils.getTenantName();
        String namespaceName = applicationUtils.getApplicationName();
        String environment = applicationUtils.getEnvType().getValue();

        JSONObject params = new JSONObject();
        params.put("tenantName", tenantName);
        params.put("namespaceName", namespaceName);
        params.put("environment", environment);
        params.put("configName", configName);

        try {
            // 请求 af-system 服务
            RemoteLogicService remoteLogicService = this.dynamicFeignClientFactory.getFeignClient(RemoteLogicService.class, "af-system");

            R<Object> result = remoteLogicService.run("getLiuLiConfig", params.toString(), "inner");

            // A non-200 reply is logged and treated as a miss.
            if (result.getCode() != 200) {
                LOGGER.error("服务请求出错，状态码：{}，错误原因：{}", result.getCode(), result.getMsg());
            } else {
                // Presence is decided by the content string inside data; it is parsed as a JSON
                // object, so content that is not an object fails and lands in the catch below.
                String contentStr = result.parseResponseJson().getJSONObject("data").optString("content", null);
                // 这里判断是否存在的依据是是否存在content字段，而非请求的状态码是否为200
                if (contentStr != null) {
                    JSONObject content = new JSONObject(contentStr);
                    // A stored copy is also pushed into Redis and the local cache, so the next
                    // lookup stops at the cache layer.
                    this.addCache(tenantName, namespaceName, environment, configName, content);

                    return content;
                }
            }
        } catch (Throwable e) {
            // Any failure, including getting the client, is logged and treated as a miss rather
            // than thrown.
            LOGGER.error("服务请求失败:" + e.getMessage());
        }
        return notFoundFun.get();
    }

    /**
     * isPrecompile decides whether the result is parsed and written back; get passes true,
     * getNativeConfigByRequest passes false.
     */
    private JSONObject getConfigByRequest (String configName, Boolean shouldGetConfigByParent, Function<R<JSONObject>, JSONObject> notFoundFun, Boolean isPrecompile) {
        String tenantName = applicationUtils.getTenantName();
        String namespaceName = applicationUtils.getApplicationName();
        String environment = applicationUtils.getEnvType().getValue();

        // 空间配置
        boolean hasConfigName = !Objects.equals(configName, NAMESPACE_CONFIGS_KEY);

        JSONObject params = new JSONObject();
        // The tenant name is sent under the key tenantUUID.
        params.put("tenantUUID", tenantName);
        params.put("namespaceName", namespaceName);
        params.put("environment", environment);
        params.put("shouldGetConfigByParent", shouldGetConfigByParent);
        if (hasConfigName) {
            params.put("configName", configName);
        }
        // 请求配置中心
        String requestPath = liuLiUtil.getCloudUrl() + GET_CONFIG_PATH;
        String cloudConfig = RestTools.post(requestPath, params);
        R<JSONObject> result = R.build(new JSONObject(cloudConfig));

        // Only code 200 counts as found; any other code hands the full response to notFoundFun.
        if (result.getCode() == 200) {
            JSONObject data = result.getData();
            // Content then gets a $globalProp object with module, environment, version, namespace
            // name and tenant uuid from data; for the namespace group this modifies data itself.
            // Version goes through toString, so a numeric or text version both work.
            JSONObject content = hasConfigName ? data.getJSONObject("content") : data;
            // 模块
            String module = data.optString("module", null);
            // 环境
            String env = data.getString("environment");
            // 版本
            String version = data.get("version").toString();
            // 租户uuid
            String tenantAlias = data.getJSONObject("tenant").getString("f_tenant_uuid");
            // 空间名称
            String configNamespaceName = data.getJSONObject("namespace").getString("f_namespace_name");

            // 添加全局属性
            content.put("$globalProp", new JSONObject()
                    .put("module", module)
                    .put("environment", env)
                    .put("version", version)
                    .put("namespaceName", configNamespaceName)
                    .put("tenantAlias", tenantAlias));

            // Named configs with precompilation are the only results cached and stored here; the
            // namespace group is returned as fetched.
            if (isPrecompile && hasConfigName) {
                // 预编译处理
                LiuLiConfigTypeEnum type = LiuLiConfigTypeEnum.toType(data.getString("type"));
                // The parser is chosen from the type string in the response, so the cached content
                // is the parsed form, not the raw form.
                content = ConfigParser.build(type).parse(content);

                // Uses the same name get derives, so the next get with the same flag finds this
                // entry.
                String cacheConfigName = getCacheConfigName(configName, shouldGetConfigByParent);
                // 添加缓存
                this.addCache(tenantName, namespaceName, environment, cacheConfigName, content);
                // 添加数据库
                this.addDatabase(tenantName, namespaceName, environment, cacheConfigName, content);
            }

            return content;
        }

        return notFoundFun.apply(result);
    }

    /**
     * Bypasses every cache layer, always merges parent configs, skips parsing and write-back, and
     * throws on any non-200 reply.
     */
    public JSONObject getNativeConfigByRequest (String configName) {
        return getConfigByRequest(configName, true, (result) -> {
            throw new ServiceException(result.getMsg(), result.getCode());
        }, false);
    }

    /**
     * Writes Redis first, then the local LRU of this instance only; other instances keep their
     * local copy until evicted.
     */
    public void addCache (String tenantName, String namespaceName, String environment, String configName, JSONObject content) {
        // 开发环境不走缓存，方便测试
        if (envType == EnvType.DEV) {
            return;
        }

        String configCacheKey = getConfigCacheKey(tenantName, namespaceName, environment, configName);

        redisService.set(configCacheKey, content);
        LIULI_CONFIG_LOCAL_CACHE.put(configCacheKey, content);
    }

    /**
     * Stores a copy in af-system through its "addLiuLiConfig" logic; does nothing in DEV.
     */
    public void addDatabase (String tenantName, String namespaceName, String environment, String configName, JSONObject content) {
        // 开发环境不走数据库缓存，方便测试
        if (envType == EnvType.DEV) {
            return;
        }

        JSONObject params = new JSONObject();
        params.put("tenantName", tenantName);
        params.put("namespaceName", namespaceName);
        params.put("environment", environment);
        params.put("configName", configName);
        params.put("configContent", content);

        try {
            // 请求 af-system 服务
            RemoteLogicService remoteLogicService = this.dynamicFeignClientFactory.getFeignClient(RemoteLogicService.class, "af-system");

            // The reply is not inspected; only thrown errors are logged.
            remoteLogicService.run("addLiuLiConfig", params.toString(), "inner");
        } catch (Throwable e) {
            LOGGER.error("服务请求失败:" + e.getMessage());
        }
    }

    // 移除缓存
    public void removeCache (String namespaceName, String environment, String configName) {
        // Same topic name as LiuLiCacheSubscriber.CLEAR_CACHE_TOPIC_NAME; no tenant is sent, so
        // subscribers evict the config for all tenants. publishAsync returns without waiting for
        // delivery.
        RTopic clientTopic = redisService.getTopic("Topic_LiuLi_ClearCache");
        clientTopic.publishAsync(new JSONObject()
                .put("namespaceName", namespaceName)
                .put("environment", environment)
                .put("configName", configName));
    }

}
