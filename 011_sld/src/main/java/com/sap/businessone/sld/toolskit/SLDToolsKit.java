/*
 * Runs one command-line command. The first argument names a Command class, and the remaining
 * -name=value pairs are parsed into a map with lower-cased names. The command's result is printed
 * as XML, then the JVM exits with that result's code. Unknown commands, malformed arguments and
 * exceptions thrown by the command each map to their own return code, so once a command name is
 * given every path prints one XML line and calls System.exit. With no arguments, it instead prints
 * a usage line for each class registered in PUBLIC_CMD.
 */
package com.sap.businessone.sld.toolskit;

import com.sap.businessone.sld.toolskit.cmd.Command;
import com.sap.businessone.sld.toolskit.cmd.CommandReturn;
import com.sap.businessone.sld.toolskit.cmd.CommandReturnCode;
import com.sap.businessone.sld.toolskit.cmd.CreateHANATLSKeyStoreInBase64;
import com.sap.businessone.sld.toolskit.cmd.TestDBConnection;
import com.sap.businessone.sld.toolskit.cmd.UpdateDBCredential;
import com.sap.businessone.sld.toolskit.cmd.UpdateHttpsCertificate;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SLDToolsKit {
    /**
     * The name must start with a letter, and the value is everything after the first '=', possibly
     * empty: -Password=a=b gives name Password and value a=b.
     */
    static final Pattern PARAM = Pattern.compile("-([a-zA-Z][a-zA-Z0-9_]*)=(.*)");
    static final String PARAM_FORMAT = "-%s=some_value";
    private static final Logger logger = LoggerFactory.getLogger(SLDToolsKit.class);
    
    /**
     * Filled through registerInPublic, which keeps only Command types; because this is a HashSet,
     * the order of the help listing is unspecified.
     */
    static final Set<Class> PUBLIC_CMD = new HashSet<Class>();
    static {
	registerInPublic(UpdateDBCredential.class);
	registerInPublic(TestDBConnection.class);
	registerInPublic(UpdateHttpsCertificate.class);
	registerInPublic(CreateHANATLSKeyStoreInBase64.class);
    }
    
    public static void main(String[] argv) {
	if (argv.length == 0) {
	    showPublicHelp();
	    return;
	}
	
	CommandReturn result = null;
	// Null here covers any load failure, including a class that exists but is not a Command, since
	// the failed cast is caught as well.
	Command instance = getCommandInstance(argv[0]);
	
	if (instance == null) {
	    result = new CommandReturn(CommandReturnCode.CommandNotFound);
	    String msg = result.toXMLString();
	    logger.error(msg);
	    System.out.println(msg);
	    System.exit(result.getCode());
	    return;
	}
	
	Map<String, String> params = null;
	if (argv.length > 1) {
	    params = parseParameter(argv);
	} else {
	    params = new HashMap<String, String>();
	}
	
	// Null means at least one argument did not match PARAM.
	if (params == null) {
	    result = new CommandReturn(CommandReturnCode.InvalidParameters);
	    System.out.println(result.toXMLString());
	    System.exit(result.getCode());
	    return;
	}
	
	try {
	    result = instance.execute(params);
	} catch (Exception e) {
	    result = new CommandReturn(CommandReturnCode.FAIL, e);
	    logger.error(null, e);
	}
	
	// A command that returns null counts as success.
	if (result == null) {
	    result = new CommandReturn(CommandReturnCode.OK);
	}
	
	System.out.println(result.toXMLString());
	System.exit(result.getCode());
    }
    
    private static Map<String, String> parseParameter(String[] argv) {
	Map<String, String> params = new HashMap<String, String>();
	logger.info("Parsing parameters\n");
	// The loop starts at 1 to skip the command name. Names are lower-cased, so -User=a -user=b
	// leaves one entry, user=b, with the later argument winning.
	for (int i = 1; i < argv.length; i++) {
	    Matcher m = PARAM.matcher(argv[i]);
	    if (!m.matches()) {
		logger.error("parameter parsing error: " + argv[i]);
		return null;
	    }
	    // parameter values may hold credentials, so only the name is logged
	    logger.debug("{} = ***\n", m.group(1));
	    params.put((m.group(1)).toLowerCase(), m.group(2));
	}
	return params;
    }
    
    private static void showPublicHelp() {
	StringBuffer buffer = new StringBuffer();
	// Even after listing the help, the process exits with the CommandNotFound code.
	CommandReturn result = new CommandReturn(CommandReturnCode.CommandNotFound);
	for (Class<Command> cmd : PUBLIC_CMD) {
	    if (cmd.getPackage().getName() != Command.class.getPackage().getName()) {
		buffer.append(cmd.getName());
	    } else {
		buffer.append(cmd.getSimpleName());
	    }
	    buffer.append(" ");
	    Set<String> params = null;
	    try {
		// Each command is built with its no-argument constructor only to read its parameter names;
		// any failure aborts the help with UnknownError.
		params = cmd.newInstance().getParameters();
	    } catch (Exception e) {
		result = new CommandReturn(CommandReturnCode.UnknownError, e);
		System.out.println(result.toXMLString());
		System.exit(result.getCode());
		return;
	    }
	    if (params != null) {
		for (String param : params) {
		    buffer.append(String.format(PARAM_FORMAT, param)).append(" ");
		}
	    }
	    buffer.append("\n\n");
	}
	System.out.println(buffer.toString());
	System.exit(result.getCode());
    }
    
    public static void registerInPublic(Class cmd) {
	synchronized(PUBLIC_CMD) {
	    if (Command.class.isAssignableFrom(cmd)) {
		PUBLIC_CMD.add(cmd);
	    }
	}
    }
    
    private static Command getCommandInstance(String name) {
	String className = null;
	// A dot after the first character marks a fully qualified name; otherwise the Command package
	// is prefixed, so TestDBConnection becomes that package name plus .TestDBConnection.
	if (name.indexOf('.') > 0) {
	    className = name;
	} else {
	    className = Command.class.getPackage().getName() + "." + name;
	}
	
	Command instance = null;
	try {
	    logger.info("Execute Command: " + className);
	    instance = (Command)Class.forName(className).newInstance();
	} catch (Exception e) {
	    logger.error("Error while loading command: " + className, e);
	}
	return instance;
    }
}
