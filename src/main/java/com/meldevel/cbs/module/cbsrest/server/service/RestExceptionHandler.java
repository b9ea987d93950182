package com.meldevel.cbs.module.cbsrest.server.service;

import com.meldevel.cbs.module.cbsrest.domain.RestResponse;
import com.meldevel.httpservice.server.service.provider.UnknownExceptionHandler;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * Answers the errors of the CBS REST server with a RestResponse in XML, whose code is the HTTP
 * status (500 for an error that has none).
 */
@Provider
public class RestExceptionHandler implements ExceptionMapper<Exception> {

    @Override
    public Response toResponse(Exception exception) {
        int status = UnknownExceptionHandler.statusOf(exception);
        return Response.status(status).type(MediaType.APPLICATION_XML)
                .entity(new RestResponse(status, String.valueOf(exception.getMessage()))).build();
    }
}
