/*
 * Drives MainActivity through Compose UI tests under Robolectric, each against its own in-memory
 * SolanaRpcServer, which is started when the test instance is built and closed after the test.
 * Steps find nodes by their visible text or content description. Helpers wait up to five seconds
 * for a text before acting, so steps survive screens that change asynchronously. Most tests seed
 * AuthStore or app preferences before launching, which skips onboarding, and some check the stored
 * state once the UI flow ends. Any seeding and the useCluster call must come before the activity
 * is launched.
 */
package com.solnomex.taply.ui

import android.content.Context
import android.content.res.Configuration
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.solnomex.taply.MainActivity
import com.solnomex.taply.appPrefs
import com.solnomex.taply.core.AuthStore
import com.solnomex.taply.grantNearbyPermissions
import com.solnomex.taply.useCluster
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.Shadows.shadowOf
import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import com.solnomex.taply.core.json
import com.solnomex.taply.model.Activity
import kotlinx.serialization.builtins.ListSerializer
import solana.SolanaRpcServer

/**
 * The qualifiers fix a 411x891dp portrait screen; the rotation test swaps these to 891x411 for
 * landscape.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppTest {
    /**
     * An empty compose rule launches nothing, so each test launches MainActivity itself, after
     * seeding any state it needs.
     */
    @get:Rule
    val rule = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * JUnit builds a new instance for each test method, so every test gets a freshly started
     * server with no balances, which stopServer closes.
     */
    private val server = SolanaRpcServer().start()

    @After
    fun stopServer() = server.close()

    /**
     * useCluster has to run before the launch; the rotation test, which builds its activity
     * directly, calls it itself.
     */
    private fun start(): ActivityScenario<MainActivity> {
        useCluster(server)
        return ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * Counting every matching node means the wait ends even when the text appears more than once;
     * hasText matches the whole text, and a timeout fails the test.
     */
    private fun show(text: String) = rule.waitUntil(5_000) {
        rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun tap(text: String) {
        show(text)
        // performScrollTo throws when the node is not inside a scrollable container, and
        // runCatching swallows that so the click still happens; onNodeWithText itself fails if the
        // text is on more than one node.
        rule.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
    }

    private fun tab(name: String) = rule.onNodeWithContentDescription(name).performClick()

    /**
     * Each digit is a separate key labelled with that digit, so "123456" makes six taps.
     */
    private fun enterPin(pin: String) = pin.forEach { tap(it.toString()) }

    @Test
    fun onboardingThenLockOnRestartThenResetLeadsBackToOnboarding() {
        val first = start()
        tap("Continue"); tap("Continue"); tap("Get started")
        tap("I already have a wallet")
        // An invalid key must show the error message; pressing back then returns to the wallet
        // choice.
        rule.onNode(hasSetTextAction()).performTextInput("not a key")
        tap("Import wallet")
        show("That doesn't look like a valid key.")
        Espresso.pressBack()
        tap("Create a new wallet")
        show("What should people see?")
        // With the name cleared, Continue must be disabled; the padded "  Ada  " later has to show
        // as exactly "Ada", because show matches whole texts.
        rule.onNode(hasSetTextAction()).performTextClearance()
        rule.onNodeWithText("Continue").assertIsNotEnabled()
        rule.onNode(hasSetTextAction()).performTextInput("  Ada  ")
        tap("Continue")
        // The first PIN and its confirmation differ, which gives the mismatch message; the second
        // pair matches.
        enterPin("123456"); enterPin("654321")
        show("Those didn't match. Try once more.")
        enterPin("123456"); enterPin("123456")
        tap("Not now")
        show("Ada")
        show("BALANCE")
        // Closing the first scenario and launching again acts as a restart, so the stored PIN
        // brings up the lock screen.
        first.close()

        start()
        show("Welcome back")
        // A wrong PIN must leave the lock screen up with no balance shown.
        enterPin("000000")
        rule.onNodeWithText("BALANCE").assertDoesNotExist()
        show("Welcome back")
        enterPin("123456")
        show("BALANCE")
        tab("Profile")
        tap("Lock now")
        show("Welcome back")

        // The reset has to wipe everything: the old PIN no longer unlocks, the stage returns to
        // CARD_SETUP and the stored display name is gone.
        tap("Forgot your PIN?")
        tap("Reset")
        show("Pay by holding\nphones together")
        val auth = AuthStore(context)
        assertFalse(auth.unlock("123456"))
        assertEquals(Stage.CARD_SETUP, auth.stage)
        assertNull(appPrefs().getString("displayName", null))
    }

    @Test
    fun turningThePhoneKeepsTheUnlockedTabs() {
        // Setting a PIN and finishing onboarding before launch makes the app open straight on the
        // lock screen.
        AuthStore(context).apply { setPIN("246810"); finishOnboarding() }
        useCluster(server)
        // Robolectric's controller is used here rather than ActivityScenario because it can apply
        // a configuration change directly.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        enterPin("246810")
        tab("Connect"); show("Hold two phones together")
        // The copied configuration swaps width and height for landscape; after the change the
        // Connect tab must still show and the lock screen must not.
        val turned = Configuration(controller.get().resources.configuration).apply {
            orientation = Configuration.ORIENTATION_LANDSCAPE; screenWidthDp = 891; screenHeightDp = 411
        }
        controller.configurationChange(turned).visible()
        show("Hold two phones together")
        rule.onNodeWithText("Welcome back").assertDoesNotExist()
    }

    @Test
    fun everyScreenOpensFromTheTabs() {
        AuthStore(context).apply { setPIN("246810"); finishOnboarding() }
        grantNearbyPermissions()
        start()
        enterPin("246810")
        show("BALANCE")
        tab("History"); show("Nothing here yet.")
        tab("Connect"); show("Hold two phones together")
        tap("Tap to pay"); show("Looking for a phone")
        tap("Cancel"); show("Hold two phones together")
        tap("Request a payment"); show("Leave it empty to let them choose")
        tap("Start tap"); show("Waiting for a tap")
        tap("Cancel"); show("Hold two phones together")
        tab("Profile"); show("Your key lives in this device's hardware-backed keystore and signs every payment locally. Nothing is uploaded.")
        tap("Change PIN"); show("Enter your current PIN")
        // A wrong current PIN keeps the prompt; the right one moves on, and the new PIN is entered
        // twice to confirm it.
        enterPin("111111"); show("Enter your current PIN")
        enterPin("246810"); show("Choose a new PIN")
        enterPin("135790"); enterPin("135790")
        tap("Import key"); show("IMPORT A KEY")
        tap("Close")
        tab("Home"); show("BALANCE")
        val auth = AuthStore(context)
        assertFalse(auth.verify("246810"))
        assertTrue(auth.verify("135790"))
    }

    @Test
    fun biometricsUnlockWhenEnabled() {
        AuthStore(context).apply { setPIN("246810"); useBiometrics = true; finishOnboarding() }
        start()
        show("Welcome back")
        // runOnIdle lets the prompt come up before the shadow fails it once, which must show the
        // retry message; the successful session then unlocks.
        rule.runOnIdle { ShadowBiometricPrompt.failCurrentSessionOnce() }
        show("Not recognised. Try again or enter your PIN.")
        rule.runOnIdle { ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully() }
        show("BALANCE")
    }

    @Test
    fun historyListsTheLogClearsItAndOpensTheExplorer() {
        // A single confirmed SENT entry of 250_000_000 lamports to "Shop" is stored as JSON under
        // "activity", and commit writes it before launch.
        val paid = Activity(direction = Activity.Direction.SENT, lamports = 250_000_000L, counterpartyName = "Shop",
            counterpartyAddress = "Shop", signature = "5igPaid", date = 0L, status = Activity.Status.CONFIRMED)
        appPrefs().edit().putString("activity", json.encodeToString(ListSerializer(Activity.serializer()), listOf(paid))).commit()
        AuthStore(context).apply { setPIN("246810"); finishOnboarding() }
        start()
        enterPin("246810")
        show("Paid Shop")
        tab("History")
        // More than one node can carry this text, so the last one is clicked instead of going
        // through onNodeWithText, which needs exactly one.
        rule.onAllNodesWithText("Paid Shop").onLast().performClick()
        // Robolectric's shadow application records the started intent instead of opening it; its
        // URL is built from the entry's signature.
        val opened = shadowOf(context as Application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://explorer.solana.com/tx/5igPaid", opened.dataString)
        // Clearing must empty both the screen and the stored list, which is saved as "[]".
        tap("Clear")
        show("Nothing here yet.")
        assertEquals("[]", appPrefs().getString("activity", null))
    }
}
