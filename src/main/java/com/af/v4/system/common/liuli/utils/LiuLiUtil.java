/*
 * Spring bean that holds the config center's base address from liuli.cloud-url; startup fails if
 * that setting is absent.
 */
package com.af.v4.system.common.liuli.utils;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class LiuLiUtil {

    // 配置中心地址
    @Value("${liuli.cloud-url}")
    private String cloudUrl;

    public String getCloudUrl () {
        return cloudUrl;
    }
}
