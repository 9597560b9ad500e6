package at.ixdavan.bauinf.model.ips;

import at.ixdavan.bauinf.utils.ConvexHull;
import at.ixdavan.bauinf.utils.Polygon2D;
import at.ixdavan.bauinf.utils.Vector2D;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Superclass for IPS model entities that form a tree of parent and child nodes.
 *
 */
public abstract class IPSNode<Parent extends IPSNode<?, ?>, Child extends IPSNode<?, ?>> {
    private Parent parent;
    private String label = "";
    private List<Child> children = new ArrayList<Child>();
    /**
     * Must be non-negative; this is checked only when assertions are enabled.
     */
    private final Integer id;

    public IPSNode(int id) {
        assert id >= 0;
        this.id = id;
    }

    public abstract IPSNodeType getType();

    public boolean isType(IPSNodeType... types) {
        return getType().isType(types);
    }

    public Integer getId() {
        return this.id;
    }

    public NodeId getNodeId() {
        return new NodeId(this);
    }

    public Child getChild(int id) {
        Child result = null;
        for (Child c : children) {
            // The Integer is unboxed, so ids are compared by value. The first match wins.
            if (c.getId() == id) {
                result = c;
                break;
            }
        }

        return result;
    }

    public List<Child> getChildren() {
        // Returns a copy. Changes must go through addChild, removeChild or setChildren so that
        // parent references stay in step.
        return new ArrayList<Child>(children);
    }

    public boolean hasChildren() {
        return !children.isEmpty();
    }

    /**
     * Checks if this node is a descendant of a certain node.
     *
     * @param n the node to be checked
     * @return true if this node is a descendant of n
     */
    public boolean isDescendantOf(IPSNode<?, ?> n) {
        return this.getNodeId().isDescendantOf(n.getNodeId());
    }

    /**
     * Adds a new child to this node.
     * Because of this also the reference to the {@link Child} is changed
     *
     * @param c
     */
    public void addChild(Child c) {
        // Child ids are unique within one parent. A duplicate throws before the list or the parent
        // reference is touched.
        if (getChild(c.getId()) != null) {
            throw new IllegalArgumentException("element does not contain unique ID: " + c);
        }

        // The child is not removed from a former parent's list; only its parent reference moves
        // here.
        children.add(c);
        ((IPSNode) c).parent = this; //this reference my only be manipulated here to avoid multiple referencing
    }

    /**
     * Replaces the old children with a new collection of children.
     *
     * @param newChildren
     */
    public void setChildren(Collection<Child> newChildren) {
        // All old children lose their parent reference before any new child is added.
        removeChildren();

        for (Child child : newChildren) {
            addChild(child);
        }
    }

    /**
     * Creates a new Id, which the child uses as {@link Line#getId()}.
     * This integer is not used in {@link #children} yet.
     *
     * @return a newly create ID, not already used in children
     */
    public int createUniqueChildId() {
        // Smallest unused non-negative id: used ids {0, 1, 3} give 2.
        int uniqueId = 0;
        Set<Integer> usedIds = new TreeSet<Integer>();
        for (Child child : getChildren()) {
            usedIds.add(child.getId());
        }
        while (usedIds.contains(uniqueId)) {
            uniqueId++;
        }
        return uniqueId;
    }

    public void removeChildren() {
        for (Iterator<Child> it = children.iterator(); it.hasNext(); ) {
            Child child = it.next();
            ((IPSNode<?, ?>) child).parent = null;
        }
        children.clear();
    }

    /**
     * Removes a child from this node.
     *
     * @param c
     */
    public void removeChild(Child c) {
        for (int i = 0; i < children.size(); i++) {
            // Matched by identity, not equals; only the first occurrence is removed.
            if (children.get(i) == c) {
                ((IPSNode<?, ?>) c).parent = null;
                children.remove(i);
                break;
            }
        }
    }

    /**
     * Get the parent node of this node in the model tree
     *
     * @return the parent node
     */
    public Parent getParent() {
        return parent;
    }

    /**
     * Starts at the parent, so this node itself is never returned even if it has the type. Returns
     * null if no ancestor matches.
     */
    public IPSNode<?, ?> getAncestor(IPSNodeType type) {
        IPSNode<?, ?> result;
        IPSNode<?, ?> nextAncestor = this;
        while (true) {
            nextAncestor = nextAncestor.getParent();
            if (nextAncestor == null) {
                result = null;
                break;
            }
            if (nextAncestor.isType(type)) {
                result = nextAncestor;
                break;
            }
        }
        return result;
    }

    /**
     * Get the label of the node
     *
     * @return the label
     */
    public String getLabel() {
        return label;
    }

    /**
     * Set the label for the node
     *
     * @param l the new label of the node
     */
    public void setLabel(String l) {
        this.label = l;
    }

    public Polygon2D getConvexHull() {
        List<Vector2D> hullPoints = getConvexHullPoints();
        return new Polygon2D(hullPoints);
    }

    protected List<Vector2D> getConvexHullPoints() {
        List<Vector2D> points = null;
        // Collects the points of all children. A hull is computed only for two or more children; a
        // single child's points are returned unchanged, and no children give an empty list.
        for (IPSNode<?, ?> child : children) {
            if (points == null) {
                points = child.getConvexHullPoints();
            } else {
                points.addAll(child.getConvexHullPoints());
            }
        }
        if (points == null) {
            points = new ArrayList<Vector2D>();
        } else if (children.size() > 1) {
            points = ConvexHull.computeHullPoints(points);
        }
        return points;
    }


    @Override
    public boolean equals(Object o) {
        boolean equals;
        // The class must match exactly, so instances of different subclasses are never equal.
        if (o == null || o.getClass() != this.getClass()) {
            equals = false;
        } else {
            IPSNode<?, ?> n = ((IPSNode<?, ?>) o);
            equals = id.equals(n.getId());
            equals = equals && this.isType(n.getType());
            // Two parentless nodes with the same id and type are equal. Once either one has a
            // parent, only the same instance counts as equal.
            if (equals && (this.getParent() != null || n.getParent() != null)) {
                equals = equals && this == n ? true : false;
            }
        }
        return equals;
    }

    @Override
    public int hashCode() {
        // Includes the parent's hash, which in turn includes its ancestors. Attaching or detaching
        // a node changes its hash, so it is lost from hash sets that held it before.
        int hash = id.hashCode();
        hash += parent != null ? parent.hashCode() : 0;
        return hash;
    }

    @Override
    public String toString() {
        return getType() + " id=" + getNodeId() + " label='" + getLabel() + "'";
    }

}
