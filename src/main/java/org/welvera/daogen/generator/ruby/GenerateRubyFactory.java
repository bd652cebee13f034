/*
 * Static hook that takes one model object and the writer for its factory file.
 */
package org.welvera.daogen.generator.ruby;

import java.io.PrintWriter;

import org.welvera.daogen.model.DaoObject;

public class GenerateRubyFactory {

    public static void generate(DaoObject daoObject, PrintWriter file)
    {
    }
}
