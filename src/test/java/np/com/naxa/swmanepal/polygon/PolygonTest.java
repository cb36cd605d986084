/*
 * Checks the even-odd test of Polygon.contains on a concave U-shaped ring.
 */
package np.com.naxa.swmanepal.polygon;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PolygonTest {
    @Test
    public void containsFollowsTheEvenOddRuleOverTheClosedRing() {
        // A U: the notch between its arms, 4 < x < 6 and y > 2, lies outside.
        Polygon u = Polygon.Builder()
                .addVertex(new Point(0, 0)).addVertex(new Point(10, 0)).addVertex(new Point(10, 10))
                .addVertex(new Point(6, 10)).addVertex(new Point(6, 2)).addVertex(new Point(4, 2))
                .addVertex(new Point(4, 10)).addVertex(new Point(0, 10)).build();
        assertTrue(u.contains(new Point(2, 8)));
        assertTrue(u.contains(new Point(5, 1)));
        // Tracing it: a ray upward from 5,1 crosses only the edge from 6,2 to 4,2, once, so it is
        // inside. From 5,8 the ray crosses nothing, so it is outside.
        assertFalse(u.contains(new Point(5, 8)));
        assertFalse(u.contains(new Point(12, 5)));
        assertFalse(u.contains(new Point(-1, 5)));
    }
}
