package COM.RalbeTo.DTSystem;

import java.util.BitSet;

/**
 * Wraps a java.util.BitSet that grows on demand, so setting any non-negative index never fails for
 * lack of room.
 */
public class BitMap
{
    // local data
    public BitSet	map = new BitSet();


    // ////////////////////////////////////////////////////////////////////////
    // packed bitmap
    // operations: direct
    //
    // ////////////////////////////////////////////////////////////////////////
    public BitMap()
    {
    }


    // ////////////////////////////////////////////////////////////////////////
    // packed bitmap
    // operations: direct
    //
    // ////////////////////////////////////////////////////////////////////////
    protected BitMap(BitSet source)
    {
	// The given set is adopted, not copied, so later changes through either reference are seen by
	// both.
	map = source;
    }

    // ////////////////////////////////////////////////////////////////////////
    // and_bit - update receiver for AND
    // input: bitmap
    // ////////////////////////////////////////////////////////////////////////
    public void and(BitMap bitmap)
    {
	map.and(bitmap.map);
    }

    // ////////////////////////////////////////////////////////////////////////
    // copy
    // output: private bitmap
    // ////////////////////////////////////////////////////////////////////////
    public BitMap copy()
    {
	// The clone gives the new map its own set, so changes to the copy leave this one alone.
	BitMap	newMap = new BitMap((BitSet)map.clone());
	return newMap;
    }

    // ////////////////////////////////////////////////////////////////////////
    // count of 1's in bitmap
    // ////////////////////////////////////////////////////////////////////////
    public int count()
    {
	int count = 0;
	// size() is the allocated capacity in bits, not the highest set bit plus one, so the loop also
	// visits trailing clear bits.
	for(int i=0; i<map.size(); i++)
	    if(map.get(i))
		count++;
	return count;
    }

    // ////////////////////////////////////////////////////////////////////////
    // or-bit - update receiver for OR
    // input: bitmap
    // ////////////////////////////////////////////////////////////////////////
    public void or(BitMap bitmap)
    {
	map.or(bitmap.map);
    }

    // ////////////////////////////////////////////////////////////////////////
    // put_bit
    // ////////////////////////////////////////////////////////////////////////
    public void putBit(int bit, boolean val)
    {
	if(val)
	    map.set(bit);
	else
	    map.clear(bit);
    }

    public void reset()
    {
	// A fresh set is assigned rather than clearing in place, so a BitMap built on the same set
	// earlier keeps its bits.
	map = new BitSet();
    }

    // returns one past the index of the first set bit at or after first, or 0
    public int scanBit(int first)
    {
	// The result is one-based so that 0 can mean nothing found; a set bit at index 0 returns 1.
	for(int i=first; i<map.size(); i++)
	    if(map.get(i))
		return i+1;
	return 0;
    }

    // ////////////////////////////////////////////////////////////////////////
    // set_bit - updates a bit and returns true iff val of bit switched
    // ////////////////////////////////////////////////////////////////////////
    public boolean setBit(int bit, boolean val)
    {
	// A bit past the allocated size reads as false, so clearing such a bit reports no switch and
	// allocates nothing.
	boolean switched = map.get(bit) != val;
	if(switched)
	    putBit(bit, val);
	return switched;
    }

    public int size()
    {
	return map.size();
    }


    // ////////////////////////////////////////////////////////////////////////
    // test_bit
    // ////////////////////////////////////////////////////////////////////////
    public boolean testBit(int bit)
    {
	return map.get(bit);
    }

    public String toString()
    {
	// The string length follows capacity, so it usually carries trailing '0' characters past the
	// last set bit.
	char str[] = new char[map.size()];
	for(int i=0; i<map.size(); i++)
	    str[i] = map.get(i) ? '1' : '0';
	return new String(str);
    }


    // ////////////////////////////////////////////////////////////////////////
    // xor_bit - update receiver for XOR
    // input: bitmap
    // ////////////////////////////////////////////////////////////////////////
    public void xor(BitMap bitmap)
    {
	map.xor(bitmap.map);
    }
}

// /////////////////////////////////////////////////////////////////////////////
// end of bitmap
// /////////////////////////////////////////////////////////////////////////////
