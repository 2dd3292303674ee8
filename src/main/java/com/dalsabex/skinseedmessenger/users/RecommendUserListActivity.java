/*
 * Shows a paged list of recommended users and lets the signed-in user check some of them to add as
 * friends, or skip, before the screen closes with RESULT_OK. Pages come from NetworkManager on
 * background threads, and results are posted back through a main-looper Handler, so InitUI must
 * create that handler before the first load. Pages are driven by a cursor, an in-flight flag and
 * an end flag, which the scroll listener and the swipe-to-refresh both feed into loadMoreUsers.
 * Checking a row's button goes from the adapter to updateCheckedUser, which stores the selected
 * ids and switches the toolbar between Add and Skip. Pressing back offers logout instead of plain
 * closing.
 */
package com.dalsabex.skinseedmessenger.users;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dalsabex.skinseedmessenger.Application;
import com.dalsabex.skinseedmessenger.R;
import com.dalsabex.skinseedmessenger.SplashActivity;
import com.dalsabex.skinseedmessenger.managers.NetworkManager;
import com.dalsabex.skinseedmessenger.report.ReportActivity;
import com.dalsabex.skinseedmessenger.utils.Helper;
import com.dalsabex.skinseedmessenger.utils.JsonHelper;
import com.dalsabex.skinseedmessenger.utils.ResolutionUtils;
import com.dalsabex.skinseedmessenger.utils.UIUtils;
import com.sendbird.android.SendBird;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.Logger;

public class RecommendUserListActivity extends AppCompatActivity {

    /**
     * Created in InitUI on the main looper. Every network callback, progress change and
     * empty-message change is posted through it, and finish() empties its queue so pending posts
     * do not run after the activity finishes.
     */
    private Handler guiThreadHandler;
    private Context mContext;
    private ListView mListView;
    private Menu mMenu;
    private SendBirdUserAdapter mAdapter;
    private TextView mCheckedUser;
    /**
     * User-id strings of the checked rows, rebuilt by updateCheckedUser. It is null until the
     * first check, and its size decides which menu item onCreateOptionsMenu shows.
     */
    private ArrayList mSelectedIds;
    /**
     * One spinner dialog shared by every operation. It is created lazily on the main thread by
     * showProgress or hideProgress and cannot be cancelled by the user.
     */
    private ProgressDialog mProgressBar;

    /**
     * Cursor returned with the last page. Null asks for the first page, and a null cursor in a
     * response marks the last page.
     */
    private String mCursor;
    /**
     * Set when a response carries a null cursor. After that, loadMoreUsers only stops the refresh
     * indicator until onItemRefresh clears the flag.
     */
    private boolean isEndOfFriends;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private TextView mEmptyMessage;

    /**
     * True while a page request is in flight, so repeated scroll callbacks cannot start a second
     * request for the same cursor.
     */
    private boolean bLoading;

