/*
 * Callbacks through which menu items report selection and switch the shown menu.
 */
package unnamed;

public abstract interface MenuListener
{
  public abstract MenuScreen getMenu();

  public abstract void showMenu(MenuScreen menu, boolean flag);

  public abstract void goBack();

  public abstract void selectItem(Renderable item);
}
