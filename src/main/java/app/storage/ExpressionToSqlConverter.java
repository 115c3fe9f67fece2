/*
 * Turns a JSON syntax tree with ESTree-style node types into the text of a SQL WHERE condition.
 * convert parses the JSON with Gson into nested maps and walks them recursively. Logical nodes map
 * && and || to AND and OR. Binary nodes map comparison operators to SQL and need a column on the
 * left and a literal on the right. If setColumns has been called, each column name is checked
 * against that set without regard to case. If parameterized is set, literals become ? placeholders
 * and their values are collected into parameters in order. Both settings and the list live on the
 * instance, so set them before convert and read getParameters after.
 */
package app.storage;

import com.cylara.mobiaudit.sql.RawDataSetColumn;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.google.gson.Gson;

public class ExpressionToSqlConverter {

    /**
     * Only these two operators are allowed in a LogicalExpression; any other operator makes
     * convertLogical throw.
     */
    private static HashMap<String, String> logicalOperators = new HashMap<>();
    
    static {
        logicalOperators.put("&&", "AND");
        logicalOperators.put("||", "OR");
    }

    /**
     * Strict and loose forms map to the same SQL operator. Any operator not listed here makes
     * convertBinary throw.
     */
    private static HashMap<String, String> comparisonOperators = new HashMap<>();
    
    static {
        comparisonOperators.put("==", "=");
        comparisonOperators.put("===", "=");

        comparisonOperators.put("!=", "<>");
        comparisonOperators.put("!==", "<>");

        comparisonOperators.put(">", ">");
        comparisonOperators.put(">=", ">=");

        comparisonOperators.put("<", "<");
        comparisonOperators.put("<=", "<=");
    }

    /**
     * Lower-cased names of the allowed columns. While it is empty, any column name is accepted.
     */
    private HashSet<String> columns = new HashSet<>();
    /**
     * US locale gives a dot as the decimal sign on every device. With grouping turned off in the
     * constructor, 1234.5 prints as 1234.5 and not 1,234.5.
     */
    private final NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
    boolean parameterized;
    /**
     * formatValue appends here in the order it meets literals, which matches the order of the ?
     * marks. Nothing clears the list, so a second convert on the same instance adds to it.
     */
    List<Object> parameters = new ArrayList<>();

    public ExpressionToSqlConverter() {
        numberFormat.setGroupingUsed(false);
        // All the fraction digits, so 39.7817231 stays 39.7817231 and is not rounded to 39.782.
        numberFormat.setMaximumFractionDigits(340);
    }

    private boolean isLogicalExpression(Map astNode) {
        if (astNode == null || astNode.get("type") == null) {
            return false;
        }

        return "LogicalExpression".equals(astNode.get("type"));
    }

    /**
     * The check ignores case, but the returned name keeps its case. Inner double quotes are
     * doubled because callers wrap the result in double quotes.
     */
    private String checkColumnName(String columnName) {
        if (columns.size() > 0) {
            if (!columns.contains(columnName.toLowerCase(Locale.US))) {
                throw new SqlConversionException("TOSQL: incorrect column name");
            }
        }

        return columnName.replace("\"", "\"\"");
    }

    private String formatNumber(Double num) {
        return numberFormat.format(num);
    }

    private String escapeString(String s) {
        return s.replace("'", "''");
    }

    /**
     * An ExpressionStatement unwraps to its inner expression, so both a statement node and a bare
     * expression are accepted. Other node types, such as unary or call expressions, throw.
     */
    private String convertExpression(Map astNode) {
        if (astNode == null || astNode.get("type") == null) {
            throw new SqlConversionException("TOSQL: Expression expected");
        }

        if ("ExpressionStatement".equals(astNode.get("type"))) {
            return convertStatement(astNode);
        } else if ("LogicalExpression".equals(astNode.get("type"))) {
            return convertLogical(astNode);
        } else if ("BinaryExpression".equals(astNode.get("type"))) {
            return convertBinary(astNode);
        } else {
            throw new SqlConversionException("TOSQL: Expression expected");
        }
    }

