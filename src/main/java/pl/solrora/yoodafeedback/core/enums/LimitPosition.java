/*
 * Enum of three limit positions, each carrying an integer code returned by getValue.
 */
package pl.solrora.yoodafeedback.core.enums;

public enum LimitPosition
{
    UNKNOWN(0),
    TOP(1),
    BOTTOM(2);

    private int value;

    public int getValue() {
        return value;
    }

     LimitPosition(int value) {
        this.value = value;
    }
};
