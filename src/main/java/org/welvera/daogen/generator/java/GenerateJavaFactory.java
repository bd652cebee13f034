/*
 * Writes the Java source of a data-access factory class for one DaoObject, in MySQL or Oracle SQL
 * chosen from the static DaoModel.database. The constructor picks a DatabaseNaming for table,
 * column and type names. generate then prints the package, imports and class header and calls the
 * generate* helpers in turn, each appending public methods to the generated class: setup, get,
 * getAll, delete, insert, update, counts and finders per attribute combination. All helpers share
 * the object, attributes, out and db fields, so generate must set attributes before any helper
 * runs. Column order is fixed by generateSelectColumns and read back by position in
 * generateReadColumns.
 */
package org.welvera.daogen.generator.java;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.welvera.daogen.model.DaoAttribute;
import org.welvera.daogen.model.DaoModel;
import org.welvera.daogen.model.DaoObject;
import org.welvera.daogen.model.NameHelper;
import org.welvera.daogen.parse.Token;

/**
 * Generate a Java Factory class to control insertion,
 * deletion, and modification of a given object. 
 */
public class GenerateJavaFactory {

	/**
	 * The object whose factory is generated. It is set by the constructor and again by generate,
	 * and every helper reads it for its name, table, display order and indexes.
	 */
	private DaoObject object;
	/**
	 * Writer for every generated method body. The generate* helpers write here rather than to the
	 * writer passed to generate.
	 */
	private PrintWriter out;
	/**
	 * Attributes of the object, filled only by generate. List-typed attributes stay in the array,
	 * but every SQL builder below skips them because they have no column.
	 */
	private DaoAttribute attributes[];
	
	/**
	 * Dialect-specific naming for tables, columns and SQL types. It stays null until the
	 * constructor picks a scheme.
	 */
	private DatabaseNaming db=null;
	
	/**
	 * Only DaoModel.MYSQL and DaoModel.ORACLE pick a naming scheme. Any other value of
	 * DaoModel.database leaves db null, and every generator method below reads db, so
	 * DaoModel.database must be one of the two before this constructor runs.
	 */
	public GenerateJavaFactory(DaoObject object,PrintWriter out) {
		this.object=object;
		this.out=out;
		// The dialect is global to the whole run and is read from DaoModel, not from the object
		// being generated.
		switch(DaoModel.database) {
			case DaoModel.MYSQL: db=new MysqlNaming(); break;
			case DaoModel.ORACLE: db=new OracleNaming(); break;
		}
	}

