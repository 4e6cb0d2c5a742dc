/*
 * Decides whether a table name belongs to a fixed list of known table names. That list is read
 * once from the "tables.txt" resource next to this class. getB1TableWhiteList loads the list
 * lazily under the class lock, caches it in a static set and logs every name read. isB1Table
 * rejects names longer than five characters before it asks for the set.
 */
package com.sap.businessone.util;

import com.sap.businessone.log.Log;
import com.sap.businessone.log.LogFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;

public class B1MetaData {

	/**
	 * Stays null until the first call to getB1TableWhiteList. Once set, it is never reassigned, so
	 * a failed or partial load is not retried.
	 */
	private static Set<String> B1_TABLE_WHITE_LIST = null;

	private static final Log logger = LogFactory.getLogger(B1MetaData.class.getCanonicalName());

	/**
	 * Controls how many names the log output puts on each line.
	 */
	private static final int TABLE_NAME_NUM_PER_LINE = 20;

	/**
	 * Read the static text file contained tables name.
	 */
	public static synchronized Set<String> getB1TableWhiteList() {
		if (null == B1_TABLE_WHITE_LIST) {
			B1_TABLE_WHITE_LIST = new HashSet<String>();
			// A relative resource name resolves against this class's package directory.
			InputStream is = B1MetaData.class.getResourceAsStream("tables.txt");

			if (null == is) {
				logger.error("Failed to open the tables.txt, Check if tables.txt exist in the COMMON.jar.");
			} else {
				BufferedReader br = null;
				try {
					br = new BufferedReader(new InputStreamReader(is));
					String table = null;
					StringBuilder tableList = new StringBuilder();
					int count = 0;
					while ((table = br.readLine()) != null) {
						// Each line is added exactly as read, without trimming, and lookups are
						// case-sensitive.
						B1_TABLE_WHITE_LIST.add(table);

						// Only the very first name is written without a separator. When count is
						// 19, 39 and so on, a newline follows that name. Since the builder is no
						// longer empty after that, later lines start with " | ".
						if (tableList.length() == 0 && count % TABLE_NAME_NUM_PER_LINE == 0) {
							tableList.append(table);
						} else {
							tableList.append(" | " + table);
							if (count % TABLE_NAME_NUM_PER_LINE == TABLE_NAME_NUM_PER_LINE - 1) {
								tableList.append("\n");
							}
						}

						count++;
					}

					logger.info("Succeed to read " + count + " tables");
					logger.info(tableList.toString());

				} catch (IOException e) {
					logger.error("Failed to read all table names from tables.txt.");
					e.printStackTrace();
				} finally {
					try {
						if (br != null) {
							br.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		return B1_TABLE_WHITE_LIST;
	}

	public static boolean isB1Table(String tableName) {
		// The length check runs before the list is loaded. A null tableName throws
		// NullPointerException here; "OUSR" (4 characters) goes on to the lookup.
		if (tableName.length() > 5) {
			logger.error("Table name length should not be greater than 5, table name is: " + tableName);
			return false;
		}

		Set<String> whiteList = getB1TableWhiteList();

		return whiteList.contains(tableName);
	}

	/**
	 * Prints lookup results for a listed-looking name, a short unknown name and an over-long name.
	 */
	public static void main(String[] args) {

		boolean res = isB1Table("OUSR");
		System.out.println(String.format("OUSR is %s B1 table", res ? "" : "not"));
		res = isB1Table("XXX");
		System.out.println(String.format("XXX is %s B1 table", res ? "" : "not"));

		res = isB1Table("aaaaaaa");
		System.out.println(String.format("aaaaaaa is %s B1 table", res ? "" : "not"));

		getB1TableWhiteList();

	}
}
