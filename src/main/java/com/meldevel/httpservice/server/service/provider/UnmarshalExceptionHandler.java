package com.meldevel.httpservice.server.service.provider;

import com.meldevel.httpservice.domain.ErrorResponse;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * Answers a request whose body can't be read, such as malformed XML, with 400 and an XML body.
 */
@Provider
public class UnmarshalExceptionHandler implements ExceptionMapper<BadRequestException> {

    @Override
    public Response toResponse(BadRequestException exception) {
        Throwable cause = exception.getCause() != null ? exception.getCause() : exception;
        return Response.status(Response.Status.BAD_REQUEST).type(MediaType.APPLICATION_XML)
                .entity(new ErrorResponse(Response.Status.BAD_REQUEST.getStatusCode(), "Cannot read the request: " + cause)).build();
    }
}
