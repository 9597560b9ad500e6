package at.ixdavan.bauinf.model.ips;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * An object that wraps a list of line pairs that connect the same two areas.
 * 
 *
 */
public class Connection implements Iterable<Connection.LinePair> {
	
	/**
	 * All pairs here connect the same two areas. addPair asserts this, and connectsAreas relies on
	 * it by checking only the first pair.
	 */
	private List<LinePair> pairs = new ArrayList<LinePair>();

	
	/**
	 * Add to a line pair to this {@link Connection}.
	 * 
	 * @param line1Id 
	 * @param line2Id 
	 * @param type the type of the pair.
	 */
	public void addPair(NodeId line1Id, NodeId line2Id, LinePair.PairType type) {
		LinePair pair = new LinePair(line1Id, line2Id, type);
		// This check runs only with assertions enabled; otherwise a pair for other areas is stored
		// as well.
		if (pairs.size() > 0) {
			LinePair givenPair = pairs.get(0);
			assert givenPair.connectsSameAreas(pair);
		}
		pairs.add(pair);
	}
	
	@Override
	public Iterator<LinePair> iterator() {
		return pairs.iterator();
	}
	
	public int pairs() {
		return pairs.size();
	}
	
	public boolean connectsAreas(NodeId area1, NodeId area2) {
		boolean connects = false;
		// An empty connection connects no areas.
		if (pairs.size() > 0) {
			LinePair givenPair = pairs.get(0);// we assume that all contained pairs connect the same two areas
			connects = givenPair.connectsAreas(area1, area2);
		}
		return connects;
	}

	/**
	 * Finds a pair in this connection, that includes these lines.
	 * 
	 * @param line1
	 * @param line2
	 * @return the found LinePair or {@code null} if this connection does not include a pair of these lines
	 */
	public LinePair getPairForLines(NodeId line1, NodeId line2) {
		for (LinePair pair : pairs) {
			if (pair.connectsLines(line1, line2)) {
				return pair;
			}
		}

		return null;
	}
	
	/**
	 * An inner class that wraps a pair of connected lines.
	 * These are the lines that have to be connected to glue two areas.
	 * 
	 *
	 */
	public static class LinePair {
		/**
		 * Overwritten by the constructor. Unlike the line ids, the type stays public and mutable.
		 */
		public PairType type = PairType.getDefault();
		public final NodeId line1;
		public final NodeId line2;
		
		/**
		 * Private, so pairs are only created through addPair.
		 */
		private LinePair(NodeId l1, NodeId l2, PairType t) {
			this.line1 = l1;
			this.line2 = l2;
			this.type = t;
		}
		
		/**
		 * Checks of this pair connects the same areas as the given argument pair.
		 * 
		 * @param pair The pair is compared to this LinePair.
		 * @return true if the pairs connect the same areas.
		 */
		public boolean connectsSameAreas(LinePair pair) {
			NodeId area1 = pair.line1.getAncestorId(IPSNodeType.AREA);
			NodeId area2 = pair.line2.getAncestorId(IPSNodeType.AREA);
			return connectsAreas(area1, area2);
		}
		/**
		 * Checks if this line pair connects the two specified areas.
		 * 
		 * @param firstAreaId first area to be connected by this pair.
		 * @param secondAreaId other area to be connected by this pair.
		 * @return true, if this line pair connects the specified areas.
		 */
		public boolean connectsAreas(NodeId firstAreaId, NodeId secondAreaId) {
			boolean connects = false;
			NodeId thisArea1 = this.line1.getAncestorId(IPSNodeType.AREA);
			NodeId thisArea2 = this.line2.getAncestorId(IPSNodeType.AREA);
			// Order-insensitive: areas (a, b) also match (b, a).
			if (thisArea1.equals(firstAreaId)) {
				connects = thisArea2.equals(secondAreaId);
			} else if (thisArea1.equals(secondAreaId)) {
				connects = thisArea2.equals(firstAreaId);
			}
			
			return connects;
		}

		/**
		 * Checks if this line pair connects the two specified lines.
		 * 
		 * @param firstLineId first line to be connected by this pair.
		 * @param secondLineId other line to be connected by this pair.
		 * @return true, if this line pair connects the specified lines.
		 */
		public boolean connectsLines(NodeId firstLineId, NodeId secondLineId) {
			boolean connects = false;
			// Order-insensitive, like connectsAreas.
			if (line1.equals(firstLineId)) {
				connects = line2.equals(secondLineId);
			} else if (line1.equals(secondLineId)) {
				connects = line2.equals(firstLineId);
			}
			
			return connects;
		}
		
		/**
		 * Enum that describes possible types of line pairs.
		 * 
		 *
		 */
		public static enum PairType {
			/**
			 * Lines to be connected.
			 */
			GLUE,
			DOOR,
			WINDOW,
			LADDER,
			ELEVATOR;
			
			/**
			 * Get the right enum for a string.
			 *
			 * @param s pair type as string
			 * @return the corresponding enum
			 * @throws RuntimeException if the string matches no type
			 */
			public static PairType fromString(String s) {
				// Accepts the lower-case toString form, e.g. "glue" or "door".
				PairType result = null;
				for (PairType type : PairType.values()) {
					if (type.toString().equals(s)) {
						result = type;
						break;
					}
				}
				
				if (result == null) {
					throw new RuntimeException("unknown type: '" + s + "'");
				}
				
				return result;
			}
			
			/**
			 * @return the type that is the default value
			 */
			public static PairType getDefault() {
				return GLUE;
			}

			/**
			 * Checks if this is the default type
			 * 
			 * @return true if this is a default type
			 */
			public boolean isDefault() {
				return this == getDefault();
			}
			
			/**
			 * @param s type as string
			 * @return true if the type exists, otherwise false
			 */
			public static boolean isValidType(final String s) {
				boolean valid = false;
				for (PairType type : PairType.values()) {
					if (type.toString().equals(s)) {
						valid = true;
						break;
					}
				}
				return valid;
			}
			
			@Override
			public String toString() {
				// The current names have no underscores, so in effect only lower-casing applies.
				String s = super.toString().replace('_', '-');
				return s.toLowerCase(Locale.ENGLISH);
			}
		}
		
	}

}
