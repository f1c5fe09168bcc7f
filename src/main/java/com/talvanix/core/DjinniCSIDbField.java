package com.talvanix.core;

/**
 * This represents a single field in a record in the queried database.
 */
public final class DjinniCSIDbField {
    /**
     * The field's data type.
     */
    final DjinniCSIDbFieldType mType;

    /**
     * The field's integer value.
     */
    final long mIntValue;

    /**
     * The field's real number value.
     */
    final double mRealValue;

    /**
     * The field's string value.
     */
    final String mTextValue;

    /**
     * The field's binary value.
     */
    final byte[] mBinaryValue;

    /**
     * Tagged value: type says which of the four value fields holds data, and the others keep
     * whatever the caller passed.
     */
    public DjinniCSIDbField(
            DjinniCSIDbFieldType type,
            long intValue,
            double realValue,
            String textValue,
            byte[] binaryValue) {
        this.mType = type;
        this.mIntValue = intValue;
        this.mRealValue = realValue;
        this.mTextValue = textValue;
        this.mBinaryValue = binaryValue;
    }

    public DjinniCSIDbFieldType getType() {
        return mType;
    }

    /**
     * A long holds any 64-bit SQLite integer without narrowing.
     */
    public long getIntValue() {
        return mIntValue;
    }

    public double getRealValue() {
        return mRealValue;
    }

    public String getTextValue() {
        return mTextValue;
    }

    /**
     * Returns the stored array, not a copy, so callers who write to it change this field's value.
     */
    public byte[] getBinaryValue() {
        return mBinaryValue;
    }

    @Override
    public String toString() {
        return "DjinniCSIDbField{" +
                "mType=" + mType +
                ",mIntValue=" + mIntValue +
                ",mRealValue=" + mRealValue +
                ",mTextValue=" + mTextValue +
                ",mBinaryValue=" + mBinaryValue +
                "}";
    }
}
