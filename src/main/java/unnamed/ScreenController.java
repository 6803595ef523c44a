/*
 * Declares getting and setting the shown ItemListPanel, refreshing, and reporting chosen items.
 */
package unnamed;

public interface ScreenController {

	public ItemListPanel getList();

	public void setList(ItemListPanel list, boolean keepPosition);

	public void refresh();

	public void onItemChosen(MenuElement item);

}
