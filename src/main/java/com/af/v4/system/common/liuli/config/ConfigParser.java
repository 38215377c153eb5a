package com.af.v4.system.common.liuli.config;

import com.af.v4.system.common.liuli.config.enums.LiuLiConfigTypeEnum;

import org.json.JSONObject;

/**
 * Precompiles a fetched config by its type. No type has a compile rule, so content comes back as it is.
 */
public interface ConfigParser {

    JSONObject parse (JSONObject content);

    static ConfigParser build (LiuLiConfigTypeEnum type) {
        return content -> content;
    }
}
