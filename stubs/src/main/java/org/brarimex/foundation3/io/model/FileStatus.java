package org.brarimex.foundation3.io.model;

/**
 * Stand-in for the foundation library's file status: tells which byte order mark a file starts with.
 */
public class FileStatus {

	private final String bom;

	public FileStatus(String bom) {
		this.bom = bom;
	}

	/**
	 * Returns the charset named by the byte order mark ("UTF-8", "UTF-16BE", "UTF-16LE"), or null
	 * when the file has none.
	 */
	public String getBom() {
		return this.bom;
	}
}
