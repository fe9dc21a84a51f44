package com.melnelor.orup.rpc.config;

import com.melnelor.dcc.security.stub.DccSecurityStub;
import com.melnelor.orup.rpc.example.OrupExample;
import com.melnelor.orup.service.OrupAdapterService;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class RpcConfigurationTest {

    static ConfigurableApplicationContext start(HttpServer stub, String... properties) {
        return new SpringApplicationBuilder(OrupExample.class).web(WebApplicationType.NONE)
                .properties("orup.rpc.url=http://127.0.0.1:" + stub.getAddress().getPort())
                .properties(properties).run();
    }

    @Test
    void proxiesCallTheConfiguredUrlAndTheBeanIsActiveForRpcOrUnset() throws Exception {
        HttpServer stub = DccSecurityStub.start("stubs/dcc-security-seed.json", 0);
        for (String impl : new String[]{"dist.orup.type.impl=rpc", "other.setting=1"}) {
            try (ConfigurableApplicationContext context = start(stub, impl)) {
                OrupAdapterService orup = (OrupAdapterService) context.getBean("rpcOrupService");
                assertEquals("Main Bureau", orup.getMainBureau().getName());
                assertEquals("Approvers", orup.getRoleByGuid("role-approver").getName());
            }
        }
        try (ConfigurableApplicationContext context = start(stub, "dist.orup.type.impl=other")) {
            assertFalse(context.containsBean("rpcOrupService"));
            assertEquals(0, context.getBeanNamesForType(OrupAdapterService.class).length);
        }
        stub.stop(0);
    }
}
