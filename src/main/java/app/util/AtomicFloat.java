package app.util;

import java.util.concurrent.atomic.AtomicReference;

/**
 * An atomic float class.
 */
public class AtomicFloat {
    /**
     * Holds a boxed Float. Get and set are each atomic, but no compare-and-set or
     * read-modify-write is offered.
     */
    private final AtomicReference value;

    /**
     * Constructs an instance of {@link AtomicFloat}.
     *
     * @param value The value.
     */
    public AtomicFloat(float value) {
        this.value = new AtomicReference(value);
    }

    /**
     * Gets the value.
     *
     * @return The value.
     */
    public float getValue() {
        return (float) value.get();
    }

    /**
     * Sets the value.
     */
    public void setValue(float value) {
        this.value.set(value);
    }
}
