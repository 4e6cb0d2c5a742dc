package com.sap.businessone.sld.utils;

import com.sap.businessone.odata4j.repack.org.apache.commons.codec.binary.Hex;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static file helpers. Failures are either thrown as IOException or logged and reported through a
 * false, null or empty return value, depending on the method.
 */
public final class FileUtil {
	private static final Logger logger = LoggerFactory.getLogger(FileUtil.class);

	/**
	 * Buffer size while copy file.
	 */
	private static final int DEFAULT_BUFFER_SIZE = 1024 * 1024 * 4;
	
	/**
	 * Buffer size while generate file's MD5 signature.
	 */
	private static final int MD5_DIGEST_BUFFER_SIZE = 1024 * 1024;
	
	/**
	 * Buffer size while decompress ZIP file.
	 */
	private static final int ZIP_DECOMPRESS_BUFFER_SIZE = 2048;
	
	/**
	 * Secure random number generator.
	 */
	private static final Random random = new SecureRandom();
	
	/**
	 * If a file exists.
	 * @param path Specify the file's path.
	 * @return True if file exists; otherwise false.
	 */
	public static boolean exists(String path) {
		File file = new File(path);
		return file.exists();
	}

	/**
	 * The combine usage of {@code File.getPath()}
	 */
	public static String combinePath(String base, String sub, String... subs) {
		return combineFile(base, sub, subs).getPath();
	}
	
	/**
	 * The combine usage of {@code File.File(String, String)}
	 */
	public static File combineFile(String base, String sub, String... subs) {
		// Each extra segment nests under the previous one, so combinePath("a", "b", "c") gives
		// "a/b/c" on a '/' platform.
		File file = new File(base, sub);
		if (subs.length > 0) {
			for (String path: subs) {
				file = new File(file, path);
			}
		}
		return file;
	}

	/**
	 * Get all ARD files in specified extension directory
	 * @param extensionDirectory
	 * @return List of ARD files
	 */
	public static File[] getArdFiles(File extensionDirectory) {
		// The suffix is taken from the last dot and compared ignoring case, so "a.ARD" matches and
		// "a.ard.bak" does not. The result is null when the argument is not a readable directory.
		File[] ardFiles = extensionDirectory.listFiles(new FileFilter() {
			public boolean accept(File file) {
				String fileName = file.getName();
				return file.isFile() && fileName.contains(".")
						&& fileName.substring(fileName.lastIndexOf(".")).equalsIgnoreCase(".ard");
			}
		});
		return ardFiles;
	}

	/**
	 * Filter files based on suffix and return sub file list.
	 * @param directory The directory that has sub files.
	 * @param suffix The suffix of filterd files.
	 * @return List of sub files.
	 */
	public static File[] filterFiles(File directory, String suffix) {
		File[] files = directory.listFiles(new FileFilter() {
			public boolean accept(File file) {
				String fileName = file.getName();
				return file.isFile() && fileName.contains(".")
						&& fileName.substring(fileName.lastIndexOf(".")).equalsIgnoreCase(suffix);
			}
		});
		return files;
	}

	/**
	 * Copy files under directory <code>srcPath</code> to directory
	 * <code>destPath</code>
	 * 
	 * @param srcPath The path of source directory to copy from
	 * @param destPath The path of target directory to copy to
	 * @throws IOException
	 */
	public static void copyDirectory(String srcPath, String destPath) throws IOException {
		File src = new File(srcPath);
		File dest = new File(destPath);
		copyDirectory(src, dest);
	}

	/**
	 * Copy all files in <code>src</code> to <code>dest</code> directory
	 * recursively, including all subfolders
	 * 
	 * @param src The source directory to copy from
	 * @param dest The target directory to copy to
	 * @throws IOException
	 */
	public static void copyDirectory(File src, File dest) throws IOException {
		// validate src
		if (src == null) {
			throw new NullPointerException("Source file must not be null");
		}
		if (!src.exists()) {
			throw new FileNotFoundException("Source '" + src + "' does not exist");
		}

		// create dest
		if (!dest.exists()) {
			// create dest's parent directories as well
			if (!dest.mkdirs()) {
				throw new IOException("Destination file does not exist but can not be created");
			}
		}

		// copy src's children
		File[] children = src.listFiles();
		if (children != null) {
			for (File srcChild : children) {
				String name = srcChild.getName();
				File destChild = new File(dest, name);
				if (srcChild.isDirectory()) {
					// Subdirectories recurse with the matching child path, and mkdirs creates them
					// at each level.
					copyDirectory(srcChild, destChild);
				} else {
					// Files go through copyFile, which rejects a destination equal to the source's
					// parent, so copying a directory onto itself throws here.
					copyFile(srcChild, dest);
				}
			}
		}

	}

