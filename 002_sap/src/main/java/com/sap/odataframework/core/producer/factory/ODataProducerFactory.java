/*
 * Maps each CommandType to a single ODataProducer instance and returns it on request. The map is
 * static and filled in the constructor, so it stays empty until the Spring service is built. Any
 * later construction replaces every entry with new instances. A lookup for a type without an entry
 * throws SystemException with code P132B100.
 */
package com.sap.odataframework.core.producer.factory;

import com.sap.odataframework.core.command.enums.CommandType;
import com.sap.odataframework.core.producer.ODataProducer;
import com.sap.odataframework.core.producer.support.entities.GetEntitiesCountProducer;
import com.sap.odataframework.core.producer.support.entities.GetEntitiesProducer;
import com.sap.odataframework.core.producer.support.entities.GetEntitiesValueProducer;
import com.sap.odataframework.core.producer.support.entity.CreateEntityProducer;
import com.sap.odataframework.core.producer.support.entity.DeleteEntityProducer;
import com.sap.odataframework.core.producer.support.entity.GetEntityProducer;
import com.sap.odataframework.core.producer.support.entity.MergeEntityProducer;
import com.sap.odataframework.core.producer.support.entity.UpdateEntityProducer;
import com.sap.odataframework.core.producer.support.function.FunctionActionProducer;
import com.sap.odataframework.core.producer.support.function.FunctionProducer;
import com.sap.odataframework.core.producer.support.links.CreateLinkProducer;
import com.sap.odataframework.core.producer.support.links.DeleteLinkProducer;
import com.sap.odataframework.core.producer.support.links.GetLinksProducer;
import com.sap.odataframework.core.producer.support.links.UpdateLinkProducer;
import com.sap.odataframework.core.producer.support.meta.MetadataProducer;
import com.sap.sbo.common.exception.SystemException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

/**
 * Producer factory mapping each command type to its producer
 */
@Service
public class ODataProducerFactory implements ProducerFactory {

    /**
     * Public, static and mutable, so the map is shared by all instances of the factory and can be
     * changed by other code.
     */
    public static final Map<CommandType, ODataProducer> producerMap = new ConcurrentHashMap<>();

    public ODataProducerFactory(){

        producerMap.put(CommandType.CALL_FUNCTION, new FunctionProducer());
        // Entity actions and entity functions both go to FunctionActionProducer, but each key gets
        // its own instance.
        producerMap.put(CommandType.CALL_ENTITY_ACTION, new FunctionActionProducer());
        producerMap.put(CommandType.CALL_ENTITY_FUNCTION, new FunctionActionProducer());
        producerMap.put(CommandType.GET_METADATA, new MetadataProducer());
        producerMap.put(CommandType.CREATE_ENTITY, new CreateEntityProducer());
        producerMap.put(CommandType.UPDATE_ENTITY, new UpdateEntityProducer());
        producerMap.put(CommandType.MERGE_ENTITY, new MergeEntityProducer());
        producerMap.put(CommandType.DELETE_ENTITY, new DeleteEntityProducer());
        producerMap.put(CommandType.GET_ENTITY, new GetEntityProducer());
        producerMap.put(CommandType.GET_ENTITIES, new GetEntitiesProducer());
        producerMap.put(CommandType.GET_COUNT, new GetEntitiesCountProducer());
        producerMap.put(CommandType.GET_VALUE, new GetEntitiesValueProducer());
        producerMap.put(CommandType.GET_LINKS, new GetLinksProducer());
        producerMap.put(CommandType.CREATE_LINK, new CreateLinkProducer());
        producerMap.put(CommandType.UPDATE_LINK, new UpdateLinkProducer());
        producerMap.put(CommandType.DELETE_LINK, new DeleteLinkProducer());


    }

    @Override
    public ODataProducer getProducer(CommandType commandType) {
        // ConcurrentHashMap stores no null values, so containsKey tells a missing type apart from
        // a stored producer. A null commandType throws NullPointerException here rather than
        // SystemException.
        if(producerMap.containsKey(commandType)){
            return producerMap.get(commandType);
        }
        throw new SystemException("P132B100");
    }
}
