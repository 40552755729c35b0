/*
 * A Scene under another name; it adds no members of its own.
 */
package unnamed;

public interface Pager extends Scene {
}