	public void generate(DaoObject object,PrintWriter out) {
		// Helpers read this array, so it must be set here before the first of them runs below.
		// Setting both fields here lets generate be called for another object, though helper
		// output still goes to the writer given to the constructor.
		this.attributes=object.getAttributes();
		this.object=object;
		
		// With a package property p the class goes into p.dao, so shop becomes package shop.dao.
		// Without the property the package is plain dao.
		if (DaoModel.properties.containsKey("package")) {
			out.println("package "+DaoModel.properties.getProperty("package") + ".dao;");
		} else {
			out.println("package dao;");
		}
		out.println();
		// IOException is the one checked exception every generated method throws, each
		// SQLException being wrapped in it.
		out.println("import java.sql.Connection;");
		out.println("import java.sql.PreparedStatement;");
		out.println("import java.sql.ResultSet;");
		out.println("import java.sql.SQLException;");
		out.println("import javax.sql.DataSource;");
		out.println("import java.util.List;");
		out.println("import java.util.ArrayList;");
		out.println("import java.io.IOException;");
		out.println("import java.util.Date;");
		out.println();
		// The factory class name comes from NameHelper.toCamelCase of the object name, while the
		// item type inside the methods comes from JavaNaming.toClass.
		out.println("public class "+NameHelper.toCamelCase(this.object.getName())+"Factory {");
		out.println();
		// Each generated method takes a fresh connection from this DataSource and closes it before
		// returning, so the factory holds no connection between calls.
		out.println("	private DataSource dataSource=null;");
		out.println();
		out.println("	public "+NameHelper.toCamelCase(this.object.getName())+"Factory(DataSource dataSource) {");
		out.println("		this.dataSource = dataSource;");
		out.println("	}");
				
		// The call order here is the order in which the methods appear in the generated class.
		// generateByAttributes adds a variable number of methods, three per attribute combination
		// or index.
		generateSetupFunction();
		generatePostSetupFunction();
		generateGetterFunction();
		generateGetAllFunction();
		generateDeleteFunction();
		generateDeleteAllFunction();
		generateInsertFunction();
		generateUpdateFunction();
		generateCountFunction();
		generateByAttributes();
		
		
		out.println();
		out.println("}");
	}
	/**
	 * Emits setup(), which creates the table. MySQL uses create table if not exists with an
	 * auto_increment bigint id. Oracle gets a plain create table with an integer id, and the
	 * generated code treats the ORA-00955 already-exists error as success.
	 */
	private void generateSetupFunction() {
		out.println("	/**");
		out.println("	 * Setup is called during factory initialization to ");
		out.println("	 * allow any initialization to be done before this ");
		out.println("	 * factory object is used.");
		out.println("	 */");
		out.println("	public void setup() throws IOException {");
		out.println();
		out.println("		//Create the database table if it does not exist.");
		out.println("		Connection c=null;");
		out.println("		PreparedStatement s=null;");
		out.println("		try {");
		out.println("			c=dataSource.getConnection();");
		out.println("			s=c.prepareStatement(");
 		if (DaoModel.database==DaoModel.ORACLE)
			out.println("				\"create table "+db.toTable(object)+" (\" +");
		else
			out.println("				\"create table if not exists "+db.toTable(object)+" (\" +");
		if (DaoModel.database==DaoModel.ORACLE)
			out.println("				\"id integer primary key\"+");
		else
			out.println("				\"id bigint auto_increment primary key\"+");
		// Columns follow attribute order, skipping lists. A reference becomes an integer column
		// with an _id suffix holding the referenced row's id. An email address gets a fixed
		// varchar(300) instead of the naming scheme's type.
		for (int i=0;i<attributes.length;i++) {
			DaoAttribute attribute=this.attributes[i];
			if (attribute.getType()==Token.DataType.list)
				continue;
			// Each column starts with its comma, so no comma is left before the closing
			// parenthesis emitted below, whichever attribute comes last.
			if (attribute.getType()==Token.DataType.reference)
				out.print("				\","+db.toColumn(attribute)+"_id integer");
			else if (attribute.getType()==Token.DataType.emailaddress) {
				out.print("				\","+db.toColumn(attribute)+" varchar(300)");
			} else
				out.print("				\","+db.toColumn(attribute)+" "+db.toDataType(attribute,this.object));
			out.println("\"+");
		}
		// MySQL tables are created with utf8 and the innodb engine, while Oracle takes only the
		// closing parenthesis.
		if (DaoModel.database==DaoModel.ORACLE)
			out.println("				\")\");");
		else
			out.println("				\")DEFAULT CHARSET=utf8 ENGINE=innodb\");");
		out.println("			s.execute();");
		out.println("			s.close();");
		out.println("			s=null;");
		out.println("		} catch(SQLException e) {");
		// The statement is closed on every error. The connection is closed and the error rethrown
		// only when the message lacks ORA-00955; otherwise control falls through to the close
		// after the catch, and setup returns normally.
		out.println("			if(s!=null) { try { s.close(); } catch(Exception f){} }");
		// ORA-00955: the table already exists
		out.println("			if(!e.toString().contains(\"ORA-00955\")) {");
		out.println("			if(c!=null) { try { c.close(); } catch(Exception f){} }");
		out.println("				throw new IOException(e.toString());");
		out.println("			}");
		out.println("		}");
		out.println();
		out.println("		if(c!=null) { try { c.close(); } catch(Exception f){} }");
		out.println("	}");
		out.println();
	}	
	
	/**
	 * Emits a postSetup() hook for the generated class whose body is empty.
	 */
	private void generatePostSetupFunction() {
		out.println("	/**");
		out.println("	 * Post-setup is called when the DAO layer has completed ");
		out.println("	 * initalisation of all DAO objects. ");
		out.println("	 */");
		out.println("	public void postSetup() throws IOException {");
		out.println();
		out.println("    }");
		out.println();
	}
	
	/**
	 * Emits get(id), which selects one row by id and returns the filled item. It returns null when
	 * no row matches, and only the first row of the result is read.
	 */
	private void generateGetterFunction() {
		out.println("    /**");
		out.println("     * Retrieve an object from the <i>"+object.getName()+"</i> data source. ");
		out.println("     */");
		out.println("    public "+JavaNaming.toClass(object)+" get(long id) throws IOException {");
		out.println("        Connection c=null;");
		out.println("        PreparedStatement s=null;");
		out.println("        ResultSet results=null;");
		out.println("        "+JavaNaming.toClass(object)+" item=null;");
		out.println("        try {");
		out.println("            c=dataSource.getConnection();");
		out.println("            s=c.prepareStatement(");
		// The select list and its reader come from the same pair of helpers as getAll and getBy,
		// so changing either helper changes all three methods.
		generateSelectColumns();
		out.println("                \"from "+db.toTable(object)+" \" +");
		out.println("                \"where id=?\");");
		out.println("            s.setLong(1,id);");
		out.println("            results=s.executeQuery();");
		out.println("            if(results.next()) {");
		out.println("                item=new "+JavaNaming.toClass(object)+"();");
		generateReadColumns();
		out.println("            }");
		out.println("            results.close();");
		out.println("            results=null;");
		out.println("            s.close();");
		out.println("            s=null;");
		out.println("            c.close();");
		out.println("            c=null;");
		out.println("        } catch(SQLException e) {");
		out.println("            if(results!=null) { try { results.close(); } catch(Exception f){} }");
		out.println("            if(s!=null) { try { s.close(); } catch(Exception f){} }");
		out.println("            if(c!=null) { try { c.close(); } catch(Exception f){} }");
		out.println("            throw new IOException(e.toString());");
		out.println("        }");
		out.println();
		out.println("        return item;");
		out.println("    }");
		out.println();		
	}

