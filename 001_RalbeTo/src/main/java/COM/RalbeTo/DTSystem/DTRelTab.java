/*
 * Pairs a DTRel with the DTTable it belongs to, as one entry of DTTable.relTab.
 */
package COM.RalbeTo.DTSystem;

public
class DTRelTab extends Copiable
{
    public
    DTRel rel;

    public
    DTTable table;

    public
    DTRelTab
    (
        DTRel rel,
        DTTable table
    )
    {
        this.rel = rel;

        this.table = table;
    }
}
