/*
 * Feeds ExpressionToSqlConverter JSON syntax trees built by the small helpers below and checks the
 * SQL text it returns. The tests cover operator mapping, quoting, null comparisons, parameter
 * placeholders, and the cases it must refuse with SqlConversionException. The helpers only join
 * strings, so a literal's value is passed as raw JSON: lit("\"x\"") for a string, lit("3") for a
 * number.
 */
package app.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.cylara.mobiaudit.sql.RawDataSetColumn;

import java.util.Arrays;

import org.junit.Test;

public class ExpressionToSqlConverterTest {

    private static String lit(String value) {
        return "{\"type\":\"Literal\",\"value\":" + value + "}";
    }

    private static String id(String name) {
        return "{\"type\":\"Identifier\",\"name\":\"" + name + "\"}";
    }

    private static String bin(String left, String op, String right) {
        return "{\"type\":\"BinaryExpression\",\"operator\":\"" + op + "\",\"left\":" + left + ",\"right\":" + right + "}";
    }

    private static String logical(String left, String op, String right) {
        return "{\"type\":\"LogicalExpression\",\"operator\":\"" + op + "\",\"left\":" + left + ",\"right\":" + right + "}";
    }

    @Test
    public void comparisonsJoinedByLogicalOperatorsBecomeSql() {
        // The tree is a || (b && c), so the nested && is the right operand of the ||.
        String ast = "{\"type\":\"ExpressionStatement\",\"expression\":"
                + logical(bin(id("a"), "===", lit("\"it's\"")), "||",
                        logical(bin(lit("\"b\""), ">", lit("39.7817231")), "&&", bin(id("c"), "!=", lit("1234")))) + "}";
        // === becomes =, != becomes <>, and the apostrophe in it's is doubled. Names are
        // double-quoted, a string literal on the left is quoted like a name, the nested AND is
        // parenthesised, and the text ends with a space.
        assertEquals("\"a\" = 'it''s' OR (\"b\" > 39.7817231 AND \"c\" <> 1234) ",
                new ExpressionToSqlConverter().convert(ast));
    }

    @Test
    public void nullOnTheRightBecomesIsNull() {
        ExpressionToSqlConverter converter = new ExpressionToSqlConverter();
        // A null literal on the right turns == into is null and !== into is not null.
        assertEquals("\"a\" is null ", converter.convert(bin(id("a"), "==", lit("null"))));
        assertEquals("\"a\" is not null ", converter.convert(bin(id("a"), "!==", lit("null"))));
    }

    @Test
    public void parameterisedOutputKeepsValuesInPlaceholderOrder() {
        ExpressionToSqlConverter converter = new ExpressionToSqlConverter();
        // Parameterised output puts ? in place of each literal value and has no trailing space.
        converter.setParameterized(true);
        assertEquals("\"a\" = ? AND \"b\" <= ?",
                converter.convert(logical(bin(id("a"), "==", lit("\"x\"")), "&&", bin(id("b"), "<=", lit("3")))));
        // Values come in placeholder order: the string as text and the number as the Double 3.0.
        assertEquals(Arrays.asList("x", 3.0), converter.getParameters());
        // A boolean literal is refused in parameterised mode.
        assertThrows(SqlConversionException.class, () -> converter.convert(bin(id("a"), "==", lit("true"))));
    }

    @Test
    public void refusesWhatItCannotTranslate() {
        ExpressionToSqlConverter converter = new ExpressionToSqlConverter();
        // With a column list set, identifiers are checked against it: "name" matches the column
        // "Name" and is written in lower case.
        converter.setColumns(Arrays.asList(new RawDataSetColumn(1, "Name", "TEXT")));
        assertEquals("\"name\" = 'x'", converter.convert(bin(id("name"), "==", lit("\"x\""))));
        // Refused, in order: an unknown column, an identifier as the right operand, an arithmetic
        // operator, an unknown logical operator, a call expression, a unary expression and a false
        // literal.
        String[] refused = {
            bin(id("other"), "==", lit("\"x\"")),
            bin(id("name"), "==", id("name")),
            bin(id("name"), "+", lit("1")),
            logical(bin(id("name"), "==", lit("1")), "??", bin(id("name"), "==", lit("2"))),
            bin("{\"type\":\"CallExpression\"}", "==", lit("1")),
            "{\"type\":\"UnaryExpression\"}",
            bin(id("name"), "==", lit("false")),
        };
        for (String ast : refused) {
            // The tree text is the assertion message, so a failure shows which case got through.
            assertThrows(ast, SqlConversionException.class, () -> converter.convert(ast));
        }
    }
}
