package at.ixdavan.bauinf.db;

import java.util.UUID;

/**
 * The class Identity
 *
 * One row of the table identity: the UUID of a CADMS installation that created or modified entries.
 */
public class Identity {
	private final UUID id;

	public Identity(UUID id) {
		this.id = id;
	}

	public UUID getId() {
		return id;
	}
}
