/*
 * Sends download requests to DownloadService: each request becomes an Intent carrying the media
 * entity and an action code, and status updates come back through DataChanger observers. The
 * singleton registers its own watcher and starts the service once, at construction. Deleting an
 * unfinished media takes two steps: the id is marked and a cancel is sent, and the watcher removes
 * the file and row when a status for that id arrives. Add and resume clear the mark, and an
 * identical request repeated within MIN_OPERATE_INTERVAL is dropped.
 */
package com.caldanex.pencilenglish.download;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.caldanex.pencilenglish.db.DbManager;
import com.caldanex.pencilenglish.db.entities.CourseEntity;
import com.caldanex.pencilenglish.db.entities.MediaEntity;
import com.caldanex.pencilenglish.download.core.DownloadService;
import com.caldanex.pencilenglish.download.notify.DataChanger;
import com.caldanex.pencilenglish.download.notify.DataWatcher;
import com.caldanex.pencilenglish.download.utilities.DownloadConfig;

import java.util.Collections;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadManager {
    private static final String KEY_DOWNLOAD_ENTRY = "key_download_entry";
    private static final String KEY_DOWNLOAD_ACTION = "key_download_action";
    private static final int ACTION_ADD = 1;
    private static final int ACTION_RESUME = 3;
    private static final int ACTION_CANCEL = 4;
    private static final int ACTION_PAUSE_ALL = 5;
    private static final int ACTION_RESUME_ALL = 6;

    private static DownloadManager mInstance;
    private final Context mContext;
    /**
     * Time of the last accepted request for each "action:id" key, read and written only inside the
     * synchronized send.
     */
    private final HashMap<String, Long> mLastOperate = new HashMap<>();
    // Ids being cancelled: the file and row go after each status the service posts for them.
    private final Set<Long> mDeleting = Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>());

    /**
     * Receives every status update posted through DataChanger and ignores those whose id is not
     * marked for deletion.
     */
    private final DataWatcher mDeleteWatcher = new DataWatcher() {
        @Override
        public void notifyUpdate(MediaEntity entity) {
            if (mDeleting.contains(entity.getId())) {
                deleteFileAndRow(entity);
            }
        }
    };

    private DownloadManager(Context context) {
        // Keeps the application context, so the singleton does not hold on to whatever activity
        // called getInstance first.
        mContext = context.getApplicationContext();
        DataChanger.getInstance().addObserver(mDeleteWatcher);
        mContext.startService(new Intent(mContext, DownloadService.class));
    }

    public static synchronized DownloadManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new DownloadManager(context);
        }
        return mInstance;
    }

    public void add(MediaEntity entity) {
        send(ACTION_ADD, entity);
    }

    public void resume(MediaEntity entity) {
        send(ACTION_RESUME, entity);
    }

    public void pauseAll() {
        // A null entity gives the key "5:null" and an Intent without an entry, so each all-media
        // action has its own single debounce slot.
        send(ACTION_PAUSE_ALL, null);
    }

    public void resumeAll() {
        send(ACTION_RESUME_ALL, null);
    }

    public void addObserver(DataWatcher watcher) {
        DataChanger.getInstance().addObserver(watcher);
    }

    public void removeObserver(DataWatcher watcher) {
        DataChanger.getInstance().deleteObserver(watcher);
    }

    public void deleteMediaEntity(MediaEntity entity) {
        if (entity.status == MediaEntity.DownloadStatus.completed) {
            deleteFileAndRow(entity);
        } else {
            // postStatus re-inserts the row, so it is deleted once the cancel status arrives.
            mDeleting.add(entity.getId());
            send(ACTION_CANCEL, entity);
        }
    }

    public void deleteCourseEntity(CourseEntity course) {
        DbManager db = DbManager.getInstance();
        // Both the downloaded and the not-downloaded rows are walked, so each media of the course
        // is either deleted at once or marked and cancelled; the course row is removed right away,
        // without waiting for the cancels.
        for (MediaEntity media : db.queryDownloadedMedia(course.getName())) {
            deleteMediaEntity(media);
        }
        for (MediaEntity media : db.queryNotDownloadedMedia(course.getName())) {
            deleteMediaEntity(media);
        }
        db.deleteCourse(course.getTid());
    }

    private void deleteFileAndRow(MediaEntity entity) {
        // Deletes the file at the path derived from the URL, then has DataChanger drop the stored
        // entry for the id.
        DownloadConfig.getInstance().getDownloadDir(entity.getUrl()).delete();
        DataChanger.getInstance().deleteDownloadEntity(entity.getId());
    }

    private synchronized void send(int action, MediaEntity entity) {
        Long id = entity == null ? null : entity.getId();
        String key = action + ":" + id;
        long now = SystemClock.elapsedRealtime();
        Long last = mLastOperate.get(key);
        // Example: an add for id 42 at 1000 ms stores key "1:42"; another add for 42 before 1000 +
        // MIN_OPERATE_INTERVAL returns here, while a resume for 42 uses key "3:42" and goes
        // through.
        if (last != null && now - last < DownloadConfig.MIN_OPERATE_INTERVAL) {
            return;
        }
        mLastOperate.put(key, now);
        // Adding or resuming withdraws an earlier delete, so the next status for that id does not
        // remove the new download.
        if (action == ACTION_ADD || action == ACTION_RESUME) {
            mDeleting.remove(id);
        }
        Intent intent = new Intent(mContext, DownloadService.class);
        intent.putExtra(KEY_DOWNLOAD_ENTRY, entity);
        intent.putExtra(KEY_DOWNLOAD_ACTION, action);
        mContext.startService(intent);
    }
}
