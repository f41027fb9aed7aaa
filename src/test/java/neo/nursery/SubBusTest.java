/*
 * Checks buses nested under a parent: an alias in a child that resolves to an entry in the parent,
 * the parent's list of children, and teardown that passes from a parent to its child. The second
 * test compiles a small class at run time and packs it into a jar together with a properties
 * resource. It then has a ClassLoadingBus, declared in the global test bus, load both the class
 * and its configuration from folders the test class path does not include.
 */
package neo.nursery;

import static neo.nursery.TestSupport.memory;
import static neo.nursery.TestSupport.props;
import static neo.nursery.TestSupport.write;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 7: sub-buses, and a ClassLoadingBus over classes the test class path lacks.
 */
class SubBusTest {

	/**
	 * JUnit creates this directory for each test; the second test keeps its source, compiled
	 * classes, jar and file configuration under it.
	 */
	@TempDir
	File mDir;

	@Test
	void subBusesResolveInTheirParentsAndDieWithThem() throws Exception {
		Bus parent = BusFactory.createBus(memory("/Shared", props("$class=java.lang.StringBuilder")));
		// The test expects the double-slash alias to resolve in the parent, so /Local returns the
		// same StringBuilder instance as the parent's /Shared.
		Bus child = BusFactory.createBus(memory("/Local", props("$alias=//Shared")), parent, getClass().getClassLoader(), "child");
		// A null class loader is accepted; destroying this bus removes it from the parent's
		// children and leaves only child.
		Bus other = BusFactory.createBus(new MemoryConfigurator(), parent, null, "other");

		assertSame(parent.lookup("/Shared"), child.lookup("/Local"));
		assertEquals(2, parent.getChildren().size());
		BusFactory.destroyBus(other);
		assertEquals(List.of(child), List.copyOf(parent.getChildren()));

		BusFactory.destroyBus(parent);
		// Destroying the parent is expected to destroy child too, so its lookups then throw.
		assertThrows(IllegalStateException.class, () -> child.lookup("/Local"));
	}

	@Test
	void classLoadingBusLoadsClassesAndConfigurationFromItsFolders() throws Exception {
		// Both setters append, so toString shows which values arrived and in what order: greeting
		// "file" followed by source "resource" gives "file/resource".
		File source = write(new File(mDir, "src/plugin/Greeter.java"), "package plugin;",
			"public class Greeter {",
			"  private String mText = \"\";",
			"  public void setGreeting(String p) { mText += p; }",
			"  public void setSource(String p) { mText += \"/\" + p; }",
			"  public String toString() { return mText; }",
			"}");
		File classes = new File(mDir, "classes");
		// getSystemJavaCompiler returns null on a runtime without a compiler, so this test needs a
		// JDK; run returns 0 on success.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.getPath(), source.getPath()));
		File jars = new File(mDir, "jars");
		jars.mkdirs();
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(jars, "plugin.jar")))) {
			jar.putNextEntry(new JarEntry("plugin/Greeter.class"));
			jar.write(Files.readAllBytes(new File(classes, "plugin/Greeter.class").toPath()));
			jar.putNextEntry(new JarEntry("conf/Greeter.properties"));
			// The resource sets both greeting and source, while the file written below overrides
			// greeting only.
			jar.write("$class=plugin.Greeter\ngreeting=resource\nsource=resource\n".getBytes());
		}
		File files = write(new File(mDir, "files/Greeter.properties"), "greeting=file").getParentFile();

		GlobalBus.createTestBus(memory("/Plugins", props("$class=" + ClassLoadingBus.class.getName(), "displayName=plugins",
			"jarFolders=" + jars, "fileConfigurationPath=" + files, "resourceConfigurationPath=conf")));
		ClassLoadingBus plugins = (ClassLoadingBus) GlobalBus.lookup("/Plugins");

		// The greeting comes from the files folder and the source from the jar's conf resource,
		// which yields "file/resource".
		assertEquals("file/resource", plugins.lookup("/Greeter").toString());
		// The ClassLoadingBus is expected to have added a sub-bus as the global bus's first child,
		// named after displayName.
		Bus sub = GlobalBus.getGlobalBus().getChildren().iterator().next();
		assertEquals("plugins", sub.getDisplayName());
		assertTrue(sub.isAvailable("/Greeter"));
		BusFactory.destroyBus();
		assertTrue(((BusImpl) sub).isTerminated());
	}
}
