/*
 * Builds a Target component under /a/b and checks how its properties reach it: setters, put
 * methods for prefixed keys, fields marked Inject or Nursery, and the dollar control keys for
 * dependencies, log level and a proxy. Reference values are component paths, either absolute or
 * relative to the component's folder, with ./ for the same folder and ../ for its parent. A second
 * test checks how text is turned into the field types, from booleans and numbers up to arrays,
 * collections and maps. A last test checks that a bad reference leaves its field null while bad
 * dependency or alias keys fail the lookup.
 */
package neo.nursery;

import static neo.nursery.TestSupport.memory;
import static neo.nursery.TestSupport.props;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.jupiter.api.Test;

import com.drasatia.nursery.Inject;
import com.drasatia.nursery.Nursery;

/**
 * Job 2: property injection, with the transformer and bus rules it rests on.
 */
class PropertyInjectionTest {

	/**
	 * Implements Runnable so that a $proxy can wrap it behind that interface.
	 */
	public static class Target implements Runnable {
		private Object mSibling;
		private final Map<String, Object> mEntries = new TreeMap<String, Object>();
		/**
		 * Without a value the key is the field name minus its m prefix, so fooBar=/Other fills it.
		 */
		@Inject
		Object mFooBar;
		/**
		 * Filled from /Default unless a defaulted property overrides it.
		 */
		@Inject("/Default")
		Object mDefaulted;
		/**
		 * Filled from /Other unless an other property overrides it.
		 */
		@Nursery("/Other")
		Object mOther;
		@Inject
		Object mUp;
		@Inject
		Object mBroken;
		/**
		 * Filled by name: the value ON picks the static field Switch.ON.
		 */
		@Inject
		Switch mFlag;

		public void setSibling(Object pSibling) {
			mSibling = pSibling;
		}

		public Object getSibling() {
			return mSibling;
		}

		/**
		 * entry.key and entry.plain arrive here with the part after the prefix as the key.
		 */
		public void putEntry(String pKey, Object pValue) {
			mEntries.put(pKey, pValue);
		}

		public void run() {
			mEntries.put("run", "target");
		}
	}

	/** A type whose static fields name its values. */
	public static class Switch {
		public static final Switch ON = new Switch();
	}

	/**
	 * One injected field for each target type under test; each property's text is transformed into
	 * its field's type.
	 */
	public static class Values {
		@Inject boolean mYes;
		@Inject boolean mNotYes;
		@Inject boolean mNotNotOn;
		@Inject boolean mOther;
		@Inject int mNumber;
		@Inject Integer mMax;
		@Inject long mLong;
		@Inject double mDouble;
		@Inject float mFloat;
		@Inject String mText;
		@Inject File mFile;
		@Inject URL mUrl;
		@Inject URI mUri;
		@Inject InetAddress mAddress;
		@Inject TimeUnit mUnit;
		@Inject TimeUnit[] mUnits;
		@Inject int[] mNumbers;
		@Inject List<Integer> mList;
		@Inject Set<String> mSet;
		@Inject Collection<Object> mCollection;
		@Inject Map<String, Integer> mMap;
	}

	/**
	 * Named by the $proxy key; the test expects the bus to build it around the component and set
	 * its prefix from $proxy.prefix.
	 */
	public static class Handler implements InvocationHandler {
		private final Object mTarget;
		private String mPrefix;

		public Handler(Object pTarget) {
			mTarget = pTarget;
		}

		public void setPrefix(String pPrefix) {
			mPrefix = pPrefix;
		}

		public Object invoke(Object pProxy, Method pMethod, Object[] pArgs) throws Throwable {
			((Target) mTarget).putEntry("proxied", mPrefix);
			return pMethod.invoke(mTarget, pArgs);
		}
	}

	/** The properties of the /a/b/Target component, with extra lines. */
	private static Properties target(String... pExtra) {
		// props runs first and $class is set after it, so a $class line among the extras is
		// overwritten.
		Properties result = props(pExtra);
		result.setProperty("$class", Target.class.getName());
		return result;
	}

	/**
	 * Target sits in /a/b beside /a/b/Sibling, with /a/Up one level higher, so ./Sibling and ../Up
	 * resolve from it; /Alias, at the root, reaches the target through ./a/b/Target.
	 */
	private static Bus bus(Properties pTarget) {
		return BusFactory.createBus(memory(
			"/a/b/Target", pTarget,
			"/a/b/Sibling", props("$class=java.lang.StringBuilder"),
			"/a/Up", props("$class=java.lang.StringBuilder"),
			"/Default", props("$class=java.lang.StringBuilder"),
			"/Other", props("$class=java.lang.StringBuilder"),
			"/Configured", props("$class=java.lang.StringBuilder"),
			"/Alias", props("$alias=./a/b/Target")));
	}

