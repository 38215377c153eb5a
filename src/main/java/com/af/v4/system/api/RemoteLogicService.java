package com.af.v4.system.api;

import com.af.v4.system.common.core.domain.R;

import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;

/**
 * Feign interface of a service's logic endpoint: runs the named logic with JSON params.
 */
public interface RemoteLogicService {

    @PostMapping("/logic/{logicName}")
    R<Object> run (@PathVariable("logicName") String logicName, @RequestBody String params,
                   @RequestHeader("from-source") String source);
}
