/*
 * Tests the SQL parser through its semantic values. run parses and leaves syntax errors counted in
 * getYynerrs, and parse also requires that count to be zero and returns the value of the top rule.
 * The tests cover statements that must be rejected, AND/OR precedence, select items and comparison
 * members. They also cover IN, EXISTS and MATCH, UNION chaining, GROUP BY and ORDER BY, INSERT,
 * CREATE TABLE, UPDATE, DELETE and Helper.removeSingleQuote.
 */
package parsing.sql;

import java.io.StringReader;
import java.util.Arrays;
import java.util.Vector;
import junit.framework.TestCase;

public class ParserTest extends TestCase {

    private static Parser run(String sql) {
        Parser p = new Parser(new StringReader(sql));
        // Syntax errors do not throw here; callers read the error count afterwards.
        p.parse();
        return p;
    }

    private static Object parse(String sql) {
        Parser p = run(sql);
        assertEquals(sql, 0, p.getYynerrs());
        // The sql text is the assertion message, so a failure names the statement.
        return p.getYyval().obj;
    }

    private static BoolOp where(String cond) {
        // Wraps a bare condition in a fixed SELECT, so that only the WHERE tree is examined.
        return (BoolOp) ((Select) parse("SELECT ID FROM T WHERE " + cond)).getWhereClause();
    }

    private static ComparMember right(Object op) {
        return (ComparMember) ((BoolOp) op).getRight();
    }

    /**
     * The xpath is expected to be null for members that are not XML(...).
     */
    private static void member(ComparMember m, int type, Object val, String xpath) {
        assertEquals(type, m.getType());
        assertEquals(val, m.getVal());
        assertEquals(xpath, m.getXpath());
    }

    public void testWholeInputMustMatch() {
        // Each statement must leave at least one error: LIMIT, SHOW, DROP DATABASE, a table
        // option, trailing junk, backquoted names, a doubled semicolon and a length too large for
        // an int. So the whole input has to match the grammar.
        for (String s : new String[] { "SELECT ID FROM T LIMIT 2", "SHOW TABLES", "DROP DATABASE IF EXISTS test",
                "CREATE TABLE x (A VARCHAR(5) NOT NULL, PRIMARY KEY(A)) ENGINE=InnoDB",
                "SELECT ID FROM T WHERE A = 1 junk", "SELECT `ID` FROM T", "SELECT ID FROM T;;",
                "CREATE TABLE x (A VARCHAR(99999999999))" })
            assertTrue(s, run(s).getYynerrs() > 0);
        // Keywords match in any case, table names keep the case they were written in, and one
        // trailing semicolon is accepted.
        assertEquals(Arrays.asList("t"), ((Select) parse("sElEcT id FrOm t wHeRe a = 1;")).getTableList());
    }

    /**
     * Renders a condition tree as text. A leaf is the left column name of a comparison, and each
     * inner node is parenthesized with its operator.
     */
    private static String shape(Object o) {
        if (o instanceof SelectCompar)
            return (String) ((SelectCompar) o).getLeft().getVal();
        BoolOp b = (BoolOp) o;
        return "(" + shape(b.getLeft()) + " " + b.getOp() + " " + shape(b.getRight()) + ")";
    }

    public void testAndBindsTighterThanOrLeftToRight() {
        // AND groups first and left to right, giving ((B and C) and D). OR then joins A with that,
        // and the result with E.
        assertEquals("((A or ((B and C) and D)) or E)", shape(where("A=1 OR B=2 AND C=3 AND D=4 OR E=5")));
    }

    public void testSelectItems() {
        // An XML item becomes its column plus an alias that embeds the column and the path, with
        // the doubled quote turned back into one.
        Select s = (Select) parse("SELECT ID, XML(DOC, 'x''y'), T.*, COUNT(*) FROM T, U");
        assertEquals(Arrays.asList("ID", "DOC AS `XML$DOC$x'y`", "T.*", "COUNT(*)"), s.getColList());
        assertEquals(Arrays.asList("T", "U"), s.getTableList());
    }