	@Test
	void injectsPropertiesReferencesAndControlKeys() throws Exception {
		Bus bus = bus(target("sibling=./Sibling", "fooBar=/Other", "up=../Up", "entry.key=/a/Up", "entry.plain=text",
			"flag=ON", "$depends.1=/Configured", "$log=debug", "$proxy=" + Handler.class.getName(), "$proxy.prefix=p"));

		// The lookup returns the proxy, not the Target; getComponent reaches the wrapped instance.
		Runnable proxy = (Runnable) bus.lookup("/a/b/Target");
		assertTrue(Proxy.isProxyClass(proxy.getClass()));
		Target target = (Target) ((NurseryInvocationHandler) Proxy.getInvocationHandler(proxy)).getComponent();
		assertSame(bus.lookup("/a/b/Sibling"), target.getSibling());
		assertSame(bus.lookup("/Other"), target.mFooBar);
		assertSame(bus.lookup("/a/Up"), target.mUp);
		assertSame(Switch.ON, target.mFlag);
		assertSame(bus.lookup("/a/Up"), target.mEntries.get("key"));
		assertEquals("text", target.mEntries.get("plain"));
		// $depends.1 causes /Configured to be built along with the target.
		assertTrue(bus.isAvailable("/Configured"));
		// $log=debug sets the level of the logger named after the component's class.
		assertEquals(Level.DEBUG, Logger.getLogger(Target.class).getLevel());
		proxy.run();
		assertEquals("p", target.mEntries.get("proxied"));
		assertEquals("target", target.mEntries.get("run"));
		// The alias resolves to the same proxy object.
		assertSame(proxy, bus.lookup("/Alias"));
	}

	@Test
	void nurseryAnnotationInjectsTheNamedComponent() throws Exception {
		Bus bus = bus(target());
		Target target = (Target) bus.lookup("/a/b/Target");
		assertSame(bus.lookup("/Other"), target.mOther);
		assertSame(bus.lookup("/Default"), target.mDefaulted);

		// Explicit properties replace the components named in the annotations.
		Bus configured = bus(target("other=/Configured", "defaulted=/Configured"));
		Target overridden = (Target) configured.lookup("/a/b/Target");
		assertSame(configured.lookup("/Configured"), overridden.mOther);
		assertSame(configured.lookup("/Configured"), overridden.mDefaulted);
	}

	@Test
	void transformsValuesToThePropertyTypes() throws Exception {
		Bus bus = BusFactory.createBus(memory("/Values", props("$class=" + Values.class.getName(),
			"yes= Yes ", "notYes=!yes", "notNotOn=!!on", "other=maybe", "number= 42 ", "max=MAX_VALUE", "long=7",
			"double=1.5", "float=2.5", "text= spaced ", "file=some/file", "url=http://localhost/x", "uri=urn:x",
			"address=127.0.0.1", "unit=SECONDS", "units=SECONDS,MINUTES", "numbers=1,2,3", "list=1,x,3",
			"set=a,b,a", "collection=/Text", "map=a=1,broken,b=2"),
			"/Text", props("$class=java.lang.StringBuilder")));
		Values values = (Values) bus.lookup("/Values");

		// " Yes " reads true, so case and surrounding spaces are ignored; each ! inverts once, so
		// !yes is false and !!on is true, and maybe is false.
		assertTrue(values.mYes);
		assertFalse(values.mNotYes);
		assertTrue(values.mNotNotOn);
		assertFalse(values.mOther);
		// Numbers are trimmed, and MAX_VALUE names Integer's static field.
		assertEquals(42, values.mNumber);
		assertEquals(Integer.MAX_VALUE, values.mMax);
		assertEquals(7L, values.mLong);
		assertEquals(1.5, values.mDouble);
		assertEquals(2.5f, values.mFloat);
		// Strings keep their spaces, unlike numbers and booleans.
		assertEquals(" spaced ", values.mText);
		assertEquals(new File("some/file"), values.mFile);
		assertEquals(new URL("http://localhost/x"), values.mUrl);
		assertEquals(new URI("urn:x"), values.mUri);
		assertArrayEquals(new byte[] {127, 0, 0, 1}, values.mAddress.getAddress());
		assertEquals(TimeUnit.SECONDS, values.mUnit);
		// Comma lists fill arrays element by element, in order.
		assertArrayEquals(new TimeUnit[] {TimeUnit.SECONDS, TimeUnit.MINUTES}, values.mUnits);
		assertArrayEquals(new int[] {1, 2, 3}, values.mNumbers);
		// x cannot become an Integer and is dropped, leaving 1 and 3; the set keeps a single a.
		assertEquals(Arrays.asList(1, 3), values.mList);
		assertEquals(Set.of("a", "b"), values.mSet);
		// A path in a Collection<Object> gives the referenced component.
		assertEquals(Arrays.asList(bus.lookup("/Text")), values.mCollection);
		// Pairs are split at =; broken has no = and is skipped.
		assertEquals(Map.of("a", 1, "b", 2), values.mMap);
	}

	@Test
	void referenceAndControlKeyFailures() throws Exception {
		// .bad is not a valid relative path and /Missing does not exist, so both fields stay null;
		// the unloadable proxy class does not fail the lookup either, which returns the plain
		// Target.
		Bus bus = bus(target("sibling=.bad", "broken=/Missing", "$proxy=no.such.Handler"));
		Target target = (Target) bus.lookup("/a/b/Target");
		assertNull(target.getSibling());
		assertNull(target.mBroken);

		Bus failing = BusFactory.createBus(memory(
			"/Needs", props("$class=java.lang.StringBuilder", "$depends.x=/Missing"),
			"/NoSlash", props("$alias=Target"),
			"/Root", props("$alias=../../Other"),
			"/Other", props("$class=java.lang.StringBuilder")));
		// A $depends key naming a missing component fails the lookup, and the message gives the
		// path in parentheses.
		BusException e = assertThrows(BusException.class, () -> failing.lookup("/Needs"));
		assertTrue(e.getMessage().contains("(/Missing)"));
		// An alias starting with neither / nor . fails, as does one that climbs above the root.
		assertThrows(BusException.class, () -> failing.lookup("/NoSlash"));
		assertThrows(BusException.class, () -> failing.lookup("/Root"));
	}
}
