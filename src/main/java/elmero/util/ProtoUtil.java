/*
 * Feeds an XML string through a non-validating, namespace-unaware SAX reader into a caller's
 * ContentHandler, swallowing parse errors so a broken document still leaves partial results.
 */
package elmero.util;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.ContentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Protocol helpers.
 */
public class ProtoUtil {
	private static final String TAG = "ProtoUtil";

	/**
	 * Runs a SAX parse of xml into handler. External entities such as a WML DOCTYPE's DTD are
	 * not fetched. A document that does not parse is logged, and the handler keeps what it saw
	 * up to the error.
	 */
	public static void parserXML(String xml, ContentHandler handler) {
		if (xml == null || handler == null)
			return;
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Without namespace awareness, handlers should read element names from qName, because
			// localName may be empty.
			factory.setNamespaceAware(false);
			factory.setValidating(false);
			XMLReader reader = factory.newSAXParser().getXMLReader();
			reader.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					// An empty input for every external entity stops the parser from opening or
					// downloading DTDs.
					return new InputSource(new StringReader(""));
				}
			});
			reader.setContentHandler(handler);
			reader.parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			AspLog.w(TAG, "parserXML fail, reason=" + e);
		}
	}
}
