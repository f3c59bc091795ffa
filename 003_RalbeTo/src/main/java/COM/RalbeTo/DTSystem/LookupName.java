package COM.RalbeTo.DTSystem;

/**
 * A name held in one of the compiler's lookup tables; NodeDescr adds what the compiler knows
 * about an AST node of that name.
 */
public class LookupName {

    /**
     * The node name the entry is filed under.
     */
    public String name;

    public LookupName(String aName) {
        super();
        name = aName;
    }

    /**
     * toString gives the bare name, so an entry prints as the name it is filed under.
     */
    public String toString() {
        return name;
    }
}
