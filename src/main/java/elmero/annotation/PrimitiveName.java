/*
 * An annotation with no behaviour of its own; its effect comes only from the code that reads it by
 * reflection.
 */
package elmero.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The XML element name a field or class is read from and written as, when it differs from the
 * Java name (read at run time by com.android.xml.stream.XMLObjectReader/XMLObjectWriter).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD, ElementType.TYPE })
public @interface PrimitiveName {
	// The element name, e.g. @PrimitiveName("item") on a field maps that field to an item element.
	String value();
}
