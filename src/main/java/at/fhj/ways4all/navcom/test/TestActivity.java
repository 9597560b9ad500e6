package at.fhj.ways4all.navcom.test;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import at.fhj.ways4all.navcom.R;
import at.fhj.ways4all.navcom.common.IConstants;
import at.fhj.ways4all.navcom.common.model.NavItem;
import at.fhj.ways4all.navcom.common.view.TalkingTouchViewListener;

/**
 * Test menu screen. Only the top-left item is active and opens TestIxdaVanActivity; the other three
 * are blanked.
 */
public class TestActivity extends Activity implements IConstants, TalkingTouchViewListener {

  /**
   * Switches lifecycle logging on or off.
   */
  private static final boolean D = true;
  private static final String TAG = "TestActivity";
  
  private TestView tv;
  private boolean isBlindSimulaton = false;
  
  @Override
  public void onStart() {
    super.onStart();
    if(D) Log.e(TAG, "++ ON START ++");
  }
   
	
  /** Called when the activity is first created. */
  @Override
  public void onCreate( Bundle savedInstanceState ) {
      super.onCreate( savedInstanceState );
      if(D) Log.e(TAG, "++ ON CREATE ++");
      
      // Test Layout
      tv = new TestView(this);
      tv.getNavItemTopLeft().setName("ixdavan");
      tv.getNavItemTopLeft().setTitle("IxdaVan Logger");
      // The indent holds Class.toString(), for example "class
      // at.fhj.ways4all.navcom.test.TestIxdaVanActivity". updateTalkingTouchView compares against
      // the same expression, so both must stay identical.
      tv.getNavItemTopLeft().setIndent(TestIxdaVanActivity.class.toString());
      tv.getNavItemTopRight().setName("");
      tv.getNavItemBottomLeft().setName("");
      tv.getNavItemBottomRight().setName("");
      tv.getNavItemTopRight().setTitle("");
      tv.getNavItemBottomLeft().setTitle("");
      tv.getNavItemBottomRight().setTitle("");
      setContentView(tv);
      
      tv.requestFocus();
      
      tv.addTalkingTouchViewListener(this);
      
  }

//MENU
@Override
public boolean onCreateOptionsMenu(Menu menu) {
	super.onCreateOptionsMenu(menu);
	getMenuInflater().inflate(R.menu.menu_test, menu);
	Log.i("menu_test"," create");
	return true;
}

@Override
public boolean onOptionsItemSelected(MenuItem item) {
	super.onOptionsItemSelected(item);
	
	String logMsg = "aufruf id"+ item.getItemId();
	Log.i("menu_test", " item Selceted"+logMsg);
	
	// About shows a toast, and exit finishes this activity. Other ids are passed on to the
	// superclass.
	switch (item.getItemId()) {
	case R.id.about: {
		Toast toast = Toast.makeText(getApplicationContext(), " made by QX", Toast.LENGTH_LONG);
		toast.show();
		return true;
	}
	case R.id.exit:
		this.finish();
		return true;
	default:
		return super.onOptionsItemSelected(item);
	}

}


  
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) 
  {
           if(D) Log.d(TAG, "onActivityResult " + resultCode);
           
 }
   
   
  
/**
 * Every selected item shows its title as a toast. Only the item whose indent matches starts
 * TestIxdaVanActivity.
 */
@Override
public void updateTalkingTouchView(NavItem navItem) {
	Toast toast = Toast.makeText(getApplicationContext(), navItem.getTitle(), Toast.LENGTH_LONG);
	toast.show();
	
	if(navItem.getIndent().equals(TestIxdaVanActivity.class.toString()))
	{
		Log.i("intent", " intent");
		Intent intent = new Intent();
		intent.setClass(this, TestIxdaVanActivity.class);
		startActivity(intent);
	}
}  
  
}
