/*
 * Writes Java source for model classes built from parsed DAO objects, plus one shared EmailAddress
 * value class. generateModel first stores the object and its attributes in fields. It then emits
 * the headers, fields, getters, setters and a compareTo, in that order. The helper methods read
 * those fields, so they depend on generateModel having set them first. Each attribute type picks
 * its own field form: a reference is held only as a long id, a list as a List that is created on
 * first use. Factory output is handed to GenerateJavaFactory.
 */
package org.welvera.daogen.generator.java;

import java.io.PrintWriter;

import org.welvera.daogen.generator.GenerateModel;
import org.welvera.daogen.model.DaoAttribute;
import org.welvera.daogen.model.DaoModel;
import org.welvera.daogen.model.DaoObject;
import org.welvera.daogen.model.NameHelper;
import org.welvera.daogen.parse.Token.DataType;

public class GenerateJavaModel extends GenerateModel
{
	/**
	 * Attributes of the object being generated, set by generateModel and read by the header,
	 * getter, setter and comparator helpers.
	 */
	private DaoAttribute[] attributes;
	/**
	 * Object being generated; its name names the class, and its query-result flag decides whether
	 * an id field and getId/setId are emitted.
	 */
	private DaoObject object;

	/**
	 * The emitted class wraps a String address that starts out empty, and orders addresses with
	 * String.compareTo, which is case-sensitive.
	 */
	@Override
	public void generateModelEmailAddress(PrintWriter out) 
	{
		// The EmailAddress class goes into the "dao" subpackage, and generateHeaders imports it
		// from there, so both must agree for generated code to compile.
		if(DaoModel.properties.containsKey("package"))
			out.println("package "+DaoModel.properties.getProperty("package")+".dao;");
		else
			out.println("package dao;");
		out.println();
		out.println("import java.lang.Comparable;");
		out.println();
		out.println("public class EmailAddress implements Comparable<EmailAddress> {");
		out.println();
		out.println("\tprivate String address = \"\";");
		out.println();
		out.println("\tpublic String toString() {");
		out.println("\t\treturn address;");
		out.println("\t}");
		out.println();
		out.println("\tpublic String get() {");
		out.println("\t\treturn address;");
		out.println("\t}");
		out.println();
		out.println("\tpublic void set(String address) {");
		out.println("\t\tthis.address = address;");
		out.println("\t}");
		out.println();
		out.println("\tpublic int compareTo(EmailAddress o) {");
		out.println("\t\treturn address.compareTo(o.get());");
		out.println("\t}");

		out.println("}");		
	}
	
	/**
	 * The shared fields are set before anything is written because every later step reads them;
	 * the class is named from the object name and is Comparable to itself.
	 */
	@Override
	public void generateModel(DaoObject object, PrintWriter out) 
	{
		attributes=object.getAttributes();
		this.object=object;
		generateHeaders(out);
		out.println("public class "+NameHelper.toCamelCase(this.object.getName())+" implements Comparable<"+NameHelper.toCamelCase(this.object.getName())+"> {");
		out.println();
		
		// Query results get no id, and generateGetters and generateSetters skip getId and setId on
		// the same flag, so the emitted accessors always match the fields.
		if(!object.getQueryResult())
			out.println("\tprivate long id = 0;");
		
		// The non-null initial values let the emitted compareTo call compareTo on date, string,
		// picklist and email fields without hitting null on a fresh object; a reference becomes a
		// long field named after the attribute plus Id; lists fall to the last branch and start as
		// null, which is why the list accessors create the ArrayList lazily.
		for(DaoAttribute attribute:attributes) {
			if(attribute.getType() == DataType.reference)
				out.println("\tprivate long "+JavaNaming.toAttribute(attribute)+"Id = 0;");
			else if(attribute.getType() == DataType.date)
				out.println("\tprivate "+JavaDatatypes.asDatatype(attribute)+" "+JavaNaming.toAttribute(attribute)+" = new Date();");
			else if(attribute.getType() == DataType.string || attribute.getType() == DataType.picklist)
				out.println("\tprivate "+JavaDatatypes.asDatatype(attribute)+" "+JavaNaming.toAttribute(attribute)+" = \"\";");
			else if(attribute.getType() == DataType.emailaddress)
				out.println("\tprivate "+JavaDatatypes.asDatatype(attribute)+" "+JavaNaming.toAttribute(attribute)+" = new EmailAddress();");
			else
				out.println("\tprivate "+JavaDatatypes.asDatatype(attribute)+" "+JavaNaming.toAttribute(attribute)+";");
		}
		
		generateGetters(out);
		generateSetters(out);		
		generateComparator(out);
		out.println();
		out.println("}");
	}
	
	@Override
	public String fileExtension()
	{
		return "java";
	}

