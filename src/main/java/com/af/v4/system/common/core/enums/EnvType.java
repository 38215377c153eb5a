/*
 * Deployment environment kind; getValue gives the lowercased name, so PROD gives "prod".
 */
package com.af.v4.system.common.core.enums;

public enum EnvType {
    DEV, TEST, PROD;

    public String getValue () {
        return name().toLowerCase();
    }
}
