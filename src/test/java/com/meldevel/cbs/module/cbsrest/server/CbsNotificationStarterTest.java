/*
 * Runs only the CbsNotificationStarter section on a free port and checks that a request to an
 * unknown path gets an XML 404 reply and a log line naming it.
 */
package com.meldevel.cbs.module.cbsrest.server;

import static com.meldevel.cbs.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.meldevel.cbs.util.MeldevelManager;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class CbsNotificationStarterTest {

    @Test
    public void answersAnUnknownPathWithAnXmlRestResponseAndLogsIt() throws Exception {
        int port = freePort();
        String path = "http://127.0.0.1:" + port + "/cbs/nothing-here";
        // A list carries the response out of the lambda, because the lambda cannot assign its
        // captured locals.
        List<HttpResponse<String>> response = new ArrayList<>();
        // The whole run is inside captureLog because the program's log lines go to System.err.
        String log = captureLog(() -> {
            MeldevelManager program = startProgram(createDatabase(), Arrays.asList("CbsNotificationStarter"),
                    "Url = http://127.0.0.1:" + port + "/cbs/");
            try {
                // Sending before the server listens would fail to connect, so the port is polled
                // first.
                waitForPort(port);
                HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
                response.add(client.send(HttpRequest.newBuilder(URI.create(path)).GET().build(),
                        HttpResponse.BodyHandlers.ofString()));
            } finally {
                program.stop();
            }
        });
        assertEquals(response.get(0).body(), 404, response.get(0).statusCode());
        assertEquals("application/xml", response.get(0).headers().firstValue("Content-Type").orElse(null));
        // (?s) lets .* span lines; the body must end at </response> plus optional whitespace.
        assertTrue(response.get(0).body(), response.get(0).body().matches("(?s).*<response>\\s*<code>404</code>.*</response>\\s*"));
        assertTrue(log, log.lines()
                .anyMatch(line -> line.contains("REST-CBS") && line.contains("Request GET " + path)));
    }
}
