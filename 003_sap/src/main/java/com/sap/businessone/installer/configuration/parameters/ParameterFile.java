/*
 * Writes installer parameters to a UTF-8 key=value file on the target machine and reads them back.
 * A writer pass turns each eligible parameter into a description comment plus a key=value line,
 * encrypting sensitive values when enabled, or writes a template with placeholders instead of
 * values. Reading takes two calls: load parses the file into an internal key map and decrypts
 * sensitive entries when encryption is on, and updateParameters then copies the matching entries
 * into the wizard's parameters, so load must run first. The encryption flag is fixed per instance,
 * and values are decrypted only when it is on, so it has to match the setting used when the file
 * was written.
 */
package com.sap.businessone.installer.configuration.parameters;

import com.sap.b1.sld.cipher.CipherException;
import com.sap.businessone.installer.Constants;
import com.sap.businessone.installer.configuration.parameters.xml.BackupHanaServer;
import com.sap.businessone.installer.configuration.parameters.xml.BackupHanaServers;
import com.sap.businessone.installer.configuration.parameters.xml.DatabaseCredentials;
import com.sap.businessone.installer.configuration.parameters.xml.SystemCredentials;
import com.sap.businessone.installer.exceptions.InstallerException;
import com.sap.businessone.installer.machine.access.tools.ToolAccess;
import com.sap.businessone.installer.utils.InstallerUtils;
import com.sap.businessone.installer.utils.logging.LoggerFactory;
import com.sap.businessone.installer.utils.logging.WizardLogger;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.ReturnCode;
import com.sap.businessone.installer.wizard.context.DefaultWizardContext;
import com.sap.businessone.installer.wizard.context.WizardContext;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.stream.Collectors;

public final class ParameterFile {

	private static final WizardLogger LOGGER = LoggerFactory.getLogger(ParameterFile.class);

	private final boolean sensitiveDataEncryption;

	private final WizardContext context;
	private final Path location;
	/**
	 * Raw key/value pairs from the last load; cleared on each load and read by updateParameters.
	 */
	private final Map<String, String> fileData;

	private ParameterFile(WizardContext context, Path path, boolean encryption) {
		this.context = context;
		this.location = Objects.requireNonNull(path, "Path to file cannot be null!");
		fileData = new HashMap<>();
		sensitiveDataEncryption = encryption;
	}

	/**
	 * A relative location is resolved against the ORIG_PATH environment variable of the target
	 * shell; an absolute location is used as given.
	 */
	public static ParameterFile create(WizardContext context, String location, boolean encryption) {
		Path path = context.targetMachine().accessFilesystem().getPath(location);
		if (!path.isAbsolute()) {
			String origPath = context.targetMachine().accessShell().getEnv("ORIG_PATH");
			path = context.targetMachine().accessFilesystem().getPath(origPath, location);
		}
		return new ParameterFile(context, path, encryption);
	}

	public static ParameterFile create(InstallWizard wizard, String location, boolean encryption) {
		return create(new DefaultWizardContext(wizard), location, encryption);
	}

	/**
	 * The file name comes from InstallationPropertiesFile, which must be set, and the folder from
	 * InstallationFolder, falling back to the INSTALL_DIR environment variable; the joined path is
	 * normalized.
	 */
	public static ParameterFile create(WizardContext context, boolean encryption) {
		ParameterAccess parameters = context.parameters();
		if (parameters.isEmpty(Parameter.InstallationPropertiesFile)) {
			throw new IllegalStateException("Name of properties file was not specified!");
		}
		String envInstallDir = context.targetMachine().accessShell().getEnv("INSTALL_DIR");
		String folder = parameters.getValue(Parameter.InstallationFolder, envInstallDir);
		String file = parameters.getValue(Parameter.InstallationPropertiesFile);
		Path path = context.targetMachine().accessFilesystem().getPath(folder, file).normalize();
		return new ParameterFile(context, path, encryption);
	}

	public static ParameterFile create(InstallWizard wizard, boolean encryption) {
		return create(new DefaultWizardContext(wizard), encryption);
	}

	public boolean exists() {
		return context.targetMachine().accessFilesystem().exists(location);
	}

