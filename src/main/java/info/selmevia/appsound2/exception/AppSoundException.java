/*
 * Checked exception built from a message alone, so callers must catch or declare it.
 */
package info.selmevia.appsound2.exception;

public class AppSoundException extends Exception {

  public AppSoundException(String message) {
	  super(message);
  }

}
