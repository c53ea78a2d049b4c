package zenvizo.util;

import java.io.IOException;

/**
 * Thrown by FileUtility when the target file exists and overwriting is off.
 */
public class FileExistsException extends IOException {

	public FileExistsException(String path) {
		super(path);
	}
}
