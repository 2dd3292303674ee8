/*
 * Fetches a list of avatar images from the server, optionally filtered by a search keyword, and
 * shows them as a grid; tapping a thumbnail that finished loading returns it to the caller as the
 * activity result. onCreate builds the views and starts the first load. The search action, the
 * cancel button and pull-to-refresh each clear the adapter and call loadItems again. loadItems
 * runs the request on a background thread and posts the outcome to the main thread through
 * guiThreadHandler, which resets bLoading, hides the spinner and appends the parsed items to
 * ItemAdapter.
 */
package com.dalsabex.skinseedmessenger.settings;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalsabex.skinseedmessenger.R;
import com.dalsabex.skinseedmessenger.managers.NetworkManager;
import com.dalsabex.skinseedmessenger.utils.Helper;
import com.dalsabex.skinseedmessenger.utils.JsonHelper;
import com.dalsabex.skinseedmessenger.utils.ResolutionUtils;
import com.dalsabex.skinseedmessenger.utils.UIUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.Logger;

public class AvatarListActivity extends AppCompatActivity {

    private Context mContext;
    private ItemAdapter mAdapter;
    private String mKeyword;
    private RecyclerView mGridView;
    private TextView mEmptyMessage;
    private EditText mSearchBar;
    private RecyclerView.LayoutManager mLayoutManager;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private Handler guiThreadHandler;
    /**
     * Set to true just before a request starts and back to false only in the main-thread
     * completion callback; while it is true, further loadItems calls start no new request.
     */
    private boolean bLoading; // 현재 목록을 불러오는지 여부를 체크하는 변수

    private ProgressDialog mProgressBar;

