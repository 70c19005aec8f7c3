/*
 * Shows a list of topic entries with a count label above it. A caller passes the list in through
 * setValue. onCreateView inflates the layout and onActivityCreated looks up the two views. Each
 * onResume then rebuilds the label and a fresh adapter from whatever list is held at that moment,
 * so a setValue call made before a resume shows up on that resume.
 */
package com.caldanex.pencilenglish.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.caldanex.pencilenglish.R;
import com.caldanex.pencilenglish.adapter.CourseJoinAdapter;
import com.caldanex.pencilenglish.fragment.base.BaseVPFragment;
import com.caldanex.pencilenglish.module.course.CourseDetailModule;

import java.util.ArrayList;
import java.util.List;

public class CourseJoinListFragment extends BaseVPFragment {

	private View mContent;
	private TextView mCourseCountTv;
	private ListView mCourseListLv;
	/**
	 * Starts as an empty list, so initData shows a count of 0 and an empty list if setValue was
	 * never called.
	 */
	private List<CourseDetailModule.DataBean.TopisBean> topisBeans = new ArrayList<CourseDetailModule.DataBean.TopisBean>();


	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		mContext = getActivity();
		mContent = LayoutInflater.from(mContext).inflate(R.layout.fragment_course_join_list_layout, container, false);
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
		initData();
	}

	/**
	 * Relies on initView having run, which holds because onActivityCreated precedes onResume. The
	 * label is the size followed by a fixed suffix, so three entries give "3个课程".
	 */
	private void initData() {
		mCourseCountTv.setText(topisBeans.size() + "个课程");
		CourseJoinAdapter adapter = new CourseJoinAdapter(mContext, topisBeans);
		mCourseListLv.setAdapter(adapter);
	}

	private void initView() {
		mCourseCountTv = (TextView) mContent.findViewById(R.id.course_count_tv);
		mCourseListLv = (ListView) mContent.findViewById(R.id.course_list_lv);

	}

	/**
	 * Only replaces the held reference; nothing on screen changes until the next onResume runs
	 * initData.
	 */
	public void setValue(List<CourseDetailModule.DataBean.TopisBean> topisBeans) {
		this.topisBeans = topisBeans;

	}

}
