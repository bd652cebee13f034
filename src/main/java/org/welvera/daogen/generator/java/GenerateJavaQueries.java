/*
 * Writes static query methods for a generated factory class from the queries declared in the
 * model. generateQueryMethod checks each query and sends it either to the delete generator or
 * twice to the select generator, once unpaged and once paged. Both generators use
 * generateParameters for the signature and generateBindings for the "?" values, so the declared
 * parameter order has to match the order of "?" marks in the SQL. The emitted code uses dataSource
 * and the JDBC and collection types without declaring them, so the enclosing generated class has
 * to supply them.
 */
package org.welvera.daogen.generator.java;

import java.io.PrintWriter;

import org.welvera.daogen.Log;
import org.welvera.daogen.model.DaoAttribute;
import org.welvera.daogen.model.DaoModel;
import org.welvera.daogen.model.DaoQuery;
import org.welvera.daogen.model.NameHelper;
import org.welvera.daogen.parse.Token.DataType;

public class GenerateJavaQueries 
{		
	/**
	 * Queries with empty SQL, or with no result object and no delete, are skipped with a warning; a
	 * delete gives one method, other queries two, unpaged and paged.
	 */
	public static void generateQueryMethod(PrintWriter out, DaoQuery query) 
	{
		if(query.getSql().length()==0) {
			Log.log("warning","Ignoring query that has no SQL: "+query.getName());
			return;
		}
		
		// Deletes are routed before the result check, so a delete needs no result object.
		if(query.getDeletes()) {
			generateDeleteQuery(out, query);
			return;
		}
		
		if(query.getResults()==null) {
			Log.log("warning","Ignoring query that has no return type: "+query.getName());
			return;
		}
		
		generateStandardQuery(out, query, false);		
		generateStandardQuery(out, query, true);
	}

	/**
	 * Both variants get the same method name, so they are overloads that differ only in the
	 * trailing int index and int limit; limited also wraps the SQL for paging.
	 */
	private static void generateStandardQuery(PrintWriter out, DaoQuery query, boolean limited) 
	{
		out.print("\tpublic static List<");
		out.print(JavaNaming.toClass(query.getResults()));
		out.print("> query");
		out.print(NameHelper.toCamelCase(query.getName()));
		out.print("(");
		generateParameters(out, query);
		
		if(limited) {
			// The comma is written only when declared parameters come first; with none, the paged
			// signature is just (int index, int limit).
			if(query.getParameters().length>0)
				out.print(", ");
			out.print("int index, int limit");
		}
		
		out.println(") throws IOException {");
		out.println("\t\tList<"+JavaNaming.toClass(query.getResults())+"> list = new ArrayList<"+JavaNaming.toClass(query.getResults())+">();");
		out.println("\t\tConnection c=null;");
		out.println("\t\tPreparedStatement s=null;");
		out.println("\t\tResultSet results=null;");
		out.println("\t\ttry {");
		out.println("\t\t\tc=dataSource.getConnection();");
		
		out.println("\t\t\ts=c.prepareStatement(");
		
		if(limited) 
		{
			// Oracle, paged via ROWNUM
			if(DaoModel.database == DaoModel.ORACLE) {
				out.println("\t\t\t\t\"select * from ( select a.*, ROWNUM rnum from (\"+");
			}
			
			out.print("\t\t\t\t\"");
			out.print(JavaNaming.toLiteral(query.getSql()));
			// The trailing space keeps the SQL from running into the paging text that follows it.
			out.println(" \" +");
			
			if(DaoModel.database == DaoModel.ORACLE) {
				// This keeps rows index+1 through index+limit; for example index 20 and limit 10
				// keep rnum 21 to 30, and the numbers are joined into the SQL text at run time
				// rather than bound.
				out.println("\t\t\t\t\") a where ROWNUM <= \"+(index+limit)+\" ) where rnum  > \"+index");
			}
			// MySQL, paged via limit
			if(DaoModel.database == DaoModel.MYSQL) {
				// MySQL limit takes offset then count, so index 20 and limit 10 return rows 21 to
				// 30.
				out.println("\t\t\t\t\"limit \"+index+\",\"+limit");
			}			
		}
		else
		{
			out.print("\t\t\t\t\"");
			out.print(JavaNaming.toLiteral(query.getSql()));
			out.println("\"");
		}
		
		out.println("\t\t\t\t);");
		
		// The bindings have to come after prepareStatement and before executeQuery.
		generateBindings(out, query);

		out.println("\t\t\tresults=s.executeQuery();");
		out.println("\t\t\twhile(results.next()) {");
		out.println("\t\t\t\t"+JavaNaming.toClass(query.getResults())+" item=new "+JavaNaming.toClass(query.getResults())+"();");

		DaoAttribute[] attributes=query.getResults().getAttributes();
		
		// JDBC columns start at 1; a persisted result reads its id from column 1, so the SQL has
		// to select id first and then each non-list attribute in declaration order, for example id
		// from 1, name from 2, age from 3.
		int i=1;
		if(!query.getResults().getQueryResult()) {
			out.println("\t\t\t\titem.setId(results.getLong(1));");
			i++;
		}
		for(DaoAttribute attribute:attributes) {
			// Lists have no column, so they do not advance the index.
			if(attribute.getType()!=DataType.list) {
				out.println("\t\t\t\t"+JavaNaming.toReadStatement(attribute,i));
				i++;
			}			
		}
		
		out.println("\t\t\t\tlist.add(item);");
		out.println("\t\t\t}"); // end for each record
		out.println("\t\t\tresults.close();");
		out.println("\t\t\tresults=null;");
		out.println("\t\t\ts.close();");
		out.println("\t\t\ts=null;");
		out.println("\t\t\tc.close();");
		out.println("\t\t\tc=null;");
		// A SQLException is rethrown as IOException. On any failure the finally block closes the
		// opened resources quietly; successful paths null each handle after closing.
		out.println("\t\t} catch(SQLException e) {");
		out.println("\t\t\tthrow new IOException(e.toString());");
		out.println("\t\t} finally {");
		out.println("\t\t\tif(results!=null) { try { results.close(); } catch(Exception f){} }");
		out.println("\t\t\tif(s!=null) { try { s.close(); } catch(Exception f){} }");
		out.println("\t\t\tif(c!=null) { try { c.close(); } catch(Exception f){} }");
		out.println("\t\t}"); // end of try catch
		out.println();
		out.println("\t\treturn list;");
		out.println("\t}"); // end of method
		out.println();
		
	}

