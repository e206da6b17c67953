package com.solnomex.taply.core

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.solnomex.taply.ui.Stage
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * The PIN, biometrics and which [Stage] shows. Locked after every start; the PIN is kept only as a
 * salted PBKDF2 hash. [onReset] runs after [reset] has erased everything.
 */
class AuthStore(private val context: Context, private val onReset: () -> Unit = {}) {
    private val prefs = context.getSharedPreferences("auth", Context.MODE_PRIVATE)

    var stage by mutableStateOf(if (prefs.getBoolean("onboarded", false)) Stage.SIGN_IN else Stage.CARD_SETUP)
        private set

    /** Why the last biometric attempt failed; the lock screen shows it. */
    var biometryFailed by mutableStateOf<String?>(null)
        private set

    private val useBiometricsState = mutableStateOf(prefs.getBoolean("useBiometrics", false))
    var useBiometrics: Boolean
        get() = useBiometricsState.value
        set(value) {
            useBiometricsState.value = value
            prefs.edit().putBoolean("useBiometrics", value).apply()
        }

    /** A name for the phone's biometrics when some are enrolled, else null. */
    val biometryName: String?
        get() {
            val manager = context.getSystemService(BiometricManager::class.java) ?: return null
            @Suppress("DEPRECATION")
            if (manager.canAuthenticate() != BiometricManager.BIOMETRIC_SUCCESS) return null
            val features = context.packageManager
            return when {
                features.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT) -> "Fingerprint"
                features.hasSystemFeature(PackageManager.FEATURE_FACE) -> "Face unlock"
                else -> "Biometrics"
            }
        }

    val canUseBiometrics: Boolean get() = useBiometrics && biometryName != null

    fun finishOnboarding() {
        prefs.edit().putBoolean("onboarded", true).apply()
        stage = Stage.READY
    }

    fun setPIN(pin: String) {
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        prefs.edit().putString("pinSalt", encode(salt)).putString("pinHash", encode(hash(pin, salt))).apply()
    }

    fun verify(pin: String): Boolean {
        val salt = prefs.getString("pinSalt", null) ?: return false
        val stored = prefs.getString("pinHash", null) ?: return false
        return MessageDigest.isEqual(hash(pin, decode(salt)), decode(stored))
    }

    fun unlock(pin: String): Boolean {
        if (!verify(pin)) return false
        biometryFailed = null
        stage = Stage.READY
        return true
    }

    fun lock() {
        stage = Stage.SIGN_IN
    }

    /** Erases the PIN, the profile, the wallet's key and the activity log; back to onboarding. */
    fun reset() {
        prefs.edit().clear().apply()
        context.getSharedPreferences("taply", Context.MODE_PRIVATE).edit()
            .remove("displayName").remove("activity").apply()
        Wallet.forget()
        useBiometricsState.value = false
        biometryFailed = null
        stage = Stage.CARD_SETUP
        onReset()
    }

    /** Shows the system's biometric prompt; success unlocks. */
    fun unlockWithBiometrics(activity: Activity) {
        val executor = activity.mainExecutor
        BiometricPrompt.Builder(activity)
            .setTitle("Unlock Taply")
            .setNegativeButton("Use PIN", executor) { _, _ -> }
            .build()
            .authenticate(CancellationSignal(), executor, object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    biometryFailed = null
                    stage = Stage.READY
                }

                override fun onAuthenticationFailed() {
                    biometryFailed = "Not recognised. Try again or enter your PIN."
                }

                override fun onAuthenticationError(code: Int, message: CharSequence) {
                    if (code != BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED) biometryFailed = message.toString()
                }
            })
    }

    private fun hash(pin: String, salt: ByteArray): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(pin.toCharArray(), salt, 20_000, 256)).encoded

    private fun encode(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes)
    private fun decode(text: String) = Base64.getDecoder().decode(text)
}
