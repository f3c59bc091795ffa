/*
 * Acts as a table of named text fragments that renders item templates into itself and passes a
 * filled module template up to a parent. The constructor registers a SetupTextFilter over this
 * table for itemName in itemMap. extract, when criteria is set, runs SetupHtml over the items that
 * match both criteria and target, storing one rendered entry per item here. Then, if there is a
 * parent, it filters the module template with this table's values and stores the result in the
 * parent under moduleName. getTemplate reads a named entry from templateMap through a SetupStream.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Hashtable;

public class SetupExtract extends Hashtable
{
    // parent
    protected SetupExtract parent;

    // template and product for item
    protected SetupMap templateMap;
    protected SetupMap itemMap;

    // item name
    protected String itemName;

    // module name
    protected String moduleName;

    // criteria to report in product
    protected SetupAction criteria;

    // constructor
    public SetupExtract(SetupExtract parent, SetupMap templateMap, SetupMap itemMap, String itemName, String moduleName)
    {
	this(parent, templateMap, itemMap, itemName, moduleName, null);
    }

    // constructor
    public SetupExtract(SetupExtract parent, SetupMap templateMap, SetupMap itemMap, String itemName, String moduleName, SetupAction criteria)
    {
	this.parent = parent;
	this.templateMap = templateMap;
	this.itemMap = itemMap;
	this.itemName = itemName;
	this.moduleName = moduleName;
	this.criteria = criteria;

	this.itemMap.putFilter(this.itemName, new SetupTextFilter(this));
    }

    // extract
    public void extract(SetupTree tree, SetupAction target)
	throws IOException
    {
	if (criteria != null) {
	    final SetupAction[] actions = { criteria, target }; 
	    SetupAction action = new SetupBlock(actions, true, true);
	    SetupHtml html = new SetupHtml(action, this, getTemplate(tree, itemName));
	    tree.execute(html, true);
	}
	if (parent != null) {
	    StringWriter sw = new StringWriter();
	    tree.trace(new StringBuffer("getTemplate(").append(moduleName).append(") ").append(getTemplate(tree, moduleName)).toString());
	    (new SetupTextFilter(this)).filter(new StringReader(getTemplate(tree, moduleName)), sw);
	    // The StringWriter itself is stored, not its string.
	    parent.put(moduleName, sw);
	}
    }

    // get target action
    public SetupAction getTarget()
    {
	return (criteria != null)
	    ? (new SetupCriteria(itemMap, 4, itemName, false))
	    : null;
    }

    // get template
    protected String getTemplate(SetupTree tree, String name)
    {
	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	SetupStream stream = new SetupStream(new SetupCriteria(templateMap,
	    4, name, false), baos);
	tree.execute(stream, true);
	// This String constructor with a hibyte of 0 turns each byte into the char of the same value.
	return new String(baos.toByteArray(), 0);
    }
}
