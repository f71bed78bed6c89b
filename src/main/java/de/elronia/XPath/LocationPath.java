/*
 * Represents a location path as an ordered list of Step objects plus an absolute flag, and prints
 * it with a leading slash when absolute. getSQLClause feeds the steps in order, each receiving the
 * running Clause as its context. Every step therefore starts from the table number and owner left
 * by the step before it. The non-empty step conditions are chained with and into one SQL
 * condition.
 */
package de.elronia.XPath;

import java.util.ArrayList;

  /*
   * This class represents a location path involving a sequence of steps. 
   * Can be absolute or relative. 
   * 
   * 
   * 		LocationPath    ::=       RelativeLocationPath 
   *    									| AbsoluteLocationPath 
   *		AbsoluteLocationPath    ::=       '/' RelativeLocationPath?
   *                |	AbbreviatedAbsoluteLocationPath 
   *		RelativeLocationPath    ::=       Step 
   *                      | RelativeLocationPath '/' Step  
   *		     | AbbreviatedRelativeLocationPath  
   * 
   */
public class LocationPath  
	extends Expr{
		
	private boolean relative;
	private ArrayList steps;

	public LocationPath() {
		relative=true;
		steps=new ArrayList();
	}

	public LocationPath(boolean absolute) {
		relative=!absolute;
		steps=new ArrayList();
	}	

	public void addStep(Step step) {
		steps.add(step);
	}

	public void addLocationPath(LocationPath lp) {
		// Adding an absolute path discards the steps so far and takes over its steps and
		// absoluteness; a relative one is appended. Step objects are shared by reference, not
		// copied.
		if (lp.isAbsolute()) {
			relative=false;
			steps.clear();
			steps.addAll(lp.steps);
		}
		else
			steps.addAll(lp.steps);
	}

	public int getStepsCount() {
		return steps.size();
	}

	public Step getStep(int index) {
		return (Step)steps.get(index);
	}

	public boolean isRelative() {
		return relative;
	}

	public boolean isAbsolute() {
		return !relative;
	}

	public void setRelative(boolean therelative) {
		relative=therelative;
	}

	public String toString() {
		String res=super.toString();
		if (isAbsolute())
			res+="/";
		for (int i=0; i<getStepsCount(); i++) {
			res+=getStep(i);
			if (i<getStepsCount()-1)
				res+="/";
		}
		return res;
	}

	public Clause getSQLClause(Clause cl){
		Clause res=new Clause(cl.getTableNumber());
		res.setOwner(cl.getOwner());
		res.setTableName(cl.getTableName());
		res.setColName(cl.getColName());
		
			for (int i=0; i<getStepsCount();i++) {
			Step curStep=getStep(i); 
			 Clause nextClause=curStep.getSQLClause(res);
			 res.addTerminalTableSet(nextClause.getTerminalSet());
			 String textNextClause=nextClause.getClause();
			 String curClause=res.getClause();
			 if (i==0)
				 res.setClause(curClause+nextClause.getClause());
			 else {
				 // Steps that produce empty text add no connector, so in a/b/c where only c yields
				 // a condition no dangling and appears.
				 if (textNextClause.length()!=0)
					 curClause+=" and ";
				 res.setClause(curClause+nextClause.getClause());
			 }
			 
			 res.setTableNumber(nextClause.getTableNumber());
			 res.setOwner(nextClause.getOwner());
			
		}
		 
		return res;
	}


}
