/*
 * Represents one XPath location step (an axis code, a node test and any predicates) and turns it
 * into an SQL condition through getSQLClause. That method copies the caller's Clause into a new
 * one, then adds a condition chosen by axis. Axes 2 and 3 filter attribute or element rows of an
 * aliased node table, either linked by owner to the previous table or reusing it. Axes 4 and 5
 * join a new alias by x/y interval containment. The caller's descendent-or-self flag is read and
 * then set or cleared, so the steps of a path must be translated in order, passing the same Clause
 * along.
 */
package de.elronia.XPath;

import java.util.ArrayList;

import execute.ElemTypesConst;

public class Step {
	private int axis;
	private NodeTest nodetest;
	private ArrayList predicates;
	
	public Step(int theaxis, NodeTest thenodetest) {
		this.axis = theaxis;
		this.nodetest = thenodetest;
		this.predicates = new ArrayList();
	}
	
	public int getAxis() {
		return this.axis;
	}
	
	public NodeTest getNodeTest() {
		return this.nodetest;
	}
	
	public void addPredicate(Expr predicate) {
		this.predicates.add (predicate);
	}
	
	/**
	 * Returns null instead of throwing when the index is outside the predicate list.
	 */
	public Expr getPredicate(int index) {
		if((index >= 0) && (index < getPredicatesCount()))
			return (Expr)this.predicates.get(index);
		else
			return null;
	}
	
	public int getPredicatesCount() {
		return this.predicates.size();
	}

	
	public String toString() {
		// Writes the axis name, "::", the node test, then each predicate wrapped in brackets, in
		// insertion order.
		String res = Axis.getAxisName(getAxis()) + "::" + getNodeTest();
		for(int i = 0; i < getPredicatesCount(); i++) 
			res = res + "[" + getPredicate(i) + "]";
		return res;
 	}

