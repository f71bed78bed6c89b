package execute;

import com.mysql.jdbc.XMLStatement;

import de.elronia.XPath.Clause;
import de.elronia.XPath.Parser.ParseException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import parsing.sql.ActionInterFace;
import parsing.sql.BoolOp;
import parsing.sql.ComparMember;
import parsing.sql.ExistsOrNot;
import parsing.sql.OrderByMember;
import parsing.sql.Parenthesis;
import parsing.sql.Select;
import parsing.sql.SelectCompar;
import parsing.sql.Union;
import parsing.sql.XmlMatchOp;

/**
 * Rewrites a parsed select, including xpath conditions, match conditions and sorting on xml
 * columns, into one plain SQL command string.
 */
public class SelectExecutor {

	protected List tableList;
	protected List xmlTableList = new Vector();
	protected List joinClauses = new Vector();
	/**
	 * Filled by buildOrderBy with the aliased sort sub queries.
	 */
	protected List orderColumns = new Vector();
	protected Connection con;
	protected Object whereClause;
	protected Select sel;
	protected Set terminalTableSet = new HashSet();
	/**
	 * Holds the temporary tables created for match conditions. They stay in the database until
	 * cleanTempSelectTableList is called.
	 */
	protected List selectTempTableList = new Vector();
	

	/**
	 * Stays null until execute has run.
	 */
	protected String realSelect=null;
	
	/**Initiates the select executor with a host connection and the ActionInterFace object
	 * 	@param con host connection object
	 * 	@param s ActionInterFace object, probably produced by SQLParser
	*/
	
	public SelectExecutor(Connection con, ActionInterFace s) throws SQLException {
		// The action must be a Select (a Union is one too). Any other type fails this cast.
		this.sel = (Select) s;
		tableList = this.sel.getTableList();
		whereClause = this.sel.getWhereClause();
		this.con = con;
	}

	/*
	 * Parsing the select statement, get the real Command. This command is used to be executed later!
	 * Determined select different type(Union,normal type?) use different method to parsing
	 * and store the realcommand into string realSelect 
	 * 
	 */
	
	public void execute() throws SQLException{
		StringBuffer sqlSelect = new StringBuffer();
		// in case of union we have to build two Select Executors one for left and one for
		// right and then create the sql command in the following format:
		// left_select_command + " UNION " + right_select_command
		if(!(sel instanceof Union)){
			sqlSelect.append("select ");
			// The where and order by parts are built before the column list is written, because
			// building them fills orderColumns and may create temporary tables that the column and
			// table lists depend on.
			String where = buildRealWhereClause(whereClause);
			String orderBy = buildOrderBy();
			
			
			// we write the new Selection list
			sqlSelect.append(SelectHelper.collectionToString(sel.getColList(), ','));
			// Sort sub queries are added to the column list so the order by can refer to their
			// o<i> aliases.
			if(orderColumns != null && orderColumns.size() > 0){
				sqlSelect.append(',');
				sqlSelect.append(SelectHelper.collectionToString(orderColumns, ','));
			}
		
			// we write the new Table list
			sqlSelect.append(" from ").append(SelectHelper.collectionToString(sel.getTableList(), ','));
			if(xmlTableList.size() > 0)
				sqlSelect.append(',').append(SelectHelper.collectionToString(xmlTableList, ','));
			if(terminalTableSet.size() > 0)
				sqlSelect.append(',').append(terminalTableSet);
			
			if(where != null && where.length() != 0)
				sqlSelect.append(" where ");
			
			/*
			 * have to concatenate join clauses if any since these are implicit 
			 * joins for the xml operations
			 */
			String clause = null;
			// i is declared outside the loop so that, after the loop, it holds the number of join
			// clauses.
			int i = 0;
			for(i = 0; i < joinClauses.size(); i++){
				clause = (String)joinClauses.get(i);
				if(i == 0)
					sqlSelect.append('(');
				else
					sqlSelect.append(" and ");
				sqlSelect.append(clause);
			}
			
			// if i != 0 that means there where some clauses in joinClauses so
			// we have to close the brackets appropriately and match that with the where clause
			if(i != 0)
				sqlSelect.append(") and (");
		
			if(where != null && where.length() != 0){
				sqlSelect.append(where);
				if(i != 0)
					sqlSelect.append(')');
			}
			sqlSelect.append(getRealGroupBy());
			// we have to write the order by part
			if(orderBy.length()!=0)
				sqlSelect.append(" order by ").append(orderBy);	
		} else {
			// Each side of the union is built by its own executor. Each side's temporary tables
			// join this executor's list, so they stay until the union command has run.
			SelectExecutor tempSel = new SelectExecutor(con, ((Union)sel).getLeft());
			tempSel.execute();
			sqlSelect.append(tempSel.getRealCommand());
			selectTempTableList.addAll(tempSel.selectTempTableList);
			tempSel = new SelectExecutor(con, ((Union)sel).getRight());
			tempSel.execute();
			sqlSelect.append(" union ").append(tempSel.getRealCommand());
			selectTempTableList.addAll(tempSel.selectTempTableList);
		}
		realSelect = sqlSelect.toString();
	}
	
