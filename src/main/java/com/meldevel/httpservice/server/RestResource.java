package com.meldevel.httpservice.server;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;

/**
 *      each specific rest resource should extend this resource model
 */
@Produces("application/xml")
@Consumes("application/xml")
public interface RestResource {

}
