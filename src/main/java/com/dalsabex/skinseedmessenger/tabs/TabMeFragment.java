/*
 * Shows the signed-in user's profile screen and sends the user's changes to the server: avatar,
 * username, the find-by-ID switch, logout and pull-to-refresh, plus entry points to account,
 * notification and block-list screens. onViewCreated creates guiThreadHandler on the main looper
 * and then calls InitUI, which binds the views and listeners and fills them through parsingInfo
 * from NetworkManager's cached user data. Each change shows the progress dialog, runs a
 * NetworkManager call on a new Thread, and posts the result back through guiThreadHandler, so
 * views and dialogs are touched on the main thread. Successful profile edits store the server
 * response with saveUserData, redraw with parsingInfo, then push the stored username and avatar
 * URL to SendBird. New avatar images reach onActivityResult from the system picker through the
 * cropper, or from AvatarListActivity.
 */
package com.dalsabex.skinseedmessenger.tabs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dalsabex.skinseedmessenger.Application;
import com.dalsabex.skinseedmessenger.R;
import com.dalsabex.skinseedmessenger.SplashActivity;
import com.dalsabex.skinseedmessenger.managers.AdsManager;
import com.dalsabex.skinseedmessenger.managers.NetworkManager;
import com.dalsabex.skinseedmessenger.settings.AccountSettingsActivity;
import com.dalsabex.skinseedmessenger.settings.AvatarListActivity;
import com.dalsabex.skinseedmessenger.users.BlockListActivity;
import com.dalsabex.skinseedmessenger.utils.BitmapUtils;
import com.dalsabex.skinseedmessenger.utils.Helper;
import com.dalsabex.skinseedmessenger.utils.JsonHelper;
import com.dalsabex.skinseedmessenger.utils.ResolutionUtils;
import com.dalsabex.skinseedmessenger.utils.SPHelper;
import com.dalsabex.skinseedmessenger.utils.UIUtils;
import com.sendbird.android.SendBird;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import utils.AssetsUtils;
import utils.Logger;

public class TabMeFragment extends Fragment {

	private static final String identifier = "TabMeFragment";

	private OnFragmentInteractionListener mListener;

	private Context mContext = null;

	private ProgressDialog mProgressBar;

	private ScrollView mScrollView;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	/**
	 * Bound to the main looper in onViewCreated, so showProgress, hideProgress and every posted
	 * network result depend on onViewCreated having run first; onDetach clears its queue.
	 */
	private Handler guiThreadHandler;
	private boolean bIsLoading;
	private ImageView mImageProfile, mFacebookIcon;
	private Button mChangeProfile;
	private TextView mUsername, mEmail;
	private ImageButton mChangeUsername;
	private Switch mAppById;
	private LinearLayout mAccount;
	private RelativeLayout mNotification, mBlockList, mLogout;

	/**
	 * Request codes that tell the picker result and the avatar-search result apart in
	 * onActivityResult; the cropper returns under its own CropImage code.
	 */
	private static final int REQUEST_PICK_IMAGE = 100;
	private static final int REQUEST_SEARCH_AVATAR = 101;

