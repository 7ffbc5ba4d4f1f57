/*
 * Runs KeychainDataSource against Robolectric's application context. A second create for "user"
 * replaces alice with bob, an absent key reads as null, deleting by key alone removes only that
 * row, and deleteAllEntries empties the table.
 */
package br.com.torrilin.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KeychainDataSourceTest {

	@Test
	public void keepsOneRowPerKeyAndDeletesOneOrAll() {
		KeychainDataSource ds = new KeychainDataSource(RuntimeEnvironment.getApplication());
		ds.open();
		ds.createEntry(new Entry("user", "alice"));
		ds.createEntry(new Entry("user", "bob"));
		ds.createEntry(new Entry("pin", "1234"));
		assertEquals("bob", ds.getEntryByKey("user").getValue());
		assertNull(ds.getEntryByKey("absent"));

		// The value is null because deleteEntry reads only the key.
		ds.deleteEntry(new Entry("user", null));
		assertNull(ds.getEntryByKey("user"));
		assertEquals("1234", ds.getEntryByKey("pin").getValue());

		ds.deleteAllEntries();
		assertNull(ds.getEntryByKey("pin"));
		ds.close();
	}
}
