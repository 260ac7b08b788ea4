/*
 * Forwards biometric prompt results to the activity: success calls unlock(), and any error clears
 * the activity's authInProgress flag and then finishes it.
 */
package unnamed;

import android.hardware.biometrics.BiometricPrompt;

import app.elretia.MainActivity;

public final class BiometricAuthCallback extends BiometricPrompt.AuthenticationCallback {
    public final MainActivity activity;

    public BiometricAuthCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override  // android.hardware.biometrics.BiometricPrompt$AuthenticationCallback
    public final void onAuthenticationError(int errorCode, CharSequence errorMessage) {
        this.activity.authInProgress = false;
        this.activity.finish();
    }

    @Override  // android.hardware.biometrics.BiometricPrompt$AuthenticationCallback
    public final void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        this.activity.unlock();
    }
}
