/*
 * One ORDER BY term: a comparison operand plus a sort type, which defaults to TEXT_STRING, and a
 * sort order, which is "asc" until setSortOrder changes it.
 */
package parsing.sql;

public class OrderByMember extends ComparMember {
    private int sortType = ComparMember.TEXT_STRING;
    private String sortOrder = "asc";
    
    public OrderByMember(int type, String val){
        super(type, val);
    }
    
    /**
     * Always builds an XML operand; the first argument sets the sort type, not the operand type.
     */
    public OrderByMember(int sortType, String identCol, String xpath_expre){
        super(identCol, xpath_expre);
        this.sortType = sortType;     
    }
    
    public int getTerminalSortingType() {
        return sortType;
    }
    
    public void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
    }
    
    public String getSortOrder(){
        return sortOrder;
    }
}
