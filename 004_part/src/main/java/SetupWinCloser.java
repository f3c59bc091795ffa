/*
 * Closing the watched setup window calls that window's shutdown method.
 */
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class SetupWinCloser extends WindowAdapter {
  protected SetupWin parent;

  public SetupWinCloser(SetupWin parent) {
    this.parent = parent;
  }

  public void windowClosing(WindowEvent we) {
    parent.shutdown();
  }
}
