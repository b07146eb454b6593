package org.brarimex.foundation3.encoding;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.brarimex.foundation3.io.utils.FileUtils;

/**
 * Stand-in for the foundation library's encoding guesser.
 */
public class CharsetPrinter {

	/**
	 * Returns the charset of the byte order mark if there is one, else "UTF-8" when the bytes are
	 * valid UTF-8, else "windows-1252".
	 */
	public String guessEncoding(File file) throws IOException {
		String bom = FileUtils.getStatus(file).getBom();
		if (bom != null) {
			return bom;
		}
		byte[] bytes = Files.readAllBytes(file.toPath());
		try {
			StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes));
			return "UTF-8";
		} catch (CharacterCodingException ex) {
			return "windows-1252";
		}
	}
}
