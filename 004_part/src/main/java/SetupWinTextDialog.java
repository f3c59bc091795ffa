/*
 * A modal dialog shows lines of text in a scroll pane, with an Ok button below. Pressing Ok hides
 * it, and so does releasing Enter or Escape when the key listener is attached. showDialog
 * constructs the dialog, shows it and disposes it after it is hidden.
 */
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Panel;
import java.awt.Point;
import java.awt.ScrollPane;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

//
// class SetupWinTextDialog
//
class SetupWinTextDialog extends Dialog implements ActionListener, KeyListener {

  protected Button okButton = null;

  protected SetupWinTextDialog( SetupWin parent, String title, String[] text ) {
    // The true argument makes the dialog modal, so show in showDialog does not return until
    // setVisible(false) is called.
    super( parent, title, true );

    addWindowListener( new SetupWinDialogCloser( this ) );

    // set layout manager
    setLayout( new BorderLayout() );

    // add text panel
    ScrollPane panel = new ScrollPane();
    Component content = new SetupWinText( parent, text, parent.textFont, parent.textMetrics );
    // The text canvas has already sized itself to its lines, and the scroll pane is given that
    // same size.
    Dimension size = content.getSize();

    panel.add( content );
    panel.setSize( size );
    add( panel, BorderLayout.CENTER );

    // add ok button
    Container container = new Panel();

    okButton = new Button( "Ok" );
    okButton.addActionListener( this );
    container.add( okButton );
    add( container, BorderLayout.SOUTH );

    // set frame size;
    Point location = parent.getLocation();

    // The dialog is placed 20 pixels right of and 100 pixels below the parent, at a fixed 370 by
    // 270 regardless of text size.
    setLocation( location.x + 20, location.y + 100 );
    setSize( 370, 270 );
  }

  public void actionPerformed( ActionEvent event ) {
    setVisible( false );
  }

  public void keyPressed( KeyEvent event ) {}

  /**
   * Releasing Enter or Escape dismisses the dialog just as Ok does.
   */
  public void keyReleased( KeyEvent event ) {
    int code = event.getKeyCode();

    if ( code == KeyEvent.VK_ENTER || code == KeyEvent.VK_ESCAPE )
      setVisible( false );
  }

  public void keyTyped( KeyEvent event ) {}

  //
  // method -- static dialog exec method
  //
  static void showDialog( SetupWin parent, String title, String[] text ) {
    Dialog dialog = new SetupWinTextDialog( parent, title, text );

    dialog.show();
    // Disposal happens only after the modal show returns, releasing the dialog's window resources.
    dialog.dispose();
  }
}
