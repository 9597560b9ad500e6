package at.ixdavan.bauinf.sensor.xsens;

import at.ixdavan.bauinf.sensor.xsens.data.AccGyroMag;
import at.ixdavan.bauinf.sensor.xsens.data.DataElement;
import at.ixdavan.bauinf.sensor.xsens.data.GPS;
import at.ixdavan.bauinf.sensor.xsens.data.Position;
import at.ixdavan.bauinf.sensor.xsens.data.SampleCount;
import at.ixdavan.bauinf.sensor.xsens.data.Status;
import at.ixdavan.bauinf.sensor.xsens.data.Temperature;
import at.ixdavan.bauinf.sensor.xsens.data.Velocity;
import at.ixdavan.bauinf.utils.Prefs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Contains all configuration information about the IMU's
 * measured parameters
 * @see DataElement
 */
public class DataConfig {
	/**
	 * Key used for writing and reading from the default PrefStore.
	 * @see Prefs
	 */
	public static final String DATA_CONFIG_KEY = "xsens_data_config";
	/**
	 * Names in the preference string are simple class names resolved against this package.
	 */
	private static final String DATA_ELEMENT_PACKAGE = "at.ixdavan.bauinf.sensor.xsens.data";
	private static final Logger log = Logger.getLogger(DataConfig.class);

	/** Sample frequency that will be used throughout the project to interpret data */
	public static final int SAMPLE_FREQUENCY = 100;

	/** Number of double values of one sample when all data elements are selected */
	public static final int MAX_NUM_OF_DOUBLE_VALUES;

	static {
		List<Class<? extends DataElement>> elems = new ArrayList<>();
		elems.add(AccGyroMag.class);
		elems.add(GPS.class);
		elems.add(Position.class);
		elems.add(at.ixdavan.bauinf.sensor.xsens.data.Quaternion.class);
		elems.add(SampleCount.class);
		elems.add(Status.class);
		elems.add(Temperature.class);
		elems.add(Velocity.class);

		// Built from a full configuration, so every listed element must yield at least one double
		// value, or the constructor throws and this class fails to initialise.
		MAX_NUM_OF_DOUBLE_VALUES = new DataConfig(elems).NUM_OF_DOUBLE_VALUES;

	}
	/** Ordered DataElement list as defined in the MT communication protocol */
	public final List<DataElement> DATA_PROTOCOL_ORDER;
	/** Ordered DataElement list as defined in the saved file format */
	public final List<DataElement> DATA_FILE_ORDER;
	/** Number of double values in a sample array */
	public final int NUM_OF_DOUBLE_VALUES;
	/** Index of acceleration, rate of turn and magnetic field (if available) in associated data arrays, -1 when not available */
	public final int ACC_GYRO_MAG;
	/** Index of GPS information in associated data arrays, -1 when not available */
	public final int GPS;
	/** Index of position information in associated data arrays, -1 when not available */
	public final int POSITION;
	/** Index of rotation information in associated data arrays, -1 when not available */
	public final int QUATERNION;
	/** Index of time information in associated data arrays, -1 when not available */
	public final int TIME;
	/** Index of status information in associated data arrays, -1 when not available */
	public final int STATUS;
	/** Index of temperature information in associated data arrays, -1 when not available */
	public final int TEMPERATURE;
	/** Index of velocity information in associated data arrays, -1 when not available */
	public final int VELOCITY;
	/** Four byte key specifying this object. Elements are stored at the bit of their {@link DataElement.Type} ordinal within this integer. */
	public final int CONFIGURATION_ID;

	/**
	 * Constructs a new DataConfig from the integer ID constructed from
	 * {@link #createConfigId(Collection)}.
	 * @param configurationID the persistent data configuration ID
	 * @see #DataConfig(Collection)
	 */
	public DataConfig(int configurationID) {
		// Only bits matching a DataElement.Type ordinal are read back; any other set bits are
		// ignored.
		this(fromConfigId(configurationID));
	}

