package com.sap.odataframework.core.producer.factory;

import com.sap.odataframework.core.command.enums.CommandType;
import com.sap.odataframework.core.producer.ODataProducer;
import com.sap.sbo.common.exception.SystemException;

/**
 * Producer factory interface
 */
public interface ProducerFactory {

    /**
     * According to the command type to get Producer
     * @param commandType  Command type
     * @return ODataProducer  OData Producer
     */
    public ODataProducer getProducer(CommandType commandType) throws SystemException;
}
