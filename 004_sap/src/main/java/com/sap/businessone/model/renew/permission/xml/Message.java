/*
 * JAXB binding for an element named Information whose only data is the content attribute. Field
 * access means the annotated field, not the accessors, drives the mapping.
 */
package com.sap.businessone.model.renew.permission.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Information")
@XmlAccessorType(XmlAccessType.FIELD)
class Message {
    @XmlAttribute
    private String content;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