	/**
	 * The column that holds an attribute: a reference is stored as the referenced id in
	 * "<name>_id".
	 */
	private String toColumn(DaoAttribute attribute) {
		if (attribute.getType()==Token.DataType.reference)
			return db.toColumn(attribute)+"_id";
		return db.toColumn(attribute);
	}

	/**
	 * Prints the select list that get, getAll and getBy share.
	 */
	private void generateSelectColumns() {
		// The select list is id followed by every non-list attribute in declaration order, with
		// references read from their "_id" column. generateReadColumns depends on this exact order.
		out.print("                \"select id");
		// For attributes whose columns are name, tags (a list) and owner (a reference), this
		// prints select id,name,owner_id followed by one space before the from clause the caller
		// adds.
		for (DaoAttribute attribute:attributes) {
			if (attribute.getType()==Token.DataType.list)
				continue;
			out.print(","+toColumn(attribute));
		}
		out.println(" \"+");
	}

	/**
	 * Prints the reader of the columns that generateSelectColumns selects into item.
	 */
	private void generateReadColumns() {
		// Column 1 is always id, so attribute positions start at 2.
		out.println("                item.setId(results.getLong(1));");
		int i=2;
		for (DaoAttribute attribute:attributes) {
			if (attribute.getType()==Token.DataType.list)
				continue;
			// Continuing the example, name is read from position 2 and owner from position 3. Tags
			// is skipped here just as it was in the select list, so the counter advances only for
			// columns that were selected.
			out.println("                "+JavaNaming.toReadStatement(attribute,i));
			i++;
		}
	}

