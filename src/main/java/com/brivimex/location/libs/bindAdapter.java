/*
 * Shows location records, each a map with the keys id, lat, lnt, speed, alt and record_time, as
 * RecyclerView rows, and lets the user delete a record on the server. Without a listener, a long
 * press on a row shows or hides its delete button. Tapping that button opens a confirmation
 * dialog. On confirmation a ThreadUtils request starts with the row's id and the row's own
 * handler, and a success reply removes the row from the list. The adapter and every holder share
 * the one list object given to the constructor, so a removal in a holder changes the count the
 * adapter reports.
 */
package com.brivimex.location.libs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivimex.location.HandlerUtils;
import com.brivimex.location.R;

import java.util.ArrayList;
import java.util.Map;

public class bindAdapter extends RecyclerView.Adapter {
    /**
     * Optional. When it is set, it gets every click and replaces the built-in long-press toggle of
     * the delete button.
     */
    private OnRecyclerViewListener onRecyclerViewListener;
    private Context mContext;
    private LayoutInflater inflater;
    /**
     * The same object is handed to each holder, which removes deleted rows from it; the caller's
     * list changes too.
     */
    private ArrayList<Map<String, String>> arrayList;
    private static final String TAG = "bindAdapterLog";

    public void setOnRecyclerViewListener(OnRecyclerViewListener onRecyclerViewListener) {
        this.onRecyclerViewListener = onRecyclerViewListener;
    }

    public bindAdapter(Context ctx, ArrayList<Map<String, String>> arr) {
        this.mContext = ctx;
        this.arrayList = arr;
        inflater = LayoutInflater.from(mContext);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with a null root drops the XML root's layout params, so full-width params are
        // set below.
        View view = inflater.inflate(R.layout.list_item, null);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(lp);
        // The holder gets the adapter and the list so it can remove a row and call
        // notifyDataSetChanged itself.
        ViewHolder2 viewHolder = new ViewHolder2(view, this, arrayList);
        Log.d(TAG, "onCreateViewHolder");
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolder2 holder2 = (ViewHolder2) holder;
        // The position is kept for the delete request and the listener callbacks. A recycled row
        // starts without the delete button or spinner of the row it showed before.
        holder2.position = position;
        holder2.item_del.setVisibility(View.GONE);
        holder2.progress.setVisibility(View.GONE);
        holder2.item_id.setText(arrayList.get(position).get("id"));
        holder2.item_lat.setText(arrayList.get(position).get("lat"));
        holder2.item_lnt.setText(arrayList.get(position).get("lnt"));
        holder2.item_speed.setText(arrayList.get(position).get("speed"));
        holder2.item_alt.setText(arrayList.get(position).get("alt"));
        holder2.item_record_time.setText(arrayList.get(position).get("record_time"));
    }

    @Override
    public int getItemCount() {
        // Read live from the shared list, so a row removed by a holder is no longer counted.
        return arrayList.size();
    }

    public interface OnRecyclerViewListener {
        void onItemClick(View view, int position);

        /**
         * The result is returned from onLongClick; true consumes the long press.
         */
        boolean onItemLongClick(View view, int position);
    }

    class ViewHolder2 extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public View v;
        private ArrayList<Map<String, String>> arrayList;
        private bindAdapter adapter;
        public TextView item_id, item_lat, item_lnt, item_speed, item_alt, item_record_time, item_del;
        public ProgressBar progress;
        /**
         * Set only at bind time, so it goes stale until notifyDataSetChanged rebinds the rows.
         */
        public int position;
        /**
         * ArrayList.remove(Object) removes the first element equal to this map, and maps compare
         * by content, so of two rows with identical maps the earlier one goes.
         */
        private Map<String, String> delRow;
        /**
         * A separate ConfigEx per holder, built from the adapter's context and shared by the
         * handler and the request thread.
         */
        private ConfigEx mConfig = new ConfigEx(bindAdapter.this.mContext);

