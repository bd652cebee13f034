/*
 * Maps an attribute's declared type to the Java type used for its model field, getter and setter.
 * A type with no mapping is logged as severe and yields "unknown".
 */
package org.welvera.daogen.generator.java;

import org.welvera.daogen.Log;
import org.welvera.daogen.model.DaoAttribute;
import org.welvera.daogen.model.NameHelper;
import org.welvera.daogen.parse.Token;

public class JavaDatatypes 
{
	public static String asDatatype(DaoAttribute attribute) 
	{
		if(attribute.getType()==Token.DataType.bool)
			return "boolean";
		if(attribute.getType()==Token.DataType.date)
			return "Date";
		if(attribute.getType()==Token.DataType.emailaddress)
			return "EmailAddress";
		if(attribute.getType()==Token.DataType.integer)
			return "long";
		// A list becomes a List of the element class named by the attribute's data.
		if(attribute.getType()==Token.DataType.list)
			return "List<"+NameHelper.toCamelCase(attribute.getData())+">";
		if(attribute.getType()==Token.DataType.number)
			return "double";
		if(attribute.getType()==Token.DataType.picklist)
			return "String";
		// A reference maps to the referenced class name, even though the model stores references
		// as a long id.
		if(attribute.getType()==Token.DataType.reference)
			return NameHelper.toCamelCase(attribute.getData());
		if(attribute.getType()==Token.DataType.string)
			return "String";
		Log.log("severe", "Could not convert "+attribute.getType().toString()+" to java data type.");
		return "unknown";
	}
}