	/**
	 * Constructs a new DataConfig object. The order of the given elements
	 * does not matter.
	 * @param elements other elements that should be available
	 */
	public DataConfig(Collection<Class<? extends DataElement>> elements) {
		//Generate protocol order
		List<DataElement> tmpDataProtcolOrder = createDataList(elements);
		// Both comparators unbox a map lookup, so an element class missing from their rank maps
		// causes a NullPointerException here.
		Collections.sort(tmpDataProtcolOrder, new MTProtocolComparator());
		DATA_PROTOCOL_ORDER = Collections.unmodifiableList(tmpDataProtcolOrder);

		//Generate file format order
		List<DataElement> tmpDataFileOrder = new ArrayList<>(DATA_PROTOCOL_ORDER);
		// The indices below are computed from this file order, not from the protocol order.
		Collections.sort(tmpDataFileOrder, new MTFileFormatComparator());
		DATA_FILE_ORDER = Collections.unmodifiableList(tmpDataFileOrder);

		//Generate specific data indices
		Map<Class<? extends DataElement>, Integer> elementToIndexMap = new HashMap<>();
		// Each element's index is the running total of the double values of the elements before it
		// in file order. For example, if SampleCount gives 1 value and AccGyroMag 9 and only these
		// are selected, then TIME = 0, ACC_GYRO_MAG = 1 and NUM_OF_DOUBLE_VALUES = 10.
		int tmpDoubleValues = 0;
		for(DataElement de : DATA_FILE_ORDER) {
			elementToIndexMap.put(de.getClass(), tmpDoubleValues);
			tmpDoubleValues += de.doubleValues();
		}
		NUM_OF_DOUBLE_VALUES = tmpDoubleValues; //Final assignment

		Integer tmpIndex = elementToIndexMap.get(AccGyroMag.class);
		ACC_GYRO_MAG = tmpIndex == null ? -1 : tmpIndex; //Final assignment

		tmpIndex = elementToIndexMap.get(GPS.class);
		GPS = tmpIndex == null ? -1 : tmpIndex; //Final assignment

		tmpIndex = elementToIndexMap.get(Position.class);
		POSITION = tmpIndex == null ? -1 : tmpIndex; //Final assignment

		tmpIndex = elementToIndexMap.get(at.ixdavan.bauinf.sensor.xsens.data.Quaternion.class);
		QUATERNION = tmpIndex == null ? -1 : tmpIndex; //Final assignment

		tmpIndex = elementToIndexMap.get(SampleCount.class);
		TIME = tmpIndex == null ? -1 : tmpIndex; //Final assignment

		tmpIndex = elementToIndexMap.get(Status.class);
		STATUS = tmpIndex == null ? -1 : tmpIndex; //Final assignment

		tmpIndex = elementToIndexMap.get(Temperature.class);
		TEMPERATURE = tmpIndex == null ? -1 : tmpIndex; //Final assignment

		tmpIndex = elementToIndexMap.get(Velocity.class);
		VELOCITY = tmpIndex == null ? -1 : tmpIndex; //Final assignment

		// TODO remove this limitation
		for(DataElement e : DATA_PROTOCOL_ORDER) {
			// This check runs after DATA_FILE_ORDER is set because toString() reads it for the
			// message.
			if(e.doubleValues() <= 0) {
				String msg = "Unable to perform any sample file IO with the ";
				msg += "current data configuration. " + e.getName();
				msg += " does not provide appropriate information. " + toString();
				throw new RuntimeException(msg);
			}
		}

		//Assign the persistent ID
		CONFIGURATION_ID = createConfigId(elements);
	}

	/**
	 * Returns the user preferences set of data elements
	 * @return the user preferences data configuration
	 */
	public static DataConfig getDefaultInstance() {
		// An empty preference yields a single empty name, which fails to resolve. The result is an
		// empty configuration with no values, every index -1 and ID 0.
		String elementClasses = Prefs.get(DATA_CONFIG_KEY,"");
		Collection<Class<? extends DataElement>> elements
				= getClassElementsFromConfig(elementClasses);
		return new DataConfig(elements);
	}

	/**
	 * Returns the number of values that need to be stored for all given
	 * elements. If it is not possible to store a value with a double
	 * because of higher complexity, it is currently not supported.
	 * @param elements selected elements
	 * @return the needed number of values for one sample
	 */
	public static int computeNumOfDoubleValues(Collection<? extends DataElement> elements) {
		int tmpDoubleValues = 0;
		for(DataElement de : elements) {
			tmpDoubleValues += de.doubleValues();
		}
		return tmpDoubleValues;
	}

