/*
 * Accepts .txt sample files whose first line has the form #, upper-case letters, tab, digits, tab,
 * rest, and that SensorSampleContainer can open; it then checks one sample line per sensor type
 * with that type's SampleFileFilter. Files are read lazily with a direct LineIterator, so only as
 * many lines as the check needs are read. Filters are cached per sensor type in filterCache and
 * reused across accept calls.
 */
package at.ixdavan.bauinf.io;

import at.ixdavan.bauinf.sensor.SensorId;
import at.ixdavan.bauinf.sensor.SensorType;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class MultiSensorSampleFileFilter implements NamedFileFilter {

    private static final Logger log = Logger
            .getLogger(MultiSensorSampleFileFilter.class);


    /**
     * Filled lazily by getFiltersToCheck with at most one filter per sensor type, kept for the
     * life of this filter object.
     */
    Map<SensorType, SampleFileFilter> filterCache = new HashMap<>();

    @Override
    public boolean accept(File pathname) {
        boolean accept = false;
        // Names not ending in .txt are rejected without opening the file.
        if (pathname.getName().endsWith(".txt")) {
            LineIterator reader = null;
            SensorSampleContainer openFile = null;
            try {
                // The direct iterator reads only as many lines as the check needs, so the files
                // are closed below.
                reader = new LineIterator(pathname, false);
                if (reader.hasNext()) {
                    String line = reader.next();
                    Matcher lineMatcher = Pattern
                            .compile("#([A-Z]+)\\t(\\d+)\\t(.+)").matcher(line);
                    if (lineMatcher.matches()) {
                        openFile = SensorSampleContainer
                                .open(pathname, false);

                        if (openFile != null) {
                            accept = checkCorrectnessForSensors(reader,
                                    lineMatcher, openFile);

                        } else {
                            String msg = "File '" + pathname + "' is probably old file format ";
                            log.warn(msg+ "and cannot be opened anymore");
                            accept = false;
                        }
                    }
                }
            } catch (Exception e) {
                // An exception thrown before accept is assigned leaves it false, so the file is
                // rejected and the error is logged.
                log.error("exception while filtering", e);
            } finally {
                // Both resources are closed on every path; closing the direct reader frees the
                // file when checking stops early.
                if (reader != null) {
                    reader.close();
                }
                if (openFile != null) {
                    openFile.close();
                }
            }
        }
        return accept;
    }

    /**
     * Reads further lines until every needed sensor type has shown one sample line or one fails.
     * Lines that do not match the pattern, have no filter for their type, or are comment lines are
     * skipped. Each type is removed after its first sample line, so only that line is checked.
     * Running out of lines first rejects the file, and a file with no types to check is accepted
     * at once.
     */
    private boolean checkCorrectnessForSensors(LineIterator reader,
                                               Matcher lineMatcher, SensorSampleContainer openFile) {
        List<SensorId> usedSensors = openFile.getSensors();
        Map<SensorType, SampleFileFilter> filtersToCheck = getFiltersToCheck(usedSensors);

        boolean acceptable = true;
        while (acceptable && !filtersToCheck.isEmpty() && reader.hasNext()) {
            lineMatcher.reset(reader.next());
            if (lineMatcher.matches()) {
                SensorId sensorId = openFile.getSensorId(lineMatcher);
                SampleFileFilter filter = filtersToCheck.get(sensorId.type);
                String nextLine = lineMatcher.group(SensorSampleContainer.SENSOR_SAMPLE_GROUP);
                if (filter != null && !filter.isCommentLine(nextLine)) {

                    if (acceptable && filter.acceptSampleLine(nextLine)) {
                        acceptable = true;
                    } else {
                        acceptable = false;
                    }
                    filtersToCheck.remove(sensorId.type);
                }
            }
        }
        return acceptable && filtersToCheck.isEmpty();
    }

    /**
     * Only sensor types that support the old file format are added, so sensors of other types
     * never need a sample line for the file to pass.
     */
    private Map<SensorType, SampleFileFilter> getFiltersToCheck(
            List<SensorId> usedSensors) {
        Map<SensorType, SampleFileFilter> filtersToCheck = new HashMap<SensorType, SampleFileFilter>();
        for (SensorId sensorId : usedSensors) {
            SensorType sensorType = sensorId.type;
            if (sensorType.isOldFileFormatSupported()) {
                SampleFileFilter filter = filterCache.get(sensorType);
                if (filter == null) {
                    filter = SampleFileFilter.getInstance(sensorType);
                    filterCache.put(sensorType, filter);
                }
                filtersToCheck.put(sensorType, filter);
            }
        }
        return filtersToCheck;
    }

    @Override
    public String getDescription() {
        return "Single-/Multi-Sensor sample files (*.txt)";
    }

}
