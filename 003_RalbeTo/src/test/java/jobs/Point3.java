package jobs;

/** A subclass of Point, for INHERITS. */
public class Point3 extends Point {

	public int z;

	public Point3(int x, int y, int z) {
		super(x, y);
		this.z = z;
	}

	public String toString() {
		// Extends Point's "x,y" with z, so (1, 2, 3) prints "1,2,3".
		return super.toString() + "," + z;
	}
}