	/**
	 * Delete specified file.
	 *
	 * @param file The file to be deleted.
	 * 
	 * @return True if file is deleted; otherwise false.
	 */
	public static boolean deleteFile(File file) {
		if (file == null) {
			return false;
		}

		// Children are removed first because File.delete fails on a non-empty directory. Their
		// results are ignored, so any leftover child makes this call return false.
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			if (files != null) {
				for (File child : files) {
					deleteFile(child);
				}
			}
		}

		boolean isSuccess = file.delete();
		String result = "Failed";
		if (isSuccess)
			result = "Successfully";
		logger.info("Delete file:" + file.getPath() + " " + result);

		return isSuccess;
	}

	/**
	 * Delete specified file.
	 *
	 * @param filePath The filePath to be deleted.
	 * 
	 * @return True if file is deleted; otherwise false.
	 */
	public static boolean deleteFile(String filePath) {
		if (filePath == null || filePath.isEmpty()) {
			return false;
		}
		File file = new File(filePath);
		return deleteFile(file);
	}

	/**
	 * Delete specified file.
	 *
	 * @param parentDirectory The parent directory of the deleting file.
	 * @param filename The name of the file that is going to delete.
	 * 
	 * @return True if file is deleted; otherwise false.
	 */
	public static boolean deleteFile(File parentDirectory, String filename) {
		if (parentDirectory == null || filename == null || filename.isEmpty()) {
			return false;
		}

		// Unlike the overloads above, this does not recurse and does not log. A non-empty
		// directory returns false.
		File deleteFile = new File(parentDirectory, filename);
		if (deleteFile.exists()) {
			return deleteFile.delete();
		}

		return false;
	}

	/**
	 * Write all content into file.
	 *
	 * @param file The target file.
	 * @param content The content that will be written into the file.
	 * @return True if all content is written into file successfully;
	 *         otherwise, being false.
	 */
	public static boolean writeFile(File file, String content) {
		// Only an existing, writable file is accepted; this never creates one. The existing
		// content is truncated and replaced with UTF-8 text.
		if (file == null || !file.exists() || !file.canWrite()) {
			return false;
		}

		OutputStreamWriter writer = null;
		FileOutputStream fs = null;
		try {
			fs = new FileOutputStream(file);
			writer = new OutputStreamWriter(fs, "UTF-8");
			writer.write(content);
		} catch (Exception e) {
			logger.error(LogUtils.getCurMethod() + "Error while writing file: " + file.getPath() + "::", e);
			return false;
		} finally {
			// The writer is closed first so its buffered characters reach fs. Closing fs
			// afterwards is harmless.
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					logger.error(LogUtils.getCurMethod() + "Error while closing opened stream writer for file:"
								+ file.getPath() + "::", e);
				}
			}
			if (fs != null) {
				try {
					fs.close();
				} catch (IOException e) {
					logger.error(LogUtils.getCurMethod() + "Error while closing opened file:" + file.getPath() + "::", e);
				}
			}
		}

		return true;
	}

	/**
	 * Read file content into string.
	 *
	 * @param fileName The filename of the file.
	 * @return The string of the file; otherwise, being null if exception happens when reading the file.
	 */
	public static String readFile(String fileName) {
		StringBuilder content = new StringBuilder();
		BufferedReader reader = null;
		try {
			// Decodes with the platform default charset, while readFileContent uses UTF-8.
			reader = new BufferedReader(new FileReader(fileName));
			String text;
			String seperator = "\n";
			boolean isEmpty = true;

			// Repeat until all lines are read
			while ((text = reader.readLine()) != null) {
				// Lines are joined with "\n" and no trailing newline is added, so "a\r\nb\n"
				// becomes "a\nb" and an empty file gives "". On error the result is null.
				if (!isEmpty)
					content.append(seperator);
				isEmpty = false;
				content.append(text);
			}

			return content.toString();
		} catch (Exception e) {
			logger.error(LogUtils.getCurMethod() + "Error while reading file:" + fileName + "::", e);
			return null;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					logger.error(LogUtils.getCurMethod() + "Error while closing opened file:" + fileName + "::", e);
				}
			}
		}
	}

	/**
	 * Copy source file to destination directory.
	 *
	 * @param srcFile The source file to be moved.
	 * @param destDirectory The destination directory for source file.
	 * @throws IOException
	 */
	public static void copyFile(File srcFile, File destDirectory) throws IOException {
		if (srcFile == null) {
			throw new NullPointerException("Source file must not be null");
		}
		if (destDirectory == null) {
			throw new NullPointerException("Destination file must not be null");
		}
		if (!srcFile.exists()) {
			throw new FileNotFoundException("Source '" + srcFile + "' does not exist");
		}
		if (srcFile.isDirectory()) {
			throw new IOException("Source '" + srcFile + "' exists but is a directory");
		}
		// Copying into the source's own directory would reopen the source for output and truncate
		// it before it is read.
		if ((srcFile.getParentFile().getCanonicalPath()).equals(destDirectory.getCanonicalPath())) {
			throw new IOException("Parent file of '" + srcFile + "' and destination '" + destDirectory + "' are the same");
		}

		// create dest
		if (!destDirectory.exists()) {// destDirectory should be ensured to be
										// non-exist or existed directory
			// create dest's parent directories as well
			if (!destDirectory.mkdirs()) {
				throw new IOException("Destination '" + destDirectory + "' directory cannot be created");
			}
		}
		copy(srcFile, new File(destDirectory, srcFile.getName()));
	}

	/**
	 * Check if file MD5 is correct.
	 *
	 * @param file The target file.
	 * @param signature The MD5 signature of the file.
	 * @return True if MD5 signature is correct; Otherwise false.
	 */
	public static boolean md5Check(File file, String signature) {
		if (file == null || !file.exists() || signature == null || signature.isEmpty()) {
			return false;
		}

		String hexString = generateMD5Signature(file);
		// A failed digest yields "", so an unreadable file never matches. Hex case is ignored.
		if (hexString == null || hexString.isEmpty() || !signature.equalsIgnoreCase(hexString.toString())) {
			return false;
		}

		return true;
	}

	/**
	 * Generate MD5 signature for file.
	 *
	 * @param file The target file.
	 * @return Return MD5 signature for file if successfully generated; otherwise, being an empty string.
	 */
	private static String generateMD5Signature(File file) {
		// MD is not thread-safe, and can not be added to static resource.
		String signature = "";
		MessageDigest md = null;
		FileInputStream fis = null;
		byte[] mdbytes = null;

		try {
			md = MessageDigest.getInstance("MD5");
			fis = new FileInputStream(file);
			byte[] dataBytes = new byte[MD5_DIGEST_BUFFER_SIZE];

			int nread = 0;
			while ((nread = fis.read(dataBytes)) != -1) {
				md.update(dataBytes, 0, nread);
			}
			mdbytes = md.digest();
		} catch (Exception e) {
			logger.error(LogUtils.getCurMethod() + "Error while reading file:" + file.getPath() + "::", e);
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					logger.error(LogUtils.getCurMethod() + "Error while closing file:" + file.getPath() + "::", e);
				}
			}
		}

		// convert the bytes to hex format
		if (mdbytes != null) {
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < mdbytes.length; i++) {
				// Masking with 0xff stops negative bytes from sign-extending, and the padding
				// keeps two digits per byte: 0x0A becomes "0a". The result is 32 characters.
				String hex = Integer.toHexString(0xff & mdbytes[i]);
				if (hex.length() == 1) {
					hexString.append('0');
				}
				hexString.append(hex);
			}
			signature = hexString.toString();
		}

		return signature;
	}

	/**
	 * Generate SLD file name by hashing the given parameters and a random number.
	 *
	 * @param parameters Strings that builds the SLD file's name.
	 * @return Generated SLD file name.
	 */
	public static String generateFileName(String... parameters) {
	    MessageDigest md = null;
	    try {
	        // Create MessageDigest object for MD5
	        md = MessageDigest.getInstance("MD5");
	    } catch (NoSuchAlgorithmException e) {
	        logger.error(LogUtils.getCurMethod() + "Error while creating message digest::", e);
	    }

	    StringBuilder sb = new StringBuilder();
	    sb.append("SLD");
	    
	    // Null parameters are skipped and the others are concatenated with no separator.
	    for (String parameter: parameters) {
	        if (parameter != null) {
	            sb.append(parameter);
	        }
        }
	    // The random suffix makes each call's input different. The width is 11 including any sign:
	    // 42 gives ":00000000042" and -5 gives ":-0000000005".
	    sb.append(String.format(":%011d", random.nextInt()));

	    if (md != null) {
	        // Update input string in message digest
	        md.update(sb.toString().getBytes());

	        // Converts message digest value in base 16 (hex)
	        return Hex.encodeHexString(md.digest()).toUpperCase();
	    }
	    return sb.toString();
	}

	/**
	 * Check whether the 2 file paths refer to the same file, including
	 * differences in ip or host name under common network environment.
	 *
	 * @param pathA First file path to check.
	 * @param pathB Second file path to check.
	 * @return True if the 2 file paths refer to the same file else false.
	 */
	public static boolean isFilePathSame(String pathA, String pathB) {
		if (pathA == null && pathB == null) {
			return true;
		}
		if (pathA == null || pathB == null) {
			return false;
		}

		// normalize separators
		File fileA = new File(pathA);
		File fileB = new File(pathB);
		pathA = fileA.getPath();
		pathB = fileB.getPath();
		if (pathA.equalsIgnoreCase(pathB)) {
			return true;
		}

		// treat both paths as network paths
		if ((pathA.startsWith("\\"))) {// (TODO: system dependent)
			String rootA = pathA.substring(2).split("\\\\")[0];// host (TODO: system dependent)
			String rootB = pathB.substring(2).split("\\\\")[0];// host (TODO: system dependent)
			Pattern p = Pattern.compile("[0-9]{1,3}(\\.[0-9]{1,3}){3}");
			Matcher matchera = p.matcher(rootA), matcherb = p.matcher(rootB);
			boolean isRootAIPv4 = matchera.matches();
			boolean isRootBIPv4 = matcherb.matches();
			if ((isRootAIPv4 && !isRootBIPv4) || (!isRootAIPv4 && isRootBIPv4)) {
				// get ip of rootA and rootB
				boolean isSameHost = false;
				try {
					InetAddress addressa = InetAddress.getByName(rootA);
					InetAddress addressb = InetAddress.getByName(rootB);
					if (addressa.getHostAddress().equals(addressb.getHostAddress())) {
						isSameHost = true;
					}
				} catch (Exception e) {
					logger.error(LogUtils.getCurMethod() + "Error while getting host name of " + rootA + " and "
								+ rootB + "::", e);
				}
				if (isSameHost)
					return pathA.equalsIgnoreCase(pathB.replaceFirst(rootB, rootA));
			}

			return false;
		}

		return false;
	}

	private static File resolveZipEntry(File baseDirectory, String entryName) throws IOException {
		File file = new File(baseDirectory, entryName);
		String basePath = baseDirectory.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// The separator is appended so that a sibling such as "/tmp/out2" does not pass for base
		// "/tmp/out". Entries like "../x" that resolve outside the base throw, while an entry
		// resolving to the base itself is allowed.
		String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!filePath.equals(basePath) && !filePath.startsWith(basePrefix)) {
			throw new IOException("Zip entry '" + entryName + "' is outside of the target directory");
		}
		return file;
	}

	private static String getRootName(String path) {
		File file = new File(path);
		String root = "";
		while (file.getParent() != null) {
			root = file.getName();
			file = file.getParentFile();
		}
		return root;
	}

	public static void unzipFile(ZipInputStream zis, File folderFile) throws IOException {
	       // now iterate through each item in the zip stream
		   byte[] buf = new byte[1024 * 10];
		   ZipEntry entry;
		   FileOutputStream fos = null;
		   // The caller owns and closes zis.
		   while ((entry = zis.getNextEntry()) != null) {
			  if (entry.isDirectory()) {
				  resolveZipEntry(folderFile, entry.getName()).mkdirs();
			  } else {
				 File file = null;
				 try {
					file = resolveZipEntry(folderFile, entry.getName());
					file.getParentFile().mkdirs();
					fos = new FileOutputStream(file);
					int len;
		            while ((len = zis.read(buf)) != -1) {
		               fos.write(buf, 0, len);
		            }
					fos.flush();
	             } finally {
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e) {
							logger.error(LogUtils.getCurMethod() + "Error while closing file: " + file.getPath() + "::", e);
						}
						// Reset after each entry, so a failure on a later entry never closes an
						// old stream again.
						fos = null;
					}
	             }
	          }
		   }
	}
	
	public static void zip(Path source, Path target) throws IOException {
		// Only regular files directly inside source are added, under their bare names.
		// Subdirectories are skipped.
		Files.deleteIfExists(target);
		try (FileOutputStream out = new FileOutputStream(target.toFile());
				BufferedOutputStream bos = new BufferedOutputStream(out);
				ZipOutputStream zos = new ZipOutputStream(bos);
				Stream<Path> entries = Files.list(source)) {
			zos.setLevel(Deflater.BEST_COMPRESSION);
			List<File> files = entries
					.filter(Files::isRegularFile)
					.map(Path::toFile)
					.collect(Collectors.toList());
			for (File file : files) {
				ZipEntry zipEntry = new ZipEntry(file.getName());
				zos.putNextEntry(zipEntry);
				try (FileInputStream fis = new FileInputStream(file);
						BufferedInputStream bis = new BufferedInputStream(fis)) {
					byte[] buff = new byte[4096];
					int count = 0;
					while ((count = bis.read(buff)) >= 0) {
						zos.write(buff, 0, count);
					}
				}
				zos.closeEntry();
			}
		}
	}
	
	/**
	 * Decompress compressed zip file.
	 * @param zipFilePath The path of the compressed zip file.
	 * @param destinationDirectory The directory of the decompressed file.
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static void decompressZipFile(
			String zipFilePath, String destinationDirectory) throws FileNotFoundException, IOException {
		File file = new File(zipFilePath);
		File dstFile = new File(destinationDirectory);
		decompressZipFile(file, dstFile);
	}

	/**
	 * Decompress compressed zip file.
	 * @param srcFile The file of the compressed zip file.
	 * @param dstDirectory The directory of the decompressed file.
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static void decompressZipFile(
			File srcFile, File dstDirectory) throws FileNotFoundException, IOException {
		if (!srcFile.exists()) {
			throw new FileNotFoundException("Zip file is not found");
		}

		if (!dstDirectory.exists()) {
			// The destination must already exist; it is not created here.
			throw new FileNotFoundException("Destination directory is not found");
		}

		ZipFile zipFile = new ZipFile(srcFile);
		try {
			Enumeration<? extends ZipEntry> e = zipFile.entries();
			BufferedOutputStream dest = null;
			InputStream is = null;

			while (e.hasMoreElements()) {
				ZipEntry entry = e.nextElement();

				if (entry.isDirectory()) {
					resolveZipEntry(dstDirectory, entry.getName()).mkdirs();
				} else {
					try {
						is = zipFile.getInputStream(entry);
						File file = resolveZipEntry(dstDirectory, entry.getName());
						file.getParentFile().mkdirs();
						FileOutputStream fos = new FileOutputStream(file);
						byte data[] = new byte[ZIP_DECOMPRESS_BUFFER_SIZE];
						dest = new BufferedOutputStream(fos, ZIP_DECOMPRESS_BUFFER_SIZE);

						int count;
						while ((count = is.read(data, 0, ZIP_DECOMPRESS_BUFFER_SIZE)) != -1) {
							dest.write(data, 0, count);
						}

						dest.flush();
					} finally {
						if (dest != null) {
							dest.close();
						}

						if (is != null) {
							is.close();
						}
					}
				}
			}
		} catch (Exception ex) {
			// Any failure in the first pass closes the archive, reopens it decoding names as
			// CP437, and extracts every entry again from the start, overwriting files already
			// written. An exception in this second pass propagates.
			zipFile.close();// release the file

			// workaround to fix special zipped file encode process
			Charset charset = Charset.forName("CP437");
			zipFile = new ZipFile(srcFile, charset);
			Enumeration<? extends ZipEntry> e = zipFile.entries();
			BufferedOutputStream dest = null;
			InputStream is = null;

			while (e.hasMoreElements()) {
				ZipEntry entry = e.nextElement();

				if (entry.isDirectory()) {
					resolveZipEntry(dstDirectory, entry.getName()).mkdirs();
				} else {
					try {
						is = zipFile.getInputStream(entry);
						File file = resolveZipEntry(dstDirectory, entry.getName());
						file.getParentFile().mkdirs();
						FileOutputStream fos = new FileOutputStream(file);
						byte data[] = new byte[ZIP_DECOMPRESS_BUFFER_SIZE];
						dest = new BufferedOutputStream(fos, ZIP_DECOMPRESS_BUFFER_SIZE);

						int count;
						while ((count = is.read(data, 0, ZIP_DECOMPRESS_BUFFER_SIZE)) != -1) {
							dest.write(data, 0, count);
						}

						dest.flush();
					} finally {
						if (dest != null) {
							dest.close();
						}

						if (is != null) {
							is.close();
						}
					}
				}
			}
		} finally {
			// This closes whichever ZipFile is current, which is the reopened one after a
			// fallback.
			zipFile.close();
		}
	}

	/**
	 * Helper method for {@link #copyFile(File, File)} to copy file.
	 *
	 * @param srcFile The file to be copied.
	 * @param destFile The copy destination.
	 */
	private static void copy(File srcFile, File destFile) throws IOException {
		// An existing destination is overwritten, because FileOutputStream truncates it.
		if (!destFile.exists() && !destFile.createNewFile()) {
			throw new IOException("Destination file '" + destFile + "' does not exsit but cannot be created");
		}

		FileInputStream in = null;
		FileOutputStream out = null;
		try {
			in = new FileInputStream(srcFile);
			out = new FileOutputStream(destFile);
			// 4 MiB buffer, 4,194,304 bytes.
			byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
			int n = 0;
			while (-1 != (n = in.read(buffer))) {
				out.write(buffer, 0, n);
			}
		} finally {
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
		}

		logger.info("Copy file:" + srcFile.getName() + " to file:" + destFile.getName() + " successfully.");
	}

	/**
	 * Read the file of the provided filename.
	 *
	 * @param fileName The filename to read.
	 * @return The string of the file.
	 */
	public static String readFileContent(String fileName) {
		File f = new File(fileName);
		String text = "";
		final int N = 1024 * 1024; // buffer size
		char[] buffer = new char[N];
		int read;
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
			while ((read = br.read(buffer, 0, N)) != -1) {
				// If reading fails partway, the text read so far is returned; if opening fails, ""
				// is returned.
				text += (new String(buffer, 0, read));
			}
		} catch (Exception e) {
			// always log errors here
			logger.error(LogUtils.getCurMethod() + "Error while reading file:" + fileName + "::", e);
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					logger.error(LogUtils.getCurMethod() + "Error while closing opened file:" + fileName + "::", e);
				}
			}
		}

		return text;
	}

	/**
	 * Move source file to destination directory.
	 *
	 * @param srcFile The source file to be moved.
	 * @param destDirectory The destination directory for source file.
	 * @throws IOException
	 */
	public static void moveFile(File srcFile, File destDirectory) throws IOException {
		copyFile(srcFile, destDirectory);
		// The source is deleted only after the copy completes. If deletion fails, both copies
		// remain and the exception is thrown.
		if (!srcFile.delete()) {
			throw new IOException("Copy '" + srcFile + "' to '" + destDirectory + "' success but deletion failed");
		}
	}
}
