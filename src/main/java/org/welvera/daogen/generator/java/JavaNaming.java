package org.welvera.daogen.generator.java;

import org.welvera.daogen.model.DaoAttribute;
import org.welvera.daogen.model.DaoObject;
import org.welvera.daogen.model.NameHelper;
import org.welvera.daogen.parse.Token;
import org.welvera.daogen.parse.Token.DataType;

public class JavaNaming
{
	public static String toClass(DaoObject object) {
		return NameHelper.toCamelCase(object.getName());
	}
	
	public static String toGetter(DaoAttribute attribute) {
		if(attribute.getType()==Token.DataType.bool)
			return "is"+NameHelper.toCamelCase(attribute.getName());
		return "get"+NameHelper.toCamelCase(attribute.getName());
	}
	
	public static String toSetter(DaoAttribute attribute) {
		return "set"+NameHelper.toCamelCase(attribute.getName());
	}
	
	public static String toAttributeName(DaoAttribute attribute) {
		return NameHelper.toCamelCase(attribute.getName());
	}

	public static String toAttribute(DaoAttribute attribute) {
		return NameHelper.toAttributeCamelCase(attribute.getName());
	}

	/**
	 * Boxed types for query method parameters; a reference is the referenced id, and lists have
	 * no mapping and give "Unknown".
	 */
	public static String toAttributeType(DaoAttribute attribute) {
		DataType type=attribute.getType();
		
		if(type==DataType.integer)
			return "Long";
		else if(type==DataType.string)
			return "String";
		else if(type==DataType.date)
			return "Date";
		else if(type==DataType.number)
			return "Double";
		else if(type==DataType.bool)
			return "Boolean";
		else if(type==DataType.picklist)
			return "String";
		else if(type==DataType.emailaddress)
			return "EmailAddress";
		else if(type==DataType.reference)
			return "Long";
			
		return "Unknown";
	}

	/**
	 * Suffix for PreparedStatement set/ResultSet get calls; email addresses travel as String,
	 * dates as Timestamp.
	 */
	public static String toJdbcAttributeType(DaoAttribute attribute) 
	{
		DataType type=attribute.getType();
		
		if(type==DataType.integer)
			return "Long";
		else if(type==DataType.string)
			return "String";
		else if(type==DataType.date)
			return "Timestamp";
		else if(type==DataType.number)
			return "Double";
		else if(type==DataType.bool)
			return "Boolean";
		else if(type==DataType.picklist)
			return "String";
		else if(type==DataType.emailaddress)
			return "String";
		else if(type==DataType.reference)
			return "Long";
			
		return "Unknown";
	}

	/**
	 * Text as it must stand between the double quotes of a Java string literal, with backslashes
	 * and double quotes escaped; null gives "null", as in string concatenation.
	 */
	public static String toLiteral(String text)
	{
		return String.valueOf(text).replace("\\","\\\\").replace("\"","\\\"");
	}

	/**
	 * Statement that binds value to parameter i of the statement s: dates as Timestamp, email
	 * addresses as their String.
	 */
	public static String toBindStatement(DaoAttribute attribute, int i, String value)
	{
		if(attribute.getType()==DataType.date)
			value="new java.sql.Timestamp("+value+".getTime())";
		else if(attribute.getType()==DataType.emailaddress)
			value=value+".get()";
		return "s.set"+toJdbcAttributeType(attribute)+"("+i+","+value+");";
	}

	/**
	 * Statement that reads column i of results into item: a reference into its id, an email
	 * address from its String.
	 */
	public static String toReadStatement(DaoAttribute attribute, int i)
	{
		String value="results.get"+toJdbcAttributeType(attribute)+"("+i+")";
		if(attribute.getType()==DataType.reference)
			return "item."+toSetter(attribute)+"Id("+value+");";
		if(attribute.getType()==DataType.emailaddress)
			return "item."+toGetter(attribute)+"().set("+value+");";
		return "item."+toSetter(attribute)+"("+value+");";
	}
}
