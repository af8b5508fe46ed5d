package com.orm.androrm.tovo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Converts objects to and from Java serialization bytes held in memory.
 */
public class SerializableInterface {
	
	/** Converts an object to a byte array.
	 * @param o Object to convert.
	 * @return byte array containing the object. <code>null</code> if there occurred an exception.
	 */
	public static byte[] serialize(Object o) {
		try {
		    ByteArrayOutputStream mem_out = new ByteArrayOutputStream();
		    ObjectOutputStream out = new ObjectOutputStream(mem_out);
		    out.writeObject(o);
		    byte[] mem_data = mem_out.toByteArray();
		    out.close();
		    mem_out.close();
		    
		    // return the byte array
		    return mem_data;
		    
		} catch(IOException ioe) {
			// Any I/O failure, including an object that is not Serializable, yields null instead
			// of an exception.
			return null;
		}
	}
	
	
	
	/** Converts from a byte array to an object
	 * @param data byte array to convert
	 * @return Object (cast to the object that it is)
	 */

	public static <T> T deserialize(byte[] data, Class<T> objClass) {
		Object o;
		try {
		    ByteArrayInputStream mem_in = new ByteArrayInputStream(data);
		    ObjectInputStream in = new ObjectInputStream(mem_in);
		    o = in.readObject();
		    in.close();
		    mem_in.close();
		} catch(IOException ioe) {
			
			// Corrupt or truncated data yields null, just like an unknown class below.
			return null;
			
		} catch(ClassNotFoundException cnfe) {
			
			return null;
			
		}
		
		// This cast is unchecked, so data holding another type fails with ClassCastException only
		// where the caller uses the result.
		return (T) o;
	}
}
