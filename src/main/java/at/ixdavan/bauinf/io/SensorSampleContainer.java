package at.ixdavan.bauinf.io;

import at.ixdavan.bauinf.player.TimedData;
import at.ixdavan.bauinf.player.TimedDataParser;
import at.ixdavan.bauinf.sensor.SensorId;
import at.ixdavan.bauinf.utils.MapUtil;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * This class provides a management interface to a simple client file format for recording sensor data.
 * <p>
 * A sensor sample file consists of multiple lines of sample data.
 * The line layout is as follows:
 * <br/>
 * {@code #D\ttimestampInMillis\tsample data} 
 * <br/>
 * where
 * <ul>
 * <li>\t denotes a tab character</li>
 * <li>D is a single upper case character denoting the sensor that provided the sample</li>
 * <li>timestampInMillis is the time of the generation of the sample data</li>
 * <li>sample data is the data coming from the sensor.</li>
 * </ul>
 */
public class SensorSampleContainer implements SensorLogger {

	private static final char COLUMN_SEPARATOR = '\t';

    private static final char LINE_START = '#';

    /**
     * Matches e.g. "#A\t1234\tdata" with the id letters, timestamp and sample data in groups 1 to
     * 3.
     */
    public static final String GENERAL_LINE_PATTERN = LINE_START + "([A-Z]+)" + "\\t" + "(\\d+)" + "\\t" + "(.+)";

    /**
     * Only an initial capacity hint for the line prefix; the builder grows beyond it if needed.
     */
    private static final int MINIMUM_BUFFER_SIZE = 18;

    public static final int ID_GROUP = 1;
    
    public static final int TIME_GROUP = 2;
    
    public static final int SENSOR_SAMPLE_GROUP = 3;
    

    private static final String CHAR_TO_SENSOR_ID_SEPARATOR = "=";

    private static final String MINOR_FILE_VERSION = "0";

    private static final String MAJOR_FILE_VERSION = "2";

    private static final String MAJOR_MINOR_SEPARATOR = ".";

    private static final String CONTAINER_FORMAT_ID = "Z";

    /**
     * Marks the file version in the first line of the sensor sample container,
     * which starts with {@link #CONTAINER_FORMAT_ID}.
     */
    private static final String VERSION_DEFINITION_START = "version:";

    /**
     * Marks the sensor definitions in the first line of the sensor sample container.
     * It is followed by all sensors and their assigned ID characters.
     */
    private static final String SENSOR_DEFINITION_START = "sensors:";


    /**
     * Only version 2.0 is accepted. The '.' is escaped so that it matches literally.
     */
    private static final String FIRST_LINE_2_0_PATTERN =
            LINE_START + CONTAINER_FORMAT_ID + "\\t"
                + "\\d+" + "\\t"
                + VERSION_DEFINITION_START + "\\t"
                + MAJOR_FILE_VERSION + "\\" + MAJOR_MINOR_SEPARATOR + MINOR_FILE_VERSION + "\\t"
                + SENSOR_DEFINITION_START + "\\t" + "(.+)";

    private static final int FIRST_LINE_2_0_DEFINITION_GROUP = 1;
    
    /**
     * 25 sensors, letters A to Y. 'Z' is reserved for the header line.
     */
    public static final int MAX_SENSORS = 'Y' - 'A' + 1;

    private static final Logger log = Logger.getLogger(SensorSampleContainer.class);
    
    private LineIterator reader;
    
    private Matcher lineMatcher;
    
    /**
     * -1 until a header line has been read or written.
     */
    private long fileTime = -1;

    private Writer writer;
    
    private Map<SensorId, Character> sensorToCharMap = new HashMap<SensorId, Character>();
    
    private Map<Character, SensorId> charToSensorMap = new HashMap<Character, SensorId>();

    private SensorSampleContainer() {
    	
    }

    /**
     * Does some sanity checks and extracts the file format to use
     * from the file.
     * @param file file to parse
     * @param allowCaching true if file contents should be cached
     * @return the opened container or {@code null} if the file could not be initialized
     * @throws IOException
     */
    public static SensorSampleContainer open(File file, boolean allowCaching) throws IOException {
        SensorSampleContainer newInstance = new SensorSampleContainer();
        boolean initOk = newInstance.initForReading(file, allowCaching);
    	return initOk ? newInstance : null;
    }
    
    public static SensorSampleContainer create(Writer writer, SensorId sensor) throws IOException {
    	List<SensorId> sensorList = new ArrayList<SensorId>();
    	sensorList.add(sensor);
    	return create(writer, sensorList);
    }

    /**
     * Creates a container that can log all sensors added into the
     * given collection.
     * To change the sensors used, a new container has to be created.
     * @param writer writer to write to
     * @param sensors list of sensors
     * @return the new container
     * @throws IOException if the writer cannot be used 
     */
    public static SensorSampleContainer create(Writer writer, Collection<SensorId> sensors) throws IOException {
        // Enforced here because the assertion in initMaps runs only with assertions enabled.
        if (sensors.size() > MAX_SENSORS) {
            throw new IllegalArgumentException("Too many sensors in the list: " + sensors.size());
        }
    	SensorSampleContainer newInstance = new SensorSampleContainer();
    	newInstance.initForWriting(writer, sensors);
    	return newInstance;
	}
    
    /**
     * Returns a list of all sensors in the file that contains the sample data.
     * @param file file to parse for sensor information
     * @return list of all sensors if everything is ok, otherwise {@code null}
     * @throws IOException if something goes wrong while parsing the file
     */
    public static List<SensorId> listSensors(File file) throws IOException {
        SensorSampleContainer openFile = open(file, false);
        return openFile == null ? null : openFile.getSensors();
    }

    /**
     * Closes the underlying writer and thus also a stream used, or the file of a container opened
     * for reading.
     * @return <code>true</code> if the stream was successfully closed
     */
    public boolean close() {
        boolean ok = false;
        try {
        	if (writer != null) {
        		writer.close();
        	}
        	if (reader != null) {
        		reader.close();
        	}
            ok = true;
        } catch (IOException e) {
            log.warn("could not correctly close file.", e);
        }
        return ok;
    }

    /**
     * @return a copy of the list of the sensors used in this container.
     */
    public List<SensorId> getSensors() {
    	// Order follows the hash map and is unspecified.
    	return new ArrayList<SensorId>(sensorToCharMap.keySet());
    }
    
    protected Map<Character, SensorId> getCharToSensorMap() {
    	return charToSensorMap;
    }


    /**
     * Returns the time recorded for this file when it was created.
     * @return the time for the creation of this container file in ms or -1 if unknown
     */
    public long getFileTime() {
        return fileTime;
    }

    /**
     * Writes the given line to the underlying file.
     * <p>
     * First line of a data recording file:<br>
     * {@code #Z\ttimestamp\tversion:\t2.0\tsensors:\tA=MS_...\tB=NMEA\tC=MS_...}
     *
     * {@inheritDoc}
     */
    @Override
    public void write(SensorId sensor, String data) {
        try {
        	Character sensorChar = sensorToCharMap.get(sensor);
        	if (sensorChar != null) {
	        	// Lines are stamped with the current wall-clock time when written, not with a time
	        	// from the sample.
	        	StringBuilder buf = new StringBuilder(data.length() + MINIMUM_BUFFER_SIZE);
	            buf.append(LINE_START);
	            buf.append(sensorChar);
	            buf.append(COLUMN_SEPARATOR);
	            buf.append(System.currentTimeMillis());
	            buf.append(COLUMN_SEPARATOR);
	            buf.append(data);
	            buf.append(AsyncFileWriter.LINE_SEPARATOR);
	
	            writer.write(buf.toString());
        	} else {
        		// Data for sensors not in the header, or already passed to closeFor, is dropped.
        		log.error("unknown sensor ID (" + sensor + ") no data written to file");
        	}
        } catch (IOException e) {
            log.error("could not write data to file", e);
        }
    }

	
	@Override
	public void closeFor(SensorId sensorId) {
		Character idChar = sensorToCharMap.get(sensorId);
		if (idChar != null) {
            // Modified copies replace the maps instead of removing in place, so a map previously
            // returned by getCharToSensorMap is left unchanged.
            Map<SensorId, Character> tmpSensorToCharMap =
					new HashMap<SensorId, Character>(sensorToCharMap);
            Map<Character, SensorId> tmpCharToSensorMap =
					new HashMap<Character, SensorId>(charToSensorMap);
	        tmpSensorToCharMap.remove(sensorId);
	        tmpCharToSensorMap.remove(idChar);
            sensorToCharMap = tmpSensorToCharMap;
            charToSensorMap = tmpCharToSensorMap;
            // Closing the last sensor closes the writer.
            if (sensorToCharMap.isEmpty()) {
            	close();
            }
        }
	}


    /**
     * Parses the sensor sample file and returns a list of
     * {@link TimedData} objects with the data of this file.
     * @return list of parsed samples
     * @throws IOException if the sensor sample file cannot be read file
     */
    public List<TimedData> parse(Map<SensorId, TimedDataParser> parserList) throws IOException {
        List<TimedData> data = new ArrayList<TimedData>();

        // Continues after the header line, which was consumed when the container was opened.
        while (reader.hasNext()) {
            String line = reader.next();
            lineMatcher.reset(line);
            if (lineMatcher.matches() && lineMatcher.groupCount() == SENSOR_SAMPLE_GROUP) {
                TimedData sample = parseLine(lineMatcher, parserList);
                if (sample != null) {
                    // Every digit string matched as a timestamp must fit in a long, or
                    // NumberFormatException is thrown.
                    long time = Long.parseLong(lineMatcher.group(TIME_GROUP));
                    sample.changeTime(time);
                    data.add(sample);
                }
            } else {
                log.warn("Discard invalid line '" + line + "'.");
            }
        }
        return data;
    }
    
    /**
     * Parses the sensor sample file and returns a list of TimedData objects with the
     * data of this file.
     * @param allowIncomplete if {@code true} incomplete parser lists are allowed.
     * In this case the list of parsers is filled with dummy parsers for all unknown
     * sensors.
     * @return list of parsed samples
     * @throws IOException if the sensor sample file cannot be read file
     */
    public List<TimedData> parse(Map<SensorId, TimedDataParser> parserList, boolean allowIncomplete)
    	throws IOException
    {
    	// Fills the caller's map in place. Without this, the first line from a sensor with no
    	// parser throws in parseLine.
    	if (allowIncomplete) {
	        for (SensorId type : getSensors()) {
	        	if (parserList.get(type) == null) {
	        		parserList.put(type, TimedDataParser.DUMMY);
	        	}
	        }
    	}    	
        return parse(parserList);
    }

    protected TimedData parseLine(Matcher validLine, Map<SensorId, TimedDataParser> parserList) {
    	TimedData parsedLine = null;
    	// The pattern allows several id letters, but only the first one is used.
    	Character id = validLine.group(ID_GROUP).charAt(0);
    	SensorId sensorId = charToSensorMap.get(id);
    	if (sensorId != null) {
    		TimedDataParser parser = parserList.get(sensorId);
    		if (parser != null) {
    	        parsedLine = parser.parseLine(validLine.group(SENSOR_SAMPLE_GROUP));
    	        if (parsedLine != null) {
    	            long time = Long.parseLong(validLine.group(TIME_GROUP));
    	            parsedLine.changeTime(time);
    	        }
    		} else {
    			throw new RuntimeException("no parser found for sensor '" + sensorId + "'");
    		}
    	} else if (!id.equals(CONTAINER_FORMAT_ID.charAt(0))) {
    		String msg = "Discard invalid line (unknown line identifier: '" + id + "'): '";
    		log.warn(msg + validLine.group() + "', ");
    	}
		return parsedLine;
	}

	private void initMaps(Collection<SensorId> sensors) {
		assert sensors.size() <= MAX_SENSORS;
    	// Letters are assigned from 'A' in the collection's iteration order.
    	char idChar = 'A';
    	for (SensorId s : sensors) {
    		sensorToCharMap.put(s, idChar++);
    	}
    	charToSensorMap = MapUtil.reverseMap(sensorToCharMap);
	}

	protected SensorId getSensorId(Matcher validLine) {
    	Character id = validLine.group(ID_GROUP).charAt(0);
    	return charToSensorMap.get(id);
	}

	private boolean initForReading(File file, boolean allowCaching) {
    	boolean initOk = false;
        reader = new LineIterator(file, allowCaching);
        if (reader.hasNext()) {
            String firstLine = reader.next();
            // This matcher is reset and reused for every later line in parse.
            lineMatcher = Pattern.compile(GENERAL_LINE_PATTERN).matcher(firstLine);
            // The header must use exactly "Z" as its id; its time is the file time.
            if (lineMatcher.matches() && lineMatcher.group(ID_GROUP).equals(CONTAINER_FORMAT_ID)) {
            	fileTime = Long.parseLong(lineMatcher.group(TIME_GROUP));
                initOk = initMaps(firstLine);
            }
        }
        
        if (!initOk) {
        	log.debug("initalizing failed for file: " + file);
        	reader.close();
        }
        
        return initOk;
    }

    private void initForWriting(Writer writer, Collection<SensorId> sensors) throws IOException {
    	this.writer = writer;
        initMaps(sensors);

        // The header is written at creation, so the file time is the creation time.
        String firstLine = createFirstLine();
        writer.write(firstLine);
    }

    /**
     * Parses and stores the information in the first line of the sensor sample container.
     * @param firstLineString the first line of the sensor sample container
     * @return {@code true} if parsing and initialization has been successful
     */
    private boolean initMaps(String firstLineString) {
        Matcher firstLine =
				Pattern.compile(FIRST_LINE_2_0_PATTERN).matcher(firstLineString);
        boolean everythingOk = firstLine.matches();
        if (everythingOk) {
            charToSensorMap = new HashMap<Character, SensorId>();

            // A leading tab is prepended so that the first definition matches the same
            // tab-prefixed pattern as the rest.
            String info = COLUMN_SEPARATOR + firstLine.group(FIRST_LINE_2_0_DEFINITION_GROUP);
            Matcher sensorDefinitions =
					Pattern.compile("\\t" + "([A-Y])" + CHAR_TO_SENSOR_ID_SEPARATOR + "(\\S+)").matcher(info);
            while (sensorDefinitions.find()) {
                char idChar = sensorDefinitions.group(1).charAt(0);
                SensorId sensorId = SensorId.fromString(sensorDefinitions.group(2));
                if (sensorId != null) {
                    charToSensorMap.put(idChar, sensorId);
                } else {
                    everythingOk = false;
                }
            }
        }
        if (everythingOk) {
            sensorToCharMap = MapUtil.reverseMap(charToSensorMap);
        } else {
            // On failure both maps are emptied, so a partially parsed header is never used.
            charToSensorMap = new HashMap<Character, SensorId>();
            sensorToCharMap = new HashMap<SensorId, Character>();
        }
		return everythingOk;
	}

	private String createFirstLine() {
		fileTime = System.currentTimeMillis();
		StringBuilder firstLine = new StringBuilder();
        firstLine.append(LINE_START + CONTAINER_FORMAT_ID + COLUMN_SEPARATOR);
        firstLine.append(fileTime).append(COLUMN_SEPARATOR);
        firstLine.append(VERSION_DEFINITION_START).append(COLUMN_SEPARATOR);
        firstLine.append(MAJOR_FILE_VERSION).append(MAJOR_MINOR_SEPARATOR).append(MINOR_FILE_VERSION);
        firstLine.append(COLUMN_SEPARATOR).append(SENSOR_DEFINITION_START);
        for (SensorId sId : sensorToCharMap.keySet()) {
            String sensorIdString = sId.toString();
            // '=' separates a letter from its sensor id in the header. The check runs only with
            // assertions enabled.
            assert sensorIdString.indexOf(CHAR_TO_SENSOR_ID_SEPARATOR) < 0;
            firstLine.append(COLUMN_SEPARATOR).append(sensorToCharMap.get(sId));
            firstLine.append(CHAR_TO_SENSOR_ID_SEPARATOR).append(sensorIdString);
        }
        firstLine.append(AsyncFileWriter.LINE_SEPARATOR);
		return firstLine.toString();
	}
	
	@Override
	public void finalize() {
		close();
	}

}
