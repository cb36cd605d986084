package np.com.naxa.swmanepal.polygon;

/**
 * A vertex or a point to test; MainActivity puts the latitude in x and the longitude in y.
 */
public class Point {
    final float x;
    final float y;

    public Point(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
