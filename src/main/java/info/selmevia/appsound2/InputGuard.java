/*
 * Holds a single flag, suppressFocus, which starts false.
 */
package info.selmevia.appsound2;

public class InputGuard {
    boolean suppressFocus = false;
}
