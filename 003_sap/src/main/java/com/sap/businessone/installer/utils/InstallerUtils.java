/*
 * Static helpers for the installer. They find the owner of the process behind a HANA instance
 * through the shell, open targets through a helper script, generate random passwords, convert
 * between objects and XML strings with JAXB, detect the OS, scan packages for classes and check
 * whether a host name points to this machine. The JAXB methods share two static maps that hold one
 * Marshaller or Unmarshaller per class, created on first use and reused afterwards. Failures
 * mostly become empty strings, null or false rather than exceptions.
 */
package com.sap.businessone.installer.utils;

import com.sap.businessone.installer.machine.Machine;
import com.sap.businessone.installer.machine.access.shell.ReturnValue;
import com.sap.businessone.installer.machine.access.shell.ShellAccess;
import com.sap.businessone.installer.machine.access.shell.ShellCommand;
import com.sap.businessone.installer.machine.access.system.SystemAccess;
import com.sap.businessone.installer.utils.logging.LoggerFactory;
import com.sap.businessone.installer.utils.logging.WizardLogger;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

public final class InstallerUtils {

    private static final WizardLogger LOGGER = LoggerFactory.getLogger(InstallerUtils.class);

    /**
     * Holds 63 characters: digits, upper and lower case letters and underscore.
     */
    private static final String ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz_";

    /**
     * Filled lazily by both marshal overloads and never cleared, so a cached marshaller keeps the
     * properties set by whichever call used it last.
     */
    private static final Map<Class<?>, Marshaller> CACHE_MARSHALLER = new HashMap<>();
    private static final Map<Class<?>, Unmarshaller> CACHE_UNMARSHALLER = new HashMap<>();

    private InstallerUtils() {
        throw new UnsupportedOperationException();
    }

    /**
     * Runs the consumer once with an empty string and prints the elapsed time only when it exceeds
     * 1 ms: 0 or 1 ms print nothing, while 2 ms prints the label followed by 2 [ms].
     */
    public static void benchmark(String text, Consumer<String> consumer) {
        long timeStart = System.currentTimeMillis();
        consumer.accept("");
        long timeEnd = System.currentTimeMillis();

        if (timeEnd - timeStart > 1) {
            System.out.println("DEBUG::" + text + ":: " + (timeEnd - timeStart) + " [ms]");
        }
    }

    private static ShellCommand getUtilScriptCommand(Machine machine) {
        // The script path is built from this environment variable of the target machine's shell,
        // so the script must already be in that directory.
        String instTmpDir = machine.accessShell().getEnv("INSTALL_SCRIPT_TEMP_DIR");
        return ShellCommand.create("/bin/sh", instTmpDir + "/InstallerUtils.sh");
    }

    public static void openSapNote(Machine machine, String number) {
        ShellCommand command = getUtilScriptCommand(machine).addArgument("--open-sap-note", number);
        machine.accessShell().execute(command);
    }

    public static void openDefault(Machine machine, String target) {
        ShellCommand command = getUtilScriptCommand(machine).addArgument("--open-default", target);
        machine.accessShell().execute(command);
    }

    /**
     * Keeps ps lines that name both sapstartsrv and HDB plus the instance number, and drops lines
     * containing bash so the bash -c process running this command line, whose arguments hold both
     * patterns, is not matched. The exit status comes from awk, so no match usually gives code 0
     * with empty output.
     */
    public static String getHanaUser(ShellAccess shell, String instance) {
        String[] command = {
            "/bin/bash", "-c",
            "ps -eo user,args | grep sapstartsrv | grep HDB" + instance + " | grep -v 'bash' | awk '{ print $1 }'"
        };
        ReturnValue result = shell.execute(command);
        return result.hasCode(0) ? result.getOutput().trim() : "";
    }

    public static String getHanaUser(Machine machine, String instance) {
        return getHanaUser(machine.accessShell(), instance);
    }

