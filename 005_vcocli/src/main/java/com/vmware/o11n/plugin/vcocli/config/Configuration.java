/*
 * Holds the CLI's HTTP port, work-thread limit and client timeout, each read from a JVM system
 * property or from a built-in fallback when that property is unset.
 */
package com.vmware.o11n.plugin.vcocli.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class Configuration {

    /**
     * When the property is unset, the Elvis operator supplies 8265.
     */
    @Value("#{systemProperties['o11n.plugin.cli.port']?:8265}")
    private int httpPort;

    @Value("#{systemProperties['o11n.plugin.cli.max-work-threads']?:5}")
    private int maxWorkThreads;

    @Value(value = "#{systemProperties['o11n.plugin.cli.client-timeout']?:900000}")
    private int clientTimeout;

    public int getHttpPort() {
        return httpPort;
    }

    public int getMaxWorkThreads() {
        return maxWorkThreads;
    }

    public int getClientTimeout() {
        return clientTimeout;
    }

}
