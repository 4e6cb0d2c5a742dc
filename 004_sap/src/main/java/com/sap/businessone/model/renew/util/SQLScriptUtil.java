/*
 * Loads one named SQL script from the "script" subfolder of a content path, puts the schema name
 * in place of %PLACEHOLDER% and splits the text into statements. getScriptStringList returns a
 * flat list through StringExt.parseSQLStatements. getScriptString goes through the local
 * parseSQLStatements, which drops blank and one-line comment segments and then uses distribute to
 * group the statements under the kind constants.
 */
package com.sap.businessone.model.renew.util;

import com.sap.businessone.model.sdk.FilterFunction;
import com.sap.businessone.model.sdk.MapFunction;
import com.sap.businessone.model.sdk.StringExt;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class SQLScriptUtil {
	/**
	 * Used as a regex by replaceAll; '%' has no regex meaning, so it matches literally.
	 */
	private static final String placeHolderPattern = "%PLACEHOLDER%";

	public static final String DROP_SCRIPTS = "DROP_SCRIPT";
	public static final String CREATE_VIEW_SCRIPTS = "CREATE_VIEW_SCRIPT";
	public static final String CREATE_COLUMN_TBL_SCRIPTS = "CREATE_COLUMN_TBL_SCRIPT";
	public static final String CREATE_SP_SCRIPTS = "CREATE_SP_SCRIPT";
	public static final String OTHER_SCRIPTS = "OTHER_SCRIPT";

	/**
	 * get content from script files
	 */
	public static List<String> getScriptStringList(String fileName,
			String contentPath, String schemaName) throws IOException {

		String scriptPath = contentPath + File.separator + "script";

		List<String> retScripts = new ArrayList<>();
		File directory = new File(scriptPath);

		if (directory.exists()) {
			File[] files = directory.listFiles();
			for (File file : files) {
				// A directory holds at most one entry with exactly this name, so at most one file
				// is read.
				if (file.isFile() && file.getName().equals(fileName)) {
					BufferedReader bufReader = null;
					try {
						bufReader = new BufferedReader(new FileReader(file));
						StringBuilder stringInput = new StringBuilder();
						String line;
						// readLine strips any style of line ending, and the loop re-adds the
						// platform line.separator, which is the form the statement delimiter regex
						// expects.
						while ((line = bufReader.readLine()) != null) {
							stringInput.append(line);
							stringInput.append(System
									.getProperty("line.separator"));
						}
						// schemaName is used as a replaceAll replacement string, so a '$' or '\'
						// in it is interpreted rather than copied.
						String StringOutput = stringInput.toString()
								.replaceAll(placeHolderPattern, schemaName);
						retScripts.addAll(StringExt
								.parseSQLStatements(StringOutput.toString()));
					} finally {
						if (bufReader != null) {
							bufReader.close();
						}
					}
				}
			}
		}
		return retScripts;
	}

	/**
	 * get contents from script files, grouped by script kind
	 */
	public static Map<String, List<String>> getScriptString(String fileName,
			String contentPath, String schemaName) throws IOException {

		String scriptPath = contentPath + File.separator + "script";
		return getScriptStringInternal(fileName, scriptPath, schemaName);
	}

	private static Map<String, List<String>> getScriptStringInternal(
			String fileName, String scriptPath, String schemaName)
			throws IOException {
		Map<String, List<String>> retScripts = new HashMap<>();
		File directory = new File(scriptPath);

		if (directory.exists()) {
			File[] files = directory.listFiles();
			for (File file : files) {
				// The same read-and-substitute steps as getScriptStringList; only the parsing step
				// differs.
				if (file.isFile() && file.getName().equals(fileName)) {
					BufferedReader bufReader = null;
					try {
						bufReader = new BufferedReader(new FileReader(file));
						StringBuilder stringInput = new StringBuilder();
						String line;
						while ((line = bufReader.readLine()) != null) {
							stringInput.append(line);
							stringInput.append(System
									.getProperty("line.separator"));
						}
						String StringOutput = stringInput.toString()
								.replaceAll(placeHolderPattern, schemaName);
						retScripts.putAll(parseSQLStatements(StringOutput
								.toString()));
					} finally {
						if (bufReader != null) {
							bufReader.close();
						}
					}
				}
			}
		}

		return retScripts;
	}

	public static Map<String, List<String>> parseSQLStatements(String content) {
		final Pattern dropPattern = Pattern.compile(".*drop.*",
				Pattern.DOTALL);
		final Pattern createViewPattern = Pattern.compile(".*create view.*",
				Pattern.DOTALL);
		final Pattern createSPPattern = Pattern.compile(
				".*create procedure.*", Pattern.DOTALL);
		final Pattern createTblPattern = Pattern.compile(
				".*create column table.*", Pattern.DOTALL);

		FilterFunction<String> filterFunc = new FilterFunction<String>() {
			@Override
			public boolean filter(String element) {
				// matches() needs the whole segment to match, and '.' excludes line breaks. Only a
				// segment that is a single comment line is dropped, so "-- note\nCREATE ..."
				// stays.
				return isEmpty(element) || element.matches("^\\s*--.+?");
			}
		};

		MapFunction<String, String> mapFunc = new MapFunction<String, String>() {
			@Override
			public String map(String obj) {
				// The backslash is stripped only to classify the segment; distribute stores the
				// unstripped segment.
				String mappedStr = obj.endsWith("\\") ? obj.substring(0,
						obj.length() - 1) : obj;
				String objInLower = mappedStr.toLowerCase().trim();
				// Checks run in this order, the first hit wins, and each pattern finds its words
				// anywhere in the text. For example, "create view v as select dropped" contains
				// "drop" and goes to DROP_SCRIPTS. A segment that matches none goes to
				// OTHER_SCRIPTS.
				if (dropPattern.matcher(objInLower).matches())
					return SQLScriptUtil.DROP_SCRIPTS;

				if (createViewPattern.matcher(objInLower).matches())
					return SQLScriptUtil.CREATE_VIEW_SCRIPTS;

				if (createSPPattern.matcher(objInLower).matches())
					return SQLScriptUtil.CREATE_SP_SCRIPTS;

				if (createTblPattern.matcher(objInLower).matches())
					return SQLScriptUtil.CREATE_COLUMN_TBL_SCRIPTS;

				return SQLScriptUtil.OTHER_SCRIPTS;
			}
		};

		// The delimiter is a semicolon, two literal backslashes, optional whitespace and then
		// line.separator. Any text after the last delimiter becomes the final segment.
		List<String> sections = filter(
				content.split(";\\\\\\\\\\s*"
						+ System.getProperty("line.separator")), filterFunc);

		return distribute(sections, mapFunc);
	}

	/*
	 * Keeps the elements for which func.filter returns false.
	 */
	public static <T> List<T> filter(T[] array, FilterFunction<T> func) {
		List<T> result = new ArrayList<>(array.length);
		for (T t : array) {
			if (!func.filter(t))
				result.add(t);
		}

		return result;
	}

	/**
	 * Produces one output per input, in input order.
	 */
	public static <F, T> List<T> map(List<F> array, MapFunction<F, T> func) {
		List<T> result = new ArrayList<>(array.size());
		for (F element : array) {
			T t = func.map(element);
			result.add(t);
		}

		return result;
	}

	/**
	 * Groups the elements by the key that func maps each of them to.
	 **/
	public static <F, T> Map<T, List<F>> distribute(List<F> elements,
			MapFunction<F, T> func) {
		// Each list keeps the input order of its elements. A key that never occurs is absent, so a
		// lookup for it returns null, not an empty list.
		Map<T, List<F>> result = new HashMap<T, List<F>>();
		for (F element : elements) {
			T key = func.map(element);
			List<F> vals = result.get(key);
			if (vals == null) {
				vals = new ArrayList<F>();
				vals.add(element);
				result.put(key, vals);
			} else {
				vals.add(element);
			}
		}

		return result;
	}

	public static boolean isEmpty(String str) {
		return str == null || str.trim().isEmpty();
	}
}
