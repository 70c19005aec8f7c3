/*
 * Tracks media downloads in one insertion-ordered map shared through a lazy singleton. postStatus
 * stores an entity, persists it through DbManager and pushes it to registered observers such as
 * DataWatcher subclasses. The other methods read or edit the map, and deleteDownloadEntity also
 * removes the database row.
 */
package com.caldanex.pencilenglish.download.notify;

import com.caldanex.pencilenglish.db.DbManager;
import com.caldanex.pencilenglish.db.entities.MediaEntity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;

public class DataChanger extends Observable {
    private static DataChanger mInstance;
    private LinkedHashMap<String, MediaEntity> mEntities;

    private DataChanger() {
        if (mEntities == null) {
            mEntities = new LinkedHashMap<>();
        }
    }

    public static synchronized DataChanger getInstance() {
        if (mInstance == null) {
            mInstance = new DataChanger();
        }
        return mInstance;
    }

    public void postStatus(MediaEntity entity) {
        // Keys are the id's string form (id 42 becomes "42"), so string lookups must match it;
        // reposting an id replaces the entity but keeps its map position.
        mEntities.put(String.valueOf(entity.getId()), entity);
        DbManager.getInstance().insertMedia(entity);
        // Without setChanged, notifyObservers returns without calling any observer.
        setChanged();
        notifyObservers(entity);
    }

    // Paused entities, partially downloaded ones first; null when there are none.
    public List<MediaEntity> queryNeedResumeEntities() {
        List<MediaEntity> entities = null;
        for (Map.Entry<String, MediaEntity> entry : mEntities.entrySet()) {
            if (entry.getValue().status == MediaEntity.DownloadStatus.paused) {
                if (entities == null) {
                    entities = new ArrayList<>();
                }
                if(entry.getValue().getCurrentLength()>0){
                    // Inserting at index 0 reverses partial entries: map order A partial, B empty,
                    // C partial yields C, A, B.
                    entities.add(0, entry.getValue());
                }else{
                    entities.add(entry.getValue());
                }
            }
        }
        return entities;
    }

    public MediaEntity queryEntityById(String id) {
        return mEntities.get(id);
    }

    /**
     * Changes only the map: nothing is persisted and no observer is notified.
     */
    public void addToEntitiesMap(String id, MediaEntity entity) {
        mEntities.put(id, entity);
    }

    public boolean containsEntity(String id) {
        return mEntities.containsKey(id);
    }

    public void deleteDownloadEntity(Long id) {
        mEntities.remove(String.valueOf(id));
        DbManager.getInstance().deleteMedia(id);
    }
}
