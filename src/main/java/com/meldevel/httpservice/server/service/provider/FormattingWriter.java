/*
 * Serialises response entities for JAX-RS. isWriteable accepts only classes annotated with
 * @XmlRootElement, and writeTo marshals them into formatted XML using a JAXBContext cached per
 * class.
 */
package com.meldevel.httpservice.server.service.provider;

import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Writes JAXB objects as indented XML.
 */
@Provider
@Produces(MediaType.APPLICATION_XML)
public class FormattingWriter implements MessageBodyWriter<Object> {

    private static final Map<Class<?>, JAXBContext> CONTEXTS = new ConcurrentHashMap<>();

    @Override
    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return type.isAnnotationPresent(XmlRootElement.class);
    }

    @Override
    public void writeTo(Object entity, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
                        MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) {
        try {
            // The check and the put are separate steps, so two threads can each build a context
            // for the same class; the later put replaces the earlier one, and both marshal the
            // same way.
            JAXBContext context = CONTEXTS.get(type);
            if (context == null) {
                context = JAXBContext.newInstance(type);
                CONTEXTS.put(type, context);
            }
            // A new Marshaller is created per call, since a Marshaller is not thread-safe while
            // the cached JAXBContext is.
            Marshaller marshaller = context.createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            marshaller.marshal(entity, entityStream);
        } catch (JAXBException e) {
            // A marshalling failure is rethrown as an HTTP 500 error.
            throw new InternalServerErrorException(e);
        }
    }
}
