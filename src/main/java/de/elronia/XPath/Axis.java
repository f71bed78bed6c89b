package de.elronia.XPath;

/*
 * The XPath axes; their codes follow the alphabetical order of the axis names.
 */
public class Axis {

	private static final String[] NAMES = {"ancestor", "ancestor-or-self", "attribute", "child",
			"descendant", "descendant-or-self", "following", "following-sibling", "namespace",
			"parent", "preceding", "preceding-sibling", "self"};

	public static String getAxisName(int axis) {
		return NAMES[axis];
	}

	/**
	 * Returns the code of an axis name, or -1 for an unknown name.
	 */
	public static int getAxis(String name) {
		return java.util.Arrays.asList(NAMES).indexOf(name);
	}
}
