/*
 * Stand-in for the integration framework's message (com.sap.b1i.bizprocessor.BizProcMessage); the
 * framework cannot be had. Carries an XML payload as bytes.
 */
package com.sap.b1i.bizprocessor;

public class BizProcMessage {
    private byte[] payload;

    public void setXMLMSGPayload(byte[] payload) {
        this.payload = payload;
    }

    public byte[] getXMLMSGPayload() {
        return payload;
    }
}
