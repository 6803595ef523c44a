package unnamed;

/**
 * This interface is used for communication between a panel and its
 * items.
 * 
 */
public interface ItemParent {

	/**
	 * Used to find a reference to a panel's parent.
	 */
	public ListPanel getPanel();
	
	/**
	 * Sets the panel that will respond to keys.
	 * 
	 * @param panel the panel that will respond to keys
	 */
	public void setPanel(ListPanel panel, boolean option);
	
	/**
	 * Clears the panel's items.
	 *
	 */
	public void clearItems();
	
	/**
	 * Adds an item to the panel.
	 */
	public void addItem(ListItem item);
}
