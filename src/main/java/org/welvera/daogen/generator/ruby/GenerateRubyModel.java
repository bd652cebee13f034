/*
 * Supplies the Ruby variant of the GenerateModel hooks. Generated files use the rb extension, and
 * each object's factory file is named after the object's camel-cased name followed by Factory.rb.
 * The body of that factory file is passed on to GenerateRubyFactory.generate.
 */
package org.welvera.daogen.generator.ruby;

import java.io.PrintWriter;

import org.welvera.daogen.generator.GenerateModel;
import org.welvera.daogen.model.DaoObject;
import org.welvera.daogen.model.NameHelper;

public class GenerateRubyModel extends GenerateModel
{

    @Override
    public void generateModel(DaoObject daoObject, PrintWriter file)
    {
    }

    @Override
    public String fileExtension()
    {
        return "rb";
    }

    @Override
    public void generateModelEmailAddress(PrintWriter file)
    {
    }

    @Override
    public String factoryObjectFilename(DaoObject daoObject)
    {
        return NameHelper.toCamelCase(daoObject.getName()) + "Factory.rb";
    }

    @Override
    public void generateFactoryObject(DaoObject daoObject, PrintWriter file)
    {
        GenerateRubyFactory.generate(daoObject, file);
    }
}
