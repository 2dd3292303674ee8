/*
 * Runs one account settings screen whose content is chosen by intent extras: either a list of
 * setting rows or a password change form, optionally topped by the account email. List rows arrive
 * as serializable maps and are drawn by SettingsAdapter, whose switch rows write their state to
 * shared preferences. A row with the change_password action opens another instance of this
 * activity in password mode with the same account. Changing and recovering the password run
 * NetworkManager calls on a new thread, and each completion callback posts its UI work through
 * guiThreadHandler, which also shows and hides the shared progress dialog.
 */
package com.dalsabex.skinseedmessenger.settings;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.dalsabex.skinseedmessenger.R;
import com.dalsabex.skinseedmessenger.managers.NetworkManager;
import com.dalsabex.skinseedmessenger.utils.Md5Utils;
import com.dalsabex.skinseedmessenger.utils.SPHelper;
import com.dalsabex.skinseedmessenger.utils.UIUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import utils.Logger;

public class AccountSettingsActivity extends AppCompatActivity {

	/**
	 * Set to the activity itself in onCreate before InitUI, because the adapter and the anonymous
	 * listeners use it.
	 */
	private Context mContext;

	/**
	 * Intent extra keys read by loadInfo; INFO_TYPE holds either INFO_TYPE_LIST or
	 * INFO_TYPE_PASSWORD as its value.
	 */
	public static final String TITLE 				= "TITLE";
	public static final String INFO_TYPE 			= "INFO_TYPE";
	public static final String INFO_TYPE_LIST 		= "INFO_TYPE_LIST";
	public static final String INFO_TYPE_PASSWORD 	= "INFO_TYPE_PASSWORD";
	/**
	 * Carries an ArrayList of HashMap rows, each with "title" and "identifier" and optionally
	 * "state" and "action".
	 */
	public static final String INFO_LIST_VALUE		= "INFO_LIST_VALUE";
	/**
	 * Boolean extra, false when absent, that reveals the account form; ACCOUNT is the email shown
	 * there and later used by forgotPassword.
	 */
	public static final String SHOW_ACCOUNT			= "SHOW_ACCOUNT";
	public static final String ACCOUNT				= "ACCOUNT";

	/**
	 * Created in InitUI on the main thread; network callbacks and every progress dialog change are
	 * posted through it.
	 */
	private Handler guiThreadHandler;

	private LinearLayout		mAccountForm;
	private TextView 			mAccount;

	private ListView			mListView;
	private SettingsAdapter 	mAdapter;

	private LinearLayout        mPasswordForm;
	private EditText 			mETxtPwdCurr;
	private EditText 			mETxtPwdNew;
	private EditText			mETxtPwdConfirm;
	private Button				mBtnPwdOk;
	private Button				mBtnPwdForgot;

	/**
	 * Created lazily by whichever of showProgress or hideProgress runs first, then reused.
	 */
	private ProgressDialog mProgressBar;

	/**
	 * Filled only by setInfo; loadInfo just logs it.
	 */
	private HashMap mInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
		setContentView(R.layout.activity_account_settings);

		mContext = this;