    /**
     * Uses the typed text as the new keyword and empties the grid before reloading, because
     * parsingItems appends rather than replaces. If a load is still running, loadItems returns
     * without sending a request for the new keyword. Returning false leaves the editor's default
     * action handling in place.
     */
    private TextView.OnEditorActionListener mSearchAction = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
            mKeyword = textView.getText().toString();
            Logger.W(Logger.getTag(), "Search  : " + mKeyword);
            mAdapter.clear();
            mAdapter.notifyDataSetChanged();
            loadItems();
            Helper.hideKeyboard((Activity) mContext);
            return false;
        }
    };

    private SwipeRefreshLayout.OnRefreshListener mRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // Reloading waits 1000 ms, then turns the indicator back on before onItemRefresh runs.
            mSwipeRefreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mSwipeRefreshLayout.setRefreshing(true);
                    onItemRefresh();
                }
            }, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_avatar_list);

        mContext = this;

        InitUI();
        loadItems();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bResult = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                bResult = super.onOptionsItemSelected(item);
                break;
        }
        return bResult;
    }

    /**
     * Drops every callback still queued on guiThreadHandler, so a network result or dialog toggle
     * posted after finishing never touches this screen's views.
     */
    @Override
    public void finish() {
        super.finish();
        guiThreadHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroy() {
        // A dialog still showing when the activity is destroyed would leak its window, so it is
        // dismissed first.
        if (mProgressBar != null && mProgressBar.isShowing() == true)
            mProgressBar.dismiss();
        super.onDestroy();
    }

    private void InitUI() {
        // 액션 바 생성
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        String title = getString(R.string.search_faces_list_title);
        if (title != null) {
            getSupportActionBar().setTitle(title);
        }

        // Bound to the main looper; every view change caused by the network callback is posted
        // through this handler.
        guiThreadHandler = new Handler(getMainLooper());

        /**
         * 화면에 보이는 열의 개수를 계산
         */
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Integer division drops the remainder, so each column is at least 90 dp wide. For
        // example, a 1080 px wide screen where 90 dp equals 270 px gives 4 columns.
        int columnCount = size.x / ResolutionUtils.dpToPx(90); // 각 열의 넓이가 최소 90dp가 되도록 한다.

        /**
         * 보여질 화면을 정의
         */
        mGridView = (RecyclerView) findViewById(R.id.gv_list);
        mLayoutManager = new GridLayoutManager(mContext, columnCount);
        mGridView.setLayoutManager(mLayoutManager);
        mAdapter = new ItemAdapter(mContext, columnCount);
        mGridView.setAdapter(mAdapter);
        mGridView.setHasFixedSize(false);

        mEmptyMessage = (TextView) findViewById(R.id.empty_message);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh);
        mSwipeRefreshLayout.setOnRefreshListener(mRefreshListener);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);

        mSearchBar = (EditText) findViewById(R.id.search_bar);
        mSearchBar.setOnEditorActionListener(mSearchAction);
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 입력창을 비운다.
                mKeyword = null;
                mSearchBar.setText("");
                mSearchBar.clearFocus();
                mAdapter.clear();
                mAdapter.notifyDataSetChanged();
                loadItems();
            }
        });
    }

    /**
     * 새로고침 시 목록을 비우고 서버에서 다시 불러옴
     */
    private void onItemRefresh() {
        // Clearing first makes the reload replace the list instead of appending to it.
        mAdapter.clear();
        mAdapter.notifyDataSetChanged();
        Logger.W(Logger.getTag(), "Refresh........");
        loadItems(); // Async라서 background에서 list 받아옴(loadItems()에서 Thread로 구성됨)
    }

    private void loadItems() {
        // A request is already in flight, so this call only stops the refresh indicator and syncs
        // the empty message with the current item count. Without this, the indicator would keep
        // spinning.
        if (bLoading == true) {
            if (mSwipeRefreshLayout.isRefreshing() == true)
                mSwipeRefreshLayout.setRefreshing(false);
            showEmptyMessage(mAdapter.getItemCount() == 0);
            return;
        }
        bLoading = true;
        showProgress();
        new Thread() {
            @Override
            public void run() {
                // mKeyword is null on the first load and after cancel. The listener may be called
                // on any thread, so all of its work is posted to the main thread.
                NetworkManager.getInstance().getAvatarWithSearch(mKeyword, new NetworkManager.OnCompleteListener() {
                    @Override
                    public void onComplete(final boolean bSuccess, String cursor, final Object result) {
                        guiThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                bLoading = false;
                                hideProgress();
                                if (mSwipeRefreshLayout.isRefreshing() == true)
                                    mSwipeRefreshLayout.setRefreshing(false);
                                // On success the result is read as a JSONArray, and on failure as
                                // a JSONObject passed to the network alert. If parsing throws, the
                                // exception is only printed: the list stays as it was and the
                                // empty message is not updated.
                                if (bSuccess == true) {
                                    try {
                                        Logger.W(Logger.getTag(), "Search List :: " + String.valueOf(result));
                                        parsingItems(JsonHelper.toList((JSONArray) result));
                                        showEmptyMessage(mAdapter.getItemCount() == 0);
                                    } catch (JSONException je) {
                                        je.printStackTrace();
                                    }
                                } else {
                                    UIUtils.MakeNetworkAlert(mContext, (JSONObject) result);
                                }
                            }
                        });
                    }
                });
            }
        }.start();
    }

    /**
     * Accepts entries that are HashMaps, used as they are, or Strings, wrapped in a map under
     * "url". Other types are dropped. For example, ["a.png", {"url":"b.png"}] yields two maps. The
     * results are appended to the adapter and the whole grid is redrawn.
     */
    private void parsingItems(List items) {
        ArrayList<HashMap> results = new ArrayList<>();
        for (Object object : items) {
            if (object instanceof HashMap) {
                results.add((HashMap) object);
            } else if (object instanceof String) {
                HashMap item = new HashMap();
                item.put("url", object);
                results.add(item);
            }
        }
        mAdapter.addAll(results);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Runs on the main thread. It creates the non-cancelable spinner dialog on first use and
     * reuses it for later loads.
     */
    private void showProgress() {
        guiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mProgressBar == null) {
                    mProgressBar = new ProgressDialog(mContext, R.style.MyTheme);
                    mProgressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    mProgressBar.setCancelable(false);
                }
                mProgressBar.show();
            }
        });
    }

    /**
     * Mirrors showProgress. The dialog is created if it is still missing, so dismiss always has an
     * instance to act on.
     */
    private void hideProgress() {
        guiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mProgressBar == null) {
                    mProgressBar = new ProgressDialog(mContext, R.style.MyTheme);
                    mProgressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    mProgressBar.setCancelable(false);
                }
                mProgressBar.dismiss();
            }
        });
    }

    /**
     * GONE, rather than INVISIBLE, lets the message take no layout space when the grid has items.
     */
    private void showEmptyMessage(final boolean isEmpty) {
        guiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isEmpty)
                    mEmptyMessage.setVisibility(View.VISIBLE);
                else
                    mEmptyMessage.setVisibility(View.GONE);
            }
        });
    }

    /**
     * 실제 리스트 뷰의 항목을 관리하는 class
     */
    public class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ViewHolder> {

        private final Context mContext;
        private final LayoutInflater mInflater;
        private final ArrayList<HashMap> mItemList;
        private int mColumnCount;
        /**
         * Edge length in pixels of each square thumbnail, taken from 80 dp.
         */
        private int size;

        public ItemAdapter(Context context, int columnCount) {
            mContext = context;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mItemList = new ArrayList<>();
            mColumnCount = columnCount;
            size = ResolutionUtils.dpToPx(80);
        }

        @Override
        public int getItemCount() {
            return mItemList.size();
        }

        public void clear() {
            mItemList.clear();
        }

        public HashMap remove(int index) {
            return mItemList.remove(index);
        }

        @Override
        public long getItemId(int position) {
            // The position is used as the id, so ids are not kept for an item once the list is
            // cleared or reordered.
            return position;
        }

        /**
         * Appends without notifying the RecyclerView; callers must call notifyDataSetChanged
         * afterwards, as parsingItems does.
         */
        public void addAll(List<HashMap> avatars) {
            mItemList.addAll(avatars);
        }

        public HashMap getItem(int position) {
            return mItemList.get(position);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = mInflater.inflate(R.layout.item_avatar, parent, false);
            return new ViewHolder(v);
        }

        /**
         * Holders are recycled. Each bind therefore first makes the image unclickable and shows
         * the progress placeholder, so a click listener or image left from a previous item cannot
         * act before this item's image loads. A missing "url" entry throws NullPointerException at
         * toString; that exception is caught here and the placeholder stays.
         */
        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {
            final Map item = getItem(position);
            try {
                // Image
                final ImageView iv = viewHolder.getView("img_thumbnail", ImageView.class);
                iv.setClickable(false);
                iv.setImageResource(R.drawable.progress_animation);
                RelativeLayout.LayoutParams paramsAvatarImg = new RelativeLayout.LayoutParams(size, size);
                iv.setLayoutParams(paramsAvatarImg);

                String url = item.get("url").toString();
                // The thumbnail becomes clickable only after a successful load, so every click
                // hands back an avatar that actually loaded.
                Helper.displayUrlImageFace(iv, url, new Helper.OnCompleteListener() {
                    @Override
                    public void onComplete(boolean bSuccess, final Object result) {
                        if (bSuccess) {
                            iv.setClickable(true);
                            iv.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Returns the intent that started this activity, so its
                                    // original extras go back along with the "avatar" extra. The
                                    // load result is cast to Parcelable to be stored there.
                                    Intent intent = getIntent();
                                    intent.putExtra("avatar", (Parcelable) result);
                                    setResult(RESULT_OK, intent);
                                    finish();
                                }
                            });
                        }
                    }
                });
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        /**
         * Caches child views in a string-keyed table so binding avoids repeated findViewById
         * calls. The constructor registers the avatar image under "img_thumbnail", the key
         * onBindViewHolder reads.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {

            private Hashtable<String, View> holder = new Hashtable<>();

            public ViewHolder(View v) {
                super(v);
                setView("img_thumbnail", v.findViewById(R.id.avatar_image));
            }

            /**
             * View를 ViewHolder에 추가시킨다.
             *
             * @param key  View에 접근할 수 있는 id
             * @param view 추가할 View Instance
             */
            public void setView(String key, View view) {
                holder.put(key, view);
            }

            /**
             * ViewHolder에 들어있는 View 객체를 얻어낸다.
             *
             * @param key View에 대응되는 id
             * @return 해당 View의 객체.
             */
            public View getView(String key) {
                return holder.get(key);
            }

            /**
             * ViewHolder에 들어있는 View 객체를 얻어낸다.
             *
             * @param key  View에 대응되는 id
             * @param type View에 대응되는 class type
             * @param <T>
             * @return 해당 View의 객체
             */
            public <T> T getView(String key, Class<T> type) {
                // Class.cast throws ClassCastException when the stored view is not of the
                // requested type, and returns null unchanged when no view exists under the key.
                return type.cast(getView(key));
            }

        }

    }

}
