package com.meldevel.cbs.module.cbsrest.server;

import com.meldevel.cbs.module.cbsrest.server.service.RestApplicationConfig;
import com.meldevel.httpservice.server.RestStarter;

import org.glassfish.jersey.server.ResourceConfig;

/**
 * The CBS REST server of the program: serves RestApplicationConfig at its Url.
 */
public class CbsNotificationStarter extends RestStarter {

    @Override
    protected ResourceConfig createResourceConfig() {
        return new RestApplicationConfig(this);
    }
}
