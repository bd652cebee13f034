/*
 * Declares how a database backend names tables and columns and which SQL type an attribute's
 * column gets.
 */
package org.welvera.daogen.generator.java;

import org.welvera.daogen.model.DaoAttribute;
import org.welvera.daogen.model.DaoObject;

public abstract class DatabaseNaming 
{
	public abstract String toTable(DaoObject object);
	public abstract String toColumn(DaoAttribute attribute);
	public abstract String toDataType(DaoAttribute attribute, DaoObject object);
}
