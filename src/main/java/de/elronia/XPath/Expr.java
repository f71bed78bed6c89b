package de.elronia.XPath;

/*
 * Base of every XPath expression. An operand of an n-ary expression carries the operator that
 * precedes it (-1 for the first one).
 */
public class Expr {

	public static final String[] OPERATORS = {"or", "and", "=", "!=", "<", "<=", ">", ">=",
			"+", "-", "*", "div", "mod", "|"};

	private int operator = -1;

	public int getOperator() {
		return operator;
	}

	public void setOperator(int operator) {
		this.operator = operator;
	}

	public String getOperatorAsString() {
		return operator == -1 ? "" : OPERATORS[operator];
	}

	/**
	 * An expression that cannot be turned into SQL gives an empty clause at the same table number.
	 */
	public Clause getSQLClause(Clause cl) {
		return new Clause(cl.getTableNumber());
	}

	/**
	 * Empty, so that subclasses print only their own text.
	 */
	public String toString() {
		return "";
	}
}
