/*
 * Hides the given dialog when its window is closed, which ends a modal show call.
 */
import java.awt.Dialog;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class SetupWinDialogCloser extends WindowAdapter {
  protected Dialog dialog;

  public SetupWinDialogCloser(Dialog dialog) {
    this.dialog = dialog;
  }

  public void windowClosing(WindowEvent we) {
    dialog.setVisible(false);
  }
}
