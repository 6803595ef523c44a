/*
 * Lets menu items read the current screen, switch screens, go back and report which item they
 * opened.
 */
package unnamed;

public interface MenuNavigator2 {
    MenuScreen2 currentScreen();

    void showScreen(MenuScreen2 menuScreen, boolean doBackKeyProcess);

    void goBack();

    void openItem(MenuItem3 menuItem);
}