        /**
         * Each row has its own handler. TYPE_DEL_LOCATION_DATA means the delete succeeded and any
         * other value is shown as a failure. The spinner is hidden in both cases.
         */
        private HandlerUtils handler = new HandlerUtils(bindAdapter.this.mContext, mConfig) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case TYPE_DEL_LOCATION_DATA:
                        // Drops any further success messages still queued on this handler.
                        ViewHolder2.this.handler.removeMessages(TYPE_DEL_LOCATION_DATA);
                        // Removes the row whose delete was confirmed from the list the adapter
                        // shows, even if this holder shows another row by now, then redraws every
                        // row so the stored positions refresh.
                        ViewHolder2.this.arrayList.remove(ViewHolder2.this.delRow);
                        ViewHolder2.this.adapter.notifyDataSetChanged();
                        UtilsEx.Toast(bindAdapter.this.mContext, bindAdapter.this.mContext.getString(R.string.item_del_ok));
                        break;
                    default:
                        UtilsEx.Toast(bindAdapter.this.mContext, bindAdapter.this.mContext.getString(R.string.item_del_no));
                        break;
                }
                ViewHolder2.this.progress.setVisibility(View.GONE);
            }
        };

        public ViewHolder2(View view, bindAdapter badapter, ArrayList<Map<String, String>> arr) {
            super(view);
            v = view;
            item_id = (TextView) view.findViewById(R.id.item_id);
            item_record_time = (TextView) view.findViewById(R.id.item_record_time);
            item_lat = (TextView) view.findViewById(R.id.item_lat);
            item_lnt = (TextView) view.findViewById(R.id.item_lnt);
            item_speed = (TextView) view.findViewById(R.id.item_speed);
            item_alt = (TextView) view.findViewById(R.id.item_alt);
            item_del = (TextView) view.findViewById(R.id.item_del);
            progress = (ProgressBar) view.findViewById(R.id.progress);

            // Long press is caught on the whole row, but clicks only on the delete button.
            view.setOnLongClickListener(this);
            item_del.setOnClickListener(this);

            adapter = badapter;
            arrayList = arr;
        }

        @Override
        public void onClick(View v) {
            // The listener hears about the click before the dialog opens, with the same stored
            // position.
            if (onRecyclerViewListener != null)
                onRecyclerViewListener.onItemClick(v, position);
            // 删除记录
            if (v.getId() == item_del.getId()) {
                // 二次确认
                new AlertDialog.Builder(mContext).setTitle(R.string.item_del).setMessage(R.string.item_del2)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The spinner stays visible until the handler gets the result of
                                // the request, or the view is bound to a row again.
                                progress.setVisibility(View.VISIBLE);
                                // Looked up through the stored position, so the captured map is
                                // the row this view was last bound to.
                                delRow = arrayList.get(position);

                                // The second entry is "id=" plus the shown id, e.g. "id=42" for a
                                // row whose id is 42.
                                String[] strArray = {"", "id=" + item_id.getText()};
                                // The request type matches the success case the handler checks
                                // for, and the action is the location delete path.
                                new ThreadUtils(strArray, mConfig, handler, ThreadUtils.TYPE_DEL_LOCATION_DATA, znzConfig.location_del).start();
                            }
                        }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling also hides the delete button, so another long press is needed
                        // to bring it back.
                        item_del.setVisibility(View.GONE);
                    }
                }).show();
            }
            Log.d(TAG, "onClick" + item_id.getText());
        }

        @Override
        public boolean onLongClick(View v) {
            // Stays false when there is no listener, so the toggle does not consume the long
            // press.
            boolean bool = false;
            if (onRecyclerViewListener != null)
                bool = onRecyclerViewListener.onItemLongClick(v, position);
            else {
                // Flips the button: a visible button is hidden, a hidden one is shown.
                if (item_del.getVisibility() == View.VISIBLE) {
                    item_del.setVisibility(View.GONE);
                } else {
                    item_del.setVisibility(View.VISIBLE);
                }
                Log.d(TAG, "onLongClick");
            }
            return bool;
        }
    }
}
