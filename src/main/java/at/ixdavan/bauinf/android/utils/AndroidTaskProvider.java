package at.ixdavan.bauinf.android.utils;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Static holder for the activity context, the UI handler and a fixed pool of 10 task threads.
 */
public class AndroidTaskProvider {

	private static AndroidTaskProvider instance = null;
	
	private static Handler uiHandler = null;
	
	private static ArrayList<String> msgsForUI = new ArrayList<String>();
	/**
	 * Fair lock guarding msgsForUI, which is filled from any thread and drained by showToast on
	 * the handler's thread.
	 */
	private static ReentrantLock uiToastLock = new ReentrantLock(true);
	
	private static ExecutorService taskThreadPool = Executors.newFixedThreadPool(10);
	
	private AndroidTaskProvider(){
		
	}
	
	private Context context = null;
	
	public static void setActivityContext(Context context){
		if(instance==null){
			instance = new AndroidTaskProvider();
		}
		instance.context = context;
	}
	
	public static void setUIHandler(Handler uiHanlder){
		if(instance==null){
			// Creates the instance too, because hasUIHandler also requires instance to be set.
			instance = new AndroidTaskProvider();
		}
		uiHandler = uiHanlder;
	}
	
	public static Context getActivityContext(){
		return instance!=null ? instance.context : null;
	}
	
	/**
	 * inform user outside message handler, creates Toast informing user
	 * 
	 */
	public static void informUser(String msg){
		uiToastLock.lock();
		try {
			// Messages added while no handler is set stay queued and are shown by the next posted
			// toast run.
			msgsForUI.add(msg);
			if(hasUIHandler()){
				uiHandler.post(informUserShort);
			}
		} finally {
			uiToastLock.unlock();
		}
	}
	
	private static boolean hasUIHandler() {
		return instance!=null && uiHandler!=null;
	}

	static final Runnable informUserShort = new Runnable() {
		@Override
		public void run() {
			showToast(Toast.LENGTH_SHORT);
		}
	};
	
	static final Runnable informUserLong = new Runnable() {
		@Override
		public void run() {
			showToast(Toast.LENGTH_LONG);
		}
	};

	/**
	 * Shows every queued message, then clears the list; a run posted for an already drained batch
	 * shows nothing.
	 */
	private static void showToast(int durationLength) {
		uiToastLock.lock();
		try {
			if(msgsForUI.size()>0){
				for (String msg : msgsForUI) {
					Toast.makeText(instance.context, msg, durationLength).show();
				}
			}
			msgsForUI.clear();
		} finally {
			uiToastLock.unlock();
		}
	}

	/**
	 * calling task has to check if
	 * returned name is empty and react accordingly
	 * 
	 * possible reason: activity context not set
	 * 
	 */
	public static String getResourceName(int resourceId){
		return hasContext() ? instance.context.getResources().getResourceEntryName(resourceId) : "";
	}

	/**
	 * @return an InputStream or null if context is not set
	 */
	public static InputStream getResourceStream(int resourceID) {
		return hasContext() ? instance.context.getResources().openRawResource(resourceID) : null;
	}
	
	private static boolean hasContext() {
		return instance!=null && instance.context!=null;
	}

	/**
	 * @param resID
	 * @return the String from the resources file or an empty String
	 */
	public static String getStringResource(int resID) {
		return hasContext() ? instance.context.getString(resID) : "";
	}

	/**
	 * @return may return null and is then not properly initialized by the application
	 */
	public static Handler getUIHandler() {
		return uiHandler;
	}
	
	public static void executeWithPoolThread(Runnable task){
		// At most 10 tasks run at once; further tasks wait in the pool's queue.
		taskThreadPool.execute(task);
	}
	
}