	/**
	 * Builds the condition on a fresh Clause that carries over the caller's table number, table
	 * and column names and terminal tables, and mutates only the flag of the caller's Clause.
	 */
	public Clause getSQLClause(Clause cl) {
		Clause newClause = new Clause(cl.getTableNumber()); 
		newClause.setTableName(cl.getTableName() );
		newClause.setColName(cl.getColName());
		newClause.addTerminalTableSet(cl.getTerminalSet());
		switch (getAxis()) {
			case 2:
				int ownerNumber = cl.getOwner();

				String stepCondition = "";
				// When the previous step was a containment join (axis 4 or 5), the new step
				// filters that joined alias directly, so no new alias or owner link is added.
				if (!cl.isDescendentOrSelf() ) {

					// Example: with owner 1, table T, column C and a new table number of 2, this
					// part yields "t2.NODE_TYPE = 3 and t2.owner=t1.id_xml_node_T_C".
					newClause.incTableNumber();
					stepCondition += " t" + newClause.getTableNumber() +
							".NODE_TYPE = " + ElemTypesConst.ATTRIBUTE;
					stepCondition +=   " and t" +  newClause.getTableNumber() + ".owner=" +
							"t" + ownerNumber + ".id_xml_node_" + cl.getTableName() + "_" + cl.getColName() ;


					// The name test is skipped for the wildcard "*", so the joining " and " is
					// only needed when a name condition follows.
					if (!getNodeTest().toString().equals("*")) {
						stepCondition += " and ";
					}

				}
				if (!getNodeTest().toString().equals("*")) {
					stepCondition +=  "t" + newClause.getTableNumber() + ".node_name = " + "'" + getNodeTest() +   "'"+
							" and t" + newClause.getTableNumber() + ".NODE_TYPE = " + ElemTypesConst.ATTRIBUTE ;
				}
				else {
					// The " and " is left out when nothing was written yet, which happens when the
					// flag was set and the test is "*".
					stepCondition += (stepCondition.length() == 0 ? "" : " and ") + "t" + newClause.getTableNumber() + ".NODE_TYPE = " +
					ElemTypesConst.ATTRIBUTE;

				}
				newClause.setClause(stepCondition);
				newClause.setOwner(newClause.getTableNumber());
				// Clears the caller's flag so that a following step again links by owner.
				cl.setDescendentOrSelf(false);

				break;

			case 3:
				ownerNumber = cl.getOwner();

				stepCondition = "";
				if (!cl.isDescendentOrSelf() ) {

					newClause.incTableNumber();
					stepCondition += "  t" + newClause.getTableNumber() +
							".NODE_TYPE = " + ElemTypesConst.ELEMENT;
					stepCondition +=   " and t" +  newClause.getTableNumber() + ".owner=" +
							"t" + ownerNumber + ".id_xml_node_" + cl.getTableName() + "_" + cl.getColName() ;


					if (!getNodeTest().toString().equals("*")) {
						stepCondition += " and ";
					}

				}
				if (!getNodeTest().toString().equals("*")) {
					stepCondition +=  "t" + newClause.getTableNumber() + ".NODE_TYPE = " +
							ElemTypesConst.ELEMENT + " and t" + newClause.getTableNumber() +
							".node_name = " + "'" + getNodeTest() +   "'";
				}
				else {
					stepCondition += (stepCondition.length() == 0 ? "" : " and ") + " t" + newClause.getTableNumber() + ".NODE_TYPE = " +
					ElemTypesConst.ELEMENT;

				}
				// Becomes the owner for the predicates below and for any step that follows.
				newClause.setOwner(newClause.getTableNumber());
				String predicateGroup = "";
				for (int i=0; i < getPredicatesCount(); i++) {
					Expr ex = getPredicate(i);
					// Each predicate starts from the latest table number, so aliases created by an
					// earlier predicate are not reused.
					Clause cl2 = new Clause(newClause.getTableNumber());
					cl2.setTableName(cl.getTableName() );
					cl2.setColName(cl.getColName());
					cl2.setOwner(newClause.getOwner());
					newClause.addTerminalTableSet(cl2.getTerminalSet());
					Clause predClause = ex.getSQLClause(cl2);
					newClause.addTerminalTableSet(predClause.getTerminalSet());
					String p = predClause.getClause();
					if (predicateGroup.length() == 0) {
						predicateGroup = " ( " + p + " )";
					}
					else {
						predicateGroup +=  " and ( "  + p + " ) ";
					}
					// Carries forward the table numbers used by the predicate so that later
					// predicates and steps allocate fresh aliases.
					newClause.setTableNumber(predClause.getTableNumber());
				}
				newClause.setClause(stepCondition);
				if (predicateGroup.length() != 0) {
					newClause.setClause(stepCondition + " and " + predicateGroup);
				}
				cl.setDescendentOrSelf(false);
				break;
			case 4:
				int oldTableNum = newClause.getTableNumber();
				newClause.incTableNumber();
				int newTableNum = newClause.getTableNumber();
				// Strict x/y nesting: the new alias must lie inside the old one in the same
				// document row, so the node itself is excluded.
				newClause.setClause("t" + oldTableNum + ".ID_XML_COL_VALUES   = " +
							"t" + newTableNum + ".ID_XML_COL_VALUES  " + "and t" + oldTableNum + ".x" +
							" < " + "t" + newTableNum + ".x" + " and t" +  newTableNum + ".y" + " < t" +
							oldTableNum + ".y");
				// Tells the next step to filter this new alias instead of adding its own
				// owner-linked alias.
				cl.setDescendentOrSelf(true);
				break;

			case 5:
				oldTableNum = newClause.getTableNumber();
				newClause.incTableNumber();
				newTableNum = newClause.getTableNumber();
				// Same join as axis 4, but "<=" also matches the old node itself.
				newClause.setClause("t" + oldTableNum + ".ID_XML_COL_VALUES  = " +
						"t" + newTableNum + ".ID_XML_COL_VALUES " + "and t" + oldTableNum + ".x" +
						" <= " + "t" + newTableNum + ".x" + " and t" +  newTableNum + ".y" + " <= t" +
						oldTableNum + ".y");
				cl.setDescendentOrSelf(true);
				break;
			default:
				newClause.setClause("not yet implemented");
		}

		return newClause;
	}

}
