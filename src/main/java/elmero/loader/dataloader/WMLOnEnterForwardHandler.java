/*
 * Collects a single forward URL while a SAX parser walks a WML document. startElement looks at
 * card, onevent and go elements. The flag mInOnEnterForward is set when an onevent starts and
 * cleared when it ends, which ties a go element to the onevent around it. Once mGoHref is set,
 * every later element is ignored, so the caller reads getGoHref after parsing ends.
 */
package elmero.loader.dataloader;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that finds where a WML deck forwards to on entry: the href of the go task inside
 * an onevent of type "onenterforward", or a card's onenterforward attribute. The first one found
 * in the document is kept.
 */
public class WMLOnEnterForwardHandler extends DefaultHandler {

	private String mGoHref = null;
	private boolean mInOnEnterForward = false;

	/**
	 * Returns the forward URL, or null when the document has none.
	 */
	public String getGoHref() {
		return mGoHref;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// Keeps the first forward found, so later cards or go elements cannot overwrite it.
		if (mGoHref != null)
			return;
		String name = getName(localName, qName);
		if ("card".equalsIgnoreCase(name)) {
			String href = getAttribute(attributes, "onenterforward");
			// A blank attribute such as "  " is skipped, so a later onevent can still supply the
			// forward.
			if (href != null && href.trim().length() > 0) {
				mGoHref = href.trim();
			}
		} else if ("onevent".equalsIgnoreCase(name)) {
			mInOnEnterForward = "onenterforward".equalsIgnoreCase(getAttribute(attributes, "type"));
		} else if ("go".equalsIgnoreCase(name) && mInOnEnterForward) {
			String href = getAttribute(attributes, "href");
			if (href != null && href.trim().length() > 0) {
				mGoHref = href.trim();
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if ("onevent".equalsIgnoreCase(getName(localName, qName))) {
			mInOnEnterForward = false;
		}
	}

	/**
	 * A parser with namespace processing on may report the name only as the local name, one
	 * without only as the qualified name.
	 */
	private static String getName(String localName, String qName) {
		return (localName != null && localName.length() > 0) ? localName : qName;
	}

	private static String getAttribute(Attributes attributes, String name) {
		if (attributes == null)
			return null;
		for (int i = 0; i < attributes.getLength(); i++) {
			if (name.equalsIgnoreCase(getName(attributes.getLocalName(i), attributes.getQName(i)))) {
				return attributes.getValue(i);
			}
		}
		return null;
	}
}
