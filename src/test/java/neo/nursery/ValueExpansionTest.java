/*
 * Checks each form of ${...} reference that the bus expands in property values before injecting
 * them into a Strings bean. The forms covered are absolute and relative references to another
 * entry's key, environment and system variables, a quoted literal, space-separated alternatives
 * and text mixed with references. It also covers JNDI lookups over a directory on disk, an
 * over-long value, many sibling references and a value that refers to itself. The JNDI setup goes
 * through system properties, which stay set for the rest of the JVM run.
 */
package neo.nursery;

import static neo.nursery.TestSupport.memory;
import static neo.nursery.TestSupport.props;
import static neo.nursery.TestSupport.write;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.drasatia.nursery.Inject;

/**
 * Job 3: ${...} expansion in values, with the parser's rules.
 */
class ValueExpansionTest {

	/**
	 * Each field takes the key with the m dropped and the next letter lower-cased, e.g.
	 * mMissingJndi is filled from missingJndi.
	 */
	public static class Strings {
		@Inject String mAbs;
		@Inject String mRel;
		@Inject String mEnv;
		@Inject String mSys;
		@Inject String mQuoted;
		@Inject String mAlternative;
		@Inject String mMixed;
		@Inject String mJndi;
		@Inject String mMissingJndi;
		@Inject String mTooLong;
		@Inject String mText;
		@Inject String mSiblings;
	}

	@TempDir
	File mJndiRoot;

	@Test
	void expandsEachFormOfReference() throws Exception {
		// With this root, the name test.greeting is expected to resolve to the greeting key of
		// test.properties.
		write(new File(mJndiRoot, "test.properties"), "greeting=hello jndi");
		System.setProperty("java.naming.factory.initial", "org.osjava.sj.SimpleJndiContextFactory");
		System.setProperty("org.osjava.sj.root", mJndiRoot.getAbsolutePath());
		System.setProperty("expansion.test", "from-system");

		// ./Source resolves next to /a/Values, i.e. to /a/Source; rel picks up nested already
		// expanded to "from-source!", so referenced values are expanded too.
		Bus bus = BusFactory.createBus(memory(
			"/a/Source", props("key=from-source", "nested=${./Source.key}!"),
			"/a/Values", props("$class=" + Strings.class.getName(),
				"abs=${/a/Source.key}", "rel=${./Source.nested}", "env=${env:PATH}", "sys=${expansion.test}",
				"quoted=${\"two  words\"}", "alternative=${env:NO_SUCH_VARIABLE_SET /a/Missing.key /a/Source.key}",
				"mixed=<${/a/Source.key}|${expansion.test}>", "jndi=${jndi:test.greeting}",
				"missingJndi=${jndi:test.missing}", "tooLong=" + StringUtils.repeat("x", 10001),
				"siblings=" + StringUtils.repeat("${/a/Source.key}", 20)),
			"/Loop", props("$class=" + Strings.class.getName(), "text=${/Loop.text}")));

		Strings values = (Strings) bus.lookup("/a/Values");
		assertEquals("from-source", values.mAbs);
		assertEquals("from-source!", values.mRel);
		assertEquals(System.getenv("PATH"), values.mEnv);
		assertEquals("from-system", values.mSys);
		assertEquals("two  words", values.mQuoted);
		// The unset variable and the missing entry give nothing, so the third alternative,
		// /a/Source.key, supplies the value.
		assertEquals("from-source", values.mAlternative);
		assertEquals("<from-source|from-system>", values.mMixed);
		assertEquals("hello jndi", values.mJndi);
		// A missing JNDI name expands to the empty string, not null.
		assertEquals("", values.mMissingJndi);
		// A value of 10001 characters is expected to be rejected, which leaves the field null.
		assertNull(values.mTooLong);
		// Siblings at one level do not count towards the recursion limit.
		assertEquals(StringUtils.repeat("from-source", 20), values.mSiblings);

		// The expansion of a value that refers to itself stops at the recursion limit.
		assertEquals("", ((Strings) bus.lookup("/Loop")).mText);
	}
}
