/*
 * Starts the CBS HTTP stub in a ThreadManager before each test and posts XML requests to it with
 * Java's HTTP client, checking the status, content type and body shape of each answer.
 */
package com.meldevel.httpservice.server;

import static com.meldevel.cbs.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import telrofen.thread.ThreadManager;

public class RestStarterTest {

    private final ThreadManager server = new ThreadManager(null);
    private String url;

    @Before
    public void startServer() throws Exception {
        url = startCbsStub(server);
    }

    @After
    public void stopServer() throws Exception {
        server.stopAll();
    }

    private HttpResponse<String> post(String xml) throws Exception {
        // Each call builds its own client pinned to HTTP/1.1.
        HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
        return client.send(HttpRequest.newBuilder(URI.create(url))
                        .header("Content-Type", "application/xml").POST(HttpRequest.BodyPublishers.ofString(xml)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    @Test
    public void answersARequestWithIndentedXml() throws Exception {
        HttpResponse<String> response = post("<request><name>submit_mo</name><isdn>84912345678</isdn>"
                + "<parameters><attribute name=\"content\">CBS hello</attribute></parameters></request>");
        assertEquals(response.body(), 200, response.statusCode());
        assertEquals("application/xml", response.headers().firstValue("Content-Type").orElse(null));
        // The regex requires a line break and indentation between <response> and <code>0</code>,
        // which is how the test checks the XML is indented.
        assertTrue(response.body(), response.body().matches("(?s).*<response>\\R[ \\t]+<code>0</code>.*"));
    }

    @Test
    public void answersMalformedXmlWith400AndAnXmlError() throws Exception {
        // The request element is never closed, so the body cannot be parsed.
        HttpResponse<String> response = post("<request><name>submit_mo</name>");
        assertEquals(response.body(), 400, response.statusCode());
        assertEquals("application/xml", response.headers().firstValue("Content-Type").orElse(null));
        // The body must end with the error element, allowing only trailing whitespace, and carry
        // code 400.
        assertTrue(response.body(), response.body().matches("(?s).*<error>\\s*<code>400</code>.*</error>\\s*"));
    }
}
