/*
 * Exercises the ways component properties are read: property files under a file-system folder,
 * class path resources under a prefix, entries in a jar named by path or by URI, and layered and
 * caching configurators. Each depot is wrapped in a PropertyFileConfigurator, which turns a
 * component path plus the properties extension into a Properties object. Depots are also obtained
 * from strings through getDepot, which the tests expect to return null for a string of the wrong
 * kind. The last test runs ResourceDepot's main and reads what it prints.
 */
package neo.nursery;

import static neo.nursery.TestSupport.memory;
import static neo.nursery.TestSupport.props;
import static neo.nursery.TestSupport.write;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 4: configuration sources, and job 12: the ResourceDepot command.
 */
class ConfiguratorTest {

	/**
	 * JUnit makes a fresh temporary folder for each test, so files written in one test are not
	 * seen by another.
	 */
	@TempDir
	File mDir;

	/**
	 * Writes a single-entry jar to the same name, conf.jar, on every call, so a later call
	 * replaces an earlier jar unless that jar was renamed first.
	 */
	private File jar(String pEntry, String pContent) throws Exception {
		File jar = new File(mDir, "conf.jar");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			out.putNextEntry(new JarEntry(pEntry));
			out.write(pContent.getBytes(StandardCharsets.ISO_8859_1));
		}
		return jar;
	}

	@Test
	void readsComponentsFromEachSource() throws Exception {
		// Component /a/Plain maps to files/a/Plain.properties under the depot root.
		write(new File(mDir, "files/a/Plain.properties"), "$class=java.lang.StringBuilder", "key=file");
		Bus bus = BusFactory.createBus(new PropertyFileConfigurator(new FileSystemDepot(new File(mDir, "files").getPath())));
		assertTrue(bus.lookup("/a/Plain") instanceof StringBuilder);

		write(new File(mDir, "one/pre/x/C.properties"), "a=first");
		write(new File(mDir, "two/pre/x/C.properties"), "a=second", "b=second");
		// With a null parent only the two folders are searched, one before two.
		ClassLoader loader = new URLClassLoader(new URL[] {new File(mDir, "one").toURI().toURL(), new File(mDir, "two").toURI().toURL()}, null);
		ResourceDepot resources = new ResourceDepot(loader, "/pre");
		// The prefix loses its leading slash and gains a trailing one: "/pre" becomes "pre/".
		assertEquals("pre/", resources.getPrefix());
		// Both folders hold pre/x/C.properties; a comes from the first folder and b from the
		// second, so same-named resources are merged and the earlier one wins a shared key.
		assertEquals(props("a=first", "b=second"), new PropertyFileConfigurator(resources).getPropertiesFor("/x/C"));
		// The classpath: form gives a depot that reads the same merged properties.
		assertEquals(props("a=first", "b=second"), new PropertyFileConfigurator(resources.getDepot("classpath:pre")).getPropertiesFor("/x/C"));

		File jar = jar("conf/J.properties", "key=jar");
		JarFileDepot jarDepot = new JarFileDepot(jar.getPath());
		assertEquals(props("key=jar"), new PropertyFileConfigurator(jarDepot).getPropertiesFor("/conf/J"));
		// A file URI of the jar builds a depot that reads the same entry.
		Depot uriDepot = new JarURIDepot().getDepot(jar.toURI().toString());
		assertEquals(props("key=jar"), new PropertyFileConfigurator(uriDepot).getPropertiesFor("/conf/J"));
		// Binding another jar reads from that jar.
		assertTrue(jar.renameTo(new File(mDir, "first.jar")));
		jarDepot.setJarFile(jar("conf/J.properties", "key=second").getPath());
		assertEquals(props("key=second"), new PropertyFileConfigurator(jarDepot).getPropertiesFor("/conf/J"));

		// Keys from the dominant configurator win, and c, which only the inferior layer has, fills
		// the gap.
		MultipleConfigurator layers = new MultipleConfigurator(memory("/C", props("a=dominant", "b=dominant")));
		layers.addInferiorConfigurator(memory("/C", props("a=inferior", "c=inferior")));
		assertEquals(props("a=dominant", "b=dominant", "c=inferior"), layers.getPropertiesFor("/C"));
	}

	@Test
	void missingSourcesAndCopies() throws Exception {
		// A missing property file yields empty Properties rather than an error.
		assertEquals(new Properties(), new PropertyFileConfigurator(new FileSystemDepot(mDir.getPath())).getPropertiesFor("/Missing"));
		// A missing jar entry gives a null stream, while a missing jar file already fails in the
		// constructor.
		assertNull(new JarFileDepot(jar("conf/J.properties", "key=jar").getPath()).getInputStreamFor("/conf/Missing", "properties"));
		assertThrows(BusException.class, () -> new JarFileDepot(new File(mDir, "missing.jar").getPath()));
		// A configurator created without a depot fails on first use.
		assertThrows(BusException.class, () -> new PropertyFileConfigurator().getPropertiesFor("/C"));

		MemoryConfigurator memory = memory("/C", props("a=1"));
		CachingConfigurator cache = new CachingConfigurator(memory);
		// Neither editing the returned Properties nor replacing the source entry changes what the
		// cache returns afterwards.
		cache.getPropertiesFor("/C").setProperty("a", "changed");
		memory.add("/C", props("a=2"));
		assertEquals(props("a=1"), cache.getPropertiesFor("/C"));
	}

	@Test
	void depotsForUris() throws Exception {
		// A file URI of an existing folder gives a depot rooted at its absolute path; a folder
		// that does not exist gives null, and a plain relative path is accepted.
		assertEquals(mDir.getAbsolutePath(), ((FileSystemDepot) new FileSystemDepot().getDepot(mDir.toURI().toString())).getFileSystemRoot());
		assertNull(new FileSystemDepot().getDepot(new File(mDir, "none").toURI().toString()));
		assertTrue(new FileSystemDepot().getDepot("some/folder/") instanceof FileSystemDepot);
		assertEquals("pre/", ((ResourceDepot) new ResourceDepot().getDepot("classpath:pre")).getPrefix());
		// ResourceDepot refuses a file: string, JarFileDepot refuses a .zip name, and JarURIDepot
		// refuses a relative name.
		assertNull(new ResourceDepot().getDepot("file:/x"));
		File jar = jar("x.properties", "");
		assertEquals(jar.getPath(), ((JarFileDepot) new JarFileDepot().getDepot(jar.getPath())).getJarFile());
		assertNull(new JarFileDepot().getDepot("conf.zip"));
		assertNull(new JarURIDepot().getDepot("relative.jar"));
	}

	@Test
	void resourceDepotCommandPrintsTheMergedStream() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is swapped for a capturing stream, and the finally block puts it back even if
		// main throws.
		System.setOut(new PrintStream(printed, true));
		try {
			// The first resource exists on the test class path and the second does not.
			ResourceDepot.main(new String[] {"neo/nursery/resource", "properties"});
			ResourceDepot.main(new String[] {"neo/nursery/Missing", "properties"});
		} finally {
			System.setOut(out);
		}
		// The first line is the stream's default toString and the second is null for the missing
		// resource, so main prints the stream object itself.
		String[] lines = printed.toString().split("\\R");
		assertTrue(lines[0].startsWith("java.io.ByteArrayInputStream@"), lines[0]);
		assertEquals("null", lines[1]);
	}
}
