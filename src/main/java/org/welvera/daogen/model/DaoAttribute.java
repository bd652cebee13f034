/*
 * Holds one attribute of a model object: its name, its data type, a uniqueness flag, and an extra
 * data string. Only picklist, list and reference types may read or write that string; getData and
 * setData throw a RuntimeException for every other type. Attributes are ordered by name ignoring
 * case, and then by type.
 */
package org.welvera.daogen.model;

import org.welvera.daogen.parse.Token.DataType;

public class DaoAttribute implements Comparable<DaoAttribute>
{

    private String name = "";
    /**
     * Stays null until it is set. The three-argument constructor stores this without checking the
     * type, but only picklist, list and reference types can read it back through getData.
     */
    private String data = null;
    /**
     * Starts as undefined, so an attribute built from a name alone rejects getData and setData
     * until setType gives it a picklist, list or reference type.
     */
    private DataType type = DataType.undefined;
    private boolean unique = false;

    public DaoAttribute(String name)
    {
        this.name = name;
    }

    public DaoAttribute(String name, DataType type)
    {
        this.name = name;
        this.type = type;
    }

    public DaoAttribute(String name, DataType type, String data)
    {
        this.name = name;
        this.type = type;
        this.data = data;
    }

    public String getName()
    {
        return this.name;
    }

    public void setName(String name)
    {
        this.name = name;
    }
    
    public boolean getUnique()
    {
        return this.unique;
    }
    
    public void setUnique(boolean unique)
    {
        this.unique = unique;
    }

    /**
     * The type check here matches the one in setData, so any value setData accepted can be read
     * back.
     */
    public String getData()
    {
        if (type == DataType.picklist || type == DataType.list || type == DataType.reference)
        {
            return this.data;
        }
        throw new RuntimeException("Internal Error: DaoAttribute.getData() called on data type " +
                "that does not store data. Attribute="+name+" Type="+type.toString());
    }

    public void setData(String data)
    {
        if (type == DataType.picklist || type == DataType.list || type == DataType.reference)
        {
            this.data = data;
            return;
        }
        throw new RuntimeException("Internal Error: DaoAttribute.setData() called on data type that does not store data");
    }

    public DataType getType()
    {
        return this.type;
    }

    /**
     * Changing the type leaves data untouched, so a switch from list to reference keeps the
     * earlier string.
     */
    public void setType(DataType type)
    {
        this.type = type;
    }

    public int compareTo(DaoAttribute other)
    {
        // Names that differ only in case are never ordered by their spelling; they fall through to
        // comparing by type. Names that differ in more than case are compared ignoring case, so
        // "apple" sorts before "Zed".
        if (!this.name.equalsIgnoreCase(other.name))
        {
            return this.name.compareToIgnoreCase(other.name);
        }
        return this.type.compareTo(other.type);
    }
}
