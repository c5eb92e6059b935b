/*
 * Reads key-value files from disk into Properties objects, opening each path through a buffered
 * stream that is closed before returning. The lookup methods call the one-argument loadProperty
 * every time, so each lookup rereads the file and sees later edits.
 */
package com.lordara.inisafenet.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

/**
 * INISAFENet Properties Reader Class
 *
 */
public class PropertyReader {

	public PropertyReader() {
	}

	/**
	 * Parsing here is done by INISAFENetFormProperties with the given separator, and I/O errors
	 * reach the caller without being logged.
	 */
	public Properties loadProperty(String path, String sep) throws IOException {
		File file = null;
		INISAFENetFormProperties prop = null;
		FileInputStream fis = null;
		BufferedInputStream bis = null;

		try {
			file = new File(path);
			fis = new FileInputStream(file);
			bis = new BufferedInputStream(fis);

			prop = new INISAFENetFormProperties();
			prop.load(bis, sep);
		} finally {
			try {
				if (bis != null)
					bis.close();
			} catch (Exception ignore) {
				/* ignore */}

			try {
				if (fis != null)
					fis.close();
			} catch (Exception ignore) {
				/* ignore */}
		}
		return prop;
	}

	public Properties loadProperty(String path) throws IOException {

		Properties props = null;
		File file = null;
		FileInputStream fis = null;
		BufferedInputStream bis = null;
		try {

			file = new File(path);
			fis = new FileInputStream(file);
			bis = new BufferedInputStream(fis);
			props = new Properties();
			props.load(bis);

		} catch (Exception e) {
			e.printStackTrace();
			// The stack trace is printed, then the same exception is rethrown to the caller.
			throw e;
		} finally {
			try {
				if (bis != null)
					bis.close();
				if (fis != null)
					fis.close();
			} catch (Exception e) {
			}
		}

		return (props);
	}

	public String getProperty(String path, String key) throws IOException {

		Properties props = null;
		props = loadProperty(path);
		return (props.getProperty(key));
	}

	public String getProperty(String path, String key, String defaultValue) throws Exception {

		String str = null;

		str = getProperty(path, key);
		// A key with an empty value returns the empty string; only an absent key falls back to
		// defaultValue.
		if (str == null)
			return defaultValue;
		else
			return str;
	}

	public Enumeration propertyNames(String path) throws IOException {

		Properties props = null;
		props = loadProperty(path);
		return (props.propertyNames());
	}

	/**
	 * Prints every entry of the file named by the first argument; with no argument, the array
	 * access throws and the trace is printed.
	 */
	public static void main(String[] args) {
		PropertyReader pr = null;
		Properties props = null;

		try {
			pr = new PropertyReader();
			props = pr.loadProperty(args[0]);
			System.out.println(props.toString());

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
