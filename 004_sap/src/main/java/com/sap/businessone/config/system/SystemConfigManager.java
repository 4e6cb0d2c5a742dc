/*
 * Stores one SystemConfigInfo as JSON in a single file named by CONFIG_FILE_NAME inside the
 * configuration directory that FileUtil reports. Saving serializes the whole object with Gson and
 * overwrites the file, and loading parses it back. Both methods log I/O errors instead of throwing
 * them, so a failed load shows up only as a null result and a failed save cannot be detected by
 * the caller.
 */
package com.sap.businessone.config.system;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sap.businessone.config.system.model.SystemConfigInfo;
import com.sap.businessone.log.Log;
import com.sap.businessone.log.LogFactory;
import com.sap.businessone.util.Assert;
import com.sap.businessone.util.FileUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class SystemConfigManager {
	private static final Log logger = LogFactory.getLogger(SystemConfigManager.class);

	public static final String CONFIG_FILE_NAME = "AnalyticsService.conf";

	/**
	 * Plain concatenation, so the directory path from FileUtil must already end with a separator.
	 */
	private static String getConfigFile() {
		return FileUtil.getAbsolutePath4ConfigurationFiles() + CONFIG_FILE_NAME;
	}

	/**
	 * Synchronized on the class, so two saves cannot interleave their writes; the false flag
	 * truncates the file and replaces any earlier content.
	 */
	public static synchronized void saveSystemConfigInfo(SystemConfigInfo configData) {
		Assert.notNull(configData, "System config model should not be NULL!");

		BufferedWriter bw = null;
		try {
			bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(getConfigFile(), false), "UTF-8"));
			bw.write(new Gson().toJson(configData));
			bw.flush();
		} catch (IOException e) {
			logger.error("Cannot write config file.", e);
		} finally {
			FileUtil.close(bw);
		}
	}

	public static SystemConfigInfo loadSystemConfigInfo() {
		InputStreamReader fileReader = null;
		BufferedReader file = null;
		String temp;

		try {
			fileReader = new InputStreamReader(new FileInputStream(getConfigFile()), "UTF-8");
			file = new BufferedReader(fileReader);
			StringBuilder sb = new StringBuilder();

			// readLine drops line breaks, so Gson parses all lines joined into one string.
			while ((temp = file.readLine()) != null)
				sb.append(temp);

			if (logger.isDebugEnabled())
				logger.debug("The loaded system config(JSON format) is: " + sb.toString());

			return new Gson().fromJson(sb.toString(), new TypeToken<SystemConfigInfo>() {
			}.getType());
		} catch (Exception e) {
			logger.error("Cannot read config file from " + getConfigFile(), e);
			return null;
		} finally {
			FileUtil.close(file);
			FileUtil.close(fileReader);
		}
	}
}