	/**
	 * Get the storage type of the xpath expression specified in the order by clause
	 * pack into order by clause and return it. 
	 * @return String the order by clause
	 * @throws SQLException
	 */
	
	protected String buildOrderBy() throws SQLException {
		StringBuffer orderby;
		Vector so = sel.getSortClause();
		// With no sort clause this returns "", and execute then writes no order by part.
		if(so == null)
			return "";
		orderby = new StringBuffer();
		OrderByMember om = null;
		for (int i = 0; i < so.size(); i++) {
			om = (OrderByMember) so.get(i);

			if (i != 0)
				orderby.append(',');

			switch (om.getType()) {
			case ComparMember.COL_IDENT :
				orderby.append(om.getVal()).append(' ').append(om.getSortOrder());
				break;
			case ComparMember.XML :
				// For an xml sort member, the value table is chosen by the storage type of the
				// terminal sorting type, not by the column type.
				int storageType = SelectHelper.getStorageType(om.getTerminalSortingType());
				try {
					String theClause = null;
					// A column without a table prefix takes its table from the from list only when
					// that list has exactly one table. Otherwise the name must carry the table.
					String explicitTname = SelectHelper.getTableName(om.getStringVal(),tableList.size() == 1? (String)tableList.get(0) : null);
					if(explicitTname == null)
						throw new SQLException("XML column with xpath expression needs explicit table name");
					String explicitCname = SelectHelper.getColumnName(om.getStringVal());
					Clause cl = SelectHelper.getClauseForXpath(explicitTname, explicitCname, om.getXpath());
					theClause = cl.getClause();
						
					String valueTableAlias = SelectHelper.generateValueTableAlias();
					orderby.append('o').append(i).append(' ').append(om.getSortOrder());		
					
					// we write the sub query that will produce the column to be sorted
					// e.g. select value from structure_table, value_table vl where xpath_clause 
					// and oreder_by_col = vl.value and structure_condition
					StringBuffer subQuery = new StringBuffer("( select value from ");
					// first we have to add all the tables that take part in the sub query, the main xml column table
					// first of all ant the x..n - x1 tables for the xpath clause
					subQuery.append(SelectHelper.getTableListForXpathClause(cl, explicitTname, explicitCname));
					// we add the value table too
					subQuery.append(',').append(SelectHelper.getValueTableName(storageType,explicitTname,explicitCname)).append(' ').append(valueTableAlias);
					
					// we add the xpath clause
					subQuery.append(" where ").append(theClause);
					// we also add the clause correlating the value table and the xpath clause table
					subQuery.append(" and ").append(SelectHelper.joinXpathClauseToValueTable(valueTableAlias,explicitTname,explicitCname,new StringBuffer("t").append(cl.getOwner()).toString()));
					
					// we add the clause correlating the main xml table with the clause table
					subQuery.append(" and ").append(SelectHelper.joinXpathClauseToMainTable(explicitTname, explicitCname, "t1"));
					// The sub query is aliased o<i> so the order by list can refer to it by name.
					// For example, the second sort member (i = 1) adds "( select value from ... )
					// o1" to the column list and "o1 desc" to the order by part.
					subQuery.append(") o").append(i);
					orderColumns.add(subQuery.toString());
				}catch(Exception ex){
					// Every failure, including the missing table name above, is rethrown with only
					// its message, so the original exception type and stack are not kept.
					throw new SQLException(new StringBuffer("Problem in executing order by XML:")
						.append(ex.getMessage()).toString());
				}				
				break;
			// Only types 2 (plain column) and 4 (xml column with xpath) may appear in an order by.
			default :
				throw new SQLException(new StringBuffer("Invalid type in order by clause:")
					.append(om.getType()).toString());
			}
		}
		return orderby.toString();
	}
	
	
	/**
	 * Returns "" when there is no grouping. Otherwise it returns " group by a,b " with a trailing
	 * space, and execute places it before the order by part.
	 */
	protected String getRealGroupBy(){
		// builds the group by part from the grouping members
		StringBuffer groupBy = new StringBuffer();
		if(sel.getGroupByClause()!=null){
			List groupByList = (Vector)sel.getGroupByClause();
			OrderByMember ord = null;
			groupBy.append(" group by ");
			for(int i = 0; i < groupByList.size(); i++){
				ord = (OrderByMember)groupByList.get(i);
				if ( i != 0 )
					groupBy.append(',');
				groupBy.append(ord.getVal());
			}
			groupBy.append(' ');
		}
		return groupBy.toString();
	
	}
	
