/*
 * Unpacks an extension's zip package and finds the XApp file that the package declares.
 * ExtractXAppFromExtension writes the entries into a new folder under rootFolder, named after the
 * current time in milliseconds. It parses the last .ard entry with ExtensionParser and joins the
 * parsed XApp path and file name under that folder. It returns that file's path if it exists as a
 * regular file, and an empty string otherwise.
 */
package com.sap.businessone.ext.xapp;

import com.sap.businessone.extension.ExtensionParser;
import com.sap.businessone.sld.model.Extension;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * XAPP Utils class.
 *
 */
public final class XAppUtils {
	private XAppUtils() {}

	public static String ExtractXAppFromExtension(byte[] extZip, String rootFolder)
			throws FileNotFoundException, IOException, ParserConfigurationException, SAXException, URISyntaxException {
		String currentDate = String.valueOf(new Date().getTime());
		File tmpfolder = new File(rootFolder);
		File targetfolder = new File(tmpfolder, currentDate);

		targetfolder.mkdir();

		ByteArrayInputStream bais = new ByteArrayInputStream(extZip);
		ZipInputStream zis = new ZipInputStream(bais);
		String ardfilepath = "";

		for (ZipEntry ze = zis.getNextEntry(); null != ze; ze = zis.getNextEntry()) {
			String zen = ze.getName();

			// skip entries that would resolve outside the target folder
			if (!new File(targetfolder, zen).getCanonicalPath()
					.startsWith(targetfolder.getCanonicalPath() + File.separator))
				continue;

			// If several entries end in .ard, the last one read is the one parsed.
			if (zen.endsWith(".ard"))
				ardfilepath = zen;

			// Directory entries, and entries with no compression method and no size, are treated
			// as directories and only created.
			if (ze.isDirectory() || (ze.getMethod() <= 0 && ze.getSize() <= 0)) {
				// create
				File tmp = new File(targetfolder, zen);
				tmp.mkdirs();
				continue;
			}

			// The parent folders of a regular entry are created first, since its folder entry may
			// come later in the archive or be absent.
			File tarFile = new File(String.format("%s/%s", targetfolder.getPath(), zen));
			if (!tarFile.exists()) {
				File tarFolder = tarFile.getParentFile();
				if (!tarFolder.exists())
					tarFolder.mkdirs(); // create
			}

			int bufferSize = 2048;
			FileOutputStream fo = new FileOutputStream(String.format("%s/%s", targetfolder.getPath(), zen));
			BufferedOutputStream bos = new BufferedOutputStream(fo, bufferSize);
			int readCount = -1;
			byte[] data = new byte[bufferSize];
			// Copies the current entry in 2048-byte chunks; read returns -1 at the end of this
			// entry, not at the end of the whole archive.
			while (-1 != (readCount = zis.read(data, 0, bufferSize)))
				bos.write(data, 0, readCount);

			bos.flush();
			bos.close();
			fo.flush();
			fo.close();
		}

		zis.close();

		Extension extension = ExtensionParser.parse(new File(targetfolder, ardfilepath));
		File file = null;
		// An empty path, "\" or "/" puts the XApp file at the package root, so only the file name
		// is joined to the folder.
		if (0 < extension.getXappFilePath().length() && !extension.getXappFilePath().equals("\\")
				&& !extension.getXappFilePath().equals("/"))
			file = new File(targetfolder,
					String.format("%s/%s", extension.getXappFilePath(), extension.getXappFileName()));
		else
			file = new File(targetfolder, extension.getXappFileName());

		String xappPath = "";
		// A missing file or a directory gives "", which the handlers treat as no XApp.
		if (file.exists() && file.isFile())
			xappPath = file.getPath();

		return xappPath;
	}
}
