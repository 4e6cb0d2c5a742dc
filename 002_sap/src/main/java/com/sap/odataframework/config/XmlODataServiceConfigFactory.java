/*
 * Builds OData service configurations from XML resources named in the odata4j.service.conf
 * property, layered on definitions that a delegate reader first loads into an ODataReadContext.
 * parseConfig parses every listed resource and turns each service element into a builder keyed by
 * its id. Each builder is filled from its entityTypes and funImports children by looking up
 * entity, CRUD, function-import, complex and AOP definitions in the context and beans in the bean
 * factory. Context definitions are deep-cloned before XML attributes override them. Parent links
 * are resolved only after every resource has been read, and the built configs are then stored by
 * service id.
 */
package com.sap.odataframework.config;

import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.odata4j.utils.CloneUtils;
import com.sap.odataframework.config.definition.ComplexDefinition;
import com.sap.odataframework.config.definition.CrudMethodDefinition;
import com.sap.odataframework.config.definition.DefaultCrudMethodDefinition;
import com.sap.odataframework.config.definition.DefaultInstanceMethodDefinition;
import com.sap.odataframework.config.definition.DefaultParamDefinition;
import com.sap.odataframework.config.definition.EntityDefinition;
import com.sap.odataframework.config.definition.EntityPropertyDefinition;
import com.sap.odataframework.config.definition.InstanceMethodDefinition;
import com.sap.odataframework.config.reader.ODataReadContext;
import com.sap.odataframework.config.reader.ODataServiceReader;
import com.sap.sbo.common.config.PropertiesResources;
import com.sap.sbo.common.exception.SystemException;
import com.sap.sbo.common.log.Logger;
import com.sap.sbo.common.log.LoggerFactory;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Serves both as the config factory and as an ODataServiceReader, so parsing can start through
 * init with a fresh context or through parseConfig with a context the caller supplies.
 */
public class XmlODataServiceConfigFactory extends AbstractODataServiceConfigFactory implements ODataServiceReader {
    private static final Logger LOGGER = LoggerFactory.getLogger(XmlODataServiceConfigFactory.class);
    /**
     * Resource paths separated by commas or semicolons, read once when the object is constructed.
     */
    private final String xmlFiles;
    private static final String XML_SERVICE = "service";
    private static final String XML_ENTITIES = "entityTypes";
    private static final String XML_FUNIMPORTS = "funImports";

    /**
     * Field initializers run before the constructor body, so this is already set when the
     * constructor reads the file list from it.
     */
    private PropertiesResources prop = WebContext.getODataProperties();

    public XmlODataServiceConfigFactory() {
        super();
        xmlFiles = prop.getString("odata4j.service.conf");
    }


    /**
     * Starts from an empty context, so every definition the lookups below need must come from the
     * delegate reader's parse.
     */
    public void init() {
        parseConfig(new ODataReadContext());
    }

    @Override
    public void parseConfig(ODataReadContext context) {
        // The delegate parses first into the same context that the entity, CRUD, function-import,
        // complex and AOP lookups below read from.
        this.odataServiceReader.parseConfig(context);
        List<InputStream> inputStreams = this.getInputStreams(xmlFiles);
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        Map<String, ODataServiceConfigImpl.Builder> builders = new HashMap<String, ODataServiceConfigImpl.Builder>();
        try {
            // Do not resolve external entities
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // With entity references left unexpanded and external entities switched off above,
            // entity declarations in the XML contribute no text to attribute values.
            documentBuilderFactory.setExpandEntityReferences(false);
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            // A single DocumentBuilder parses each resource in turn, and all resources share one
            // builders map, so a service may extend a service declared in another file.
            for (InputStream inputStream : inputStreams) {
                Document document = documentBuilder.parse(inputStream);
                NodeList serviceList = document.getElementsByTagName(XML_SERVICE);
                handleServiceList(context, serviceList, builders);
            }
            // Parents are linked in a second pass because a service may name a parent that appears
            // later in the same or a later resource.
            for (ODataServiceConfigImpl.Builder builder : builders.values()) {
                ODataServiceConfig config = builder.build();
                String parentId = builder.getParentODataServiceConfigId();
                if (!StringUtils.isBlank(parentId)) {
                    final com.sap.odataframework.config.ODataServiceConfigImpl.Builder parentBuilder = builders.get(parentId);
                    if (parentBuilder == null) {
                        // An extends value that names no parsed service id stops the whole parse
                        // with this error code and the unknown id.
                        throw new SystemException("P132S356", parentId);
                    }
                    builder.setParentODataServiceConfig(builders.get(parentId).build());
                }
                odataServiceConfigs.put(config.getServiceId(), config);
            }
        } catch (Exception e) {
            // Any failure while parsing or building, including a null stream from a missing
            // resource that the parser rejects, is rethrown wrapped in this exception.
            throw new SystemException("P132S357", e);
        }
    }

