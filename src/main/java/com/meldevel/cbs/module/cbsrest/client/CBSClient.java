package com.meldevel.cbs.module.cbsrest.client;

import com.meldevel.cbs.module.cbsrest.domain.RestRequest;
import com.meldevel.cbs.module.cbsrest.domain.RestResponse;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Posts requests to the CBS at one URL, as XML, on behalf of a source and a store.
 */
public class CBSClient {

    private final String source;
    private final String storeCode;
    private final String url;
    private Client client;

    public CBSClient(String source, String storeCode, String url) {
        this.source = source;
        this.storeCode = storeCode;
        this.url = url;
    }

    public void start() {
        client = ClientBuilder.newClient();
    }

    public void stop() {
        client.close();
    }

    /**
     * Posts the request and returns the CBS's answer. A request without a source or a store code
     * gets this client's. When httpServletRequest is given, the address of its caller is passed
     * on in the X-Forward-For header.
     */
    public RestResponse execute(HttpServletRequest httpServletRequest, RestRequest request) {
        if (request.getSource() == null) {
            request.setSource(source);
        }
        if (request.getStore_code() == null) {
            request.setStore_code(storeCode);
        }
        Invocation.Builder builder = client.target(url).request(MediaType.APPLICATION_XML);
        if (httpServletRequest != null) {
            builder.header("X-Forward-For", httpServletRequest.getRemoteAddr());
        }
        try (Response response = builder.post(Entity.entity(request, MediaType.APPLICATION_XML))) {
            return response.readEntity(RestResponse.class);
        }
    }
}
