/*
 * Lists the lessons (Ales) of a course held in a CourseDetailModule, with a lesson count, a sort
 * toggle and a download action. setValue supplies the module. Each onResume sorts the lesson list
 * in the current order and binds a new adapter over that same list. The sort button flips
 * mCurrentState, re-sorts the shared list and only notifies the existing adapter, so the adapter
 * from the last onResume must be the one on screen. The download button opens DownloadActivity
 * only when a token is stored and the course is marked bought.
 */
package com.caldanex.pencilenglish.fragment;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.caldanex.pencilenglish.R;
import com.caldanex.pencilenglish.activity.DownloadActivity;
import com.caldanex.pencilenglish.adapter.CourseListAdapter;
import com.caldanex.pencilenglish.application.IApplication;
import com.caldanex.pencilenglish.fragment.base.BaseVPFragment;
import com.caldanex.pencilenglish.module.course.CourseDetailModule;
import com.caldanex.pencilenglish.module.user.UserInfoModule;
import com.caldanex.pencilenglish.util.SharePreferenceUtil;
import com.caldanex.pencilenglish.util.Util;

public class CourseListFragment extends BaseVPFragment implements View.OnClickListener {

	private static final int STATE_POSITIVE = 1;
	private static final int STATE_FLASHBACK = 2;

	/**
	 * Starts ascending. initData sorts by it, so a resume keeps the order the user chose.
	 */
	private int mCurrentState = STATE_POSITIVE;

	private View mContent;

	private TextView mCourseCountTv;
	private ListView mCourseListLv;

	private TextView mSortTv;

	private TextView mDownloadTv;

	/**
	 * Null until setValue is called; initData and the sort click both skip their work while it or
	 * its data is null.
	 */
	private CourseDetailModule module;

	/**
	 * Set in initData from the module result and read by the download click, so it stays false
	 * until a resume has run with a module present.
	 */
	private boolean isBought;

	/**
	 * Built in initData over the module's own lesson list; the sort click re-sorts that list and
	 * calls notifyDataSetChanged instead of creating a new adapter.
	 */
	private CourseListAdapter adapter;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		mContext = getActivity();
		mContent = LayoutInflater.from(mContext).inflate(R.layout.fragment_course_list_layout, container, false);
		return mContent;
	}


	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initView();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume. It re-sorts in the current order and builds a new adapter each time.
		initData();
	}

	private void initData() {
		// The count label uses the lesson list size, so 12 lessons give "共12课时".
		if (module != null && module.getData() != null) {
			mCourseCountTv.setText("共" + String.valueOf(module.getData().getAles().size()) + "课时");
			// The course counts as bought only when the result data is exactly the string "0"; any
			// other value, including null, gives false.
			if ("0".equals(module.getResult().getData())) {
				isBought = true;
			} else {
				isBought = false;
			}
			if (mCurrentState == STATE_POSITIVE) {
				// Each sort helper receives the list itself with the inclusive index range 0 to
				// size - 1, and the adapter below is handed that same list.
				Util.positiveSort(module.getData().getAles(), 0, module.getData().getAles().size() - 1);
			} else {
				Util.flashbackSort(module.getData().getAles(), 0, module.getData().getAles().size() - 1);
			}
			adapter = new CourseListAdapter(mContext, module.getData().getAles(), isBought, module.getData().getTid(), module.getData().getTitle(), module.getData().getImg());
			mCourseListLv.setAdapter(adapter);
		}
		// Listeners are attached even without a module. The sort click then does nothing, and the
		// download click can only reach the module when isBought is true, which requires a module.
		mSortTv.setOnClickListener(this);
		mDownloadTv.setOnClickListener(this);
	}

	private void initView() {
		mCourseCountTv = (TextView) mContent.findViewById(R.id.course_count_tv);
		mCourseListLv = (ListView) mContent.findViewById(R.id.course_list_lv);
		mSortTv = (TextView) mContent.findViewById(R.id.sort_tv);
		mDownloadTv = (TextView) mContent.findViewById(R.id.download_tv);
	}

	public void setValue(CourseDetailModule module) {
		this.module = module;

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.sort_tv:

				if (module != null && module.getData() != null) {
					// Each click flips the state, re-sorts the list into the new order, and sets
					// the button's icon and label for that order; a second click returns to the
					// first state.
					if (mCurrentState == STATE_POSITIVE) {
						mCurrentState = STATE_FLASHBACK;
						Util.flashbackSort(module.getData().getAles(), 0, module.getData().getAles().size() - 1);
						adapter.notifyDataSetChanged();
						// Bounds must be set because setCompoundDrawables uses the drawable's
						// existing bounds; here they are the drawable's minimum width and height.
						Drawable drawable = getResources().getDrawable(R.drawable.icon_reverse_order_xxhdpi);
						drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
						mSortTv.setCompoundDrawables(drawable, null, null, null);
						mSortTv.setText("倒序");
					} else {
						mCurrentState = STATE_POSITIVE;
						Util.positiveSort(module.getData().getAles(), 0, module.getData().getAles().size() - 1);
						adapter.notifyDataSetChanged();
						Drawable drawable = getResources().getDrawable(R.drawable.icon_positive_sequence_xxhdpi);
						drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
						mSortTv.setCompoundDrawables(drawable, null, null, null);
						mSortTv.setText("正序");
					}
				}

				break;
			case R.id.download_tv:
				UserInfoModule.DataBean userInfo = SharePreferenceUtil.getUserInfo(IApplication.getInstance());
				// A stored token equal to the literal text "null" counts as not logged in and
				// shows a login prompt. The purchase check only applies after that.
				if ("null".equals(userInfo.getToken())) {

					Util.showShortToast(IApplication.getInstance(), "抱歉，请先登录~");
				} else if (!isBought) {
					Util.showShortToast(IApplication.getInstance(), "抱歉，请先购买课程~");
				} else {
					Intent intent = new Intent(mContext, DownloadActivity.class);
					// DownloadActivity receives tid as an int and the title and image as strings;
					// String.valueOf turns a null title or image into the text "null".
					Bundle bundle = new Bundle();
					bundle.putInt("tid", module.getData().getTid());
					bundle.putString("course_name", String.valueOf(module.getData().getTitle()));
					bundle.putString("img", String.valueOf(module.getData().getImg()));
					intent.putExtras(bundle);
					startActivity(intent);
				}
				break;

		}

	}

}