	public String getRealCommand(){
		return realSelect;
	}
	
	
	
	/**
	 * @param whereClause the whereClause that needs to be parsed
	 * @return the where clause reconstructed
	 */
	protected String buildRealWhereClause(Object whereClause)throws SQLException {
		StringBuffer sqlWhereClause = new StringBuffer();
		// a bracketed clause is rebuilt inside its brackets
		if(whereClause instanceof Parenthesis){
			Parenthesis br = (Parenthesis)whereClause;
			sqlWhereClause.append('(');
			sqlWhereClause.append(buildRealWhereClause(br.getVal()));
			sqlWhereClause.append(')');
		}
		else if(whereClause instanceof SelectCompar){
			SelectCompar sc = (SelectCompar)whereClause;
			ComparMember le = sc.getLeft();
			ComparMember ri = (ComparMember)sc.getRight();
			String operator = sc.getOp().toUpperCase();
			// The IS test runs before the IN test, so IS NULL and IS NOT NULL never reach
			// buildInclause.
			if (sc.getOp().toUpperCase().startsWith("IS"))
				sqlWhereClause.append(buildIsNull(le, sc.getOp()));
			else if (operator.startsWith("IN")){
				sqlWhereClause.append(buildInclause(le, ri));
			}else if(le.getType() == ComparMember.XML
					|| ri.getType() == ComparMember.XML
					|| le.getType() == ComparMember.DATE
					|| ri.getType() == ComparMember.DATE){
				// only the left operand is xml
				if((le.getType() == ComparMember.XML || le.getType() == ComparMember.DATE) && !(ri.getType() == ComparMember.XML || ri.getType() == ComparMember.DATE)){
					// Type 5 is a null literal, written as " = null" rather than as a value
					// comparison.
					if(ri.getType() != ComparMember.NULL){
						if(le.getType() == ComparMember.DATE)
							ri.setType(ComparMember.DATE);
						sqlWhereClause.append(buildLeftXMLCondition(le.getStringVal(),le.getXpath(),sc,sc.getRight()));
					} else
						sqlWhereClause.append(buildIsNull(le, "IS NOT NULL")).append(" = null ");
				}else if(!(le.getType() == ComparMember.XML || le.getType() == ComparMember.DATE) && (ri.getType() == ComparMember.XML || ri.getType() == ComparMember.DATE)){
					if(ri.getType() == ComparMember.DATE)
						le.setType(ComparMember.DATE);
					sqlWhereClause.append(buildRightXMLCondition(ri.getStringVal(),ri.getXpath(),sc,sc.getLeft()));
				}else
					sqlWhereClause.append(buildLeftRightXMLCondition(le.getStringVal(),le.getXpath(),sc.getOp(),ri.getStringVal(),ri.getXpath()));
		    }
			else {
				// No spaces are added around the operator, so the operator text must carry any
				// spacing it needs.
				if (le.getType() == ComparMember.COL_IDENT || le.getType() == ComparMember.NUM || le.getType() == ComparMember.TEXT_STRING  || ri.getType() == ComparMember.COL_IDENT)
					sqlWhereClause.append(' ').append(le.getVal());
				if ( ri.getType() == ComparMember.COL_IDENT || ri.getType() == ComparMember.NUM || ri.getType() == ComparMember.TEXT_STRING || ri.getType() == ComparMember.SYSDATE ){
					sqlWhereClause.append(sc.getOp());
					sqlWhereClause.append(ri.getVal());
				} else if (ri.getType() == ComparMember.NULL)
					sqlWhereClause.append(" = null");
				else {
					// This assert only fires when assertions are enabled. Otherwise the operator
					// and right value are silently dropped.
					assert false : "Unknows ri.getType";
				}
			}
		}
		else if(whereClause instanceof BoolOp){
			BoolOp bo = (BoolOp)whereClause;
			sqlWhereClause.append(buildRealWhereClause(bo.getLeft())).append(' ').append(bo.getOp()).append(' ').append(buildRealWhereClause(bo.getRight()));
		}
		// in case of a where clause of the form [not] xml_col match textual clause
		else if(whereClause instanceof XmlMatchOp){
			XmlMatchOp xmlmo = (XmlMatchOp)whereClause;
			sqlWhereClause.append(buildMatchXMLCondition(xmlmo.getXmlCol(), xmlmo.getXpathExpr(), xmlmo.getTextualClause()));
		} else if(whereClause instanceof ExistsOrNot){
			ExistsOrNot eon=(ExistsOrNot)whereClause;
			sqlWhereClause.append( buildExistsClause((Select)eon.getVal(), eon.isExists()));
		}
		// A null or unrecognised clause object yields "", which execute treats as "no where
		// clause".
		return sqlWhereClause.toString();
	}