	/**
	 * The returned array is a new copy from toArray, so a caller changing it leaves the list
	 * untouched; the element class is named by the attribute's data, and the null guard covers the
	 * list field, which starts out null.
	 */
	public void generateListGetter(PrintWriter out, DaoAttribute attribute) 
	{
		out.println();
		out.println("\tpublic "+NameHelper.toCamelCase(attribute.getData())+"[] get"+NameHelper.toCamelCase(attribute.getName())+"() {");
		if(attribute.getType() == DataType.list)
		{
			out.println("\t\tif("+JavaNaming.toAttribute(attribute)+" == null) {");
			out.println("\t\t\t"+JavaNaming.toAttribute(attribute)+" = new ArrayList<"+NameHelper.toCamelCase(attribute.getData())+">();");
			out.println("\t\t}");
		}			
		out.println("\t\treturn "+JavaNaming.toAttribute(attribute)+".toArray(new "+NameHelper.toCamelCase(attribute.getData())+"[0]);");
		out.println("\t}");
	}
	
	/**
	 * A reference exposes only its id, as getXId, to match the long field; no getter returns the
	 * referenced object.
	 */
	public void generateReferenceGetter(PrintWriter out, DaoAttribute attribute) 
	{
		out.println();
		out.println("\tpublic long get"+NameHelper.toCamelCase(attribute.getName())+"Id() {");
		out.println("\t\treturn "+JavaNaming.toAttribute(attribute)+"Id;");
		out.println("\t}");		
	}
	
	/**
	 * The return type comes from JavaDatatypes and the name from JavaNaming.toGetter, so boolean
	 * attributes get an "is" getter.
	 */
	public void generateGetter(PrintWriter out, DaoAttribute attribute) 
	{
		out.println();
		out.println("\tpublic "+JavaDatatypes.asDatatype(attribute)+" "+JavaNaming.toGetter(attribute)+"() {");
		out.println("\t\treturn "+JavaNaming.toAttribute(attribute)+";");
		out.println("\t}");		
	}
	
	/**
	 * Each attribute gets the getter form of its type, after getId for objects that are not query
	 * results.
	 */
	public void generateGetters(PrintWriter out) 
	{
		if(!object.getQueryResult()) {
			out.println();
			out.println("\tpublic long getId() {");
			out.println("\t\treturn id;");
			out.println("\t}");			
		}

		for(DaoAttribute attribute:attributes) {
			if(attribute.getType() == DataType.reference)
				generateReferenceGetter(out, attribute);
			else if(attribute.getType() == DataType.list)
				generateListGetter(out, attribute);
			else
				generateGetter(out, attribute);
		}			
	}
	
	/**
	 * Lists get addToX and removeFromX in place of a setter, with the parameter named after the
	 * element type; both create the list on first use so neither meets its null start, and remove
	 * drops only the first equal element, if any.
	 */
	public void generateListSetter(PrintWriter out, DaoAttribute attribute) 
	{
		out.println();
		out.println("\tpublic void addTo"+NameHelper.toCamelCase(attribute.getName())+"("+NameHelper.toCamelCase(attribute.getData())+" "+NameHelper.toAttributeCamelCase(attribute.getData())+") {");
		if(attribute.getType() == DataType.list)
		{
			out.println("\t\tif(this."+JavaNaming.toAttribute(attribute)+" == null) {");
			out.println("\t\t\tthis."+JavaNaming.toAttribute(attribute)+" = new ArrayList<"+NameHelper.toCamelCase(attribute.getData())+">();");
			out.println("\t\t}");
		}		
		out.println("\t\tthis."+JavaNaming.toAttribute(attribute)+".add("+NameHelper.toAttributeCamelCase(attribute.getData())+");");
		out.println("\t}");		

		out.println();
		out.println("\tpublic void removeFrom"+NameHelper.toCamelCase(attribute.getName())+"("+NameHelper.toCamelCase(attribute.getData())+" "+NameHelper.toAttributeCamelCase(attribute.getData())+") {");
		if(attribute.getType() == DataType.list)
		{
			out.println("\t\tif(this."+JavaNaming.toAttribute(attribute)+" == null) {");
			out.println("\t\t\tthis."+JavaNaming.toAttribute(attribute)+" = new ArrayList<"+NameHelper.toCamelCase(attribute.getData())+">();");
			out.println("\t\t}");
		}
		out.println("\t\tthis."+JavaNaming.toAttribute(attribute)+".remove("+NameHelper.toAttributeCamelCase(attribute.getData())+");");
		out.println("\t}");		
	}
	
	/**
	 * Sets only the referenced id, matching the long xId field and the getXId getter.
	 */
	public void generateReferenceSetter(PrintWriter out, DaoAttribute attribute) 
	{
		out.println();
		out.println("\tpublic void set"+NameHelper.toCamelCase(attribute.getName())+"Id(long "+JavaNaming.toAttribute(attribute)+"Id) {");
		out.println("\t\t this."+JavaNaming.toAttribute(attribute)+"Id = "+JavaNaming.toAttribute(attribute)+"Id;");
		out.println("\t}");		
	}
	
