/*
 * Shows a small reply screen that collects either an e-mail address or a phone number, depending
 * on the extras in the launching Intent. An optional "qgPayload" bundle supplies the title,
 * message, hint and required digit count. Two overlapping send buttons stand for the input state:
 * the white one is visible while the input is invalid and shows an error toast, and the green one
 * is visible once the input passes its check and submits it. A successful submit passes the value
 * to Coordinator.logProfile and then closes the activity.
 */
package com.minevel.aiqua.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QuickReplyActivity extends Activity {
    private static final int MAX_INPUT_LENGTH = 2048;

    private String type;
    private int numberOfDigits = 10; //Default length for phone number
    private String hint;

    private int getIdentifier(String value, String type) {
        return getResources().getIdentifier(value, type, getPackageName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Dismisses the notification posted under Constants.CONSTANT_NOTIFICATION_ID before the
        // layout is built.
        NotificationJobIntentService.clearNotification(this, Constants.CONSTANT_NOTIFICATION_ID);

        setContentView(getIdentifier("activity_quick_reply", "layout"));

        final ImageButton sendWhite = findViewById(getIdentifier("send_btn_white", "id"));
        final ImageButton sendGreen = findViewById(getIdentifier("send_btn_black", "id"));
        // Starts in the "invalid" state: only the white button shows until a text change proves
        // the input valid.
        sendGreen.setVisibility(View.INVISIBLE);

        final EditText editText = findViewById(getIdentifier("edit_text", "id"));

        Intent intent = getIntent();
        // The e-mail extra is checked first, so if both extras are true the screen behaves as the
        // e-mail form.
        if (intent.getBooleanExtra("shareEmail", false)) {
            type = "shareEmail";
            hint = "Enter your e-mail address";
        } else if (intent.getBooleanExtra("sharePhoneNumber", false)){
            type = "sharePhoneNumber";
            hint = "Enter your 10 digit phone number";
        } else {
            // For "unknown" no listeners are attached below, so neither button does anything and
            // the hint stays null unless the payload supplies one.
            type = "unknown";
        }

        // Payload values override the defaults set above; a missing "qgNumDigits" keeps the count
        // at 10.
        Bundle qgPayload = intent.getBundleExtra("qgPayload");
        if (qgPayload != null) {
            TextView title = findViewById(getIdentifier("title", "id"));
            title.setText(qgPayload.getString("title"));
            TextView message = findViewById(getIdentifier("message", "id"));
            message.setText(qgPayload.getString("message"));

            String tempHint = qgPayload.getString("qgHint");
            if(tempHint != null)
                hint = tempHint;
            numberOfDigits = qgPayload.getInt("qgNumDigits", 10);
        }

        editText.setHint(hint);

        if ("shareEmail".equals(type)) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Re-evaluated on every edit, so exactly one of the two buttons is visible
                    // after each keystroke.
                    String email = editText.getText().toString();
                    if (isEmailValid(email)) {
                        sendWhite.setVisibility(View.INVISIBLE);
                        sendGreen.setVisibility(View.VISIBLE);
                    } else {
                        sendWhite.setVisibility(View.VISIBLE);
                        sendGreen.setVisibility(View.INVISIBLE);
                    }
                }
            });
            final Coordinator coordinator = Coordinator.getInstance(this);
            sendGreen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String email = editText.getText().toString();
                    // The raw text is logged unchanged under the profile key "qgEmail", and
                    // finish() closes the screen right after.
                    coordinator.logProfile("qgEmail", email);
                    finish();
                }
            });

            sendWhite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast toast = Toast.makeText(QuickReplyActivity.this, "E-Mail format is incorrect.",
                            Toast.LENGTH_LONG);
                    toast.show();
                }
            });

        } else if ("sharePhoneNumber".equals(type)) {
            // The length filter stops typing at numberOfDigits characters, so with the default of
            // 10 the green button can appear only at exactly 10 characters.
            editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter
                    (numberOfDigits) });
            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        // The soft-input mode is applied at once and again 100 ms later, with the
                        // second call posted to the main looper.
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                        Handler handler = new Handler(getMainLooper());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getWindow().setSoftInputMode(WindowManager.LayoutParams
                                        .SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                            }
                        }, 100);
                    }
                }
            });
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Only the length is checked here, not whether the characters are digits; that
                    // check happens when the number is parsed on submit.
                    if (s.length() == numberOfDigits) {
                        sendWhite.setVisibility(View.INVISIBLE);
                        sendGreen.setVisibility(View.VISIBLE);
                    } else {
                        sendWhite.setVisibility(View.VISIBLE);
                        sendGreen.setVisibility(View.INVISIBLE);
                    }
                }
            });
            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if(actionId == EditorInfo.IME_ACTION_SEND) {
                        if(editText.getText().length() == numberOfDigits) {
                            // Routing the keyboard's send action through performClick makes it run
                            // the same handlers as a button tap; returning true consumes the
                            // action.
                            sendGreen.performClick();
                        } else {
                            sendWhite.performClick();
                        }
                        return true;
                    }
                    return false;
                }
            });
            final Coordinator coordinator = Coordinator.getInstance(this);
            sendGreen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String phoneNumber = editText.getText().toString();
                    long number;
                    // If parsing fails, the white button's toast runs instead of a submit: for
                    // example "12345abcde" has 10 characters and shows the green button, but it
                    // throws here.
                    try {
                        number = Long.parseLong(phoneNumber);
                    } catch (NumberFormatException e) {
                        sendWhite.performClick();
                        return;
                    }
                    // The number is logged as a long under "qgPhoneNumber" rather than as the
                    // typed string.
                    coordinator.logProfile("qgPhoneNumber", number);
                    finish();
                }
            });
            sendWhite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast toast = Toast.makeText(QuickReplyActivity.this, "Number must be "+ numberOfDigits +
                            " digits long", Toast.LENGTH_LONG);
                    toast.show();
                }
            });
        }
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    private boolean isEmailValid(String email) {
        if (null == email || "".equals(email)) return false;
        // Input longer than 2048 characters is cut down first, so only its first 2048 characters
        // are judged.
        if (email.length() > MAX_INPUT_LENGTH) {
            email = email.substring(0, MAX_INPUT_LENGTH);
        }
        Pattern p = Pattern.compile("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*");
        Matcher m = p.matcher(email);
        return m.matches();
    }

}
