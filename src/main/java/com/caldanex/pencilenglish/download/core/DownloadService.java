/*
 * An Android service that schedules media downloads. It runs at most
 * DownloadConfig.MAX_DOWNLOAD_TASKS DownloadTasks at once, keyed by entity id, and holds any
 * others in a first-in-first-out waiting queue. Commands arrive as start intents carrying an
 * entity and an action code, which doAction dispatches to add, pause, resume or cancel one entity,
 * or to pause or resume all of them. Tasks report status through mHandler; a cancel, error, paused
 * or completed status frees a slot through checkNext, and every status is forwarded to
 * DataChanger. onCreate reloads stored media and caches each entity in DataChanger so later
 * intents reuse the cached object.
 */
package com.caldanex.pencilenglish.download.core;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import androidx.annotation.Nullable;

import com.caldanex.pencilenglish.db.DbManager;
import com.caldanex.pencilenglish.db.entities.MediaEntity;
import com.caldanex.pencilenglish.download.notify.DataChanger;
import com.caldanex.pencilenglish.download.utilities.DownloadConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * 下载管理核心类
 * 1、管理所有下载信息
 * 2、调用分发下载动作
 */
public class DownloadService extends Service {
    /**
     * Running tasks, keyed by String.valueOf(entity id); the map's size is compared with
     * DownloadConfig.MAX_DOWNLOAD_TASKS to decide whether a new entity starts or waits.
     */
    private HashMap<String, DownloadTask> mDownloadingTasks;
    /**
     * Entities waiting for a free slot, added at the tail by offer and taken from the head by
     * poll.
     */
    private LinkedBlockingDeque<MediaEntity> mWaitingQueue;
    /**
     * One cached pool is shared by every DownloadTask so their work runs off the main thread.
     */
    private ExecutorService mExecutors;
    /**
     * A Handler built without a Looper binds to the thread creating the service, the main thread,
     * so status messages and onStartCommand take turns on that one thread when they touch the map
     * and queue.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MediaEntity entity = (MediaEntity) msg.obj;
            // Only these end states free a slot; any other status is just forwarded below.
            switch (entity.status) {
                case cancel:
                case error:
                case paused:
                case completed:
                    // 开启等待队列中下载
                    checkNext(entity);
                    break;

            }
            DataChanger.getInstance().postStatus(entity);
        }
    };

    private void checkNext(MediaEntity entity) {
        Log.e("CheckNext",entity.getName()+"    "+mDownloadingTasks.size());
        Log.e("CheckWait",entity.getName()+"    "+mWaitingQueue.size());
        // The cast holds because Executors.newCachedThreadPool returns a ThreadPoolExecutor.
        Log.e("CheckExecutor", entity.getName()+"    "+((ThreadPoolExecutor)mExecutors).getActiveCount());
        Log.e("CheckTask", entity.getName()+"    "+(mDownloadingTasks.containsKey(String.valueOf(entity.getId()))));
        // After this the map has lost this entity's task. A task paused or cancelled earlier is
        // not found; a task started since then keeps its entry and its slot.
        if (mDownloadingTasks.containsKey(String.valueOf(entity.getId()))) {
            mDownloadingTasks.remove(String.valueOf(entity.getId()));
        }else {
            Log.e("error-check-next","not found entity in tasks");
        }

        // The queue is first in, first out, so the oldest waiting entity starts next, once the slot
        // is free.
        MediaEntity next = mDownloadingTasks.isEmpty() ? mWaitingQueue.poll() : null;
        if (next != null) {
            addDownloadEntity(next);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (mExecutors == null) {
            mExecutors = Executors.newCachedThreadPool();
        }
        if (mDownloadingTasks == null) {
            mDownloadingTasks = new HashMap<>();
        }

        if (mWaitingQueue == null) {
            mWaitingQueue = new LinkedBlockingDeque<>();
        }
        List<MediaEntity> allMedia = DbManager.getInstance().queryAllMedia();
        if (allMedia != null) {
            Log.e("status_size", allMedia.size() + "");
            for (MediaEntity entity : allMedia) {
                // A download cut off by the process ending is marked paused and then passed back
                // to addDownloadEntity, which starts it or queues it as waiting.
                if (entity.status == MediaEntity.DownloadStatus.downloading || entity.status == MediaEntity.DownloadStatus.waiting) {
                    Log.e("status0", entity.status + "");
                    entity.status = MediaEntity.DownloadStatus.paused;
                    addDownloadEntity(entity);
                }
                Log.e("status1", entity.status + " Id : " + entity.getId());
                // Every stored entity is cached, not only the restarted ones, so onStartCommand
                // can swap an intent's copy for the cached object that holds its progress.
                DataChanger.getInstance().addToEntitiesMap(String.valueOf(entity.getId()), entity);
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int action;
        MediaEntity mediaEntity;
        if (intent != null) {
            mediaEntity = (MediaEntity) intent.getSerializableExtra("key_download_entry");
            // Only an entity already known to DataChanger is replaced; a new one is used as it
            // came in the intent.
            if (mediaEntity != null && DataChanger.getInstance().containsEntity(String.valueOf(mediaEntity.getId()))) {
                // 如果是当前继续的，从缓存中获取其进度
                mediaEntity = DataChanger.getInstance().queryEntityById(String.valueOf(mediaEntity.getId()));
            }
            // The default of -1 matches no case in doAction, so an intent without an action does
            // nothing.
            action = intent.getIntExtra("key_download_action", -1);
            doAction(action, mediaEntity);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Codes: 1 add, 2 pause, 3 resume, 4 cancel, 5 pause all, 6 resume all; any other code is
     * ignored.
     */
    private void doAction(int action, MediaEntity entity) {
        switch (action) {
            case 1:
                addDownloadEntity(entity);
                break;
            case 2:
                pauseDownload(entity);
                break;
            case 3:
                resumeDownload(entity);
                break;
            case 4:
                cancelDownload(entity);
                break;
            case 5:
                pauseAll();
                break;
            case 6:
                resumeAll();
                break;

        }
    }

