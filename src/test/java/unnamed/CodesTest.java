/*
 * Checks the licence code helpers on fixed inputs, without producing any valid key. KeyDecoder
 * must refuse codes of the wrong shape or check, the CodeHasher helpers must give the listed
 * outputs, and ErrorMessages and IslException must build messages from registered texts and the
 * flag bits.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * The rules under the licence codes and messages. No key is made: only refusals are checked.
 */
public class CodesTest {
	private static void refused(String code) {
		try {
			// fail throws an AssertionError, which the catch does not take, so any code that
			// decodes fails the test.
			new KeyDecoder(new CodeHasher()).decode("?", "2123456", code);
			fail(code);
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void keysOfTheWrongShapeOrCheckAreRefused() {
		refused("adg");
		refused("ad");
		refused("adgjmz");
		refused("adgjmp");
		refused("adgjmpadgjmp");
	}

	@Test
	public void phoneCodesComeFromTheDigits() {
		assertEquals("352099001761481", CodeHasher.digitsOnly("IMEI 35-209900-176148-1"));
		// With no digits in the input, the result is null rather than an empty string.
		assertNull(CodeHasher.digitsOnly(""));
		assertEquals(807003, CodeHasher.scramble(123, 6));
		assertEquals(123456, CodeHasher.scramble(-12345678, 6));
		assertEquals(987654, CodeHasher.scramble(0, 6));
		assertEquals("hg", CodeHasher.toHexChars(0x2A));
		assertEquals((char) 0xEC + "x", CodeHasher.prefixHighBit("lx"));
	}

	@Test
	public void messagesTakeTheirFlagsAndFallBack() {
		// ErrorMessages.shared is static, so these messages stay registered for any later test in
		// the same JVM.
		ErrorMessages.shared.addMessage(7, "seven");
		ErrorMessages.shared.addMessage(12, "twelve");
		assertEquals("seven", ErrorMessages.describe(7));
		assertNull(ErrorMessages.describe(8));
		// A code with no registered text gives null, whatever flag bits are set above it.
		assertNull(ErrorMessages.describe(0x10008));
		// Bits above the low 16 add padding: with these flags the message gets a blank line before
		// it, and with the next ones a blank line after it.
		assertEquals(" \nseven", ErrorMessages.describe(0x50007));
		assertEquals("seven\n ", ErrorMessages.describe(0xA0007));
		assertEquals("twelve \n- detail", new IslException(1205, "detail").getMessage());
		assertEquals("ISL1205\n- (Cause: java.lang.Exception: why)",
				new IslException(1205, new Exception("why")).toString());
		assertEquals("only this", new IslException(3003, "only this").toString());
	}
}
