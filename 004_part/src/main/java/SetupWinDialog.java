/*
 * Builds a modal AWT dialog with an optional message line and an Ok button, with or without
 * Cancel. It lays these out on a shared GridBag constraints object that subclasses keep using. A
 * button press records whether Ok was the source and hides the dialog, which ends the blocking
 * show in showDialog, and the caller then reads success.
 */
import java.awt.Button;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Point;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

public class SetupWinDialog extends Dialog implements ActionListener, KeyListener {
  protected final static String OK = "Ok";
  protected Frame parent;
  protected GridBagConstraints constraints =
    new GridBagConstraints();
  protected Button okButton = null;
  protected boolean success = false;

  protected SetupWinDialog(Frame parent, String title, String msg,
                           int width, boolean ok, boolean cancel) {
    super(parent, title, true);
    this.parent = parent;

    // Width is at least 1, and is raised to 2 when Cancel is shown so that each button gets a
    // column.
    if (width < 2) {
      if (width < 1)
        width = 1;
      if (cancel && width == 1)
        width = 2;
    }

    addWindowListener(new SetupWinDialogCloser(this));
    setLayout(new GridBagLayout());

    constraints.insets.bottom = constraints.insets.top =
      constraints.insets.right = constraints.insets.left = 5;
    constraints.fill = GridBagConstraints.BOTH;
    constraints.anchor = GridBagConstraints.CENTER;
    constraints.gridx = 0;
    constraints.gridy = 0;
    constraints.gridwidth = width;
    constraints.gridheight = 1;
    if (msg != null) {
      Component c = new Label(msg);
      c.setBackground(SystemColor.control);
      add(c, constraints);
    }

    constraints.gridy++;
    if (ok) {
      constraints.fill = GridBagConstraints.NONE;
      okButton = new Button(OK);
      // Ok takes the left half and Cancel the rest, starting from the next column: width 3 gives
      // Ok column 0 and Cancel columns 1 and 2.
      if (cancel)
        constraints.gridwidth = width / 2;
      add(okButton, constraints);
      okButton.addActionListener(this);
      okButton.addKeyListener(this);

      if (cancel) {
        Button cancelButton = new Button("Cancel");
        constraints.gridx = constraints.gridwidth;
        constraints.gridwidth = width - constraints.gridwidth;
        add(cancelButton, constraints);
        cancelButton.addActionListener(this);
        cancelButton.addKeyListener(this);
      }
    }

    Point parentLoc = parent.getLocation();
    setLocation(parentLoc.x+20, parentLoc.y+100);
    setSize(500, 120);
  }

  public void actionPerformed(ActionEvent ae) {
    // success becomes true only for Ok, so a Cancel press sets it false.
    success = ae.getSource() == okButton;
    setVisible(false);
  }

  public void keyPressed(KeyEvent ke) {

  }

  public void keyReleased(KeyEvent ke) {
    int kc = ke.getKeyCode();
    // Enter or Escape on a button hides the dialog without changing success.
    if (kc == KeyEvent.VK_ENTER
        || kc == KeyEvent.VK_ESCAPE) {
      setVisible(false);
    }
  }

  public void keyTyped(KeyEvent ke) {

  }

  static boolean showDialog(Frame parent, String title, String msg) {
    return showDialog(parent, title, msg, false);
  }

  static boolean showDialog(Frame parent, String title, String msg,
                            boolean cancel) {
    SetupWinDialog dialog = new SetupWinDialog(parent, title, msg, 1, true, cancel);
    // The dialog is modal, so show blocks until it is hidden.
    dialog.show();
    dialog.dispose();
    return dialog.success;
  }
}
