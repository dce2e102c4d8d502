/*
 * Round-trips one object through XMLObjectWriter and XMLObjectReader in a Robolectric test: the
 * writer turns a filled Household into an XML string, the reader fills a fresh instance, and each
 * field is compared. The fields cover text with XML special characters and non-ASCII text, an int,
 * a long above the int range, a double, a boolean, two arrays, a nested object, a list of objects,
 * and a field renamed by PrimitiveName.
 */
package com.android.xml.stream;

import com.zentezo.helppoor.TestServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import elmero.annotation.PrimitiveName;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** XMLObjectWriter writes an object that XMLObjectReader reads back. */
@RunWith(RobolectricTestRunner.class)
public class XMLObjectWriterTest {

	@BeforeClass
	public static void server() throws Exception {
		TestServer.get(); // the application's own start-up request goes to the stand-in
	}

	@PrimitiveName("household")
	public static class Household {
		String name;
		int members;
		long id;
		double income;
		boolean poor;
		String[] tags;
		int[] years;
		@PrimitiveName("head-of-household")
		String head;
		Person contact;
		List<Person> people;
	}

	public static class Person {
		String name;
		int age;
	}

	private static Person person(String name, int age) {
		Person p = new Person();
		p.name = name;
		p.age = age;
		return p;
	}

	@Test
	public void writtenObjectReadsBack() {
		Household h = new Household();
		// The ampersand and angle brackets must be escaped by the writer and unescaped by the
		// reader for the equality at the end to hold.
		h.name = "A & B <village>";
		h.members = 4;
		// 4400000000 is above Integer.MAX_VALUE (2147483647), so the round trip only passes if the
		// value is carried as a long.
		h.id = 4400000000L;
		h.income = 2860.5;
		h.poor = true;
		h.tags = new String[] { "低保", "五保" };
		h.years = new int[] { 2016, 2017 };
		h.head = "王五";
		h.contact = person("李四", 40);
		h.people = new ArrayList<Person>(Arrays.asList(person("王五", 52), person("王小", 12)));

		// a token map that maps nothing lets the fields' PrimitiveName give the element names
		String xml = XMLObjectWriter.writeObjectAsString(h, null, "household", new XMLObjectWriter.ITokenMap() {
			@Override
			public String getMappedToken(String token) {
				return null;
			}
		}, null);
		// Checked on the text itself, because a reader that used the same field name would pass
		// the round trip even if both sides ignored the annotation.
		assertTrue(xml, xml.contains("<head-of-household>王五</head-of-household>"));

		// back starts with every field at its default, so each assertion below sees only what
		// readObject set.
		Household back = new Household();
		new XMLObjectReader(xml).readObject(back);
		assertEquals(h.name, back.name);
		assertEquals(4, back.members);
		assertEquals(4400000000L, back.id);
		assertEquals(2860.5, back.income, 0);
		assertTrue(back.poor);
		assertArrayEquals(h.tags, back.tags);
		assertArrayEquals(h.years, back.years);
		assertEquals("王五", back.head);
		assertEquals("李四", back.contact.name);
		assertEquals(40, back.contact.age);
		assertEquals(2, back.people.size());
		assertEquals("王小", back.people.get(1).name);
		assertEquals(12, back.people.get(1).age);
	}
}
