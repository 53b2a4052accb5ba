/*
 * Callback that BitteWarten invokes on the first tap of its cancel button.
 */
package Helpers;

public interface BitteWartenAbbrechenInterface {
	public void bitteWartenVorgangAbbrechen();
}