    private void handleServiceList(ODataReadContext context, NodeList serviceList,
                                   Map<String, ODataServiceConfigImpl.Builder> builders) {
        for (int i = 0; i < serviceList.getLength(); i++) {
            ODataServiceConfigImpl.Builder builder = ODataServiceConfigImpl.newBuilder();
            Node node = serviceList.item(i);
            NamedNodeMap attributes = node.getAttributes();
            // The id attribute is required: getNamedItem returns null when it is absent, and
            // calling getTextContent on that null fails.
            String id = attributes.getNamedItem("id").getTextContent();
            builder.setServiceId(id);
            LOGGER.debug("Initiate OData Service, Servcie ID is <{}>", id);
            Node abstractNode = attributes.getNamedItem("abstract");
            if (abstractNode != null) {
                // Boolean.valueOf yields true only for "true" in any letter case, so a value such
                // as "yes" makes the service non-abstract.
                builder.setIsAbstract(Boolean.valueOf(abstractNode.getTextContent()));
            }

            Node parentNode = attributes.getNamedItem("extends");
            if (parentNode != null) {
                builder.setParentODataServiceConfigId(parentNode.getTextContent());
            }

            handleService(context, node.getChildNodes(), builder);
            // Each service in every resource receives the same AOP definitions from the context,
            // one collection per ODataAOPType value.
            handleAOPMethod(context, builder);
            // A later service element with an id already in the map replaces the earlier builder.
            builders.put(builder.getServiceId(), builder);
        }
    }

    private void handleAOPMethod(ODataReadContext context, ODataServiceConfigImpl.Builder builder) {
        for (ODataAOPType aopType : ODataAOPType.values()) {
            Collection<InstanceMethodDefinition> definitions = context.findAOPMethodDefinition(aopType);
            builder.addAOPMethodDefinitions(aopType, definitions);
        }
    }


