package com.dorbero.transcriber.models;

/**
 * A name and the value it stands for, e.g. a voice command and its replacement text.
 */
public class ValuePair {

    private String mName;
    private String mValue;

    public ValuePair(String name, String value) {
        mName = name;
        mValue = value;
    }

    public String getName() {
        return mName;
    }

    public String getValue() {
        return mValue;
    }
}
