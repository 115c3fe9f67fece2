package app.sync;

/** Several errors of one step, carried as suppressed exceptions. */
public class ErrorAggregate extends Exception {
}
