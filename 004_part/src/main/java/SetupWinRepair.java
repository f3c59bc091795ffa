/*
 * A dialog reports that the installation at the given path is incomplete, and it offers Remove,
 * Repair and Cancel buttons. showDialog builds the dialog, shows it, disposes it and then returns
 * the recorded choice: -1 for Remove, 1 for Repair, and 0 for anything else. actionPerformed
 * records which button was pressed before handing the event to the shared dialog handling.
 */
import java.awt.Button;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Label;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;

//
// class SetupWinRepair -- repair dialog frame
//
class SetupWinRepair extends SetupWinDialog {

  Button remove;
  Button repair;
  Button cancel;
  /**
   * This stays 0 unless Remove or Repair is pressed, so Cancel or closing the window yields 0.
   */
  int mode = 0;

  public SetupWinRepair(SetupWin parent, SetupPath path) {
    super( parent, parent.system.getTitle() + " -- Installation Incomplete", parent.system.getTitle() + " is improperly installed at " + path, 3, false, false);

    // add label
    Label label = new Label("You can remove the installation or repair damaged components");
    label.setBackground(SystemColor.control);
    label.setFont(new Font("SansSerif", Font.BOLD, 12));
    constraints.fill = GridBagConstraints.BOTH;
    constraints.gridwidth = 3;
    constraints.gridx = 0;
    add( label, constraints );
    // Moving down one row keeps the optional warning and the button row from overlapping the
    // prompt.
    constraints.gridy++;

    // (optional) add remove warning label
    if (parent.dbMode > 0) {
      label = new Label("(Warning: this will clear the database)");
      label.setBackground(SystemColor.control);
      label.setFont(new Font("SansSerif", Font.ITALIC, 12));
      add( label, constraints );
      constraints.gridy++;
    }

    // add buttons
    constraints.fill = GridBagConstraints.NONE;
    constraints.gridwidth = 1;

    remove = new Button("Remove");
    remove.addActionListener(this);
    constraints.anchor = GridBagConstraints.WEST;
    constraints.gridx = 0;
    add( remove, constraints );

    repair = new Button("Repair");
    repair.addActionListener(this);
    constraints.gridx = 1;
    constraints.anchor = GridBagConstraints.CENTER;
    add( repair, constraints );

    cancel = new Button("Cancel");
    cancel.addActionListener(this);
    constraints.gridx = 2;
    constraints.anchor = GridBagConstraints.EAST;
    add(cancel, constraints);

    // set size
    final int width = 500, height = 200;

    setSize( width, height );
  }

  //
  // method -- event handler
  //
  public void actionPerformed(ActionEvent event) {
    Object source = event.getSource();

    // The choice is stored before the base handler runs, so it is already set when the dialog
    // closes.
    if (source == remove)
      mode = -1;
    else if (source == repair)
      mode = 1;

    super.actionPerformed(event);
  }

  //
  // method -- repair dialog
  //
  public static int showDialog(SetupWin parent, SetupPath path) {
    SetupWinRepair dialog = new SetupWinRepair( parent, path );

    dialog.show();
    dialog.dispose();
    // mode is read after dispose, and the value is still held on the object.
    return dialog.mode;
  }
}
