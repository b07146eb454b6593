package org.brarimex.foundation3.io.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.brarimex.foundation3.io.model.FileStatus;

/**
 * Stand-in for the foundation library's file helpers: only the byte order mark check.
 */
public class FileUtils {

	/**
	 * Reads the file and reports its byte order mark.
	 */
	public static FileStatus getStatus(File file) throws IOException {
		byte[] bytes = Files.readAllBytes(file.toPath());
		String bom = null;
		if (startsWith(bytes, 0xEF, 0xBB, 0xBF)) {
			bom = "UTF-8";
		} else if (startsWith(bytes, 0xFE, 0xFF)) {
			bom = "UTF-16BE";
		} else if (startsWith(bytes, 0xFF, 0xFE)) {
			bom = "UTF-16LE";
		}
		return new FileStatus(bom);
	}

	private static boolean startsWith(byte[] bytes, int... head) {
		if (bytes.length < head.length) {
			return false;
		}
		for (int i = 0; i < head.length; i++) {
			if ((bytes[i] & 0xFF) != head[i]) {
				return false;
			}
		}
		return true;
	}
}
