package org.welvera.daogen.generator.java;

import java.io.PrintWriter;

import org.welvera.daogen.Log;
import org.welvera.daogen.model.DaoAttribute;
import org.welvera.daogen.model.DaoModel;
import org.welvera.daogen.model.DaoQuery;
import org.welvera.daogen.model.NameHelper;
import org.welvera.daogen.parse.Token;
import org.welvera.daogen.parse.Token.DataType;

public class GenerateJavaQueries 
{		
	/**
	 * Queries with empty SQL or no result object are skipped with a warning; otherwise two methods
	 * are emitted, unpaged and paged.
	 */
	public static void generateQueryMethod(PrintWriter out, DaoQuery query) 
	{
		if(query.getSql().length()==0) {
			Log.log("warning","Ignoring query that has no SQL: "+query.getName());
			return;
		}
		
		if(query.getResults()==null) {
			Log.log("warning","Ignoring query that has no return type: "+query.getName());
			return;
		}
		
		generateStandardQuery(out, query, false);		
		generateStandardQuery(out, query, true);
	}

	private static void generateStandardQuery(PrintWriter out, DaoQuery query, boolean limited) 
	{
		out.print("\tpublic static List<");
		out.print(JavaNaming.toClass(query.getResults()));
		out.print("> query");
		out.print(NameHelper.toCamelCase(query.getName()));
		out.print("(");
		
		for(DaoAttribute parameter:query.getParameters()) {
			// Comparing by reference with the first element places the separator before every
			// parameter but the first.
			if(parameter!=query.getParameters()[0])
				out.print(", ");
			out.print(JavaNaming.toAttributeType(parameter)+" "+JavaNaming.toAttribute(parameter));
		}
		
		// The paged variant appends index and limit after the declared parameters.
		if(limited) {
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
			// 2: Oracle, paged via ROWNUM
			if(DaoModel.database == 2) {
				// The user SQL is wrapped in a ROWNUM subquery; e.g. index 20, limit 10 returns
				// rows with rnum 21 to 30.
				out.println("\t\t\t\t\"select * from ( select a.*, ROWNUM rnum from (\"+");
			}
			
			out.print("\t\t\t\t\"");
			out.print(query.getSql());
			// The trailing space keeps the appended paging clause from running into the user SQL.
			out.println(" \" +");
			
			if(DaoModel.database == 2) {
				out.println("\t\t\t\t\") a where ROWNUM <= \"+(index+limit)+\" ) where rnum  > \"+index");
			}
			// 1: MySQL, paged via limit
			if(DaoModel.database == 1) {
				// MySQL form is "limit offset,count"; e.g. index 20, limit 10 gives "limit 20,10".
				// Other database values get no paging clause.
				out.println("\t\t\t\t\"limit \"+index+\",\"+limit");
			}			
		}
		else
		{
			out.print("\t\t\t\t\"");
			out.print(query.getSql());
			out.println("\"");
		}
		
		out.println("\t\t\t\t);");
		
		// JDBC parameter indexes are 1-based, so the counter is incremented before use.
		int i=0;
		for(DaoAttribute parameter:query.getParameters()) {
			i++;
			if(parameter.getType()==Token.DataType.date)
				out.println("\t\t\ts.set"+JavaNaming.toJdbcAttributeType(parameter)+"("+i+",new java.sql.Timestamp("+JavaNaming.toAttribute(parameter)+".getTime()));");						
			else
				out.println("\t\t\ts.set"+JavaNaming.toJdbcAttributeType(parameter)+"("+i+","+JavaNaming.toAttribute(parameter)+");");				
		}
		


		out.println("\t\t\tresults=s.executeQuery();");
		out.println("\t\t\twhile(results.next()) {");
		out.println("\t\t\t\t"+JavaNaming.toClass(query.getResults())+" item=new "+JavaNaming.toClass(query.getResults())+"();");

		DaoAttribute[] attributes=query.getResults().getAttributes();
		
		// Column 1 is the id for non-query-result objects, so attribute columns start at 2;
		// otherwise at 1. The select list must match this order.
		i=1;
		if(!query.getResults().getQueryResult()) {
			out.println("\t\t\t\titem.setId(results.getLong(1));");
			i++;
		}
		for(DaoAttribute attribute:attributes) {
			// List attributes have no column and do not advance the column counter.
			if(attribute.getType()!=DataType.list) {
				if(attribute.getType()==DataType.reference) {
					out.print("\t\t\titem."+JavaNaming.toSetter(attribute)+"Id(");					
					out.println("results.getLong("+i+"));");					
				}
				else {
					out.print("\t\t\t\titem."+JavaNaming.toSetter(attribute)+"(");
					out.println("results.get"+JavaNaming.toJdbcAttributeType(attribute)+"("+i+"));");													
				}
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
		// On SQLException all opened resources are closed quietly and the error is rethrown as
		// IOException; successful paths null each handle after closing.
		out.println("\t\t} catch(SQLException e) {");
		out.println("\t\t\tif(results!=null) { try { results.close(); } catch(Exception f){} }");
		out.println("\t\t\tif(s!=null) { try { s.close(); } catch(Exception f){} }");
		out.println("\t\t\tif(c!=null) { try { c.close(); } catch(Exception f){} }");
		out.println("\t\t\tthrow new IOException(e.toString());");
		out.println("\t\t}"); // end of try catch
		out.println();
		out.println("\t\treturn list;");
		out.println("\t}"); // end of method
		out.println();
		
	}
}
