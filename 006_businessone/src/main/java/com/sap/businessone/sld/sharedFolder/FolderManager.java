/*
 * Sends folder operations on a shared folder as text commands through one static CommandService,
 * without touching the file system directly. Each of the three methods builds a "FileExecutor
 * cmd:" string that names an action and its folders, wraps it in a Command and inserts it with a
 * LogicalMachineID of -1. A reply that starts with "success" returns normally. Any other reply,
 * including null or empty, becomes an ODataServiceException with code 602 that carries the raw
 * reply, so callers learn of failure only through that exception.
 */
package com.sap.businessone.sld.sharedFolder;

import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.enhance.ODataServiceExceptionData;
import com.sap.businessone.sld.function.CommandService;
import com.sap.businessone.sld.taskframework.remote.Command;

import java.util.HashMap;
import java.util.Map;

public class FolderManager {
    /**
     * Shared by every call; the class keeps no other state.
     */
    private static CommandService cmdService = new CommandService();

    public static void createFirstChildFolder(String rootUri, String... subFolderName){
        // A bar follows each name, so {"a", "b"} gives "a|b|" and an empty argument list gives an
        // empty string.
        String subFolders ="";
        for(String sub : subFolderName){
            subFolders += sub +"|";
        }
        StringBuffer sb = new StringBuffer();
        sb.append("FileExecutor cmd:");
        sb.append("action CreateFolders ");
        sb.append("rootfolder " + rootUri + "subfolders " + subFolders);
        Command cmd = null;
        cmd = new Command(null, sb.toString());
        Map<String, String> stationProperty = new HashMap<String, String>();
        stationProperty.put("LogicalMachineID", String.valueOf(-1));

        String sessionRawData = cmdService.insertCommand(stationProperty, cmd);
        // Only the prefix is checked; nothing after "success" in the reply is read.
        if(sessionRawData!=null&&!sessionRawData.isEmpty()&& sessionRawData.startsWith("success")){
            return;
        }
        throw new ODataServiceException(602, new ODataServiceExceptionData(sessionRawData));
    }

    public static void deleteFolder(String rootUri){

        StringBuffer sb = new StringBuffer();
        sb.append("FileExecutor cmd:");
        sb.append("action DeleteFolders ");
        sb.append("rootfolder " + rootUri);
        Command cmd = null;
        cmd = new Command(null, sb.toString());
        Map<String, String> stationProperty = new HashMap<String, String>();
        stationProperty.put("LogicalMachineID", String.valueOf(-1));

        String sessionRawData = cmdService.insertCommand(stationProperty, cmd);
        if(sessionRawData!=null&&!sessionRawData.isEmpty()&& sessionRawData.startsWith("success")){
            return;
        }
        throw new ODataServiceException(602, new ODataServiceExceptionData(sessionRawData));

    }

    public static void copyDirectory(String oldDirectory, String newDirectory){

        StringBuffer sb = new StringBuffer();
        sb.append("FileExecutor cmd:");
        sb.append("action CopyFolders ");
        sb.append("oldfolder " + oldDirectory + " newfolder " + newDirectory);
        Command cmd = null;
        cmd = new Command(null, sb.toString());
        Map<String, String> stationProperty = new HashMap<String, String>();
        stationProperty.put("LogicalMachineID", String.valueOf(-1));

        String sessionRawData = cmdService.insertCommand(stationProperty, cmd);
        if(sessionRawData!=null&&!sessionRawData.isEmpty()&& sessionRawData.startsWith("success")){
            return;
        }
        throw new ODataServiceException(602, new ODataServiceExceptionData(sessionRawData));
    }

}