    /**
     * Uses the same pipeline as getHanaUser, but ps prints the group column, so the first field is
     * the owning group.
     */
    public static String getHanaGroup(ShellAccess shell, String instance) {
        String[] command = {
            "/bin/bash", "-c", "ps -eo group,args | grep sapstartsrv | grep HDB" + instance + " | grep -v 'bash' | awk '{ print $1 }'"
        };
        ReturnValue result = shell.execute(command);
        return result.hasCode(0) ? result.getOutput().trim() : "";
    }

    public static String getHanaGroup(Machine machine, String instance) {
        return getHanaGroup(machine.accessShell(), instance);
    }

    public static String getHanaId(ShellAccess shell, String instance) {
        // The whole owner name must be non-space characters ending in adm, so h01adm gives H01. If
        // several processes matched, the lines are separated by whitespace, matches() fails and
        // the result is empty.
        String user = getHanaUser(shell, instance);
        Pattern pattern = Pattern.compile("(\\S+)adm");
        Matcher matcher = pattern.matcher(user);
        return matcher.matches() ? matcher.group(1).toUpperCase() : "";
    }

    public static String generatePassword(int length) {
        Random generator = new SecureRandom();
        // A zero or negative length gives an empty string because the range is empty.
        return IntStream.range(0, length)
            .boxed()
            .map(num -> generator.nextInt(ALPHABET.length()))
            .map(ALPHABET::charAt)
            .map(String::valueOf)
            .collect(Collectors.joining());
    }

    public static <T> String marshal(T object) {
        try {
            // The cache key is the runtime class, so a null object throws NullPointerException;
            // only JAXBException is turned into an empty string.
            Class<?> sourceClass = object.getClass();
            if (!CACHE_MARSHALLER.containsKey(sourceClass)) {
                JAXBContext context = JAXBContext.newInstance(sourceClass);
                CACHE_MARSHALLER.put(sourceClass, context.createMarshaller());
            }

            Marshaller marshaller = CACHE_MARSHALLER.get(sourceClass);

            StringWriter writer = new StringWriter();
            // The properties are set on every call because the marshaller is shared. JAXB_FRAGMENT
            // true leaves out the XML declaration, and JAXB_FORMATTED_OUTPUT keeps whatever the
            // four-argument overload last set.
            marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
            marshaller.setProperty(Marshaller.JAXB_FRAGMENT, true);
            marshaller.marshal(object, writer);

            return writer.toString();
        } catch (JAXBException e) {
            return "";
        }
    }

