/*
 * Builds locale-specific file-name candidates, most specific first, ending with the plain name.
 */
package com.sap.businessone.sld.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.LocaleUtils;

public class LocaleUtil {

	public static String[] fileNamesForLocale(String fileName, Locale locale) {
		List<String> names = new ArrayList<String>();
		for (Object localeVariation : LocaleUtils.localeLookupList(locale)) {
			// The locale is inserted before the last extension, so "template.html" with fr_CA
			// gives "template_fr_CA.html" and then "template_fr.html".
			String nameWithLocale = fileName.replaceAll("(.*)(\\.\\w+)", "$1_" + localeVariation + "$2");
			names.add(nameWithLocale);
		}
		names.add(fileName);

		return names.toArray(new String[names.size()]);
	}

}
