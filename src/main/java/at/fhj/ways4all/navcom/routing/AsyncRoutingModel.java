/*
 * Fetches a route from an HTTP routing service on a background thread and hands the reply to the
 * UI. The caller sets the query fields through the setters, may attach an Activity with setA,
 * builds the request with buildUrlString and passes that string to execute. doInBackground fills
 * data and routeReceived, and onPostExecute reads them on the UI thread to show the text and, for
 * a complete reply, store it in the route file.
 */
package at.fhj.ways4all.navcom.routing;

import android.app.Activity;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import at.fhj.ways4all.navcom.common.IConstants;

public class AsyncRoutingModel extends AsyncTask<String, String, String>{

	private String data;
	
	/**
	 * Set only after a 200 response has been read to its end; saving in onPostExecute depends on
	 * it.
	 */
	private boolean routeReceived = false;
	
	private TextView textView;
	
	private String originStreet;
	private String targetStreet;
	private String jDate;
	private String jtime;
	private int dtDepArr = 1;
	private int maxRoutes = 1;
	private boolean generateCoords = false;
	private int locomotionType = 1;
	private int responseFormat = 2;
	
	/**
	 * Optional; when set, it supplies the preferences for the server address and turns on saving
	 * of the reply.
	 */
	private Activity a;
	
	public AsyncRoutingModel (TextView v){
		textView = v;
	}
	public void setA(Activity a){
		this.a = a;
	}
	
	public void setOriginStreet(String originStreetParam){
		originStreet = originStreetParam;
	}
	
	public void setTargetStreet(String targetStreetParam){
		targetStreet = targetStreetParam;
	}
	
	public void setjDate(String jDateParam){
		jDate = jDateParam;
	}
	
	public void setJtime(String jtimeParam){
		jtime = jtimeParam;
	}
	
	public void setDtDepArr(int dtDepArrParam){
		dtDepArr = dtDepArrParam;
	}
	
	public void setMaxRoutes(int maxRoutesParam){
		maxRoutes = maxRoutesParam;
	}
	
	public void setGenerateCoords(boolean generateCoordsParam){
		generateCoords = generateCoordsParam;
	}
	
	public void setLocomotionType(int locomotionTypeParam){
		locomotionType = locomotionTypeParam;
	}
	
	public void setResponseFormat(int responseFormatParam){
		responseFormat = responseFormatParam;
	}
	
	/**
	 * Origin and target street must be set first, since each is passed to URLEncoder. Form
	 * encoding turns "Main St" into "Main+St", and with the defaults the query ends in
	 * locomotionType=1&responseFormat=2&maxRoutes=1.
	 */
	public String buildUrlString(){
		StringBuffer sb = new StringBuffer();
		
			// The routing server is the setting "settings_routing_url" (Settings screen).
			sb.append(a == null ? IConstants.ROUTING_URL : PreferenceManager.getDefaultSharedPreferences(a)
					.getString("settings_routing_url", IConstants.ROUTING_URL));
			
		sb.append("/GetRoute?");
		
			sb.append("originStreet=");
			sb.append(URLEncoder.encode(originStreet));
			
			sb.append("&targetStreet=");
			sb.append(URLEncoder.encode(targetStreet));
		
			sb.append("&locomotionType=");
			sb.append(locomotionType);
		
			sb.append("&responseFormat=");
			sb.append(responseFormat);
		
			if(generateCoords==true){
				sb.append("&generateCoordinates");
			}
		
			sb.append("&maxRoutes=");
			sb.append(maxRoutes);
		
			// Date and time are added only as a pair; if either is null, both are left out.
			if(jDate!=null && jtime!=null){
				sb.append("&jDate=");
				sb.append(jDate);		
			
				sb.append("&jTime=");
				sb.append(jtime);
			}
		
		return sb.toString();
	}
	
	@Override
	protected String doInBackground(String... urlStrs) {
		StringBuffer sb = new StringBuffer();
				
		HttpURLConnection conn = null;
		BufferedReader inreader = null;
		try{
			URL url = new URL(urlStrs[0]);
			conn = (HttpURLConnection) url.openConnection();
			// Any other status leaves the result empty and routeReceived false.
			if (conn.getResponseCode()==200){
				inreader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String line;
				while(  (line = inreader.readLine())!=null){
					sb.append(line);
				}
				
				inreader.close();
				routeReceived = true;
			}			
		}catch(Exception e){
			// On failure the exception message is appended after any lines already read, so the
			// shown text may mix partial data and an error.
			e.printStackTrace();
			sb.append(e.getMessage());
			
		}finally{
			if(inreader!=null){
				try{
					inreader.close();
				}catch(IOException ignored){
				}
			}
			if(conn!=null){
				conn.disconnect();
			}
		}
		data = sb.toString();
		return sb.toString();
	}
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if(textView!=null){
			textView.setText(data);
		}
		
		if(a!=null && routeReceived){
			RoutingFileHandler rfhandler = new RoutingFileHandler(a);
			rfhandler.setFileName("myRoutefile");
			rfhandler.setFileData(data);
			rfhandler.saveFile();
		}
		
	}
}
