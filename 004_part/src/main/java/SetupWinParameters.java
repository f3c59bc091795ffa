/*
 * Shows a modal form with one row per SetupParameter: a bold title, an editor chosen by type, and
 * a Details button that opens the parameter's details text. Types 1 and 2 use a text field, type 3
 * a Yes/No checkbox pair, and type 4 a text field with a Browse file chooser. Ok checks that type
 * 2 fields parse as long integers, and only then writes every row back through setValue. Cancel,
 * Enter, Escape or closing the window leaves the parameters unchanged.
 */
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Component;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Label;
import java.awt.SystemColor;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.io.File;

public class SetupWinParameters extends SetupWinDialog {
  public static final String YES = "Yes";
  public static final String NO = "No";
  protected SetupParameter[] parameters;
  /**
   * One entry per row: the TextField for types 1, 2 and 4, or the CheckboxGroup for type 3;
   * actionPerformed casts by the same type.
   */
  protected Object[] components;
  /**
   * A Browse button is kept only for type 4 rows, with null elsewhere; findObject maps a pressed
   * button back to its row index.
   */
  protected Button[] details, action;
  /**
   * These hide the same-named fields of SetupWinDialog, and actionPerformed here reads and sets
   * only these.
   */
  protected Button okButton, cancelButton;
  protected boolean success = false;
  SetupWin win;

  public SetupWinParameters(SetupWin parent, SetupParameter[] parameters) {
    // With no message and neither button, the superclass adds no components, so the rows below
    // start from a reset grid.
    super(parent, parent.system.getTitle()+" -- Setup Parameters", null, 2, false, false);
    win = parent;

    this.parameters = parameters;

    constraints.fill = GridBagConstraints.BOTH;
    constraints.anchor = GridBagConstraints.CENTER;
    constraints.gridx = 0;
    constraints.gridy = 0;
    // The heading spans all four columns: title, editor, Browse and Details.
    constraints.gridwidth = 4;
    constraints.gridheight = 1;
    Label label = new Label("Setup Parameters");
    label.setAlignment(Label.CENTER);
    label.setFont(new Font("SansSerif", Font.BOLD, 14));
    label.setBackground(SystemColor.control);
    add(label, constraints);

    constraints.gridwidth = 1;
    constraints.fill = GridBagConstraints.NONE;
    constraints.anchor = GridBagConstraints.WEST;
    components = new Object[this.parameters.length];
    details = new Button[this.parameters.length];
    action = new Button[this.parameters.length];
    for (int i=0; i < components.length; i++) {
      Component c;
      constraints.gridy++;
      constraints.gridx = 0;
      SetupParameter parameter = this.parameters[i];
      c = new Label(parameter.getTitle());
      c.setFont(new Font("SansSerif", Font.BOLD, 12));
      c.setBackground(SystemColor.control);
      add(c, constraints);

      constraints.gridx = 1;
      action[i] = null;
      switch (parameter.getType()) {
        // plain and numeric text fields
        case 1:
        case 2:
          c = new TextField(29);
          // Text fields span columns 1 and 2, since these rows have no Browse button.
          constraints.gridwidth = 2;
          add(c, constraints);
          ((TextField)c).setText(parameter.getValue());
          constraints.gridwidth = 1;
          components[i] = c;
          break;
        // yes/no choice
        case 3:
          CheckboxGroup cbgroup = new CheckboxGroup();
          // Only the exact value y selects Yes; anything else, including null, selects No.
          boolean yes = "y".equals(parameter.getValue());
          c = new Checkbox(YES, cbgroup, yes);
          c.setBackground(SystemColor.control);
          add(c, constraints);
          constraints.gridx = 2;
          c = new Checkbox(NO, cbgroup, ! yes);
          c.setBackground(SystemColor.control);
          add(c, constraints);
          components[i] = cbgroup;
          break;
        // file path with a browse button
        case 4:
          c = new TextField(20);
          ((TextField)c).setText(parameter.getValue());
          add(c, constraints);

          constraints.gridx = 2;
          Button button = new Button("Browse");
          button.addActionListener(this);
          button.addKeyListener(this);
          action[i] = button;
          add(button, constraints);

          components[i] = c;
          break;
      }

      constraints.gridx = 3;
      Button details = new Button("Details");
      details.addActionListener(this);
      details.addKeyListener(this);
      // Disabled when the parameter has no details text.
      details.setEnabled(parameter.getDetails() != null);
      add(details, constraints);
      this.details[i] = details;
    }

    constraints.gridy++;
    constraints.gridx = 0;
    okButton = new Button("Ok");
    add(okButton, constraints);
    okButton.addActionListener(this);
    okButton.addKeyListener(this);

    cancelButton = new Button("Cancel");
    constraints.gridx = 1;
    add(cancelButton, constraints);
    cancelButton.addActionListener(this);
    cancelButton.addKeyListener(this);

    // Height grows by 30 pixels per row, so 3 parameters give 500 by 210.
    setSize(500, 120+this.parameters.length*30);
  }

