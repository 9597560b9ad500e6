/*
 * Keeps the current leaves of a PositionNode tree. setStartPosition creates a root with the
 * neutral correction, and each addPosition expands every leaf by the movement since the previous
 * raw position. setStartPosition must run first, because leafNodes is null until then.
 */
package at.ixdavan.bauinf.plausibility2;

import at.ixdavan.bauinf.plausibility.CorrectedPosition;
import at.ixdavan.bauinf.sensor.RawPosition;
import at.ixdavan.bauinf.utils.Vector3D;

import java.util.ArrayList;
import java.util.List;

public class PositionTree {

    private List<PositionNode> leafNodes;
    private PositionNode startPosition;
    private RawPosition lastPosition = new RawPosition();

    public void setStartPosition(CorrectedPosition p) {
        startPosition = new PositionNode(null, p, "", PositionCorrection.NEUTRAL_CORRECTION);
        leafNodes = new ArrayList<PositionNode>();
        leafNodes.add(startPosition);
    }

    public void addPosition(RawPosition p) {
        // The first change is measured from a default RawPosition, because lastPosition is only
        // replaced at the end of each call.
        Vector3D changeToLastPosition = p.createSubtracted(lastPosition);
        List<PositionNode> newLeafNodes = new ArrayList<PositionNode>();
        for (PositionNode exLeaf : leafNodes) {
            List<PositionNode> children = exLeaf.createChildren(changeToLastPosition, p.timestamp);
            newLeafNodes.addAll(children);
        }
        // With k corrections, n leaves become n·k leaves on each call.
        leafNodes = newLeafNodes;
        lastPosition = p;
    }
}