	private String buildInclause(ComparMember le, ComparMember ri) throws SQLException {
		assert ri.getType() == ComparMember.SUBSQL || ri.getType() == ComparMember.TERMLIST;
		String res = new StringBuffer()
		.append(le.getVal())
		.append(" IN ( ").toString();
		// Type 10 is a nested select, built by its own executor. Its temporary tables join this
		// executor's list in the finally block, even when building it fails, and are dropped with it.
		if (ri.getType() == ComparMember.SUBSQL){
			SelectExecutor se = new SelectExecutor(con,(ActionInterFace)ri.getVal());
			try{
				se.execute();
				String subQuery = se.getRealCommand();
				res += subQuery + " ) ";
				return res;
			} finally {
				selectTempTableList.addAll(se.selectTempTableList);
			}
		}
		// a plain list of values
		String list = SelectHelper.collectionToString((Vector)ri.getVal(),',');
		// an xpath member is compared through its value table, chosen by the first value's kind
		if (le.getType() == ComparMember.XML)
			return buildLeftXMLCondition(le.getStringVal(), le.getXpath(), new SelectCompar(le, " IN ", null),
					new ComparMember(list.startsWith("'") ? ComparMember.TEXT_STRING : ComparMember.NUM, "(" + list + ")"));
		res += list;
		res += ") ";
		return res;
	}

