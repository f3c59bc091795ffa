import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Hashtable;

/**
 * SetupTextFilter provides a generic filter for text content.
 */

public class SetupTextFilter implements SetupFilter {

	protected Hashtable parmTab;

	/**
	 * SetupTextFilter constructor.
	 * 
	 * @param parms
	 *            parameter table
	 */
	public SetupTextFilter(Hashtable parms) {
		parmTab = parms;
	}

	/**
	 * Filter the byte content of an input stream and write the results to an
	 * output stream. Each parameter `{name}` is substituted with its value.
	 * 
	 * @return Number of characters written.
	 */

	public int filter(InputStream in, OutputStream out) throws IOException {
		// Both streams use the platform default charset. The writer is flushed at the end but
		// never closed.
		return filter(new InputStreamReader(in), new OutputStreamWriter(out));
	}

	/**
	 * Filter the character content of a reader and write the results to a
	 * writer. Each parameter `{name}` is substituted with its value.
	 * 
	 * @return Number of characters written.
	 */

	public int filter(Reader rdr, Writer wtr) throws IOException {
		int cnt = 0;
		int ch;
		StringBuffer token = new StringBuffer();
		while ((ch = rdr.read()) >= 0) {
			if (ch == '{') {
				// A lone '{' at end of input reads -1, skips the token loop and ends filtering at
				// line 917.
				ch = rdr.read();
				// "{{" writes a literal brace
				if (ch == '{') {
					wtr.write('{');
					cnt++;
					continue;
				}
				// Everything up to the next '}' is the parameter name, and a '}' outside a token
				// is copied as-is. An unterminated token at end of input is discarded.
				while (ch >= 0 && ch != '}') {
					token.append((char) ch);
					ch = rdr.read();
				}
				if (ch < 0)
					break;
				// An unknown name is removed from the output entirely. The count includes only the
				// characters actually written.
				Object value = parmTab.get(token.toString());
				token.setLength(0);
				if (value == null)
					continue;
				char[] vBuf = value.toString().toCharArray();
				cnt += vBuf.length;
				wtr.write(vBuf);
				continue;
			}
			wtr.write(ch);
			cnt++;
		}
		wtr.flush();
		return cnt;
	}

}
