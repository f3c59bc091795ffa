/*
 * Not a component itself, this object adds one row to the parent window's grid for a sub-system
 * configuration: a blank indent, the sub-system title, and Setup and Details buttons. It listens
 * to both buttons. Setup asks the parent to switch to this configuration and go home, and shows an
 * error dialog if the switch fails. Details opens a text dialog with the sub-system description.
 */
import java.awt.Button;
import java.awt.Font;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

//
// class SetupWinSubSystem -- panel for selecting a sub-system
//
class SetupWinSubSystem implements ActionListener {

    protected Button setup;
    protected Button details;
    protected SetupConfiguration config;
    protected SetupWin parent;


    //
    // method -- constructor
    //
    public SetupWinSubSystem(SetupWin parent, SetupConfiguration config) {
        this.parent = parent;
        this.config = config;

        // display sub-system entry
        ++this.parent.constraints.gridy;
        Label indent = new Label(" ");
        this.parent.add(indent, 0, this.parent.constraints.gridy, 1, 1);

        Label title = new Label(this.config.getSystem().getTitle());
        title.setFont(new Font("SansSerif", Font.PLAIN, 12));
        this.parent.add(title, 1, this.parent.constraints.gridy, 1, 1);

        setup = new Button("Setup");
        setup.addActionListener(this);
        this.parent.add(setup, 2, this.parent.constraints.gridy, 1, 1);

        details = new Button("Details");
        details.addActionListener(this);
        this.parent.add(details, 3, this.parent.constraints.gridy, 1, 1);
    }

    //
    // method -- action handler
    //
    public void actionPerformed(ActionEvent event) {
        Object target = event.getSource();

        // check for target = setup button
        if (target == this.setup) {

            // switch to the sub-system configuration and return home
            if (this.parent.setConfig(this.config))
                this.parent.home();

            // error -- sub-system not accessible
            else
                SetupWinDialog.showDialog(this.parent, "Inacessable Sub-System", "Unable to access sub-system -- " + this.config.getSystem().getTitle(), true);
        }

        // check for target = details button
        else if (target == this.details)
            SetupWinTextDialog.showDialog(this.parent, "About " + this.config.getSystem().getTitle(), this.config.getSystem().description);
    }
}
