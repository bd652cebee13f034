/*
 * Reads a file line by line and turns each line into a Statement through ParseStatement.parse,
 * numbering lines from 1, so blank lines produce statements too. On an IOException it logs the
 * problem and returns the statements read so far.
 */
package org.welvera.daogen.parse;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.welvera.daogen.Log;

public class ParseFile {

  public static List<Statement> parseFile(File file) {
    String line;

    int lineNumber = 0;
    List<Statement> statements = new ArrayList<Statement>();

    try {
      BufferedReader in = new BufferedReader(new FileReader(file));
      while ((line = in.readLine()) != null) {
        lineNumber++;
        statements.add(ParseStatement.parse(line, lineNumber));
      }
      in.close();
    } catch (IOException e) {
      Log.log("severe", "Problem processing input file: " + e.getMessage());
    }

    return statements;
  }
};
