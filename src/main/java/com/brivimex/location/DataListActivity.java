package com.brivimex.location;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivimex.location.libs.ConfigEx;
import com.brivimex.location.libs.ItemDecorationEx;
import com.brivimex.location.libs.ThreadUtils;
import com.brivimex.location.libs.UtilsEx;
import com.brivimex.location.libs.bindAdapter;
import com.brivimex.location.libs.znzConfig;

import java.util.ArrayList;
import java.util.Map;

public class DataListActivity extends appActivity {
    private static final String TAG = "DATALOG";

    private Context mContext;
    private ProgressBar progress;

    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private ArrayList<Map<String, String>> arrayList;

    private TextView load_more;
    private TextView nothing;

    /**
     * The next page to request. It is advanced only when a response with what 1 arrives, so a
     * failed request retries the same page.
     */
    private int page = 1;   //页数从第一页开始
    /**
     * -1 means unknown until the first response; the end-of-data check below is skipped while
     * either value is not positive.
     */
    private int pages = -1;
    private int page_size = -1;

    private String user_name;
    private String user_pwd;
    private String ls_pwd;
    private long ls_pwd_time;

    private ConfigEx mConfig;

    private String[] strs = new String[]{"id", "record_time", "lat", "lnt", "speed", "alt"};
    private int[] ids = new int[]{R.id.item_id, R.id.item_record_time, R.id.item_lat, R.id.item_lnt, R.id.item_speed, R.id.item_alt};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar1);
        toolbar.setNavigationIcon(R.drawable.ic_left);
        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        init();
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void init() {
        mContext = this;
        mConfig = new ConfigEx(mContext);
        progress = (ProgressBar) findViewById(R.id.progress);

        load_more = (TextView) findViewById(R.id.load_more);
        nothing = (TextView) findViewById(R.id.nothing);

        // The activity must be started with these extras; without them getExtras() is null and
        // init() throws.
        Bundle b = getIntent().getExtras();
        user_name = b.getString("user_name");
        user_pwd = b.getString("user_pwd");
        ls_pwd = b.getString("ls_pwd");
        ls_pwd_time = b.getLong("ls_pwd_time");

        /**
         * help:
         * ListView 被 RecycleListView 所取代
         */
        recyclerView = (RecyclerView) findViewById(R.id.list_view_data);
        recyclerView.setHasFixedSize(true);
        //添加分割线
        recyclerView.addItemDecoration(new ItemDecorationEx(20, 10, 0, 10));

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(layoutManager);

        arrayList = new ArrayList<>();

        //设置适配器
        adapter = new bindAdapter(mContext, arrayList);
        recyclerView.setAdapter(adapter);

        load_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Appending "..." marks the load in progress; the handler restores the label after
                // every response.
                load_more.setText(load_more.getText() + "...");

                if (page_size > 0 && pages > 0) {
                    // Example: page_size 10 and pages 25. After three loads page is 4, and
                    // (4-1)*10 = 30 > 25, so no request is sent.
                    if ((page - 1) * page_size >= pages) {
                        UtilsEx.Toast(mContext, getString(R.string.nomore));
                        load_more.setText(R.string.load_more);
                        return;
                    }
                }

                load_more.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);

                // The request runs on a background thread and answers through mHandler.
                new ThreadUtils(new String[]{"", "page=" + page}, mConfig, mHandler, ThreadUtils.TYPE_GET_LOCATION_DATA_UCENTER, znzConfig.uc_center).start();
            }
        });

        // Loads the first page right away through the same path as a user click.
        load_more.callOnClick();
    }


    /**
     * Any what other than 1 shows the server's msg, or error1 for -1 (no answer). Every path hides
     * the progress bar and restores load_more, except an answer of no records.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle b = msg.getData();
            switch (msg.what) {
                default:
                    UtilsEx.Toast(mContext, msg.what == -1 ? mContext.getString(R.string.error1) : b.getString("msg"));
                    break;
                case 1:     //获取信息后给出接口返回消息
                    //更新列表
                    page++;

                    // parseInt throws on a missing or non-numeric value, so every response with
                    // what 1 must carry both fields.
                    pages = Integer.parseInt(b.getString("pages"));
                    page_size = Integer.parseInt(b.getString("page_size"));

                    String json = b.getString("list");

                    // Only the empty string is skipped; a null list still reaches the parser.
                    if (!"".equals(json)) {
                        // The adapter holds the list made in init(), so new rows appear only if
                        // the parser adds to that same instance.
                        arrayList = UtilsEx.parseJsonToArrList(mContext, arrayList, json);
                        adapter.notifyDataSetChanged();
                    }

                    // pages of 0 means no records, so the empty-state text stays visible.
                    if (pages != 0) {
                        nothing.setVisibility(View.GONE);
                    } else {
                        load_more.setVisibility(View.GONE);
                    }

                    UtilsEx.Toast(mContext, b.getString("msg"));

                    break;
            }

            progress.setVisibility(View.GONE);
            load_more.setText(R.string.load_more);
            if (msg.what != 1 || pages != 0) load_more.setVisibility(View.VISIBLE);
        }
    };


}
