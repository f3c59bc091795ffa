package COM.RalbeTo.DTSystem;

import COM.RalbeTo.DBSystem.DBSession;

import java.util.Vector;

//implements a compile stack (Vector) together with its session
class ParseStack extends Vector {
    /**
     * Positions given to at, set, more and jump count from offset.
     */
    int offset = 0; //number of elements to skip in Vector
    public int varseq = 0;
    DBSession session;

	public ParseStack(DBSession session) {
		this.session = session;
	}

	public EdgeParse at(int pos) {
		return (EdgeParse)elementAt(offset + pos);
	}

	public int count()
	{
		return(size() - offset);
	}

    DBSession getSession() {
		return session;
    }

	/**
	 * Returns the previous offset so the caller can restore it with set(int).
	 */
	public int jump(int pos) {
		return set(offset + pos);
	}

    public boolean more(int pos) {
		return (offset + pos < size());
    }

	//moves object at pos to current offset
	void move(int pos) {
		// The element at pos also remains in its own slot.
		setElementAt(at(pos), offset);
	}

	//push edge onto stack
	public void pushEdge(EdgeParse edge)
	{
		addElement(edge);
	}

    //removes the (num-1) entries that follow the current offset
    public void reduce(int num) {
		if (num <= 1) {
			return;
		}

		// Example: offset 2, size 8, num 3 copies elements 5 to 7 into slots 3 to 5 and trims to
		// size 6, dropping slots 3 and 4.
		int last = size() - num;
		int current;
		int upper = offset + num;

		for (current = offset; current < last; current++,upper++) {
			setElementAt(elementAt(upper),current+1);
		}

		setSize(last+1);
    }

	//sets offset, returns the previous one
	public int set(int edge) {
		int ret = offset;
		offset = edge;
		return ret;
	}

	public void set(EdgeParse edge,int pos) {
		setElementAt(edge, offset + pos);
	}

	//copies EdgeParse at pos into the bottom position on the stack
	void shift(int pos) {
		EdgeParse edge = at(0);
		EdgeParse to = at(pos);

		// Fields are copied, so the bottom EdgeParse keeps its identity.
		edge.obj = to.obj;
		edge.op = to.op;
		edge.flag = to.flag;
	}
}
