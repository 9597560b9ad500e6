/*
 * Builds a tree of candidate corrected positions, where each node holds one corrected position,
 * the correction that produced it and a link to its parent. Expanding a node shifts its position
 * by a change vector, then applies each correction in PositionCorrection.ALL_CORRECTIONS, giving
 * one child per correction. A node's id is its parent's id plus the node's own suffix. A node's
 * total cost is the sum of correction costs along the path back to the root.
 */
package at.ixdavan.bauinf.plausibility2;

import at.ixdavan.bauinf.model.ips.Area;
import at.ixdavan.bauinf.plausibility.CorrectedPosition;
import at.ixdavan.bauinf.utils.Vector3D;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class PositionNode {

    private static final Logger log = Logger.getLogger(PositionNode.class);

    private Area associatedArea;
    private List<PositionNode> children;
    private final PositionNode parent;
    private CorrectedPosition position;
    private final PositionCorrection lastCorrection;
    private final String id;


    public PositionNode(PositionNode parent, CorrectedPosition position, String newIdSuffix, PositionCorrection correction) {

        this.parent = parent;
        this.position = position;
        this.lastCorrection = correction;
        if (parent == null) {
            id = newIdSuffix;
        } else {
            // Appends the suffix to the parent's id, so a child with suffix "2" under node "0"
            // gets id "02"; a root keeps the bare suffix.
            id = parent.getId() + newIdSuffix;
        }
    }

    public String getId() {
        return id;
    }

    public PositionNode getParent() {
        return parent;
    }

    public List<PositionNode> getChildren() {
        // Stays null until createChildren has run on this node.
        return children;
    }

    /**
     * Recurses up through the parents, so the result is the cost of every correction on the path
     * from the root down to this node.
     */
    public double getTotalCosts() {
        double costs = lastCorrection.getCost();

        if (parent != null) {
            costs += parent.getTotalCosts();
        }
        return costs;
    }

    public CorrectedPosition getPosition() {
        return position;
    }

    public List<PositionNode> createChildren(Vector3D changeToLastPosition,
                                             double timestamp) {
        // A node is expanded at most once; a repeat call logs an error and returns the existing
        // children, and the new change vector is not applied.
        if (children != null) {
            log.error("createChildren(..) called although children already created");
            return children;
        } else {

            CorrectedPosition newPosition = new CorrectedPosition(position);
            // The change is added to newPosition, a new object built from this node's position.
            newPosition.add(changeToLastPosition);
            // apply every correction to the transformed position
            children = new ArrayList<PositionNode>();
            for (PositionCorrection correction : PositionCorrection.ALL_CORRECTIONS) {
                CorrectedPosition corrected = correction.createCorrected(newPosition);
                // The suffix is the list size before adding, so children get suffixes 0, 1, 2 and
                // so on, in the order of ALL_CORRECTIONS.
                children.add(new PositionNode(this, corrected, Integer.toString(children.size()), correction));
            }
            return children;
        }
    }
}
