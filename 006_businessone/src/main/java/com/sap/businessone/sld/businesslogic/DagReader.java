/*
 * Loads a UTF-16, tab-separated table whose first line names the columns, and serves cell values
 * by column name and row index. The constructor reads every row, then transposes the rows into one
 * array per column. The file stream is closed on every path.
 */
package com.sap.businessone.sld.businesslogic;

import com.sap.businessone.sld.utils.LogUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DagReader {
    private static final Logger logger = LoggerFactory.getLogger(DagReader.class);
	private int rowCount;

	private Map<String, String[]> dag = new HashMap<String, String[]>();

	public DagReader(String path) throws Exception {
		InputStream is = null;
		try {
	        is = new FileInputStream(path);
			BufferedReader r = new BufferedReader(new InputStreamReader(is, "UTF-16"));
			String s = r.readLine();
			rowCount = 0;
			String[] columns = s.split("\t");
			ArrayList<String[]> contents = new ArrayList<String[]>();
			while ((s = r.readLine()) != null) {
				rowCount++;
				// The split limit keeps extra tabs in the last column. With columns A and B, a
				// line holding 1, 2 and 3 separated by tabs gives A=1, and B holds 2 and 3 with
				// the tab between them.
				String[] row = s.split("\t", columns.length);
				contents.add(row);
			}
			// read row columns and values							
			for (int colNum = 0; colNum < columns.length; colNum++) {
				String[] rows = new String[rowCount];
				for (int rowNum = 0; rowNum < rowCount; rowNum++){
					String currRow[] = contents.get(rowNum); 
					rows[rowNum] = currRow[colNum];
				}
				dag.put(columns[colNum], rows);
			}
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
			        logger.error(LogUtils.getCurMethod() + "inputstream close error::", e);
				}
			}
		}

	}

	public int getCount() {
		return rowCount;
	}

	public String getContent(String column, int row) {
		// Rows count from 0 and exclude the header line; an index at or past the count gives null.
		if (row >= rowCount)
			return null;
		String[] rows = dag.get(column);
		return rows[row];
	}

}