	/**
	 * Only keys equal to a parameter's toString are applied; unknown keys in the file are ignored,
	 * and parameters absent from the file keep their current value.
	 */
	public void updateParameters() {
		ParameterAccess parameters = context.parameters();
		Parameter.stream()
				.filter((param) -> fileData.containsKey(param.toString()))
				.forEach((param) -> parameters.setValue(param, fileData.get(param.toString())));
	}

	/**
	 * I/O failures are logged rather than thrown; if the parent directory cannot be created, the
	 * method returns before opening the file. The default writer options truncate an existing
	 * file.
	 */
	public void save() {
		try {
			Files.createDirectories(location.getParent());
		} catch (IOException e) {
			LOGGER.log(context, Level.SEVERE, "Problem occured while creating parent directory of the data file!");
			return;
		}
		LOGGER.info(context, "Saving entered parameters into file " + location);
		try (BufferedWriter writer = Files.newBufferedWriter(location, Charset.forName("utf-8"))) {
			save(writer, false);
		} catch (IOException ex) {
			LOGGER.log(context, Level.SEVERE, "Problem occured while saving data!", ex);
		}
	}

	/**
	 * Lines are collected first and written afterwards. Skipped are obsolete, non-exported and
	 * non-editable parameters, internal ones in a template or when not configurable, and, for real
	 * data, empty ones. Example: an internal parameter marked configurable is written by save but
	 * left out of the template.
	 */
	private void save(BufferedWriter writer, boolean template) throws IOException {
		ParameterAccess parameters = context.parameters();
		List<Parameter> keys = Parameter.asSortedList();
		List<String> dataToWrite = new ArrayList<>();
		for (Parameter key : keys) {
			if (key.isObsolete()
					|| ((template || !parameters.isConfigurable(key)) && key.isInternal())
					|| !key.isExported()
					|| !parameters.isEditable(key)
					|| (!template && parameters.isEmpty(key))) {
				continue;
			}
			String data = template ? getTemplate(key) : getValue(key);
			dataToWrite.add(String.format("# %s", key.getDescription()));
			dataToWrite.add(String.format("%s=%s", key.toString(), data));
		}
		for (String line : dataToWrite) {
			writer.write(line);
			writer.write(Constants.LINE_SEPARATOR);
		}
	}

	/**
	 * For BackupHanaServers the system user and password are cleared before marshalling, while
	 * each server's database credentials are encrypted when encryption is on. Other parameters are
	 * encrypted only if they are sensitive and encryption is enabled.
	 */
	private String getValue(Parameter parameter) {
		ParameterAccess parameters = context.parameters();
		ToolAccess tools = context.targetMachine().accessTools();
		switch (parameter) {
			case BackupHanaServers: {
				BackupHanaServers servers = parameters.unmarshal(Parameter.BackupHanaServers, BackupHanaServers.class);
				for (BackupHanaServer server : servers.getServers()) {
					server.getSystem().setUser(null);
					server.getSystem().setPassword(null);
					if (sensitiveDataEncryption) {
						server.getDatabase().setUser(tools.encrypt(server.getDatabase().getUser()));
						server.getDatabase().setPassword(tools.encrypt(server.getDatabase().getPassword()));
					}
				}
				return InstallerUtils.marshal(servers);
			}

			default:
				return (sensitiveDataEncryption && parameter.isSensitive())
						? tools.encrypt(parameters.getValue(parameter))
						: parameters.getValue(parameter);
		}
	}

	/**
	 * Templates carry no real data: BackupHanaServers gets one server with empty credentials, and
	 * other parameters get their valid values in list form, such as [A, B], or a single space when
	 * none are defined.
	 */
	private String getTemplate(Parameter parameter) {
		ParameterAccess parameters = context.parameters();
		switch (parameter) {
			case BackupHanaServers: {
				BackupHanaServer server = new BackupHanaServer(
						new SystemCredentials("", "", ""),
						new DatabaseCredentials("", "", ""));
				BackupHanaServers servers = new BackupHanaServers(Arrays.asList(server));
				return InstallerUtils.marshal(servers);
			}

			default:
				List<String> validValues = parameters.getValidValues(parameter);
				return (validValues.isEmpty() ? " " : validValues.toString());
		}
	}

