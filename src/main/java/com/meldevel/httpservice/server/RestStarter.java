/*
 * Runs an embedded Grizzly HTTP server for the length of one thread session. fillParameter reads
 * the Url, and processSession creates the server with the resource configuration that
 * createResourceConfig returns. The thread then keeps polling until its command tells it to end,
 * and shuts the server down.
 */
package com.meldevel.httpservice.server;

import com.meldevel.httpservice.server.service.DefaultResourceConfig;

import java.net.URI;
import java.util.Vector;

import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.jersey.grizzly2.httpserver.GrizzlyHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;

import telrofen.thread.ManageableThread;
import telrofen.thread.ThreadParameter;
import telrofen.util.AppException;

/**
 * A thread that serves its resource configuration over HTTP at the base URL of its Url parameter
 * until it is stopped.
 */
public class RestStarter extends ManageableThread {

    private String url;

    @Override
    public Vector<ThreadParameter> getParameterDefinition() {
        Vector<ThreadParameter> vtReturn = new Vector<>();
        vtReturn.add(createParameter("Url", "", 2, "1024", "Base URL to serve, e.g. http://127.0.0.1:8095/cbs/"));
        vtReturn.addAll(super.getParameterDefinition());
        return vtReturn;
    }

    @Override
    public void fillParameter() throws AppException {
        super.fillParameter();
        url = loadString("Url");
    }

    /**
     * Requests are logged under this name, the thread's.
     */
    public String getLoggerName() {
        return getName();
    }

    /**
     * Subclasses override this to serve their own resources, as CbsNotificationStarter does.
     */
    protected ResourceConfig createResourceConfig() {
        return new DefaultResourceConfig(this);
    }

    @Override
    protected void processSession() throws Exception {
        HttpServer server = GrizzlyHttpServerFactory.createHttpServer(URI.create(url), createResourceConfig());
        logMonitor("Serving " + url);
        try {
            // Polls every 100 ms until miThreadCommand becomes 2, flushing the log file on each
            // pass.
            while (miThreadCommand != 2) {
                fillLogFile();
                Thread.sleep(100);
            }
        } finally {
            // This is in a finally block, so the server is shut down even when the loop throws,
            // for example on an interrupted sleep.
            server.shutdownNow();
        }
    }
}
