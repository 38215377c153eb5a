package com.af.v4.system.api.factory;

import org.springframework.cloud.openfeign.FeignClientBuilder;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * Builds Feign clients by service name. A service's address is the setting
 * spring.cloud.openfeign.client.config.[service name].url.
 */
@Component
public class DynamicFeignClientFactory<T> {

    private final FeignClientBuilder feignClientBuilder;

    public DynamicFeignClientFactory(ApplicationContext applicationContext) {
        this.feignClientBuilder = new FeignClientBuilder(applicationContext);
    }

    public T getFeignClient (Class<T> type, String serviceName) {
        return feignClientBuilder.forType(type, serviceName).build();
    }
}
