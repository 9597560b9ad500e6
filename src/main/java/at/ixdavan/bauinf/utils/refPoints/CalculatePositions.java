/*
 * Computes ground positions of mark points from measured distances to known reference points and
 * prints them relative to the first mark point. start reads the reference file into an
 * id-to-coordinate map, then readMarkPoints reads the distance table, builds one MarkPoint per
 * row, feeds it the matching reference coordinates and lets it compute its own position. Both
 * readers go through readFile, which stops at the first empty line, and both expect a header row
 * as the first line.
 */
package at.ixdavan.bauinf.utils.refPoints;

import at.ixdavan.bauinf.utils.Vector2D;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CalculatePositions
{
    public static final String CSV_SEPARATION = ",";
    public static final String MARK_POINT_FILE = "resources/measurement/2009-07-22Teststrecke8UG1_marks.csv";
    public static final String REF_POINT_FILE = "resources/measurement/2009-07-22Teststrecke8UG1_refpoints.csv";

    public static void main(String[] args)
    {
        new CalculatePositions().start();
    }

    private void start()
    {
        Map<Integer,Vector2D> refPoints = readRefPoints();
        List<MarkPoint> markPoints = readMarkPoints(refPoints);

        MarkPoint point = markPoints.get(markPoints.size() - 1);

        // print positions relative to the first mark point
        for (int i = 0; i < markPoints.size(); i++)
        {
            MarkPoint currentPoint = markPoints.get(i);
            if (i >= 1){
                // Output is id, dx, dy and a constant 0; e.g. first point (10, 4) and current
                // point (13, 8) print "id\t3.0\t4.0\t0".
                System.out.println(markPoints.get(i).id + "\t" + (currentPoint.x - markPoints.get(0).x) + "\t" + (currentPoint.y - markPoints.get(0).y) + "\t0");
            } else {
                System.out.println(markPoints.get(i).id + "\t0\t0\t0");
            }
        }
    }

    private List<MarkPoint> readMarkPoints(Map<Integer,Vector2D> refPoints)
    {
        List<String> lines = readFile(MARK_POINT_FILE);
        List<Integer> columnToRefpoint = new ArrayList<Integer>();
        // Placeholder at index 0 keeps list indices equal to CSV column indices, since column 0
        // holds the mark point id.
        columnToRefpoint.add(-1);
        String[] splitLine;

        // read header for refpoints
        splitLine = lines.get(0).split(CSV_SEPARATION);
        int i;
        // The first and last header columns are not mapped to reference ids.
        for (i = 1; i < splitLine.length - 1; i++)
        {
            columnToRefpoint.add(Integer.decode(splitLine[i]));
        }
        lines.remove(0);

        List<MarkPoint> markPoints = new ArrayList<MarkPoint>();
        // parse data
        for (String s : lines)
        {
            // The limit -1 keeps trailing empty fields, so blank cells stay in position; e.g.
            // "5,3.2,,4.1,x" yields five fields, column 2 is skipped as empty and the last column
            // is never read.
            splitLine = s.split(CSV_SEPARATION, -1);
            MarkPoint p = new MarkPoint(Integer.parseInt(splitLine[0]));
            for (i = 1; i < splitLine.length - 1; i++)
            {
                if (splitLine[i].length() > 0)
                {
                    double dist = Double.parseDouble(splitLine[i]);
                    Integer refId = columnToRefpoint.get(i);
                    // An id absent from the reference file gives null here, which the Hashtable
                    // inside MarkPoint rejects with a NullPointerException.
                    p.addDistPoint(refPoints.get(refId), dist);
                }
            }
            // A row without exactly three distances leaves the point at (0, 0), and it is still
            // added and printed.
            p.computePosition();
            markPoints.add(p);
        }
        return markPoints;
    }

    private Map<Integer,Vector2D> readRefPoints()
    {
        List<String> lines = readFile(REF_POINT_FILE);
        // Drops the header; remaining rows are read as id, x, y, and a repeated id replaces the
        // earlier entry.
        lines.remove(0);
        Map<Integer,Vector2D> refPoints = new TreeMap<Integer,Vector2D>();
        // parse data
        for (String s : lines)
        {
            String[] splitLine = s.split(CSV_SEPARATION);
            int id = Integer.parseInt(splitLine[0]);
            double x = Double.parseDouble(splitLine[1]);
            double y = Double.parseDouble(splitLine[2]);
            refPoints.put(id, new Vector2D(x, y));
        }
        return refPoints;
    }

    private List<String> readFile(String path)
    {
        List<String> lines = new ArrayList<String>();
        BufferedReader reader = null;
        try
        {
            reader = new BufferedReader(new FileReader(path));
            String line;
            // reading stops at end of file or at the first empty line
            while ((line = reader.readLine()) != null
                && line.length() > 0)
            {
                lines.add(line);
            }
        } catch (IOException e)
        {
            e.printStackTrace();
        } finally
        {
            if (reader != null)
            {
                try
                {
                    reader.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return lines;
    }
}
