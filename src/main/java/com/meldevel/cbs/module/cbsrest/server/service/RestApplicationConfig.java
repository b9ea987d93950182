/*
 * Jersey application configuration that serves its resources under the "resources" path. It logs
 * requests through a LoggingFilter bound to the "REST-CBS" logger. The exception handlers and
 * writer are registered by class, so Jersey creates and manages those instances itself.
 */
package com.meldevel.cbs.module.cbsrest.server.service;

import com.meldevel.cbs.module.cbsrest.server.CbsNotificationStarter;
import com.meldevel.httpservice.server.service.provider.FormattingWriter;
import com.meldevel.httpservice.server.service.provider.UnknownExceptionHandler;
import com.meldevel.httpservice.server.service.provider.UnmarshalExceptionHandler;
import com.meldevel.httpservice.utils.LoggingFilter;

import javax.ws.rs.ApplicationPath;

import org.glassfish.jersey.server.ResourceConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationPath("resources")
public class RestApplicationConfig extends ResourceConfig {

    public RestApplicationConfig(CbsNotificationStarter starter) {
        Logger LOGGER = LoggerFactory.getLogger("REST-CBS");
        register(new LoggingFilter(LOGGER, true));
        registerClasses( RestExceptionHandler.class, FormattingWriter.class,
                UnknownExceptionHandler.class, UnmarshalExceptionHandler.class);
    }
}
