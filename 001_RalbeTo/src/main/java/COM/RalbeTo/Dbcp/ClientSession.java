/*
 * Sends a link message and returns the reply; one form also takes an absolute time.
 */
package COM.RalbeTo.Dbcp;

public interface ClientSession extends DbcObject
{
	public LinkMessage request(LinkMessage msg);

	public LinkMessage request(LinkMessage msg, long abstime);

	public void setInterface(CtlInterface ctlInterface);
}
