/*
 * Writes the generated data access source into a package folder under the given source folder. It
 * first deletes stale files with the target extension, then writes the DAOFactory class, one model
 * file for every object, one factory file for each object that is not a query result, and an
 * EmailAddress file when any attribute has that type. Subclasses supply the per-object output and
 * the file naming through the abstract hooks, while the DAOFactory text is written here.
 * Everything is read from static DaoModel state, so DaoModel.update must already have run; writing
 * the DAOFactory also sets DaoModel.database as a side effect.
 */
package org.welvera.daogen.generator;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import org.welvera.daogen.HeaderInfo;
import org.welvera.daogen.Log;
import org.welvera.daogen.generator.java.GenerateJavaQueries;
import org.welvera.daogen.generator.java.JavaNaming;
import org.welvera.daogen.model.DaoAttribute;
import org.welvera.daogen.model.DaoModel;
import org.welvera.daogen.model.DaoObject;
import org.welvera.daogen.model.DaoQuery;
import org.welvera.daogen.model.NameHelper;
import org.welvera.daogen.parse.Token;

/** Base class for generating data access source code from the model.
 */
abstract public class GenerateModel {

    /**
     * Order matters: cleanup runs first so only files from earlier runs are removed, and the
     * DAOFactory is written before the per-object files. An IOException at any write stage logs a
     * severe message and returns, so no later files are written. A missing folder is a
     * RuntimeException rather than a logged error.
     */
    public void generate( File sourceFolder ) {
        // note that the source folder is typically a folder which may contain
        // other packages such as 'controller', 'view', 'model' etc in this
        // case we create a package 'dao'

        if ( !sourceFolder.exists() ) {
            throw new RuntimeException("GenerateModel.generate(sourceFolder) called with invalid source folder");
        }

        // The package name comes from the optional "package" property with ".dao" added. For
        // example "com.shop" becomes "com.shop.dao", then "com/shop/dao" on a system whose
        // separator is '/'.
        String daoPackage="dao";
        if(DaoModel.properties.containsKey("package")) {
        	daoPackage=DaoModel.properties.getProperty("package")+".dao";
        }
        daoPackage=daoPackage.replace('.',File.separatorChar);

        File daoFolder=new File( sourceFolder.getAbsolutePath() + File.separator + daoPackage + File.separator );
        if ( !daoFolder.exists() ) {
            // The result of mkdirs is not checked here; if the folder still cannot be made, the
            // isDirectory test below throws.
            daoFolder.mkdirs();
        }
        // This also catches a plain file that already occupies the package path, whatever its last
        // name part is.
        if ( !daoFolder.isDirectory() ) {
            throw new RuntimeException( "A file called 'dao' exists in the location "+
                                        "the 'dao' folder should be created" );
        }
        for( String existingFilename: daoFolder.list() ) {
            // Only files ending in "." plus the subclass extension are candidates for deletion;
            // any other file in the folder is left alone.
            if ( existingFilename.endsWith("."+fileExtension()) ) {
                File existingFile=new File(daoFolder+File.separator+existingFilename);
                boolean matches=false;
                // A file is kept if its name equals the camel-case model file name of some object.
                // For objects that are not query results, it is also kept if it equals the factory
                // file name. Query-result objects get no factory, so the factory check is skipped
                // for them.
                for( DaoObject object: DaoModel.objects.values() ) {
                    String modelFilename=NameHelper.toCamelCase(object.getName())+"."+fileExtension();
                    if ( existingFile.getName().equals(modelFilename) ) {
                        matches=true; break;
                    }
                    if(object.getQueryResult()) continue;
                    String factoryFilename=factoryObjectFilename(object);
                    if ( existingFile.getName().equals(factoryFilename) ) {
                        matches=true; break;
                    }
                }
                // The two fixed-name outputs are always kept. An EmailAddress file therefore
                // survives even after no attribute uses that type any more.
                if ( existingFilename.equals("EmailAddress."+fileExtension()) ) {
                    matches=true;
                }
                if ( existingFilename.equals("DAOFactory."+fileExtension()) ) {
                    matches=true;
                }
                if ( !matches ) {
                    // A failed delete is only a warning, and cleanup goes on with the remaining
                    // files.
                    if(existingFile.delete()) {
                        Log.log( "info", "Removed un-needed model file: "+existingFile.getName());
                    } else {
                        Log.log( "warning", "Could not remove un-needed model file: "+existingFile );
                    }
                }
            }
        }

        try {
            // DAOFactory is the first file written, so a failure here leaves no model or factory
            // files written in this run.
            File objectFile=new File(daoFolder.getAbsolutePath() + File.separator + "DAOFactory."+fileExtension() );
            Log.log( "fine", "Writing object 'DAOFactory' to '"+objectFile.toString()+"'");
            FileWriter file=new FileWriter(objectFile);
            BufferedWriter bufferedOut=new BufferedWriter( file );
            PrintWriter out=new PrintWriter(bufferedOut);
            generateDAOFactoryClass(out);
            out.flush();
            out.close();
            // PrintWriter does not throw on write errors. checkError flushes and reports any
            // earlier failure, which is turned into an IOException so the same catch handles it as
            // a failing FileWriter constructor would.
            if(out.checkError()) throw new IOException("Could not write "+objectFile);
        } catch(IOException e) {
            Log.log("severe","Problem outputing DaoFactory. "+e.getMessage());
            return;
        }

        // Model files are written for every object, query-result objects included.
        for( DaoObject object: DaoModel.objects.values() ) {
            try {
                File objectFile=new File(daoFolder.getAbsolutePath() + File.separator + NameHelper.toCamelCase(object.getName())+"."+fileExtension() );
                Log.log( "fine", "Writing object '"+object.getName()+"' to '"+objectFile.toString()+"'");
                FileWriter file=new FileWriter(objectFile);
                BufferedWriter bufferedOut=new BufferedWriter( file );
                PrintWriter out=new PrintWriter(bufferedOut);
                // Model and factory files get the shared header before their body. DAOFactory and
                // EmailAddress do not; DAOFactory prints its own banner.
                HeaderInfo.addHeader( out );
                generateModel( object, out );
                out.flush();
                out.close();
                if(out.checkError()) throw new IOException("Could not write "+objectFile);
            } catch(IOException e) {
                Log.log("severe","Problem outputing data model object. "+e.getMessage());
                return;
            }
        }
        // The same skip rule as in cleanup, so every factory file written here is also one that
        // cleanup keeps.
        for( DaoObject object: DaoModel.objects.values() ) {
            if(object.getQueryResult()) continue;
            try {
                File objectFile=new File(daoFolder.getAbsolutePath() + File.separator + factoryObjectFilename(object) );
                Log.log( "fine", "Writing factory '"+object.getName()+"' to '"+objectFile.toString()+"'");
                FileWriter file=new FileWriter(objectFile);
                BufferedWriter bufferedOut=new BufferedWriter( file );
                PrintWriter out=new PrintWriter(bufferedOut);
                HeaderInfo.addHeader( out );
                generateFactoryObject( object, out );
                out.flush();
                out.close();
                if(out.checkError()) throw new IOException("Could not write "+objectFile);
            } catch(IOException e) {
                Log.log("severe","Problem outputing data model factory object. "+e.getMessage());
                return;
            }
        }

        // One shared EmailAddress file serves all objects, so a single attribute of that type
        // anywhere in the model is enough.
        boolean hasEmailAddress=false;
        for( DaoObject object: DaoModel.objects.values() ) {
            for( DaoAttribute attribute: object.getAttributes() ) {
                if ( attribute.getType()==Token.DataType.emailaddress ) {
                    hasEmailAddress=true;
                }
            }
        }
        if ( hasEmailAddress ) {
            try {
                File objectFile=new File(daoFolder.getAbsolutePath() + File.separator + "EmailAddress."+fileExtension() );
                Log.log( "fine", "Writing object 'EmailAddress' to '"+objectFile.toString()+"'");
                FileWriter file=new FileWriter(objectFile);
                BufferedWriter bufferedOut=new BufferedWriter( file );
                PrintWriter out=new PrintWriter(bufferedOut);
                generateModelEmailAddress( out );
                out.flush();
                out.close();
                if(out.checkError()) throw new IOException("Could not write "+objectFile);
            } catch(IOException e) {
                Log.log("severe","Problem outputing data model object. "+e.getMessage());
                return;
            }
        }
    }

