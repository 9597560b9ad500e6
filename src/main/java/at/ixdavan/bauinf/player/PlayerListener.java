package at.ixdavan.bauinf.player;

/**
 * Is told when a {@link Player} starts, pauses, continues and finishes.
 */
public interface PlayerListener {

	public void started(Player player);

	public void paused(Player player);

	public void continued(Player player);

	public void finished(Player player);

}
