/*
 * Adapts Observable callbacks into typed notifyUpdate calls, so subclasses only handle MediaEntity
 * payloads; any other payload is ignored.
 */
package com.caldanex.pencilenglish.download.notify;

import com.caldanex.pencilenglish.db.entities.MediaEntity;

import java.util.Observable;
import java.util.Observer;

public abstract class DataWatcher implements Observer {
    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof MediaEntity) {
            notifyUpdate((MediaEntity) data);
        }

    }

    public abstract void notifyUpdate(MediaEntity entity);
}