	/**
	 * The parameter has the same name as the field, so the emitted body needs this. to assign to
	 * the field.
	 */
	public void generateSetter(PrintWriter out, DaoAttribute attribute) 
	{
		out.println();
		out.println("\tpublic void "+JavaNaming.toSetter(attribute)+"("+JavaDatatypes.asDatatype(attribute)+" "+JavaNaming.toAttribute(attribute)+") {");
		out.println("\t\t this."+JavaNaming.toAttribute(attribute)+" = "+JavaNaming.toAttribute(attribute)+";");
		out.println("\t}");		
	}
	
	/**
	 * Same split as generateGetters: setId only for objects that are not query results, then one
	 * setter form per attribute type.
	 */
	public void generateSetters(PrintWriter out) 
	{
		if(!object.getQueryResult()) {
			out.println();
			out.println("\tpublic void setId(long id) {");
			out.println("\t\tthis.id = id;");
			out.println("\t}");		
		}
		
		for(DaoAttribute attribute:attributes) {
			if(attribute.getType() == DataType.list)
				generateListSetter(out, attribute);
			else if(attribute.getType() == DataType.reference)
				generateReferenceSetter(out, attribute);
			else
				generateSetter(out, attribute);
		}		
	}

	/**
	 * Imports are emitted only for the types the attributes need, found in one pass; the
	 * EmailAddress import names the same dao subpackage that the package line uses.
	 */
	public void generateHeaders(PrintWriter out) 
	{
		if(DaoModel.properties.containsKey("package"))
			out.println("package "+DaoModel.properties.getProperty("package")+".dao;");
		else
			out.println("package dao;");
		out.println();
		
		boolean hasList=false;
		boolean hasEmail=false;
		boolean hasDate=false;
		for(DaoAttribute attribute:attributes) {
			if(attribute.getType()==DataType.list)
				hasList=true;
			if(attribute.getType()==DataType.emailaddress)
				hasEmail=true;
			if(attribute.getType()==DataType.date)
				hasDate=true;
		}
		
		out.println("import java.lang.Comparable;");
		if(hasList) {
			out.println("import java.util.List;");
			out.println("import java.util.ArrayList;");
		}
		
		if(hasDate)
			out.println("import java.util.Date;");

		out.println();
		
		if(hasEmail) {
			if(DaoModel.properties.containsKey("package"))
				out.println("import "+DaoModel.properties.getProperty("package")+".dao.EmailAddress;");
			else 
				out.println("import dao.EmailAddress;");
		}

		// The blank line after the imports is written only when the email import was written.
		if(hasEmail)
			out.println();		
	}

	/**
	 * The emitted method compares attributes in declaration order and returns at the first one
	 * that differs, so earlier attributes decide first; lists and references are skipped, so two
	 * objects that differ only there compare as 0.
	 */
	public void generateComparator(PrintWriter out) 
	{
		out.println();
		out.println("\tpublic int compareTo("+NameHelper.toCamelCase(object.getName())+" o) {");
		
		
		for(DaoAttribute attribute:attributes) {
			if(attribute.getType() == DataType.list || attribute.getType() == DataType.reference )
				continue;
			// Numeric fields are primitive long or double and compare with <, for example 3
			// against 5 gives -1.
			if(attribute.getType() == DataType.integer|| attribute.getType() == DataType.number)
			{
				out.println("\t\tif("+JavaNaming.toAttribute(attribute)+"!=o."+JavaNaming.toGetter(attribute)+"()) {");
				out.println("\t\t\tif(this."+JavaNaming.toAttribute(attribute)+" < o."+JavaNaming.toGetter(attribute)+"()) return -1; else return 1;");
				out.println("\t\t}");
			}
			else if(attribute.getType() == DataType.bool)
			{
				// true sorts before false: with this true and o false the result is -1; the field
				// is read directly on o because both are the same class.
				out.println("\t\tif("+JavaNaming.toAttribute(attribute)+"!=o."+JavaNaming.toAttribute(attribute)+") {");
				out.println("\t\t\tif(this."+JavaNaming.toAttribute(attribute)+") return -1; else return 1;");
				out.println("\t\t}");
			}
			else
			{
				// Strings, dates and EmailAddress are all Comparable and are ordered with their
				// own compareTo.
				out.println("\t\tif("+JavaNaming.toAttribute(attribute)+".compareTo(o."+JavaNaming.toGetter(attribute)+"())!=0) {");
				out.println("\t\t\treturn "+JavaNaming.toAttribute(attribute)+".compareTo(o."+JavaNaming.toGetter(attribute)+"());");			
				out.println("\t\t}");
			}
		}
		
		out.println("\t\treturn 0;");
		out.println("\t}");	
	}

	@Override
	public String factoryObjectFilename(DaoObject object) 
	{
		// The factory file name is the camel-cased object name plus Factory.java.
		return NameHelper.toCamelCase(object.getName())+"Factory.java";
	}

	@Override
	public void generateFactoryObject(DaoObject object, PrintWriter out) 
	{
		// A new GenerateJavaFactory is built for each object.
		new GenerateJavaFactory(object,out).generate(object, out);
	}
}
