/*
 * Lays out children with GridBag and draws a line frame 3 pixels inside its edges, black on top
 * and left and white on bottom and right, beneath the children.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.awt.Panel;

class SetupWinPanel extends Panel {
  public SetupWinPanel() {
    setLayout(new GridBagLayout());
  }

  public void paint(Graphics g) {
    Dimension size = getSize();
    g.setColor(Color.black);
    g.drawLine(3, 3, size.width-3, 3);
    g.drawLine(3, 3, 3, size.height-3);
    g.setColor(Color.white);
    g.drawLine(3, size.height-3, size.width-3, size.height-3);
    g.drawLine(size.width-3, 3, size.width-3, size.height-3);
    super.paint(g);
  }
}
