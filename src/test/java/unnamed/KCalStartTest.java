/*
 * Starts KCal on memory stores and answers its three start messages in order, the trial notice,
 * the welcome and the trial date message, each with OK. It then checks that the Licence Menu sits
 * over a TotalsCanvas main screen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class KCalStartTest {
	@Test
	public void startsIntoTheLicenceMenuOverTheTotals() throws Exception {
		Phone phone = new Phone("unnamed.KCal");
		phone.await("trial notice", () -> phone.top() != null && phone.top().modal);
		assertEquals("Information", phone.key());
		assertTrue(phone.text(), phone.text().contains("http://vendor.example/shop.html"));
		phone.press("OK");
		phone.await("welcome", () -> "Welcome to KCal".equals(phone.key()));
		phone.press("OK");
		// The third message is recognised by its text and not by a key.
		phone.await("trial date", () -> phone.text().startsWith("Trial date exceeded"));
		phone.press("OK");
		phone.awaitKey("Licence Menu");
		assertEquals("Set Licence Key\n", phone.text());
		assertTrue(phone.main().displayable instanceof TotalsCanvas);
	}
}
