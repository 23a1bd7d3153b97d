/*
 * Extracts one named XML entry from a zip archive, buffers its text and parses it into a
 * XulDataNode tree. It returns null when anything fails. The streams and the archive are closed in
 * a finally block whatever the outcome.
 */
package com.dalnorix.plugins.app.utils;

import com.dalnorix.xul.XulDataNode;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipXmlReader {

	private ZipXmlReader() {
	}

	public static XulDataNode readXml(File zipFile, String xmlName) {
		ZipFile zf = null;
		InputStream is = null;
		InputStreamReader isr = null;
		BufferedReader reader = null;
		ByteArrayInputStream bais = null;
		try {
			zf = new ZipFile(zipFile);
			ZipEntry en = zf.getEntry(xmlName);
			is = zf.getInputStream(en);
			isr = new InputStreamReader(is);
			reader = new BufferedReader(isr);
			StringBuilder sb = new StringBuilder();
			// Lines are appended without separators, so the parser receives the whole document as
			// a single line.
			do {
				String line = reader.readLine();
				if (line == null) {
					break;
				}
				sb.append(line);
			} while (true);
			bais = new ByteArrayInputStream(sb.toString().getBytes("UTF-8"));
			return XulDataNode.build(bais);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Resources are closed in reverse order of opening. Each helper skips null, so streams
			// that were never opened are ignored, and close errors are printed rather than thrown.
			close(bais);
			close(reader);
			close(isr);
			close(is);
			close(zf);
		}
		return null;
	}

	private static void close(Closeable closeable) {
		if (closeable == null) {
			return;
		}
		try {
			closeable.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static void close(ZipFile closeable) {
		if (closeable == null) {
			return;
		}
		try {
			closeable.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