	/**
	 * Prints the bind calls for insert. With withId the id takes position 1 and attributes follow
	 * from 2; without it, attributes start at 1. A reference binds the referenced id through its
	 * getter name plus Id, and other types go through JavaNaming.toBindStatement, in the same
	 * order as insert's column list.
	 */
	private void generateInsertBindings(boolean withId) {
		int i=0;
		if (withId) {
			i++;
			out.println("			s.setLong("+i+",item.getId());");
		}
		for (DaoAttribute attribute:attributes) {
			if (attribute.getType()==Token.DataType.list)
				continue;
			i++;
			if (attribute.getType()==Token.DataType.reference)
				out.println("            s.setLong("+i+",item."+JavaNaming.toGetter(attribute)+"Id());");
			else
				out.println("            "+JavaNaming.toBindStatement(attribute,i,"item."+JavaNaming.toGetter(attribute)+"()"));
		}
	}
	/**
	 * Emits insert(item), which returns the same item with its id set. The id column is included
	 * whenever an id is known. Otherwise the id is left to the database on MySQL or drawn from a
	 * sequence on Oracle.
	 */
	private void generateInsertFunction() {
		out.println("    /**");
		out.println("     * Add a new <i>"+object.getName()+"</i> object to the data source. ");
		out.println("     */");
		out.println("    public "+JavaNaming.toClass(object)+" insert("+JavaNaming.toClass(object)+" item) throws IOException {");
		out.println("        Connection c=null;");
		out.println("        PreparedStatement s=null;");
		// os and rs exist only in Oracle output, for the sequence lookup, and are closed again in
		// the finally block.
		if (DaoModel.database==DaoModel.ORACLE) {
			out.println("		java.sql.Statement os = null;");
			out.println("		ResultSet rs = null;");
		}
		out.println();
		out.println("        try {");
		out.println("            c=dataSource.getConnection();");
		out.println();
		if (DaoModel.database==DaoModel.ORACLE) { 
			// On Oracle an item with id 0 gets its id from the object_uid sequence before the
			// insert. As a result the Oracle statement always lists the id column and binds it
			// first.
			out.println("			if(item.getId()==0) {");
			out.println("				os = c.createStatement();");
			out.println("				rs = os.executeQuery(\"select object_uid.nextval from dual\");");
			out.println("				if(rs.next())");
			out.println("					item.setId(rs.getLong(1));");
			out.println("				os.close();");
			out.println("				os=null;");
			out.println("				rs.close();");
			out.println("				rs=null;");
			out.println("			}");
			out.println();
		}
		out.println("			s=c.prepareStatement(");
		out.println("				\"insert into "+db.toTable(object)+" (\"+");
		if (DaoModel.database==DaoModel.ORACLE) {
			out.println("					\"id, \"+");
		} else {
			// On MySQL the id column and its placeholder are added at run time only when the item
			// already has a positive id; otherwise auto_increment fills it. With columns a and b,
			// an item with id 7 gives insert into T (id, a, b) values(?,?,?), and an item with id
			// 0 gives (a, b) values(?,?).
			out.println("					((item.getId()>0)?\"id, \":\"\")+");
		}
		out.print("                    \"");
		// i counts the non-list columns written, and the placeholder loop below emits exactly that
		// many question marks.
		int i=0;
		for (DaoAttribute attribute:attributes) {
			if (attribute.getType()==Token.DataType.list)
				continue;
			if (i>0) {
				out.println(", \"+");
				out.print("                    \"");
			}
			out.print(toColumn(attribute));
			i++;
		}
		out.println(") \"+");
		out.print("                \"values(");
		if (DaoModel.database==DaoModel.ORACLE) {
			out.print("?,");
		} else {
			out.print("\"+(item.getId()>0?\"?,\":\"\")+\"");
		}
		for (int j=0;j<i;j++) {
			if (j>0)
				out.print(",");
			out.print("?");
		}
		// MySQL hands back the id that auto_increment gave only when asked for it here.
		out.println(")\""+(DaoModel.database==DaoModel.MYSQL ? ", java.sql.Statement.RETURN_GENERATED_KEYS" : "")+");");
		
		// MySQL output needs both binding layouts. The generated code chooses between them at run
		// time by the same id test that shaped the SQL, so placeholder positions match.
		if (DaoModel.database==DaoModel.ORACLE) {
			generateInsertBindings(true);
		} else {
			out.println("			if(item.getId()>0) {");
			generateInsertBindings(true);
			out.println("			} else {");
			generateInsertBindings(false);
			out.println("			}");
		}

		out.println("            s.execute();");
		if (DaoModel.database==DaoModel.MYSQL) {
			out.println("            // Discover the unique id allocated to the new record");
			// The generated key is read with getInt and stored as the item's id.
			out.println("            ResultSet r = s.getGeneratedKeys();");
			out.println("            if (r.next()) {");
			out.println("            	item.setId(r.getInt(1));");
			out.println("            }");
			out.println("            r.close();");
			out.println("            r=null;");
		}
		out.println("            s.close();");
		out.println("            s=null;");
		out.println("            c.close();");
		out.println("            c=null;");
		out.println("        } catch(SQLException e) {");
		// Before rethrowing, the generated code prints each column and its value from the item to
		// standard error, with references shown as their _id value, and ends with a trailing comma
		// and space.
		out.println("            System.err.println(\"Problem duing inserting into table "+db.toTable(object)+". \"+");
		for (DaoAttribute attribute:this.attributes) {
			if (attribute.getType()==Token.DataType.list)
				continue;
			if (attribute.getType()==Token.DataType.reference)
				out.println("                \""+db.toColumn(attribute)+"_id=\"+item."+JavaNaming.toGetter(attribute)+"Id()+\", \"+ ");
			else
				out.println("                \""+db.toColumn(attribute)+"=\"+item."+JavaNaming.toGetter(attribute)+"()+\", \"+ ");
		}
		out.println("        \"\");");
		out.println("            throw new IOException(e.toString());");
		out.println("        } finally {");
		// The finally block closes whatever is still open. Each successful path has already closed
		// and nulled its resources, so these closes act only after an error.
		if (DaoModel.database==DaoModel.ORACLE) {
			out.println("            if(os!=null) { try { os.close(); } catch(Exception f){} }");
			out.println("            if(rs!=null) { try { rs.close(); } catch(Exception f){} }");
		}
		out.println("            if(s!=null) { try { s.close(); } catch(Exception f){} }");
		out.println("            if(c!=null) { try { c.close(); } catch(Exception f){} }");
		out.println("        }");
		out.println();
		out.println("        return item;");
		out.println("    }");
		out.println();
	}

	/**
	 * Emits update(item), which writes every non-list column of the row with the item's id.
	 * Positions run from 1 in attribute order and the id is bound last: with columns a and b the
	 * SQL is update T set a=?, b=? where id=?, and the id goes to position 3.
	 */
	private void generateUpdateFunction() {
		out.println("    /**");
		out.println("     * Update an object of type <i>"+object.getName()+"</i> the ");
		out.println("     * data source. ");
		out.println("     */");
		out.println("    public void update("+JavaNaming.toClass(object)+" item) throws IOException {");
		out.println("        Connection c=null;");
		out.println("        PreparedStatement s=null;");
		out.println();
		out.println("        try {");
		out.println("            c=dataSource.getConnection();");
		out.println("            s=c.prepareStatement(");
		out.print("                \"update "+db.toTable(object)+" set");
		// hasSet puts a comma before every column except the first.
		boolean hasSet=false;
		for (DaoAttribute column:attributes) {
			if (column.getType()==Token.DataType.list)
				continue;
			if (hasSet)
				out.print(",");
			else
				hasSet=true;
			out.print(" "+toColumn(column)+"=?");
		}
		out.println(" \"+");
		out.print("                \"where id=?");
		out.println("\");");
		int i=1;
		for (DaoAttribute attribute:attributes) {
			if (attribute.getType()==Token.DataType.list)
				continue;
			if (attribute.getType()==Token.DataType.reference)
				out.println("            s.setLong("+i+",item."+JavaNaming.toGetter(attribute)+"Id());");
			else
				out.println("            "+JavaNaming.toBindStatement(attribute,i,"item."+JavaNaming.toGetter(attribute)+"()"));
			i++;
		}
		// After the loop, i is one past the last attribute position, which is the placeholder of
		// the where clause.
		out.println("            s.setLong("+i+",item.getId());");
		out.println("            s.execute();");
		out.println("            s.close();");
		out.println("            s=null;");
		out.println("            c.close();");
		out.println("            c=null;");
		out.println("        } catch(SQLException e) {");
		out.println("            throw new IOException(e.toString());");
		out.println("        } finally {");
		out.println("            if(s!=null) { try { s.close(); } catch(Exception f){} }");
		out.println("            if(c!=null) { try { c.close(); } catch(Exception f){} }");
		out.println("        }");
		out.println();
		out.println("    }");
		out.println();		
	}