    /**
     * The swipe gesture waits one second, then forces the indicator on and restarts the list from
     * the first page.
     */
    private SwipeRefreshLayout.OnRefreshListener mRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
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
        // Slides in from the bottom; finish() plays the reverse pair.
        overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_top);
        setContentView(R.layout.activity_recommend_user_list);

        mContext = this;

        // Must run before loadMoreUsers, because that method uses guiThreadHandler and
        // mSwipeRefreshLayout, which are created here.
        InitUI();

        loadMoreUsers();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_recommend, menu);
        mMenu = menu;
        // With nothing selected only Skip is visible, otherwise only Add. updateCheckedUser calls
        // invalidateOptionsMenu, so this re-runs on every selection change.
        if (mSelectedIds == null || mSelectedIds.size() == 0) {
            mMenu.findItem(R.id.action_add).setVisible(false);
            mMenu.findItem(R.id.action_skip).setVisible(true);
        } else {
            mMenu.findItem(R.id.action_add).setVisible(true);
            mMenu.findItem(R.id.action_skip).setVisible(false);
        }
        Logger.W(Logger.getTag(), "Invalidate.... " + (mSelectedIds != null ? mSelectedIds.size() : "null"));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar up arrow goes through the same logout confirmation as the back key.
        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.action_add) {
            addFriends();
        } else if (id == R.id.action_skip) {
            skip();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back does not close the screen; it asks to log out. Cancel just dismisses the dialog and
        // keeps the user here.
        new MaterialDialog.Builder(mContext)
                .title(R.string.options_logout)
                .content(R.string.dialog_logout_content)
                .positiveColorRes(R.color.warm_pink)
                .positiveText(R.string.options_logout)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        showProgress();
                        // On failure the spinner is hidden and the error JSON is shown. On success
                        // SendBird is disconnected, then after 500 ms NetworkManager is reset and
                        // the splash screen replaces this one.
                        NetworkManager.getInstance().Logout(new NetworkManager.OnCompleteListener() {
                            @Override
                            public void onComplete(final boolean bSuccess, String cursor, final Object result) {
                                guiThreadHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!bSuccess) {
                                            hideProgress();
                                            UIUtils.MakeNetworkAlert(mContext, (JSONObject) result);
                                        } else {
                                            SendBird.disconnect(new SendBird.DisconnectHandler() {
                                                @Override
                                                public void onDisconnected() {
                                                    guiThreadHandler.postDelayed(new Runnable() {

                                                        @Override
                                                        public void run() {
                                                            hideProgress();
                                                            NetworkManager.getInstance().reset();
                                                            Intent intent = new Intent(mContext, SplashActivity.class);
                                                            startActivity(intent);
                                                            finish();
                                                        }
                                                    }, 500);
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                        });
                    }
                })
                .negativeColorRes(R.color.slate)
                .negativeText(R.string.cancel)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_from_top, R.anim.slide_out_to_bottom);
        // Removes every queued runnable, such as pending progress or load results, so none runs
        // against the finished activity.
        guiThreadHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroy() {
        // Dismissing a still-visible dialog before destruction keeps Android from reporting a
        // leaked window.
        if (mProgressBar != null && mProgressBar.isShowing()) {
            mProgressBar.dismiss();
        }
        super.onDestroy();
    }

    private void InitUI() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        String title = getString(R.string.recommend_user_title);
        if (title != null) {
            getSupportActionBar().setTitle(title);
        }
        // Bound to the main looper so the worker threads below can hand UI work back to it.
        guiThreadHandler = new Handler(getMainLooper());

        mListView = (ListView) findViewById(R.id.user_list);
        mAdapter = new SendBirdUserAdapter(mContext);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // A row tap only opens the profile dialog; selection happens through the row's
                // check button.
                HashMap info = mAdapter.getItem(i);
                Logger.W(Logger.getTag(), "Selected... " + info);
                OpenUserInfoDialog(info);
            }
        });
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Loads the next page once the last visible row reaches 80% of the total;
                // loadMoreUsers() itself stops after the last page and while a page is loading.
                if (firstVisibleItem + visibleItemCount >= (int) (totalItemCount * 0.8F)) {
                    // Example: with 20 rows the threshold is (int) 16.0 = 16, so first visible 10
                    // plus 6 visible triggers a load. With an empty list the threshold is 0, so
                    // any onScroll call triggers one.
                    loadMoreUsers();
                }
            }
        });
        mEmptyMessage = (TextView) findViewById(R.id.empty_message);

        mCheckedUser = (TextView) findViewById(R.id.txt_selected);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh);
        mSwipeRefreshLayout.setOnRefreshListener(mRefreshListener);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);
    }

    /**
     * Resets the cursor and the end flag so loadMoreUsers() fetches the first page again. The
     * adapter's selection list is not touched here.
     */
    private void onItemRefresh() {
        // Emptying and notifying before the request makes the list clear at once instead of when
        // the response arrives.
        mAdapter.clear();
        mAdapter.notifyDataSetChanged();
        Logger.W(Logger.getTag(), "Refresh........");
        // A null cursor makes the next request fetch the first page.
        mCursor = null;
        isEndOfFriends = false;
        loadMoreUsers();
    }



    /**
     * Sends the selected ids to the server. On success it shows a toast with the count and then
     * calls skip(), so adding also marks the recommendations as shown and closes the screen. On
     * failure the screen stays open with an error alert.
     */
    private void addFriends() {
        showProgress();
        new Thread() {
            @Override
            public void run() {
                HashMap params = new HashMap();
                // The list is copied to an array at the moment this worker thread runs; the server
                // receives an array under "userids".
                params.put("userids", mSelectedIds.toArray());
                NetworkManager.getInstance().addFriendWithParameters(params, new NetworkManager.OnCompleteListener() {
                    @Override
                    public void onComplete(final boolean bSuccess, String cursor, final Object result) {
                        guiThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                hideProgress();
                                if (!bSuccess) {
                                    UIUtils.MakeNetworkAlert(mContext, (JSONObject) result);
                                } else {
                                    // The count comes from mSelectedIds as it is when the callback
                                    // runs on the main thread.
                                    Toast.makeText(mContext, mSelectedIds.size() + " users " + getString(R.string.added_friend), Toast.LENGTH_SHORT).show();
                                    skip();
                                }
                            }
                        });
                    }
                });
            }
        }.start();
    }

    /**
     * Sends three boolean flags to the user update endpoint. bSuccess is not checked, so on either
     * outcome the spinner is hidden, RESULT_OK is set and the activity finishes.
     */
    private void skip() {
        showProgress();
        final HashMap params = new HashMap();
        params.put("update_to_messenger", true);
        params.put("shown_recommend", true);
        params.put("use_messenger", true);
        new Thread() {
            @Override
            public void run() {
                NetworkManager.getInstance().updateUserWithParameters(params, new NetworkManager.OnCompleteListener() {
                    @Override
                    public void onComplete(final boolean bSuccess, String cursor, Object result) {
                        // The log pairs the sent parameters with the raw server result.
                        Logger.W(Logger.getTag(), "Store Endpoint " + String.valueOf(params) + " ::::: " + result);
                        guiThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                hideProgress();
                                setResult(RESULT_OK);
                                finish();
                            }
                        });
                    }
                });
            }
        }.start();
    }

    /**
     * Has three cases. After the last page, or while a page is loading, it only stops the refresh
     * indicator. Otherwise it marks a load in flight, shows the spinner and requests the page for
     * mCursor on a worker thread. The callback, run on the main thread, appends rows and advances
     * the cursor.
     */
    private void loadMoreUsers() {
        if (isEndOfFriends) {
            if (mSwipeRefreshLayout.isRefreshing()) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
        } else {
            if (bLoading) {
                if (mSwipeRefreshLayout.isRefreshing()) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            } else {
                bLoading = true;
                showProgress();
                new Thread() {
                    @Override
                    public void run() {
                        NetworkManager.getInstance().getRecommendUserList(mCursor, new NetworkManager.OnCompleteListener() {
                            @Override
                            public void onComplete(final boolean bSuccess, final String cursor, final Object result) {
                                guiThreadHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Cleared before checking bSuccess, so a failed load does
                                        // not block the next scroll or refresh from retrying.
                                        bLoading = false;
                                        hideProgress();
                                        if (mSwipeRefreshLayout.isRefreshing()) {
                                            mSwipeRefreshLayout.setRefreshing(false);
                                        }

                                        if (!bSuccess) {
                                            UIUtils.MakeNetworkAlert(mContext, (JSONObject) result);
                                        } else {
                                            try {
                                                Logger.W(Logger.getTag(), "Recommend List :: " + String.valueOf(result));
                                                // The result must be a JSONArray. If
                                                // JsonHelper.toList throws, the cursor is left
                                                // unchanged, so the next load asks for the same page
                                                // again.
                                                parsingItems(JsonHelper.toList((JSONArray) result));
                                                // The cursor advances only after the rows were
                                                // added, so a failed parse never skips a page.
                                                mCursor = cursor;

                                                if (mCursor == null) {
                                                    isEndOfFriends = true;
                                                }

                                                // The empty message shows only when the adapter
                                                // holds no rows after this page, for example when
                                                // the first page returns zero items.
                                                showEmptyMessage(mAdapter.getCount() == 0);
                                            } catch (JSONException je) {
                                                je.printStackTrace();
                                            }
                                        }

                                    }
                                });
                            }
                        });
                    }
                }.start();
            }
        }
    }

    /**
     * Keeps only elements that are HashMaps, since the adapter and dialog read each row as a map
     * with keys such as userid, username and avatar. Any other element type is dropped.
     */
    private void parsingItems(List items) {
        ArrayList list = new ArrayList();
        for (Object object : items) {
            if (object instanceof HashMap) {
                list.add(object);
            }
        }
        mAdapter.addAll(list);
        mAdapter.notifyDataSetChanged();
    }

    private void OpenUserInfoDialog(final HashMap info) {
        // Rows without a userid key open nothing.
        if (info == null || info.containsKey("userid") == false) return;
        String userid = info.get("userid").toString();
        // Tapping the signed-in user's own row opens nothing.
        if (userid.contentEquals(SendBird.getCurrentUser().getUserId())) return;
        final Dialog dialog = new Dialog(mContext);
        // Android requires window features to be requested before content is set, so this precedes
        // setContentView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(LayoutInflater.from(mContext).inflate(R.layout.dialog_user_info, null));
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        // A fixed 255 by 270 dp window, converted to pixels for the current density.
        wlp.width = ResolutionUtils.dpToPx(255);
        wlp.height = ResolutionUtils.dpToPx(270);
        window.setAttributes(wlp);
        dialog.setCancelable(true);

        ImageView imageProfile = (ImageView) dialog.findViewById(R.id.img_profile);
        TextView textUsername = (TextView) dialog.findViewById(R.id.txt_username);
        final ImageView imageFavorite = (ImageView) dialog.findViewById(R.id.img_favorite);
        ImageView imageLink = (ImageView) dialog.findViewById(R.id.img_link);
        LinearLayout chat = (LinearLayout) dialog.findViewById(R.id.btn_chat);
        LinearLayout add = (LinearLayout) dialog.findViewById(R.id.btn_add);
        LinearLayout block = (LinearLayout) dialog.findViewById(R.id.btn_block);
        LinearLayout report = (LinearLayout) dialog.findViewById(R.id.btn_report);

        // Expects avatar to be a map holding a url entry, and username to be present.
        Helper.displayUrlImage(imageProfile, ((Map) info.get("avatar")).get("url").toString());
        textUsername.setText(info.get("username").toString());

        // Every click dismisses the dialog first. Only the link image, the report button and the
        // cancel button are wired to this listener, and the cancel button's id matches no branch,
        // so it only dismisses.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                dialog.dismiss();
                if (id == R.id.btn_chat) {

                } else if (id == R.id.btn_add) {

                } else if (id == R.id.btn_block) {

                } else if (id == R.id.btn_report) {
                    String userid = info.get("userid").toString();
                    reportUserWithId(userid);
                } else if (id == R.id.img_favorite) {

                } else if (id == R.id.img_link) {
                    openSkinseed(info.get("userid").toString(), info.get("username").toString());
                }
            }
        };
        imageLink.setOnClickListener(clickListener);
        report.setOnClickListener(clickListener);

        dialog.findViewById(R.id.img_btn_cancel).setOnClickListener(clickListener);

        // Chat, add, block and favorite are hidden on this screen, leaving profile link and
        // report.
        add.setVisibility(View.GONE);
        block.setVisibility(View.GONE);
        chat.setVisibility(View.GONE);
        imageFavorite.setVisibility(View.GONE);

        dialog.show();
    }

    /**
     * Opens the report screen with type "user" and a HashMap holding user_id as a serializable
     * extra. A null id does nothing.
     */
    private void reportUserWithId(String userId) {
        if (userId != null) {
            HashMap data = new HashMap();
            data.put("user_id", userId);
            Intent intent = new Intent(mContext, ReportActivity.class);
            intent.putExtra("EXTRA_TYPE", "user");
            intent.putExtra("EXTRA_DATA", data);
            startActivity(intent);
        }
    }


    /**
     * Looks through three package names in fixed order and uses the first one installed. It sends
     * an implicit intent whose action is that package name plus ".PROFILE", with a fixed MIME type
     * and the user's id and name. If the package is installed but nothing answers the intent, the
     * old-version dialog is shown for that package. If none is installed, the not-found dialog is
     * shown with no package.
     */
    private void openSkinseed(final String userid, final String username) {
        // open skinseed
        String packageName = null;
        String packages[] = new String[3];
        packages[0] = "com.dalsabex.skinseed";
        packages[1] = "com.dalsabex.skinseedforamazonfree";
        packages[2] = "com.dalsabex.skinseedforamazon.underground";
        // The loop breaks on the first match, so earlier entries win when several are installed.
        for (String mpackage : packages) {
            if (Application.isPackageExisted(mContext, mpackage)) {
                packageName = mpackage;
                break;
            }
        }
        if (packageName != null) {
            try {

                Intent intent = new Intent();
                intent.setAction(packageName + ".PROFILE");
                intent.putExtra("EXTRA_USER_ID", userid);
                intent.putExtra("EXTRA_USER_NAME", username);
                intent.putExtra("EXTRA_VIEW_TYPE", "VIEW_TYPE_PROFILE");
                intent.setType("application/skinseed");
                startActivity(intent);
            } catch (ActivityNotFoundException anfe) {
                anfe.printStackTrace();
                showNotFoundActivityDialog(true, packageName);
            }
        } else {
            showNotFoundActivityDialog(false, null);
        }
    }

    /**
     * The message depends on whether an installed package failed to answer the intent or nothing
     * was found. OK passes packageName, possibly null, on to openMarket.
     */
    private void showNotFoundActivityDialog(boolean bOldVersion, final String packageName) {
        String message = getString(R.string.dialog_not_found_skinseed);
        if (bOldVersion) {
            message = getString(R.string.dialog_old_version_skinseed);
        }

        new MaterialDialog.Builder(mContext)
                .content(message)
                .positiveText(R.string.dialog_ok)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        openMarket(packageName);
                        dialog.dismiss();

                    }
                })
                .negativeColorRes(R.color.warm_pink)
                .negativeText(R.string.dialog_cancel)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * A null package falls back to the first name in openSkinseed's list. Names containing
     * "amazon" try the Amazon store's app URI and fall back to its web page, and all others try
     * the market URI and fall back to the Play Store web page. The fallback startActivity calls
     * are not wrapped in a catch.
     */
    private void openMarket(String packageName) {
        String defaultPackage = "com.dalsabex.skinseed";
        if (packageName != null) {
            defaultPackage = packageName;
        }
        // the underground build has no store page to open
        if (!defaultPackage.contains("underground")) {
            if (defaultPackage.contains("amazon")) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=" + defaultPackage)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + defaultPackage)));
                }
            } else {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + defaultPackage)));
                } catch (ActivityNotFoundException ignored) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + defaultPackage)));
                }
            }
        }
    }

    /**
     * Posted, so it can be called from any thread. Show and hide run in the order they were
     * queued; for example loadMoreUsers queues a show, and its callback later queues a hide.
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
     * Mirrors showProgress, creating the dialog if none exists yet so that dismiss always has an
     * object.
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
     * Posted to the main queue, so it runs after the adapter changes made just before it.
     */
    private void showEmptyMessage(final boolean isEmpty) {
        guiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isEmpty) {
                    mEmptyMessage.setVisibility(View.VISIBLE);
                } else {
                    mEmptyMessage.setVisibility(View.GONE);
                }
            }
        });
    }



    /**
     * Called by the adapter's check listener with its whole selection list. An empty list slides
     * the list back to 0, clears the label and the ids, and restores Skip. Otherwise the list
     * shifts down by the label's height to reveal it. Up to three names are listed, e.g. "ann,
     * bob"; four or more show a count such as "4 " plus the postfix string. The ids are then
     * rebuilt from each map's userid.
     */
    public void updateCheckedUser(List selectedUsers) {
        if (selectedUsers.size() == 0) {
            mSwipeRefreshLayout.animate().translationY(0);
            mCheckedUser.setText("");
            if (mSelectedIds != null) mSelectedIds.clear();
            invalidateOptionsMenu();
        } else {
            mSwipeRefreshLayout.animate().translationY(mCheckedUser.getHeight());
            String text = "";
            if (selectedUsers.size() <= 3) {
                for (Object user : selectedUsers) {
                    if (user instanceof HashMap) {
                        String username = ((HashMap) user).get("username").toString();
                        text += username + ", ";
                    }
                }
                // Drops the final separator, e.g. "ann, bob, " becomes "ann, bob".
                text = text.substring(0, text.length() - 2);
            } else {
                text = selectedUsers.size() + " " + getString(R.string.user_selected_postfix);
            }
            mCheckedUser.setText(text);
            // A fresh list each time, so the ids match the current selection exactly instead of
            // growing.
            mSelectedIds = new ArrayList();
            for (Object user : selectedUsers) {
                if (user instanceof HashMap) {
                    String userid = ((HashMap) user).get("userid").toString();
                    mSelectedIds.add(userid);
                }
            }

            invalidateOptionsMenu();
        }
    }

    /**
     * Holds rows as HashMaps together with the list of checked row maps. Each row shows a check
     * button whose state is restored from that list on every bind.
     */
    private class SendBirdUserAdapter extends BaseAdapter {
        private final Context mContext;
        private final LayoutInflater mInflater;
        private final ArrayList<HashMap> mItemList;
        /**
         * The checked row maps themselves, taken from each button's tag. In getView they are
         * matched by HashMap equality, which compares contents.
         */
        private ArrayList mSelectedList;

        /**
         * Toggles the button, then adds or removes the row map stored as its tag; remove drops the
         * first equal element. The full list is then passed to the activity.
         */
        private View.OnClickListener mCheckClicked = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setSelected(!v.isSelected());
                if (v.isSelected()) {
                    mSelectedList.add(v.getTag());
                } else {
                    mSelectedList.remove(v.getTag());
                }

                Logger.W(Logger.getTag(), "Checker... " + v.isSelected() + " : " + mSelectedList.size() + ", " + mContext);

                // The context is the activity that built the adapter in InitUI, so this check
                // passes there.
                if (mContext instanceof RecommendUserListActivity) {
                    ((RecommendUserListActivity) mContext).updateCheckedUser(mSelectedList);
                }
            }
        };

        public SendBirdUserAdapter(Context context) {
            mContext = context;
            mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mItemList = new ArrayList<>();
            mSelectedList = new ArrayList();
        }

        @Override
        public int getCount() {
            return mItemList.size();
        }

        @Override
        public HashMap getItem(int position) {
            return mItemList.get(position);
        }

        public void clear() {
            mItemList.clear();
        }

        /**
         * Removes and returns the row at index without notifying the list view.
         */
        public HashMap remove(int index) {
            return mItemList.remove(index);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the row id.
            return position;
        }



        public void addAll(Collection<HashMap> users) {
            mItemList.addAll(users);
            notifyDataSetChanged();
        }

        /**
         * Stores a row's child views by string key, so each findViewById runs once per inflated
         * row. The typed getView casts with Class.cast, which throws ClassCastException if the
         * stored view is a different type.
         */
        private class ViewHolder {

            private Hashtable<String, View> holder = new Hashtable<>();

            public void setView(String k, View v) {
                holder.put(k, v);
            }

            public View getView(String k) {
                return holder.get(k);
            }

            public <T> T getView(String k, Class<T> type) {
                return type.cast(getView(k));
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates only when no recycled view is offered; recycled views already carry their
            // holder as the tag.
            if (convertView == null) {
                ViewHolder viewHolder = new ViewHolder();

                convertView = mInflater.inflate(R.layout.item_user, parent, false);
                viewHolder.setView("img_thumbnail", convertView.findViewById(R.id.img_thumbnail));
                viewHolder.setView("txt_username", convertView.findViewById(R.id.txt_username));
                viewHolder.setView("txt_host", convertView.findViewById(R.id.txt_host));
                viewHolder.setView("btn_add", convertView.findViewById(R.id.btn_add_friend));
                viewHolder.setView("btn_check", convertView.findViewById(R.id.btn_check));
                viewHolder.setView("btn_delete", convertView.findViewById(R.id.btn_delete));
                viewHolder.setView("img_favorite", convertView.findViewById(R.id.img_favorite));

                convertView.setTag(viewHolder);
            }

            Map item = getItem(position);
            ViewHolder viewHolder = (ViewHolder) convertView.getTag();
            // A row without avatar or url skips the image load, and the catch keeps getView from
            // failing.
            try {
                String profileUrl = ((Map) item.get("avatar")).get("url").toString();
                Helper.displayUrlImage(viewHolder.getView("img_thumbnail", ImageView.class), profileUrl);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            // A missing username shows as the text "null", because String.valueOf is used.
            viewHolder.getView("txt_username", TextView.class).setText(String.valueOf(item.get("username")));

            // This screen shows only the check button; the other row controls are hidden on every
            // bind, since recycled views may come from other layouts' states.
            viewHolder.getView("txt_host", TextView.class).setVisibility(View.GONE);
            viewHolder.getView("btn_delete", ImageButton.class).setVisibility(View.GONE);
            viewHolder.getView("img_favorite", ImageView.class).setVisibility(View.GONE);
            viewHolder.getView("btn_add", ImageButton.class).setVisibility(View.GONE);
            viewHolder.getView("btn_check", ImageButton.class).setVisibility(View.VISIBLE);
            viewHolder.getView("btn_check", ImageButton.class).setOnClickListener(mCheckClicked);
            // The tag is reset on every bind because recycled buttons would otherwise point at the
            // row they showed before.
            viewHolder.getView("btn_check", ImageButton.class).setTag(item);

            // The selected state is restored from mSelectedList, since a recycled button keeps the
            // state of its previous row.
            boolean bSelected = mSelectedList.contains(item);
            viewHolder.getView("btn_check", ImageButton.class).setSelected(bSelected);
            return convertView;
        }
    }

}