    public void testComparisonMembers() {
        BoolOp op = where("A = 12.5 AND B <> 'it''s' AND C = TRUE AND XML(DOC, 'a/b') >= XML(DOC, 'c', DATE)"
                + " AND D = SYSDATE AND E = NOW() AND F = ? AND G = NULL");
        Vector c = new Vector();
        // The AND chain leans left, so walking down its left side and prepending each right
        // operand restores source order. The comparison left at the bottom goes first, giving
        // eight entries.
        for (; op.getOp().equals("and"); op = (BoolOp) op.getLeft())
            c.add(0, op.getRight());
        c.add(0, op);
        // Numbers stay as text, and string literals keep their quotes and doubled quotes.
        member(right(c.get(0)), ComparMember.NUM, "12.5", null);
        assertEquals("<>", ((BoolOp) c.get(1)).getOp());
        member(right(c.get(1)), ComparMember.TEXT_STRING, "'it''s'", null);
        // TRUE is not a literal type of its own here; it parses as a column identifier.
        member(right(c.get(2)), ComparMember.COL_IDENT, "TRUE", null);
        member(((SelectCompar) c.get(3)).getLeft(), ComparMember.XML, "DOC", "'a/b'");
        // The third argument, DATE, sets the member type, while the value stays the column and the
        // xpath stays the quoted path.
        member(right(c.get(3)), ComparMember.DATE, "DOC", "'c'");
        // SYSDATE and NOW() both become the same value, "sysdate()".
        member(right(c.get(4)), ComparMember.SYSDATE, "sysdate()", null);
        member(right(c.get(5)), ComparMember.SYSDATE, "sysdate()", null);
        member(right(c.get(6)), ComparMember.QUESTIONMARK, "?", null);
        assertEquals(ComparMember.NULL, right(c.get(7)).getType());
    }

    public void testInListSubselectAndIsNotNull() {
        // The IN list keeps the raw text of each term. A subselect becomes a SUBSQL member holding
        // its Select, and IS NOT NULL has no right side.
        BoolOp and = where("A IN (1, 'x', ?) AND B IN (SELECT ID FROM U) AND C IS NOT NULL");
        assertEquals("IS NOT NULL", ((BoolOp) and.getRight()).getOp());
        assertNull(right(and.getRight()));
        BoolOp in = (BoolOp) and.getLeft();
        assertEquals("IN", ((BoolOp) in.getLeft()).getOp());
        member(right(in.getLeft()), ComparMember.TERMLIST, new Vector(Arrays.asList("1", "'x'", "?")), null);
        assertEquals(ComparMember.SUBSQL, right(in.getRight()).getType());
        assertEquals(Arrays.asList("U"), ((Select) right(in.getRight()).getVal()).getTableList());
    }

    public void testNotExistsMatchAndParenthesis() {
        // NOT EXISTS gives an ExistsOrNot with isExists false. The parenthesis wraps an XmlMatchOp
        // whose three parts keep their quotes.
        BoolOp and = where("NOT EXISTS (SELECT ID FROM U) AND (XML(DOC, 'a') MATCH 'w1 w2')");
        assertFalse(((ExistsOrNot) and.getLeft()).isExists());
        assertTrue(((ExistsOrNot) and.getLeft()).getVal() instanceof Select);
        XmlMatchOp m = (XmlMatchOp) ((Parenthesis) and.getRight()).getVal();
        assertEquals(Arrays.asList("DOC", "'a'", "'w1 w2'"),
                Arrays.asList(m.getXmlCol(), m.getXpathExpr(), m.getTextualClause()));
    }

    public void testUnionChainsLeftToRight() {
        // UNION groups to the left: ((T UNION U) UNION V).
        Union u = (Union) parse("SELECT A FROM T UNION SELECT B FROM U UNION SELECT C FROM V");
        assertEquals(Arrays.asList("V"), u.getRight().getTableList());
        assertEquals(Arrays.asList("T"), ((Union) u.getLeft()).getLeft().getTableList());
        assertEquals(Arrays.asList("U"), ((Union) u.getLeft()).getRight().getTableList());
    }

