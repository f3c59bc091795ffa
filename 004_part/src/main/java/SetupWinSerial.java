/*
 * A dialog prompts for a product serial number and checks it through the parent's configuration
 * when the dialog is hidden. setVisible(false) with success set runs config.acceptSerial. On
 * rejection it shows an error dialog and keeps the prompt open, so the user can try again.
 * showDialog shows the prompt, disposes it and returns the success flag.
 */
import java.awt.Button;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Label;
import java.awt.SystemColor;
import java.awt.TextField;

//
// class SetupWinSerial -- entry for product serial #
//
class SetupWinSerial extends SetupWinDialog {

  protected TextField serialNumber;
  protected SetupConfiguration config;
  /**
   * Counts rejected entries, and the prompt gives up once this reaches 3.
   */
  protected int count = 0;

  //
  // method -- constructor
  //
  public SetupWinSerial( SetupWin parent ) {
    super( parent, parent.system.getTitle() + " -- Enter Product Serial #", null, 2, false, false );

    config = parent.config;

    // prompt for serial #
    constraints.fill = GridBagConstraints.BOTH;
    constraints.anchor = GridBagConstraints.CENTER;
    constraints.gridx = 0;
    constraints.gridy = 0;
    constraints.gridwidth = 1;
    constraints.gridheight = 1;

    Font font = new Font("SansSerif", Font.BOLD, 12);
    Label label = new Label("Enter Product Serial #:");
    label.setFont(font);
    label.setBackground(SystemColor.control);
    add( label, constraints );

    constraints.gridx = 1;
    serialNumber = new TextField(12);
    add( serialNumber, constraints );

    constraints.fill = GridBagConstraints.NONE;
    constraints.gridx = 0;
    constraints.gridy++;
    okButton = new Button("Ok");
    add(okButton, constraints);
    okButton.addActionListener(this);
    okButton.addKeyListener(this);

    // add cancel button
    Button cancelButton = new Button("Cancel");
    constraints.gridx = 1;
    add(cancelButton, constraints);
    cancelButton.addActionListener(this);
    cancelButton.addKeyListener(this);
  }

  //
  // method -- validate serial number
  //
  public void setVisible(boolean flag) {
    // Showing the dialog, or hiding it without success (as on Cancel), skips validation; otherwise
    // the result of acceptSerial is stored into success.
    boolean validate = flag || !success || (success = config.acceptSerial(serialNumber.getText()));

    // check for done
    if (validate || !SetupWinDialog.showDialog(parent, "Invalid Serial #", "Invalid serial number entered", true) || ++count >= 3)
      super.setVisible(flag);
  }

  //
  // method -- static dialog exec method
  //
  public static boolean showDialog(SetupWin parent, String[] requiredFeatures) {
    SetupWinSerial dialog = new SetupWinSerial( parent );

    dialog.show();
    dialog.dispose();
    return dialog.success;
  }
}
