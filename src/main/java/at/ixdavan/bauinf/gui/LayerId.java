package at.ixdavan.bauinf.gui;

import java.util.Comparator;

/**
 * Identifier for {@link Layer}s.
 */
public class LayerId implements Comparable<LayerId> {
	
	/**
	 * Orders by virtual floor id first and by name only when the floor ids are equal; in both
	 * fields null sorts before any non-null value. Example: ("A", null) < ("A", "x") < ("B",
	 * null).
	 */
	public static final Comparator<LayerId> COMP_BY_FLOOR_ID_AND_NAME = new Comparator<LayerId>() {
		@Override
		public int compare(LayerId o1, LayerId o2) {
			/*
			 * compare floor id
			 */
			int floorDecision = compareConsideringNull(o1.getVirtualFloorId(), o2.getVirtualFloorId());
			int decision = floorDecision;
			if(floorDecision == 0) {
				/*
				 * compare layer name if the floor id's are equal
				 */
				int nameDecision = compareConsideringNull(o1.getName(), o2.getName());
				decision = nameDecision;
			}
			
			return decision;
		}
		
		// Two nulls compare equal, null is less than any string, and two non-null strings use
		// natural String order.
		private int compareConsideringNull(String s1, String s2) {
			int decision = 0;
			
			if (s1 != null && s2 != null) {
				decision = s1.compareTo(s2);
			} else if (s1 == null && s2 != null) {
				decision = -1;
			} else if (s1 != null && s2 == null) {
				decision = +1;
			}
			
			return decision;
		}
	};
	
	
	private String virtualFloorId;

	private String name;

	/**
	 * Creates a new Layer Id for the given name and virtual floor id
	 * @param virtualFloorId Id of the associated virtual floor
	 * @param name name of the layer
	 * @throws NullPointerException if both arguments are null
	 */
	public LayerId(String virtualFloorId, String name) {
		// Only one of the two may be null; a LayerId with both null cannot be built.
		if (virtualFloorId == null && name == null) {
			throw new NullPointerException("'virtualFloorId' and 'name' are both null");
		}
		this.virtualFloorId = virtualFloorId;
		this.name = name;
	}

	@Override
	public int compareTo(LayerId o) {
		return COMP_BY_FLOOR_ID_AND_NAME.compare(this, o);
	}
	
	/**
	 * Get the virtual floor ID of this layer.
	 * @return floor ID
	 */
	public String getVirtualFloorId() {
		return virtualFloorId;
	}

	/**
	 * Set the virtual floor ID of this layer.
	 * @param virtualFloorId new floor ID
	 */
	public void setVirtualFloorId(String virtualFloorId) {
		// Changing a field while this id is a key in a hash or tree map leaves the entry filed
		// under the old value.
		this.virtualFloorId = virtualFloorId;
	}

	/**
	 * Get the name of this layer.
	 * @return name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Set the name of this layer.
	 * @param name new name
	 */
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		// A null field prints as "null", e.g. "null: walls".
		return virtualFloorId + ": " + name;
	}

	@Override
	public boolean equals(Object o) {
		boolean result = false;

		if (o instanceof LayerId) {
			LayerId id = (LayerId) o;
			// Each field is compared null-safely, so two ids with the same null field are equal.
			boolean virtalFloorEquals = virtualFloorId == id.virtualFloorId
					|| (virtualFloorId != null && virtualFloorId.equals(id.virtualFloorId));
			result = virtalFloorEquals && (name == id.name || (name != null && name.equals(id.name)));
		}

		return result;
	}

	@Override
	public int hashCode() {
		// A null field adds 0; ids equal by equals() always get the same sum.
		return (virtualFloorId == null ? 0 : virtualFloorId.hashCode())
				+ (name == null ? 0 : name.hashCode());
	}
}
