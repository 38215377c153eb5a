package com.af.v4.system;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.liuli.config.service.LiuLiConfigService;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Example application: runs one job of the module from its arguments, prints what comes back and exits.
 * get NAME | getBySelf NAME | getAll | native NAME | remove NAMESPACE ENVIRONMENT NAME
 */
@SpringBootApplication
public class LiuLiExampleApplication {

    public static void main(String[] args) throws InterruptedException {
        ConfigurableApplicationContext context = SpringApplication.run(LiuLiExampleApplication.class, args);
        LiuLiConfigService service = context.getBean(LiuLiConfigService.class);
        try {
            System.out.println(switch (args[0]) {
                case "get" -> service.get(args[1]);
                case "getBySelf" -> service.getBySelf(args[1]);
                case "getAll" -> service.getAll();
                case "native" -> service.getNativeConfigByRequest(args[1]);
                case "remove" -> {
                    service.removeCache(args[1], args[2], args[3]);
                    // gives this instance's own subscriber time to take the message before exiting
                    Thread.sleep(1000);
                    yield "published";
                }
                default -> "unknown job: " + args[0];
            });
        } catch (ServiceException e) {
            System.out.println(e.getMessage() + " (code " + e.getCode() + ")");
        }
        System.exit(SpringApplication.exit(context));
    }
}
