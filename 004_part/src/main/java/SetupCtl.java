/**
 *  Canonical app shutdown and display interface
 */
public interface SetupCtl
{
  /**
   *  Method to shutdown setup application immediately.
   */
  void shutdown();

  /**
   *  Conditional display trace method
   *
   *@param  text  trace string
   */
  void trace(String text);
}