	/**
	 * The nested select gets its own executor. Its temporary tables join this executor's list, so
	 * they stay until the whole command has run.
	 */
	private String buildExistsClause(Select select, boolean exists) throws SQLException{
		StringBuffer sql=new StringBuffer();
		sql.append(exists ? " EXISTS (" : " NOT EXISTS (" );
		SelectExecutor se = new SelectExecutor(con,select);
		try{
			se.execute();
			sql.append(se.getRealCommand());
			sql.append(") ");
		} finally {
			selectTempTableList.addAll(se.selectTempTableList);
		}return sql.toString();
	}

	/**
	 * Builds an IS NULL / IS NOT NULL condition, for xml columns through a sub query.
	 * @param le the left member of the comparison
	 * @param isNullOrIsNotNull the operator text
	 * @return the condition
	 */
	protected String buildIsNull(ComparMember le, String isNullOrIsNotNull) throws SQLException {
		// Only type 4 members get the sub query. All others are written as "<value> <operator>".
		if(le.getType() != ComparMember.XML)
			return new StringBuffer().append(le.getVal()).append(" ").append(isNullOrIsNotNull).toString();
		String xpathExpr = le.getXpath();
		String theClause = null;
		String xmlColName = le.getStringVal();
		String explicitTname = SelectHelper.getTableName(xmlColName,tableList.size() == 1? (String)tableList.get(0) : null);
		if(explicitTname == null)
			throw new SQLException("XML column with xpath expression needs explicit table name");
		String explicitCname = SelectHelper.getColumnName(xmlColName);
		try{
			Clause cl = SelectHelper.getClauseForXpath(explicitTname, explicitCname, xpathExpr);
			theClause = cl.getClause();
			// first of all build the table list
			StringBuffer tableList = new StringBuffer(explicitTname).append(',');
			tableList.append(SelectHelper.getTableListForXpathClause(cl, explicitTname, explicitCname));
			// add the join clause
			theClause = new StringBuffer(SelectHelper.joinXpathClauseToMainTable(explicitTname, explicitCname, "t1"))
				.append(" and ").append(theClause).toString();
			String not="";
			// IS NULL is written as "col not in (...)", so it keeps the rows whose xpath matches
			// nothing. Any other operator text gives "col in (...)".
			if (isNullOrIsNotNull.equalsIgnoreCase("IS NULL")){
				not=" not ";
			}
			// construct the final query
			theClause = new StringBuffer(String.valueOf(xmlColName)).append(not).append(" in ( select ").append(xmlColName)
				.append(" from ").append(tableList.toString()).append(" where ").append(theClause).append(" )").toString();	
		}catch(ParseException e){
			throw new SQLException(e.getMessage());
		}
		return theClause;
	}
	
