/*
 * Declares access to the current MenuList, a refresh call, and a handler for Control events.
 */
package unnamed;

public interface MenuCallback {
   public abstract MenuList getCurrent();

   public abstract void setCurrent(MenuList menu, boolean rememberPrevious);

   public abstract void refresh();

   public abstract void handleEvent(Control control);
}