	/**
	 * Emits getAll(index, limit), which skips index rows and returns at most limit rows. Rows are
	 * ordered by the object's display order, or by id when no display order is set.
	 */
	private void generateGetAllFunction() {
		out.println("    /**");
		out.println("     * Retrieve a list of objects from the <i>"+object.getName()+"</i>");
		out.println("     * data source. ");
		out.println("     */");
		out.println("    public List<"+JavaNaming.toClass(object)+"> getAll(long index, long limit) throws IOException {");
		out.println("        List<"+JavaNaming.toClass(object)+"> list=new ArrayList<"+JavaNaming.toClass(object)+">();");
		out.println("        Connection c=null;");
		out.println("        PreparedStatement s=null;");
		out.println("        ResultSet results=null;");
		out.println("        try {");
		out.println("            c=dataSource.getConnection();");
		out.println("            s=c.prepareStatement(");
		
		if (DaoModel.database==DaoModel.ORACLE) {
			// Oracle pages by wrapping the query in two selects over ROWNUM. The inner select is
			// closed further down with a where ROWNUM bound.
			out.println("            \"select * from ( select a.*, ROWNUM rnum from (\"+");
		}
		
		generateSelectColumns();
		out.println("                \"from "+db.toTable(object)+" \" +");
		if (object.getDisplayOrder().length>0) {
			out.print("                \"order by ");
			for (DaoAttribute attribute:object.getDisplayOrder()) {
				// The comparison is by identity with the first display-order attribute, so only
				// that attribute is printed without a leading comma.
				if (attribute!=object.getDisplayOrder()[0])
					out.print(", ");
				out.print(toColumn(attribute));
			}
			out.println(" \" +");
		} else {
			out.println("                \"order by id \" +");
		}
		if (DaoModel.database==DaoModel.ORACLE) {
			// The generated code concatenates index and limit into the SQL at run time. For index
			// 20 and limit 10, Oracle keeps rows with ROWNUM <= 30 and then rnum > 20, which is
			// rows 21 to 30. MySQL gets limit 20,10, which selects the same rows.
			out.println("               \") a where ROWNUM <= \"+(index+limit)+\" ) where rnum  > \"+index+\"\"");
		}
		if (DaoModel.database==DaoModel.MYSQL) {
			out.println("                \"limit \"+index+\",\"+limit");
		}
		out.println("                );");
		out.println("            results=s.executeQuery();");
		out.println("            while(results.next()) {");
		out.println("                "+JavaNaming.toClass(object)+" item=new "+JavaNaming.toClass(object)+"();");
		generateReadColumns();
		out.println("                list.add(item);");
		out.println("            }");
		out.println("            results.close();");
		out.println("            results=null;");
		out.println("            s.close();");
		out.println("            s=null;");
		out.println("            c.close();");
		out.println("            c=null;");
		out.println("        } catch(SQLException e) {");
		out.println("            if(results!=null) { try { results.close(); } catch(Exception f){} }");
		out.println("            if(s!=null) { try { s.close(); } catch(Exception f){} }");
		out.println("            if(c!=null) { try { c.close(); } catch(Exception f){} }");
		out.println("            throw new IOException(e.toString());");
		out.println("        }");
		out.println();
		out.println("        return list;");
		out.println("    }");
		out.println();		
	}	

	/**
	 * Emits countAll(), which returns the table's row count, or 0 if the query yields no row.
	 */
	private void generateCountFunction() {
		out.println("	/**");
		out.println("	 * Count the number of objects from the <i>"+object.getName()+"</i>");
		out.println("	 * data source. ");
		out.println("	 */");
		out.println("	public long countAll() throws IOException {");
		out.println("		Connection c=null;");
		out.println("		PreparedStatement s=null;");
		out.println("		ResultSet results=null;");
		out.println("		long count=0;");
		out.println("		try {");
		out.println("			c=dataSource.getConnection();");
		out.println("			s=c.prepareStatement(");
		out.println("				\"select count(1) \"+");
		out.println("				\"from "+db.toTable(object)+" \"");
		out.println("				);");
		out.println("			results=s.executeQuery();");
		out.println("			if(results.next())");
		out.println("				count=results.getLong(1);");
		out.println("			results.close();");
		out.println("			results=null;");
		out.println("			s.close();");
		out.println("			s=null;");
		out.println("			c.close();");
		out.println("			c=null;");
		out.println("		} catch(SQLException e) {");
		out.println("			if(results!=null) { try { results.close(); } catch(Exception f){} }");
		out.println("			if(s!=null) { try { s.close(); } catch(Exception f){} }");
		out.println("			if(c!=null) { try { c.close(); } catch(Exception f){} }");
		out.println("			throw new IOException(e.toString());");
		out.println("		}");
		out.println();
		out.println("		return count;");
		out.println("	}");
		out.println();		
	}
	
