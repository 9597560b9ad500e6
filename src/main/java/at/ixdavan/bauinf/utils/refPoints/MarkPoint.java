/*
 * Trilaterates a point from its distances to three reference positions. addDistPoint records each
 * distance keyed by reference position, then computePosition intersects the three circle pairs
 * cyclically, picks one intersection from each pair so that the three picks lie closest together,
 * and writes their centroid into the inherited x and y. Keys compare by Vector2D coordinates, so
 * two reference points with equal coordinates count as one.
 */
package at.ixdavan.bauinf.utils.refPoints;

import at.ixdavan.bauinf.utils.GeometricToolkit;
import at.ixdavan.bauinf.utils.Vector2D;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * A Class representing a Point on the ground, whose position is computed
 * from its distances to reference points.
 */
public class MarkPoint extends Vector2D 
{

    /**
     * Keyed by reference coordinates; Hashtable accepts neither null keys nor null values.
     */
    private final Map<Vector2D, Double> distToPoints = new Hashtable<Vector2D, Double>();
    public int id;

    /**
     * Coordinates stay at zero until computePosition succeeds.
     */
    public MarkPoint(int id) 
    {
        this.id = id;
    }

    /**
     * Add a distance of this point to a Position.
     * 
     * @param v Positionvector of a reference point
     * @param distance distance between the given positionvector and this point
     */
    public void addDistPoint(Vector2D v, Double distance) 
    {
        if (distToPoints.size() >= 3) {
        }
        
        // Adding the same reference position again replaces its distance instead of adding a
        // fourth entry.
        distToPoints.put(v, distance);
    }

    /**
     * Calculates possible positions of this points from all pairs of available
     * reference points and chooses the position, where these intersection 
     * points lie closest together.
     * 
     * @return true if the position could be computed (exactly 3 reference
     *     points are required)
     */
    public boolean computePosition() 
    {
        boolean result;
        // With fewer or more than three references the position is left unchanged and false is
        // returned.
        if (distToPoints.size() != 3) 
        {
            System.out.print("could not compute position for point " + id
                    + " refpoints: ");
            for (Vector2D v : distToPoints.keySet()) {
                System.out.print(v + ", ");
            }
            System.out.println();
            result = false;
        } 
        else 
        {
            List<List<Vector2D>> allIntersections 
                = new ArrayList<List<Vector2D>>();
            
            // Whatever order the Hashtable yields, starting from the last key pairs (k2,k0),
            // (k0,k1), (k1,k2), so each of the three pairs is intersected once.
            List<Vector2D> keys = new ArrayList<Vector2D>(distToPoints.keySet());
            
            Vector2D last = keys.get(keys.size() - 1);
            for (int i = 0; i < distToPoints.size(); i++) 
            {
                Vector2D current = keys.get(i);
                // When the call with false finds no point, it is repeated with true.
                List<Vector2D> intersections = GeometricToolkit.circleIntersections(
                    last, distToPoints.get(last), current,
                    distToPoints.get(current), false);
                
                if (intersections.isEmpty()) 
                {
                    System.out.println("strict intersection resulted in empty list");
                    intersections = GeometricToolkit.circleIntersections(last,
                        distToPoints.get(last), current,
                        distToPoints.get(current), true);
                }
                else
                {
                    for (Vector2D d : intersections) 
                    {
                    }
                }
                allIntersections.add(intersections);
                last = current;
            }
            
            Triple bestCluster = null;
            // With two intersections per pair this checks 2*2*2 = 8 triples; if any list is empty
            // no triple is built and bestCluster stays null.
            for (Vector2D a : allIntersections.get(0)) 
            {
                for (Vector2D b : allIntersections.get(1)) 
                {
                    for (Vector2D c : allIntersections.get(2)) 
                    {
                        Triple tmp = new Triple(a, b, c);

                        // The strict comparison keeps the first triple found when several share
                        // the smallest maxDist.
                        if (bestCluster == null 
                            || tmp.maxDist < bestCluster.maxDist) 
                        {
                            bestCluster = tmp;
                        }
                    }
                }
            }

            Vector2D position = bestCluster.computeBarycenter();

            x = position.x;
            y = position.y;

            System.out.println(id + "\t" + x + "\t" + y + "\t" + "cluster diameter: "
                    + bestCluster.maxDist);
            result = true;
        }

        return (result);
    }

    public String toString() 
    {
        return id + ": " + super.toString();
    }

    /**
     * One candidate triple, one intersection per circle pair, with its largest and smallest
     * pairwise distances; minDist is only shown by toString.
     */
    private class Triple 
    {
        Vector2D a, b, c;
        double maxDist;
        double minDist;

        public Triple(Vector2D a, Vector2D b, Vector2D c) 
        {
            this.a = a;
            this.b = b;
            this.c = c;

            // E.g. a=(0,0), b=(3,0), c=(0,4) gives distances 3, 4, 5, so maxDist is 5 and minDist
            // 3.
            maxDist = Math.max(a.dist(b), a.dist(c));
            maxDist = Math.max(maxDist, b.dist(c));

            minDist = Math.min(a.dist(b), a.dist(c));
            minDist = Math.min(minDist, b.dist(c));

        }

        /**
         * Works out to a + (ab + ac)/3 = (a+b+c)/3 using copies, so a, b and c stay unchanged; for
         * (0,0), (3,0), (0,4) it returns (1, 4/3).
         */
        public Vector2D computeBarycenter() {
            Vector2D ac = c.createSubtracted(a);
            Vector2D ab = b.createSubtracted(a);

            Vector2D x = a.createAdded(ab).add(ac);
            Vector2D barycenter = x.createSubtracted(a).scale(1.0 / 3.0)
                    .add(a);

            return barycenter;
        }

        public String toString() 
        {
            return a + " " + b + " " + c + " " + maxDist + " " + minDist;
        }
    }
}
