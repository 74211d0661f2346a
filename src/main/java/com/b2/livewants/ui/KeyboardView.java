/*
 * Declares a single callback that closes the on-screen keyboard.
 */
package com.b2.livewants.ui;

public interface KeyboardView {
  public void closeKeyboard();
}
