import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Hashtable;
import java.util.Properties;

/**
 * SetupPropFilter provides a filter for java.util.Properties format text
 * content.
 */

public class SetupPropFilter extends SetupTextFilter {

	protected String title;

	/**
	 * SetupPropFilter constructor.
	 * 
	 * @param parms
	 *            parameter table
	 * @param title
	 *            header comment of the written properties
	 */
	public SetupPropFilter(Hashtable parms, String title) {
		super(parms);
		this.title = title;
	}

	/**
	 * Filter the byte content of an input stream and write the results to an
	 * output stream. Each parameter `{name}` is substituted with its value. The
	 * properties are written in Properties format to the output stream.
	 * 
	 * @return Number of characters produced by the substitution.
	 */

	public int filter(InputStream in, OutputStream out) throws IOException {
		StringWriter temp = new StringWriter();
		// Parameters are substituted first, and the expanded text is then parsed as key=value
		// lines.
		int cnt = super.filter(new InputStreamReader(in), temp);
		if (cnt >= 0) {
			Properties props = new Properties();
			BufferedReader rdr = new BufferedReader(new StringReader(temp
					.toString()));
			String line;
			while ((line = rdr.readLine()) != null) {
				int index = line.indexOf('=');
				// Lines with no '=' or with '=' in the first column are dropped. A later duplicate
				// key overwrites an earlier one. The value keeps everything after the first '=',
				// including any spaces.
				if (index > 0) {
					props.put(line.substring(0, index), line
							.substring(index + 1));
				}
			}
			// Output order follows Properties hashing, not the input order, and the title is
			// written as a header comment.
			props.save(out, title);
		}
		return cnt;
	}

}
