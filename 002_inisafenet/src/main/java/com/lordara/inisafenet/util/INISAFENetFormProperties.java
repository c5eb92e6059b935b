package com.lordara.inisafenet.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * 지정한 구분자로 키와 값을 나누어 읽는 Properties.
 * 빈 줄과 '#'으로 시작하는 줄은 건너뛴다.
 */
public class INISAFENetFormProperties extends Properties {

	public synchronized void load(InputStream in, String sep) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		String line;
		while ((line = reader.readLine()) != null) {
			line = line.trim();
			int pos = line.indexOf(sep);
			if (line.length() == 0 || line.startsWith("#") || pos < 0)
				continue;
			setProperty(line.substring(0, pos).trim(), line.substring(pos + sep.length()).trim());
		}
	}

	private static final long serialVersionUID = 1L;
}
