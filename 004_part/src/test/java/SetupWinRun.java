import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Test driver run in a child JVM: starts SetupWin as its main does, then presses the buttons named
 * in the arguments in turn, each once it shows, and waits for the label given by -wait before the
 * next. Prints each step, so the test reads how far it came; SetupWin's Finish ends the JVM.
 */
public class SetupWinRun {

	static Component find(Container c, String text) {
		for (Component k : c.getComponents()) {
			// Only showing, enabled components match, so a greyed-out button is waited for until
			// it enables.
			if (k.isShowing() && k.isEnabled() && (k instanceof Button && text.equals(((Button) k).getLabel())
					|| k instanceof Label && text.equals(((Label) k).getText())))
				return k;
			if (k instanceof Container) {
				Component f = find((Container) k, text);
				if (f != null)
					return f;
			}
		}
		return null;
	}

	static Component await(String text) throws Exception {
		// Polls 600 times at 100 ms, so about a minute passes before the exception ends the run.
		for (int i = 0; i < 600; i++) {
			for (Frame f : Frame.getFrames()) {
				Component k = find(f, text);
				if (k != null)
					return k;
			}
			Thread.sleep(100);
		}
		throw new IllegalStateException("not shown: " + text);
	}

	public static void main(String[] args) throws Exception {
		SetupWin.main(new String[0]);
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-wait")) {
				// The label after -wait is consumed here and never pressed.
				await(args[++i]);
				System.out.println("shown: " + args[i]);
				continue;
			}
			System.out.println("press: " + args[i]);
			press(args[i]);
		}
	}

	/** Presses the button with this label once it shows, on the event thread. */
	static void press(String label) throws Exception {
		final Button b = (Button) await(label);
		Thread.sleep(500); // the screen paints before it takes input
		// Returns once every listener has run, so the next step starts from the state this press
		// left.
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				for (ActionListener l : b.getActionListeners())
					l.actionPerformed(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getActionCommand()));
			}
		});
	}
}
