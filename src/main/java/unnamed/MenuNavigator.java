/*
 * Contract for a menu host: current menu, showing a menu, going back, adding items.
 */
package unnamed;

public interface MenuNavigator {
    public Menu2 getCurrentMenu();
    
    public void showMenu(Menu2 menu, boolean clearHistory);
    
    public void goBack();
    
    public void addItem(MenuItem item);
}