	/**
	 * Emits deleteX(parameters), which runs the declared SQL as an update and returns the number
	 * of rows removed.
	 */
	private static void generateDeleteQuery(PrintWriter out, DaoQuery query) 
	{
		out.print("\tpublic static long delete"+NameHelper.toCamelCase(query.getName())+"(");
		generateParameters(out, query);
		out.println(") throws IOException {");
		out.println("\t\tlong total=0;");
		out.println("\t\tConnection c=null;");
		out.println("\t\tPreparedStatement s=null;");
		out.println("\t\ttry {");
		out.println("\t\t\tc=dataSource.getConnection();");
		// toLiteral escapes quotes and backslashes so the SQL survives inside the generated string
		// literal.
		out.println("\t\t\ts=c.prepareStatement(\""+JavaNaming.toLiteral(query.getSql())+"\");");
		generateBindings(out, query);
		// executeUpdate returns the affected-row count, which becomes the method's result.
		out.println("\t\t\ttotal=s.executeUpdate();");
		out.println("\t\t\ts.close();");
		out.println("\t\t\ts=null;");
		out.println("\t\t\tc.close();");
		out.println("\t\t\tc=null;");
		out.println("\t\t} catch(SQLException e) {");
		out.println("\t\t\tthrow new IOException(e.toString());");
		out.println("\t\t} finally {");
		out.println("\t\t\tif(s!=null) { try { s.close(); } catch(Exception f){} }");
		out.println("\t\t\tif(c!=null) { try { c.close(); } catch(Exception f){} }");
		out.println("\t\t}");
		out.println();
		out.println("\t\treturn total;");
		out.println("\t}");
		out.println();
	}

	/**
	 * Prints the declared parameters of a query method, in their declared order.
	 */
	private static void generateParameters(PrintWriter out, DaoQuery query) 
	{
		for(DaoAttribute parameter:query.getParameters()) {
			// A comma goes before every parameter that is not the same object as the first.
			if(parameter!=query.getParameters()[0])
				out.print(", ");
			out.print(JavaNaming.toAttributeType(parameter)+" "+JavaNaming.toAttribute(parameter));
		}
	}

	/**
	 * Binds the declared parameters to the SQL's "?" marks in their declared order.
	 */
	private static void generateBindings(PrintWriter out, DaoQuery query) 
	{
		// JDBC parameter indexes start at 1, so i is raised before use and the first parameter
		// binds to 1.
		int i=0;
		for(DaoAttribute parameter:query.getParameters()) {
			i++;
			out.println("\t\t\t"+JavaNaming.toBindStatement(parameter,i,JavaNaming.toAttribute(parameter)));
		}
	}
}