    /**
     * Hooks for the target language. fileExtension is given without the dot, since callers add "."
     * themselves. factoryObjectFilename must return the full file name, extension included,
     * because it is used both as the output name and in the cleanup comparison.
     */
    abstract public void generateModelEmailAddress( PrintWriter out );
    abstract public void generateModel( DaoObject object, PrintWriter out );
    abstract public void generateFactoryObject( DaoObject object, PrintWriter out );
    abstract public String fileExtension();
    abstract public String factoryObjectFilename( DaoObject object );

    /** Write data source Factory class, which is used to create / retrieve
     *  individual factory instances.
     */
    private void generateDAOFactoryClass( PrintWriter out ) throws IOException {
        out.println("/*");
        out.println(" * This file is automatically generated by the WelveraDaoGenerator. You ");
        out.println(" * should not edit this file directly as changes here may be overwritten ");
        out.println(" * by the auto code generator. ");
        out.println(" */");
        // Uses the same package rule as generate, so the declared package matches the folder the
        // file is written to.
        if(DaoModel.properties.containsKey("package")) {
        	out.println("package "+DaoModel.properties.getProperty("package")+".dao;");
        } else {
            out.println("package dao;");
        }
        out.println();
        out.println("import javax.sql.DataSource;");
        out.println("import javax.naming.Context;");
        out.println("import javax.naming.InitialContext;");
        out.println("import javax.naming.NamingException;");
        out.println("import java.sql.Connection;");
        out.println("import java.sql.ResultSet;");
        out.println("import java.sql.Statement;");
        out.println("import java.sql.SQLException;");
        out.println("import java.io.IOException;");
        // These imports are needed only by the query methods appended at the end of the class, so
        // they are added only when queries exist.
        if(DaoModel.queries.size()>0) {
            out.println("import java.sql.PreparedStatement;");
            out.println("import java.util.List;");
            out.println("import java.util.ArrayList;");
            out.println("import java.util.Date;");
        }
        out.println("public class DAOFactory {");
        out.println();
        // One static field per non-query-result object, named from the object name in attribute
        // camel case plus "Factory". The getters and setup() below refer to these names.
        for( DaoObject item: DaoModel.objects.values() ) {
            if( item.getQueryResult() ) continue;
            out.println("    private static "+JavaNaming.toClass(item)+"Factory "+
                        NameHelper.toAttributeCamelCase(item.getName())+"Factory;");
        }
        out.println();
        out.println("    public static DataSource dataSource=null;");
        out.println();
        out.println("    public static void setup() throws IOException {");
        // The default JNDI name applies only in the branch without a jdbc_url. For example, with
        // no "datasource" property the lookup string becomes "java:comp/env/jdbc/dbname".
        String dataSourceName=DaoModel.properties.getProperty("datasource","comp/env/jdbc/dbname");
        // An explicit "database" property, compared ignoring case, takes precedence over guessing
        // from the jdbc_url prefix. If neither gives oracle or mysql, DaoModel.database keeps
        // whatever value it already held.
        if(DaoModel.properties.containsKey("database")) {
            if ( DaoModel.properties.getProperty("database","").equalsIgnoreCase("oracle") ) {
                DaoModel.database=DaoModel.ORACLE;
            }
            if ( DaoModel.properties.getProperty("database","").equalsIgnoreCase("mysql") ) {
                DaoModel.database=DaoModel.MYSQL;
            }
        } else {
            if ( DaoModel.properties.getProperty("jdbc_url","").startsWith("jdbc:oracle") ) {
                DaoModel.database=DaoModel.ORACLE;
            }
            if ( DaoModel.properties.getProperty("jdbc_url","").startsWith("jdbc:mysql") ) {
                DaoModel.database=DaoModel.MYSQL;
            }
        }
        // A jdbc_url selects a data source built directly in code; any database value other than
        // ORACLE gets the MySQL data source. The URL and credentials are copied in as string
        // literals through toLiteral, which escapes them for a Java literal.
        if(DaoModel.properties.containsKey("jdbc_url")) {
            if(DaoModel.database==DaoModel.ORACLE) {
                out.println("\t\toracle.jdbc.pool.OracleDataSource ods = null;");
                out.println("\t\ttry {");
                out.println("\t\t\tods = new oracle.jdbc.pool.OracleDataSource();");
                out.println("\t\t\tods.setURL(\""+JavaNaming.toLiteral(DaoModel.properties.getProperty("jdbc_url"))+"\");");
                out.println("\t\t\tods.setUser( \""+JavaNaming.toLiteral(DaoModel.properties.getProperty("jdbc_username"))+"\" );");
                out.println("\t\t\tods.setPassword( \""+JavaNaming.toLiteral(DaoModel.properties.getProperty("jdbc_password"))+"\" );");
                out.println("\t\t} catch (SQLException e) {");
                out.println("\t\t\tthrow new IOException(\"Problem establishing database connectivity. \"+e.getMessage());");
                out.println("\t\t}");
                out.println("\t\tdataSource = ods;");
            } else {
                out.println("\t\tcom.mysql.jdbc.jdbc2.optional.MysqlDataSource ds = new com.mysql.jdbc.jdbc2.optional.MysqlDataSource();");
                out.println("\t\tds.setUrl ( \""+JavaNaming.toLiteral(DaoModel.properties.getProperty("jdbc_url"))+"\" );");
                out.println("\t\tds.setUser( \""+JavaNaming.toLiteral(DaoModel.properties.getProperty("jdbc_username"))+"\" );");
                out.println("\t\tds.setPassword( \""+JavaNaming.toLiteral(DaoModel.properties.getProperty("jdbc_password"))+"\" );");
                out.println("\t\tdataSource = ds;");
            }
        } else {
            // Without a jdbc_url, the generated setup looks the DataSource up through JNDI and
            // reports a NamingException as an IOException.
            out.println("        try {");
            out.println("        \t Context ctx = new InitialContext();");
            out.println("            if(ctx==null)");
            out.println("                throw new IOException(\"Could not retrieve 'Initial Context'.\");");
            out.println("            dataSource=(DataSource)ctx.lookup(\"java:"+JavaNaming.toLiteral(dataSourceName)+"\");");
            out.println("        } catch(NamingException e) {");
            out.println("            throw new IOException(\"Problem with Database Configuration. \"+e.toString());");
            out.println("        }");
        }
        // The generated null check follows both branches, so setup fails with an IOException
        // rather than leaving a null dataSource.
        out.println("\t\tif(dataSource==null)");
        out.println("\t\t\tthrow new IOException(\"Problem setting up / reading database DataSource\");");
        out.println();
        // Oracle output first tries to create the object_uid sequence; any failure of that command
        // is ignored so setup carries on.
        if(DaoModel.database==DaoModel.ORACLE) {
            out.println("\t\ttry {");
            out.println("\t\t\texecuteCommand(\"create sequence object_uid start with 1 increment by 1 nomaxvalue\");");
            out.println("\t\t} catch(IOException e) { }");
            out.println();
        }
        //
        // Create instances of factories to setup database table structures
        //
        for( DaoObject object: DaoModel.objects.values() ) {
            if(object.getQueryResult()) continue;
            out.println("        "+NameHelper.toAttributeCamelCase(object.getName())+
                "Factory=new "+JavaNaming.toClass(object)+"Factory(dataSource);");
        }
        out.println();
        for( DaoObject object: DaoModel.objects.values() ) {
            if(object.getQueryResult()) continue;
            out.println("        "+NameHelper.toAttributeCamelCase(object.getName())+"Factory.setup();");
        }
        out.println();
        for( DaoObject object: DaoModel.objects.values() ) {
            if(object.getQueryResult()) continue;
            out.println("        "+NameHelper.toAttributeCamelCase(object.getName())+"Factory.postSetup();");
        }
        out.println();
        // Each startup SQL is pasted into a Java string literal with its double quotes and
        // backslashes escaped. A failing statement is printed and does not stop the rest.
        for( String sql: DaoModel.startupSql ) {
            out.println("\t\ttry {");
            out.println("\t\t\texecuteCommand(\""+JavaNaming.toLiteral(sql)+"\");");
            out.println("\t\t} catch(IOException e) { e.printStackTrace(); }");
            out.println();
        }
        out.println("    }");
        out.println();
        // Each getter returns the field for its object and calls setup() first when that field is
        // still null.
        for( DaoObject object: DaoModel.objects.values() ) {
            if(object.getQueryResult()) continue;
            out.println("    public static synchronized "+JavaNaming.toClass(object)+"Factory get"+JavaNaming.toClass(object)+"Factory() throws IOException {");
            // Getters set up lazily, one thread at a time, but setup() rebuilds every factory, not
            // only the one requested.
            out.println("        if("+NameHelper.toAttributeCamelCase(object.getName())+"Factory==null) {");
            out.println("            setup();");
            out.println("        }");
            out.println("        return "+NameHelper.toAttributeCamelCase(object.getName())+"Factory;");
            out.println("    }");
            out.println();
        }
        // Helper methods come before the query methods, and the closing brace of the class is
        // printed last.
        generateDynamicFunctions(out);

        // The query methods are always written as Java by GenerateJavaQueries, whatever the
        // subclass's target language is.
        for(DaoQuery query: DaoModel.queries.values()) {
            GenerateJavaQueries.generateQueryMethod( out, query );
        }

        out.println("}");
    }