	/**
	 * Guards loadInfo against overlapping requests: set on the calling thread before the request
	 * starts and cleared on the main thread when its result is posted back.
	 */
	private boolean isLoading;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_tab_me, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Must exist before InitUI, because InitUI calls hideProgress, which posts to this
		// handler.
		guiThreadHandler = new Handler(Looper.getMainLooper());
		InitUI();
	}

	public void onButtonPressed(Uri uri) {
		if (mListener != null) {
			mListener.onFragmentInteraction(uri);
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
		// Drops queued runnables, such as the delayed logout navigation or a posted request
		// result, so none of them runs against a fragment without an activity.
		guiThreadHandler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onDestroy() {
		// A dialog still showing when the fragment is destroyed would outlive the window it
		// belongs to, so it is dismissed first.
		if(mProgressBar != null && mProgressBar.isShowing()) {
			mProgressBar.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cropper result is handled whatever its result code, so that its error code can be
		// reported; the other request codes are handled only on RESULT_OK.
		if(requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
			CropImage.ActivityResult result = CropImage.getActivityResult(data);
			if(resultCode == Activity.RESULT_OK) {
				Uri resultUri = result.getUri();
				// The cropped file goes through upload, which shrinks large images before sending
				// them.
				upload(resultUri);
			} else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
				Exception error = result.getError();
				UIUtils.MakeAlert(getContext(), error.getLocalizedMessage());
			}
		}
		else if(resultCode == Activity.RESULT_OK) {
			if(requestCode == REQUEST_PICK_IMAGE && data != null && data.getData() != null) {
				// A picked image is first sent to the cropper with a fixed aspect ratio; the
				// cropper reports back to this fragment under CROP_IMAGE_ACTIVITY_REQUEST_CODE,
				// which the branch above handles.
				CropImage.activity(data.getData())
				.setFixAspectRatio(true)
				.start(getContext(), this);
			}
			else if(requestCode == REQUEST_SEARCH_AVATAR) {
				// AvatarListActivity returns the chosen avatar as the "avatar" extra; only a
				// Bitmap is accepted, and anything else gets the import-failure toast.
				Parcelable avatar = data.getParcelableExtra("avatar");
				if(avatar != null && avatar instanceof Bitmap) {
					Bitmap bitmap = (Bitmap) avatar;
					// Example: a 64x64 avatar exceeds 8 on both sides and is passed to
					// getResizedBitmap with 8 by 8, while a 8x8 one is used as it is. Either way
					// it is written to temp.png in the "Avatar" disk-cache folder, and that path
					// is uploaded.
					if(bitmap.getWidth() > 8 || bitmap.getHeight() > 8)
					{
						bitmap = BitmapUtils.getResizedBitmap(bitmap, 8, 8);
					}
					String filepath = BitmapUtils.saveBitmapInDiskCache(mContext, "Avatar", "temp.png", bitmap);
					updateUserProfile(filepath);
				} else {
					Toast.makeText(mContext, getString(R.string.error_failed_to_import_image), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Turns the cropper's Uri into a local path with Helper.getFileInfo, decodes it, and uploads
	 * either the original file or a smaller copy. A null info map or a missing "path" entry ends
	 * with an import-failure toast.
	 */
	private void upload(Uri resultUri)
	{
		Hashtable<String, Object> info = Helper.getFileInfo(getActivity(), resultUri);
		if (info == null) {
			Toast.makeText(getActivity(), getString(R.string.error_failed_to_import_image), Toast.LENGTH_LONG).show();
		} else {
			String filepath = (String)info.get("path");
			if (filepath == null) {
				Toast.makeText(getActivity(), getString(R.string.error_failed_to_import_image), Toast.LENGTH_LONG).show();
			} else {

				// When decoding by path fails, a second attempt reads the file through a
				// FileInputStream, and the log records whether the file exists.
				Bitmap bitmap = BitmapFactory.decodeFile(filepath);
				if (bitmap == null) {
					File file = new File(filepath);
					if (file.exists()) {
						Logger.W(Logger.getTag(), "file....." + file.getAbsolutePath());
						FileInputStream fis = null;
						try {
							fis = new FileInputStream(file);
							bitmap = BitmapFactory.decodeStream(fis);
							fis.close();
							if (bitmap == null) {
								Logger.W(Logger.getTag(), "Exist..");
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					} else {
						Logger.W(Logger.getTag(), "NE!!!!....." + file.getAbsolutePath());
					}
				} else {
					// Example: a 300x200 image exceeds 128, so a resized copy is saved as temp.png
					// and filepath is switched to it; a 100x100 image keeps its original path for
					// upload. temp.png is the same name the avatar-search branch uses, so each
					// save replaces the last.
					if (bitmap.getWidth() > 128 || bitmap.getHeight() > 128) {
						bitmap = BitmapUtils.getResizedBitmap(bitmap, 128, 128);
						filepath = BitmapUtils.saveBitmapInDiskCache(mContext, "Avatar", "temp.png", bitmap);
					}
					updateUserProfile(filepath);
				}
			}
		}
	}

	/**
	 * Binds the views and listeners, then fills them from cached user data. mContext is set here
	 * and is used by every later callback and dialog. The method returns early when the fragment
	 * has no view yet.
	 */
	void InitUI() {
		mContext = getContext();

		if(getView() == null) {
			return;
		}
		TextView tv = (TextView) getView().findViewById(R.id.txt_version);
		try {
			String pkgName = mContext.getPackageName();
			// The label reads as versionName followed by versionCode in parentheses, for example
			// "1.2(12)". If the package lookup fails, the label is hidden.
			String versionName = mContext.getPackageManager().getPackageInfo(pkgName, 0).versionName;

			String versionText= versionName + "("
			 + mContext.getPackageManager().getPackageInfo(pkgName, 0).versionCode +")";
			tv.setText(versionText);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			tv.setVisibility(View.GONE);
		}

		// Pulling down calls mRefreshListener, which reloads the user data from the server.
		mSwipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.refresh);
		mSwipeRefreshLayout.setOnRefreshListener(mRefreshListener);
		mSwipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);

		mImageProfile = (ImageView) getView().findViewById(R.id.img_profile);
		mChangeProfile = (Button) getView().findViewById(R.id.btn_profile);
		mUsername = (TextView) getView().findViewById(R.id.txt_username);
		mChangeUsername = (ImageButton) getView().findViewById(R.id.btn_username);
		mEmail = (TextView) getView().findViewById(R.id.txt_account_detail);
		mFacebookIcon = (ImageView) getView().findViewById(R.id.facebook_login_icon);
		mAppById = (Switch) getView().findViewById(R.id.switch_app_by_id);

		mAccount = (LinearLayout) getView().findViewById(R.id.option_account);
		mNotification = (RelativeLayout) getView().findViewById(R.id.option_notification);
		mBlockList = (RelativeLayout) getView().findViewById(R.id.option_blocked_list);
		mLogout = (RelativeLayout) getView().findViewById(R.id.option_logout);

		mChangeProfile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OpenChangeProfileImageDialog();
			}
		});
		mChangeUsername.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OpenChangeUsernameDialog();
			}
		});
		mAccount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Account settings are only offered to e-mail accounts
				if (mFacebookIcon.getVisibility() != View.VISIBLE) {
					// Each settings row is a map with "title", "identifier" and "action" keys. The
					// list goes to AccountSettingsActivity as an intent extra, which works because
					// ArrayList and HashMap are Serializable.
					ArrayList infos = new ArrayList();
					HashMap info;

					info = new HashMap();
					info.put("title", getString(R.string.item_change_password));
					info.put("identifier", "default");
					info.put("action", "change_password");
					infos.add(info);

					if (infos.size() > 0) {
						Intent intent = new Intent(mContext, AccountSettingsActivity.class);
						intent.putExtra("TITLE", getString(R.string.title_account_setting));
						intent.putExtra("SHOW_ACCOUNT", true);
						// Defaults to an empty string, so the ACCOUNT extra is never null even
						// when no e-mail is stored.
						String account = "";
						if (NetworkManager.getInstance().getUserData("email") != null){
							account = (String) NetworkManager.getInstance().getUserData("email");
						}
						Logger.W(Logger.getTag(), "EMAIL ::: " + account);
						intent.putExtra("ACCOUNT", account);
						intent.putExtra("INFO_TYPE", "INFO_TYPE_LIST");
						intent.putExtra("INFO_LIST_VALUE", infos);
						startActivity(intent);
					}
				}
			}
		});

		mNotification.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList infos = new ArrayList();
				HashMap info;
				// The three switch rows take their state from this preference file. A missing
				// value means silent mode off, message preview on and public-chat notifications
				// on.
				SharedPreferences sp = mContext.getSharedPreferences("PREF_SKINSEED_MESSENGER", Context.MODE_PRIVATE);

				info = new HashMap();
				boolean bSilentMode = false;
				Object value = SPHelper.getValueFromPreference(sp, "SILENT_MODE");
				if(value != null) {
					bSilentMode = ((Boolean) value).booleanValue();
				}
				info.put("title", getString(R.string.notification_settings_silent_mode));
				info.put("identifier", "switch");
				info.put("action", "silent_mode");
				info.put("state", bSilentMode);
				infos.add(info);

				info = new HashMap();
				boolean bMessagePreview = true;
				value = SPHelper.getValueFromPreference(sp, "PREVIEW_MESSAGE");
				if(value != null){
					bMessagePreview = (boolean) value;
				}
				info.put("title", getString(R.string.notification_settings_message_preview));
				info.put("identifier", "switch");
				info.put("action", "message_preview");
				info.put("state", bMessagePreview);
				infos.add(info);

				info = new HashMap();
				boolean bOpenChatNotification = true;
				Object openChatNotification = SPHelper.getValueFromPreference(sp, "PREF_PUBLIC_CHAT_NOTIFICATION");
				if (openChatNotification != null) {
					bOpenChatNotification = (boolean) openChatNotification;
				}
				info.put("title", getString(R.string.notification_settings_open_chat));
				info.put("identifier", "switch");
				info.put("action", "public_chat_noti");
				info.put("state", bOpenChatNotification);
				infos.add(info);

				if (infos.size() > 0) {
					Intent intent = new Intent(mContext, AccountSettingsActivity.class);
					intent.putExtra("TITLE", getString(R.string.options_notification));
					intent.putExtra("SHOW_ACCOUNT", false);
					intent.putExtra("INFO_TYPE", "INFO_TYPE_LIST");
					intent.putExtra("INFO_LIST_VALUE", infos);
					startActivity(intent);
				}
			}
		});

		mBlockList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, BlockListActivity.class);
				getActivity().startActivity(intent);
			}
		});
		mLogout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openLogoutDialog();
			}
		});
		// Only the cached data is shown here; no request is made until the user pulls to refresh.
		hideProgress();
		parsingInfo();
	}

	/**
	 * Asks for confirmation; only the positive button calls logout.
	 */
	private void openLogoutDialog() {
		new MaterialDialog.Builder(mContext)
				.title(R.string.options_logout)
				.content(R.string.dialog_logout_content)
				.positiveText(R.string.dialog_ok)
				.positiveColorRes(R.color.slate)
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
						logout();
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
	 * Logs out on the server from a background thread. On success it disconnects SendBird, then
	 * posts to the main thread, 500 ms later, a step that clears NetworkManager's state, opens
	 * SplashActivity and finishes the hosting activity, so Back does not return to this screen. On
	 * failure it hides the progress dialog and shows the server's error.
	 */
	private void logout() {
		showProgress();
		new Thread() {
			@Override
			public void run() {
				NetworkManager.getInstance().Logout(new NetworkManager.OnCompleteListener() {
					@Override
					public void onComplete(boolean bSuccess, String cursor, Object result) {
						if(!bSuccess)
						{
							hideProgress();
							UIUtils.MakeNetworkAlert(mContext, (JSONObject) result);
						}
						else
						{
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
											getActivity().finish();
										}
									}, 500);
								}
							});
						}
					}
				});
			}
		}.start();
	}

	/**
	 * Each choice is taken by its position in R.array.dialog_change_image_array: 0 picks an image
	 * from storage, 1 opens avatar search, 2 hands off to an external profile editor, and 3
	 * restores the bundled default face.
	 */
	private void OpenChangeProfileImageDialog() {

		new MaterialDialog.Builder(mContext)
				.title(R.string.dialog_title_edit_avatar)
				.items(R.array.dialog_change_image_array)
				.itemsCallback(new MaterialDialog.ListCallback() {
					@Override
					public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
						if(which == 0) {
							// The picker opens only when the helper reports that storage
							// permission is already granted; otherwise this choice goes no
							// further.
							boolean bPermission = Helper.requestReadWriteStoragePermissions(getActivity());
							if(bPermission) {
								Intent intent = new Intent();
								intent.setType("image/*");
								intent.setAction(Intent.ACTION_GET_CONTENT);
								startActivityForResult(Intent.createChooser(intent, getString(R.string.select_picture)), REQUEST_PICK_IMAGE);
							}
						} else if(which ==1) {
							openAvatarSearch();
						} else if(which == 2) {
							openSkinseed(SendBird.getCurrentUser().getUserId(), SendBird.getCurrentUser().getNickname());
						} else if(which == 3) {
							// The bundled default face is copied from assets to a file, shown at
							// once scaled to an 80 dp square, and then uploaded like any other
							// avatar.
							String filepath = AssetsUtils.copyFileToPath(mContext, "faces/default_face.png");
							Bitmap bitmap = BitmapFactory.decodeFile(filepath);
							bitmap = Bitmap.createScaledBitmap(bitmap, ResolutionUtils.dpToPx(80), ResolutionUtils.dpToPx(80), true);
							mImageProfile.setImageBitmap(bitmap);
							updateUserProfile(filepath);
						}
						dialog.dismiss();
					}
				})
				.show();
	}

	/**
	 * The input starts with the current username. Its callback runs when the positive button is
	 * pressed, and updateUsername ignores an empty result.
	 */
	private void OpenChangeUsernameDialog() {

		new MaterialDialog.Builder(mContext)
				.title(R.string.dialog_title_edit_username)
				.inputType(InputType.TYPE_CLASS_TEXT)
				.input(mUsername.getText(), null, new MaterialDialog.InputCallback() {
					@Override
					public void onInput(MaterialDialog dialog, CharSequence input) {
						String username = input.toString();
						updateUsername(username);
					}
				})
				.positiveText(R.string.dialog_ok)
				.negativeText(R.string.dialog_cancel)
				.show();
	}

	private void openAvatarSearch() {
		Intent intent = new Intent(mContext, AvatarListActivity.class);
		startActivityForResult(intent, REQUEST_SEARCH_AVATAR);
	}

	/**
	 * Tries the package names in their listed order and uses the first one installed. It sends an
	 * implicit intent with the action "<package>.PROFILE", the custom MIME type, the user's ID and
	 * nickname, and the edit-profile view type. If the package is installed but nothing handles
	 * the intent, the old-version dialog is shown; if no package is installed, the not-found
	 * dialog is shown for the second name.
	 */
	private void openSkinseed(String userId, String nickname) {
		String packages[] = {
				"com.dalsabex.skinseed",
				"com.dalsabex.skinseedforamazonfree",
				"com.dalsabex.skinseedforamazon.underground"
		};

		String findPackageName = null;
		for(String packageName : packages)
		{
			if(Application.isPackageExisted(mContext, packageName)) {
				findPackageName = packageName;
				break;
			}
		}

		if(findPackageName != null) {
			try{
				Intent intent = new Intent();
				intent.setAction(findPackageName + ".PROFILE");
				intent.putExtra("EXTRA_USER_ID", userId);
				intent.putExtra("EXTRA_USER_NAME", nickname);
				intent.putExtra("EXTRA_VIEW_TYPE", "VIEW_TYPE_EDIT_PROFILE");
				intent.setType("application/skinseed");
				startActivity(intent);
			} catch (ActivityNotFoundException anfe) {
				anfe.printStackTrace();
				showNotFoundActivityDialog(true, findPackageName);
			}
		} else {
			showNotFoundActivityDialog(false, "com.dalsabex.skinseedforamazonfree");
		}
	}

	/**
	 * bFound picks the message: true means the app is installed but cannot handle the intent,
	 * false means it is missing. OK opens the store page for packageName.
	 */
	private void showNotFoundActivityDialog(boolean bFound, final String packageName) {
		String contentString = getString(R.string.dialog_not_found_skinseed);

		if(bFound)
		{
			contentString = getString(R.string.dialog_old_version_skinseed);
		}

		new MaterialDialog.Builder(mContext)
				.content(contentString)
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
	 * Picks the store from the package name. A name containing "underground" opens nothing. A name
	 * containing "amazon" tries the amzn: app scheme and falls back to the web store page when no
	 * app handles it. Any other name does the same with the market: scheme and its web page. A
	 * null name falls back to the first listed package.
	 */
	private void openMarket(String packageName) {

		String appPackageName = "com.dalsabex.skinseed";
		if(packageName != null)
		{
			appPackageName = packageName;
		}
		if(!appPackageName.contains("underground"))
		{
			if (appPackageName.contains("amazon"))
			{
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=" + appPackageName)));
				} catch (android.content.ActivityNotFoundException anfe) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + appPackageName)));
				}
			}
			else
			{
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
				} catch (android.content.ActivityNotFoundException anfe) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
				}
			}
		}
	}

	/**
	 * Uploads the avatar file at filepath. Before that, an interstitial ad may be shown, depending
	 * on the ratio configured for "account_setting".
	 */
	private void updateUserProfile(final String filepath) {
		Logger.W(Logger.getTag(), "Update User Profile : " + filepath);
		double ratio = AdsManager.getInstance().getInterstitialRatio("account_setting");
		if(ratio > 0 && AdsManager.checkRatio(ratio)) AdsManager.getInstance().showInterstitial();

		showProgress();

		new Thread(){
			@Override
			public void run() {
				NetworkManager.getInstance().updateUserProfileWithFilePath(filepath, new NetworkManager.OnCompleteListener() {
					@Override
					public void onComplete(boolean bSuccess, final String cursor, final Object result) {
						guiThreadHandler.post(new Runnable() {
							@Override
							public void run() {
								hideProgress();
								if (!bSuccess) {
									UIUtils.MakeNetworkAlert(mContext, (JSONObject) result);
								} else {
									try {
										Map<String, Object> res = JsonHelper.toMap((JSONObject) result);
										// When the server flags the image as explicit, only the
										// alert is shown: the response is not saved and nothing is
										// pushed to SendBird.
										if(res.containsKey("is_explicit") && (boolean)res.get("is_explicit")) {
											UIUtils.MakeExplicitAlert(mContext);
										} else {
										NetworkManager.getInstance().saveUserData(JsonHelper.toMap((JSONObject) result));
										Logger.W(Logger.getTag(), "RESULT ::: " + result);
										parsingInfo();

										// Read back after saveUserData, so SendBird receives the
										// values the server just returned and chat shows the new
										// name and avatar.
										String username = NetworkManager.getInstance().getUserData("username").toString();
										String profile_url = NetworkManager.getInstance().getUserData("avatar:url").toString();
										NetworkManager.getInstance().SendBirdUpdateCurrentUser(username, profile_url, new NetworkManager.OnCompleteListener() {
											@Override
											public void onComplete(boolean bSuccess, String cursor, Object result) {
												guiThreadHandler.post(new Runnable() {
													@Override
													public void run() {
														if (!bSuccess) {
															UIUtils.MakeNetworkAlert(mContext, (JSONObject) result);
														} else {
															// getString needs the fragment to be attached, so
															// the success toast is skipped once it has lost its
															// activity.
															if (getActivity() != null)
																Toast.makeText(mContext, getString(R.string.toast_success), Toast.LENGTH_SHORT).show();
														}
													}
												});
											}
										});
										}
									} catch (JSONException e) {
										e.printStackTrace();
										UIUtils.MakeAlert(mContext, "Failed to Change Avatar");
									}
								}
							}
						});
					}
				});
			}
		}.start();
	}

	/**
	 * An empty name is ignored without a request. update_to_skinseed is sent with the new
	 * username, and a success is followed by the same SendBird sync that avatar changes use.
	 */
	private void updateUsername(final String username) {
		Logger.W(Logger.getTag(), "Update Username : " + username);
		if(username.length() != 0)
		{
			showProgress();
			new Thread(){
				@Override
				public void run() {
					HashMap params = new HashMap();
					params.put("update_to_skinseed", true);
					params.put("username", username);
					NetworkManager.getInstance().updateUserWithParameters(params, new NetworkManager.OnCompleteListener() {
						@Override
						public void onComplete(boolean bSuccess, final String cursor, final Object result) {
							guiThreadHandler.post(new Runnable() {
								@Override
								public void run() {
									hideProgress();
									if (!bSuccess) {
										UIUtils.MakeNetworkAlert(mContext, (JSONObject) result);
									} else {
										try {
											NetworkManager.getInstance().saveUserData(JsonHelper.toMap((JSONObject) result));
											Logger.W(Logger.getTag(), "RESULT ::: " + result);
											parsingInfo();
											String username = NetworkManager.getInstance().getUserData("username").toString();
											String profile_url = NetworkManager.getInstance().getUserData("avatar:url").toString();
											NetworkManager.getInstance().SendBirdUpdateCurrentUser(username, profile_url, new NetworkManager.OnCompleteListener() {
												@Override
												public void onComplete(boolean bSuccess, String cursor, Object result) {
													guiThreadHandler.post(new Runnable() {
														@Override
														public void run() {
															if (!bSuccess) {
																UIUtils.MakeNetworkAlert(mContext, (JSONObject) result);
															} else if (getActivity() != null) { // not once the fragment has lost its activity
																Toast.makeText(mContext, getString(R.string.toast_success), Toast.LENGTH_SHORT).show();
															}
														}
													});
												}
											});
										} catch (JSONException e) {
											e.printStackTrace();
											UIUtils.MakeAlert(mContext, "Failed to Change Avatar");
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

	/**
	 * Posted to the main thread, so it can be called from any thread. The dialog is created once,
	 * lazily, and reused; it cannot be cancelled, so it stays up until hideProgress runs.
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
	 * Also posted, so a show followed by a hide from the same thread runs in that order on the
	 * main thread.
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
	 * Shows the progress dialog at once, then calls loadInfo after 1000 ms. loadInfo only starts a
	 * thread, so the swipe spinner clears as soon as this runnable ends, while the progress dialog
	 * stays until the request answers.
	 */
	private SwipeRefreshLayout.OnRefreshListener mRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
		@Override
		public void onRefresh() {
			showProgress();

			mSwipeRefreshLayout.postDelayed(new Runnable() {
				@Override
				public void run() {
					mSwipeRefreshLayout.setRefreshing(true);
					loadInfo();
					mSwipeRefreshLayout.setRefreshing(false);
				}
			}, 1000);
		}
	};

	private void loadInfo() {
		// A second refresh during a pending request returns here; for example, two quick swipes
		// send one request.
		if(isLoading == true) return;

		isLoading = true;
		showProgress();

		new Thread() {
			@Override
			public void run() {
				NetworkManager.getInstance().getMyInfos(new NetworkManager.OnCompleteListener() {
					@Override
					public void onComplete(boolean bSuccess, final String cursor, final Object result) {
						guiThreadHandler.post(new Runnable() {
							@Override
							public void run() {
								hideProgress();
								isLoading = false;

								// A failed reload only hides the dialog; the cached values stay on
								// screen.
								if (bSuccess) {
									try {
										NetworkManager.getInstance().saveUserData(JsonHelper.toMap((JSONObject) result));
										parsingInfo();
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}
						});
					}
				});
			}
		}.start();
	}

	/**
	 * Redraws from NetworkManager's cached user data using the keys "avatar:url", "username",
	 * "email" and "block_search". It is called at startup and after each successful update or
	 * reload.
	 */
	private void parsingInfo() {
		if(NetworkManager.getInstance().getUserData("avatar:url") != null){
			String sprofile = (String) NetworkManager.getInstance().getUserData("avatar:url");
			Helper.displayUrlImage(mImageProfile, sprofile);
		}

		if(NetworkManager.getInstance().getUserData("username") != null) {
			String username = (String) NetworkManager.getInstance().getUserData("username");
			mUsername.setText(username);
		}

		String account = null;
		if(NetworkManager.getInstance().getUserData("email") != null) {
			account = (String) NetworkManager.getInstance().getUserData("email");
		}

		// No e-mail means the account was created through Facebook
		if(account == null || account.length() == 0) {
			account = mContext.getString(R.string.facebook_logged_in);
			mEmail.setText(account);
			mFacebookIcon.setVisibility(View.VISIBLE);
		} else {
			mEmail.setText(account);
			mFacebookIcon.setVisibility(View.GONE);
		}

		boolean blockSearch = false;
		if (NetworkManager.getInstance().getUserData("block_search") != null) {
			blockSearch = (boolean) NetworkManager.getInstance().getUserData("block_search");
		}

		// The switch shows the opposite of "block_search": checked means the user can be found by
		// ID. A missing value counts as not blocked, so the switch is on.
		// The old listener is taken off before setChecked and the new one attached after it, so
		// showing the stored state sends no update.
		mAppById.setOnCheckedChangeListener(null);
		mAppById.setChecked(!blockSearch);
		mAppById.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
				showProgress();
				new Thread(){
					@Override
					public void run() {
						HashMap params = new HashMap();
						params.put("update_to_messenger", true);
						// The server field is the inverse of the switch: turning it off sends
						// block_search true, and turning it on sends false. update_to_messenger
						// marks which profile the change is for.
						params.put("block_search", !isChecked);

						Logger.W(Logger.getTag(), "Update User : " + params);
						NetworkManager.getInstance().updateUserWithParameters(params, new NetworkManager.OnCompleteListener() {
							@Override
							public void onComplete(boolean bSuccess, String cursor, final Object result) {
								guiThreadHandler.post(new Runnable() {
									@Override
									public void run() {
										hideProgress();
										if(!bSuccess) {
											UIUtils.MakeNetworkAlert(mContext, (JSONObject)result);
										} else {
											Logger.W(Logger.getTag(), "Update App By ID : " + result);
										}
									}
								});
							}
						});
					}
				}.start();
			}
		});
	}
	/**
	 * Implemented by activities that contain this fragment to receive
	 * interaction events from it.
	 */
	public interface OnFragmentInteractionListener {
		void onFragmentInteraction(Uri uri);
	}
}
