/*
 * Base for serializable model objects that can hand out cipher adapters and read a field's stored
 * value through reflection. A single static CryptoFactory is created on the first adapter request
 * and then reused by every subclass instance. getEncryptedValue chooses its getter by type.
 * Classes implementing CryptoCapable are read through a generated method named after the field,
 * and other classes through the bean property's read method. Any reflection or cast failure
 * returns null.
 */
package com.sap.businessone.base;

import com.sap.b1.sld.cipher.adapter.CipherAdapter;
import com.sap.businessone.sld.cipher.CryptoCapable;
import com.sap.businessone.sld.cipher.factory.CryptoFactory;
import com.sap.businessone.sld.constants.AlgorithmEnum;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.io.Serializable;
import java.lang.reflect.Method;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseObject implements Serializable {

    private static final long serialVersionUID = -43595392572249818L;

    private static final Logger logger = LoggerFactory.getLogger(BaseObject.class);

    /**
     * Shared by all subclasses and null until either getCryptoAdapter overload runs for the first
     * time.
     */
    private static CryptoFactory cryptoAdapter;

    protected <T extends CipherAdapter> CipherAdapter getCryptoAdapter(Class clazz, AlgorithmEnum algorithm) {
        if (cryptoAdapter == null) {
            cryptoAdapter = new CryptoFactory();
        }
        // A null algorithm uses the factory's class-only overload; otherwise the algorithm is
        // passed in a one-element array.
        if (algorithm == null) {
            return cryptoAdapter.createAdapter(clazz);
        }
        return cryptoAdapter.createAdapter(clazz, new Object[]{algorithm});
    }

    protected <T extends CipherAdapter> CipherAdapter getCryptoAdapter(String alias) {
        if (cryptoAdapter == null) {
            cryptoAdapter = new CryptoFactory();
        }
        return cryptoAdapter.createAdapter(alias);
    }

    public final String getEncryptedValue(String fieldName) {
        Method method = null;
        try {
            if (CryptoCapable.class.isAssignableFrom(this.getClass())) {
                // For field "amount" this gives "_getAmount$impl", because capitalize upper-cases
                // only the first character.
                String methodName = "_get" + StringUtils.capitalize(fieldName + "$impl");
                method = this.getClass().getMethod(methodName);
            } else {
                method = getCryptoWriteMethod(fieldName);
            }
            // A getter that does not return a String fails this cast, which is caught and returns
            // null.
            return (String) method.invoke(this);
        } catch (Exception e) {
            logger.debug("::BaseObject::getEncryptedValue::fieldName:{}::", fieldName, e);
            return null;
        }
    }

    private Method getCryptoWriteMethod(String fieldName) throws IntrospectionException {
        PropertyDescriptor pd = new PropertyDescriptor(fieldName, this.getClass());
        return pd.getReadMethod();
    }

}