	public void saveAsTemplate() {
		try {
			Files.createDirectories(location.getParent());
		} catch (IOException e) {
			LOGGER.log(context, Level.SEVERE, "Problem occured while creating parent directory of template file!");
			return;
		}
		try (BufferedWriter writer = Files.newBufferedWriter(location, Charset.forName("utf-8"))) {
			save(writer, true);
		} catch (IOException ex) {
			LOGGER.log(context, Level.SEVERE, "Problem occured while saving data!", ex);
		}
	}

	/**
	 * Unlike save, a read failure is logged and then rethrown as an InstallerException carrying
	 * the property-file error code.
	 */
	public void load() {
		LOGGER.info(context, "Loading stored parameters from file " + location);
		try (BufferedReader reader = Files.newBufferedReader(location, Charset.forName("utf-8"))) {
			load(reader);
		} catch (IOException ex) {
			LOGGER.log(context, Level.SEVERE, "Problem occured while loading data!", ex);
			throw new InstallerException(ReturnCode.ERROR_PROPERTY_FILE,
					Translation.of("error.propertyfile.loading.fail"));
		}
	}

	/**
	 * Each line is trimmed; lines starting with # are only echoed to the log.
	 */
	private void load(BufferedReader reader) throws IOException {
		fileData.clear();
		Set<String> secureParams = Parameter.stream()
				.filter(Parameter::isSensitive)
				.map(Parameter::toString)
				.collect(Collectors.toSet());
		StringBuilder contentForLog = new StringBuilder(128);
		contentForLog.append("Content of parameter file file:").append(Constants.LINE_SEPARATOR)
				.append("-------- snip here -------------").append(Constants.LINE_SEPARATOR);
		while (true) {
			String data = reader.readLine();
			if (data == null) {
				break;
			}
			data = data.trim();
			if (data.startsWith("#")) {
				contentForLog.append(data).append(Constants.LINE_SEPARATOR);
			} else {
				// The split is at the first '=', so values may contain further '=' signs: "A=b=c"
				// gives key A and value "b=c". A line with no '=' or ending in one, such as "A=",
				// is logged but not stored, so that parameter keeps its current value.
				int index = data.indexOf('=');
				if (index >= 0 && index != data.length() - 1) {
					String key = data.substring(0, index);
					String value = data.substring(index + 1);
					// plain-text sensitive values are masked in the log
					if (sensitiveDataEncryption || !secureParams.contains(key)) {
						contentForLog.append(data);
					} else {
						contentForLog.append(key).append('=').append("XXXXXXXXXX");
					}
					contentForLog.append(Constants.LINE_SEPARATOR);
					fileData.put(key, value);
				} else {
					contentForLog.append(data).append(Constants.LINE_SEPARATOR);
				}
			}
		}
		contentForLog.append("-------- snip here -------------");
		LOGGER.log(context, Level.INFO, contentForLog.toString());

		// Decryption runs only after the log text is built, so decrypted values do not reach the
		// log. Backup server entries are unmarshalled, their database credentials decrypted and
		// the result marshalled back, reversing what getValue does on save.
		if (sensitiveDataEncryption) {
			secureParams.stream()
					.filter(fileData::containsKey)
					.map((param) -> param.toString())
					.forEach((name) -> fileData.put(name, decrypt(fileData.get(name))));
			String key = Parameter.BackupHanaServers.toString();
			if (fileData.containsKey(key)) {
				BackupHanaServers servers = InstallerUtils.unmarshalOrNew(BackupHanaServers.class, fileData.get(key));
				for (BackupHanaServer server : servers.getServers()) {
					server.getDatabase().setUser(decrypt(server.getDatabase().getUser()));
					server.getDatabase().setPassword(decrypt(server.getDatabase().getPassword()));
				}
				fileData.put(key, InstallerUtils.marshal(servers));
			}
		}
	}

	/**
	 * On a CipherException the input is returned unchanged after logging, so an entry that cannot
	 * be decrypted keeps its stored form instead of aborting the load.
	 */
	private String decrypt(String value) {
		try {
			return context.targetMachine().accessTools().decrypt(value);
		} catch (CipherException ex) {
			LOGGER.severe(context, "Failed to decrypt string");
			return value;
		}
	}

}
