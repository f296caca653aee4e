package unnamed;

/**
 * Something that holds resources and releases them on dispose().
 */
public interface Disposable {

	/**
	 * Releases what the implementation holds.
	 */
	void dispose();
}
