/*
 * Runs one biometric check in a transparent activity and hands the outcome back to the caller that
 * started it for a result. onCreate asks BiometricManager whether a prompt can be shown. If it
 * can, authenticateUser builds a BiometricPrompt from the intent extras; if it cannot, the
 * completion handler is called at once. Each final outcome goes through completionHandler, which
 * sets the result code, adds any error extras and finishes the activity.
 */
package io.flutter.plugins.localauth;

import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import java.util.concurrent.Executor;

public class AuthenticationActivity extends AppCompatActivity {

    /**
     * Keys for the launching intent. authenticateUser reads each one as a string for the prompt's
     * title, subtitle, description and cancel button.
     */
    public static final String EXTRA_PROMPT_TITLE = "EXTRA_PROMPT_TITLE";
    public static final String EXTRA_PROMPT_SUBTITLE = "EXTRA_PROMPT_SUBTITLE";
    public static final String EXTRA_PROMPT_DESCRIPTION = "EXTRA_PROMPT_DESCRIPTION";
    public static final String EXTRA_PROMPT_CANCEL = "EXTRA_PROMPT_CANCEL";

    public static final String TAG = "AuthenticationActivity";
    /**
     * Keys for the result intent. EXTRA_ERROR_CODE holds an int after onFailure but a String after
     * onError, so a reader must check the result code before choosing which type to read.
     */
    public static final String EXTRA_ERROR_CODE = "ErrorCode";
    public static final String EXTRA_ERROR_MESSAGE = "ErrorMessage";

    /**
     * Error code the caller gets when biometrics can't be used but a PIN, pattern or password can.
     * It is sent when the device has a credential set, and after either lockout.
     */
    public static final String SHOULD_LOGIN_WITH_CREDENTIALS  = "ShouldLoginWithCredentials";

    /**
     * Both values are negative and distinct from RESULT_OK (-1) and RESULT_CANCELED (0), so the
     * caller can tell all four outcomes apart.
     */
    public static final int RESULT_FALSE = -9;
    public static final int RESULT_ERROR = -10;

