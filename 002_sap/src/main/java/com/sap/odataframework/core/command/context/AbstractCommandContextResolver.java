/*
 * Builds, once per class loader, a static table from command type to an ordered list of command
 * instances, read from an XML file that JAXB unmarshals. The file's path comes from the OData
 * properties. Each concrete entry is instantiated by class name and stored by id. An abstract
 * entry with id "commandChain" then lists, for each command type, the ids to run in order.
 * getCommands hands out these shared lists per request: it strips commit commands for batch parts,
 * sets the result limit on the first command, and creates the method executor selector on first
 * use. The two parser methods always throw, so subclasses must supply context building.
 */
package com.sap.odataframework.core.command.context;

import com.sap.businessone.odata4j.config.ODataService;
import com.sap.businessone.odata4j.config.ServiceManagerImpl;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.odataframework.core.command.Command;
import com.sap.odataframework.core.command.context.xml.Commands;
import com.sap.odataframework.core.command.context.xml.Property;
import com.sap.odataframework.core.command.enums.CommandType;
import com.sap.odataframework.core.command.support.CommandSupport;
import com.sap.odataframework.core.command.support.CommitTransactionCommand;
import com.sap.odataframework.core.support.method.MethodExecutorSelector;
import com.sap.odataframework.core.support.method.MethodExecutorSelectorImpl;
import com.sap.odataframework.web.resource.definition.ODataRequest;
import com.sap.sbo.common.config.PropertiesResources;
import com.sap.sbo.common.exception.SystemException;
import com.sap.sbo.common.log.Logger;
import com.sap.sbo.common.log.LoggerFactory;

