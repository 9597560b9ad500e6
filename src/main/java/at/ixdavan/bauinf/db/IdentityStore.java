package at.ixdavan.bauinf.db;

import java.util.HashMap;
import java.util.UUID;

/**
 * The class IdentityStore stores identity information in memory
*
*/
public class IdentityStore {
	private HashMap<UUID, Identity> identities = new HashMap<UUID, Identity>();

	/**
	 * Class constructor
	 * Creation of an empty container for identities.
	 * Identities can be added individually.
	 */
	public IdentityStore() {
	}

	/**
	 * Add an array of Identity objects to the internal cache
	 *
	 * @param identityArrayIn
	 *            array of Identity objects
	 */
	public void addIdentity(Identity[] identityArrayIn) {
		// Keyed by getId(). A later identity with the same id replaces the earlier one, and a null
		// array or element throws NullPointerException.
		for(int i = 0; i < identityArrayIn.length; i++){
			identities.put(identityArrayIn[i].getId(), identityArrayIn[i]);
		}
	}

	/**
	 * Get the HashMap with all the Identity objects
	 *
	 * @return the HashMap with all the Identity objects
	 */
	public HashMap<UUID, Identity> getIdentitiesComplete() {
		// Returns the map itself, so changes made by a caller affect the store.
		return identities;
	}

    /**
     * Get an Identity object by using its database id
     *
     * @return an identity
     */
	public Identity getIdentityById(UUID id) {
		// Returns null when the id is unknown.
		return !identities.isEmpty() && identities.containsKey(id) ? identities
				.get(id) : null;
	}

	/**
	 * Check if the internal cache contains an Identity with the specified id.
	 *
	 * @param id
	 *            identity id
	 * @return true if the identity is contained in the HashMap
	 */
	public boolean existsIdentity(UUID id) {
		return !identities.isEmpty() && identities.containsKey(id);
	}

	/**
	 * Check if the internal cache contains the specified Identity object
	 * without checking the id.
	 *
	 * @param identity
	 *            the Identity to check
	 * @return true if the identity is contained in the HashMap
	 */
	public boolean existsIdentity(Identity identity) {
		// containsValue compares with equals and scans every entry.
		return !identities.isEmpty() && identities.containsValue(identity);
	}

}
