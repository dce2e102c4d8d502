/*
 * Checks CustomTag.isNormalPage: the tab tag, FRAMESET and webviewpage are not normal pages, while
 * a card and null are.
 */
package elmero.util.xml;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Pages built from the library's own tags are not normal pages. */
public class CustomTagTest {

	@Test
	public void framesAndTabsAreNotNormalPages() {
		assertFalse(CustomTag.isNormalPage(CustomTag.TAG_ASPTAB));
		assertFalse(CustomTag.isNormalPage("FRAMESET"));
		assertFalse(CustomTag.isNormalPage("webviewpage"));
		assertTrue(CustomTag.isNormalPage(CustomTag.TAG_CARD));
		assertTrue(CustomTag.isNormalPage(null));
	}
}
