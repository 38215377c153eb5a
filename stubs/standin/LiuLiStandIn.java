/*
 * Serves two JSON-over-POST endpoints on the JDK HTTP server, with every reply sent as HTTP 200
 * and errors carried as code 404 in the body. Config lookups are answered from the JSON file that
 * reset loads; when parents are requested, the lookup walks the namespace's parent chain, so in a
 * single-config lookup a namespace's own entry overrides its parents'. The /logic/ endpoint stores
 * or returns config text in an in-memory map keyed by tenant/namespace/environment/name.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the two servers the module calls, on the JDK's HTTP server:
 * the config center (POST /af-liuli/logic/openapi/getConfigByClient), answering from stubs/liuli-data.json,
 * and the af-system service (POST /logic/{getLiuLiConfig|addLiuLiConfig}), keeping configs in memory.
 * Start by hand: main [port], default 18080.
 */
public class LiuLiStandIn {

    // tenant -> namespace -> {parent, environment -> config name -> {type, module, version, content}}
    public JSONObject data;
    // af-system's configs by "tenant/namespace/environment/config name", as JSON text
    public final Map<String, String> systemConfigs = new ConcurrentHashMap<>();
    private final HttpServer server;

    public LiuLiStandIn(int port) throws IOException {
        reset();
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/af-liuli/logic/openapi/getConfigByClient", exchange -> handle(exchange, this::getConfig));
        server.createContext("/logic/", exchange -> handle(exchange,
                params -> runLogic(exchange.getRequestURI().getPath().substring("/logic/".length()), params)));
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new LiuLiStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void reset() throws IOException {
        data = new JSONObject(Files.readString(Path.of("stubs/liuli-data.json")));
        systemConfigs.clear();
    }

    private static void handle(HttpExchange exchange, Function<JSONObject, JSONObject> logic) throws IOException {
        byte[] reply = logic.apply(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)))
                .toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, reply.length);
        exchange.getResponseBody().write(reply);
        exchange.close();
    }

    private JSONObject getConfig(JSONObject params) {
        String tenant = params.getString("tenantUUID");
        String environment = params.getString("environment");
        String configName = params.optString("configName", null);
        JSONObject namespaces = data.optJSONObject(tenant, new JSONObject());
        // the namespace, then its parents when asked for
        List<String> chain = new ArrayList<>();
        for (String namespace = params.getString("namespaceName"); namespaces.has(namespace);
             namespace = namespaces.getJSONObject(namespace).optString("parent")) {
            chain.add(namespace);
            if (!params.getBoolean("shouldGetConfigByParent")) {
                break;
            }
        }
        // parents first, so a namespace's own config replaces its parent's
        JSONObject found = null;
        JSONArray group = new JSONArray();
        int version = 0;
        for (int i = chain.size() - 1; i >= 0; i--) {
            JSONObject configs = namespaces.getJSONObject(chain.get(i)).optJSONObject(environment, new JSONObject());
            for (String name : configs.keySet()) {
                JSONObject config = configs.getJSONObject(name);
                group.put(new JSONObject().put("name", name).put("content", config.get("content")));
                version = Math.max(version, config.getInt("version"));
                if (name.equals(configName)) {
                    found = new JSONObject(config.toMap()).put("namespace", namespace(chain.get(i)));
                }
            }
        }
        if (configName == null && !chain.isEmpty()) {
            found = new JSONObject().put("value", group).put("version", version).put("namespace", namespace(chain.get(0)));
        }
        if (found == null) {
            return new JSONObject().put("code", 404).put("msg", "配置不存在：" + tenant + "/" + params.getString("namespaceName")
                    + "/" + environment + "/" + configName);
        }
        found.put("environment", environment).put("tenant", new JSONObject().put("f_tenant_uuid", tenant));
        return new JSONObject().put("code", 200).put("msg", "success").put("data", found);
    }

    private static JSONObject namespace(String name) {
        return new JSONObject().put("f_namespace_name", name);
    }

    private JSONObject runLogic(String logicName, JSONObject params) {
        String key = String.join("/", params.getString("tenantName"), params.getString("namespaceName"),
                params.getString("environment"), params.getString("configName"));
        JSONObject result = new JSONObject();
        switch (logicName) {
            case "addLiuLiConfig" -> systemConfigs.put(key, params.get("configContent").toString());
            case "getLiuLiConfig" -> result.put("content", systemConfigs.get(key));
            default -> {
                return new JSONObject().put("code", 404).put("msg", "没有业务逻辑：" + logicName);
            }
        }
        return new JSONObject().put("code", 200).put("msg", "success").put("data", result);
    }
}
