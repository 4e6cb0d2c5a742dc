/*
 * JAXB root element carrying a User, a SessionsInfo string and a long lDate, each bound directly
 * as XML fields.
 */
package com.sap.businessone.license.params;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)

public class SessionsInfoParam {
    public String User;
    public String SessionsInfo;
    public long lDate;


}
