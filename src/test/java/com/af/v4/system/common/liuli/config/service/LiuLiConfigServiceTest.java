/*
 * Spring Boot tests of LiuLiConfigService against a local HTTP server, standIn, whose address
 * replaces liuli.cloud-url. Before each test the server's data is reloaded and both caches are
 * emptied: the Redis keys under LiuLiConfigCache@ and the service's local cache. Lookups therefore
 * start from the config center each time. The tests fix tenant t1 and namespace app, with
 * environment prod outside the nested class. They check caching, parent-namespace fallback, the
 * af-system copy and cache removal through what the service returns and what ends up in Redis and
 * in standIn.systemConfigs.
 */
package com.af.v4.system.common.liuli.config.service;

import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.redis.RedisService;

import java.io.IOException;
import java.util.Set;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.context.TestPropertySource;

import standin.LiuLiStandIn;

@SpringBootTest
class LiuLiConfigServiceTest {

    static LiuLiStandIn standIn;

    @Autowired
    LiuLiConfigService service;
    @Autowired
    RedisService redisService;

    @BeforeAll
    static void startStandIn() throws IOException {
        // Port 0 lets the system pick a free port, which is read back through standIn.port().
        standIn = new LiuLiStandIn(0);
    }

    @DynamicPropertySource
    static void standInUrl(DynamicPropertyRegistry registry) {
        // The port is known only after the server has started, so the registry gets a supplier
        // instead of a fixed value.
        registry.add("liuli.cloud-url", () -> "http://localhost:" + standIn.port());
    }

    @BeforeEach
    void clearCaches() throws IOException {
        standIn.reset();
        // Deleting by pattern removes every cached config for every tenant, so no test sees Redis
        // entries left by another.
        redisService.deleteList(redisService.getKeys("LiuLiConfigCache@*"));
        LiuLiConfigService.getLiuliConfigLocalCache().clear();
    }

    /**
     * Returns the live content object inside standIn.data for t1/app, so put calls on it change
     * what the center answers next.
     */
    static JSONObject centerContent(String environment, String name) {
        return standIn.data.getJSONObject("t1").getJSONObject("app").getJSONObject(environment)
                .getJSONObject(name).getJSONObject("content");
    }

    @Test
    void getAsksTheCenterOnceThenServesFromCache() {
        JSONObject payment = service.get("payment");
        assertEquals(30, payment.getInt("timeout"));
        assertEquals("pay", payment.getJSONObject("$globalProp").getString("module"));
        String key = LiuLiConfigService.getConfigCacheKey("t1", "app", "prod", "payment");
        // After one get, the Redis value under the tenant/namespace/environment/name key must
        // match the returned config.
        assertTrue(payment.similar(redisService.get(key)));
        // The first get also stores the content in standIn.systemConfigs under
        // t1/app/prod/payment.
        assertTrue(payment.similar(new JSONObject(standIn.systemConfigs.get("t1/app/prod/payment"))));

        centerContent("prod", "payment").put("timeout", 60);
        // The center now says 60, yet get with true still gives the cached 30.
        assertEquals(30, service.get("payment", true).getInt("timeout"));
    }

    @Test
    void missingConfigGivesNullOrTheCentersError() {
        // A missing config gives null from get, while get with true throws the center's 404 with
        // the full path in its message.
        assertNull(service.get("absent"));
        ServiceException e = assertThrows(ServiceException.class, () -> service.get("absent", true));
        assertEquals(404, e.getCode());
        assertTrue(e.getMessage().contains("t1/app/prod/absent"));
    }

