/*
 * Helpers that turn string literals into the Properties objects, MemoryConfigurator instances and
 * files that the tests hand to buses.
 */
package neo.nursery;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

/**
 * Builds the configuration that the tests hand to the bus.
 */
final class TestSupport {

	private TestSupport() {
	}

	/**
	 * @param pLines lines of the form <code>key=value</code>.
	 */
	static Properties props(String... pLines) {
		Properties result = new Properties();
		for (String line : pLines) {
			// Splits at the first '=', so any later '=' stays in the value; a line with no '='
			// gives -1, and substring(0, -1) throws StringIndexOutOfBoundsException.
			int i = line.indexOf('=');
			result.setProperty(line.substring(0, i), line.substring(i + 1));
		}
		return result;
	}

	static MemoryConfigurator memory(Object... pNamesAndProps) {
		MemoryConfigurator result = new MemoryConfigurator();
		// Arguments alternate between a name and its Properties; an odd count makes i + 1 run past
		// the end and throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < pNamesAndProps.length; i += 2) {
			result.add((String) pNamesAndProps[i], (Properties) pNamesAndProps[i + 1]);
		}
		return result;
	}

	static File write(File pFile, String... pLines) throws IOException {
		pFile.getParentFile().mkdirs();
		// Lines are joined with "\n" and get no trailing newline; characters outside ISO-8859-1
		// are written as '?'.
		Files.write(pFile.toPath(), String.join("\n", pLines).getBytes(StandardCharsets.ISO_8859_1));
		return pFile;
	}
}
