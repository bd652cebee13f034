/*
 * Holds the whole parsed model as static, process-wide state: objects, picklists and queries keyed
 * by their NameHelper.toEnglish names, plus startup SQL, properties and the target database.
 * update walks the parsed statements and matches each one by its token count and token types to
 * exactly one statement form. A statement that uses a reserved name is marked invalid; any other
 * matched statement is passed to an add method. The add methods create a missing object, picklist
 * or query the first time it is mentioned, so statements can refer to things defined later in the
 * input. dump prints the collected model afterwards.
 */
package org.welvera.daogen.model;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.welvera.daogen.Log;
import org.welvera.daogen.parse.Statement;
import org.welvera.daogen.parse.Token;
import org.welvera.daogen.parse.Token.DataType;
import org.welvera.daogen.parse.Token.RuleType;
import org.welvera.daogen.parse.Token.TokenType;

public class DaoModel
{
    /**
     * Database selectors; database starts as MYSQL and is a plain mutable static field that any
     * caller can change.
     */
    public static final int MYSQL = 1;
    public static final int ORACLE = 2;
    public static int database = MYSQL;
    /**
     * Filled by property statements in update, which lower-case the keys, so lookups must also use
     * lower-case keys.
     */
    public static Properties properties = new Properties();
    /**
     * Keyed by the name after NameHelper.toEnglish, so callers must convert a name the same way
     * before looking it up. Hashtable iteration order is unspecified, so dump does not print
     * entries in input order.
     */
    public static Map<String,DaoObject> objects = new Hashtable<String,DaoObject>();
    public static Map<String,DaoPicklist> picklists = new Hashtable<String,DaoPicklist>();
    public static Map<String,DaoQuery> queries = new Hashtable<String,DaoQuery>();
    /**
     * A list rather than a set, so entries keep the order in which they were first seen;
     * addStartupSql skips exact duplicates.
     */
    public static List<String> startupSql = new ArrayList<String>();
    
    /**
     * Duplicates are detected by exact string equality with a linear scan, so the same SQL written
     * with different spacing or case is stored twice.
     */
    public static void addStartupSql(String sql, int line)
    {
        if (!startupSql.contains(sql))
        {
            startupSql.add(sql);
        }
    }
    
    /**
     * Adding a name that already exists keeps the first DaoObject, so its recorded line stays the
     * line where the name was first mentioned.
     */
    public static void addObject(String name, int line)
    {
        name = NameHelper.toEnglish(name);
        if (!objects.containsKey(name))
        {
            objects.put(name, new DaoObject(name, line));
        }
    }

    /**
     * Creates the owning object on first mention and then delegates to DaoObject.addAttribute;
     * this method does not check for duplicate attributes.
     */
    public static void addObjectAttribute(String name, String attribute, Token.DataType type, int line)
    {
        name = NameHelper.toEnglish(name);
        if (!objects.containsKey(name))
        {
            objects.put(name, new DaoObject(name, line));
        }
        objects.get(name).addAttribute(attribute, type);
    }

    /**
     * The target name is converted just as addPicklistOption converts its key, so picklist
     * references match picklist entries. For list and reference types, a target not seen yet is
     * created as an empty object at this line. For example, adding items as a list of item to
     * order when item is unknown creates objects for both names. Picklist targets are not created
     * here because picklists live in their own map.
     */
    public static void addObjectAttribute(String name, String attribute, Token.DataType type, String object, int line)
    {
        name = NameHelper.toEnglish(name);
        object = NameHelper.toEnglish(object);
        if (!objects.containsKey(name))
        {
            objects.put(name, new DaoObject(name, line));
        }
        if (type != DataType.picklist)
        {
            if (!objects.containsKey(object))
            {
                objects.put(object, new DaoObject(object, line));
            }
        }
        objects.get(name).addAttribute(attribute, type, object);
    }

    /**
     * Only the owning object is created if it is missing; there is no check here that the named
     * attribute exists before the rule is attached.
     */
    public static void addObjectRule(String name, String attribute, RuleType type, String data, int line)
    {
        name = NameHelper.toEnglish(name);
        if (!objects.containsKey(name))
        {
            objects.put(name, new DaoObject(name, line));
        }
        objects.get(name).addRule(attribute, type, data, line);
    }