import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractCommandContextResolver implements
        CommandContextResolver {
    private static Logger logger = LoggerFactory
            .getLogger(AbstractCommandContextResolver.class);
    /**
     * Static, so every resolver instance shares the same lists and the same command objects. It is
     * keyed by the CommandType derived from each property name in the chain.
     */
    protected static Map<CommandType, List<Command>> commands = new ConcurrentHashMap<>();
    /**
     * Field initializers run before the constructor body, so prop is already set when the
     * constructor reads the config path from it.
     */
    private PropertiesResources  prop = WebContext.getODataProperties();
    /**
     * Parsing happens only while the shared map is empty; later instances reuse the lists built by
     * the first one.
     */
    public AbstractCommandContextResolver() {
        //只需要在初始化一次
        if (commands.size() == 0) {
            // The path is resolved through Class.getResourceAsStream relative to the runtime
            // subclass; a missing resource yields null, which JAXB rejects and parse rethrows as a
            // RuntimeException.
            this.parse(getClass().getResourceAsStream(prop.getString("odata4j.command.conf")));
        }
    }

    /**
     * Precondition: the type must have a configured, non-empty list whose first element is a
     * CommandSupport. Otherwise the get(0) or the cast below throws.
     */
    @Override
    public List<Command> getCommands(CommandType commandType,
            ODataRequest request) {
        List<Command> commandList = commands.get(commandType);
        // A batch part gets a fresh copy without commit commands, so the shared list in the map is
        // left unchanged.
        if (StringUtils.isNotEmpty(request.getBatchIndex())) {
            commandList = createBatchSingleList(commandList);
        }
        CommandSupport support = ((CommandSupport) commandList.get(0));
        Properties properties = request.getConfig();
        // The property must be stored as an Integer object: a String value fails the cast, and an
        // absent key fails on unboxing.
        int maxResult = (Integer)properties.get("odata4j.jpa.maxResults");
        support.setMaxResults(maxResult);
        //初始化一个MethodExecutor
        ODataService odataService = request.getEdmDataServices().getODataService();
        // The selector is built only while the static getter returns null, so it is built from the
        // ODataService of the first request that reaches here.
        if(CommandSupport.getSelector() == null) {
            MethodExecutorSelector selector = new MethodExecutorSelectorImpl(new ServiceManagerImpl(odataService), odataService);
            CommandSupport.setMethodExecutorSelector(selector);
        }
        return commandList;
    }

    @Override
    public CommandContext parser(List<ODataRequest> batchRequest) {

        // Always throws; concrete resolvers must override both parser methods to build a context.
        throw new SystemException("P132S364");
    }

    @Override
    public CommandContext parser(ODataRequest request) {

        throw new SystemException("P132S364");
    }

    /**
     * Keeps the original order and drops every CommitTransactionCommand or subclass, e.g. [A,
     * commit, B] becomes [A, B].
     */
    private List<Command> createBatchSingleList(List<Command> commandList) {
        List<Command> comands = new LinkedList<>();
        for (Command command : commandList) {
            if (CommitTransactionCommand.class.isAssignableFrom(command
                    .getClass())) {
                continue;
            }
            comands.add(command);
        }
        return comands;
    }

    /**
     * Any failure during unmarshalling or wiring is logged here and rethrown as a RuntimeException
     * carrying the original message. This includes a missing chain, an unknown id or a class that
     * cannot be instantiated.
     */
    public  void parse(final InputStream is) {
        try {
            JAXBContext context = JAXBContext.newInstance(
                    "com.sap.odataframework.core.command.context.xml");

            Unmarshaller unmashaller = context.createUnmarshaller();
            // This local holds the XML root element; it shadows the static command map of the same
            // name.
            Commands commands = (Commands) unmashaller.unmarshal(is);

            doPackaging(commands);
        } catch (Exception e) {
            logger.error(
                    "Error occurs during Command configurable initialization", e);
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Makes one pass over the root's content and ignores elements that are not command entries. A
     * concrete entry is created through its no-arg constructor and stored under its id, so a
     * repeated id keeps the later instance. Among abstract entries only "commandChain" is kept,
     * and the last one wins if several exist.
     */
    private void doPackaging(Commands commands) throws ClassNotFoundException {
        List<Object> commandList = commands.getContent();
        Map<String, Object> instanceMap = new ConcurrentHashMap<>();
        com.sap.odataframework.core.command.context.xml.Command commandChain = null;
        for (Object obj : commandList) {
            if(obj instanceof com.sap.odataframework.core.command.context.xml.Command) {
                final com.sap.odataframework.core.command.context.xml.Command command = (com.sap.odataframework.core.command.context.xml.Command)  obj;
                if(!command.isAbstract()) {
                    try {
                        Object subclass = Class.forName(
                                command.getClazz()).newInstance();
                        String id = command.getId();
                        //Found command instance
                        instanceMap.put(id, subclass);
                    } catch (Exception e) {
                        throw new RuntimeException("Could not initialize the Class [" + command.getClazz() + "]");
                    }
                } else if(command.isAbstract() && command.getId().equals("commandChain")) {
                    commandChain = command;
                }
            }
        }
        // Without a chain entry no type could be mapped, so loading stops; parse wraps this
        // exception.
        if(commandChain == null) {
            throw new IllegalStateException("No configuration Name 'commandChain'");
        }
        //create CommandMap
        initializationCommandMap(instanceMap, commandChain.getProperty());
    }

    /**
     * Each property maps one command type to an ordered id list. An unknown id aborts loading,
     * while an id whose instance is not a Command is silently skipped. The same instance may
     * appear in several lists, and a later property for the same type replaces the earlier list.
     */
    private void initializationCommandMap(Map<String, Object> instanceMap, List<Property> property) {
        for (Property propertys : property) {
            String propKey = (StringUtils.isNotEmpty(propertys.getName())) ? propertys.getName() : null;
            com.sap.odataframework.core.command.context.xml.List commandList = propertys.getList();
            List<String> value = commandList.getValue();
            CommandType type = CommandType.getCommandType(propKey);
            List<Command> commands = new LinkedList<>();
            for (String id : value) {
                if(!instanceMap.containsKey(id)) {
                    throw new IllegalStateException(
                            "Cannot Find corresponding configuration property='" + propKey + "' id='" + id
                                + "' in Command-config.xml file");
                }
                Object instance = instanceMap.get(id);
                if(instance instanceof Command) {
                    commands.add((Command) instance);
                }
            }
            // Written through this, the name resolves to the static map; the bare name commands in
            // this method is the local list built above.
            this.commands.put(type, commands);
        }

    }
}
