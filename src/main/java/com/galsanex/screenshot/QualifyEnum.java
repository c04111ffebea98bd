package com.galsanex.screenshot;

/**
 * Image qualities (0-100) offered by the quality picker. Preferences store the ordinal, and an
 * unset preference selects the first constant, so the first one is the default.
 */
public enum QualifyEnum {
    HIGH(100),
    MEDIUM(80),
    LOW(60);

    private int value;

    QualifyEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
