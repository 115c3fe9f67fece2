/*
 * A bridge call's work; an exception thrown from perform becomes the call's error.
 */
package jsbridge;

/** One call of the page to a bridge: perform() answers it, or starts the work that answers it. */
public abstract class BridgeTask {
    public abstract String perform();
}