	/**
	 * Emits delete(id), which removes the row with that id. No error is raised when no row
	 * matches, because the affected count is not checked.
	 */
	private void generateDeleteFunction() {
		out.println("    /**");
		out.println("     * Permanently remove an object from the <i>"+object.getName()+"</i>");
		out.println("     * data source. ");
		out.println("     */");
		out.println("    public void delete(long id) throws IOException {");
		out.println("        Connection c=null;");
		out.println("        PreparedStatement s=null;");
		out.println("        try {");
		out.println("            c=dataSource.getConnection();");
		out.println("            s=c.prepareStatement(");
		out.println("                \"delete from "+db.toTable(object)+" \"+");
		out.println("                \"where id=?\");");
		out.println("            s.setLong(1,id);");
		out.println("            s.execute();");
		out.println("            s.close();");
		out.println("            s=null;");
		out.println("            c.close();");
		out.println("            c=null;");
		out.println("        } catch(SQLException e) {");
		out.println("            if(s!=null) { try { s.close(); } catch(Exception f){} }");
		out.println("            if(c!=null) { try { c.close(); } catch(Exception f){} }");
		out.println("            throw new IOException(e.toString());");
		out.println("        }");
		out.println();
		out.println("    }");
		out.println();		
	}

	/**
	 * Emits deleteAll(), which removes every row of the table with an unconditioned delete.
	 */
	private void generateDeleteAllFunction() {
		out.println("    /**");
		out.println("     * Permanently remove all objects from the <i>"+object.getName()+"</i>");
		out.println("     * data source. ");
		out.println("     */");
		out.println("    public void deleteAll() throws IOException {");
		out.println("        Connection c=null;");
		out.println("        PreparedStatement s=null;");
		out.println("        try {");
		out.println("            c=dataSource.getConnection();");
		out.println("            s=c.prepareStatement(\"delete from "+db.toTable(object)+"\"); ");
		out.println("            s.execute();");
		out.println("            s.close();");
		out.println("            s=null;");
		out.println("            c.close();");
		out.println("            c=null;");
		out.println("        } catch(SQLException e) {");
		out.println("            if(s!=null) { try { s.close(); } catch(Exception f){} }");
		out.println("            if(c!=null) { try { c.close(); } catch(Exception f){} }");
		out.println("            throw new IOException(e.toString());");
		out.println("        }");
		out.println();
		out.println("    }");
		out.println();		
	}	

	/**
	 * Emits getBy, countBy and deleteBy for each single attribute and each pair of attributes,
	 * then for each declared index.
	 */
	private void generateByAttributes() {
		
		for (DaoAttribute[] list:getAttributeCombinations()) {
			// Combinations that are declared indexes are generated by the loop below.
			if (object.hasIndex(list))
				continue;
			generateGetByAttribute(list);
			generateCountByAttribute(list);
			generateDeleteByAttribute(list);
		}
		
		// Every declared index gets its three methods here, including indexes of more than two
		// attributes, which are not among the combinations.
		for (DaoAttribute[] list:object.getIndexes()) {
			generateGetByAttribute(list);
			generateCountByAttribute(list);
			generateDeleteByAttribute(list);
		}
	}
	
	/**
	 * Builds the finder keys: each non-list attribute alone, then each unordered pair in
	 * declaration order. For non-list attributes a, b and c the result is [a], [b], [c], [a,b],
	 * [a,c], [b,c]. That is n + n(n-1)/2 entries, so four attributes give 10.
	 */
	private List<DaoAttribute[]> getAttributeCombinations() {
		List<DaoAttribute[]> list=new ArrayList<DaoAttribute[]>();
		// A list has no column to match on, so it takes part in no finder.
		List<DaoAttribute> columns=new ArrayList<DaoAttribute>();
		for (DaoAttribute attribute:object.getAttributes())
			if (attribute.getType()!=Token.DataType.list)
				columns.add(attribute);
		// This local array shadows the field and holds only the non-list attributes.
		DaoAttribute attributes[]=columns.toArray(new DaoAttribute[0]);
		for (int i=0;i<attributes.length;i++)
			list.add(new DaoAttribute[] {attributes[i]});
		
		for (int i=0;i<attributes.length;i++)
			for (int j=i+1;j<attributes.length;j++)
				list.add(new DaoAttribute[] {attributes[i],attributes[j]});
		return list;
	}
	
