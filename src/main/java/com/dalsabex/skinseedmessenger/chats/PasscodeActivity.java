/*
 * Takes a passcode typed one character per EditText inside passcode_form, and either sets a new
 * one, typed twice and required to match, or confirms one against an encoded value passed in. The
 * caller picks the mode with PREF_PASSCODE_NEW; in confirm mode PREF_PASSCODE_ENCODED must hold
 * the expected value, or the activity finishes. initPasscodeForm links the boxes so focus moves
 * forward on input and back on delete, and only the box at index 5 triggers the check, through
 * getPasscode, the check methods and encodeAndSetPasscode. resetUI clears the boxes while bReset
 * is set, so the text watchers ignore those clears.
 */
package com.dalsabex.skinseedmessenger.chats;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalsabex.skinseedmessenger.R;
import com.dalsabex.skinseedmessenger.utils.Md5Utils;

import utils.Logger;

public class PasscodeActivity extends AppCompatActivity {


    private Context mContext;

    private View mTopBarContainer;
    private TextView mTitle;

    private LinearLayout mPasscodeForm;
    private TextView mTopDesc;
    private TextView mBottomDesc;

    /**
     * Concatenated text of all boxes from the last getPasscode call.
     */
    private String mPasscode;
    /**
     * First complete entry in new mode, null until the first entry is made and again after a
     * mismatch.
     */
    private String mPasscodeFirst;
    /**
     * Expected encoded value in confirm mode, compared with the encoding of the typed passcode.
     */
    private String mPasscodeEncoded;

    /**
     * True only while resetUI runs, so the watchers skip the changes it makes.
     */
    private boolean bReset;
    private Handler guiThreadHandler;

    public static final String PREF_PASSCODE_NEW = "PASSCODE_TYPE_NEW";
    public static final String PREF_PASSCODE_ENCODED = "PASSCODE_ENCODED";
    public static final String PREF_CHANNEL_URL = "CHANNEL_URL";

    private Type mViewType;

    private enum Type{
        NEW,
        CONFIRM
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_passcode);

        boolean isNewPasscode = getIntent().getBooleanExtra(PREF_PASSCODE_NEW, false);
        mViewType = isNewPasscode? Type.NEW : Type.CONFIRM;
        if(mViewType == Type.CONFIRM)
        {
            mPasscodeEncoded = getIntent().getStringExtra(PREF_PASSCODE_ENCODED);
            if(mPasscodeEncoded == null || mPasscodeEncoded.length() == 0)
            {
                Logger.E(Logger.getTag(), "Not found encoded passcode");
                finish();
            }
        }
        mContext = this;
        guiThreadHandler = new Handler();