    private void resumeAll() {
        // Each entity goes through the slot check in turn; with a limit of 1 and three entities,
        // the first starts and the other two are queued as waiting.
        List<MediaEntity> downloadEntities = DataChanger.getInstance().queryNeedResumeEntities();
        if (downloadEntities != null) {
            for (MediaEntity entity : downloadEntities) {
                addDownloadEntity(entity);
            }
        }
    }

    private void pauseAll() {
        Log.e("PauseAll", "WaitingSize: " + mWaitingQueue.size());
        // Drains the queue, posting paused directly to DataChanger rather than through mHandler,
        // so checkNext does not run for these.
        while (mWaitingQueue.iterator().hasNext()) {
            MediaEntity entity = mWaitingQueue.poll();
            entity.status = MediaEntity.DownloadStatus.paused;
            DataChanger.getInstance().postStatus(entity);
        }
        Log.e("PauseAll", "DownloadingSize: " + mDownloadingTasks.size());
        // Clearing the map after pausing means that when the paused statuses reach the handler,
        // checkNext finds no entry, and with the queue just drained it starts nothing.
        for (Map.Entry<String, DownloadTask> entry : mDownloadingTasks.entrySet()) {
            DownloadTask entryValue = entry.getValue();
            entryValue.pause();
        }
        mDownloadingTasks.clear();
    }

    private void resumeDownload(MediaEntity entity) {
        addDownloadEntity(entity);
    }

    private void cancelDownload(MediaEntity entity) {
        // The entry is removed before cancel, so when the cancel status reaches the handler,
        // checkNext finds no entry and starts the next waiting entity if no task holds the slot.
        DownloadTask downloadTask = mDownloadingTasks.remove(String.valueOf(entity.getId()));
        // An entity with no running task may still be waiting; it leaves the queue and its cancel
        // status is posted directly without involving the handler.
        if (downloadTask != null) {
            downloadTask.cancel();
        } else {
            mWaitingQueue.remove(entity);
            entity.status = MediaEntity.DownloadStatus.cancel;
            DataChanger.getInstance().postStatus(entity);
        }
    }

    private void pauseDownload(MediaEntity entity) {
        // Removing the entry before pause() follows the same reasoning as cancelDownload: the
        // later paused status finds no entry in checkNext.
        DownloadTask downloadTask = mDownloadingTasks.remove(String.valueOf(entity.getId()));
        if (downloadTask != null) {
            downloadTask.pause();
        } else {
            mWaitingQueue.remove(entity);
            entity.status = MediaEntity.DownloadStatus.paused;
            DataChanger.getInstance().postStatus(entity);
        }
    }

    private void addDownloadEntity(MediaEntity entity) {
        Log.e("size", mDownloadingTasks.size() + "   " + entity.getName());
        // An id already in the map is downloading already, so it gets no second task.
        if (!mDownloadingTasks.containsKey(String.valueOf(entity.getId()))) {
            int size = mDownloadingTasks.size();
            DownloadConfig.getInstance();
            // 同时只下载一个任务，其余进入等待队列
            if (size >= DownloadConfig.MAX_DOWNLOAD_TASKS) {
                mWaitingQueue.offer(entity);
                entity.status = MediaEntity.DownloadStatus.waiting;
                DataChanger.getInstance().postStatus(entity);
                return;
            }
        } else {
            return;
        }
        // Reached only when the id has no task yet and a slot is free.
        startDownload(entity);

    }

    /**
     * 开始一个新的下载任务
     */
    private void startDownload(MediaEntity entity) {
        DownloadTask downloadTask = new DownloadTask(entity, mHandler, mExecutors);
        // The entry is stored before start() so the slot is counted at once and checkNext can find
        // this task when it ends.
        mDownloadingTasks.put(String.valueOf(entity.getId()), downloadTask);
        downloadTask.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Running tasks stop and waiting entities are marked paused; no new task starts after this.
        pauseAll();
        // shutdown() lets submitted work finish but the pool accepts no new tasks.
        mExecutors.shutdown();
        Log.e("Service", "onDestroy");
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound; it is driven only through start
        // intents.
        return null;
    }
}
