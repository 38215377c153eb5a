/*
 * Spring bean that exposes the tenant, the application name and the environment type read from
 * settings. The tenant and application name settings must be present, while the environment type
 * defaults to PROD when liuli.env-type is not set.
 */
package com.af.v4.system.common.liuli.utils;

import com.af.v4.system.common.core.enums.EnvType;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class ApplicationUtils {

    @Value("${liuli.tenant-name}")
    private String tenantName;

    @Value("${spring.application.name}")
    private String applicationName;

    @Value("${liuli.env-type:prod}")
    private EnvType envType;

    public String getTenantName () {
        return tenantName;
    }

    public String getApplicationName () {
        return applicationName;
    }

    public EnvType getEnvType () {
        return envType;
    }
}
