import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.File;

/**
 * Test driver run in a child JVM: starts IjdbcWin on a database URL, connects, exports table src
 * to a file through the Export panel, imports that file into table dst through the Import panel,
 * picked with its Browse in the file's folder (not the working folder), prints the results text of
 * each run and closes the window (which closes the connection).
 */
public class IjdbcWinRun {

	static IjdbcWin win;

	static void show(final Runnable r) throws Exception {
		// Waiting for the event thread means the field edits are done before the results vector is
		// printed.
		EventQueue.invokeAndWait(r);
		System.out.println(win.resultsVector);
	}

	public static void main(final String[] args) throws Exception {
		IjdbcWin.main(new String[] { args[0] });
		SetupWinRun.press("Connect");
		// The first frame is taken as the window that IjdbcWin.main opened.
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
		// Browse shows a modal file dialog, where the file is picked in its own folder
		EventQueue.invokeLater(new Runnable() {
			// Browse opens a modal dialog, and this runnable does not return until the dialog is
			// hidden, so the main thread must not wait for it.
			public void run() {
				ie.importTab.setText("dst");
				ie.actionPerformed(new ActionEvent(ie.importBrowse, ActionEvent.ACTION_PERFORMED, "Browse"));
			}
		});
		FileDialog dialog = null;
		// Polls every 100 ms until a file dialog is on screen; this loop does not time out.
		while (dialog == null) {
			Thread.sleep(100);
			for (Window w : Window.getWindows())
				if (w instanceof FileDialog && w.isShowing())
					dialog = (FileDialog) w;
		}
		File file = new File(args[1]);
		dialog.setDirectory(file.getParent());
		dialog.setFile(file.getName());
		// Hiding the dialog ends its modal wait, and Browse goes on with the folder and file set
		// just above.
		dialog.setVisible(false);
		SetupWinRun.press("Execute Import");
		System.out.println(win.resultsVector);
		// Closing the window also closes the connection, so this runs last.
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				win.dispatchEvent(new WindowEvent(win, WindowEvent.WINDOW_CLOSING));
			}
		});
	}
}
