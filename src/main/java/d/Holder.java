/*
 * Wraps a single object reference that is fixed at construction and returned unchanged.
 */
package d;

public class Holder {
    private final Object value;

    public Holder(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
