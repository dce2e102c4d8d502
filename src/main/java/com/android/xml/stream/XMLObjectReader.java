/*
 * Fills a Java object from XML by reflection: each element name is matched to a field of the
 * object, either directly, through field-level @PrimitiveName values when the class itself carries
 * @PrimitiveName, or through an optional token map. The field's type then picks a reader, which
 * parses text, collects repeated sibling elements into an array or List, or recurses into a nested
 * object. All readers share one pull parser and move it themselves, and readObject decides its
 * next step from where each reader leaves it. ensureEventType and requireDepth do the depth-based
 * moves between elements. Element attributes reach the caller only through the ObjectAttributeSet
 * passed to readObject, and most parse and reflection errors are logged or printed rather than
 * thrown.
 */
package com.android.xml.stream;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.InflateException;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

import elmero.annotation.PrimitiveName;
import elmero.util.AspLog;
import elmero.util.ReflectHelper;

/**
 * 根据XML读取对象
 * 
 */
public class XMLObjectReader {   
    /**
     * Shared cursor for every reader; if construction fails it may stay null, and readObject then
     * returns without reading anything.
     */
    private XmlPullParser mXmlPullParser = null; // XML解析器
    /**
     * Attribute view over the same parser, so it describes whatever start tag the parser is on;
     * attributes must be read before nextText moves the parser off that tag.
     */
    private AttributeSet mAttributeSet = null; 
    /**
     * Receiver for element attributes, replaced on each public readObject call and reused by the
     * nested calls it makes; when null, readAttributes returns null and no mapping happens.
     */
    private ObjectAttributeSet mObjAttributeSet = null;
    /**
     * Once true, readObject no longer steps from the first start tag down into its children; the
     * first readObject sets it, so nested reads and later calls treat the tag they start on as a
     * field-level element.
     */
    private boolean mRootSkipped = false;
    /**
     * Fallback name mapping, tried only after direct field lookup fails; null disables the
     * fallback.
     */
    private ITokenMap mTokenMap = null;
    /**
     * Log tag; assigned only by the Reader constructor, which the String constructor also goes
     * through.
     */
    private String TAG = null; 

    /**
     * Maps a name by adding a leading underscore, so an element named int looks for a field named
     * _int; a null name stays null.
     */
    static class DefaultTokenMap implements ITokenMap{
		@Override
		public String getMappedToken(String token) {
			return token != null ? ("_" + token) : null;
		}
    }

    /**
     * Turns an element name into a second field name to try when no field matches the name as
     * written.
     */
    public static interface ITokenMap {
    	String getMappedToken(String token);
    }
    
    /**
     * Opens a compiled resource parser chosen by type; any type other than xml, layout or anim
     * throws IllegalArgumentException, and no parser features are set on this path.
     */
    public XMLObjectReader(Context context, int res_id, String type) {
        if ("xml".equals(type)) {
            mXmlPullParser = context.getResources().getXml(res_id);
        } else if ("layout".equals(type)) {
            mXmlPullParser = context.getResources().getLayout(res_id);
        } else if ("anim".equals(type)) {
            mXmlPullParser = context.getResources().getAnimation(res_id);
        } else {
            throw new IllegalArgumentException("Invalid type ="+ type + ",only support xml,layout,anim");
        }
        mAttributeSet = Xml.asAttributeSet(mXmlPullParser);
    }  
    
    /**
     * Parses a raw stream in the given encoding; errors are logged, not thrown, so a failed setup
     * only shows up as readObject reading nothing.
     */
    public XMLObjectReader(InputStream in, String inputEncoding) {    
        try {
        	mXmlPullParser = Xml.newPullParser();       
            mXmlPullParser.setInput(in, inputEncoding);   
            mAttributeSet = Xml.asAttributeSet(mXmlPullParser);
            // Features are applied after setInput here; setFeature swallows any rejection, so
            // construction continues either way.
            setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", true);
            setFeature("http://xmlpull.org/v1/doc/features.html#report-namespace-prefixes", true);
            setFeature(XmlPullParser.FEATURE_VALIDATION, true);           
        }catch(Exception e){
        	AspLog.e(TAG, "Fail to initialize XMLObjectRead, reason="+e);
        } 
    }
    
    /**
     * Parses character input with relaxed mode requested before the input is attached; setup
     * errors are logged, not thrown.
     */
    public XMLObjectReader(Reader reader) {  
    	
    	TAG = getClass().getSimpleName();
        try {
        	mXmlPullParser = Xml.newPullParser();       	
        	setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", true);
            mXmlPullParser.setInput(reader);  
            mAttributeSet = Xml.asAttributeSet(mXmlPullParser);
        }catch(Exception e){
        	AspLog.e(TAG, "Fail to initialize XMLObjectRead, reason="+e);
        } 
    }
    
    public XMLObjectReader(String xmldata) {
    	this(new StringReader(xmldata));
    }
    
    /**
     * Must be called before readObject for the name fallback to apply; getDefaultTokenMap supplies
     * the underscore mapping.
     */
    public void setTokenMap(ITokenMap tokenMap) {
    	mTokenMap = tokenMap;
    }
    
