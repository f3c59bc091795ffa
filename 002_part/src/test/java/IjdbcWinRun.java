import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.WindowEvent;

/**
 * Test driver run in a child JVM: starts IjdbcWin on a database URL, connects, exports table src
 * to a file through the Export panel, imports that file into table dst through the Import panel,
 * prints the results text of each run and closes the window (which closes the connection).
 */
public class IjdbcWinRun {

	static IjdbcWin win;

	static void show(final Runnable r) throws Exception {
		EventQueue.invokeAndWait(r);
		System.out.println(win.resultsVector);
	}

	public static void main(final String[] args) throws Exception {
		IjdbcWin.main(new String[] { args[0] });
		SetupWinRun.press("Connect");
		win = (IjdbcWin) Frame.getFrames()[0];
		final IjdbcWinImportExportImplementation ie = (IjdbcWinImportExportImplementation) win.importExport;
		SetupWinRun.press("Export");
		show(new Runnable() {
			public void run() {
				ie.exportUrl.setText(args[1]);
				ie.exportTab.setText("src");
			}
		});
		SetupWinRun.press("Execute Export");
		System.out.println(win.resultsVector);
		SetupWinRun.press("Import");
		show(new Runnable() {
			public void run() {
				ie.importUrl.setText(args[1]);
				ie.importTab.setText("dst");
			}
		});
		SetupWinRun.press("Execute Import");
		System.out.println(win.resultsVector);
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				win.dispatchEvent(new WindowEvent(win, WindowEvent.WINDOW_CLOSING));
			}
		});
	}
}
