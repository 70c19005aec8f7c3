/*
 * Shows media downloads as rows, each read from a MediaEntity in the list given to the
 * constructor, with a name, a progress bar, a status hint, a size line and a retry control.
 * getView recycles rows through a ViewHolder tag and maps the entity's status to hint text. Retry
 * is shown only for the error status. Tapping retry passes the same entity to resume on the
 * DownloadManager singleton. The list must be non-null, because getCount and getItem read it
 * directly.
 */
package com.caldanex.pencilenglish.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.caldanex.pencilenglish.R;
import com.caldanex.pencilenglish.application.IApplication;
import com.caldanex.pencilenglish.db.entities.MediaEntity;
import com.caldanex.pencilenglish.download.DownloadManager;
import com.caldanex.pencilenglish.util.Util;

import java.util.List;

public class NotDownloadedAdapter extends BaseAdapter {

	private List<MediaEntity> mediaEntities;

	public NotDownloadedAdapter(List<MediaEntity> mediaEntities) {
		this.mediaEntities = mediaEntities;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final MediaEntity entity = mediaEntities.get(position);
		ViewHolder viewHolder;
		if (null == convertView) {
			convertView = LayoutInflater.from(IApplication.getInstance()).inflate(R.layout.item_not_download_media_list_layout,
					parent, false);
			viewHolder = new ViewHolder();
			viewHolder.title = (TextView) convertView.findViewById(R.id.title_tv);
			viewHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.progress);
			viewHolder.hint = (TextView) convertView.findViewById(R.id.hint_tv);
			viewHolder.currentSize = (TextView) convertView.findViewById(R.id.current_size_tv);
			viewHolder.retry = (TextView) convertView.findViewById(R.id.retry_tv);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Max is set before progress because a ProgressBar clamps progress to its current max. If
		// a recycled row had a smaller old max, the new value would otherwise be cut short.
		viewHolder.progressBar.setMax(entity.getTotalLength());
		viewHolder.progressBar.setProgress(entity.getCurrentLength());
		viewHolder.title.setText(entity.getName());
		switch (entity.status) {
			case connecting:
				viewHolder.hint.setText("连接中");
				viewHolder.retry.setVisibility(View.GONE);
				break;
			case downloading:
				viewHolder.hint.setText("下载中");
				viewHolder.retry.setVisibility(View.GONE);
				break;
			case paused:
				viewHolder.hint.setText("已暂停");
				viewHolder.retry.setVisibility(View.GONE);
				break;
			case error:
				viewHolder.hint.setText("下载失败");
				viewHolder.retry.setVisibility(View.VISIBLE);
				break;
			case waiting:
				viewHolder.hint.setText("等待中");
				viewHolder.retry.setVisibility(View.GONE);
				break;
			case completed:
				viewHolder.hint.setText("下载成功");
				viewHolder.retry.setVisibility(View.GONE);
				break;
			// Any other status leaves the hint and the retry control as the recycled row last had
			// them.
			default:
				break;
		}
		// Both lengths go through Util.formatFileSize and are joined as "current / total".
		viewHolder.currentSize.setText(Util.formatFileSize(entity.getCurrentLength()) + " / "
				+ Util.formatFileSize(entity.getTotalLength()));
		// The listener is replaced on every bind, so a recycled row resumes the entity it now
		// shows rather than the one it showed before.
		viewHolder.retry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DownloadManager.getInstance(IApplication.getInstance()).resume(entity);
			}
		});
		return convertView;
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
		TextView hint;
		TextView currentSize;
		TextView retry;
		ProgressBar progressBar;
	}
}
