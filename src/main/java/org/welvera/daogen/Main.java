package org.welvera.daogen;

import java.io.File;
import java.util.List;

import org.welvera.daogen.generator.GenerateModel;
import org.welvera.daogen.generator.java.GenerateJavaModel;
import org.welvera.daogen.model.DaoModel;
import org.welvera.daogen.parse.ParseFile;
import org.welvera.daogen.parse.Statement;

/** Main entry point to the application.
 */
public class Main {

    /** Main entry point to the application.
     */
    static public void main( String[] arg ) {
        // The command word is arg[0] and the input file is arg[1], so both must be present before
        // either is read.
        if ( arg.length < 2 ) {
            System.err.println("Please specify input filename.");
            System.exit(1);
        }
        // The file is checked before the command is matched, so an unknown command with a missing
        // file reports the missing file (exit 2), not usage (exit 3).
        File file=new File(arg[1]);
        if(!file.exists()) {
            System.err.println("Input file does not exist.");
            System.exit(2);
        }
        // Command matching ignores case, so "JavaGen" selects the same branch as "javagen".
        if ( arg[0].toLowerCase().equals("test") ) {
            doTest(file);
        } else
        if ( arg[0].toLowerCase().equals("javagen") ) {
            doJavaGenerate(file);
        } else
        if ( arg[0].toLowerCase().equals("rubygen") ) {
            doRubyGenerate(file);
        } else {
            System.err.println("Please specify command to execute, ie");
            System.err.println("  java -jar DaoGen.jar test file.txt");
            System.err.println("  java -jar DaoGen.jar javagen file.txt");
            System.err.println("  java -jar DaoGen.jar rubygen file.txt");
            // The revmysql and revpostgres commands listed here have no branch above and fall
            // through to this usage message.
            System.err.println("  java -jar DaoGen.jar revmysql jdbc://localhost:3306/db");
            System.err.println("  java -jar DaoGen.jar revpostgres jdbc://localhost:5740/db");
            System.exit(3);
        }
    }

    /** Parse input file and do some validation on its contents (ie, enough information
     *  needed to generate code in a target language)
     */
    static public void doTest( File file ) {
        Log.log("fine","Parsing statements in file");
        // Only parsing and model building run here; no files are written.
        List<Statement> statements=ParseFile.parseFile(file);
        Log.log("fine","Building data model from statements");
        DaoModel.update(statements);
    }

    /** Parse input file and generate Java code in parent directory. */
    static public void doJavaGenerate( File file ) {
        Log.log("fine","Parsing statements in file");
        List<Statement> statements=ParseFile.parseFile(file);
        Log.log("fine","Building data model from statements");
        DaoModel.update(statements);
        DaoModel.dump();
        Log.log("fine","Generating java source code from model");
        Log.log("severe","Java code generator not complete");
        GenerateModel gen=new GenerateJavaModel();
        // Output goes under the input file's parent folder, the current folder for a bare filename.
        gen.generate(file.getAbsoluteFile().getParentFile());
    }

    /** Parse input file and build the model; Ruby code generation is not implemented. */
    static public void doRubyGenerate( File file ) {
        Log.log("fine","Parsing statements in file");
        List<Statement> statements=ParseFile.parseFile(file);
        Log.log("fine","Building data model from statements");
        DaoModel.update(statements);
        DaoModel.dump();
        Log.log("fine","Generating ruby source code from model");
        // Ruby generation stops after the model dump, so this command writes no files.
        Log.log("severe","Java code generator not complete");
    }

}
