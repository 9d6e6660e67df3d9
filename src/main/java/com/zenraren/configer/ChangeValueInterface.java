/*
 * Callback contract handing a single int value to its implementer.
 */
package com.zenraren.configer;

public interface ChangeValueInterface {
	public void changeValue(int data);
	
}