  public void actionPerformed(ActionEvent ae) {
    Object source = ae.getSource();

    if (source == okButton) {
      // The check loop stops at the first bad number and shows one error; the dialog stays open
      // and no value is saved.
      success = true;
      // numeric parameters must parse as integers
      for (int i=0; success && i < parameters.length; i++) {
        if (parameters[i].getType() == 2) {
          try {
            Long.parseLong(((TextField)components[i]).getText());
          }
          catch (NumberFormatException nfe) {
            success = false;
            String title = parameters[i].getTitle();
            SetupWinDialog.showDialog(parent, "Invalid "+title,
                                      "Parameter must integer (numeric) for "+title);
          }
        }
      }
      if (success) {
        for (int i=0; i < parameters.length; i++) {
          SetupParameter parameter = parameters[i];
          Object c = components[i];
          String value;
          switch (parameter.getType()) {
            case 3:
              // A yes/no row is stored as y or n.
              value = ((CheckboxGroup)c).getSelectedCheckbox().getLabel().equals(YES) ? "y" : "n";
              break;
            default:
              value = ((TextField)c).getText();
              break;
          }
          parameters[i].setValue(value);
        }
        setVisible(false);
      }
    }
    else if (source == cancelButton) {
      setVisible(false);
    }
    else {
      int i = findObject(action, source);
      if (i >= 0) {
        switch (parameters[i].getType()) {
          case 4:
            FileDialog dialog = new FileDialog(win, "Select "+parameters[i].getTitle(),
                                               FileDialog.LOAD);
            String path = ((TextField)components[i]).getText();
            File file = new File(path);
            // The chooser opens in the folder of the current path, or in java.home when the field
            // has no parent folder, for example when it is empty.
            path = file.getParent();
            if (path == null)
              path = System.getProperty("java.home");
            if (path != null)
              dialog.setDirectory(path);
            dialog.setFile(file.getName());
            dialog.show();
            String name = dialog.getFile();
            dialog.dispose();
            // A cancelled chooser returns null and leaves the field as it was.
            if (name != null) {
              file = new File(new File(dialog.getDirectory()), name);
              ((TextField)components[i]).setText(file.getPath());
            }
            break;
        }
      }
      else if ((i = findObject(details, source)) >= 0) {
        SetupWinTextDialog.showDialog((SetupWin)parent, "About "+parameters[i].getTitle(),
                                      parameters[i].getDetails());
      }
    }
  }

  protected int findObject(Object[] list, Object obj) {
    int i = 0;
    // Compares by identity and returns -1 when obj is absent; null slots never match a real event
    // source.
    for(; i < list.length && obj != list[i]; i++) {
    }
    return i < list.length ? i : -1;
  }

  public static void showDialog(SetupWin parent, SetupParameter[] parameters) {
    SetupWinParameters dialog = new SetupWinParameters(parent, parameters);
    // show blocks until the dialog is hidden; results reach the caller only through the
    // parameters' values.
    dialog.show();
    dialog.dispose();
  }
}
