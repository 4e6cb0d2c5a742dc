/*
 * Accepts a file when the regular expression is found anywhere in its name, not its path. For
 * example, "\.xml$" accepts "a.xml" in any directory.
 */
package com.sap.businessone.util;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommonFileFilter implements FileFilter {

	private Pattern pattern;

	public CommonFileFilter(String regex) {
		pattern = Pattern.compile(regex);
	}

	@Override
	public boolean accept(File file) {
		Matcher hits = pattern.matcher(file.getName());
		if (hits.find()) {
			return true;
		}

		return false;
	}

}
