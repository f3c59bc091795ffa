/*
 * A canvas displays an array of text lines, and it sizes itself to fit them. Height is 4 plus one
 * row height per line, and width is the widest line plus 8. For example, 3 lines with a row height
 * of 15 and a widest line of 200 give 208 by 49.
 */
import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;

//
// class SetupWinText (text viewer)
//
class SetupWinText extends Canvas {

  protected String[] lines;
  protected Font font;
  protected FontMetrics metrics;
  protected int rowHeight;
  protected int rowOffset;
  protected Frame frame;

  public SetupWinText( Frame parent, String[] text, Font textFont, FontMetrics textMetrics ) {
    frame = parent;
    lines = text;
    font = textFont;
    metrics = textMetrics;

    rowHeight = metrics.getHeight();
    rowOffset = metrics.getMaxAscent();

    Dimension size = new Dimension( 0, 4 );

    for ( int i = 0; i < lines.length; ++i ) {
      size.height += rowHeight;

      int width = metrics.stringWidth( lines[ i ] );

      if ( width > size.width )
        size.width = width;
    }

    size.width += 8;
    setSize( size );
  }

  public void paint( Graphics g ) {
    g.setFont( font );

    // The first baseline uses the graphics font's maximum ascent, then each row steps by the row
    // height from the constructor metrics.
    int row = g.getFontMetrics().getMaxAscent();

    for ( int i = 0; i < lines.length; ++i ) {
      g.drawString( lines[ i ], 2, row );
      row += rowHeight;
    }
  }
}