        initUIComponents();
        initPasscodeForm();
    }

    /**
     * Walks the boxes from last to first and pairs each box et2 with the box before it, et1,
     * tagging et2 with its index. With six boxes, i = 5..1 wire up the pairs; at i = 0,
     * getChildAt(-1) returns null, so the first box gets focus, the soft keyboard is requested and
     * the loop stops.
     */
    private void initPasscodeForm()
    {
        for(int i = mPasscodeForm.getChildCount() - 1; i >=0; i--)
        {
            final EditText et2 = ((EditText)mPasscodeForm.getChildAt(i));
            final EditText et1 = ((EditText)mPasscodeForm.getChildAt(i-1));
            et2.setTag(new Integer(i));

            if(et1 == null)
            {
                et2.requestFocus();
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(et2, InputMethodManager.SHOW_IMPLICIT);
                break;
            }

            // Only the box at index 5 gets the completion watcher, so the check runs whenever the
            // sixth box changes.
            if( i == 5 )
            {
                et2.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                        // Skipping during a reset keeps each cleared box from re-running the
                        // check.
                        if (bReset == false) {
                            int index = (Integer)et2.getTag();
                            if(index == 5)
                            {
                                getPasscode();

                                // For example, if a user moved back and left box 2 empty, the
                                // concatenation has five characters and the form is cleared with
                                // the empty message. Deleting the sixth character also lands here.
                                if (mPasscode.length() < 6) {
                                    resetUI();

                                    mBottomDesc.setText(getString(R.string.bottom_desc_passcode_empty));
                                    return;
                                }

                                Logger.W(Logger.getTag(), "Passcode entered");
                                if(mViewType == Type.NEW)
                                {
                                    // check matching
                                    if(mPasscodeFirst == null)
                                    {
                                        // The first complete entry is kept and the form is cleared
                                        // for the retype prompt.
                                        mPasscodeFirst = mPasscode;
                                        resetUI();

                                        mTopDesc.setText(getString(R.string.top_desc_retype_passcode));
                                        mBottomDesc.setText("");
                                    }
                                    else
                                    {
                                        // On a match the passcode is encoded and returned. On a
                                        // mismatch both entries are dropped and the user starts
                                        // over from the new-passcode prompt.
                                        boolean bSuccess = checkNewPasscode();
                                        if (bSuccess)
                                        {
                                            encodeAndSetPasscode(true);
                                        }
                                        else
                                        {
                                            resetUI();
                                            mPasscode = null;
                                            mPasscodeFirst = null;

                                            mTopDesc.setText(getString(R.string.top_desc_new_passcode));
                                            mBottomDesc.setText(getString(R.string.bottom_desc_passcode_not_match));
                                            return;
                                        }

                                    }
                                }
                                else
                                {
                                    // In confirm mode a match returns RESULT_OK with no added
                                    // extra. A mismatch clears the form for another try.
                                    boolean bSuccess = checkConfirmPasscode();
                                    if (bSuccess)
                                    {
                                        encodeAndSetPasscode(false);
                                    }
                                    else
                                    {
                                        resetUI();
                                        mPasscode = null;

                                        mBottomDesc.setText(getString(R.string.bottom_desc_passcode_not_match));
                                        return;
                                    }
                                }
                            }
                        }
                    }
                });
            }

            et1.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {

                    if (bReset == false) {
                        // Moves focus forward once the box holds exactly one character.
                        if (et1.getText().toString().length() == 1)
                        {
                            et2.requestFocus();
                        }
                    }
                }
            });

            et2.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Delete pressed on an already empty box clears the previous box and moves
                    // focus back. Returning false leaves the key to default handling.
                    if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN && et2.getText().length() == 0) {
                        Logger.W(Logger.getTag(), "Key..." + event + ", " + keyCode);
                        et1.setText("");
                        et1.requestFocus();
                    }

                    return false;
                }
            });
        }
    }

    /**
     * In new mode this puts Md5Utils.md5 of the typed passcode under PREF_PASSCODE_ENCODED, which
     * CreateOpenActivity reads; the raw passcode is not put on the intent. The result is the
     * launching intent, so its original extras come back too.
     */
    private void encodeAndSetPasscode(boolean bSetPasscode)
    {
        Intent intent = getIntent();
        if(bSetPasscode == true)
        {
            intent.putExtra(PREF_PASSCODE_ENCODED, Md5Utils.md5(mPasscode));
        }
        setResult(RESULT_OK, intent);
        finish();
    }
    /**
     * Clears from last to first and leaves focus on box 0. Each setText fires the watchers, which
     * bReset short-circuits.
     */
    private void resetUI()
    {
        bReset = true;

        for(int i = mPasscodeForm.getChildCount() - 1; i >=0; i--)
        {
            EditText et = ((EditText) mPasscodeForm.getChildAt(i));
            et.setText("");

            if(i == 0)
            {
                et.requestFocus();
            }
        }

        bReset = false;
    }

    private boolean checkNewPasscode()
    {
        boolean result = false;

        // Compares the two raw entries as plain strings.
        if (mPasscodeFirst.contentEquals(mPasscode))
        {
            result = true;
        }
        else
        {
            mBottomDesc.setText(getString(R.string.bottom_desc_passcode_not_match));
        }

        return result;
    }

    private boolean checkConfirmPasscode()
    {
        boolean result = false;
        // Confirmation compares encoded values, so the caller only ever has to supply the encoded
        // form.
        String encodedPasscode = Md5Utils.md5(mPasscode);

        if (mPasscodeEncoded.contentEquals(encodedPasscode))
        {
            result = true;
        }
        else
        {
            mBottomDesc.setText(getString(R.string.bottom_desc_passcode_not_match));
        }

        return result;
    }
    private void initUIComponents() {

        mTopBarContainer = findViewById(R.id.top_bar_container);
        mTitle = (TextView) findViewById(R.id.txt_title);
        mTitle.setText(getString(R.string.title_passcode));

        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mPasscodeForm = (LinearLayout) findViewById(R.id.passcode_form);
        mTopDesc = (TextView) findViewById(R.id.txt_top_desc);
        mBottomDesc = (TextView) findViewById(R.id.txt_bottom_desc);

        // The first prompt depends on the mode, and the error line starts out empty.
        if(mViewType == Type.NEW)
        {
            mTopDesc.setText(getString(R.string.top_desc_new_passcode));
            mBottomDesc.setText("");
        }
        else
        {
            mTopDesc.setText(getString(R.string.top_desc_enter_passcode));
            mBottomDesc.setText("");
        }
    }

    private void getPasscode()
    {
        // Starts from an empty string and appends each box's whole text. The length is six only
        // when each of six boxes holds exactly one character.
        mPasscode = "";
        for(int i = 0; i < mPasscodeForm.getChildCount(); i++)
        {
           String digit = ((EditText)mPasscodeForm.getChildAt(i)).getText().toString();
            mPasscode += digit;
        }
    }
}
