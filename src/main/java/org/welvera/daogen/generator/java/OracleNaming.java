/*
 * Names Oracle tables and columns by underscoring object and attribute names, and maps attribute
 * types to Oracle column types. Strings use nvarchar2 with their maxlength width, or 250 with a
 * warning, and booleans are stored as integer.
 */
package org.welvera.daogen.generator.java;

import org.welvera.daogen.Log;
import org.welvera.daogen.model.DaoAttribute;
import org.welvera.daogen.model.DaoObject;
import org.welvera.daogen.model.DaoRule;
import org.welvera.daogen.model.NameHelper;
import org.welvera.daogen.parse.Token;
import org.welvera.daogen.parse.Token.DataType;

public class OracleNaming extends DatabaseNaming 
{
	@Override
	public String toTable(DaoObject object) {
		return NameHelper.toUnderscored(object.getName());		
	}

	@Override
	public String toColumn(DaoAttribute attribute) {
		return NameHelper.toUnderscored(attribute.getName());		
	}
	
	@Override
	public String toDataType(DaoAttribute attribute, DaoObject object) {
		DataType type=attribute.getType();
		
		if(type==DataType.integer)
			return "integer";
		else if(type==DataType.string)
		{
			// Only the first maxlength rule counts, and its data becomes the width, so a rule of
			// 80 gives nvarchar2(80).
			DaoRule[] list=object.getRules(attribute.getName(), Token.RuleType.maxlength);
			if(list.length==0) {
				Log.log("warning", "Maximum length rule not specified for "+object.getName()+" -> "+attribute.getName()+". Assuming 250 characters.");
				return "nvarchar2(250)";
			}
			return "nvarchar2("+list[0].getData()+")";
		}
		else if(type==DataType.picklist)
			return "nvarchar2(250)";
		else if(type==DataType.date)
			return "timestamp";
		else if(type==DataType.number)
			return "number";
		else if(type==DataType.bool)
			return "integer";
			
		// Types with no branch here, such as reference, list and emailaddress, give "Unknown".
		return "Unknown";
	}
}