	/**
	 * This method builds the clause for the where expression of the form: 
	 * xml_col_name match textual_clause.
	 * @param xmlColName the xml column name.
	 * @param xpathExpr the xpath expression.
	 * @param fullTextClause the textual clause.
	 * @return the string containing the clause
	 * @throws SQLException
	 */
	protected String buildMatchXMLCondition(String xmlColName, String xpathExpr, String fullTextClause) throws SQLException{
		StringBuffer sqlClause = new StringBuffer();
		String explicitTname = SelectHelper.getTableName(xmlColName,tableList.size() == 1? (String)tableList.get(0) : null);
		if(explicitTname == null)
			throw new SQLException("XML column with xpath expression needs explicit table name");
		try {
			// ok we don't have operator precedence therefore we have to write
			// the where clause in a particular way
			// we create first a group containing the XPath clause, the join fields
			// of the main xml table and the temporary table represented by the textual Clause
			// then we create an IN clause with this group
			StringBuffer subSqlClause = new StringBuffer();
			String explicitCname = SelectHelper.getColumnName(xmlColName);
			Clause cl = SelectHelper.getClauseForXpath(explicitTname, explicitCname, xpathExpr);
			subSqlClause.append(cl.getClause());
			
			// now we have to add the other tables, the temporary table and write the
			// join conditions
			
			// first of all we build the list of tables
			StringBuffer tableList = new StringBuffer(explicitTname).append(',');
			tableList.append(SelectHelper.getTableListForXpathClause(cl, explicitTname, explicitCname));
			
			// now we have to make up the join fields between the xpath clause and the main xml table
			subSqlClause.append(" and ");
			subSqlClause.append(SelectHelper.joinXpathClauseToMainTable(explicitTname,explicitCname,"t1"));
			
			// now we have to add the temporary table in the execution table and to join it with the field clause
			String tempTableName = SelectHelper.createTemporaryTable(con, explicitTname, explicitCname, fullTextClause);
			tableList.append(',').append(tempTableName);
			selectTempTableList.add(tempTableName);
			// now we should add the join clause between the temporary table and the last table of the xpath clause
			subSqlClause.append(" and ");
			subSqlClause.append(SelectHelper.joinXpathClauseToTemporaryTable(tempTableName,explicitTname,explicitCname, new StringBuffer("t").append(cl.getOwner()).toString()));
			
			// now in SQL it's written:
			//  xml_column in (select xml_column from table_names where sub_sql_clause)
			sqlClause.append(xmlColName);
			sqlClause.append(" in (select ");
			sqlClause.append(xmlColName);
			sqlClause.append(" from ");
			sqlClause.append(tableList);
			sqlClause.append(" where ");
			sqlClause.append(subSqlClause);
			sqlClause.append(')');
		}catch(Exception e){
			throw new SQLException(e.getMessage());
		}
		return sqlClause.toString();
	}
	
	/**
	 * This method builds the condition containig an xpath expression.
	 * @param xmlColName is the name of the xml column contained in the expression
	 * @param xpathExpr is the xpath expression
	 * @param sc is the SelectCompar object.
	 * @param rightMember is the scalar member compared with the xpath value
	 * @return is the correct condition to be used in an sql clause 
	 * @throws SQLException
	 */
	protected String buildLeftXMLCondition(String xmlColName, String xpathExpr, SelectCompar sc, Object rightMember) throws SQLException {
		
		// find first the storage type of the clause
		StringBuffer sqlClause = new StringBuffer();
		int rmType = ((ComparMember)rightMember).getType();
		String rmValue = ((ComparMember)rightMember).getVal().toString();
		int storageType;
		// A type 2 value other than true or false (in any case) uses storage type 3. For example,
		// 'abc' maps to 3, while TRUE goes through getStorageType(2).
		if(rmType == ComparMember.COL_IDENT && !(rmValue.equalsIgnoreCase(Boolean.TRUE.toString()) || rmValue.equalsIgnoreCase(Boolean.FALSE.toString())))
			storageType = StorageType.SMALL_TEXT;
		else
			storageType = SelectHelper.getStorageType(rmType);
		String explicitTname = SelectHelper.getTableName(xmlColName,tableList.size() == 1? (String)tableList.get(0) : null);
		if(explicitTname == null)
			throw new SQLException("XML column with xpath expression needs explicit table name");
		
		String explicitCname = SelectHelper.getColumnName(xmlColName);
		try{
			
			// the where clause will contain in sql he following structure:
			// 
			// XML_COLUMN in (select XML_COLUMN
			//				from table1 t1, t2, ..... xn, xml_column_value_table x 
			// 				where t1, t2, ...., xn and relationship between xml_column and t1 
			// and relationship between xn and temporary_value_table
			
			StringBuffer subSqlClause = new StringBuffer();
			Clause cl = SelectHelper.getClauseForXpath(explicitTname, explicitCname, xpathExpr);
			String xpathClause = cl.getClause();
			
			// An xpath that resolves to an empty clause is reported as a ParseException and then
			// rethrown as SQLException.
			if(xpathClause == null || xpathClause.length() == 0)
				throw new ParseException(new StringBuffer("Unable to resolve the xpath expression: ").append(xpathExpr).toString());
			subSqlClause.append(xpathClause);
			// now we have to add the other tables, the value table and write the
			// join conditions
			
			// first of all we build the list of tables
			StringBuffer tableList = new StringBuffer(explicitTname).append(',');
			tableList.append(SelectHelper.getTableListForXpathClause(cl, explicitTname, explicitCname));
			
			// now we have to make up the join fields between the xpath clause and the main xml table
			subSqlClause.append(" and ");
			subSqlClause.append(SelectHelper.joinXpathClauseToMainTable(explicitTname,explicitCname,"t1"));
			subSqlClause.append(" and ");
			
			// now we generate the alias for the value table
			String valueTableAlias = SelectHelper.generateValueTableAlias();
			
			// now we add the correlation clause between the value table and the xpath clause
			subSqlClause.append(SelectHelper.joinXpathClauseToValueTable(valueTableAlias,explicitTname,explicitCname,new StringBuffer("t").append(cl.getOwner()).toString()));
			
			// we add the value table name in the table list followed by the alias
			tableList.append(',').append(SelectHelper.getValueTableName(storageType,explicitTname,explicitCname)).append(' ').append(valueTableAlias);
			
			// we add the correlation clause between the value table and the right side member
			subSqlClause.append(" and ");
			subSqlClause.append(valueTableAlias).append(".value");
			// The operator and the value are joined to "<alias>.value" without spaces, e.g.
			// "v.value>5".
			subSqlClause.append(sc.getOp()); 
				
			subSqlClause.append(rmValue);
			sqlClause.append(xmlColName);
			sqlClause.append(" in (select ");
			sqlClause.append(xmlColName);
			sqlClause.append(" from ");
			sqlClause.append(tableList);
			sqlClause.append(" where ");
			sqlClause.append(subSqlClause);
			sqlClause.append(')');
			
		}catch(ParseException ex){
			throw new SQLException(ex.getMessage());
		}
		return sqlClause.toString();
	}
	