	/** Returns a String representation of the currently selected data configuration */
	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder("Data Configuration: ");
		for(DataElement e : DATA_FILE_ORDER) {
			buf.append(e.getName());
			buf.append(", ");
		}
		// Strips the trailing ", ". With no elements it removes the ": " of the prefix instead.
		buf.delete(buf.length()-2, buf.length());
		return buf.toString();
	}

	@Override
	public boolean equals(Object o) {
		// Equality rests only on the configuration ID, which is consistent with hashCode().
		return o instanceof DataConfig ? ((DataConfig)o).CONFIGURATION_ID == this.CONFIGURATION_ID : false;
	}

	@Override
	public int hashCode() {
		return this.CONFIGURATION_ID;
	}

	/**
	 * Generates a configuration ID for the given collection of elements by
	 * setting the bit of each element type's ordinal.
	 * @param selectedElements data elements representing the configuration ID
	 * @return configuration ID
	 */
	private static int createConfigId(Collection<Class<? extends DataElement>> selectedElements) {
		int tmpConfigurationId = 0;
		for(DataElement dataElement : createDataList(selectedElements)) {
			int elementOrdinal = dataElement.getType().ordinal();
			// Assertions run only with -ea. An int holds 32 flags, and Java masks larger shift
			// distances to five bits.
			assert(elementOrdinal>=0 && elementOrdinal<=31);
			tmpConfigurationId += 1<<elementOrdinal;
		}
		return tmpConfigurationId;
	}

	/**
	 * Returns a collection of elements able to recreate the configuration ID
	 * @param configId  configuration ID
	 * @return elements representing the configuration ID
	 */
	private static Collection<Class<? extends DataElement>> fromConfigId(int configId) {
		Collection<Class<? extends DataElement>> elements = new ArrayList<>();
		for(DataElement.Type elementType : DataElement.Type.values()){
			int flag = 1<<elementType.ordinal();
			if((configId & flag) != 0){
				elements.add(elementType.getElementClass());
			}
		}
		return elements;
	}

	/**
	 * Returns a set of data elements configured with the given string that should contain all
	 * data classes names separated with a comma. Whitespaces will be ignored.
	 * @param configString string containing class names that represent
	 *                     wanted data elements
	 * @return collection of selected elements by this data configuration
	 */
	public static Set<Class<? extends DataElement>> getClassElementsFromConfig(String configString) {
		Set<Class<? extends DataElement>> elements = new HashSet<>();
		String[] elementsAsString = configString.split(",");
		// The try encloses the whole loop, so the first unknown name stops parsing. Classes found
		// before it are kept and later ones are dropped.
		try {
			for(int i = 0; i < elementsAsString.length; ++i){
				String name = DATA_ELEMENT_PACKAGE + "." + elementsAsString[i].trim();
				@SuppressWarnings({ "unchecked" })
				Class<? extends DataElement> c
						= (Class<? extends DataElement>) Class.forName(name);
				// A Set drops repeated names.
				elements.add(c);
			}
		} catch(ClassNotFoundException e) {
			log.error("Could not configure data configuration", e);
		}
		return elements;
	}

	/**
	 * Creates a list of DataElement objects of the generic class type and the
	 * given sets of them.
	 * @param elements element to create
	 * @return list of new instances of the selected data element classes
	 */
	private static List<DataElement> createDataList(Collection<Class<? extends DataElement>> elements) {
		List<DataElement> tmpConfig = new ArrayList<>();
		// The first class that cannot be instantiated ends the loop. Only the instances created
		// before it are returned.
		try {
			for(Class<? extends DataElement> elementClass : elements) {
				tmpConfig.add(elementClass.newInstance());
			}
		} catch(Exception e) {
			log.error("Could not create new element instance", e);
		}
		return tmpConfig;
	}

	/**
	 * Comparator for storing the data in correct order to the sample file.
	 */
	private static class MTFileFormatComparator implements Comparator<DataElement> {
		/**
		 * File order puts SampleCount first and GPS last, the reverse of their protocol positions.
		 * The middle six keep the same order.
		 */
		private static final HashMap<Class<? extends DataElement>,Integer> ELEMENT_TO_RANK_MAP = new HashMap<>();
		static {
			int rank = 0;
			ELEMENT_TO_RANK_MAP.put(SampleCount.class, rank++);
			ELEMENT_TO_RANK_MAP.put(Temperature.class, rank++);
			ELEMENT_TO_RANK_MAP.put(AccGyroMag.class, rank++);
			ELEMENT_TO_RANK_MAP.put(at.ixdavan.bauinf.sensor.xsens.data.Quaternion.class, rank++);
			ELEMENT_TO_RANK_MAP.put(Position.class, rank++);
			ELEMENT_TO_RANK_MAP.put(Velocity.class, rank++);
			ELEMENT_TO_RANK_MAP.put(Status.class, rank++);
			ELEMENT_TO_RANK_MAP.put(GPS.class, rank++);
		}

		@Override
		public int compare(DataElement o1, DataElement o2) {
			int firstIndex = ELEMENT_TO_RANK_MAP.get(o1.getClass());
			int secondIndex = ELEMENT_TO_RANK_MAP.get(o2.getClass());
			// Ranks are small, so the subtraction cannot overflow.
			return  firstIndex - secondIndex;
		}
	}

	/**
	 * Comparator for storing the data in correct order for the protocol, as
	 * defined by the MT communication protocol.
	 */
	private static class MTProtocolComparator implements Comparator<DataElement> {
		/**
		 * Both rank maps must list the same element classes. An element known to only one of them
		 * breaks the constructor.
		 */
		private static final HashMap<Class<? extends DataElement>,Integer> ELEMENT_TO_RANK_MAP = new HashMap<>();
		static {
			int rank = 0;
			ELEMENT_TO_RANK_MAP.put(GPS.class, rank++);
			ELEMENT_TO_RANK_MAP.put(Temperature.class, rank++);
			ELEMENT_TO_RANK_MAP.put(AccGyroMag.class, rank++);
			ELEMENT_TO_RANK_MAP.put(at.ixdavan.bauinf.sensor.xsens.data.Quaternion.class, rank++);
			ELEMENT_TO_RANK_MAP.put(Position.class, rank++);
			ELEMENT_TO_RANK_MAP.put(Velocity.class, rank++);
			ELEMENT_TO_RANK_MAP.put(Status.class, rank++);
			ELEMENT_TO_RANK_MAP.put(SampleCount.class, rank++);
		}

		@Override
		public int compare(DataElement o1, DataElement o2) {
			int firstIndex = ELEMENT_TO_RANK_MAP.get(o1.getClass());
			int secondIndex = ELEMENT_TO_RANK_MAP.get(o2.getClass());
			return  firstIndex - secondIndex;
		}
	}

}
