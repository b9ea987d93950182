/*
 * Configures the Jersey application with a logging filter that uses the starter's named logger. It
 * also registers an XML writer and two exception mappers by class.
 */
package com.meldevel.httpservice.server.service;

import com.meldevel.httpservice.server.RestStarter;
import com.meldevel.httpservice.server.service.provider.FormattingWriter;
import com.meldevel.httpservice.server.service.provider.UnknownExceptionHandler;
import com.meldevel.httpservice.server.service.provider.UnmarshalExceptionHandler;
import com.meldevel.httpservice.utils.LoggingFilter;

import javax.ws.rs.ApplicationPath;

import org.glassfish.jersey.server.ResourceConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *      http service configuration
 *
 *      we use couple of handlers:
 *          1/ only marshalling to XML
 *          2/ custom unmarshall.
 *          3/ unhandled exception
 */
@ApplicationPath("resources")
public class DefaultResourceConfig extends ResourceConfig {

    public DefaultResourceConfig(RestStarter starter) {

        // The logger name comes from the starter, so request logs go to that starter's logger
        // rather than to one named after this class.
        final Logger LOGGER = LoggerFactory.getLogger(starter.getLoggerName());

        // Registered as an instance because it needs the logger; the providers below are
        // registered as classes, and Jersey instantiates them.
        register(new LoggingFilter(LOGGER, true));

        registerClasses(
                FormattingWriter.class,
                UnknownExceptionHandler.class,
                UnmarshalExceptionHandler.class
        );
    }
}