    /**
     * A picklist is created by its first option, and each call hands exactly one option to
     * addOption.
     */
    public static void addPicklistOption(String name, String option, int line)
    {
        name = NameHelper.toEnglish(name);
        if (!picklists.containsKey(name))
        {
            picklists.put(name, new DaoPicklist(name));
        }
        picklists.get(name).addOption(option);
    }

    /**
     * Like addIndex below, this creates the object if it is unseen and leaves checking the option
     * or field to DaoObject.
     */
    public static void addDisplayOrder(String name, String option, int line)
    {
        name = NameHelper.toEnglish(name);
        if (!DaoModel.objects.containsKey(name))
        {
            objects.put(name, new DaoObject(name, line));
        }
        DaoModel.objects.get(name).setDisplayOrder(option, line);
    }

    public static void addIndex(String name, String field, int line)
    {
        name = NameHelper.toEnglish(name);
        if (!DaoModel.objects.containsKey(name))
        {
            objects.put(name, new DaoObject(name, line));
        }
        DaoModel.objects.get(name).addIndex(field, line);
    }

    /**
     * When the query already exists, only its deletes flag is overwritten, and the line from its
     * first mention is kept.
     */
    public static void addQuery(String name, boolean deletes, int line)
    {
        name = NameHelper.toEnglish(name);
        if (!queries.containsKey(name))
        {
            queries.put(name, new DaoQuery(name, deletes, line));
        }
        queries.get(name).setDeletes(deletes);
    }

    /**
     * A later statement for the same name overwrites both sql and deletes, so when a name has both
     * a query form and a delete form, the last one processed wins.
     */
    public static void addQuery(String name, String sql, boolean deletes, int line)
    {
        name = NameHelper.toEnglish(name);
        if (!queries.containsKey(name))
        {
            queries.put(name, new DaoQuery(name, deletes, line));
        }
        queries.get(name).setSql(sql);
        queries.get(name).setDeletes(deletes);
    }

    /**
     * Creates the object if it is unseen, so the queryonly flag can come before or after the
     * object's attributes.
     */
    public static void setObjectAsQueryOnly(String name, int line)
    {
        name = NameHelper.toEnglish(name);
        if (!objects.containsKey(name))
        {
            objects.put(name, new DaoObject(name, line));
        }
        objects.get(name).setQueryResult(true);
    }

    /**
     * A query created here starts with deletes set to false until a query or delete statement sets
     * it. The result object is created if it is unseen, so the query can name its result type
     * before that type is defined.
     */
    public static void addQueryResult(String name, String resultType, int line)
    {
        name = NameHelper.toEnglish(name);
        resultType = NameHelper.toEnglish(resultType);
        if (!queries.containsKey(name))
        {
            queries.put(name, new DaoQuery(name, false, line));
        }
        if (!objects.containsKey(resultType))
        {
            objects.put(resultType, new DaoObject(resultType, line));
        }
        queries.get(name).setResults(objects.get(resultType));
    }

    /**
     * Creates a non-deleting query when a parameter statement comes before the statement that
     * supplies the query's SQL.
     */
    public static void addQueryParameter(String name, String parameter, DataType type, int line)
    {
        name = NameHelper.toEnglish(name);
        if (!queries.containsKey(name))
        {
            queries.put(name, new DaoQuery(name, false, line));
        }
        queries.get(name).addParameter(parameter, type);
    }

    /**
     * Each heading prints only when its map is non-empty, and the entries follow in Hashtable
     * iteration order.
     */
    public static void dump()
    {
        if (DaoModel.picklists.size() > 0)
        {
            System.out.println("Pick lists");
        }
        for (DaoPicklist picklist : picklists.values())
        {
            picklist.dump();
        }
        if (DaoModel.objects.size() > 0)
        {
            System.out.println("Object definitions");
        }
        for (DaoObject object : objects.values())
        {
            object.dump();
        }
        if (DaoModel.queries.size() > 0)
        {
            System.out.println("Query definitions");
        }
        for (DaoQuery query : queries.values())
        {
            query.dump();
        }
    }

