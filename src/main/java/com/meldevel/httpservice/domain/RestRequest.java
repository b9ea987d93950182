package com.meldevel.httpservice.domain;

/**
 *      any object represent for body in HTTPRequest
 *      all new request object should implement this interface
 *
 *      extend this interface to identify all other request object
 */
public interface RestRequest {}
