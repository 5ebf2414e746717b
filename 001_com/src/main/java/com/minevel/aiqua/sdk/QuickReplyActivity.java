/*
 * Shows a small form, over a transparent window background, that collects either an e-mail address
 * or a fixed-length phone number and stores it as a user attribute through EventTracker. The mode
 * comes from boolean intent extras, with e-mail checked first; the qgPayload bundle can set the
 * title and message and override the hint and digit count. Two send buttons swap visibility as the
 * input changes: the white one only shows an error toast, and the black one saves the input and
 * finishes. When neither extra is set, no listeners are attached and nothing is saved.
 */
package com.minevel.aiqua.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QuickReplyActivity extends Activity {

    /**
     * Stays null in unknown mode unless the payload supplies qgHint.
     */
    private String hintText;
    private String shareType;
    /**
     * Serves both as the input length cap and as the exact length required to enable sending in
     * phone mode.
     */
    private int digitCount = 10;

    /**
     * Looks resources up by name at run time in the host app's package; getIdentifier returns 0
     * when no such resource exists.
     */
    private int getResourceId(String name, String type) {
        return getResources().getIdentifier(name, type, this.getPackageName());
    }

    private boolean isValidEmail(String email) {
        if (email == null || "".equals(email)) return false;
        // Input is cut to 2048 characters before matching, which bounds the regex work on very
        // long text.
        if (email.length() > 2048) {
            email = email.substring(0, 2048);
        }
        Matcher matcher = Pattern.compile("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*").matcher(email);
        return matcher.matches();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Dismisses the notification with this fixed id before the form is shown.
        NotificationJobIntentService.cancelNotification(this, 281739);

        setContentView(getResourceId("activity_quick_reply", "layout"));

        final ImageButton sendWhite = findViewById(getResourceId("send_btn_white", "id"));
        final ImageButton sendBlack = findViewById(getResourceId("send_btn_black", "id"));
        // The black (send) button starts hidden; the text watchers below show it once the input is
        // valid.
        sendBlack.setVisibility(View.INVISIBLE);
        final EditText editText = findViewById(getResourceId("edit_text", "id"));

        final Intent intent = getIntent();

        if (intent.getBooleanExtra("shareEmail", false)) {
            this.shareType = "shareEmail";
            this.hintText = "Enter your e-mail address";
        } else if (intent.getBooleanExtra("sharePhoneNumber", false)) {
            this.shareType = "sharePhoneNumber";
            this.hintText = "Enter your 10 digit phone number";
        } else {
            this.shareType = "unknown";
        }

        Bundle payload = intent.getBundleExtra("qgPayload");
        if (payload != null) {
            ((TextView) findViewById(getResourceId("title", "id"))).setText(payload.getString("title"));
            ((TextView) findViewById(getResourceId("message", "id"))).setText(payload.getString("message"));
            final String hint = payload.getString("qgHint");
            hintText = hint == null ? hintText : hint;
            // getInt falls back to 10 when the payload has no qgNumDigits.
            digitCount = payload.getInt("qgNumDigits", 10);
        }
        editText.setHint(hintText);

        if ("shareEmail".equals(shareType)) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
            // Re-validates the whole text after every edit and shows the matching button.
            editText.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                public void afterTextChanged(Editable s) {
                    String email = editText.getText().toString();
                    if (isValidEmail(email)) {
                        sendWhite.setVisibility(View.INVISIBLE);
                        sendBlack.setVisibility(View.VISIBLE);
                    } else {
                        sendWhite.setVisibility(View.VISIBLE);
                        sendBlack.setVisibility(View.INVISIBLE);
                    }
                }
            });
            final EventTracker tracker = EventTracker.getInstance(this);
            sendBlack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String text = editText.getText().toString();
                    // The text is stored as entered under the qgEmail attribute.
                    tracker.setUserAttribute("qgEmail", text);
                    QuickReplyActivity.this.finish();
                }
            });
            sendWhite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(QuickReplyActivity.this, "E-Mail format is incorrect.", Toast.LENGTH_LONG).show();
                }
            });
        } else if ("sharePhoneNumber".equals(shareType)) {
            // The length filter caps input at digitCount, and the checks below require exactly
            // that length. With 10, the ninth character still shows the white button and the tenth
            // shows the black one.
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(digitCount)});
            editText.setOnFocusChangeListener(new FocusShowKeyboardListener(this));
            editText.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                public void afterTextChanged(Editable s) {
                    if (s.length() == digitCount) {
                        sendWhite.setVisibility(View.INVISIBLE);
                        sendBlack.setVisibility(View.VISIBLE);
                    } else {
                        sendWhite.setVisibility(View.VISIBLE);
                        sendBlack.setVisibility(View.INVISIBLE);
                    }
                }
            });
            // The keyboard's send action goes through the same buttons, so it follows the same
            // length rule and the same error toast.
            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_SEND) {
                        if (editText.getText().length() == digitCount) {
                            sendBlack.performClick();
                        } else {
                            sendWhite.performClick();
                        }
                        return true;
                    }
                    return false;
                }
            });
            final EventTracker tracker = EventTracker.getInstance(this);
            sendBlack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String text = editText.getText().toString();
                    long number;
                    // The length check does not ensure digits, since the input type is not set to
                    // numeric here; non-numeric text, or a value beyond the long range, falls
                    // through to the error toast.
                    try {
                        number = Long.parseLong(text);
                    } catch (NumberFormatException e) {
                        sendWhite.performClick();
                        return;
                    }
                    // Stored as a number, so leading zeros are not kept: 0123456789 is saved as
                    // 123456789.
                    tracker.setUserAttribute("qgPhoneNumber", Long.valueOf(number));
                    QuickReplyActivity.this.finish();
                }
            });
            sendWhite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(QuickReplyActivity.this,"Number must be " + digitCount + " digits long", Toast.LENGTH_LONG).show();
                }
            });
        }

        // A transparent window background leaves only the layout itself visible over whatever lies
        // behind it.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }
}
