/*
 * Models a sequence of operands joined by operators, each operand carrying its own leading
 * operator (-1 for none), and builds one SQL condition from them. getSQLClause walks the operands
 * left to right, feeding each the running Clause. An operand without an operator opens a
 * parenthesised group or a position column. An operand with an operator is compared against the
 * value column of a filter table joined on the current node alias.
 */
package de.elronia.XPath;

import java.util.ArrayList;

/* 
 * This class represents an n-ary expr 
 * 
 */
public class NaryExpr 
	extends Expr {
	protected ArrayList subs;
	
	public NaryExpr() {
		subs=new ArrayList(2);
	}
	
	
	public void addExpr(Expr expr) {
		subs.add(expr);
	}

	public Expr getExpr(int index) {
		if ((index>=0) && (index<getExprsCount()))
			return (Expr)subs.get(index);
		return null;
	}
	
	
	public int getExprsCount() {
		return subs.size();
	}
	
	
	
	public String toString() {
		String res=super.toString();
		for (int i=0; i<getExprsCount(); i++) {
			if (getExpr(i).getOperator()!=-1)
				res+=" "+getExpr(i).getOperatorAsString()+" ";
			res+=getExpr(i);
		}
		return res;
	}	

	public Clause getSQLClause(Clause cl){
		Clause res=new Clause(cl.getTableNumber());
		res.setTableName(cl.getTableName());
		res.setColName(cl.getColName());
		res.setOwner(cl.getTableNumber());
		boolean previousStepIsPosition=false;
		
		for (int i=0; i<getExprsCount(); i++) {
			String op="";
			res.setOwner(cl.getOwner());
		 if (getExpr(i).getOperator()!=-1)
			op=getExpr(i).getOperatorAsString();
		Clause newClause=getExpr(i).getSQLClause(res);
		res.addTerminalTableSet(newClause.getTerminalSet());
		String theCurClause=res.getClause();
		
		
		if (op.length()!=0){
				// A numeric right side after an ordinary left side joins f_<table>_<col>; with
				// tableA, colA and table 3 the text grows by t3.id_xml_node_tableA_colA =
				// f_tableA_colA.id_xml_node_tableA_colA and f_tableA_colA.value, then the operator
				// and e.g. 5.0.
				if ((newClause.getEvalType()==Clause.NUMERIC)&&(!previousStepIsPosition)){
					//Need to add Filter Table
					
					String theTerminalTableName="f_"+cl.getTableName()+"_"+cl.getColName();
					res.addTerminalTable(theTerminalTableName.toLowerCase());
					theCurClause+=" and "+"   t"+newClause.getTableNumber()+".id_xml_node_"+cl.getTableName()+"_"+cl.getColName()+" = "+
					"f_"+cl.getTableName()+"_"+cl.getColName()+".id_xml_node_"+cl.getTableName()+"_"+cl.getColName()+
					" and "+theTerminalTableName+".value";
				}
				
				// String comparisons join the st_<table>_<col> table the same way.
				if ((newClause.getEvalType()==Clause.LITERAL)&&(!previousStepIsPosition)){
					//Need to add Filter Table
					String theTerminalTableName="st_"+cl.getTableName()+"_"+cl.getColName();
					res.addTerminalTable(theTerminalTableName.toLowerCase());
					theCurClause+=" and "+"   t"+newClause.getTableNumber()+".id_xml_node_"+cl.getTableName()+"_"+cl.getColName()+" = "+
					"st_"+cl.getTableName()+"_"+cl.getColName()+".id_xml_node_"+cl.getTableName()+"_"+cl.getColName()+
					" and "+theTerminalTableName+".value";
				}
				
				theCurClause+=" "+op+" ";
				//now check for position
				if (previousStepIsPosition) {
					Float f = new Float(newClause.getClause());
					
					newClause.setClause(""+f.intValue());

				}
				
				 res.setClause(theCurClause+newClause.getClause());
		}
		else {
			if (newClause.getEvalType()==Clause.POSITION){
				previousStepIsPosition=true;
				res.setClause(theCurClause+"  "+newClause.getClause()+"  ");
			
			}
		
			else {
				previousStepIsPosition=false;
				res.setClause(theCurClause+" ( "+newClause.getClause()+" ) ");
			}
			
		}
		 res.setTableNumber(newClause.getTableNumber());
		}//end of for
		
		return res;
	}
}
