/*
 * Spring configuration class that loads its bean definitions from a classpath XML file.
 */
package com.melnelor.orup.rpc.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.ImportResource;

@Configuration
@ImportResource({"classpath:/spring/dasc-api-spring.xml"})
public class RpcConfiguration {
}
