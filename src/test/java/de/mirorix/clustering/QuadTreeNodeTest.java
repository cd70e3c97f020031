/*
 * Checks the quad tree that groups map objects into clusters. Objects are added to one root by
 * position, and collectNodes gathers into a list the nodes at a given depth that meet a window
 * given as west, north, east and south. Windows are built with QuadTreeNode.mercatorX and
 * mercatorY. The first test passes 0, 0, 1, 1, which takes in all three of its objects.
 */
package de.mirorix.clustering;

import static org.junit.Assert.assertEquals;

import de.mirorix.objects.TourOrPoi;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class QuadTreeNodeTest {

    /**
     * Each test starts from an empty root, because JUnit creates a new instance for every test.
     */
    private final QuadTreeNode root = new QuadTreeNode();

    private TourOrPoi add(double latitude, double longitude) {
        TourOrPoi object = new TourOrPoi();
        object.setLatitude(latitude);
        object.setLongitude(longitude);
        root.add(object);
        return object;
    }

    private List<QuadTreeNode> clusters(int depth, double west, double north, double east, double south) {
        List<QuadTreeNode> nodes = new ArrayList<QuadTreeNode>();
        root.collectNodes(depth, west, north, east, south, nodes);
        return nodes;
    }

    @Test
    public void neighboursFormOneClusterAtTheirMiddleUntilADeeperLevelSplitsThem() {
        add(47.50, 11.04);
        add(47.42, 10.98);
        TourOrPoi far = add(47.57, 10.70);

        // At depth 9 the two near objects share a node while the far one stands alone, and the far
        // one comes first in the result.
        List<QuadTreeNode> level = clusters(9, 0, 0, 1, 1);
        assertEquals(2, level.size());
        assertEquals(far, level.get(0).getFirstClusterable());
        assertEquals(2, level.get(1).getClusterableCount());
        // The cluster lies at the middle of its two members: (47.50 + 47.42) / 2 = 47.46 and
        // (11.04 + 10.98) / 2 = 11.01.
        assertEquals(47.46, level.get(1).getPosition().latitude, 1e-9);
        assertEquals(11.01, level.get(1).getPosition().longitude, 1e-9);
        // Depth 8 merges all three objects into one node, and depth 12 keeps each in its own.
        assertEquals(1, clusters(8, 0, 0, 1, 1).size());
        assertEquals(3, clusters(12, 0, 0, 1, 1).size());
    }

    @Test
    public void onlyClustersMeetingTheWindowAreCollected() {
        add(47.50, 11.04);
        add(-33.9, 151.2);

        // The window spans longitudes 10.5 to 11.5 and latitudes 48 down to 47 in the same
        // projected units. North comes from 48.0 and south from 47.0.
        double west = QuadTreeNode.mercatorX(10.5);
        double east = QuadTreeNode.mercatorX(11.5);
        List<QuadTreeNode> visible = clusters(10, west, QuadTreeNode.mercatorY(48.0), east, QuadTreeNode.mercatorY(47.0));
        // The second object lies outside the window, so only the node at 47.50 is collected.
        assertEquals(1, visible.size());
        assertEquals(47.50, visible.get(0).getPosition().latitude, 1e-9);
    }
}
