package np.com.naxa.swmanepal.polygon;

import java.util.ArrayList;
import java.util.List;

/**
 * A closed ring of vertices, joined in the order they were added, the last back to the first.
 */
public class Polygon {
    private final List<Point> vertices;

    private Polygon(List<Point> vertices) {
        this.vertices = vertices;
    }

    public static Builder Builder() {
        return new Builder();
    }

    /**
     * Even-odd rule: a ray from the point towards larger y crosses the ring an odd number of times
     * only when the point lies inside.
     */
    public boolean contains(Point point) {
        boolean inside = false;
        for (int i = 0, j = vertices.size() - 1; i < vertices.size(); j = i++) {
            Point a = vertices.get(i);
            Point b = vertices.get(j);
            if ((a.x > point.x) != (b.x > point.x)
                    && point.y < a.y + (point.x - a.x) * (b.y - a.y) / (b.x - a.x)) {
                inside = !inside;
            }
        }
        return inside;
    }

    public static class Builder {
        private final List<Point> vertices = new ArrayList<Point>();

        public Builder addVertex(Point point) {
            vertices.add(point);
            return this;
        }

        public Polygon build() {
            return new Polygon(vertices);
        }
    }
}
