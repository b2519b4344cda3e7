package app.model;

/**
 * 画像フィルター種別
 * <p>
 * value is also the id of the filter's button in the edit panel (its label is value + 100, its
 * separator value + 50) and the "Filter" value of a saved my-template. DEFAULT is 200, the
 * button id EditState starts with.
 */
public enum FilterType {
    DEFAULT(200),
    QUALITY(201),
    QUALITY_SP2(202),
    CHEKI(203),
    MONOTONE(204),
    SEPIA(205),
    HIGHKEY(206),
    VIVID(207),
    RETRO(208),
    CUSTOM(209);

    public final int value;

    FilterType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * An unknown value gives DEFAULT.
     */
    public static FilterType fromValue(int value) {
        for (FilterType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return DEFAULT;
    }
}
