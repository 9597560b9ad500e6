/*
 * Identifies a node by the chain of ids from the root down to it, written as dot-separated numbers
 * such as "3.7.2". The array index is the depth, and getIndexForType maps each IPSNodeType to the
 * depth at which it sits. An id can be parsed from a string, built for a type with all levels
 * invalid, or filled by walking up a node's parents. getNode finds the node again from any node in
 * the same tree, and the comparison methods answer ancestry questions such as the common ancestor
 * used by Line.
 */
package at.ixdavan.bauinf.model.ips;

import java.util.Arrays;
import java.util.regex.Pattern;

public class NodeId {

    public static final int INVALID_ID = -1;

    /**
     * Entry i matches exactly i + 1 dot-separated numbers, so a type's index selects the pattern
     * for ids of that depth.
     */
    private static final Pattern[] ID_PATTERNS;

    public static final Pattern GENERAL_ID_PATTERNS;

    static {
        ID_PATTERNS = new Pattern[6];
        for (int i = 0; i < ID_PATTERNS.length; ++i) {
            // Example: for i = 2 the regex is (\d+\.){2}(\d+$){1}, which matches "1.2.3" but not
            // "1.2".
            String regex = "(\\d+\\.){" + i + "}(\\d+$){1}";
            ID_PATTERNS[i] = Pattern.compile(regex);
        }

        // Accepts from one number up to one number per node type.
        GENERAL_ID_PATTERNS =
                Pattern.compile("(\\d+\\.){0," + (IPSNodeType.values().length - 1)
                        + "}(\\d+$){1}");
    }

    /**
     * Index 0 holds the root id and the last index holds the node's own id; INVALID_ID marks
     * levels that are not known.
     */
    private int[] levelIds;

    public NodeId(String id) {
        levelIds = parse(id);
    }

    public NodeId(IPSNodeType type) {
        levelIds = new int[getIndexForType(type) + 1];
        Arrays.fill(levelIds, INVALID_ID);
    }

    /**
     * Fills from the deepest level upward while walking parents; if the parent chain ends early,
     * the remaining leading levels stay INVALID_ID.
     */
    public NodeId(IPSNode<?, ?> node) {
        this(node.getType());
        IPSNode<?, ?> tmpNode = node;
        for (int i = levelIds.length - 1; i >= 0; --i) {
            if (tmpNode != null) {
                levelIds[i] = tmpNode.getId();
                tmpNode = tmpNode.getParent();
            } else {
                levelIds[i] = INVALID_ID;
            }
        }
    }

    /**
     * Lets getCommonAncestor set an array of any length.
     */
    private NodeId() {
    }

    public static boolean isValidNodeId(String idString) {
        return GENERAL_ID_PATTERNS.matcher(idString).matches();
    }

    public static boolean isValidNodeId(String idString, IPSNodeType type) {
        boolean returnVal =
                ID_PATTERNS[getIndexForType(type)].matcher(idString).matches();
        return returnVal;
    }

    /**
     * Climbs to the root of anyNode's tree, checks the root id against level 0, then descends
     * child by child. It returns null when the root differs; after that, the remaining levels are
     * skipped.
     */
    public IPSNode<?, ?> getNode(IPSNode<?, ?> anyNode) {
        IPSNode<?, ?> node = anyNode;
        while (node.getParent() != null) {
            node = node.getParent();
        }

        if (node.getId() != levelIds[0]) {
            node = null;
        }

        for (int i = 1; i < levelIds.length; ++i) {
            if (node != null) {
                node = node.getChild(levelIds[i]);
            }
        }

        return node;
    }

    /**
     * The cast throws ClassCastException when the id resolves to a node of another type.
     */
    public Point getPoint(IPSNode<?, ?> anyNode) {
        return (Point) getNode(anyNode);
    }

    public Line getLine(IPSNode<?, ?> anyNode) {
        return (Line) getNode(anyNode);
    }

    /**
     * True when this id reaches at least as deep as the level of the given type.
     */
    public boolean hasLevelId(IPSNodeType type) {
        return levelIds.length > getIndexForType(type);
    }

