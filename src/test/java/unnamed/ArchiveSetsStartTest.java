/*
 * Starts ArchiveSets on memory record stores, answers the trial notice and the welcome with OK,
 * and reaches its Licence Menu. It then checks the main screen's status text and that the start
 * created the five sets and the program's own stores.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ArchiveSetsStartTest {
	@Test
	public void createsTheSetsAndStartsIntoTheLicenceMenu() throws Exception {
		Phone phone = new Phone("unnamed.ArchiveSets");
		phone.await("trial notice", () -> phone.top() != null && phone.top().modal);
		assertTrue(phone.text(), phone.text().contains("http://vendor.example/shop.html"));
		phone.press("OK");
		phone.await("welcome", () -> phone.text().contains("Holds archive sets"));
		assertEquals("ArchiveSets", phone.key());
		phone.toLicenceMenu();
		assertEquals("Set Licence Key\n", phone.text());
		assertTrue(phone.main().item.content.toString().startsWith("Archive Sets OK and available."));
		String[] stores = RecordStore.listRecordStores();
		Arrays.sort(stores);
		// The names are sorted first, so the check does not depend on the order in which the
		// stores were created.
		assertEquals("[ RSArchiveSets, A1, A2, A3, A4, A5, ArchiveSetsERS]", Arrays.asList(stores).toString());
	}
}
