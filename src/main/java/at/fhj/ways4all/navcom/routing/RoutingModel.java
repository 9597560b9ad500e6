/*
 * Minimal background fetch: doInBackground downloads the body of the first given URL, and
 * onPostExecute puts it into the text view passed to the constructor.
 */
package at.fhj.ways4all.navcom.routing;

import android.os.AsyncTask;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

	public class RoutingModel extends AsyncTask<String, String, String>{

		private String data;
		
		private TextView v;
		
		public RoutingModel (TextView v){
			this.v = v;
		}
		
		@Override
		protected String doInBackground(String... urlStrs) {
			StringBuffer sb = new StringBuffer();
			
			HttpURLConnection conn = null;
			try{
				URL url = new URL(urlStrs[0]);
				conn = (HttpURLConnection) url.openConnection();
				// Only a 200 response is read; lines are joined without newlines, and the inner
				// finally closes the reader even if reading fails.
				if (conn.getResponseCode()==200){
					BufferedReader inreader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					String line;
					try{
						while(  (line = inreader.readLine())!=null){
							sb.append(line);
						}
					
					}finally{
						inreader.close();
					}
				}			
			}catch(Exception e){
				e.printStackTrace();
				sb.append(e.getMessage());
			}finally{
				if (conn != null){
					conn.disconnect();
				}
			}
			data = sb.toString();
			return sb.toString();
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The text view must not be null here, because it is used without a check.
			v.setText(data);
		}
	}
