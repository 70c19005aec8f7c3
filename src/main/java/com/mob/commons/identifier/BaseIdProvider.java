package com.mob.commons.identifier;

import android.content.Context;

/**
 * Source of four device identifiers, read through the given context.
 */
public abstract class BaseIdProvider {
    protected Context context;

    public BaseIdProvider(Context context) {
        this.context = context;
    }

    public abstract String getPrimaryId();

    public abstract String getSecondaryId();

    public abstract String getTertiaryId();

    public abstract String getQuaternaryId();
}
