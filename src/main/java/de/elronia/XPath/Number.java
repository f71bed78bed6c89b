/*
 * Holds a numeric constant as a double, parsed from text or given directly; printing 5 yields 5.0.
 */
package de.elronia.XPath;

/** This class represents a number.
 *
 */
public class Number
	extends Expr {

		
	double value;

	public Number(String thevalue) {
		value=Double.parseDouble(thevalue);
	}

	public Number(double thevalue) {
		value=thevalue;
	}
	
	public double getValue() {
		return value;
	}

	public String toString() {
		return Double.toString(value);
	}
}
