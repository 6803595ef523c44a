/*
 * Gets, sets and resets the current Menu selection and accepts an ActionListener.
 */
package unnamed;

public interface SelectionController {
	public Menu getSelection();

	public void setSelection( Menu menu, boolean mainMsgWasShow );

	public void reset();

	public void setListener( ActionListener l );
}
