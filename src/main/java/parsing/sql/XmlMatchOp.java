/*
 * Condition that matches text inside an XML column. It holds the column name, an XPath expression
 * within that column and the textual clause to match; the constructor overwrites the empty
 * defaults, even with null.
 */
package parsing.sql;

public class XmlMatchOp {
    protected String xmlCol = "";
    protected String xPathExpr = "";
    protected String textualClause = "";
    
    
    public XmlMatchOp(String xmlCol, String xPathExpr, String textualClause){
        this.xmlCol = xmlCol;
        this.xPathExpr = xPathExpr;
        this.textualClause = textualClause;
    }
    
    public String getXmlCol(){
        return xmlCol;
    }
    
    public String getXpathExpr(){
        return xPathExpr;
    }
    
    public String getTextualClause(){
        return textualClause;
    }
}