    /**
     * Each method sets a result and then calls finish. RESULT_FALSE carries the prompt's own int
     * code and message. RESULT_ERROR carries the string codes this class maps availability
     * problems to.
     */
    AuthCompletionHandler completionHandler = new AuthCompletionHandler() {
        @Override
        public void onSuccess() {
            Log.d(TAG, "onSuccess()");
            setResult(RESULT_OK);
            finish();
        }

        @Override
        public void onFailure(int code, CharSequence error) {
            Log.d(TAG, "onFailure()");

            Intent data = new Intent();
            data.putExtra(EXTRA_ERROR_CODE, code);
            data.putExtra(EXTRA_ERROR_MESSAGE, error);

            setResult(RESULT_FALSE, data);
            finish();
        }

        @Override
        public void onError(String code, String error) {
            Log.d(TAG, "onError()");

            Intent data = new Intent();
            data.putExtra(EXTRA_ERROR_CODE, code);
            data.putExtra(EXTRA_ERROR_MESSAGE, error);

            setResult(RESULT_ERROR, data);
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // attach transparent theme
        setTheme(R.style.Theme_Transparent);

        // The theme is set before super.onCreate so that it applies when the window is created.
        super.onCreate(savedInstanceState);
        // With the main executor, the prompt callbacks run on the UI thread, where setResult and
        // finish are called.
        Executor executor = ContextCompat.getMainExecutor(this);

        // Only BIOMETRIC_SUCCESS shows a prompt. Every other state finishes at once with an error
        // code.
        switch (BiometricManager.from(this).canAuthenticate()) {

            // everything is okay
            case BiometricManager.BIOMETRIC_SUCCESS:
                authenticateUser(executor);
                break;

            // Example: no sensor but a PIN is set gives RESULT_ERROR with
            // ShouldLoginWithCredentials. No sensor and no PIN gives NoHardware.
            case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
            case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                // biometric hardware is missing or unavailable, check if a device credential is set
                if (isDeviceCredentialSet()) {
                    completionHandler.onError(SHOULD_LOGIN_WITH_CREDENTIALS, "Biometric hardware is not available, but user might login with credentials");
                } else {
                    completionHandler.onError("NoHardware", "No biometric hardware found");
                }
                break;

            case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                // biometrics hardware exists, but nothing is enrolled, check if user has credentials he can use instead
                if (isDeviceCredentialSet()) {
                    completionHandler.onError(SHOULD_LOGIN_WITH_CREDENTIALS, "User has biometric hardware and user can login with credentials");
                } else {
                    completionHandler.onError("NotEnrolled", "No biometrics enrolled on this device.");
                }
                break;

            default:
                // any other state, such as a required security update, can't show a prompt either
                completionHandler.onError("NotAvailable", "Biometric authentication is not available.");
        }
    }

    // Checks whether the device is secured with a PIN, pattern or password.
    private boolean isDeviceCredentialSet() {
        // isDeviceSecure exists only from API 23. The short-circuit && skips the call on older
        // versions, which then count as having no credential.
        KeyguardManager keyguardManager = (KeyguardManager) getBaseContext().getSystemService(KEYGUARD_SERVICE);
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                keyguardManager.isDeviceSecure();
    }

    private void authenticateUser(Executor executor) {

        // With confirmation not required, a passive biometric such as face succeeds without an
        // extra tap.
        BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(getIntent().getStringExtra(EXTRA_PROMPT_TITLE))
                .setSubtitle(getIntent().getStringExtra(EXTRA_PROMPT_SUBTITLE))
                .setDescription(getIntent().getStringExtra(EXTRA_PROMPT_DESCRIPTION))
                .setNegativeButtonText(getIntent().getStringExtra(EXTRA_PROMPT_CANCEL))
                .setConfirmationRequired(false)
                .build();

        final BiometricPrompt biometricPrompt = new BiometricPrompt(AuthenticationActivity.this,
                executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode,
                                              CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                // Errors that mean biometrics can't work right now are mapped to string codes.
                // Both lockouts point the caller to credential login. Any other error, such as the
                // user pressing the cancel button, goes to onFailure with the platform code and
                // message unchanged.
                switch (errorCode) {
                    case (BiometricPrompt.ERROR_HW_UNAVAILABLE):
                    case (BiometricPrompt.ERROR_HW_NOT_PRESENT):
                    case (BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL): {
                        completionHandler.onError("NotAvailable", "Security credentials not available.");
                    } break;

                    case (BiometricPrompt.ERROR_NO_BIOMETRICS):
                    case (BiometricPrompt.ERROR_NO_SPACE): {
                        completionHandler.onError("NotEnrolled", "No Biometrics enrolled on this device.");
                    } break;

                    case (BiometricPrompt.ERROR_LOCKOUT): {
                        completionHandler.onError(SHOULD_LOGIN_WITH_CREDENTIALS, "The operation was canceled because the API is locked out due to too many attempts. This occurs after 5 failed attempts, and lasts for 30 seconds.");
                    } break;


                    case (BiometricPrompt.ERROR_LOCKOUT_PERMANENT): {
                        completionHandler.onError(SHOULD_LOGIN_WITH_CREDENTIALS, "The operation was canceled because ERROR_LOCKOUT occurred too many times. Biometric authentication is disabled until the user unlocks with strong authentication (PIN/Pattern/Password)");
                    } break;

                    default: {
                        completionHandler.onFailure(errorCode, errString);
                    }
                }
            }

            @Override
            public void onAuthenticationSucceeded(
                    BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                Log.d(TAG, "auth success");
                completionHandler.onSuccess();
            }

            // A single rejected attempt is only logged. The prompt stays open for another try, and
            // the activity does not finish here.
            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                Log.d(TAG, "auth failed");
            }
        });

        // authenticate shows the prompt and returns; the outcome arrives later through the
        // callback on the executor.
        biometricPrompt.authenticate(info);
    }

    /**
     * Separates reporting from lifecycle: the prompt callbacks and onCreate choose the outcome,
     * and the implementation turns it into a result and closes the activity.
     */
    interface AuthCompletionHandler {
        void onSuccess();
        void onFailure(int code, CharSequence error);
        void onError(String code, String error);
    }
}
