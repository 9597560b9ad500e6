/*
 * Keeps local and received updates, feeds received positions into the position model and forwards
 * updates to peers through an UpdateDistributor. Received updates enter via recvUpdate and local
 * positions via notify; both end in distribute, which records each sent id in lastForwardedId so a
 * copy coming back is neither processed nor forwarded again. newConnectionAvailable replays all
 * buffered updates to a new peer, and nothing is sent before setUpdateDistributor is called.
 */
package at.ixdavan.bauinf.sync;

import at.ixdavan.bauinf.comm.UpdateConsumer;
import at.ixdavan.bauinf.comm.UpdateDistributor;
import at.ixdavan.bauinf.model.PositionModel;
import at.ixdavan.bauinf.sync.update.DataUpdate;
import at.ixdavan.bauinf.sync.update.PositionUpdate;
import at.ixdavan.bauinf.utils.CompCtrl;
import at.ixdavan.bauinf.utils.DroppingHashedQueue;
import at.ixdavan.bauinf.utils.IdUtil;
import at.ixdavan.bauinf.utils.Observer;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * The SyncManager takes care of the local positions and synchronizes them with an
 * external source (or vice versa).
 */
public class SyncManager implements UpdateConsumer, Observer<PositionUpdate> {
	
	public static final int LAST_KNOWN_SENT_PACKETS = 500;
	
	private static final Logger log = Logger.getLogger( SyncManager.class );

	private UpdateDistributor distributor;
	
	/**
	 * Is used to identify the packets that are sent to the external producer. It helps to identify
	 * UDP-packet forwarding-loops.
	 */
	private DroppingHashedQueue<Long> lastForwardedId
		= new DroppingHashedQueue<Long>( LAST_KNOWN_SENT_PACKETS );
	
	/**
	 * Buffer for remote (received) updates.
	 */	
	private List<DataUpdate> remoteUpdates = new Vector<DataUpdate>();
	
	/**
	 * Buffer for all generated local updates.
	 */
	private List<DataUpdate> localUpdates = new Vector<DataUpdate>();
	
	/**
	 * Registers as listener of the position model, then seeds localUpdates with the model's local
	 * history, so a later connection replays it and notify ignores positions already listed.
	 */
	public SyncManager() {
		
		PositionModel posModel = CompCtrl.getPositionModel();
		posModel.addListener( this );
		
		localUpdates.addAll( posModel.getLocalPosHistoryAsUpdates() );
	}

	public void recvUpdate( DataUpdate update ) {
		
		log.debug( "received data update id=" + update.getId() + " dev: " + IdUtil.extractDeviceId( update.getId() ) );
		
		boolean isLocalUpdate = IdUtil.containsLocalDeviceId( update.getId() );
		// True for ids this instance has sent or replayed, which catches updates returning through
		// a forwarding loop.
		boolean alreadyForwarded = lastForwardedId.contains( update.getId() );
		
		if ( update instanceof PositionUpdate ) {
			
			//not processed if already forwarded or an already known local update
			
			if ( alreadyForwarded || ( isLocalUpdate && localUpdates.contains( update ) ) ) {
				log.debug( "update ignored for this instance." );
			}
			else {				
				// Adding to localUpdates before handing the position to the model means a notify
				// call for this same position finds it listed and does not distribute it again.
				if ( isLocalUpdate ) {
					localUpdates.add( update );
					log.debug( "received local update after restart." );
				}
				
				CompCtrl.getPositionModel()
					.addPosition( (PositionUpdate)update );
			}		
		}
		else {
			log.debug( "update was instance of " + update.getClass().getName() );			
		}
				
		// Only new remote updates, of any type, are buffered and forwarded; passing true skips a
		// second lookup in lastForwardedId, since alreadyForwarded already ruled it out.
		if ( !alreadyForwarded && !isLocalUpdate ) {			
			remoteUpdates.add( update );			
			
			//forwarding
			boolean distributed = distribute( update, true );
			if ( !distributed ) {
				if( log.isDebugEnabled() )
					log.debug( "update not forwarded " + update );
			}
		}
	}

	public void notify( PositionUpdate newPosition ) {		
		//only add if not done so already (can occur if new instance is created)
		if ( newPosition != null && IdUtil.containsLocalDeviceId( newPosition.getId() )
				&& !localUpdates.contains( newPosition ) ) {			
			localUpdates.add( newPosition );
			distribute( newPosition, false );
		}
	}

	public void setUpdateDistributor( UpdateDistributor d ) {
		distributor = d;		
	}

	public void newConnectionAvailable( String ip ) {
		
		if ( distributor == null ) {
			log.error( "new connection available but no update distributor" );
		}
		else {			
			// Snapshot of both Vectors, local first, so the loop does not iterate the shared
			// buffers while recvUpdate or notify add to them.
			ArrayList<DataUpdate> tmpUpdates = new ArrayList<DataUpdate>( localUpdates );
			tmpUpdates.addAll( remoteUpdates );
			
			for ( DataUpdate update : tmpUpdates ) {
				lastForwardedId.add( update.getId() );
				distributor.send( update, ip );
			}
			
			log.debug( "sent data to new connection. # of updates sent: " + tmpUpdates.size() );
		}		
	}
	
	/**
	 * Returns true only when a distributor is set and either the caller vouches the id is new or
	 * lastForwardedId lacks it; without a distributor nothing is sent or recorded.
	 */
	private boolean distribute( DataUpdate du, boolean notInLastForwardedId ) {
		boolean distributed = false;
		if ( distributor != null ) {			
			if ( notInLastForwardedId || !lastForwardedId.contains( du.getId() ) ) {
				distributor.distributeUpdate( du );
				lastForwardedId.add( du.getId() );
				distributed = true;
				
				log.debug( "distribute: " + du.getId() );
			}
		} else
			log.debug( "data update distribution not possible: distributor == null" );		
		
		return distributed;
	}		
}