		// InitUI must run before loadInfo, which sets the title on the action bar and the
		// visibility of views found in InitUI.
		InitUI();
		loadInfo();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		// The home arrow behaves like back and consumes the event; other items go to the
		// superclass.
		if (item.getItemId() == android.R.id.home) {
			this.onBackPressed();
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
		// Removes every runnable still queued on the handler, such as pending progress or result
		// updates, once the activity finishes.
		guiThreadHandler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onDestroy() {
		// A dialog still showing at destruction is dismissed first.
		if (mProgressBar != null && mProgressBar.isShowing())
			mProgressBar.dismiss();
		super.onDestroy();
	}

	public void setInfo(Map info) {
		// Copies the given entries into a new map, so later changes to the caller's map do not
		// show here.
		mInfo = new HashMap();
		mInfo.putAll(info);
	}

	private void InitUI() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		mAccountForm = (LinearLayout)findViewById(R.id.account_info_form);
		mAccount = (TextView)findViewById(R.id.account_email);

		guiThreadHandler = new Handler();

		mListView = (ListView)findViewById(R.id.setting_items);
		mAdapter = new SettingsAdapter(mContext);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Rows are the same HashMaps passed in INFO_LIST_VALUE; rows without an "action"
				// key, or with any action other than change_password, do nothing when tapped.
				HashMap info = mAdapter.getItem(position);
				String action = null;

				if (info.containsKey("action")) {
					action = info.get("action").toString();
				}

				if (action != null) {
					switch(action) {
						case "change_password":
							OpenChagePassword();
							break;
					}
				}
			}
		});
		// The list and the password form both start hidden; loadInfo reveals the one the intent
		// asks for.
		mListView.setVisibility(View.GONE);

		mPasswordForm = (LinearLayout)findViewById(R.id.password_form);
		mETxtPwdCurr = (EditText)findViewById(R.id.etxt_current_password);
		mETxtPwdNew = (EditText)findViewById(R.id.etxt_new_password);
		mETxtPwdConfirm = (EditText)findViewById(R.id.etxt_confirm_password);
		mBtnPwdOk = (Button)findViewById(R.id.btn_password_ok);
		mBtnPwdForgot = (Button)findViewById(R.id.btn_password_forgot);
		mBtnPwdOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkAndChangePassword();
			}
		});
		mBtnPwdForgot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				forgotPassword();
			}
		});
		// An editor action on the confirm field submits the form just like the OK button.
		mETxtPwdConfirm.setOnEditorActionListener(mPasswordAction);
		mPasswordForm.setVisibility(View.GONE);
	}

	private void OpenChagePassword() {

		// Starts a fresh copy of this activity in password mode with the account shown, passing on
		// this screen's ACCOUNT extra.
		Intent i = new Intent(mContext, AccountSettingsActivity.class);
		i.putExtra(TITLE, getString(R.string.item_change_password));
		i.putExtra(INFO_TYPE, INFO_TYPE_PASSWORD);
		i.putExtra(SHOW_ACCOUNT, true);
		i.putExtra(ACCOUNT, getIntent().getStringExtra(ACCOUNT));
		startActivity(i);
	}

	private void loadInfo() {
		Logger.W(Logger.getTag(), "Info : " + mInfo);

		String title = getIntent().getStringExtra(TITLE);
		getSupportActionBar().setTitle(title);

		boolean showAccount = getIntent().getBooleanExtra(SHOW_ACCOUNT, false);
		// When the form is shown with an empty account, the forgot button is hidden because
		// forgotPassword needs an email to send.
		if (!showAccount) {
			mAccountForm.setVisibility(View.GONE);
		} else {
			mAccount.setText(getIntent().getStringExtra(ACCOUNT));
			if (mAccount.getText().length() == 0)
				mBtnPwdForgot.setVisibility(View.GONE);
		}

		String type = getIntent().getStringExtra(INFO_TYPE);
		// INFO_TYPE picks the content: list mode loads the rows, password mode shows the form, and
		// any other value leaves both hidden.
		if (type.contentEquals(INFO_TYPE_LIST)) {
			ArrayList infos = (ArrayList)getIntent().getSerializableExtra(INFO_LIST_VALUE);
			Logger.W(Logger.getTag(), "Passed Info ::: " + infos);

			loadList(infos);
		} else if (type.contentEquals(INFO_TYPE_PASSWORD)) {
			loadChangePassword();
		}
	}

	private void loadList(ArrayList infos) {
		mListView.setVisibility(View.VISIBLE);
		// Rows are appended to what the adapter already holds, then the list is told to redraw.
		mAdapter.addAll(infos);
		mAdapter.notifyDataSetChanged();
	}

	private void loadChangePassword() {
		mPasswordForm.setVisibility(View.VISIBLE);
		mETxtPwdCurr.requestFocus();
	}

	private void forgotPassword() {
		final String email = mAccount.getText().toString();

		// With no email nothing is sent and no progress dialog appears.
		if (email == null || email.length() == 0) {
			return;
		}

		// The progress dialog is requested before the thread starts; hideProgress in the posted
		// callback closes it whatever the outcome.
		showProgress();
		new Thread() {
			@Override
			public void run() {
				NetworkManager.getInstance().ForgotPassword(email, new NetworkManager.OnCompleteListener() {
					@Override
					public void onComplete(final boolean bSuccess, String cursor, final Object result) {
						guiThreadHandler.post(new Runnable() {
							@Override
							public void run() {
								hideProgress();
								// On failure the result is cast to JSONObject for the network
								// alert; on success the email is formatted into the sent message.
								if (!bSuccess) {
									UIUtils.MakeNetworkAlert(mContext, (JSONObject)result);
								} else {
									String message = String.format(getString(R.string.login_forgot_password_sent_format), email);
									UIUtils.MakeAlert(mContext, message);
								}
							}
						});
					}
				});
			}
		}.start();
	}

	private void checkAndChangePassword() {
		String pwdOld = mETxtPwdCurr.getText().toString();
		String pwdNew = mETxtPwdNew.getText().toString();
		String pwdConf = mETxtPwdConfirm.getText().toString();

		// Checks run in order: an empty current password fails first, then new and confirm must
		// both be non-empty and equal; for example new "abc" with confirm "abd" fails the second
		// check. Each failure shows a toast and sends nothing.
		if (pwdOld.length() == 0) {
			Toast.makeText(mContext, getString(R.string.error_invalid_password), Toast.LENGTH_SHORT).show();
			return;
		}

		if (pwdNew.length() == 0 || pwdConf.length() == 0 || !pwdConf.contentEquals(pwdNew)) {
			Toast.makeText(mContext, getString(R.string.error_not_matched_password), Toast.LENGTH_SHORT).show();
			return;
		}

		final HashMap params = new HashMap<>();

		// Both passwords get the same fixed suffix and are hashed with Md5Utils, so only the
		// hashes go into params as old_password and new_password.
		String encoded_old 	= Md5Utils.md5(pwdOld + "<PASSWORD_SALT>");
		String encoded_new 	= Md5Utils.md5(pwdNew + "<PASSWORD_SALT>");

		params.put("old_password", encoded_old);
		params.put("new_password", encoded_new);

		// Same thread and handler pattern as forgotPassword; the input fields keep their text
		// after either result.
		showProgress();
		new Thread() {
			@Override
			public void run() {
				NetworkManager.getInstance().updateUserWithParameters(params, new NetworkManager.OnCompleteListener() {
					@Override
					public void onComplete(final boolean bSuccess, String cursor, final Object result) {
						guiThreadHandler.post(new Runnable() {
							@Override
							public void run() {
								hideProgress();
								if (!bSuccess) {
									UIUtils.MakeNetworkAlert(mContext, (JSONObject)result);
								} else {
									Toast.makeText(mContext, getString(R.string.toast_success), Toast.LENGTH_SHORT).show();
								}
							}
						});
					}
				});
			}
		}.start();
	}

	private EditText.OnEditorActionListener mPasswordAction = new EditText.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

			// Returns false after submitting, so the editor's default action handling still runs.
			if (v.getId() == R.id.etxt_confirm_password) {
				checkAndChangePassword();
			}

			return false;
		}
	};

	/**
	 * The show is posted to the handler so it can be requested from any thread; the dialog cannot
	 * be cancelled, leaving the posted callback to close it.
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

	private void hideProgress() {
		guiThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				// If no dialog exists yet one is created, so dismiss always has an object to act
				// on.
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
	 * Holds the setting row maps; each row's "identifier" picks its look: "default" shows only the
	 * title, "switch" adds a switch, "detail" shows the detail text view.
	 */
	public static class SettingsAdapter extends BaseAdapter {
		private final Context mContext;
		private final LayoutInflater mInflater;
		private final ArrayList<HashMap> mItemList;

		/**
		 * Preferences file to which switch changes are written.
		 */
		private SharedPreferences sp;

		public SettingsAdapter(Context context) {
			mContext = context;
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mItemList = new ArrayList<HashMap>();
			sp = context.getSharedPreferences("PREF_SKINSEED_MESSENGER", Context.MODE_PRIVATE);
		}

		@Override
		public int getCount() {
			return mItemList.size();
		}

		@Override
		public HashMap getItem(int position) {
			return mItemList.get(position);
		}

		/**
		 * addAll never clears, so clear must be called first to replace the rows rather than
		 * append.
		 */
		public void clear() {
			mItemList.clear();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public void addAll(List<HashMap> settings) {
			mItemList.addAll(settings);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A row is inflated only when there is no recycled view; its ViewHolder is kept in the
			// tag so later binds skip findViewById.
			if (convertView == null) {
				ViewHolder viewHolder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.item_settings, parent, false);
				viewHolder.setView("txt_title", convertView.findViewById(R.id.txt_title));
				viewHolder.setView("txt_detail", convertView.findViewById(R.id.txt_detail));
				viewHolder.setView("switch_setting", convertView.findViewById(R.id.switch_setting));
				convertView.setTag(viewHolder);
			}

			final Map item = getItem(position);
			ViewHolder viewHolder = (ViewHolder)convertView.getTag();
			// Every row must have "title" and "identifier"; their values are shown through
			// toString.
			viewHolder.getView("txt_title", TextView.class).setText(item.get("title").toString());

			String identifier = item.get("identifier").toString();

			if (identifier.contentEquals("default")) {

				// Plain item: only the title is shown
				viewHolder.getView("txt_detail", TextView.class).setVisibility(View.GONE);
				viewHolder.getView("switch_setting", Switch.class).setVisibility(View.GONE);

			} else if (identifier.contentEquals("switch")) {

				viewHolder.getView("txt_detail", TextView.class).setVisibility(View.GONE);
				viewHolder.getView("switch_setting", Switch.class).setVisibility(View.VISIBLE);
				// A recycled row still holds the listener and tag of the item it showed before
				viewHolder.getView("switch_setting", Switch.class).setOnCheckedChangeListener(null);

				// The switch is only initialised when the item carries a state
				if (item.containsKey("state")) {

					// The state value must be a Boolean, as it is cast before being applied.
					viewHolder.getView("switch_setting", Switch.class).setChecked((Boolean)item.get("state"));
					// Only items with an action store switch changes
					if (item.containsKey("action")) {
						viewHolder.getView("switch_setting", Switch.class)
								.setOnCheckedChangeListener(mSwitchChanged);
						viewHolder.getView("switch_setting", Switch.class).setTag(item);
					}
				}

			} else if (identifier.contentEquals("detail")) {

				// Detail rows show the detail text view and hide the switch.
				viewHolder.getView("txt_detail", TextView.class).setVisibility(View.VISIBLE);
				viewHolder.getView("switch_setting", Switch.class).setVisibility(View.GONE);
			}


			return convertView;
		}

		/**
		 * Reads the row map from the switch's tag and maps its action to a preference key:
		 * silent_mode to SILENT_MODE, message_preview to PREVIEW_MESSAGE, public_chat_noti to
		 * PREF_PUBLIC_CHAT_NOTIFICATION; other actions store nothing.
		 */
		private CompoundButton.OnCheckedChangeListener mSwitchChanged = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				HashMap info = (HashMap)buttonView.getTag();

				try {
					if ("silent_mode".contentEquals(info.get("action").toString())) {
						SPHelper.putValueToPreference(sp, "SILENT_MODE", isChecked);
					} else if ("message_preview".contentEquals(info.get("action").toString())) {
						SPHelper.putValueToPreference(sp, "PREVIEW_MESSAGE", isChecked);
					} else if ("public_chat_noti".contentEquals(info.get("action").toString())) {
						SPHelper.putValueToPreference(sp, "PREF_PUBLIC_CHAT_NOTIFICATION", isChecked);
					}
				} catch (NullPointerException npe) {
					npe.printStackTrace();
				}

			}
		};

		private static class ViewHolder {
			/**
			 * Views are keyed by the names used in getView, such as "txt_title"; an unknown name
			 * yields null.
			 */
			private Hashtable<String, View> holder = new Hashtable<String, View>();

			public void setView(String viewName, View view) {
				holder.put(viewName, view);
			}

			public View getView(String viewName) {
				return holder.get(viewName);
			}

			/**
			 * Class.cast throws ClassCastException when the stored view is not of the requested
			 * type.
			 */
			public <T> T getView(String viewName, Class<T> type) {
				return type.cast(getView(viewName));
			}
		}
	}
}
