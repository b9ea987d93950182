package com.meldevel.httpservice.domain;

/**
 *      any object for response data object (will be translate to XML representation)
 *      all new response object should implement this interface
 */
public interface RestResponse {}
