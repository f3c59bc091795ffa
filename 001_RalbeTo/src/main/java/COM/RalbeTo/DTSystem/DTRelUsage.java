/*
 * Records how one relation is used in a query: the attributes it contributes and a usage kind.
 * addAttr keeps the attributes unique by disp, and adjustType only ever raises the kind.
 */
package COM.RalbeTo.DTSystem;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

public
class DTRelUsage
{
    public final static
    int START = 0;

    public final static
    int INNER = 1;

    public final static
    int OUTER = 2;

    public final static
    int SUBQUERY = 3;

    protected
    DTRel rel;

    protected
    Vector attrs;

    protected
    int type;

    public
    DTRelUsage
    (
        DTRel rel,
        int   type
    )
    {
        attrs = new Vector();

        this.rel = rel;

        this.type = type;
    }

    public
    void addAttr
    (
        DTAttr attr
    )
    {
        // A match on disp, compared with ==, exits the labelled block before addElement, so
        // duplicates are dropped. A NoSuchElementException only ends the search, and the attribute
        // is then added.
        attr:
        {
        	Enumeration attrE = getAttrs();

        	while(attrE.hasMoreElements())
        	{
        		try
        		{
        			if(((DTAttr)(attrE.nextElement())).disp == attr.disp)
        			{
        				break attr;
        			}
        		}
        		catch(NoSuchElementException E)
        		{
        			break;
        		}
        	}

        	attrs.addElement(attr);
        }
    }

    public
    void adjustType
    (
        int type
    )
    {
        // Keeps the largest kind seen; for example INNER, then OUTER, then INNER leaves OUTER (2).
        if (type > this.type)
        {
            this.type = type;
        }
    }

    public
    Enumeration getAttrs()
    {
        return attrs.elements();
    }

    public
    DTRel getRel()
    {
        return rel;
    }

    public
    int getType()
    {
        return type;
    }
}
