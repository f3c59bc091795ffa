import java.awt.Container;

/**
 * Container used as a tab panel of the main window.
 **/
class IjdbcWinPanel extends Container
{
}
