package com.melnelor.orup.rpc.config;

import com.melnelor.dcc.security.api.account.AccountPubService;
import com.melnelor.dcc.security.api.authorization.AuthorizationPubService;
import com.melnelor.orup.service.OrupAdapterService;

import org.junit.jupiter.api.Test;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.remoting.httpinvoker.HttpInvokerProxyFactoryBean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

class RpcConfigurationTest {

    @SpringBootApplication(scanBasePackages = "com.melnelor.orup")
    static class Host {
    }

    private static ConfigurableApplicationContext start(String... properties) {
        return new SpringApplicationBuilder(Host.class).web(WebApplicationType.NONE)
                .properties("orup.rpc.url=http://127.0.0.1:9")
                .properties(properties).run();
    }

    @Test
    void xmlDefinesTheProxiesAndTheBeanIsActiveForRpcOrUnset() {
        for (String impl : new String[]{"dist.orup.type.impl=rpc", "other.setting=1"}) {
            try (ConfigurableApplicationContext context = start(impl)) {
                assertInstanceOf(OrupAdapterService.class, context.getBean("rpcOrupService"));
                context.getBean(AuthorizationPubService.class);
                context.getBean(AccountPubService.class);
                assertEquals("http://127.0.0.1:9/AccountPubService",
                        context.getBean("&accountPubService", HttpInvokerProxyFactoryBean.class).getServiceUrl());
            }
        }
        try (ConfigurableApplicationContext context = start("dist.orup.type.impl=other")) {
            assertFalse(context.containsBean("rpcOrupService"));
            assertEquals(0, context.getBeanNamesForType(OrupAdapterService.class).length);
        }
    }
}