    private void handleService(ODataReadContext context, NodeList nodeList, ODataServiceConfigImpl.Builder builder) {
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            // Only direct children with these two exact names are handled; text nodes and any
            // other element are skipped.
            if (node.getNodeName().equals(XML_ENTITIES)) {
                handEntities(context, node.getChildNodes(), builder);
            } else if (node.getNodeName().equals(XML_FUNIMPORTS)) {
                handFunImports(context, node.getChildNodes(), builder);
            }
        }
    }

    private void handEntities(ODataReadContext context, NodeList nodeList, ODataServiceConfigImpl.Builder builder) {
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                NamedNodeMap attributes = node.getAttributes();
                // The entityId attribute is required and must name an entity the context already
                // knows, or the parse stops with this entity id.
                String entityId = attributes.getNamedItem("entityId").getTextContent();
                EntityDefinition def = context.findEntityDefinition(entityId);
                if (def == null) {
                    throw new SystemException("P132S358", entityId);
                }
                Node cludeAttr = attributes.getNamedItem("exclude");
                // exclude="true" (in any case) only records the entity as excluded; CRUD
                // resolution, cloning and property overrides are skipped for it.
                if (cludeAttr != null && Boolean.valueOf(cludeAttr.getNodeValue())) {
                    builder.addExcludeEntityDefinition(def);
                } else {
                    // CRUD methods are resolved from the entity's class and registered on the
                    // service builder before the entity itself is added.
                    handCrudMethods(def.getType(), context, attributes, builder);
                    try {
                        // Avoid the modification of the original definition
                        def = CloneUtils.deepCloneMap(def);
                    } catch (Exception e) {

                        throw new SystemException("P132S359", e);
                    }
                    EntityDefinition.Builder eBuilder = EntityDefinition.newBuilder(def);
                    // Every attribute of the XML element, including entityId, exclude and
                    // operator, is copied onto the cloned entity definition.
                    for (int j = 0; j < attributes.getLength(); j++) {
                        Node attr = attributes.item(j);
                        eBuilder.addAttribute(attr.getNodeName(), attr.getNodeValue());
                    }
                    handEntityProperties(eBuilder, node.getChildNodes());
                    builder.addEntityDefinition(eBuilder.build());
                }

            }
        }
    }

    private void handCrudMethods(Class<?> entityType,
                                 ODataReadContext context, NamedNodeMap attributes, ODataServiceConfigImpl.Builder builder) {
        Map<OperationType, List<CrudMethodDefinition>> methods = context
                .findCrudMethodDefinition(entityType);
        // An entity type with no CRUD definitions of its own borrows the Object-level ones, which
        // the default path below then retargets to this entity type.
        if (methods.isEmpty()) {
            methods = context.findCrudMethodDefinition(Object.class);
        }
        // Object-level definitions are fetched separately because they are the last fallback in
        // the default path, even when methods already holds the entity's own list.
        Map<OperationType, List<CrudMethodDefinition>> defMethods = context.findCrudMethodDefinition(Object.class);

        Node opNode = attributes.getNamedItem("operator");
        if (opNode != null) {
            String operator = opNode.getTextContent();
            // The operator attribute must name a bean; otherwise the parse stops, and with an
            // operator present the default fallback chain is not used at all.
            if(!beanFactory.containsBean(operator)) {
                throw new SystemException("P132S360");
            }
            Object operatorBean = beanFactory.getBean(operator);

            for (OperationType opType : OperationType.values()) {
                insertCrudDefinition(entityType, methods, builder, opType, operatorBean);
            }
        } else {
            for (OperationType opType : OperationType.values()) {
                insertCrudDefinition(entityType, defMethods, methods, builder, opType);
            }
        }
    }

    /**
     * Operator mode: for one operation type, registers the first definition whose owner type is
     * exactly the operator bean's runtime class, and throws when none exists or nothing matches.
     */
    private void insertCrudDefinition(Class<?> entityType, Map<OperationType, List<CrudMethodDefinition>> methods, ODataServiceConfigImpl.Builder builder, OperationType opType, Object operatorBean) {
        List<CrudMethodDefinition> definitions = methods.get(opType);
        if (definitions == null || definitions.isEmpty()) {
            throw new SystemException("P132S342", entityType, opType);
        }
        for (CrudMethodDefinition definition : definitions) {
            // Identity comparison of classes, so a bean that is a subclass or proxy of the owner
            // type does not match.
            if (definition.getOwnerType() == operatorBean.getClass()) {
                builder.addCrudMethodDefinition(definition);
                return;
            }
        }
        throw new SystemException("P132S342", entityType, opType);
    }

    /**
     * Find the crud method from annotation: higher level
     */
    private void insertCrudDefinition(Class<?> entityType, Map<OperationType, List<CrudMethodDefinition>>
            defMethods, Map<OperationType, List<CrudMethodDefinition>> methods, ODataServiceConfigImpl.Builder builder, OperationType opType) {
        // Picks one definition per operation type in priority order: one from an annotation, then
        // a clone of the first definition retargeted to this entity type, then the first
        // Object-level definition, else an error.
        List<CrudMethodDefinition> definitions = methods.get(opType);

        if (definitions == null) {
            definitions = Collections.emptyList();
        }
        for (CrudMethodDefinition definition : definitions) {
            // The first annotation-derived definition wins even if non-annotated ones come before
            // it in the list.
            if (definition.isFromAnnotation()) {
                builder.addCrudMethodDefinition(definition);
                return;
            }
        }

        if (!definitions.isEmpty()) {
            try {
                // The first definition is cloned so setting the entity type leaves the shared
                // definition unchanged; a definition that is not a DefaultCrudMethodDefinition
                // fails the cast and is wrapped in the same exception.
                DefaultCrudMethodDefinition clonedDefinition = (DefaultCrudMethodDefinition) CloneUtils.deepCloneMap(definitions.get(0));
                DefaultCrudMethodDefinition.Builder defBuilder = DefaultCrudMethodDefinition.newBuilder(clonedDefinition);
                defBuilder.setEntityType(entityType);
                builder.addCrudMethodDefinition(defBuilder.build());
                return;
            } catch (Exception e) {

                throw new SystemException("P132S359", e);
            }
        }
        // This fallback is looked up by opType in the Object-level definitions.
        definitions = defMethods.get(opType);
        if (definitions == null) {
            definitions = Collections.emptyList();
        }
        // Reached only when the method list for this operation type is null or empty, so the
        // Object-level list is tried with its first element used unchanged.
        Iterator<CrudMethodDefinition> iterator = definitions.iterator();
        if (iterator.hasNext()) {
            final CrudMethodDefinition definition = iterator.next();
            builder.addCrudMethodDefinition(definition);
        } else {
            throw new SystemException("P132S342", entityType, opType);
        }
    }

    private void handEntityProperties(EntityDefinition.Builder builder, NodeList nodeList) {
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                NamedNodeMap attributes = node.getAttributes();
                // Each child element must carry both name and serviceName; a missing attribute
                // makes getTextContent fail on null.
                String name = attributes.getNamedItem("name").getTextContent();
                String serviceName = attributes.getNamedItem("serviceName")
                        .getTextContent();
                EntityPropertyDefinition.Builder pBuilder = builder
                        .findPropertyByName(name);
                // Only the service name of the existing property is overridden; the property found
                // by name is rebuilt and merged back into the entity builder.
                pBuilder.setServiceName(serviceName);
                builder.mergePropertyDefinition(pBuilder.build());
            }
        }
    }

    private void handFunImports(ODataReadContext context, NodeList nodeList,
                                ODataServiceConfigImpl.Builder builder) {
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                NamedNodeMap attributes = node.getAttributes();
                String funId = attributes.getNamedItem("funId").getTextContent();

                // funId must name a bean in the bean factory, and its runtime class is the key for
                // the function-import lookups.
                if(!beanFactory.containsBean(funId)) {
                    throw new SystemException("P132S361", funId);
                }
                Object bean = beanFactory.getBean(funId);
                Node methodNode = attributes.getNamedItem("method");
                String method = methodNode == null ? null : methodNode.getTextContent();
                // With no method attribute, every function import of the bean's class is added
                // unchanged and the exclude attribute and child parameters are not read.
                if (StringUtils.isBlank(method)) {
                    Collection<InstanceMethodDefinition> funs = context
                            .findFunImportDefinitions(bean.getClass());
                    for (InstanceMethodDefinition fun : funs) {
                        builder.addFunImportDefinition(fun);
                        handleComplexType(context, builder, fun);
                    }
                } else {
                    InstanceMethodDefinition def = context.findFunImportDefinition(bean.getClass(),
                            method);
                    Node cludeAttr = attributes.getNamedItem("exclude");
                    // exclude="true" records only the named method as excluded, without cloning or
                    // complex-type collection.
                    if (cludeAttr != null && Boolean.valueOf(cludeAttr.getNodeValue())) {
                        builder.addExcludeFunImportDefinition(def);
                    } else {
                        try {
                            // Avoid the modification of the original definition
                            def = CloneUtils.deepCloneMap(def);
                        } catch (Exception e) {

                            throw new SystemException("P132S359", e);
                        }
                        DefaultInstanceMethodDefinition.Builder eBuilder = DefaultInstanceMethodDefinition
                                .newBuilder((DefaultInstanceMethodDefinition) def);
                        // Child elements override the service names of the cloned definition's
                        // parameters, matched by parameter name.
                        handFunParamters(eBuilder, node.getChildNodes());
                        builder.addFunImportDefinition(eBuilder.build());
                        handleComplexType(context, builder, eBuilder.build());
                    }
                }
            }
        }
    }

    /**
     * Adds every complex definition whose owner type is the method's owner type, or whose owner
     * method equals the method's invoke method; those failing both tests are skipped.
     */
    private void handleComplexType(ODataReadContext context, ODataServiceConfigImpl.Builder serviceBuilder, InstanceMethodDefinition methodDef) {
        for (ComplexDefinition def: context.findComplexDefinitions()) {
            ComplexDefinition.Builder builder = ComplexDefinition.newBuilder(def);
            if (builder.getOwnerType() != methodDef.getOwnerType()) {
                if (builder.getOwnerMethod() == null ||  !builder.getOwnerMethod().equals(methodDef.getInvokeMethod())) {
                    continue;
                }
            }
            serviceBuilder.addComplexDefinition(def);
        }
    }

    private void handFunParamters(DefaultInstanceMethodDefinition.Builder builder,
                                  NodeList nodeList) {
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                NamedNodeMap attributes = node.getAttributes();
                String name = attributes.getNamedItem("name").getTextContent();
                String serviceName = attributes.getNamedItem("serviceName")
                        .getTextContent();
                // The parameter is found by name in the method builder, given the XML service name
                // and merged back, the same way entity properties are handled.
                DefaultParamDefinition.Builder pBuilder = builder
                        .findParamDefinitionByName(name);
                pBuilder.setServiceName(serviceName);
                builder.mergeParamDefinition(pBuilder.build());
            }
        }
    }

    private List<InputStream> getInputStreams(String xmlFiles) {
        // Both commas and semicolons split the list, and empty tokens are dropped, so
        // "a.xml;;b.xml," gives two paths.
        StringTokenizer tokenizer = new StringTokenizer(xmlFiles, ",;");
        List<InputStream> isList = new ArrayList<InputStream>();
        while (tokenizer.hasMoreTokens()) {
            // Paths without a leading slash resolve relative to the package of the runtime class;
            // a path that finds no resource adds null to the list.
            isList.add(this.getClass().getResourceAsStream(tokenizer.nextToken()));
        }
        return isList;
    }
}