    public int getLevelId(IPSNodeType type) {
        return levelIds[getIndexForType(type)];
    }

    /**
     * Truncates this id to the depth of the given type; the assertion requires that type to lie
     * strictly above this id's own level.
     */
    public NodeId getAncestorId(IPSNodeType type) {
        assert levelIds.length - 1 > getIndexForType(type);
        NodeId ancestor = new NodeId(type);
        System.arraycopy(levelIds, 0, ancestor.levelIds, 0,
                ancestor.levelIds.length);

        return ancestor;
    }

    public NodeId getCommonAncestor(NodeId id) {
        NodeId commonAncestor = null;
        for (int i = 0; i < levelIds.length; ++i) {
            if (levelIds[i] != id.levelIds[i]) {
                if (i > 0) {
                    commonAncestor = new NodeId();
                    commonAncestor.levelIds = new int[i];
                    System.arraycopy(levelIds, 0, commonAncestor.levelIds, 0, i);
                }
                break;
            }
        }

        return commonAncestor;
    }

    /**
     * Return true if this is a descendant of the argument.
     */
    public boolean isDescendantOf(NodeId testId) {
        // 1. Must be shorter
        boolean isDescendant = testId.levelIds.length < levelIds.length;

        // 2. All the ids must match until the shorter ancestor id runs out
        for (int i = 0; isDescendant && i < testId.levelIds.length; i++) {
            // Example: 1.4.7 descends from 1.4, but not from 1.5 and not from itself.
            isDescendant = isDescendant && testId.levelIds[i] == levelIds[i];
        }

        return isDescendant;
    }

    @Override
    public boolean equals(Object o) {
        boolean equals = false;
        if (o instanceof NodeId) {
            NodeId toCheck = (NodeId) o;
            equals = levelIds.length == toCheck.levelIds.length;
            for (int i = 0; equals && i < levelIds.length; ++i) {
                equals = equals && levelIds[i] == toCheck.levelIds[i];
            }
        }

        return equals;
    }

    /**
     * Weights each level by i * 10, so the root level adds nothing. Example: 1.4.7 gives 0 + 40 +
     * 140 = 180; equal ids always hash equally.
     */
    @Override
    public int hashCode() {
        int hash = 0;
        for (int i = 0; i < levelIds.length; ++i) {
            hash += levelIds[i] * (i * 10);
        }

        return hash;
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < levelIds.length; ++i) {
            // Example: a line id with an unknown area level prints as "2.<invalid>.5".
            if (levelIds[i] == INVALID_ID) {
                buf.append("<invalid>");
            } else {
                buf.append(levelIds[i]);
            }
            buf.append('.');
        }
        buf.deleteCharAt(buf.length() - 1);

        return buf.toString();
    }

    /**
     * Splits on dots; parseInt throws for empty or non-numeric parts, and negatives are rejected.
     * An input of only dots, such as "...", splits into zero parts and hits the first check.
     */
    private int[] parse(String id) {
        String[] tmpLevels = id.split("\\.");
        if (tmpLevels.length <= 0) {
            throw new NumberFormatException("could not parse NodeId: '" + id
                    + "'");
        }

        int[] tmpLevelIds = new int[tmpLevels.length];
        for (int i = 0; i < tmpLevels.length; ++i) {
            int tmpId = Integer.parseInt(tmpLevels[i]);
            if (tmpId < 0) {
                String msg = "could not parse NodeId '" + id;
                msg += "', contains negative numbers";
                throw new NumberFormatException(msg);
            }
            tmpLevelIds[i] = tmpId;
        }

        return tmpLevelIds;
    }

    /**
     * Returns the type's position in values(); a null type matches nothing and throws.
     */
    private static int getIndexForType(IPSNodeType type) {
        int index = 0;
        for (IPSNodeType tmpType : IPSNodeType.values()) {
            if (type == tmpType) {
                return index;
            }
            ++index;
        }

        throw new RuntimeException("unknown type: " + type);
    }
}