    /**
     * Emits two static helpers into DAOFactory that run raw SQL on the shared dataSource. The
     * setup code uses executeCommand for the Oracle sequence and for each startup SQL statement.
     */
    private void generateDynamicFunctions( PrintWriter out ) throws IOException {
        //
        // Add functions to execute dynamic queries and get results
        //
        out.println();
        // In the generated code each resource is set to null right after it is closed, so the
        // catch block closes only what is still open. An SQLException is rethrown as an
        // IOException, which is the one exception type setup and its callers handle.
        out.println("    public static void executeCommand(String sql) throws IOException {");
        out.println();
        out.println("        Connection c=null;");
        out.println("        Statement s=null;");
        out.println("        try {");
        out.println("            c=dataSource.getConnection();");
        out.println("            s=c.createStatement();");
        out.println("            s.execute(sql);");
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
        // The generated queryNumber returns column 1 of the first row as a long. It returns 0 when
        // the query gives no rows.
        out.println("    public static long queryNumber(String sql) throws IOException {");
        out.println();
        out.println("        long total=0;");
        out.println("        Connection c=null;");
        out.println("        Statement s=null;");
        out.println("        ResultSet results=null;");
        out.println("        try {");
        out.println("            c=dataSource.getConnection();");
        out.println("            s=c.createStatement();");
        out.println("            results=s.executeQuery(sql);");
        // Only the first row is read; any further rows are ignored.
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
        // Closed in reverse order of opening: results, then statement, then connection, each
        // guarded so one failing close does not skip the rest.
        out.println("            if(results!=null) { try { results.close(); } catch(Exception f){} }");
        out.println("            if(s!=null) { try { s.close(); } catch(Exception f){} }");
        out.println("            if(c!=null) { try { c.close(); } catch(Exception f){} }");
        out.println("            throw new IOException(e.toString());");
        out.println("        }");
        out.println();
        out.println("        return total;");
        out.println("    }");
        out.println();
    }

}
