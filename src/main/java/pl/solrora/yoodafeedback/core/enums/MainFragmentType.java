/*
 * Enum of main screen fragment types, each carrying an integer code returned by getValue.
 */
package pl.solrora.yoodafeedback.core.enums;

public enum MainFragmentType
{
    HOME(0),
    SCENARIOS(1),
    SETTINGS(2),
    /**
     * SIZE holds 3, which equals the number of constants declared before it.
     */
    SIZE(3);

    private int value;

    public int getValue() {
        return value;
    }

    MainFragmentType(int value) {
        this.value = value;
    }
}
