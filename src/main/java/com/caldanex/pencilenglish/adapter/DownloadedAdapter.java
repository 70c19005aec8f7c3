/*
 * Lists one course's downloaded media, each row holding a swipe menu with a delete button. Delete
 * closes the menu, removes the entity through DownloadManager, refills the held list from
 * DbManager's downloaded query for the same course, and calls notifyDataSetChanged. Tapping the
 * row content opens a local audio or video screen, chosen from text in the media URL, and passes
 * the whole entity as "media".
 */
package com.caldanex.pencilenglish.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mcxtzhang.swipemenulib.SwipeMenuLayout;
import com.caldanex.pencilenglish.R;
import com.caldanex.pencilenglish.activity.CourseVideoActivity;
import com.caldanex.pencilenglish.activity.LocalVoiceActivity;
import com.caldanex.pencilenglish.application.IApplication;
import com.caldanex.pencilenglish.db.DbManager;
import com.caldanex.pencilenglish.db.entities.MediaEntity;
import com.caldanex.pencilenglish.download.DownloadManager;
import com.caldanex.pencilenglish.util.Util;

import java.util.List;

public class DownloadedAdapter extends BaseAdapter{

    private final Context mContext;

    /**
     * Held by reference and rewritten in place on delete, so a caller sharing this list sees it
     * change.
     */
    private List<MediaEntity> mediaEntities;

    public DownloadedAdapter(Context context, List<MediaEntity> entities) {
        this.mContext = context;
        this.mediaEntities = entities;
    }

    @Override
    public int getCount() {
        return mediaEntities.size();
    }

    @Override
    public Object getItem(int position) {
        return mediaEntities.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    static class ViewHolder {
        TextView title;

        TextView size;

        TextView time;

        Button delete;

        SwipeMenuLayout swipeMenuLayout;

        LinearLayout content;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Captured per bind, so both click listeners act on the entity this row showed when it was
        // bound.
        final MediaEntity entity = mediaEntities.get(position);
        final ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(IApplication.getInstance()).inflate(R.layout.item_download_media_list_layout,
                    parent, false);
            viewHolder = new ViewHolder();
            viewHolder.title = convertView.findViewById(R.id.title_tv);
            viewHolder.size = convertView.findViewById(R.id.size_tv);
            viewHolder.time = convertView.findViewById(R.id.time_tv);
            viewHolder.delete = convertView.findViewById(R.id.delete_btn);
            viewHolder.swipeMenuLayout = convertView.findViewById(R.id.swipe_layout);
            viewHolder.content = convertView.findViewById(R.id.content_item);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.title.setText(mediaEntities.get(position).getName());
        viewHolder.size.setText(Util.formatFileSize(mediaEntities.get(position).getTotalLength()));
        viewHolder.time.setText(mediaEntities.get(position).getTime());

        viewHolder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The swipe menu is closed before the entity is deleted and the list rebuilt.
                viewHolder.swipeMenuLayout.quickClose();
                DownloadManager.getInstance(IApplication.getInstance()).deleteMediaEntity(entity);

                // The list is rebuilt from the database rather than by removing one item, so it
                // matches what the query returns after the delete. An empty result leaves an empty
                // list.
                List<MediaEntity> entities = DbManager.getInstance().queryDownloadedMedia(entity.getCourseName());
                mediaEntities.clear();
                if (entities.size() > 0) {
                    for (MediaEntity item : entities) {
                        mediaEntities.add(item);
                    }
                }
                DownloadedAdapter.this.notifyDataSetChanged();
            }
        });

        viewHolder.content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The type comes from substrings anywhere in the URL. A URL containing mp3 or m4a
                // opens the audio screen, one with only mp4 opens the video screen, and any other
                // opens nothing. For example, a path ending in .m4a goes to LocalVoiceActivity.
                if (entity.getUrl().contains("mp3") || entity.getUrl().contains("m4a")) {
                    Intent intent = new Intent(mContext, LocalVoiceActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("media", entity);
                    intent.putExtras(bundle);
                    mContext.startActivity(intent);
                } else if (entity.getUrl().contains("mp4")) {
                    Intent intent = new Intent(mContext, CourseVideoActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("media", entity);
                    intent.putExtras(bundle);
                    mContext.startActivity(intent);
                }
            }
        });
        return convertView;
    }
}
