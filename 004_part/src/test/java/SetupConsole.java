import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs a program of the installer archive in a child JVM (its main ends in System.exit) and answers
 * its prompts.
 */
class SetupConsole {

	static final File JAR = new File(System.getProperty("setup.jar", "target/setup.jar"));

	final Process process;
	/**
	 * Written by the reader thread; expect and finish read it only while holding its lock.
	 */
	final StringBuffer output = new StringBuffer();
	final OutputStream in;
	/**
	 * Index just past the last match, so each expect looks only at newer output.
	 */
	int seen = 0;

	SetupConsole(File home, String classPath, String... command) throws IOException {
		List<String> args = new ArrayList<String>();
		args.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		args.add("-Duser.home=" + home);
		args.add("-cp");
		args.add(classPath);
		args.addAll(Arrays.asList(command));
		process = new ProcessBuilder(args).redirectErrorStream(true).start();
		in = process.getOutputStream();
		final InputStream out = process.getInputStream();
		// Drains the child's output all the time so the child never blocks on a full pipe; as a
		// daemon it never keeps the test JVM alive.
		Thread reader = new Thread() {
			public void run() {
				try {
					int c;
					while ((c = out.read()) >= 0)
						synchronized (output) {
							output.append((char) c);
							output.notifyAll();
						}
				} catch (IOException e) {
				}
			}
		};
		reader.setDaemon(true);
		reader.start();
	}

	/** Waits for the text to appear after what was already matched. */
	void expect(String text) throws InterruptedException {
		long end = System.currentTimeMillis() + 60000;
		synchronized (output) {
			int at;
			while ((at = output.indexOf(text, seen)) < 0) {
				// A dead child fails at once instead of waiting out the 60 s.
				if (System.currentTimeMillis() > end || !process.isAlive() && output.indexOf(text, seen) < 0)
					throw new AssertionError("no '" + text + "' in:\n" + output);
				// wait releases the lock; each appended char notifies, and the loop wakes at least
				// every 200 ms to check the clock.
				output.wait(200);
			}
			seen = at + text.length();
		}
	}

	/** Waits for the prompt, then types the answer. */
	void answer(String prompt, String reply) throws Exception {
		expect(prompt);
		// getBytes uses the platform's default charset.
		in.write((reply + "\n").getBytes());
		in.flush();
	}

	/** Ends the run and returns all it printed. */
	String finish() throws Exception {
		// Closing stdin ends the child's input; a child still running after 60 s is killed.
		in.close();
		if (!process.waitFor(60, TimeUnit.SECONDS))
			process.destroyForcibly();
		synchronized (output) {
			return output.toString();
		}
	}
}
