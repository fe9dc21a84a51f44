/*
 * Starts an HTTP server once for the class, loaded from the seed JSON. It then boots the example
 * host in a new non-web Spring context for each setting, with orup.rpc.url pointing at the
 * server's port. The tests check when the rpcOrupService bean exists and how orup.mainbureau.id
 * picks the main bureau.
 */
package com.melnelor.orup.rpc.config;

import com.melnelor.dcc.security.stub.DccSecurityStub;
import com.melnelor.orup.rpc.example.OrupExample;
import com.melnelor.orup.rpc.service.impl.RpcOrupServiceImpl;
import com.melnelor.orup.service.OrupAdapterService;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * The settings, each in a context of its own, against the stand-in started on the seed.
 */
class RpcConfigurationTest {

    static HttpServer stub;

    @BeforeAll
    static void startStub() throws Exception {
        // Port 0 lets the system pick a free port, and start reads that port back from the
        // server's address.
        stub = DccSecurityStub.start("stubs/dcc-security-seed.json", 0);
    }

    @AfterAll
    static void stopStub() {
        // stop(0) closes the server at once, without waiting for exchanges that are still running.
        stub.stop(0);
    }

    static ConfigurableApplicationContext start(String properties) {
        // properties() takes several key=value strings: the URL first, then the test's own
        // setting. Each caller closes its context with try-with-resources, so one setting's beans
        // never carry into the next.
        return new SpringApplicationBuilder(OrupExample.class).web(WebApplicationType.NONE)
                .properties("orup.rpc.url=http://127.0.0.1:" + stub.getAddress().getPort(), properties).run();
    }

    @Test
    void proxiesCallTheConfiguredUrlAndTheBeanIsActiveForRpcOrUnset() {
        // The bean must exist both for an explicit rpc value and when no implementation is set at
        // all; the unrelated property only supplies that second case.
        for (String impl : new String[]{"dist.orup.type.impl=rpc", "other.setting=1"}) {
            try (ConfigurableApplicationContext context = start(impl)) {
                OrupAdapterService orup = (OrupAdapterService) context.getBean("rpcOrupService");
                assertEquals("Main Bureau", orup.getMainBureau().getName());
                assertEquals("Approvers", orup.getRoleByGuid("role-approver").getName());
            }
        }
        // Any other value must leave no OrupAdapterService bean under any name, not just none
        // under rpcOrupService.
        try (ConfigurableApplicationContext context = start("dist.orup.type.impl=other")) {
            assertFalse(context.containsBean("rpcOrupService"));
            assertEquals(0, context.getBeanNamesForType(OrupAdapterService.class).length);
        }
    }

    @Test
    void configuredMainBureauComesFirstAndAnUnknownIdFallsBack() {
        // Id 5 is expected to give North Bureau; id 99 matches no org, so the service falls back
        // to Main Bureau.
        try (ConfigurableApplicationContext context = start("orup.mainbureau.id=5")) {
            assertEquals("North Bureau", context.getBean(RpcOrupServiceImpl.class).getMainBureau().getName());
        }
        try (ConfigurableApplicationContext context = start("orup.mainbureau.id=99")) {
            assertEquals("Main Bureau", context.getBean(RpcOrupServiceImpl.class).getMainBureau().getName());
        }
    }
}
