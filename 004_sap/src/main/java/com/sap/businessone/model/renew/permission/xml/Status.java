/*
 * JAXB binding for an element named Status that carries one integer code attribute, read and
 * written through the field; an unset code stays 0.
 */
package com.sap.businessone.model.renew.permission.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Status")
@XmlAccessorType(XmlAccessType.FIELD)
class Status {
    @XmlAttribute
    private int code;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }
    
}
