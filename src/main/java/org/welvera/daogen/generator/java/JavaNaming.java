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
	 * Boxed types for query method parameters; lists and references have no mapping and give
	 * "Unknown".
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
			
		return "Unknown";
	}
}