    /**
     * Returns a new mapping on each call; it has no effect until it is passed to setTokenMap.
     */
    public ITokenMap getDefaultTokenMap() {
    	return new DefaultTokenMap();
    }
    
    /**
     * True makes readObject treat the first start tag as a field element instead of as the
     * container whose children are fields; false restores root handling for the next readObject
     * call.
     */
    public void setReadFromRoot(boolean readFromRoot) {
    	mRootSkipped = readFromRoot;
    }
    
    /**
     * Logs and ignores a feature the parser rejects instead of aborting construction.
     */
    private void setFeature(String name, boolean state) {
    	try {
    		mXmlPullParser.setFeature(name, state);
     	}catch(Exception e) {
        				AspLog.e(TAG, "Fail to setFeature, reason="+e);	
     	}
    }
    
    /**
     * Reads a Boolean or boolean field; any text other than true (in any case), or a failed read,
     * gives false, and attributes are mapped onto the value only for a Boolean field.
     */
    private void readBoolean(Object object, Field field, String nodename) {   	
    	boolean val = false;   
    	// Captured first because nextText moves the parser to the end tag, where the start tag's
    	// attributes are no longer available.
    	ObjectAttributes objAttributes = readAttributes();
    	try {     			
    		// nextText leaves the parser on this element's end tag, which readObject relies on to
    		// move to the next sibling; an element with child elements makes it throw and the
    		// value stays false.
    		val = Boolean.parseBoolean(mXmlPullParser.nextText().trim());
    	} catch(Exception e) {    				
    		e.printStackTrace();
    	} 	
    	try{  		
    		if(Boolean.class.equals(field.getType())) {
    			field.set(object, val);
    			if(objAttributes != null) {
    				mObjAttributeSet.mapAttributes(field.get(object), objAttributes);
    			} 		   			
    		}else {
    			field.setBoolean(object, val);
    		}   	
    	}catch(Exception e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * Collects consecutive sibling elements named fieldname into a Boolean[] or boolean[] field,
     * one value per element. The loop ends on the first sibling with another name, leaving the
     * parser on that start tag so readObject reads it next, or when the parent element ends.
     */
    private void readBooleanArray(Object object, Field field, String fieldname) {
    	int element_deep = mXmlPullParser.getDepth();
    	List<Boolean> values = new ArrayList<Boolean>();
    	try {
    		int event = mXmlPullParser.getEventType();
    		String nodename = mXmlPullParser.getName();
    		while (fieldname.equals(nodename)) {		   			
    			boolean val = false;
    			try {    			
    				// Unlike readBoolean, the text is not trimmed, so padded text such as " true"
    				// gives false.
    				val = Boolean.parseBoolean(mXmlPullParser.nextText());
    			} catch(Exception e) {}
    			values.add(val);		   			
    			event = mXmlPullParser.getEventType();
    			// From the end tag just reached, moves to the next start tag at this depth or
    			// shallower and is true only for a same-depth sibling; siblings f (true), f
    			// (false), g yield two values and leave the parser on g.
    			if (!ensureEventType(event, element_deep, true)) {
    				break;
    			}
    			nodename = mXmlPullParser.getName();
    	   	}
    		if(values.size() == 0){
    			field.set(object, null);
    			return;
    		}
    		element_deep = mXmlPullParser.getDepth();
    		Boolean vals[] = new Boolean[values.size()];
    		values.toArray(vals);
    		// Boxed array fields get the collected values directly; any other array field gets
    		// them unboxed into a primitive array.
    		if(Boolean[].class.equals(field.getType())) {
    			field.set(object, vals);
    			return;
    		} 
    		boolean[] bvals = new boolean[values.size()];
    		for (int i=0; i<bvals.length; i++) {
    			bvals[i] = vals[i].booleanValue();
    		}
    		field.set(object, bvals);	
    	}catch(Exception e) {
    		e.printStackTrace();
    	}
    }
    
    private void readByte(Object object, Field field, String nodename) {
    	byte val = 0;   
    	ObjectAttributes objAttributes = readAttributes();
    	try {     			
    		// Parsed as an int and then narrowed, so out-of-range text wraps instead of failing:
    		// 200 becomes -56.
    		val = (byte) (Integer.parseInt(mXmlPullParser.nextText().trim()));
    	} catch(Exception e) {    				
    		e.printStackTrace();
    	} 
    	try {
    		if (Byte.class.equals(field.getType())) {	
    			field.set(object, val);
    			if(objAttributes != null) {
    				mObjAttributeSet.mapAttributes(field.get(object), objAttributes);
    			}    			
    		} else {
    			field.setByte(object, val);
    		}
    	}catch(Exception e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * Same sibling collection as readBooleanArray; each text is parsed untrimmed and narrowed to
     * byte, and a failed parse stores 0 instead of ending the array.
     */
    private void readByteArray(Object object, Field field, String fieldname) {
    	int element_deep = mXmlPullParser.getDepth();
    	List<Byte> values = new ArrayList<Byte>();	
    	try {
    		int event = mXmlPullParser.getEventType();
    		String nodename = mXmlPullParser.getName();
    		while (fieldname.equals(nodename)) {   			
    			byte val = 0;
    			try {    			
    				val = (byte)Integer.parseInt(mXmlPullParser.nextText());
    			} catch(Exception e) {}
  
    			values.add(val);		   			
    			event = mXmlPullParser.getEventType();
    			if (!ensureEventType(event, element_deep, true)) {
    				break;
    			}
    			nodename = mXmlPullParser.getName();
    	   	}
    		if(values.size() == 0){
    			field.set(object, null);
    			return;
    		}
    		element_deep = mXmlPullParser.getDepth();
    		Byte vals[] = new Byte[values.size()];
    		values.toArray(vals);
    		if(Byte[].class.equals(field.getType())) {
    			field.set(object,vals);
    			return;
    		} 
    		byte[] bvals = new byte[values.size()];
    		for (int i=0; i<bvals.length; i++) {
    			bvals[i] = vals[i].byteValue();
    		}
    		field.set(object, bvals);	
    	}catch(Exception e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * Parses trimmed text into a Double or double field; a failure leaves 0.0, and attributes are
     * mapped only onto a Double value.
     */
    private void readDouble(Object object, Field field, String nodename) {
    	double val = 0;   
    	ObjectAttributes objAttributes = readAttributes();
    	try {     			
    		val = Double.parseDouble(mXmlPullParser.nextText().trim());
    	} catch(Exception e) {    				
    		e.printStackTrace();
    	} 
    	try {
    		if(Double.class.equals(field.getType())) {	
    			field.set(object, val);
    			if(objAttributes != null) {
    				mObjAttributeSet.mapAttributes(field.get(object), objAttributes);
    			}    			
    		}else {
    			field.setDouble(object, val);
    		}
    	}catch(Exception e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * Sibling collection as in readBooleanArray for Double[] or double[] fields; an unparsable
     * element is stored as 0.0.
     */
    private void readDoubleArray(Object object, Field field, String fieldname) {
    	int element_deep = mXmlPullParser.getDepth();
    	List<Double> values = new ArrayList<Double>();
    	try {
    		int event = mXmlPullParser.getEventType();
    		String nodename = mXmlPullParser.getName();
    		while (fieldname.equals(nodename)) {		   			
    			double val = 0;
    			try {    			
    				val = Double.parseDouble(mXmlPullParser.nextText());
    			} catch(Exception e) {}
    			values.add(val);		   			
    			event = mXmlPullParser.getEventType();
    			if (!ensureEventType(event, element_deep, true)) {
    				break;
    			}
    			nodename = mXmlPullParser.getName();
    	   	}
    		if(values.size() == 0){
    			field.set(object, null);
    			return;
    		}
    		element_deep = mXmlPullParser.getDepth();
    		Double vals[] = new Double[values.size()];
    		values.toArray(vals);
    		if(Double[].class.equals(field.getType())) {
    			field.set(object,vals);
    			return;
    		} 
    		double[] dvals = new double[values.size()];
    		for (int i=0; i<dvals.length; i++) {
    			dvals[i] = vals[i].doubleValue();
    		}
    		field.set(object, dvals);	
    	}catch(Exception e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * Picks a reader from the type code that XMLDataType gives the field's class, and within each
     * code by whether the class is an array. A class with no code goes to the object readers:
     * arrays to readObjectArray, a field declared exactly as java.util.List to readObjectList (an
     * ArrayList-typed field goes to readObject), and anything else to readObject.
     */
    private void readFieldObject(Object object, Field field, Class<?> fieldclazz, String nodename) {
		//根据属性类型，读出对象
		Integer classtype = XMLDataType.get(fieldclazz);
		if(classtype == null){	
			if(fieldclazz.isArray()) {
				readObjectArray(object, field, nodename);
			}else if(List.class.getName().equals(fieldclazz.getName())) {
				readObjectList(object, field, nodename);
			} else {
				readObject(object, field, nodename);// 对象
			}      			    		
		} else {		
        	// A code with no case here reads nothing and leaves the parser on the field's start
        	// tag, which readObject then skips.
        	switch(classtype) {		        			
				case 3:
					if(fieldclazz.isArray()) {
						readIntArray(object, field, nodename);
					} else {
						readInt(object, field, nodename);
					}
					break;
				case 4:
					if(fieldclazz.isArray()) {
						readShortArray(object, field, nodename);
					} else {
						readShort(object, field, nodename);
					}
					break;	
				case 1:		
					if(fieldclazz.isArray()) {
						readByteArray(object, field, nodename);
					} else {
						readByte(object, field, nodename); 
					}
					break;
				case 5:
					if(fieldclazz.isArray()) {
						readLongArray(object, field, nodename);
					} else {
						readLong(object, field, nodename); 
					}
					break;
				case 6:
					if(fieldclazz.isArray()) {
						readFloatArray(object, field, nodename);
					} else {
						readFloat(object, field, nodename); 
					}
					break;	
				case 7:
					if(fieldclazz.isArray()) {
						readDoubleArray(object, field, nodename);
					} else {
						readDouble(object, field, nodename); 
					}
					break;		
				case 8:
					if(fieldclazz.isArray()) {
						readBooleanArray(object, field, nodename);
					} else {
						readBoolean(object, field, nodename); 
					}
					break;
				case 9:
					if(fieldclazz.isArray()) {
						readStringArray(object, field, nodename);
					} else {
						readString(object, field, nodename); 
					}
					break;			
        	}
		}
    }
    
    /**
     * Parses trimmed text into a Float or float field; a failure leaves 0, and attributes are
     * mapped only onto a Float value.
     */
    private void readFloat(Object object, Field field, String nodename) {
    	float val = 0; 
    	ObjectAttributes objAttributes = readAttributes();
    	try {    			
    		val = Float.parseFloat(mXmlPullParser.nextText().trim());
    	} catch(Exception e) {    				
    		e.printStackTrace(); 
    	}
    	try {
    		if (Float.class.equals(field.getType())) {	
    			field.set(object, val);
    			if(objAttributes != null) {
    				mObjAttributeSet.mapAttributes(field.get(object), objAttributes);
    			}    			
    		} else {
    			field.setFloat(object, val);
    		}
    	}catch(Exception e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * Sibling collection as in readBooleanArray for Float[] or float[] fields; an unparsable
     * element is stored as 0.
     */
    private void readFloatArray(Object object, Field field, String fieldname) {
    	int element_deep = mXmlPullParser.getDepth();
    	List<Float> values = new ArrayList<Float>();
    	try {
    		int event = mXmlPullParser.getEventType();
    		String nodename = mXmlPullParser.getName();
    		while (fieldname.equals(nodename)) {		   			
    			float val = 0;
    			try {    			
    				val = Float.parseFloat(mXmlPullParser.nextText());
    			} catch(Exception e) {}		   			
				values.add(val);
				
				event = mXmlPullParser.getEventType();
    			if (!ensureEventType(event, element_deep, true)) {
    				break;
    			}
    			nodename = mXmlPullParser.getName();
    	   	}
    		if(values.size() == 0){
    			field.set(object, null);
    			return;
    		}
    		element_deep = mXmlPullParser.getDepth();
    		Float vals[] = new Float[values.size()];
    		values.toArray(vals);
    		if(Float[].class.equals(field.getType())) {
    			field.set(object,vals);
    			return;
    		} 		
    		float[] fvals = new float[values.size()];
    		for (int i=0; i<fvals.length; i++) {
    			fvals[i] = vals[i].floatValue();
    		}
    		field.set(object, fvals);
    	}catch(Exception e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * Parses trimmed decimal text; non-numeric or out-of-range text leaves 0.
     */
    private void readInt(Object object, Field field, String nodename) {
    	int val = 0; 
    	ObjectAttributes objAttributes = readAttributes();
    	try {    			
    		val = Integer.parseInt(mXmlPullParser.nextText().trim());
    	} catch(Exception e) {    				
    		e.printStackTrace();
    	}     	
    	try {
    		if (Integer.class.equals(field.getType())) {	
    			field.set(object, val);
    			if(objAttributes != null) {
    				mObjAttributeSet.mapAttributes(field.get(object), objAttributes);
    			}    			
    		} else {
    			field.setInt(object, val);
    		}
    	}catch(Exception e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * Sibling collection as in readBooleanArray; the text is not trimmed, so " 7" fails
     * Integer.parseInt and is stored as 0.
     */
    private void readIntArray(Object object, Field field, String fieldname) {
    	int element_deep = mXmlPullParser.getDepth();
    	List<Integer> values = new ArrayList<Integer>();
    	try {
    		int event = mXmlPullParser.getEventType();
    		String nodename = mXmlPullParser.getName();
    		while (fieldname.equals(nodename)) {		   			
    			int val = 0;
    			try {    			
    				val = Integer.parseInt(mXmlPullParser.nextText());
    			} catch(Exception e) {}
    			values.add(val);		   			
    			event = mXmlPullParser.getEventType();
    			if (!ensureEventType(event, element_deep, true)) {
    				break;
    			}
    			nodename = mXmlPullParser.getName();
    	   	}
    		if(values.size() == 0){
    			field.set(object, null);
    			return;
    		}
    		element_deep = mXmlPullParser.getDepth();
    		Integer vals[] = new Integer[values.size()];
    		values.toArray(vals);
    		if(Integer[].class.equals(field.getType())) {
    			field.set(object,vals);
    			return;
    		} 		
    		int[] ivals = new int[values.size()];
    		for (int i=0; i<ivals.length; i++) {
    			ivals[i] = vals[i].intValue();
    		}
    		field.set(object, ivals);		
    	}catch(Exception e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * Parses trimmed text into a Long or long field; a failure leaves 0.
     */
    private void readLong(Object object, Field field, String nodename) {
    	long val = 0;   
    	ObjectAttributes objAttributes = readAttributes();
    	try{     			
    		val = Long.parseLong(mXmlPullParser.nextText().trim());
    	}catch(Exception e) {    				
    		e.printStackTrace();
    	} 
    	try {
    		if(Long.class.equals(field.getType())) {	
    			field.set(object, val);
    			if(objAttributes != null) {
    				mObjAttributeSet.mapAttributes(field.get(object), objAttributes);
    			}    			
    		}else {
    			field.setLong(object, val);
    		}
    	}catch(Exception e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * Sibling collection as in readBooleanArray for Long[] or long[] fields; untrimmed text that
     * fails to parse is stored as 0.
     */
    private void readLongArray(Object object, Field field, String fieldname) {
    	int element_deep = mXmlPullParser.getDepth();
    	List<Long> values = new ArrayList<Long>();
    	try {
    		int event = mXmlPullParser.getEventType();
    		String nodename = mXmlPullParser.getName();
    		while (fieldname.equals(nodename)) {		   			
    			long val = 0;
    			try {    			
    				val = Long.parseLong(mXmlPullParser.nextText());
    			} catch(Exception e) {} 
    			values.add(val);		   			
    			event = mXmlPullParser.getEventType();
    			if (!ensureEventType(event, element_deep, true)) {
    				break;
    			}
    			nodename = mXmlPullParser.getName();
    	   	}
    		if(values.size() == 0){
    			field.set(object, null);
    			return;
    		}
    		element_deep = mXmlPullParser.getDepth();
    		Long vals[] = new Long[values.size()];
    		values.toArray(vals);
    		if(Long[].class.equals(field.getType())) {
    			field.set(object, vals);
    			return;
    		} 		
    		long[] lvals = new long[values.size()];
    		for (int i=0; i<lvals.length; i++) {
    			lvals[i] = vals[i].longValue();
    		}
    		field.set(object, lvals);
    	}catch(Exception e) {
    		e.printStackTrace();
    	}
    }
    
    private Field getAnnotatedFieldWith(Class<?> objclazz, String jsonname) {
    	if (jsonname != null) {
    		while (!objclazz.equals(Object.class)) {
    			Field[] fields = objclazz.getDeclaredFields();
    			if (fields != null) {
    				for (Field f : fields) {
    					PrimitiveName pn = f.getAnnotation(PrimitiveName.class);
    					if (pn != null && jsonname.equals(pn.value())) {
    						return f;
    					} 
    				}
    			}  
    			objclazz = objclazz.getSuperclass();
    		} 		
    	}
    	return null;
    }
    
    private Field getDeclaredField(Class<?> objclazz, String xmlname) throws NoSuchFieldException {
        if (objclazz.equals(Object.class)) {
            throw new NoSuchFieldException(xmlname);
        }

        // Never changes; the loop ends only through the break on a match or through the throw.
        boolean infinite = false;
        Field f = null;
        Class<?> saved_objclazz = objclazz;
        while (!infinite) {
            try {
                f = objclazz.getDeclaredField(xmlname);
                break;
            } catch (NoSuchFieldException e) {
                objclazz = objclazz.getSuperclass();
                if (objclazz.equals(Object.class)) {
                    // The class-level annotation is read from the starting class, not from the
                    // superclass just reached.
                    PrimitiveName pn = saved_objclazz.getAnnotation(PrimitiveName.class);
                    if (pn != null) {
                        f = getAnnotatedFieldWith(saved_objclazz, xmlname);
                        if (f != null) {
                            AspLog.i(TAG, "getDeclaredField from annotation fieldname="+f.getName()+",jsonname="+xmlname);
                            break;
                        }
                    }
                    
                    throw new NoSuchFieldException(xmlname);
                }
            }
        }

        return f;
    }
    
    /**
     * Returns null when no token map is set, which readObject treats like a missing field;
     * otherwise it looks up the mapped name with the same superclass and annotation search.
     */
    private Field getJavaKeyField(Object object, String xmlname) throws NoSuchFieldException {
    	Field  field = null;
    	if(mTokenMap != null) {
    		xmlname = mTokenMap.getMappedToken(xmlname);
    	}else {
    		return null;
    	}
    	field = getDeclaredField(object.getClass(), xmlname);
    	return field;
    }
        
    /**
     * Reads without forwarding attributes anywhere.
     */
    public void readObject(Object object) {
    	this.readObject(object, null);  
    }
    
    /**
     * Fills object from the current parser position: it skips to the first start tag, handles the
     * root once, then reads each field-level element in document order until the parser climbs
     * above that level or the document ends. Unknown elements are logged and skipped together with
     * their subtrees, and errors inside the parse are logged, not rethrown.
     */
    public void readObject(Object object, ObjectAttributeSet objAttributeSet) {    			
    	if(mXmlPullParser == null) {
    		return;
    	}
    	mObjAttributeSet = objAttributeSet;
        
        Class<?> objclazz = object.getClass();
        try {
            int type;
            // Skips prolog, text and end events, because names and attributes are only available
            // on a start tag.
            while ((type = mXmlPullParser.getEventType()) != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT) {
               mXmlPullParser.next();
            }
            
            if (type != XmlPullParser.START_TAG) {
                // Thrown inside the try, so it is logged by the outer catch and not passed to the
                // caller.
                throw new InflateException(mXmlPullParser.getPositionDescription() + ": No start tag found!");
            }
			
			int root_depth;
			boolean element = true;
			root_depth = mXmlPullParser.getDepth();
			// Root handling happens once per reader: the root's attributes go onto object itself,
			// and fields are looked for one level down. For an item root with a child id, root
			// depth 1 becomes 2 and the parser is moved onto id.
			if(!mRootSkipped) {
				mRootSkipped = true;
				ObjectAttributes objAttributes = readAttributes();
				if(objAttributes != null) {
					mObjAttributeSet.mapAttributes(object, objAttributes);
				}
				++root_depth;
				// Advances until the parser reaches the child depth or the document ends; a root
				// with no child elements runs to the end, and the loop below then finds nothing.
				requireDepth(root_depth);
			}
			
            // With element true, ensureEventType accepts a start tag the parser already sits on;
            // with false, it first moves past the current element.
            while(ensureEventType(type, root_depth, element)) {
            	element = false;
            	String nodename = mXmlPullParser.getName();
            	try {
            		boolean noException = true;
            		Field field = null;
            		try{ 
            			// Lookup order: declared field by exact name, then annotated field, then
            			// the token-mapped name.
            			field = getDeclaredField(objclazz, nodename);
            		} catch(NoSuchFieldException e) {
            			try {
            				field = getJavaKeyField(object, nodename); 
            				if(field == null) {
            					throw e;
            				}
            			} catch(NoSuchFieldException ee) {
            				noException = false;
            			}
            		}
            		
            		if(noException) {  
				    	field.setAccessible(true);
				    	Class<?> fieldclazz = field.getType();
				    	// Each reader moves the parser itself; a repeated scalar element is read
				    	// again and overwrites the earlier value.
				    	readFieldObject(object, field, fieldclazz, nodename);
				    } else {
            			// An unmatched element is not consumed here; with element false, the next
            			// ensureEventType call skips it and its children.
            			AspLog.e(TAG,"readObject fail, field=" + nodename + " not exist!");
            		}
            	} catch(Exception e) {	      	       
            		AspLog.e(TAG,"readObject fail, field=" + nodename + " reason="+e);      
            	}
            	
            	type = mXmlPullParser.getEventType();
            	// The parser has climbed above the field level, so this object's element has
            	// ended.
            	if(mXmlPullParser.getDepth() < root_depth) {
            		return;
            	} else if(mXmlPullParser.getDepth() == root_depth && nodename != null) {
            		// 同层出现不同名称的节点时，重新从该节点开始读取
            		String newname = mXmlPullParser.getName();
            		// Array readers stop on the next sibling with another name, and setting
            		// element true makes the loop read that tag instead of skipping it; for
            		// siblings a, a, b with an int array a, the parser is left on b. After a
            		// scalar field the parser sits on an end tag with the same name, so element
            		// stays false and the loop moves on.
            		element = (newname != null && !nodename.equals(newname)) ? true : false;
            	}
            }
        } catch(Exception e) {
        	AspLog.e(TAG, "Error occured during call readObject,reason=" + e);
        }
    }
   
    /**
     * Reads one element into the nested object held by field, creating that object through
     * ReflectHelper.newInstance when the field is null. The element's attributes are mapped only
     * onto a newly created object, not onto one already in the field.
     */
    private void readObject(Object object, Field field, String fieldname) {
    	try{	
   			int cunrent_deep = mXmlPullParser.getDepth();	
   			int event = mXmlPullParser.getEventType();
   			ObjectAttributes objAttributes = readAttributes();
   			// Moves from the field's start tag to its first child, one level deeper, where the
   			// nested readObject begins reading fields. An element with no child elements leaves
   			// the object empty and reads nothing into it.
   			boolean hasChild = ensureEventType(event, cunrent_deep+1, true);
   			// An existing instance is filled in place, so values it already holds remain unless a
   			// child element overwrites them.
   			Object fieldobj = field.get(object);
    		if (fieldobj == null) {
    			Class<?> classtype = field.getType();
    			fieldobj = ReflectHelper.newInstance(classtype); 
    			if(objAttributes != null) {
    				mObjAttributeSet.mapAttributes(fieldobj, objAttributes);
    			}
    			if(hasChild) {
    				// The parser is on the first child, and because the root is already marked
    				// handled, the nested call treats that child's depth as its field level and
    				// returns once the parser climbs back out.
    				readObject(fieldobj, mObjAttributeSet);
    			}
    			// Assigned only after filling; if creating the instance throws, the field keeps
    			// its null.
    			field.set(object, fieldobj);
    		} else if(hasChild) {
    			readObject(fieldobj, mObjAttributeSet);
    		}
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * Builds an object array from consecutive sibling elements named fieldname, reading each one
     * into a new component instance through readObject. Only each item's child elements are read,
     * not the item's own attributes.
     */
    private void readObjectArray(Object object, Field field, String fieldname) {
    	int element_deep = mXmlPullParser.getDepth();
    	List<Object> values = new ArrayList<Object>();
    	Object[] vals = null;
    	Class<?> classtype = field.getType();
    	Class<?> comptype = classtype.getComponentType();
    	try{    		
    		int event = mXmlPullParser.getEventType();
    		String nodename = mXmlPullParser.getName();
    		// Moves into the current item's first child; an item with no child elements makes this
    		// false and ends the array there. After readObject returns, the parser is on the next
    		// start tag at the item level or above, so a same-named sibling starts another round.
    		while (fieldname.equals(nodename) && ensureEventType(event, element_deep + 1, true) ) {		   			
    			Object val = ReflectHelper.newInstance(comptype);
    			readObject(val, mObjAttributeSet);
				values.add(val);		   			
    			
    			event = mXmlPullParser.getEventType();
    			nodename = mXmlPullParser.getName();
    	   	}
    		if(values.size() == 0) {
    			field.set(object,null);
    		} else {
    			// The array that ReflectHelper.newInstance creates for the component type and
    			// count is cast to Object[] so toArray can fill it.
    			vals = (Object[])ReflectHelper.newInstance(comptype, values.size());
    			values.toArray(vals);    		
    			field.set(object,vals);
    		}
    	}catch(Exception e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * Same item loop as readObjectArray for a List field; the element class comes from the field's
     * single generic type argument, and the field receives a new ArrayList. A raw List gives no
     * element class, so nothing is added and the field is set to null.
     */
    private void readObjectList(Object object, Field field, String fieldname) {
    	int element_deep = mXmlPullParser.getDepth();
    	Class<?> comptype = null;
    	Type ftype = field.getGenericType();
    	if(ftype instanceof ParameterizedType) {
    		ParameterizedType t = (ParameterizedType)ftype; 
    		Type[]tyleArgs = t.getActualTypeArguments();
    		if(tyleArgs != null && tyleArgs.length == 1) {
    			comptype = (Class<?>)tyleArgs[0];
    		}
    	}
		
    	try { 
    		List<Object> values = new ArrayList<Object>();
    		int event = mXmlPullParser.getEventType();
    		String nodename = mXmlPullParser.getName();
    		while (fieldname.equals(nodename) && ensureEventType(event, element_deep + 1, true)) {
    			if(comptype != null) {
	    			Object val = ReflectHelper.newInstance(comptype);
	    			readObject(val, mObjAttributeSet);
	    			
	    			values.add(val);		   			
    			}
    			event = mXmlPullParser.getEventType();
    			nodename = mXmlPullParser.getName();
    	   	}
    		if(values.size() == 0) {
    			field.set(object,null);
    		} else {		
    			field.set(object,values);
    		}
    	}catch(Exception e) {
    		e.printStackTrace();
    	}
    }

    /**
     * Short.parseShort rejects out-of-range text, so 40000 leaves 0 here, whereas readShortArray
     * narrows the same text to -25536.
     */
    private void readShort(Object object, Field field, String nodename) {  
    	short val = 0;   
    	ObjectAttributes objAttributes = readAttributes();
    	try{     			
    		val = Short.parseShort(mXmlPullParser.nextText().trim());
    	} catch(Exception e) {    				
    		e.printStackTrace();
    	} 
    	try {
    		if(Short.class.equals(field.getType())) {	
    			field.set(object, val);
    			if(objAttributes != null) {
    				mObjAttributeSet.mapAttributes(field.get(object), objAttributes);
    			}    			
    		}else {
    			field.setShort(object, val);
    		}
    	}catch(Exception e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * Sibling collection as in readBooleanArray for Short[] or short[] fields; the text is
     * untrimmed and a failed parse stores 0.
     */
    private void readShortArray(Object object, Field field, String fieldname) {
    	int element_deep = mXmlPullParser.getDepth();
    	List<Short> values = new ArrayList<Short>();	
    	try {
    		int event = mXmlPullParser.getEventType();
    		String nodename = mXmlPullParser.getName();
    		while (fieldname.equals(nodename)) {   			
    			short val = 0;
    			try {    			
    				// Parsed as an int and then narrowed, so 40000 becomes -25536.
    				val = (short)Integer.parseInt(mXmlPullParser.nextText());
    			} catch(Exception e) {}
  
    			values.add(val);		   			
    			event = mXmlPullParser.getEventType();
    			if (!ensureEventType(event, element_deep, true)) {
    				break;
    			}
    			nodename = mXmlPullParser.getName();
    	   	}
    		if(values.size() == 0){
    			field.set(object, null);
    			return;
    		}
    		element_deep = mXmlPullParser.getDepth();
    		Short vals[] = new Short[values.size()];
    		values.toArray(vals);
    		if(Short[].class.equals(field.getType())) {
    			field.set(object,vals);
    			return;
    		} 
    		short[] bvals = new short[values.size()];
    		for (int i=0; i<bvals.length; i++) {
    			bvals[i] = vals[i].shortValue();
    		}
    		field.set(object, bvals);	
    	}catch(Exception e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * Stores the element's text as is, without trimming, and maps attributes onto the string
     * value. If reading fails, for example because the element has child elements, the field gets
     * the empty string when attributes exist and null otherwise.
     */
    private void readString(Object object, Field field, String nodename){
    	   String val = null;
    	   ObjectAttributes objAttributes = readAttributes();
    	   try {	
    		   val = mXmlPullParser.nextText();
    		   field.set(object,val);
    		   if(objAttributes != null) {
    			   mObjAttributeSet.mapAttributes(field.get(object), objAttributes);
    		   }			
    	   }catch(Exception e){
    		   try {
				   if(objAttributes != null) {
					   val = "";
				   }
				   field.set(object, val);
				   if(objAttributes != null) {
					   mObjAttributeSet.mapAttributes(field.get(object), objAttributes);
				   }
			   }catch(Exception ee) {
				   ee.printStackTrace();
			   }
    	   }
    }
    
    /**
     * Collects consecutive same-named siblings as in readBooleanArray, untrimmed. Here a failing
     * nextText goes to the outer catch, so the field is left unchanged rather than given a partial
     * array.
     */
    private void readStringArray(Object object, Field field, String fieldname) {
    	int element_deep = mXmlPullParser.getDepth();
    	List<String> list = new ArrayList<String>();	 
    	try {
    		String vals[] = null;
    		int event = mXmlPullParser.getEventType();
    		String nodename = mXmlPullParser.getName();
    		while (fieldname.equals(nodename)) {		   			
    			String val = mXmlPullParser.nextText();
				list.add(val);		   			
    			event = mXmlPullParser.getEventType();
    			if (!ensureEventType(event, element_deep, true)) {
    				break;
    			}
    			nodename = mXmlPullParser.getName();
    	   	}
    		if(list.size() == 0){
    			field.set(object, null);
    			return;
    		}
    		element_deep = mXmlPullParser.getDepth();
    		vals = new String[list.size()];
    		list.toArray(vals);
    		field.set(object, vals);	
    	}catch(Exception e) {
    		e.printStackTrace();
    	}
    }
        
    /**
     * Copies the attributes of the parser's current start tag. Returns null when no attribute set
     * was given or the tag has no attributes, so callers map attributes only on a non-null result.
     */
    private ObjectAttributes readAttributes() {    	
     	ObjectAttributes objAttributes = null;
		if(mObjAttributeSet != null) {
			final int N = mAttributeSet.getAttributeCount();
			if(N != 0){
				objAttributes = new ObjectAttributes();
			    for (int i = 0; i < N; i++) {
			    	objAttributes.setAttribute(mAttributeSet.getAttributeName(i), mAttributeSet.getAttributeValue(i));
				}
			}
		}
    			
    	return objAttributes;
    }
    
    /**
     * Calls next until the depth reaches at least the requested value or the document ends,
     * stopping quietly on a parse error; returns whether the depth ended up exactly equal to it.
     */
    private boolean requireDepth(int depth) {
    	int cunrent_deep = mXmlPullParser.getDepth();	
    	try{
		 	for (int type = mXmlPullParser.getEventType(); depth > cunrent_deep && type != XmlPullParser.END_DOCUMENT;
			   type = mXmlPullParser.next(), cunrent_deep = mXmlPullParser.getDepth()) {
			   	
			}	
		}catch(Exception e) { }
    	return (mXmlPullParser.getDepth() == depth);
    }
    
    /**
     * Puts the parser on a start tag at expect_deep. If require_top is true and event is already
     * such a start tag, it returns true without moving; otherwise it calls next at least once,
     * skips text, end tags and deeper elements, and stops at the first start tag at expect_deep or
     * shallower, or at the end of the document.
     */
    private boolean ensureEventType(int event, int expect_deep, boolean require_top) {
    	boolean result = true;

    	// The event comes from the argument and is not read again from the parser.
    	if (event != XmlPullParser.START_TAG || mXmlPullParser.getDepth() != expect_deep || !require_top) {
    		try {  		
    			for(;;) {
    				event = mXmlPullParser.next();	
    				// Depth is 1 at the root: with expect_deep 2, a grandchild at 3 is passed
    				// over, a sibling at 2 gives true, and a tag back at 1 stops the search but
    				// gives false.
    				if(event == XmlPullParser.START_TAG && mXmlPullParser.getDepth() <= expect_deep) {
    					break;
    				}else if(event == XmlPullParser.END_DOCUMENT) {
    					break;
    				}
    			}
    		}catch(Exception e) {
    			// A parse error counts as no start tag found.
    			return false;
    		}
    		if (event == XmlPullParser.START_TAG && mXmlPullParser.getDepth() == expect_deep) {
    			result = true;
    		} else {
    			result = false;
    		}
    	}
    	return result;
    }
}
