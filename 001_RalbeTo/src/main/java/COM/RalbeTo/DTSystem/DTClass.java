package COM.RalbeTo.DTSystem;

import COM.RalbeTo.DBSystem.Value;
import COM.RalbeTo.DBSystem.ValueStack;

/**
 * A Java class known to the data types system.
 * 
 * @category FirstSQL
 */
public class DTClass {

	/** Class type value for SQL classes. */
	public static final int SQL_CLASS = 1;

	/** Class type value for system classes. */
	public static final int SYS_CLASS = 2;

	/** Class type value for user classes. */
	public static final int USER_CLASS = 3;

	/**
	 * Names of all supers of this class, built on first use.
	 */
	protected String[] supers = null;
	/** Reference to the super. */
	protected DTClass superReference = null;
	/** Reference to the connected java class. */
	protected Class classReference;
	/** Class mode. */
	protected byte classMode = 0;
	/** Class evaluation. */
	protected byte classEvaluation = 0;
	/**
	 * Class type of this class.
	 */
	protected int classType = USER_CLASS;
	/** Domain name of class */
	protected String domainName = "";
	/** Domain Schema name of class. */
	protected String domainSchema = "";
	/** Domain Catalog name of class. */
	protected String domainCatalog = "";
	/** SQL type of the class. */
	protected byte type;

	/**
	 * Cache for the Object class; it is declared before BASE_SUPER so it is still null when
	 * BASE_SUPER is initialised, and classForName fills it then.
	 */
	static Class objectClass;

	/**
	 * Supers list used when a class has no super reference; it holds only the java.lang.Object
	 * name. Its array is shared, and addString never writes into it but returns a new array.
	 */
	private static final String[] BASE_SUPER = { ((objectClass != null) ? objectClass
			: (objectClass = classForName("java.lang.Object"))).getName() };

	/**
	 * Generate a DTClass from a {@link Class}.
	 * 
	 * @param cls reference class definition.
	 * @category FirstSQL
	 */
	public DTClass(Class cls) {
		classReference = cls;
		type = TypeDescr.getJava2Sql(classReference);
	}

	/**
	 * Generate a DTClass from a {@link Class}.
	 * 
	 * @param cls reference class definition.
	 * @param name domain name.
	 * @param mode class-mode.
	 * @param evaluation class evaluation.
	 * @category FirstSQL
	 */
	public DTClass(Class cls, String name, byte mode, byte evaluation) {
		this(cls);
		classMode = mode;
		classEvaluation = evaluation;
		domainName = name;
	}

	/**
	 * Generate a DTClass from a {@link Class}.
	 * 
	 * @param cls reference class definition.
	 * @param name domain name.
	 * @param mode class-mode.
	 * @param evaluation class evaluation.
	 * @param classType class type.
	 * @category FirstSQL
	 */
	public DTClass(Class cls, String name, byte mode, byte evaluation, int classType) {
		this(cls, name, mode, evaluation);
		this.classType = classType;
	}

	/**
	 * Add a string to the supers list. No action is taken if the name is
	 * already listed; otherwise a new, longer array is returned.
	 * 
	 * @param sref supers array list.
	 * @param name super name listed.
	 * @category FirstSQL
	 */
	protected String[] addString(String[] sref, String name) {
		String[] result;
		// Duplicates are never added. Callers must keep the returned array, because a new one is
		// allocated whenever the name is added.
		if (DTCatalog.match(sref, name))
			result = sref;
		else {
			int len = sref.length;
			Value.move(result = new String[len + 1], sref, len);
			result[len] = name;
		}
		return result;
	}