    public static <T> String marshal(T object, String encoding, boolean formatedOutput, boolean fragment) {
        try {
            Class<?> sourceClass = object.getClass();
            if (!CACHE_MARSHALLER.containsKey(sourceClass)) {
                JAXBContext context = JAXBContext.newInstance(sourceClass);
                CACHE_MARSHALLER.put(sourceClass, context.createMarshaller());
            }

            Marshaller marshaller = CACHE_MARSHALLER.get(sourceClass);

            StringWriter writer = new StringWriter();
            marshaller.setProperty(Marshaller.JAXB_ENCODING, encoding);
            marshaller.setProperty(Marshaller.JAXB_FRAGMENT, fragment);
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, formatedOutput);
            marshaller.marshal(object, writer);

            return writer.toString();
        } catch (JAXBException e) {
            return "";
        }
    }

    public static <T> T unmarshal(Class<T> targetClass, String value) {
        try {
            if (!CACHE_UNMARSHALLER.containsKey(targetClass)) {
                JAXBContext context = JAXBContext.newInstance(targetClass);
                CACHE_UNMARSHALLER.put(targetClass, context.createUnmarshaller());
            }

            Unmarshaller unmarshaller = CACHE_UNMARSHALLER.get(targetClass);

            StringReader reader = new StringReader(value);
            // External entities are not resolved while reading the XML
            XMLInputFactory inputFactory = XMLInputFactory.newFactory();
            inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            // A parse or binding failure returns null; a result that is not a targetClass instance
            // makes the cast throw ClassCastException, which is not caught.
            Object result = unmarshaller.unmarshal(inputFactory.createXMLStreamReader(reader));
            return targetClass.cast(result);
        } catch (JAXBException | XMLStreamException ex) {
            return null;
        }
    }

    public static <T> T unmarshalOrNew(Class<T> targetClass, String value) {
        try {
            T object = unmarshal(targetClass, value);
            // When unmarshal gives null, a new instance from the no-argument constructor is
            // returned; if that constructor cannot be called, the error is logged and null is
            // returned.
            return object == null ? targetClass.newInstance() : object;
        } catch (InstantiationException | IllegalAccessException ex) {
            LOGGER.severe(null, ex.getMessage());
            return null;
        }
    }

    public static SystemAccess.OS getOs() {
        // A missing os.name becomes an empty string, and any name without WINDOWS in it counts as
        // Linux.
        String name = Optional.ofNullable(System.getProperty("os.name"))
            .map(String::trim)
            .map(String::toUpperCase)
            .orElse("");

        return name.contains("WINDOWS") ? SystemAccess.OS.Windows : SystemAccess.OS.Linux;
    }

    public static boolean isOs(SystemAccess.OS value) {
        return getOs().equals(value);
    }

    public static Set<Class<?>> findClasses(String packageName) {
        Set<Class<?>> result = new HashSet<>();
        String packageDir = packageName.replace('.', '/');
        try {
            ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
            Enumeration<URL> resources = classLoader.getResources(packageDir);
            while (resources.hasMoreElements()) {
                URL resource = resources.nextElement();
                switch (resource.getProtocol()) {
                    case "file":
                        String filePath = URLDecoder.decode(resource.getFile(), "UTF-8");
                        Set<String> classes = findClasses(packageName, Paths.get(filePath), true);
                        for (String name : classes) {
                            // Strips the 6-character .class suffix, so a.b.Foo.class becomes
                            // a.b.Foo before it is loaded.
                            result.add(classLoader.loadClass(name.substring(0, name.length() - 6)));
                        }
                        break;
                    default:
                        // Resources with any other protocol, such as classes inside a jar, raise
                        // this exception, and the catch below does not handle it.
                        throw new UnsupportedOperationException();
                }
            }
        } catch (IOException | ClassNotFoundException ex) {
            // An IOException or a class that cannot be loaded ends the scan, but the classes
            // loaded so far are still returned.
            LOGGER.log(null, Level.SEVERE, ex.getMessage(), ex);
        }

        return result;
    }

    private static Set<String> findClasses(String packageName, Path path, boolean recursive) throws IOException {
        Set<String> result = new HashSet<>();
        if (Files.notExists(path) || !Files.isDirectory(path)) {
            return result;
        }

        // Keeps subdirectories when recursing and entries whose names end in class. Each
        // subdirectory adds its folder name to the package name, so the results are fully
        // qualified names that still carry the file suffix.
        List<Path> entries = Files.list(path)
            .filter(p -> (recursive && Files.isDirectory(p)) || p.getFileName().toString().endsWith("class"))
            .collect(Collectors.toList());

        for (Path entry : entries) {
            if (Files.isDirectory(entry)) {
                result.addAll(findClasses(packageName + "." + entry.getFileName().toString(),
                        entry.toAbsolutePath(), recursive));
            } else {
                result.add(packageName + "." + entry.getFileName().toString());
            }
        }

        return result;
    }

    public static boolean isRunningLocally(String hostName) {
        try {
            InetAddress sldAddress = InetAddress.getByName(hostName);

            if (sldAddress.isAnyLocalAddress() || sldAddress.isLoopbackAddress()) {
                return true;
            }

            // Any other address counts as local only when a network interface of this machine has
            // it bound.
            return NetworkInterface.getByInetAddress(sldAddress) != null;
        } catch (UnknownHostException | SocketException e) {
            return false;
        }
    }
}
