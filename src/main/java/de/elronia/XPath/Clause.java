/*
 * Carries one SQL condition fragment plus the context that expression nodes hand each other while
 * translating XPath: a table number used for t<n> aliases, an owner number, current table and
 * column names, descendant flags, an evaluation type and a set of extra table names. Callers build
 * a fresh Clause from their context and let a subexpression fill it. They then copy its table
 * number and terminal set back.
 */
package de.elronia.XPath;

import java.util.HashSet;
import java.util.Set;

public class Clause {
	protected String theXPathClause;
	protected int tableNumber;
	protected int owner=1;
	protected String colName="colA";
	protected String tableName="tableA";
	protected boolean isDescendentOrSelf=false;
	protected boolean isDescendent=false;
	
	public static final int NUMERIC=1;
	public static final int LITERAL=2;
	public static final int POSITION=3;
	
	/**
	 * As a HashSet, adding the same table name twice keeps a single entry.
	 */
	protected Set terminalSet=new HashSet();
	public int evalType=-1;
	
	
	public void addTerminalTableSet(Set tables){
		terminalSet.addAll(tables);
	}
	public Set getTerminalSet(){
		return terminalSet;
	}
	public void addTerminalTable(String terminalTable){
		terminalSet.add(terminalTable);
	}
	
	public int getEvalType(){
		return evalType;
	}
	public void setEvalType(int evType){
		evalType=evType;
	}
	
	public Clause(int tableNumber) {
		theXPathClause="";
		this.tableNumber=tableNumber;
		
	}
	public String getClause(){
		return theXPathClause; 
	}
	public void setClause(String clause){
		theXPathClause=clause; 
	}
	public void setTableNumber(int tableNumber){
			this.tableNumber=tableNumber;
	 }
	 /**
	  * Increments first, so a clause at table 3 returns 4.
	  */
	 public int incTableNumber() {
		 tableNumber++;
		 return tableNumber;
	 }
	 public int getTableNumber(){
		 return tableNumber;
	 }
	 public String getTableName(){
		 return tableName;
	 }
	 public String getColName(){
		 return colName;
	 }
	 public void setTableName(String tname){
		 tableName=tname;
	 }
	 public void setColName(String cname){
		 colName=cname;
	 }
	 
	 public boolean isDescendent(){
		 return isDescendent;
	 }
	 public boolean isDescendentOrSelf(){
		 return isDescendentOrSelf;
	 }
	 
	 public void setDescendent(boolean desc){
		 isDescendent=desc;
	 }
	 public void setDescendentOrSelf(boolean desc){
		 isDescendentOrSelf=desc;
	 }
	 public void setOwner(int owner){
		 this.owner=owner;
	 }
	 public int getOwner(){
		 return owner;
	 }
	 
	 
}