    public void testGroupByAndOrderBy() {
        // A typed XML sort key sorts by that type, and DESC comes back lowercase. An untyped one
        // defaults to TEXT_STRING and asc.
        Select s = (Select) parse("SELECT A FROM T GROUP BY A, T.B ORDER BY XML(DOC, 'x', NUMBER) DESC, A, XML(DOC, 'y')");
        member((ComparMember) ((Vector) s.getGroupByClause()).get(1), ComparMember.COL_IDENT, "T.B", null);
        OrderByMember num = (OrderByMember) s.getSortClause().get(0);
        member(num, ComparMember.XML, "DOC", "'x'");
        assertEquals(ComparMember.NUM, num.getTerminalSortingType());
        assertEquals("desc", num.getSortOrder());
        member((ComparMember) s.getSortClause().get(1), ComparMember.COL_IDENT, "A", null);
        OrderByMember def = (OrderByMember) s.getSortClause().get(2);
        assertEquals(ComparMember.TEXT_STRING, def.getTerminalSortingType());
        assertEquals("asc", def.getSortOrder());
    }

    public void testInsertValues() {
        // Numeric values become Double, strings keep their quotes, and NULL and ? stay as text.
        Insert i = (Insert) parse("INSERT INTO T (A, B, C, D) VALUES (3, 'it''s', NULL, ?)");
        assertEquals(Arrays.asList("A", "B", "C", "D"), i.getColList());
        assertEquals(Arrays.asList(Double.valueOf(3), "'it''s'", "NULL", "?"), i.getColValue());
    }

    public void testCreateTable() {
        // NOT NULL gives nullable false and an explicit NULL gives true. The XMLTYPE info keeps
        // its quotes.
        Vector v = ((CreateTable) parse("CREATE TABLE x (A VARCHAR(5) NOT NULL, D XMLTYPE('s.xsd'), N INT NULL)")).getColDef();
        ColDefElem a = (ColDefElem) v.get(0), d = (ColDefElem) v.get(1);
        assertEquals(Arrays.asList(ColDefElem.VARCHAR, 5, false), Arrays.asList(a.getType(), a.getLen(), a.getNullAble()));
        assertEquals(ColDefElem.XMLTYPE, d.getType());
        assertEquals("'s.xsd'", d.getInfo());
        assertTrue(((ColDefElem) v.get(2)).getNullAble());
        // Both CREATE ... AS SELECT and CREATE ... SELECT are accepted, and TEMPORARY is recorded.
        CreateTable c = (CreateTable) parse("CREATE TEMPORARY TABLE t AS SELECT A FROM U");
        assertTrue(c.isTemporary());
        assertEquals(Arrays.asList("U"), c.getSelect().getTableList());
        assertFalse(((CreateTable) parse("CREATE TABLE t SELECT A FROM U")).isTemporary());
    }

    public void testUpdateAndDelete() {
        // Each SET item is a SelectCompar, so an XML leaf and a plain column share one form.
        Update u = (Update) parse("UPDATE T SET XML(DOC, 'a/b') = 'v', N = 2 WHERE ID = 1");
        assertEquals(ActionInterFace.UPDATE, u.getActionType());
        SelectCompar x = (SelectCompar) u.getSetMemberList().get(0);
        member(x.getLeft(), ComparMember.XML, "DOC", "'a/b'");
        member(right(x), ComparMember.TEXT_STRING, "'v'", null);
        member(((SelectCompar) u.getSetMemberList().get(1)).getLeft(), ComparMember.COL_IDENT, "N", null);
        Delete d = (Delete) parse("DELETE FROM T");
        assertEquals(ActionInterFace.DELETE, d.getActionType());
        assertEquals(Arrays.asList("T"), d.getTableList());
        assertNull(d.getWhereClause());
    }

    public void testRemoveSingleQuote() {
        // '' gives an empty result. Unenclosed text is returned unchanged, doubled quotes
        // included, and so is a lone opening quote.
        assertEquals("x'y", Helper.removeSingleQuote("'x''y'"));
        assertEquals("", Helper.removeSingleQuote("''"));
        assertEquals("a''b", Helper.removeSingleQuote("a''b"));
        assertEquals("'a", Helper.removeSingleQuote("'a"));
    }
}
