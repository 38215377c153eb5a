/*
 * Config content types; toType ignores case, so "json" gives JSON, and any other name throws.
 */
package com.af.v4.system.common.liuli.config.enums;

public enum LiuLiConfigTypeEnum {
    JSON;

    public static LiuLiConfigTypeEnum toType (String type) {
        return valueOf(type.toUpperCase());
    }
}
