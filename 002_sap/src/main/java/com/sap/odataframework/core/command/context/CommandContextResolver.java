/*
 * Declares how requests become a CommandContext, singly or as a batch list, and which ordered
 * command list runs for a given command type and request.
 */
package com.sap.odataframework.core.command.context;

import com.sap.odataframework.core.command.Command;
import com.sap.odataframework.core.command.enums.CommandType;
import com.sap.odataframework.web.resource.definition.ODataRequest;

import java.util.List;

public interface CommandContextResolver {
    //CommandManager 调用之前对解析数据，主要为构建CommandContext
    public CommandContext parser(ODataRequest request);

    //对于Batch 支持
    public CommandContext parser(List<ODataRequest> batchRequest);

    //返回指定一组相应的Command
    public List<Command> getCommands(CommandType commandType, ODataRequest request);
}
