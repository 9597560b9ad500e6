package at.ixdavan.bauinf.io;

import at.ixdavan.bauinf.sensor.SensorType;
import at.ixdavan.bauinf.sensor.android.AndroidData;
import at.ixdavan.bauinf.sensor.android.AndroidDataTransform;
import at.ixdavan.bauinf.sensor.microstrain.GetGStabilizedQuatsAndVects;
import at.ixdavan.bauinf.sensor.microstrain.MicroStrainDataTransform;
import at.ixdavan.bauinf.sensor.xsens.DataConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * This class provides a file filter for sensor sample files.
 * Filtered files are named *.txt. The first line that is not a comment
 * must have one sensor value per tab separated column.
 */
public abstract class SampleFileFilter implements NamedFileFilter {

    private static final String COMMENT_LINE_START = "#";

    private static final Logger log = Logger.getLogger(SampleFileFilter.class);

    /**
     * Each sensor type checks for its own expected number of tab-separated columns.
     */
    public static SampleFileFilter getInstance(SensorType sensor) {
        SampleFileFilter filter;
        switch(sensor) {
            case ANDROID:
                filter = new SampleFileFilter() {
                    // The column count is taken once, from the file form of a default sample.
                    int length = AndroidDataTransform.commandToFileFormat(new AndroidData()).length;
                    @Override
                    protected int getSampleLineLength() {
                        return length;
                    }
                };
                break;
            case XSENS:
                filter = new SampleFileFilter() {
                    @Override
                    protected int getSampleLineLength() {
                        // Read from the default configuration on every call.
                        return DataConfig.getDefaultInstance().NUM_OF_DOUBLE_VALUES;
                    }
                };
                break;
            case MICROSTRAIN:
                filter = new SampleFileFilter() {
                    int length = MicroStrainDataTransform.commandToFileFormat(new GetGStabilizedQuatsAndVects()).length;
                    @Override
                    protected int getSampleLineLength() {
                        return length;
                    }
                };
                break;
            default:
                throw new IllegalArgumentException("unknown sensor type: " + sensor);
        }
        
        return filter;
    }

    @Override
    public boolean accept(File f) {
        boolean accept;
        // Directories are always accepted and never read.
        if (f.getName().endsWith(".txt") || f.isDirectory()) {
            accept = true;
        } else {
            accept = false;
        }

        if (accept && !f.isDirectory()) {
            try {
                FileReader fr = new FileReader(f);
                BufferedReader br = new BufferedReader(fr);
                String line = br.readLine();
                // All leading comment lines are skipped.
                while (isCommentLine(line)) {
                    line = br.readLine();
                }
                accept = acceptSampleLine(line);
                br.close();
            } catch(IOException e) {
                log.error("could not read file", e);
                accept = false;
            }
        }
        return accept;
    }

    /**
     * Returns whether the given line is acceptable as
     * the contained data fits the requirements for the current
     * sensor type.
     * @param line line to test
     * @return <code>true</code> if line is can be used
     */
    public boolean acceptSampleLine(String line) {
        // An empty file yields null and is rejected. Because split drops trailing empty columns, a
        // line ending in empty fields counts fewer columns.
        return line != null && line.split("\t").length == getSampleLineLength();
    }

    public boolean isCommentLine(String line) {
        return line != null && line.startsWith(COMMENT_LINE_START);
    }

    /**
     * The description of this class is set to *.txt.
     * @return file filter description
     */
    @Override
    public String getDescription() {
        return "Sensor sample files (*.txt)";
    }

    protected abstract int getSampleLineLength();
}
