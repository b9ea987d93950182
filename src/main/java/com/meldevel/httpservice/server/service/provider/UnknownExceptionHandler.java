package com.meldevel.httpservice.server.service.provider;

import com.meldevel.httpservice.domain.ErrorResponse;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * Answers any error that no other handler maps with its status (500 when it has none) and an
 * XML body.
 */
@Provider
public class UnknownExceptionHandler implements ExceptionMapper<Throwable> {

    @Override
    public Response toResponse(Throwable exception) {
        int status = statusOf(exception);
        return Response.status(status).type(MediaType.APPLICATION_XML)
                .entity(new ErrorResponse(status, String.valueOf(exception.getMessage()))).build();
    }

    /**
     * The HTTP status that the error carries, 500 for one that carries none.
     */
    public static int statusOf(Throwable exception) {
        return exception instanceof WebApplicationException
                ? ((WebApplicationException) exception).getResponse().getStatus() : 500;
    }
}