 	/**
 	 * Emits getBy followed by the key names, taking one parameter per key plus index and limit. It
 	 * pages and orders like getAll, but adds a where clause of equality tests joined by and.
 	 */
 	private void generateGetByAttribute(DaoAttribute keys[]) {
		out.println("    /**");
		out.println("     * Retrieve a set from the "+object.getName()+" data source");
		out.print("     * matching on");
		for (int i=0;i<keys.length;i++)
			out.print(" "+JavaNaming.toAttribute(keys[i]));
		out.println(". ");
		out.println("     *");
		for (int i=0;i<keys.length;i++)
			out.println("     * @param "+JavaNaming.toAttribute(keys[i])+" Value to match on "+keys[i].getName()+".");

		out.println("     * @param index Search results should start from this item.");
		out.println("     * @param limit Search results should return at most this many items.");
		out.println("     */");
		out.print("    public List<"+JavaNaming.toClass(object)+"> getBy");
		for (int i=0;i<keys.length;i++)
			out.print(JavaNaming.toAttributeName(keys[i]));
		out.print("(");
		// Each key parameter is printed with a trailing comma and space, so index and limit always
		// follow.
		for (int i=0;i<keys.length;i++) {
			out.print(JavaNaming.toAttributeType(keys[i])+" "+JavaNaming.toAttribute(keys[i])+", ");
		}
		out.println(" long index, long limit) throws IOException {");
		out.println("        List<"+JavaNaming.toClass(object)+"> list=new ArrayList<"+JavaNaming.toClass(object)+">();");
		out.println("        Connection c=null;");
		out.println("        PreparedStatement s=null;");
		out.println("        ResultSet results=null;");
		out.println("        "+JavaNaming.toClass(object)+" item=null;");
		out.println("        try {");
		out.println("            c=dataSource.getConnection();");
		out.println("            s=c.prepareStatement(");
		
		if (DaoModel.database==DaoModel.ORACLE) {
			out.println("            \"select * from ( select a.*, ROWNUM rnum from (\"+");
		}
		
		generateSelectColumns();
		out.println("                \"from "+db.toTable(object)+" \" +");
		out.print("                \"where");
		boolean hasAnd=false;
		for (int i=0;i<keys.length;i++) {
			if (hasAnd)
				out.print(" and");
			else
				hasAnd=true;
			// References match on their _id column through toColumn.
			out.print(" "+toColumn(keys[i])+"=?");
		}
		out.println(" \" +");
		
		if (object.getDisplayOrder().length>0) {
			out.print("                \"order by ");
			for (DaoAttribute attribute:object.getDisplayOrder()) {
				if (attribute!=object.getDisplayOrder()[0])
					out.print(", ");
				out.print(toColumn(attribute));
			}
			out.println(" \" +");
		} else {
			out.println("                \"order by id \" +");
		}
		
		if (DaoModel.database==DaoModel.ORACLE) {
			out.println("               \") a where ROWNUM <= \"+(index+limit)+\" ) where rnum  > \"+index+\"\"");
		}
		if (DaoModel.database==DaoModel.MYSQL) {
			out.println("                \"limit \"+index+\",\"+limit");
		}
		out.println("                );");
		// Key placeholders are numbered 1 to keys.length in the same order as the where clause.
		// Index and limit are not bound, because they are part of the SQL text.
		for (int i=0;i<keys.length;i++) {
			out.println("            "+JavaNaming.toBindStatement(keys[i],i+1,JavaNaming.toAttribute(keys[i])));
		}
		out.println("            results=s.executeQuery();");
		out.println("            while(results.next()) {");
		out.println("                item=new "+JavaNaming.toClass(object)+"();");
		generateReadColumns();
		out.println("                list.add(item);");
		out.println("            }");
		out.println("            results.close();");
		out.println("            results=null;");
		out.println("            s.close();");
		out.println("            s=null;");
		out.println("            c.close();");
		out.println("            c=null;");
		out.println("        } catch(SQLException e) {");
		out.println("            throw new IOException(e.toString());");
		// Unlike get and getAll, cleanup here is in a finally block, so it runs after success and
		// error alike. On success the variables are already null by then.
		out.println("        } finally {");
		out.println("            if(results!=null) { try { results.close(); } catch(Exception f){} }");
		out.println("            if(s!=null) { try { s.close(); } catch(Exception f){} }");
		out.println("            if(c!=null) { try { c.close(); } catch(Exception f){} }");
		out.println("        }");
		out.println();
		out.println("        return list;");
		out.println("    }");
		out.println();
	}