	/**
	 * Load a class by name.
	 * 
	 * @category FirstSQL
	 */
	static Class classForName(String name) {
		// A missing class becomes an Error rather than a checked exception, so a failure during
		// static initialisation stops class loading outright.
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * Test whether a DTClass <it>equals</it> a Class-name or DTClass reference.
	 * 
	 * @return true if the name is equivalent.
	 * @param obj object being compared.
	 * @category FirstSQL
	 */
	public boolean equals(Object obj) {
		// A DTClass argument is compared by passing this class's name to its equals, so two
		// DTClass objects match when their referenced classes have the same name. Any other object
		// must be a String equal to the class name.
		return (obj instanceof DTClass ? obj.equals(classReference.getName())
				: classReference.getName().equals(obj));
	}

	/**
	 * Access class-reference.
	 * 
	 * @category FirstSQL
	 */
	public Class getClassReference() {
		return classReference;
	}

	/**
	 * Access classType.
	 * 
	 * @category FirstSQL
	 */
	public int getClassType() {
		return classType;
	}

	/**
	 * Access domainCatalog
	 * 
	 * @category FirstSQL
	 */
	public String getDomainCatalog() {
		return domainCatalog;
	}

	/**
	 * Access domain-name.
	 * 
	 * @see DTClass#domainName
	 * @category FirstSQL
	 */
	public String getDomainName() {
		return domainName;
	}

	/**
	 * Access domainSchema
	 * 
	 * @category FirstSQL
	 */
	public String getDomainSchema() {
		return domainSchema;
	}

	/**
	 * Access class evaluation.
	 * 
	 * @category FirstSQL
	 */
	public byte getEvaluation() {
		return classEvaluation;
	}

	/**
	 * Access class mode.
	 * 
	 * @category FirstSQL
	 */
	public byte getMode() {
		return classMode;
	}

	/**
	 * Access class name.
	 * 
	 * @category FirstSQL
	 */
	public String getName() {
		return classReference.getName();
	}

	/**
	 * Access the SQL type of the class.
	 * 
	 * @category FirstSQL
	 */
	public byte getSqlType() {
		return type;
	}

	/**
	 * Access super-class.
	 * 
	 * @category FirstSQL
	 */
	public DTClass getSuper() throws DTException {
		return superReference;
	}

	/**
	 * Access super-class list. The supers are built from the direct super and
	 * the interfaces of the class. The object super is the default if no
	 * direct super is available.
	 * 
	 * @return list of supers for the referenced class.
	 * @category FirstSQL
	 */
	public String[] getSupers() throws DTException {
		// The list is built once and cached. A later change to superReference or to the class's
		// interfaces is not reflected.
		if (supers == null) {
			// Recursion builds the super's full list first, then adds the super's own name, so the
			// nearest super comes after its ancestors.
			if (getSuper() != null)
				supers = addString(superReference.getSupers(), superReference.classReference.getName());
			else
				supers = BASE_SUPER;
			//check interfaces
			Class[] ref = classReference.getInterfaces();
			if (ref != null)
				for (int scan = 0; scan < ref.length; scan++)
					supers = addString(supers, ref[scan].getName());
		}
		return supers;
	}

	/**
	 * Hashcode for this entry is derived from the class-name.
	 * 
	 * @category FirstSQL
	 */
	public int hashCode() {
		// Derived from the class name, the same key equals compares, so DTClass objects can serve
		// as Hashtable keys beside each other.
		return classReference.getName().hashCode();
	}

	/**
	 * Test whether the given class is this class or one of its supers.
	 * 
	 * @param dc class being compared.
	 * @category FirstSQL
	 */
	public boolean isSuper(DTClass dc) throws DTException {
		String name = dc.classReference.getName();
		// A class counts as its own super, so isSuper is true for the same class before the supers
		// list is consulted.
		return classReference.getName().equals(name) || DTCatalog.match(getSupers(), name);
	}

	/**
	 * Build a dot-separated three-part name from the top three values of the
	 * stack; the topmost value becomes the last part.
	 * 
	 * @param stack the value stack.
	 * @return the qualified name.
	 * @category FirstSQL
	 */
	public static String makeSqlName(ValueStack stack) {
		// The top of the stack is the last part. Pushing "a", "b" and "c" gives "a.b.c", and all
		// three values are consumed.
		String str = stack.popValue().toString();
		str = stack.popValue().toString() + "." + str;
		str = stack.popValue().toString() + "." + str;
		return str;
	}

	/**
	 * String form of the referenced class.
	 * 
	 * @category FirstSQL
	 */
	public String toString() {
		return classReference.toString();
	}
}