    /**
     * Must run after parsing, because it relies on each statement's token types and the parser's
     * invalid flag. It can also set invalid itself, and statements it marks invalid add nothing to
     * the model. Each matched branch sets recognised even when it rejects a reserved word, so only
     * statements matching no form are logged as unrecognised.
     */
    public static void update(List<Statement> statements)
    {
        for (Statement statement : statements)
        {
            // Skipping here also means a statement marked invalid on an earlier call is ignored if
            // the same list is passed in again.
            if (statement.invalid)
            {
                continue;   // ignore invalid commands
            }
            boolean recognised = false;
            // Empty statements and statements made of a single comment are accepted and change
            // nothing.
            if (statement.tokens.length == 0)
            {
                recognised = true;
            }
            else if (statement.tokens.length == 1 && statement.tokens[0].type == TokenType.comment)
            {
                recognised = true;
            }
            else if (statement.tokens.length == 4 && statement.tokens[0].type == TokenType.text && statement.tokens[1].type == TokenType.has && statement.tokens[2].type == TokenType.text && statement.tokens[3].type == TokenType.datatype)
            {
                // reserved word checks
                if (ReservedWords.isReservedVariable(statement.tokens[0].value))
                {
                    statement.invalid = true;
                    statement.errorMessage = "Bad object name. "+statement.tokens[0].value+" is a reserved word in this release.";
                    Log.log("severe", "At line " + statement.line + ": " + statement.errorMessage);
                }
                else if (ReservedWords.isReservedVariable(statement.tokens[2].value))
                {
                    statement.invalid = true;
                    statement.errorMessage = "Bad attribute name. "+statement.tokens[2].value+" is a reserved word in this release.";
                    Log.log("severe", "At line " + statement.line + ": " + statement.errorMessage);
                }
                else
                {
                    addObjectAttribute(statement.tokens[0].value, statement.tokens[2].value, statement.tokens[3].dataType, statement.line);
                }
                recognised = true;
            }
            else if (statement.tokens.length == 4 && statement.tokens[0].type == TokenType.text && statement.tokens[1].type == TokenType.parameter && statement.tokens[2].type == TokenType.text && statement.tokens[3].type == TokenType.datatype)
            {
                // Form: query, parameter, parameter name, datatype; the query name is checked
                // first, then the parameter name.
                if (ReservedWords.isReservedVariable(statement.tokens[0].value))
                {
                    statement.invalid = true;
                    statement.errorMessage = "Bad query name. "+statement.tokens[0].value+" is a reserved word in this release.";
                    Log.log("severe", "At line " + statement.line + ": " + statement.errorMessage);
                }
                else if (ReservedWords.isReservedVariable(statement.tokens[2].value))
                {
                    statement.invalid = true;
                    statement.errorMessage = "Bad parameter name. "+statement.tokens[2].value+" is a reserved word in this release.";
                    Log.log("severe", "At line " + statement.line + ": " + statement.errorMessage);
                }
                else
                {
                    addQueryParameter(statement.tokens[0].value, statement.tokens[2].value, statement.tokens[3].dataType, statement.line);
                }
                recognised = true;
            }
            else if (statement.tokens.length == 5 && statement.tokens[0].type == TokenType.text && statement.tokens[1].type == TokenType.has && statement.tokens[2].type == TokenType.text && statement.tokens[3].type == TokenType.datatype && statement.tokens[4].type == TokenType.text && (statement.tokens[3].dataType == DataType.list || statement.tokens[3].dataType == DataType.reference || statement.tokens[3].dataType == DataType.picklist))
            {
                // Form: name has attribute datatype target, accepted only for list, reference and
                // picklist types. Any other datatype with a fifth token also fails the rule form
                // below, because token 3 is not a rule, and ends up logged as unrecognised.
                if (ReservedWords.isReservedVariable(statement.tokens[0].value))
                {
                    statement.invalid = true;
                    statement.errorMessage = "Bad object name. "+statement.tokens[0].value+" is a reserved word in this release.";
                    Log.log("severe", "At line " + statement.line + ": "+statement.errorMessage);
                }
                else if (ReservedWords.isReservedVariable(statement.tokens[2].value))
                {
                    statement.invalid = true;
                    statement.errorMessage = "Bad attribute name. "+statement.tokens[2].value+" is a reserved word in this release.";
                    Log.log("severe", "At line " + statement.line + ": "+statement.errorMessage);
                }
                else
                {
                    addObjectAttribute(statement.tokens[0].value, statement.tokens[2].value, statement.tokens[3].dataType, statement.tokens[4].value, statement.line);
                }
                recognised = true;
            }
            else if (statement.tokens.length == 5 && statement.tokens[0].type == TokenType.text && statement.tokens[1].type == TokenType.has && statement.tokens[2].type == TokenType.text && statement.tokens[3].type == TokenType.rule && statement.tokens[4].type == TokenType.text)
            {
                // Form: name has attribute rule value; the rule's RuleType and its value are
                // passed to addObjectRule.
                if (ReservedWords.isReservedVariable(statement.tokens[0].value))
                {
                    statement.invalid = true;
                    statement.errorMessage = "Bad object name. "+statement.tokens[0].value+" is a reserved word in this release.";
                    Log.log("severe", "At line " + statement.line + ": "+statement.errorMessage);
                }
                else if (ReservedWords.isReservedVariable(statement.tokens[2].value))
                {
                    statement.invalid = true;
                    statement.errorMessage = "Bad attribute name. "+statement.tokens[2].value+" is a reserved word in this release.";
                    Log.log("severe", "At line " + statement.line + ": "+statement.errorMessage);
                }
                else
                {
                    addObjectRule(statement.tokens[0].value, statement.tokens[2].value, statement.tokens[3].ruleType, statement.tokens[4].value, statement.line);
                }
                recognised = true;
            }
            else if (statement.tokens.length == 3 && statement.tokens[0].type == TokenType.text && statement.tokens[1].type == TokenType.picklist && statement.tokens[2].type == TokenType.text)
            {
                // Form: name picklist option. One statement adds one option, so a picklist with
                // three options needs three statements.
                if (ReservedWords.isReservedVariable(statement.tokens[0].value))
                {
                    statement.invalid = true;
                    statement.errorMessage = "Bad picklist name. "+statement.tokens[0].value+" is a reserved word in this release.";
                    Log.log("severe", "At line " + statement.line + ": "+statement.errorMessage);
                }
                else
                {
                    addPicklistOption(statement.tokens[0].value, statement.tokens[2].value, statement.line);
                }
                recognised = true;
            }
            else if (statement.tokens.length == 2 && statement.tokens[0].type == TokenType.text && statement.tokens[1].type == TokenType.queryonly)
            {
                // Form: name queryonly; this flags the named object as a query result through
                // setObjectAsQueryOnly.
                if (ReservedWords.isReservedVariable(statement.tokens[0].value))
                {
                    statement.invalid = true;
                    statement.errorMessage = "Bad query name. "+statement.tokens[0].value+" is a reserved word in this release.";
                    Log.log("severe", "At line " + statement.line + ": "+statement.errorMessage);
                }
                else
                {
                    setObjectAsQueryOnly(statement.tokens[0].value, statement.line);
                }
                recognised = true;
            }
            else if (statement.tokens.length == 2 && statement.tokens[0].type == TokenType.startupsql && statement.tokens[1].type == TokenType.text)
            {
                // Startup SQL text gets no reserved-word check and is stored as written.
                addStartupSql(statement.tokens[1].value, statement.line);
                recognised = true;
            }
            else if (statement.tokens.length == 3 && statement.tokens[0].type == TokenType.text && statement.tokens[1].type == TokenType.displayorder && statement.tokens[2].type == TokenType.text)
            {
                // Form: name displayorder option; only the object name is checked against reserved
                // words, and the option is passed through unchecked.
                if (ReservedWords.isReservedVariable(statement.tokens[0].value))
                {
                    statement.invalid = true;
                    statement.errorMessage = "Bad object name. "+statement.tokens[0].value+" is a reserved word in this release.";
                    Log.log("severe", "At line " + statement.line + ": "+statement.errorMessage);
                }
                else
                {
                    addDisplayOrder(statement.tokens[0].value, statement.tokens[2].value, statement.line);
                }
                recognised = true;
            }
            else if (statement.tokens.length == 3 && statement.tokens[0].type == TokenType.text && statement.tokens[1].type == TokenType.key && statement.tokens[2].type == TokenType.text)
            {
                // Form: object key field. Both names are checked, and either one being reserved
                // rejects the whole statement with a message starting Bad key.
                if (ReservedWords.isReservedVariable(statement.tokens[0].value))
                {
                    statement.invalid = true;
                    statement.errorMessage = "Bad key. "+statement.tokens[0].value+" is a reserved word in this release.";
                    Log.log("severe", "At line " + statement.line + ": "+statement.errorMessage);
                }
                else if (ReservedWords.isReservedVariable(statement.tokens[2].value))
                {
                    statement.invalid = true;
                    statement.errorMessage = "Bad key. "+statement.tokens[2].value+" is a reserved word in this release.";
                    Log.log("severe", "At line " + statement.line + ": "+statement.errorMessage);
                }
                else
                {
                    addIndex(statement.tokens[0].value, statement.tokens[2].value, statement.line);
                }
                recognised = true;
            }
            else if (statement.tokens.length == 3 && statement.tokens[0].type == TokenType.text && statement.tokens[1].type == TokenType.query && statement.tokens[2].type == TokenType.text)
            {
                // Form: name query sql; it differs from the delete form below only in passing
                // false for deletes.
                if (ReservedWords.isReservedVariable(statement.tokens[0].value))
                {
                    statement.invalid = true;
                    statement.errorMessage = "Bad query name. "+statement.tokens[0].value+" is a reserved word in this release.";
                    Log.log("severe", "At line " + statement.line + ": "+statement.errorMessage);
                }
                else
                {
                    addQuery(statement.tokens[0].value, statement.tokens[2].value, false, statement.line);
                }
                recognised = true;
            }
            else if (statement.tokens.length == 3 && statement.tokens[0].type == TokenType.text && statement.tokens[1].type == TokenType.delete && statement.tokens[2].type == TokenType.text)
            {
                // Form: name delete sql; passing true marks the query as a deleting one.
                if (ReservedWords.isReservedVariable(statement.tokens[0].value))
                {
                    statement.invalid = true;
                    statement.errorMessage = "Bad deletion query name. "+statement.tokens[0].value+" is a reserved word in this release.";
                    Log.log("severe", "At line " + statement.line + ": "+statement.errorMessage);
                }
                else
                {
                    addQuery(statement.tokens[0].value, statement.tokens[2].value, true, statement.line);
                }
                recognised = true;
            }
            else if (statement.tokens.length == 3 && statement.tokens[0].type == TokenType.text && statement.tokens[1].type == TokenType.returns && statement.tokens[2].type == TokenType.text)
            {
                // Form: name returns type; the result type name is not checked against reserved
                // words here.
                if (ReservedWords.isReservedVariable(statement.tokens[0].value))
                {
                    statement.invalid = true;
                    statement.errorMessage = "Bad query name. "+statement.tokens[0].value+" is a reserved word in this release.";
                    Log.log("severe", "At line " + statement.line + ": "+statement.errorMessage);
                }
                else
                {
                    addQueryResult(statement.tokens[0].value, statement.tokens[2].value, statement.line);
                }
                recognised = true;
            }
            else if (statement.tokens.length == 3 && statement.tokens[0].type == TokenType.text && statement.tokens[1].type == TokenType.property && statement.tokens[2].type == TokenType.text)
            {
                // Keys are lower-cased, so MaxRows and maxrows set the same entry and the later
                // statement wins; values are stored exactly as written.
                properties.setProperty(statement.tokens[0].value.toLowerCase(), statement.tokens[2].value);
                recognised = true;
            }
            // Unrecognised statements are logged at error level and otherwise skipped, and unlike
            // reserved-word failures they are not marked invalid.
            if (!recognised)
            {
                Log.log("error", "Statement not recognised. Line: " + statement.line + ". " + statement.toString());
            }
        }
    }
}
