/*
 * Tests the XPath parser in two ways. clause gives the SQL clause that SelectHelper builds for a
 * quoted path over table "T" and column "C". parse gives the expression tree alone. The tests fix
 * table numbering, owner and x/y joins, which value table a compared literal joins, operator
 * precedence, and which malformed paths are rejected.
 */
package de.elronia.XPath.Parser;

import java.io.StringReader;
import de.elronia.XPath.*;
import execute.SelectHelper;
import junit.framework.TestCase;

public class XPathParserTest extends TestCase {

    private static Clause clause(String xpath) throws ParseException {
        // The path is passed with its enclosing single quotes, as it appears inside SQL text.
        return SelectHelper.getClauseForXpath("T", "C", xpath);
    }

    private static Expr parse(String xpath) throws ParseException {
        return new XPathParser(new StringReader(xpath)).XPath();
    }

    public void testPositionPredicateAndAttributeStep() throws Exception {
        // The path ends at table 5. The position predicate becomes a name_depth_id test on t4, the
        // third step's person. The attribute step t5 is joined to t4 by owner and has NODE_TYPE 3.
        Clause c = clause("'person/childs/person[position() = 3]/@no'");
        assertEquals(5, c.getTableNumber());
        assertEquals(5, c.getOwner());
        String s = c.getClause();
        assertTrue(s, s.matches(".*t4\\.name_depth_id\\s+=\\s+3\\s.*"));
        assertTrue(s, s.contains("t5.NODE_TYPE = 3 and t5.owner=t4.") && s.contains("t5.node_name = 'no'"));
    }

    public void testDescendantOrSelfAddsNoOwnerStep() throws Exception {
        // A descendant step is joined by interval containment, t2's x..y lying inside t1's, rather
        // than by an owner link. So no owner condition appears.
        Clause c = clause("'//name'");
        assertEquals(2, c.getTableNumber());
        String s = c.getClause();
        assertTrue(s, s.contains("t1.x <= t2.x and t2.y <= t1.y"));
        assertTrue(s, s.contains("t2.node_name = 'name'"));
        assertFalse(s, s.contains("owner"));
    }

    public void testComparedValueJoinsTerminalTable() throws Exception {
        // A numeric literal joins the float value table and compares as 5.0, while a string
        // literal joins st_. The terminal set holds lowercase names, but the clause keeps the T_C
        // case.
        Clause n = clause("'a[b = 5]'");
        assertEquals(3, n.getTableNumber());
        assertTrue(n.getTerminalSet().contains("f_t_c"));
        assertTrue(n.getClause(), n.getClause().contains("f_T_C.value = 5.0"));
        Clause l = clause("'a[b = \"x\"]'");
        assertTrue(l.getTerminalSet().contains("st_t_c"));
        assertTrue(l.getClause(), l.getClause().contains("st_T_C.value = 'x'"));
    }

    public void testOperatorChainsAndPrecedence() throws Exception {
        // "and" binds tighter, so the or-expression has just two operands, the second an
        // and-expression. "1 + 2 - 3" stays flat with three operands, each after the first
        // carrying its operator.
        NaryExpr or = (NaryExpr) parse("a or b and c");
        assertEquals(2, or.getExprsCount());
        assertEquals(-1, or.getExpr(0).getOperator());
        assertEquals("or", or.getExpr(1).getOperatorAsString());
        NaryExpr and = (NaryExpr) or.getExpr(1);
        assertEquals("and", and.getExpr(1).getOperatorAsString());
        NaryExpr sum = (NaryExpr) parse("1 + 2 - 3");
        assertEquals(3, sum.getExprsCount());
        assertEquals("-", sum.getExpr(2).getOperatorAsString());
        assertTrue(parse("'lit'") instanceof FilterExpr);
        assertTrue(parse("count(a)") instanceof FilterExpr);
        assertTrue(parse("text()") instanceof LocationPath);
    }

    public void testMalformedPathsThrowParseException() {
        // fail throws an assertion error, not ParseException, so an input that parses is reported
        // by its own text.
        for (String x : new String[] { "person/[", "person]", "@@", "a#b", "#", "foo::a" }) {
            try {
                parse(x);
                fail(x);
            } catch (ParseException expected) {
            }
        }
    }
}
