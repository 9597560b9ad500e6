/*
 * Lists the routes stored in "myRoutefile", the file AsyncRoutingModel writes after a successful
 * request. The XML is parsed into a Routing object and an array of route strings, and each string
 * becomes one talking touch list entry; choosing an entry shows its name and title in a toast.
 */
package at.fhj.ways4all.navcom.routing;

import android.os.Bundle;
import android.widget.Toast;

import at.fhj.ways4all.navcom.BaseActivity;
import at.fhj.ways4all.navcom.common.model.ListItem;
import at.fhj.ways4all.navcom.common.view.TalkingTouchListViewListener;
import at.fhj.ways4all.navcom.routing.parser.Routing;
import at.fhj.ways4all.navcom.routing.parser.RoutingXmlParser;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;

public class RouteList extends BaseActivity implements TalkingTouchListViewListener{
	
	private RoutingListView routingLv;
	
	private Routing myrouting;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		List<ListItem> list = getList();
		
		routingLv = new RoutingListView(this, list);
		
		routingLv.addTalkingTouchViewListener(this);
		
		setContentView(routingLv);
		
	}

	private List<ListItem> getList() {
		List<ListItem> list = new ArrayList<ListItem>();

		//get routes from Xml file
		String [] strings= loadXmlRoutreFile();
		// Entries are named item0, item1 and so on, in array order.
		for(int i=0;i<strings.length;i++)
		{
			list.add(new ListItem("item" + i, strings[i]));
		}
     
		return list;
	}
	
	 private String[] loadXmlRoutreFile(){
		 String routeFileName = "myRoutefile";
		 RoutingFileHandler rfhandler = new RoutingFileHandler(this);

		 String[]route;
			rfhandler.setFileName(routeFileName);
			rfhandler.loadFile();
			
			// Without a usable file the list gets a single "no Data" entry, so it is never empty.
			if(rfhandler.isFileOK()==true){
				Document temp = rfhandler.getXml();
				// A duration of 0 is the short toast length.
				Toast.makeText(this, "loaded", 0).show();
			
				RoutingXmlParser rxp = new RoutingXmlParser(temp);
				rxp.parse();
				myrouting = rxp.getRouting();
				
			   route= rxp.getRouteArray();
		
			
			}else{
				
				route = new String[1];
				route[0] = "no Data";
			}	
			return route;	
	 }
	
	
	@Override
	public void updateTalkingTouchView(ListItem item) {
		// Name and title are joined without a separator, for example "item0" followed directly by
		// the route text.
		Toast.makeText(this, item.getName() + item.getTitle(), Toast.LENGTH_LONG).show();
		
	}
}