    private String convertBinary(Map astNode) {
        if (!comparisonOperators.containsKey(((String) astNode.get("operator")))) {
            throw new SqlConversionException("TOSQL: Unexpected operator");
        }

        // In SQL, = NULL is never true, so a comparison with a null literal becomes IS NULL. For
        // example, status == null gives "status" is null.
        if (comparisonOperators.get(((String) astNode.get("operator"))).equals("=")) {
            if ("Literal".equals(((Map) astNode.get("right")).get("type")) && ((Map) astNode.get("right")).get("value") == null) {
                return convertOperand(((Map) astNode.get("left"))) + " is null ";
            }
        }

        if (comparisonOperators.get(((String) astNode.get("operator"))).equals("<>")) {
            if ("Literal".equals(((Map) astNode.get("right")).get("type")) && ((Map) astNode.get("right")).get("value") == null) {
                return convertOperand(((Map) astNode.get("left"))) + " is not null ";
            }
        }

        // General case: age >= 18 gives "age" >= 18, or "age" >= ? with 18.0 added to parameters.
        // Gson reads JSON numbers into a Map as Double.
        return convertOperand(((Map) astNode.get("left"))) + " " + comparisonOperators.get(((String) astNode.get("operator"))) + " " + convertLiteral(((Map) astNode.get("right")));
    }

    /**
     * A string Literal on the left is also taken as a column name, so 'name' == 'x' tests the
     * column called name.
     */
    private String convertOperand(Map astNode) {
        if ("Literal".equals(astNode.get("type"))) {
            return "\"" + checkColumnName((String) astNode.get("value")) + "\"";
        } else if ("Identifier".equals(astNode.get("type"))) {
            return "\"" + checkColumnName(((String) astNode.get("name"))) + "\"";
        } else {
            throw new SqlConversionException("TOSQL: Unexpected token for column name");
        }
    }

    private String convertLiteral(Map astNode) {
        if (!"Literal".equals(astNode.get("type"))) {
            throw new SqlConversionException("TOSQL: Unexpected token for a value");
        } else {
            return formatValue(astNode.get("value"));
        }
    }

    private String convertStatement(Map astNode) {
        return convertExpression(((Map) astNode.get("expression")));
    }

    /**
     * Only String and Double literals are allowed. A boolean, which Gson reads as Boolean, throws
     * in both modes.
     */
    private String formatValue(Object value) {
        if (parameterized) {
            if (!(value instanceof String) && !(value instanceof Double)) {
                throw new SqlConversionException("TOSQL: Literal not supported");
            }

            parameters.add(value);

            return "?";
        } else {
            if (value instanceof String) {
                return "'" + escapeString(((String) value)) + "'";
            } else if (value instanceof Double) {
                return formatNumber((Double) value);
            } else {
                throw new SqlConversionException("TOSQL: Literal not supported");
            }
        }
    }

    /**
     * Logical operands that are themselves logical get parentheses to keep their grouping, so a &&
     * (b || c) stays a AND (b OR c). Comparisons are left bare, so x == 1 && y == 2 gives "x" = 1
     * AND "y" = 2.
     */
    private String convertLogical(Map astNode) {
        if (!logicalOperators.containsKey(((String) astNode.get("operator")))) {
            throw new SqlConversionException("TOSQL: Unexpected logic operator");
        }

        String result = "";

        if (isLogicalExpression(((Map) astNode.get("left")))) {
            result += " (" + convertExpression(((Map) astNode.get("left"))) + ") ";
        } else {
            result += convertExpression(((Map) astNode.get("left"))) + " ";
        }

        result += logicalOperators.get(((String) astNode.get("operator")));

        if (isLogicalExpression(((Map) astNode.get("right")))) {
            result += " (" + convertExpression(((Map) astNode.get("right"))) + ") ";
        } else {
            result += " " + convertExpression(((Map) astNode.get("right")));
        }

        return result;
    }

    /**
     * Adds to the set already present, so repeated calls add up. Columns with a null name are
     * skipped.
     */
    public void setColumns(Collection<RawDataSetColumn> columns) {
        for (RawDataSetColumn column : columns) {
            if (column.getName() != null) {
                this.columns.add(column.getName().toLowerCase(Locale.US));
            }
        }
    }

    /**
     * JSON null gives a null map, which convertExpression rejects with "Expression expected".
     */
    public String convert(String jsonAst) {
        Map astNode = new Gson().fromJson(jsonAst, Map.class);

        return convertExpression(astNode);
    }

    public List<Object> getParameters() {
        return parameters;
    }

    public void setParameterized(boolean b) {
        this.parameterized = b;
    }

}
