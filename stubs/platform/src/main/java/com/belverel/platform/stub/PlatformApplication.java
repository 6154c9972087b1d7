package com.belverel.platform.stub;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * 替身（stubs/platform）：代替本仓库之外的平台服务——portal、metadata、dataplan、target、datatask、dataservice
 * 以及 DsClient 调用的数据服务接口。所有应答都来自 MariaDB 中的表（见 platform-schema.sql），由使用方填充。
 * 配置文件为 platform.properties（不用 application.*，以免测试中作为依赖时影响宿主的配置）。
 */
@SpringBootApplication
public class PlatformApplication {

    public static void main(String[] args) {
        start(args);
    }

    /**
     * 启动替身，参数形如 --server.port=0 --platform.database=xxx
     */
    public static ConfigurableApplicationContext start(String... args) {
        return new SpringApplicationBuilder(PlatformApplication.class)
                .properties("spring.config.name=platform")
                .run(args);
    }
}
