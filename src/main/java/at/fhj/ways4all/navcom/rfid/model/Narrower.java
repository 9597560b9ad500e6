/*
 * Collects gyro-derived points and mirrors them to an HTTP endpoint: addGyroPoint stores a point
 * and sends it as a GET, and clear empties the list and sends a reset. Requests go to the URL from
 * setUrl or, when that is null or empty, to a built-in default. getPoint is a standalone helper
 * that turns a direction and a distance into x/y offsets.
 */
package at.fhj.ways4all.navcom.rfid.model;

import at.fhj.ways4all.navcom.common.IRouting;

import java.util.Vector;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * @category Android 
 */
public class Narrower implements IRouting {
	
	private static final String TAG = "Narrower";
	private static final boolean D = true;
	private static String URL = "http://10.52.200.9:22222/";
	private String url;
	private Point pointFrom = new Point(0,0);
	private Point pointTo = null;
	private DIRECTION directionFrom = null;
	private DIRECTION directionTo = null;
	private int distanceTo = 0;
	private Vector<Point> vPoints = new Vector<Point>();
	public static int radiusMin = 100;
	public static int radiusMax = 300; 
	
	
	public Narrower(){
	}
	
	public static Point getPoint(DIRECTION dir, int distance){
		Point pointNext = new Point(0,0);
		// x uses sine and y cosine, so angle 0 lies on +y and 90 degrees on +x; for example, an
		// angle of 90 and a distance of 10 give roughly (10, 0).
		double x = distance * Math.sin(Math.toRadians(dir.getAngle()) );
		double y = distance * Math.cos(Math.toRadians(dir.getAngle()) );
		pointNext.setX(x);
		pointNext.setY(y);
		return pointNext;
	}
	
	public void clear(){
		vPoints.clear();
		sendReset();
	}
	
	public void checkPoints(){
		
	}

	public void addGyroPoint(double x, double y) {
		vPoints.add(new Point(x,y));
		sendPoint(vPoints.get(vPoints.size()-1) );
	}

	public void sendPoint(Point point) {
	    // Send data 
	    HttpClient httpClient = new DefaultHttpClient(); 
	    // Coordinates are scaled by 100 as doubles, so x 1.5 and y -2 produce the path suffix
	    // point;150.0;-200.0.
	    HttpGet httpGet = new HttpGet(getUrl() + "point;" + (point.getX()*100)+";" +(point.getY()*100));

	    // execute blocks the calling thread, and any failure is only printed; the finally block
	    // shuts down this per-call client either way.
	    try 
	    {
	        // Execute HTTP GET request 
	        httpClient.execute(httpGet);
	    } 
	    catch (Exception ex) 
	    { ex.printStackTrace(); }
	    finally
	    { httpClient.getConnectionManager().shutdown(); }
	}
	
	public void sendReset() {
	    // Send data 
	    HttpClient httpClient = new DefaultHttpClient(); 
	    HttpGet httpGet = new HttpGet(getUrl() + "reset");

	    try 
	    {
	        // Execute HTTP GET request 
	        httpClient.execute(httpGet);
	    } 
	    catch (Exception ex) 
	    { ex.printStackTrace(); }
	    finally
	    { httpClient.getConnectionManager().shutdown(); }
	}
	
	public Point getPointFrom() {
		return pointFrom;
	}

	public void setPointFrom(Point pointFrom) {
		this.pointFrom = pointFrom;
	}

	public Point getPointTo() {
		return pointTo;
	}

	public void setPointTo(Point pointTo) {
		this.pointTo = pointTo;
	}

	public DIRECTION getDirectionFrom() {
		return directionFrom;
	}

	public void setDirectionFrom(DIRECTION directionFrom) {
		this.directionFrom = directionFrom;
	}

	public DIRECTION getDirectionTo() {
		return directionTo;
	}

	public void setDirectionTo(DIRECTION directionTo) {
		this.directionTo = directionTo;
	}

	public int getDistanceTo() {
		return distanceTo;
	}

	public void setDistanceTo(int distanceTo) {
		this.distanceTo = distanceTo;
	}

	public Vector<Point> getvPoints() {
		return vPoints;
	}

	public void setvPoints(Vector<Point> vPoints) {
		this.vPoints = vPoints;
	}

	public String getUrl() {
		// The fallback is written into url, so later calls keep using it until setUrl changes it.
		if(url == null || url.equalsIgnoreCase("")){
			url = URL;
		}
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

}
