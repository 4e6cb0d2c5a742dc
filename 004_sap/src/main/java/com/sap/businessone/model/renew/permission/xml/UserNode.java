/*
 * JAXB binding for one User element of the authorization document: the id attribute becomes
 * userId, and every Model child element is collected into models in document order.
 * AuthorizationXmlHelper reads both to resolve the user and to build one permission per model.
 */
package com.sap.businessone.model.renew.permission.xml;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "User")
@XmlAccessorType(XmlAccessType.FIELD)
class UserNode {
    @XmlAttribute(name = "id")
    private int userId;
    @XmlElement(name = "Model")
    private List<ModelNode> models;

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public List<ModelNode> getModels() {
        return models;
    }

    public void setModels(List<ModelNode> models) {
        this.models = models;
    }
}
