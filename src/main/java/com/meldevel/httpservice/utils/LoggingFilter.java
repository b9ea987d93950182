/*
 * Acts as both a request filter and a response filter. The first filter method logs the method and
 * URI on the way in, and the second logs the status, method and URI on the way out. The
 * printEntity flag chosen at construction decides whether bodies are added.
 */
package com.meldevel.httpservice.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.container.PreMatching;

import org.slf4j.Logger;

/**
 * Logs each request, before it is matched to a resource, and its response, with their bodies
 * when printEntity is true.
 */
@PreMatching
public class LoggingFilter implements ContainerRequestFilter, ContainerResponseFilter {

    private final Logger logger;
    private final boolean printEntity;

    public LoggingFilter(Logger logger, boolean printEntity) {
        this.logger = logger;
        this.printEntity = printEntity;
    }

    @Override
    public void filter(ContainerRequestContext request) throws IOException {
        StringBuilder log = new StringBuilder("Request ").append(request.getMethod()).append(' ')
                .append(request.getUriInfo().getRequestUri());
        if (printEntity && request.hasEntity()) {
            // Reading the body consumes the stream, so the next line puts back a copy; without it
            // the resource would get an empty body.
            byte[] body = request.getEntityStream().readAllBytes();
            request.setEntityStream(new ByteArrayInputStream(body));
            // The body is decoded as UTF-8 whatever charset the request declares.
            log.append(' ').append(new String(body, StandardCharsets.UTF_8));
        }
        logger.info(log.toString());
    }

    @Override
    public void filter(ContainerRequestContext request, ContainerResponseContext response) {
        StringBuilder log = new StringBuilder("Response ").append(response.getStatus()).append(" to ")
                .append(request.getMethod()).append(' ').append(request.getUriInfo().getRequestUri());
        if (printEntity && response.hasEntity()) {
            // The response entity is still an object at this point, so its toString() is logged
            // rather than the written XML.
            log.append(' ').append(response.getEntity());
        }
        logger.info(log.toString());
    }
}
