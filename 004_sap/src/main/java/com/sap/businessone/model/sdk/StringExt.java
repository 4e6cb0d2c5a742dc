/*
 * Static string and collection helpers for joining, mapping and filtering through the MapFunction
 * and FilterFunction callbacks, removing duplicates, lenient number parsing, splitting SQL scripts
 * and listing .sql files recursively. It also holds SQL rewrites whose form depends on
 * DataSourceManager.isHybridSolution(). parseStringToList chains map, uniq and filter, and
 * parseSQLStatements chains filter and map.
 */
package com.sap.businessone.model.sdk;

import com.sap.businessone.dataconnection.DataSourceManager;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class StringExt {
	public static <T> String join(T[] array, String separator) {
		if (array == null) {
			return null;
		}
		if (separator == null) {
			separator = "";
		}
		int arraySize = array.length;

		// The capacity is only an estimate: the first element's length (16 if it is null) plus the
		// separator's, times the count. The buffer still grows as needed.
		int bufSize = (arraySize == 0 ? 0 : arraySize
				* ((array[0] != null ? array[0].toString().length() : 16) + separator
						.length()));
		StringBuffer buf = new StringBuffer(bufSize);

		for (int i = 0; i < arraySize; i++) {
			if (i > 0) {
				buf.append(separator);
			}
			// A null element adds nothing, but its separators remain, so ["a", null, "b"] with ","
			// gives "a,,b".
			if (array[i] != null) {
				buf.append(array[i]);
			}
		}
		return buf.toString();
	}

	public static <T> String join(List<T> array, String separator) {
		if (array == null) {
			return null;
		}
		if (separator == null) {
			separator = "";
		}
		int arraySize = array.size();

		// Same estimate and null rules as the array overload.
		int bufSize = (arraySize == 0 ? 0 : arraySize
				* ((array.get(0) != null ? array.get(0).toString().length() : 16) + separator
						.length()));
		StringBuffer buf = new StringBuffer(bufSize);

		for (int i = 0; i < arraySize; i++) {
			if (i > 0) {
				buf.append(separator);
			}
			if (array.get(i) != null) {
				buf.append(array.get(i));
			}
		}
		return buf.toString();
	}

	public static <F, T> List<T> map(F[] array, MapFunction<F, T> func) {
		List<T> result = new ArrayList<>(array.length);
		for (F element : array) {
			T t = func.map(element);
			result.add(t);
		}

		return result;
	}

	public static <F, T> List<T> map(List<F> array, MapFunction<F, T> func) {
		List<T> result = new ArrayList<>(array.size());
		for (F element : array) {
			T t = func.map(element);
			result.add(t);
		}

		return result;
	}

	/**
	 * Elements for which func.filter returns true are dropped; the rest keep their order.
	 */
	public static <T> List<T> filter(T[] array, FilterFunction<T> func) {
		List<T> result = new ArrayList<>(array.length);
		for (T t : array) {
			if (!func.filter(t))
				result.add(t);
		}

		return result;
	}

	public static <T> List<T> filter(List<T> array, FilterFunction<T> func) {
		List<T> result = new ArrayList<>(array.size());
		for (T t : array) {
			if (!func.filter(t))
				result.add(t);
		}

		return result;
	}

	/**
	 * A negative times makes the array allocation throw NegativeArraySizeException. Every slot
	 * holds the same str reference.
	 */
	public static String[] multiply(int times, String str){
		if (times==0){
			return new String[]{};
		}
		String[] array= new String[times];
		for (int i=0;i<times;i++){
			array[i]=str;
		}
		return array;
	}

	/**
	 * Each element is trimmed, and order and duplicates are kept as the collection iterates them.
	 */
	public static String[] flatten(Collection<String[]> array) {
		List<String> unary = new ArrayList<String>();
		for (String[] subset : array) {
			for (String table : subset) {
				unary.add(table.trim());

			}
		}

		return unary.toArray(new String[] {});
	}

	/**
	 * check whether a string array contains a certain string
	 */
	public static boolean isMember(String[] array, String candidate) {
		// A null array or null candidate gives false without scanning.
		if (array == null || candidate == null) {
			return false;
		}
		for (String str : array) {
			if (str.equals(candidate)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Converts each map entry to "key:value".
	 */
	public static Object[] convertMap(Map<?, ?> map) {
		// Entry order follows the map's iterator, so for a HashMap it is unspecified; a null key
		// or value is printed as "null".
		if (map==null){
			return null;
		}
		Iterator<?> iter = map.entrySet().iterator(); 
		List<Object> array = new ArrayList<Object>(map.size());
		while (iter.hasNext()) {
			Map.Entry<?, ?> entry = (Map.Entry<?, ?>) iter.next();
			array.add(entry.getKey() + ":" + entry.getValue());
		}

		return array.toArray();
	}

	/**
	 * Converts each map entry to key, separator and value joined together.
	 */
	public static <K, V> String[] convertMap(Map<K, V> map, String separator) {
		Iterator<Map.Entry<K, V>> iterator = map.entrySet().iterator();
		List<String> array = new ArrayList<String>(map.size());
		while (iterator.hasNext()) {
			Map.Entry<K, V> next = iterator.next();
			// %s prints a null key, separator or value as "null".
			array.add(String.format("%s%s%s",next.getKey(),separator,next.getValue()));
		}

		return array.toArray(new String[] {});
	}

	/**
	 * A HashSet removes duplicates by equals and hashCode, so the result does not keep the input
	 * order.
	 */
	public static <T> ArrayList<T> uniq(T[] array) {
		return new ArrayList<T>(new HashSet<T>(Arrays.asList(array)));
	}

	public static <T> ArrayList<T> uniq(List<T> array) {
		return new ArrayList<T>(new HashSet<T>(array));
	}

	public static boolean isEmpty(String str) {
		return str == null || str.trim().isEmpty();
	}
	
	public static boolean isNotEmpty(String str){
		return !isEmpty(str);
	}

	public static long parseLongValue(String str) {
		// Only plain digit strings are parsed, so "-5", " 5" or "5.0" give 0. A digit string
		// beyond the long range still passes the regex, and Long.parseLong then throws
		// NumberFormatException.
		if (str.matches("\\d+"))
			return Long.parseLong(str);

		return 0L;
	}

	public static long parseLongValue(String str, Long defaultValue) {
		if (str.matches("\\d+")) {
			return Long.parseLong(str);
		}
		return defaultValue;
	}

	public static int parseIntValue(String str) {
		// "3000000000" passes the digit regex but is too big for int, so Integer.parseInt throws
		// NumberFormatException.
		if (str.matches("\\d+")) {
			return Integer.parseInt(str);
		}
		return 0;
	}

	public static int parseIntValue(String str, Integer defaultValue) {
		if (str.matches("\\d+")) {
			return Integer.parseInt(str);
		}
		return defaultValue;
	}

	/**
	 * The separators are comma, semicolon, pipe or whitespace. "a, b;;a" splits into "a", "", "b",
	 * "", "a" and yields a and b in HashSet order.
	 */
	public static List<String> parseStringToList(String str) {
		if (isEmpty(str)) {
			return new ArrayList<String>(0);
		}

		String regex = "[,;|\\s]";

		// uniq runs before the emptiness filter, so at most one "" is left for the filter to
		// remove.
		return filter(uniq(map(str.split(regex), new MapFunction<String, String>() {

			@Override
			public String map(String obj) {
				return obj.trim();
			}

		})), new FilterFunction<String>() {
			@Override
			public boolean filter(String element) {
				return isEmpty(element);
			}
		});
	}

	/**
	 * Uses the same split and comment filter as SQLScriptUtil.parseSQLStatements, but returns a
	 * flat list and removes one trailing backslash from each statement.
	 */
	public static List<String> parseSQLStatements(String content) {
		return map(filter(
				content.split(";\\\\\\\\\\s*"
						+ System.getProperty("line.separator")),
				new FilterFunction<String>() {
					@Override
					public boolean filter(String element) {
						return isEmpty(element)
								|| element.matches("^\\s*--.+?");
					}
				}), new MapFunction<String, String>() {
			@Override
			public String map(String obj) {
				return obj.endsWith("\\") ? obj.substring(0,
						obj.length() - 1) : obj;
			}
		});
	}

	public static File[] listSQLFiles(String path) {
		if (path == null) {
			throw new IllegalArgumentException("Cannot list null path files");
		}
		File root = new File(path);
		return listSQLFile(root);
	}

	/**
	 * Recurses through directories and collects files whose names end in ".sql" in any case, such
	 * as "A.SQL". A file with another extension yields an empty array. Order follows listFiles,
	 * which is unspecified.
	 */
	public static File[] listSQLFile(File f) {
		File[] current = new File[] {};
		if (f.isDirectory()) {
			List<File> files = new ArrayList<File>();
			current = f.listFiles();
			for (File file : current) {
				files.addAll(Arrays.asList(listSQLFile(file)));
			}
			return files.toArray(new File[] {});
		} else if (f.getName().toLowerCase().endsWith(".sql")) {
			return new File[] { f };
		}
		return current;
	}

	public static String materializeScript(String script) throws SQLException{
		boolean isHybridSolution = DataSourceManager.isHybridSolution();
		// In a hybrid solution '%' marks are dropped, otherwise they become double quotes; '$'
		// then becomes '%'. The isHybridSolution call may throw SQLException.
		script = script.replace("%",
				isHybridSolution ? "" : "\"");
		script = script.replace("$", "%");
		return script;
	}
	
	public static String toStrCol(String tableName,String colName) throws SQLException{
		String colStr = null;
		// Hybrid gives "CAST(T.Col AS NVARCHAR)"; otherwise the result is "TO_VARCHAR(T.\"Col\")".
		if (DataSourceManager.isHybridSolution())
			colStr = "CAST(" + tableName + "." + colName
					+ " AS NVARCHAR)";
		else
			colStr = "TO_VARCHAR(" + tableName + ".\"" + colName
					+ "\")";
		return colStr;
	}
}
