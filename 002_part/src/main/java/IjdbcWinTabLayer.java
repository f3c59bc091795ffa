import java.awt.Button;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Row of tab buttons above the window's card panel: tab i shows panels[i], the card named
 * panelNames[i].
 **/
class IjdbcWinTabLayer extends Panel implements ActionListener
{
   /** Tab of the Results panel */
   static final int RESULT_TAB = 1;

   private String panelNames[];
   private IjdbcWin win;
   private CardLayout cardLayout;
   private Button tabs[];

   IjdbcWinTabLayer(String panelNames[], IjdbcWin win, CardLayout cardLayout)
   {
      super(new FlowLayout(FlowLayout.LEFT));
      this.panelNames = panelNames;
      this.win = win;
      this.cardLayout = cardLayout;
      tabs = new Button[panelNames.length];
      for (int i = 0; i < tabs.length; ++i) {
         tabs[i] = new Button(panelNames[i]);
         tabs[i].addActionListener(this);
         add(tabs[i]);
      }
   }

   /**
    * Tab button pressed.  [ActionListener]
    **/
   public void actionPerformed(ActionEvent evt)
   {
      // Buttons are matched by identity, so each press shows only the tab of its own button.
      for (int i = 0; i < tabs.length; ++i)
         if (evt.getSource() == tabs[i])
            show(i);
   }

   /**
    * Make a tab unselectable: its button is hidden.
    **/
   void disallow(int tab)
   {
      tabs[tab].setVisible(false);
   }

   /**
    * Show a tab (ignored for a disallowed one), mark its button, and tell the window.
    **/
   void show(int tab)
   {
      // A disallowed tab's button is hidden, so a call here, not only a button press, can never
      // show its panel.
      if (!tabs[tab].isVisible())
         return;
      // Only the shown tab's button is bold; every other button is reset to plain, so at most one
      // tab looks selected.
      for (int i = 0; i < tabs.length; ++i)
         tabs[i].setFont(new Font("SansSerif", i == tab ? Font.BOLD : Font.PLAIN, 12));
      cardLayout.show(win.cardPanel, panelNames[tab]);
      win.tabShown(tab);
   }
}
