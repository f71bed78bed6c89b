package execute;

/**
 * Creates the parser configurations by class name (Xerces keeps its own factory package-private).
 */
public class ObjectFactory {

	public static ClassLoader findClassLoader() {
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		return cl != null ? cl : ObjectFactory.class.getClassLoader();
	}

	/**
	 * Loads className through cl (falling back to this class's loader when doFallback is set) and
	 * returns a new instance made by its public no-argument constructor.
	 */
	public static Object newInstance(String className, ClassLoader cl, boolean doFallback) {
		try {
			Class c;
			try {
				c = Class.forName(className, true, cl);
			} catch (ClassNotFoundException ex) {
				if (!doFallback)
					throw ex;
				c = Class.forName(className, true, ObjectFactory.class.getClassLoader());
			}
			return c.getDeclaredConstructor().newInstance();
		} catch (Exception ex) {
			throw new RuntimeException("Provider " + className + " could not be instantiated: " + ex, ex);
		}
	}
}
