/*
 * Command-line tool that cross-checks the numeric error codes thrown in Java sources against the
 * keys of /META-INF/error.properties. scanFolder walks the source folders through readFile, which
 * passes each line with its class name to parseException, filling the shared errorCodes list and
 * the code-to-class map. After sorting, it writes three CSVs in the working directory: found codes
 * with a message, found codes without one, and property codes no scanned line uses.
 */
package com.sap.businessone.odata4j.tools;

import com.sap.businessone.odata4j.config.ErrorProperties;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.producer.resources.HeaderMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.springframework.util.MultiValueMap;

public class ExceptionScanner {

	private String[] srcFolders = { "src", "src-jsr", "src-sld" };
	/**
	 * Maps a padded code such as E042 to the classes that throw it; a class is added again for
	 * every matching line.
	 */
	private MultiValueMap<String, String> headers = new HeaderMap<String>();
	private static String csvFileName = "all-error.csv";
	private static String ignoreCsvFileName = "noused-error.csv";
	private static String invalidCsvFileName = "invalid-error.csv";
	private List<Integer> errorCodes = new ArrayList<Integer>();
	private Properties odataProps = new Properties();

	public ExceptionScanner() {
		try {
			odataProps.load(ExceptionScanner.class
					.getResourceAsStream("/META-INF/error.properties"));
		} catch (IOException e) {
			// A failed read becomes an unchecked exception with code 200, so the scanner can't run
			// without the properties.
			throw new ODataServiceException(200);
		}
	}

	/**
	 * parse ODataServiceException, Example:
	 *
	 * <pre>
	 *     throw new ODataServiceException(1,ErrorProperties.getInstance().getErrorMessage(1));
	 *     throw new ODataServiceException(2000);
	 * </pre>
	 *
	 * @param line source line to parse
	 * @param className class the line belongs to
	 */
	private void parseException(String line, String className) {
		int index = line.indexOf("Exception(");
		if (line.trim().startsWith("//")) {
			return;
		}
		if (index >= 0) {
			String str = line.substring(index + "Exception".length() + 1);
			int commaIndex = str.indexOf(",");
			int leftIndex = str.indexOf(")");
			// at now, code like this:
			// new ODataServiceException(7,ErrorProperties.getInstance().getErrorMessage(114));
			int splitIndex;
			// The argument ends at whichever of the first comma or the first ) comes first and
			// exists. For (7,ErrorProperties...getErrorMessage(114)) the comma at 1 wins, giving
			// 7; for (2000); there is no comma, so the ) at 4 gives 2000.
			if (commaIndex > leftIndex) {
				splitIndex = leftIndex > 0 ? leftIndex : commaIndex;
			} else {
				splitIndex = commaIndex > 0 ? commaIndex : leftIndex;
			}
			if (splitIndex >= 0) {
				str = str.substring(0, splitIndex);
				try {
					// Non-numeric arguments, as in new IOException(e), throw NumberFormatException
					// here, and the empty catch drops the line.
					int errorCode = Integer.parseInt(str);
					String _errorCode = getErrorCode(errorCode);
					if (!errorCodes.contains(errorCode)) {
						errorCodes.add(errorCode);
					}
					headers.add(_errorCode, className);
				} catch (Exception e) {
					// NOTHING TO DO
				}
			}
		}
	}

	/**
	 * Pads codes below 100 to three digits: 7 becomes E007, 42 becomes E042, and 2000 stays E2000.
	 * It also records the code in errorCodes if it is new.
	 */
	private String getErrorCode(int errorCode) {
		String _errorCode = "E" + errorCode;
		if (errorCode < 10) {
			_errorCode = "E" + "00" + errorCode;
		} else if (errorCode < 100) {
			_errorCode = "E" + "0" + errorCode;
		}
		if (!errorCodes.contains(errorCode)) {
			errorCodes.add(errorCode);
		}
		return _errorCode;
	}

	public void scanFolder() throws IOException {
		for (String folder : srcFolders) {
			readFile(new File(folder));
		}
		Collections.sort(this.errorCodes);
		// write to csv
		writeExceptionCSV();
		writeIgnoreExceptionCSV();
	}

	private void writeExceptionCSV() throws IOException {
		Writer writer = new OutputStreamWriter(new FileOutputStream(csvFileName), "UTF-8");
		Writer invalidWriter = new OutputStreamWriter(new FileOutputStream(invalidCsvFileName), "UTF-8");
		for (int errorCode : errorCodes) {
			String _errorCode = getErrorCode(errorCode);
			// Codes without a message go to the invalid file as one line, for example
			// E123,pkg.A,pkg.B. Known codes get a code,"message" line, followed by one ,,class
			// line per thrower.
			if (this.odataProps.getProperty(_errorCode) == null) {
				invalidWriter.write(getErrorCode(errorCode));
				List<String> classNames = headers.get(_errorCode);
				for (String className : classNames) {
					invalidWriter.write("," + className);
				}
				invalidWriter.write('\n');
			} else {
				writer.write(_errorCode);
				writer.write(',');
				// The message text follows the "X<status> " prefix of the value.
				writer.write("\"" + this.odataProps.getProperty(_errorCode).substring(5) + "\"");
				writer.append('\n');
				// write relation class
				List<String> classNames = headers.get(_errorCode);
				for (String className : classNames) {
					writer.write(",," + className + "\n");
				}
			}
		}
		writer.close();
		invalidWriter.close();
	}

	private void writeIgnoreExceptionCSV() throws IOException {
		Writer writer = new OutputStreamWriter(new FileOutputStream(ignoreCsvFileName), "UTF-8");
		Set<String> _errorCodes = new HashSet<String>();
		for (int errorCode : errorCodes) {
			_errorCodes.add(getErrorCode(errorCode));
		}
		List<Integer> ignoreErrorCodes = new ArrayList<Integer>();
		// Any key not among the padded found codes counts as unused. The key must be one character
		// followed by digits, or parseInt throws and the whole run aborts.
		for (Object key : this.odataProps.keySet()) {
			if (!_errorCodes.contains(key)) {
				String errorCode = (String) key; // e36
				Integer iErrorCode = Integer.parseInt(errorCode.substring(1));
				ignoreErrorCodes.add(iErrorCode);
			}
		}
		Collections.sort(ignoreErrorCodes);
		for (int code : ignoreErrorCodes) {
			String errorCode = getErrorCode(code);
			writer.write(errorCode);
			writer.write(',');
			// Unlike the main CSV, this writes the whole property value, prefix included.
			writer.write("\"" + this.odataProps.getProperty(errorCode) + "\"");
			writer.append('\n');
		}
		writer.close();
	}

	private void readFile(File file) throws IOException {
		String fileName = file.getName();
		if (file.isFile() && fileName.endsWith(".java")) {

			BufferedReader br = new BufferedReader(new FileReader(file));
			String line = br.readLine();
			String className = null;

			do {
				// A line such as package a.b; sets the class name to a.b.Foo for Foo.java,
				// stripping the five-character .java suffix. Lines before it are parsed with a
				// null class name.
				if (line.startsWith("package")) {
					// package com.sap.businessone.odata4j.xxx.xxx;
					String packageName = line.substring("package".length(), line.length() - 1).trim();
					className = packageName + "." + fileName.substring(0, fileName.length() - 5);
				} else {
					parseException(line, className);
				}
				line = br.readLine();
			} while (line != null);
		}
		if (file.isDirectory()) {
			File[] arr = file.listFiles();
			for (File oneFile : arr) {
				readFile(oneFile);
			}
		}
	}

	public static void main(String[] argus) {
		try {
			new ExceptionScanner().scanFolder();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