    @Test
    void getBySelfSkipsTheParentNamespace() {
        // currency exists only in the parent namespace base, as $globalProp.namespaceName shows at
        // the next lookup.
        assertNull(service.getBySelf("currency"));
        JSONObject currency = service.get("currency");
        assertEquals("CNY", currency.getString("code"));
        assertEquals("base", currency.getJSONObject("$globalProp").getString("namespaceName"));
        // the parent's config, now in both caches and in af-system, is not the config's own
        assertNull(service.getBySelf("currency"));
        redisService.deleteList(redisService.getKeys("LiuLiConfigCache@*"));
        LiuLiConfigService.getLiuliConfigLocalCache().clear();
        // Even with only the af-system copy left, getBySelf still finds nothing.
        assertNull(service.getBySelf("currency"));
    }

    @Test
    void getAllMapsEachNameToItsContent() {
        JSONObject all = service.getAll();
        // The keys include the parent's currency, so getAll also reaches parent configs.
        assertEquals(Set.of("payment", "theme", "currency"), all.keySet());
        assertEquals("blue", all.getJSONObject("theme").getString("color"));
        standIn.data.getJSONObject("t1").remove("app");
        // With the app namespace gone from the center and nothing cached, getAll gives null rather
        // than an empty object.
        assertNull(service.getAll());
    }

    @Test
    void nativeConfigIsNotCached() {
        assertEquals(30, service.getNativeConfigByRequest("payment").getInt("timeout"));
        // getNativeConfigByRequest leaves Redis untouched, and it sees a change at the center on
        // its next call.
        assertNull(redisService.get(LiuLiConfigService.getConfigCacheKey("t1", "app", "prod", "payment")));
        centerContent("prod", "payment").put("timeout", 60);
        assertEquals(60, service.getNativeConfigByRequest("payment").getInt("timeout"));
        assertThrows(ServiceException.class, () -> service.getNativeConfigByRequest("absent"));
    }

    @Test
    void afSystemContentIsUsedUnlessItIsNoJsonObject() {
        // A JSON object stored in systemConfigs replaces the center's content, but the array for
        // theme is passed over and the center's blue is used.
        standIn.systemConfigs.put("t1/app/prod/payment", "{\"timeout\":99}");
        standIn.systemConfigs.put("t1/app/prod/theme", "[\"red\"]");
        assertEquals(99, service.get("payment").getInt("timeout"));
        assertEquals("blue", service.get("theme").getString("color"));
    }

    @Test
    void removeCacheClearsTheConfigOnEveryCacheLayer() {
        service.get("payment");
        service.get("theme");
        // getAll reads the namespace's config list under the name NAMESPACE_CONFIGS_KEY, so an
        // empty value list stored there makes it empty and caches that result.
        standIn.systemConfigs.put("t1/app/prod/" + LiuLiConfigService.NAMESPACE_CONFIGS_KEY, "{\"value\":[]}");
        assertTrue(service.getAll().isEmpty());
        // a changed config leaves af-system's copy as well
        centerContent("prod", "payment").put("timeout", 60);
        centerContent("prod", "theme").put("color", "red");
        // After this, the old payment and theme contents survive only in the caches.
        standIn.systemConfigs.clear();

        service.removeCache("app", "prod", "payment");
        // Removal goes out as a message and takes effect asynchronously, hence await; it must drop
        // both payment and the cached namespace list.
        await().until(() -> service.get("payment").getInt("timeout") == 60 && service.getAll().has("payment"));
        // theme was not named in the removal, so it keeps its cached blue.
        assertEquals("blue", service.get("theme").getString("color"));
    }

    @Nested
    @TestPropertySource(properties = "liuli.env-type=dev")
    class InDev {

        @Autowired
        LiuLiConfigService devService;

        @Test
        void everyLookupReachesTheCenter() {
            assertEquals(5, devService.get("payment").getInt("timeout"));
            centerContent("dev", "payment").put("timeout", 6);
            assertEquals(6, devService.get("payment").getInt("timeout"));
            assertNull(redisService.get(LiuLiConfigService.getConfigCacheKey("t1", "app", "dev", "payment")));
            assertFalse(standIn.systemConfigs.containsKey("t1/app/dev/payment"));
        }
    }
}
