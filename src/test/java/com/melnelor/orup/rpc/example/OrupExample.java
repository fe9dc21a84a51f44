/*
 * Spring Boot entry point that scans the module's packages. main boots a context, looks up the
 * user whose login name is in args[0], and prints that user, the user's orgs for types 1 to 3, the
 * names of the user's roles and the main bureau. The context is then closed by try-with-resources.
 */
package com.melnelor.orup.rpc.example;

import com.melnelor.common.security.vo.OrgVO;
import com.melnelor.common.security.vo.RoleVO;
import com.melnelor.common.security.vo.UserVO;
import com.melnelor.orup.service.OrupAdapterService;

import java.util.stream.Collectors;

import org.springframework.boot.Banner;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Example host: loads the module and prints what it gives for the login name given as argument.
 */
@SpringBootApplication(scanBasePackages = "com.melnelor.orup")
public class OrupExample {

    public static void main(String[] args) {
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(OrupExample.class)
                .bannerMode(Banner.Mode.OFF).logStartupInfo(false).run(args)) {
            // Lookup by type needs exactly one OrupAdapterService bean, and the configuration test
            // shows there is none when dist.orup.type.impl is set to a value other than rpc.
            OrupAdapterService orup = context.getBean(OrupAdapterService.class);
            // args[0] must be the login name of an existing user, because the lines below call
            // getId() on the result.
            UserVO user = orup.getUser(args[0]);
            System.out.println("getUser: " + user);
            for (int type = 1; type <= 3; type++) {
                // Only the org names are printed, for the three types the tests also check.
                System.out.println("listOrgByUserId type " + type + ": " + orup.listOrgByUserId(user.getId(), type)
                        .stream().map(OrgVO::getName).collect(Collectors.toList()));
            }
            System.out.println("listRoleByUserId: " + orup.listRoleByUserId(user.getId())
                    .stream().map(RoleVO::getName).collect(Collectors.toList()));
            System.out.println("getMainBureau: " + orup.getMainBureau());
        }
    }
}
