package jobs;

import java.io.Serializable;

/** The class of an object column (its toString runs in the client, which has StringBuilder). */
public class Point implements Serializable {

	public int x;
	public int y;

	public Point(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public void move(int dx, int dy) {
		x += dx;
		y += dy;
	}

	public int getX() {
		return x;
	}

	public String toString() {
		// String + compiles to StringBuilder, so this toString works only where StringBuilder
		// loads.
		return x + "," + y;
	}
}
