/*
 * For each matched item, reads its content, takes a title from it and fills a template, storing
 * the result in the output table keyed by item name. The title comes from a single
 * <head><title>…</title></head> first line, otherwise from the trimmed first line, otherwise from
 * the name without its last four characters. The path, name, title and description values go into
 * the input table, which the SetupTextFilter reads while copying the template.
 */
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Hashtable;

public class SetupHtml extends SetupOperation
{
    // data
    public static final String HEAD_HEAD = "<head><title>";
    public static final int LENGTH_HEAD = HEAD_HEAD.length();
    public static final String HEAD_TAIL = "</title></head>";
    public static final int LENGTH_TAIL = HEAD_TAIL.length();

    // output
    protected Hashtable outHash;

    // input
    protected Hashtable inHash;

    // filter
    protected SetupFilter filter;

    // reader
    protected StringReader reader;

    // template
    protected String template;

    // constructor
    public SetupHtml(SetupAction criteria, Hashtable out)
    {
	this(criteria, out, "<li><a href=\"{path}\"><b>{description}</b></a>");
    }
    
    // constructor
    public SetupHtml(SetupAction criteria, Hashtable out, String template)
    {
	this(criteria, out, template, new Hashtable());
    }

    // constructor
    public SetupHtml(SetupAction criteria, Hashtable out, String template, Hashtable in)
    {
        super(criteria);
	outHash = out;
	this.template = template;
	inHash = in;
	reader = new StringReader(template);
	filter = new SetupTextFilter(inHash);
    }

    // clone
    public Object clone()
    {
        return new SetupHtml(criteria, outHash, template, inHash);
    }

    // item
    protected boolean operation(SetupItem n)
    {
	final String name = n.getName();

	ByteArrayOutputStream baos = new ByteArrayOutputStream();

	boolean result;
	int size;

        try {
	    size = n.writeStream(baos);
            // Items that write no bytes count as failures and add nothing to the output table.
            result = size > 0;
            baos.close();
	    if (result) {
		ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
		BufferedReader br = new BufferedReader(new InputStreamReader(bais));

		String line = br.readLine();
		String title;

		if (line != null) {
		    // For "<head><title>Intro</title></head>" the title is "Intro".
		    if (line.startsWith(HEAD_HEAD) && line.endsWith(HEAD_TAIL)) {
			title = line.substring(LENGTH_HEAD, line.length() - LENGTH_TAIL);
		    }
		    else {
			title = line.trim();
		    }
		}
		else {
		    title = name.substring(0, name.length() - 4);
		}

		inHash.put("path", name);

		inHash.put("name", name);

		inHash.put("title", title);
		inHash.put("description", title);

		StringWriter sw = new StringWriter();
		// Rewinds the shared template reader so the same template is read again for each item.
		reader.reset();
		filter.filter(reader, sw);
                outHash.put(name, sw.toString());
		br.close();
	    }
        }
	catch (IOException e) {
	    result = false;
        }

	return result;
    }
}
