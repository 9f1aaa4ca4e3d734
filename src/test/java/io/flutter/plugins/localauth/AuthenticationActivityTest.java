/*
 * Robolectric tests for the results of the biometric prompt activity. The prompt helper sets
 * whether biometrics can authenticate and whether the device is secured, starts the activity with
 * its four prompt texts, and drains the main looper so the prompt is up. Each case resolves the
 * shadow prompt's session, then checks the result code and, for failures, the error extra. Success
 * gives OK and cancel gives RESULT_FALSE with the platform code. Lockout, or no biometrics on a
 * secured device, asks for credentials; no biometrics on an unsecured device gives a hardware
 * error.
 */
package io.flutter.plugins.localauth;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

@RunWith(RobolectricTestRunner.class)
public class AuthenticationActivityTest {
    private ShadowActivity prompt(boolean biometricsUsable, boolean deviceSecure) {
        Context context = RuntimeEnvironment.getApplication();
        ((ShadowBiometricManager) Shadow.extract(context.getSystemService(BiometricManager.class))).setCanAuthenticate(biometricsUsable);
        shadowOf((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(deviceSecure);
        Intent intent = new Intent(context, AuthenticationActivity.class)
                .putExtra(AuthenticationActivity.EXTRA_PROMPT_TITLE, "Sign in")
                .putExtra(AuthenticationActivity.EXTRA_PROMPT_SUBTITLE, "ALRITE")
                .putExtra(AuthenticationActivity.EXTRA_PROMPT_DESCRIPTION, "Confirm it is you")
                .putExtra(AuthenticationActivity.EXTRA_PROMPT_CANCEL, "Cancel");
        Activity activity = Robolectric.buildActivity(AuthenticationActivity.class, intent).setup().get();
        // Runs posted work so the prompt session exists before a test resolves it.
        shadowOf(getMainLooper()).idle();
        return shadowOf(activity);
    }

    /**
     * Error codes are read as a string extra here; the cancel case reads its code as an int
     * instead.
     */
    private static String errorCode(ShadowActivity activity) {
        return activity.getResultIntent().getStringExtra(AuthenticationActivity.EXTRA_ERROR_CODE);
    }

    @Test
    public void successfulPromptGivesOk() {
        // Biometrics are usable and the device is unsecured, so the prompt alone decides the
        // result.
        ShadowActivity activity = prompt(true, false);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        shadowOf(getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, activity.getResultCode());
    }

    @Test
    public void cancelledPromptGivesFalseWithItsCode() {
        ShadowActivity activity = prompt(true, false);
        ShadowBiometricPrompt.cancelCurrentSession();
        shadowOf(getMainLooper()).idle();
        assertEquals(AuthenticationActivity.RESULT_FALSE, activity.getResultCode());
        assertEquals(android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_CANCELED,
                activity.getResultIntent().getIntExtra(AuthenticationActivity.EXTRA_ERROR_CODE, -1));
    }

    @Test
    public void lockoutAsksForCredentials() {
        ShadowActivity activity = prompt(true, false);
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(
                android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Too many attempts");
        shadowOf(getMainLooper()).idle();
        assertEquals(AuthenticationActivity.RESULT_ERROR, activity.getResultCode());
        assertEquals(AuthenticationActivity.SHOULD_LOGIN_WITH_CREDENTIALS, errorCode(activity));
    }

    @Test
    public void withoutBiometricsFallsBackToTheDeviceCredential() {
        ShadowActivity activity = prompt(false, true);
        // The result is already set during setup, with no prompt session to resolve.
        assertEquals(AuthenticationActivity.RESULT_ERROR, activity.getResultCode());
        assertEquals(AuthenticationActivity.SHOULD_LOGIN_WITH_CREDENTIALS, errorCode(activity));

        // With neither biometrics nor a secured device there is no credential to fall back to.
        activity = prompt(false, false);
        assertEquals(AuthenticationActivity.RESULT_ERROR, activity.getResultCode());
        assertEquals("NoHardware", errorCode(activity));
    }
}
