/*
 * Tests WmlcInputStream by building a WBXML deck with kXML's WML serializer, wrapping it, and
 * parsing the result with an ordinary XML pull parser. The asserts pass only if the stream
 * produces well-formed WML text that keeps tags, attributes and text. The second test puts a bare
 * & and a < into the text, which the produced text must escape or the parser would fail.
 */
package org.kxml2.wap4asp.wml;

import android.util.Xml;

import com.zentezo.helppoor.TestServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.kxml2.wap.WbxmlSerializer;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;

import static org.junit.Assert.assertEquals;

/** WmlcInputStream reads a WMLC (WBXML) deck as WML text. */
@RunWith(RobolectricTestRunner.class)
public class WmlcInputStreamTest {

	@BeforeClass
	public static void server() throws Exception {
		TestServer.get(); // the application's own start-up request goes to the stand-in
	}

	private static byte[] deck(String href) throws Exception {
		return deck(href, "More");
	}

	/**
	 * Builds a one-card deck with tags wml, card, p and a; the card carries id and title, and the
	 * link carries the given href and text.
	 */
	private static byte[] deck(String href, String text) throws Exception {
		WbxmlSerializer s = org.kxml2.wap.wml.Wml.createSerializer();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		s.setOutput(out, "UTF-8");
		s.startDocument("UTF-8", null);
		s.startTag(null, "wml");
		s.startTag(null, "card");
		s.attribute(null, "id", "news");
		s.attribute(null, "title", "News");
		s.startTag(null, "p");
		s.startTag(null, "a");
		s.attribute(null, "href", href);
		s.text(text);
		s.endTag(null, "a");
		s.endTag(null, "p");
		s.endTag(null, "card");
		s.endTag(null, "wml");
		s.endDocument();
		return out.toByteArray();
	}

	@Test
	public void decodesDeckToWmlText() throws Exception {
		// page=2&size=10 contains a bare &, while &amp;x is an entity typed into the value; the
		// parser is expected to turn both into a plain &.
		String href = "http://wap.example.cn/list?page=2&size=10&amp;x";
		WmlcInputStream in = new WmlcInputStream(new ByteArrayInputStream(deck(href)));
		XmlPullParser p = Xml.newPullParser();
		p.setInput(new InputStreamReader(in, "UTF-8"));
		// Each nextTag steps one start tag deeper: wml, card, p, then a.
		p.nextTag();
		assertEquals("wml", p.getName());
		p.nextTag();
		assertEquals("card", p.getName());
		assertEquals("news", p.getAttributeValue(null, "id"));
		assertEquals("News", p.getAttributeValue(null, "title"));
		p.nextTag();
		p.nextTag();
		assertEquals("a", p.getName());
		// a bare '&' is escaped for the text form, an entity already written stays one
		assertEquals("http://wap.example.cn/list?page=2&size=10&x", p.getAttributeValue(null, "href"));
		assertEquals("More", p.nextText().trim());
		in.close();
	}

	@Test
	public void keepsAnAmpersandAndALessThanSignInText() throws Exception {
		WmlcInputStream in = new WmlcInputStream(new ByteArrayInputStream(deck("http://wap.example.cn/", "Tom & Jerry <3")));
		XmlPullParser p = Xml.newPullParser();
		p.setInput(new InputStreamReader(in, "UTF-8"));
		p.nextTag();
		p.nextTag();
		p.nextTag();
		p.nextTag();
		assertEquals("a", p.getName());
		assertEquals("Tom & Jerry <3", p.nextText().trim());
		in.close();
	}
}