	/**
	 * This methods builds the where conditon when the xpath expression is
	 * on the right side of a comparator and the scalar value is on the left
	 * we just change the sign and call buildLeftXMLCondition
	 * @param xmlColName
	 * @param xpathExpr
	 * @param sc
	 * @param rightMember
	 * @return
	 * @throws SQLException
	 */
	protected String buildRightXMLCondition(String xmlColName, String xpathExpr, SelectCompar sc, Object rightMember) throws SQLException{
		// The comparator is mirrored so the xpath side can be treated as the left operand. "5 < x"
		// becomes "x > 5", "<=" becomes ">=", and "<>" and "=" are left unchanged. The
		// SelectCompar is modified in place.
		if(sc.getOp().startsWith("<") && !sc.getOp().equals("<>"))
			sc.setOp(sc.getOp().replaceAll("<", ">"));
		else if(sc.getOp().startsWith(">"))
			sc.setOp(sc.getOp().replaceAll(">", "<"));
		return buildLeftXMLCondition(xmlColName, xpathExpr, sc, rightMember);
	}
	
	protected String buildLeftRightXMLCondition(String xmlColNameLeft, String xpathExprLeft,String op,String xmlColNameRight, String xpathExprRight) throws SQLException{
		throw new UnsupportedOperationException("Not implemented");
	}

	/**
	 * Each drop uses its own statement, and a drop that throws is only printed. The list is
	 * cleared after the loop, so a table that failed to drop is not tried again.
	 */
	public void cleanTempSelectTableList(){
		XMLStatement stm = null;
		Iterator i = selectTempTableList.iterator();
		while(i.hasNext()){
			try{
				stm = (XMLStatement)con.createStatement();
				stm.superExecute(new StringBuffer("drop table ").append(i.next()).toString());
				stm.close();
				stm = null;
			}catch(Exception e){
				// a table that cannot be dropped is only reported
				e.printStackTrace();
			}finally{
				try{
					if(stm != null) stm.close();
				}catch(SQLException e){}
				stm = null;
			}
		}
		selectTempTableList.clear();
	}
}
