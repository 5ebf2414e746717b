/*
 * Shows a small prompt that collects either an email address or a phone number and stores it as a
 * profile value through SdkCoordinator. Boolean extras on the intent choose the mode. An optional
 * qgPayload bundle supplies the title, message, hint and required digit count. Two send buttons
 * reflect the input state: the black one is shown and saves the value only when the input is
 * valid, and the white one is shown otherwise and only displays a toast stating the rule. Text
 * watchers switch between the two buttons after every edit.
 */
package com.minevel.aiqua.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QuickReplyActivity extends Activity {
    private String shareType;
    private String hintText;
    /**
     * Defaults to 10 and may be replaced by qgNumDigits. It sets both the input length cap and the
     * exact length counted as valid.
     */
    private int maxDigits = 10;

    /**
     * Looks resources up by name in the app's own package at runtime; getIdentifier returns 0 when
     * no match exists.
     */
    private int resolveResourceId(String resourceName, String resourceType) {
        return getResources().getIdentifier(resourceName, resourceType, getPackageName());
    }

    private boolean isValidEmail(String email) {
        if (email == null || "".equals(email)) {
            return false;
        }
        if (email.length() > 2048) {
            email = email.substring(0, 2048);
        }
        Matcher matcher = Pattern.compile("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*").matcher(email);
        return matcher.matches();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cancels the notification with this id before the layout is shown.
        NotificationJobIntentService.cancelNotification(this, 281739);
        setContentView(resolveResourceId("activity_quick_reply", "layout"));
        final ImageButton sendWhiteBtn = (ImageButton) findViewById(resolveResourceId("send_btn_white", "id"));
        final ImageButton sendBlackBtn = (ImageButton) findViewById(resolveResourceId("send_btn_black", "id"));
        // Visibility 4 is INVISIBLE and 0 is VISIBLE, so the black button starts hidden until the
        // input is valid.
        sendBlackBtn.setVisibility(4);
        final EditText editText = (EditText) findViewById(resolveResourceId("edit_text", "id"));
        Intent intent = getIntent();
        // Email is checked first, so it wins when both extras are true. With neither extra, the
        // mode is unknown, the hint stays null and no listeners are attached.
        if (intent.getBooleanExtra("shareEmail", false)) {
            this.shareType = "shareEmail";
            this.hintText = "Enter your e-mail address";
        } else if (intent.getBooleanExtra("sharePhoneNumber", false)) {
            this.shareType = "sharePhoneNumber";
            this.hintText = "Enter your 10 digit phone number";
        } else {
            this.shareType = "unknown";
        }
        Bundle bundle = intent.getBundleExtra("qgPayload");
        if (bundle != null) {
            ((TextView) findViewById(resolveResourceId("title", "id"))).setText(bundle.getString("title"));
            ((TextView) findViewById(resolveResourceId("message", "id"))).setText(bundle.getString("message"));
            // A qgHint from the payload overrides the mode's default hint. Without one, the
            // default is kept.
            String hintText = bundle.getString("qgHint");
            if (hintText == null) {
                hintText = this.hintText;
            }
            this.hintText = hintText;
            this.maxDigits = bundle.getInt("qgNumDigits", 10);
        }
        editText.setHint(this.hintText);
        if ("shareEmail".equals(this.shareType)) {
            // Input type 1 is plain text input.
            editText.setInputType(1);
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    String emailValue = editText.getText().toString();
                    boolean isValid = QuickReplyActivity.this.isValidEmail(emailValue);
                    if (isValid) {
                        sendWhiteBtn.setVisibility(4);
                        sendBlackBtn.setVisibility(0);
                        return;
                    }
                    sendWhiteBtn.setVisibility(0);
                    sendBlackBtn.setVisibility(4);
                }
            });
            final SdkCoordinator coordinator = SdkCoordinator.getInstance(this);
            sendBlackBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String emailValue = editText.getText().toString();
                    coordinator.setProfile("qgEmail", emailValue);
                    QuickReplyActivity.this.finish();
                }
            });
            sendWhiteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Toast.makeText(QuickReplyActivity.this, "E-Mail format is incorrect.", 1).show();
                }
            });
        } else if ("sharePhoneNumber".equals(this.shareType)) {
            // The filter caps input at maxDigits, so the valid length can be reached but not
            // exceeded. setFilters replaces any filters set earlier.
            InputFilter.LengthFilter filter = new InputFilter.LengthFilter(this.maxDigits);
            editText.setFilters(new InputFilter[]{filter});
            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus) {
                        // Mode 5 asks for the soft keyboard to be always visible. It is applied
                        // now and again 100 ms later on the main looper.
                        QuickReplyActivity.this.getWindow().setSoftInputMode(5);
                        new Handler(QuickReplyActivity.this.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                QuickReplyActivity.this.getWindow().setSoftInputMode(5);
                            }
                        }, 100L);
                    }
                }
            });
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(final Editable editable) {
                    // Only a length of exactly maxDigits counts as valid. With maxDigits 10, nine
                    // chars keep the white button shown.
                    if (editable.length() == QuickReplyActivity.this.maxDigits) {
                        sendWhiteBtn.setVisibility(4);
                        sendBlackBtn.setVisibility(0);
                    } else {
                        sendWhiteBtn.setVisibility(0);
                        sendBlackBtn.setVisibility(4);
                    }
                }
            });
            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                    // Action 4 is the IME send action. It is always consumed and routed to
                    // whichever button matches the current length.
                    if (actionId == 4) {
                        if (editText.getText().length() == QuickReplyActivity.this.maxDigits) {
                            sendBlackBtn.performClick();
                            return true;
                        }
                        sendWhiteBtn.performClick();
                        return true;
                    }
                    return false;
                }
            });
            final SdkCoordinator coordinator2 = SdkCoordinator.getInstance(this);
            sendBlackBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String phoneNum = editText.getText().toString();
                    long number;
                    try {
                        // Text that is not a plain integer, such as 12345-6789, falls back to the
                        // white button's toast. Stored as a Long, 0123456789 becomes 123456789.
                        number = Long.parseLong(phoneNum);
                    } catch (NumberFormatException e) {
                        sendWhiteBtn.performClick();
                        return;
                    }
                    coordinator2.setProfile("qgPhoneNumber", Long.valueOf(number));
                    QuickReplyActivity.this.finish();
                }
            });
            sendWhiteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Toast.makeText(QuickReplyActivity.this, "Number must be " + QuickReplyActivity.this.maxDigits + " digits long", 1).show();
                }
            });
        }
        getWindow().setBackgroundDrawableResource(17170445);
    }
}
