import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

/**
 * SetupSystem is the top-level module for a System setup.
 */

public class SetupSystem extends SetupModule {

	public static final int OS_UNIX = 1;
	public static final int OS_WINDOWS = 2;

	protected Hashtable parmsHash = new Hashtable();
	protected String url;
	protected int os;
	protected SetupPath[] pathDescr;
	protected Hashtable mapHash;

	/**
	 * SetupSystem constructor.
	 * 
	 * @param parts
	 *            module parts
	 * @param id
	 *            module id
	 * @param name
	 *            module name
	 * @param altDescr
	 *            alternate description if other than null
	 * @param actions
	 *            actions to control unit selection
	 * @param initSel
	 *            initial selection flag
	 * @param extract
	 *            extract associated with this part
	 * @param mapHash
	 *            bundle file maps
	 * @param descr
	 *            path parameter descriptions
	 * @param url
	 *            the default URL
	 * @param os
	 *            shell criteria
	 */
	public SetupSystem(SetupUnit[] parts, String id, String name,
			String[] altDescr, SetupUnit[] units, SetupAction[] actions,
			boolean initSel, SetupExtract extract, Hashtable mapHash,
			SetupPath[] descr, String url, SetupCriteria os) {
		// With no OS type given, the system defaults to Windows, which means "%" variables and
		// .bat scripts.
		this(parts, id, name, altDescr, units, actions, initSel, extract,
				mapHash, descr, url, os, OS_WINDOWS);
	}

	/**
	 * SetupSystem constructor.
	 * 
	 * @param parts
	 *            module parts
	 * @param id
	 *            module id
	 * @param name
	 *            module name
	 * @param altDescr
	 *            alternate description if other than null
	 * @param actions
	 *            actions to control unit selection
	 * @param initSel
	 *            initial selection flag
	 * @param extract
	 *            extract associated with this part
	 * @param mapHash
	 *            bundle file maps
	 * @param descr
	 *            path parameter descriptions
	 * @param url
	 *            the default URL
	 * @param os
	 *            shell criteria
	 * @param osType
	 *            the default os
	 */

	public SetupSystem(SetupUnit[] parts, String id, String name,
			String[] altDescr, SetupUnit[] units, SetupAction[] actions,
			boolean initSel, SetupExtract extract, Hashtable mapHash,
			SetupPath[] descr, String url, SetupCriteria os, int osType) {
		this(parts, id, name, altDescr, units, actions, initSel, extract,
				mapHash, descr, url, new SetupCriteria[] { os }, osType);
	}

	/**
	 * SetupSystem constructor.
	 * 
	 * @param parts
	 *            module parts
	 * @param id
	 *            module id
	 * @param name
	 *            module name
	 * @param altDescr
	 *            alternate description if other than null
	 * @param actions
	 *            actions to control unit selection
	 * @param initSel
	 *            initial selection flag
	 * @param extract
	 *            extract associated with this part
	 * @param mapHash
	 *            bundle file maps
	 * @param pathDescr
	 *            path parameter descriptions
	 * @param url
	 *            the default URL
	 * @param os
	 *            array of shell criteria
	 * @param osType
	 *            the default os
	 */

	public SetupSystem(SetupUnit[] parts, String id, String name,
			String[] altDescr, SetupUnit[] units, SetupAction[] actions,
			boolean initSel, SetupExtract extract, Hashtable mapHash,
			SetupPath[] pathDescr, String url, SetupCriteria[] os, int osType) {
		// The fixed true argument and the trailing false flag are constant for every system
		// module.
		super(parts, id, name, altDescr, units, actions, true, initSel, extract,
				os, false);
		this.mapHash = mapHash;
		this.pathDescr = pathDescr;
		this.url = url;
		this.os = osType;
	}

	/**
	 * Get a file map.
	 * 
	 * @return map if found, otherwise null
	 */
	public SetupMap getMap(String name) {
		return (SetupMap) mapHash.get(name);
	}

	/**
	 * Get the parameter hashtable.
	 */
	public Hashtable getParms() {
		return parmsHash;
	}

	/**
	 * Get default path description.
	 */
	public SetupPath[] getPaths() {
		return pathDescr;
	}

	/**
	 * Open override.
	 * 
	 * @return success condition
	 */
	public boolean open(SetupTree tree) throws IOException {
		// The maps are bound first, and the status is returned even when it is false, after the
		// parameters are still set up.
		boolean status = tree.map(mapHash);
		tree.trace("os " + os);
		// These keys let text files write {/}, {:} and {cr} for the platform's file separator,
		// path separator and line end.
		parmsHash.put("/", File.separator);
		parmsHash.put(":", File.pathSeparator);
		parmsHash.put("cr", System.getProperty("line.separator", "\n"));
		for (int i = 0; i < pathDescr.length; i++) {
			// SetupPath objects are stored, not strings. The text filter substitutes their
			// toString().
			parmsHash.put(pathDescr[i].getName(), pathDescr[i]);
		}
		// For any other os value, "$" is left undefined and the shell criteria stay unchanged.
		switch (os) {
		case OS_UNIX:
			parmsHash.put("$", "$");
			setShellCriteria(".sh");
			break;
		case OS_WINDOWS:
			parmsHash.put("$", "%");
			setShellCriteria(".bat");
			break;
		}

		return status;
	}

	/**
	 * Show support for tree multiple selection override.
	 */
	public void setAction(int action) {
		super.setAction(action);
		switch (action) {
		case 1:
			// Action 1 allows multiple selection only when the full unit set is the current one.
			// Actions 2 and 3 always allow it.
			multiple = (full == units);
			break;
		case 2:
		case 3:
			multiple = true;
			break;
		}
	}

}
