/*
 * Models a primary expression with optional predicates and an optional trailing location path, and
 * prints it back as XPath text. getSQLClause translates only the primary. It copies the caller's
 * context into a new Clause whose owner is the caller's table number. It then sets the evalType
 * and text for a number, a quoted literal or a position() call, which NaryExpr uses to decide how
 * to join it.
 */
package de.elronia.XPath;

import java.util.ArrayList;

/* 
 * This class represents a filter expression involving a primary expr
 * and zero or more predicates. 
 *  
 *    FilterExpr      ::=       PrimaryExpr 
 *                              | FilterExpr Predicate  
 *    Predicate       ::=       '[' PredicateExpr ']' 
 *    PredicateExpr   ::=       Expr    
 * 
 */
public class FilterExpr
	extends Expr implements SQLable{
	
	Expr primary;
	private ArrayList predicates;
	LocationPath path;
	

	public FilterExpr(Expr theprimary) {
		primary=theprimary;
		predicates=new ArrayList(1);
	}

	public void addPredicate(Expr predicate) {
		predicates.add(predicate);
	}

	public Expr getPredicate(int index) {
		if ((index<0)||(index>=predicates.size()))
			return null;

		return (Expr)predicates.get(index);
	}

	public int  getPredicatesCount(){
		return predicates.size();
	}

	public String toString() {
		String res=super.toString(); 
		// Simple primaries print bare; anything else is parenthesised so the predicates attach to
		// the whole expression.
		if ((primary instanceof Literal) || (primary instanceof Number) ||
				(primary instanceof Variable) || (primary instanceof FunctionCall))
		 res+=primary;
		else
			res+="("+primary+")";
		for (int i=0; i<getPredicatesCount();i++)
			res+="["+getPredicate(i)+"]";
		if (getLocationPath()!=null)
			res+="/"+path;
		return res;
	}
	public void setLocationPath(LocationPath lp){
		path=lp;
	}
	public LocationPath getLocationPath(){
		return path;
	}
	
	public Clause getSQLClause(Clause cl){
		Clause res=new Clause(cl.getTableNumber());
		res.setOwner(cl.getTableNumber());
		res.setTableName(cl.getTableName());
		res.setColName(cl.getColName());
		res.addTerminalTableSet(cl.getTerminalSet());
		if (this.primary instanceof Number){
			res.setEvalType(Clause.NUMERIC);
			res.setClause(primary.toString());
		}
		
		else if (this.primary instanceof Literal){
			res.setEvalType(Clause.LITERAL);

			// render the literal value as an SQL string literal
			res.setClause(toSQLString(((Literal) primary).getValue()));
		}
		
		else if (this.primary instanceof FunctionCall){
			FunctionCall fc = (FunctionCall) primary;
			// Only calls whose printed form begins with position map to the name_depth_id column
			// of the current alias, e.g. table 2 gives t2.name_depth_id. Other calls leave the
			// text empty and evalType at -1.
			if (fc.toString().startsWith("position")){
				res.setEvalType(Clause.POSITION);
				res.setClause("t"+cl.getTableNumber()+".name_depth_id");
				
			}
		}
		
		return res;
	}
	
	/**
	 * Strips one matching pair of outer quotes, doubles each inner single quote and wraps the
	 * result in single quotes, so the value "it's" becomes 'it''s'; null is treated as empty.
	 */
	private static String toSQLString(String value){
		String inner = (value == null) ? "" : value;
		if (inner.length() >= 2) {
			char first = inner.charAt(0);
			char last = inner.charAt(inner.length() - 1);
			if ((first == '\'' || first == '"') && last == first)
				inner = inner.substring(1, inner.length() - 1);
		}
		StringBuffer sb = new StringBuffer(inner.length() + 2);
		sb.append('\'');
		for (int i = 0; i < inner.length(); i++) {
			char c = inner.charAt(i);
			if (c == '\'')
				sb.append('\'');
			sb.append(c);
		}
		sb.append('\'');
		return sb.toString();
	}
	
}
