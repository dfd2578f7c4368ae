/*
 * Binds a list of Task objects to list rows. getView inflates item_upload_task only when no
 * recycled row is offered, keeps that row's views in a ViewHolder stored as the row's tag, and
 * fills them from the task at that position. The adapter keeps the caller's list reference, so
 * adding or removing tasks there changes getCount and the rows, and the caller must then call
 * notifyDataSetChanged.
 */
package com.valvivo.ieepteacher.taskmanager.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valvivo.ieepteacher.R;
import com.valvivo.ieepteacher.taskmanager.entity.Task;

import java.util.ArrayList;

public class TaskAdapter extends BaseAdapter {

    Context context;
    ArrayList<Task> mDatas;

    public TaskAdapter(Context context, ArrayList<Task> mDatas) {
        this.context = context;
        this.mDatas = mDatas;
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public Object getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so a task's id shifts whenever a task before it is
        // removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // A null convertView means there is no recycled row to reuse. Otherwise the holder saved
        // in the row's tag is reused, which skips the findViewById lookups.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_upload_task, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.setData(mDatas.get(position));

        return convertView;
    }

    class ViewHolder {
        private final TextView tvTitle;
        private final TextView tvContent;
        private final TextView tvProgress;
        private final ProgressBar progressBar;

        public ViewHolder(View view) {
            tvTitle = (TextView) view.findViewById(R.id.tv_task_title);
            tvContent = (TextView) view.findViewById(R.id.tv_task_content);
            tvProgress = (TextView) view.findViewById(R.id.tv_task_progress);
            progressBar = (ProgressBar) view.findViewById(R.id.progress_bar_task);
            // Progress values are treated as percentages out of 100, matching the "%" label
            // written in setData.
            progressBar.setMax(100);
        }

        public void setData(Task task) {
            int type = task.getType();
            String title = "";
            // Types 1, 2 and 3 each get their own title; any other type leaves the title empty.
            switch (type) {
                case 1:
                    title = "正在保存";
                    break;
                case 2:
                    title = "上传文件";
                    break;
                case 3:
                    title = "视频转码";
                    break;
            }

            tvTitle.setText(title);
            tvContent.setText(task.getContent());
            // The same number fills both the label and the bar. For example, 45 shows "45%" and a
            // bar filled 45 of 100.
            tvProgress.setText(task.getTaskProgress() + "%");
            progressBar.setProgress(task.getTaskProgress());

        }

    }

}