	/**
	 * Emits countBy for a key set. It takes the same parameters as getBy without index and limit,
	 * and returns the number of matching rows, or 0 when the query gives no row.
	 */
	private void generateCountByAttribute(DaoAttribute keys[]) {
		out.println("    /**");
		out.println("     * Count number of items in the <i>"+object.getName()+"</i> data source");
		out.print("     * matching on");
		
		for (DaoAttribute key:keys) {
			out.print(" "+key.getName());
		}
		
		out.println(". ");
		out.println("     *");
		for (DaoAttribute key:keys) {
			out.println("     * @param "+JavaNaming.toAttribute(key)+" Value to match on "+key.getName()+".");
		}
		out.println("     */");
		out.print("    public long countBy");
		for (DaoAttribute key:keys) {
			out.print(JavaNaming.toAttributeName(key));
		}
		out.print("(");
		for (DaoAttribute key:keys) {
			// A comma goes before every key that is not equal to the first one.
			if (!key.equals(keys[0]))
				out.print(", ");
			out.print(JavaNaming.toAttributeType(key)+" "+JavaNaming.toAttribute(key));
		}
		out.println(") throws IOException {");
		out.println("        long total=0;");
		out.println("        Connection c=null;");
		out.println("        PreparedStatement s=null;");
		out.println("        ResultSet results=null;");
		out.println("        try {");
		out.println("            c=dataSource.getConnection();");
		out.println("            s=c.prepareStatement(");
		out.println("                \"select count(*)\"+");
		out.println("                \"from "+db.toTable(object)+" \" +");
		out.print("                \"where");
		boolean hasAnd=false;
		for (DaoAttribute key:keys) {
			if (hasAnd)
				out.print(" and");
			else
				hasAnd=true;
			out.print(" "+toColumn(key)+"=?");
		}
		out.println(" \" +");
		// The empty string ends the concatenation left open by the plus on the line before.
		out.println("                \"\");");
		
				
		for (int i=0;i<keys.length;i++) {
			out.println("            "+JavaNaming.toBindStatement(keys[i],i+1,JavaNaming.toAttribute(keys[i])));
		}
		out.println("            results=s.executeQuery();");
		out.println("            if(results.next()) {");
		out.println("                total=results.getLong(1);");
		out.println("            }");
		out.println("            results.close();");
		out.println("            results=null;");
		out.println("            s.close();");
		out.println("            s=null;");
		out.println("            c.close();");
		out.println("            c=null;");
		out.println("        } catch(SQLException e) {");
		out.println("            throw new IOException(e.toString());");
		out.println("        } finally {");
		out.println("            if(results!=null) { try { results.close(); } catch(Exception f){} }");
		out.println("            if(s!=null) { try { s.close(); } catch(Exception f){} }");
		out.println("            if(c!=null) { try { c.close(); } catch(Exception f){} }");
		out.println("        }");
		out.println();
		out.println("        return total;");
		out.println("    }");
		out.println();
	}

	/**
	 * Emits deleteBy for a key set, which removes every row matching all the keys and returns how
	 * many rows were removed.
	 */
	private void generateDeleteByAttribute(DaoAttribute keys[]) {
		out.println("    /**");
		out.println("     * Delete of item(s) in the "+object.getName()+" data source");
		out.print("     * matching on");
		
		for (DaoAttribute key:keys) {
			out.print(" "+key.getName());
		}
		
		out.println(". ");
		out.println("     *");
		for (DaoAttribute key:keys) {
			out.println("     * @param "+JavaNaming.toAttributeName(key)+" Value to match on "+key.getName()+".");
		}
		out.println("     */");
		out.print("    public long deleteBy");
		for (DaoAttribute key:keys) {
			out.print(JavaNaming.toAttributeName(key));
		}
		out.print("(");
		for (DaoAttribute key:keys) {
			if (!key.equals(keys[0]))
				out.print(", ");
			out.print(JavaNaming.toAttributeType(key)+" "+JavaNaming.toAttribute(key));
		}
		out.println(") throws IOException {");
		out.println("        long total=0;");
		out.println("        Connection c=null;");
		out.println("        PreparedStatement s=null;");
		out.println("        try {");
		out.println("            c=dataSource.getConnection();");
		out.println("            s=c.prepareStatement(");
		out.println("                \"delete from "+db.toTable(object)+" \" +");
		out.print("                \"where");
		boolean hasAnd=false;
		for (DaoAttribute key:keys) {
			if (hasAnd)
				out.print(" and");
			else
				hasAnd=true;
			out.print(" "+toColumn(key)+"=?");
		}
		out.println(" \" +");
		out.println("                \"\");");
		
				
		// Bindings follow the order of the where clause, numbered 1 to keys.length.
		for (int i=0;i<keys.length;i++) {
			out.println("            "+JavaNaming.toBindStatement(keys[i],i+1,JavaNaming.toAttribute(keys[i])));
		}
		// executeUpdate runs the delete and gives the number of rows removed.
		out.println("            total=s.executeUpdate();");
		out.println("            s.close();");
		out.println("            s=null;");
		out.println("            c.close();");
		out.println("            c=null;");
		out.println("        } catch(SQLException e) {");
		out.println("            throw new IOException(e.toString());");
		out.println("        } finally {");
		out.println("            if(s!=null) { try { s.close(); } catch(Exception f){} }");
		out.println("            if(c!=null) { try { c.close(); } catch(Exception f){} }");
		out.println("        }");
		out.println();
		out.println("        return total;");
		out.println("    }");
		out.println();
	}
}
