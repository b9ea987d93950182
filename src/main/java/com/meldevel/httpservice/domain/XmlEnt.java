/*
 * Serves as a base class whose toString renders the runtime subclass as XML through JAXB. On a
 * JAXBException it prints the stack trace and falls back to Object's default string.
 */
package com.meldevel.httpservice.domain;

import java.io.Serializable;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

/**
 *      model object
 */
public class XmlEnt implements Serializable {

    private static final long serialVersionUID = 3637110486216366659L;

    @Override
    public String toString(){
        try{
            // The context is built from the runtime class on each call, so the subclass's own JAXB
            // mappings apply.
            JAXBContext jaxbContext = JAXBContext.newInstance(this.getClass());

            Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
            jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.FALSE);
            // Fragment mode leaves out the XML declaration, and unformatted output keeps the text
            // on one line.
            jaxbMarshaller.setProperty(Marshaller.JAXB_FRAGMENT, true);

            StringWriter sw = new StringWriter();

            jaxbMarshaller.marshal(this,sw);

            return sw.toString();
        }catch (JAXBException e){
            e.printStackTrace();

            return super.toString();
        }
    }
}
