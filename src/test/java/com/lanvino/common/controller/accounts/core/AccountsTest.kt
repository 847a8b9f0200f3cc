/*
 * Tests Accounts end to end under Robolectric. Accounts are created from the generic SIP template,
 * and duplicates are refused. Updates and enabling reach an attached change observer and
 * AccountsFlowable, a fresh Accounts on the same context reads the stored data back, and deleted
 * accounts are gone. Two tests pass a SipPhoneAndroid to initRegistration with a
 * LicenseController-based license checker, then drive the channel's SDK account directly and check
 * that states, voicemail counts and errors reach the Account. The last test traces
 * ProvisioningDialPlan rules.
 */
package com.lanvino.common.controller.accounts.core

import com.counterpath.sdk.SipAccount
import com.counterpath.sdk.SipAccountApi
import com.counterpath.sdk.android.SipPhoneAndroid
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannelData
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.accounts.core.registration.channels.sip.ESipRegistrationState
import com.lanvino.common.controller.accounts.helpers.ProvisioningDialPlan
import com.lanvino.common.controller.license.LicenseController
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.AccountTemplate
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.util.AccountsFlowable
import kotlinx.coroutines.GlobalScope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AccountsTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Every change the observer reports is appended in order, so tests read it with single(),
     * last() or drop(1).
     */
    private val changes = mutableListOf<AccountsChangeInfo>()
    private val changeObserver = IAccountsChangeObserver { changes.add(it) }

    /**
     * The user name, domain example.com and password secret are set first, then the extra pairs,
     * so an extra pair for one of these settings replaces its default.
     */
    private fun sipTemplate(user: String, vararg more: Pair<EAccountSetting, Any>) =
        AccountTemplate("test", Settings.get(context).getAccountTemplatesProvider().getGenericTemplate(EAccountType.Sip)).apply {
            set(EAccountSetting.UserName, user)
            set(EAccountSetting.Domain, "example.com")
            set(EAccountSetting.Password, "secret")
            more.forEach { (setting, value) -> set(setting, value) }
        }

    @Test
    fun accountsAreCreatedChangedRemovedAndStored() {
        val accounts = Accounts(context).apply { attachChangeObserver(changeObserver) }
        // Waiting for the first emission before any account exists makes value index 1 the list
        // after alice is created.
        val flowable = AccountsFlowable(accounts, GlobalScope).flowable.test().awaitCount(1)

        val alice = accounts.createAccount(sipTemplate("alice")).account!!
        assertSame(alice, changes.single().addedAccounts.single())
        // ALICE differs from alice only in letter case, yet it is refused as AlreadyExists, so the
        // duplicate check treats the two user names as the same account.
        assertSame(AccountCreateResult.AlreadyExists, accounts.createAccount(sipTemplate("ALICE")).error)
        flowable.awaitCount(2).assertValueAt(1) { it.accounts == listOf(alice) }

        accounts.updateAccount(alice, alice.data.getTransaction().apply { set(EAccountSetting.AccountName, "Work") })
        accounts.enableAccount(alice)
        // drop(1) skips the creation change, and the update and the enable each report alice once,
        // giving two entries.
        assertEquals(listOf(alice, alice), changes.drop(1).flatMap { it.updatedAccounts })
        assertSame(alice, accounts.primaryAccount)

        // This new Accounts instance reads what the first one stored for this context, so the id,
        // the account name and the enabled flag must all have been saved.
        val reloaded = Accounts(context).accounts.single()
        assertEquals(listOf(alice.id, "Work", true), listOf(reloaded.id, reloaded.getStr(EAccountSetting.AccountName), reloaded.isEnabled))
        assertEquals("Sip:alice@example.com", reloaded.identifier)

        accounts.deleteAccount(alice)
        assertSame(alice, changes.last().removedAccounts.single())
        assertTrue(Accounts(context).accounts.isEmpty())
    }

    @Test
    fun withTheLicenceCheckRefusingNothingRegisters() {
        val phone = SipPhoneAndroid(context)
        val accounts = Accounts(context)
        val bob = accounts.createAccount(sipTemplate("bob")).account!!
        accounts.enableAccount(bob)
        // The test name states that this licence check refuses, so registration never starts after
        // initRegistration.
        accounts.initRegistration(phone, ILicenseChecker { LicenseController().isLicensed }, false)
        // Changing the password after registration has been set up must not start registering
        // either.
        accounts.updateAccount(bob, bob.data.getTransaction().apply { set(EAccountSetting.Password, "other") })
        // flush processes pending SDK work before the states are read.
        phone.flush()

        val sdkAccount = SipAccountApi.get(phone).accounts.single()
        assertEquals(SipAccount.State.Unregistered, sdkAccount.state)
        // The channel stays in its Created state, and the account stays Unregistered.
        assertSame(ESipRegistrationState.Created, bob.getChannelState(ERegistrationChannel.Sip))
        assertEquals(ERegistrationState.Unregistered, bob.state)
        // The ACTIVE_SIP filter leaves bob out because bob never registered.
        assertTrue(accounts.getAccounts(AccountsFilter.ACTIVE_SIP).isEmpty())

        // Deleting the account deletes its channel and the SDK account.
        accounts.deleteAccount(bob)
        assertTrue(SipAccountApi.get(phone).accounts.isEmpty())
        phone.destroy()
    }

    /**
     * The app does not register here (the licence check refuses), so the test registers the channel's SDK account
     * itself, as the SDK would once registration is allowed: the channel and the account follow the SDK's states,
     * and the voicemail box's counts reach the account.
     */
    @Test
    fun sdkStatesAndMessageWaitingReachTheAccount() {
        val phone = SipPhoneAndroid(context)
        val accounts = Accounts(context).apply { attachChangeObserver(changeObserver) }
        val carol = accounts.createAccount(sipTemplate("carol", EAccountSetting.VMNumber to "*97", EAccountSetting.MwiSubscription to true)).account!!
        // An empty user name gives an account that the server refuses with SIP 400 once enabled,
        // as asserted at the end.
        val dave = accounts.createAccount(sipTemplate("", EAccountSetting.AccountName to "no user")).account!!
        val updates = mutableListOf<Set<EAccountSetting>>()
        val stateObserver = object : IAccountObserver {
            override fun onStateChanged(account: Account, state: ERegistrationState) {}
            override fun onChannelStateChanged(account: Account, channel: AbstractRegistrationManager.RegistrationChannelId, state: IRegistrationChannelState) {}
            override fun onUpdateRequested(account: Account, updatedSettings: Set<EAccountSetting>) { updates.add(updatedSettings) }
        }
        accounts.attachStateObserver(stateObserver)
        accounts.initRegistration(phone, ILicenseChecker { LicenseController().isLicensed }, false)
        // Clearing here means last() further down refers to the message-waiting update, not to
        // creation or setup.
        changes.clear()

        // Each test account has one channel, and its data holds the SDK SipAccount under
        // ERegistrationChannelData.SdkAccount.
        fun sdk(account: Account) =
            account.registrationManager!!.getChannel(account.channels.single())!!.data[ERegistrationChannelData.SdkAccount] as SipAccount
        sdk(carol).enable()
        sdk(dave).enable()
        phone.flush()
        // Reports 3 new and 1 saved voicemail for carol; the flush that follows delivers it.
        sdk(carol).setMessageWaiting(3, 1)
        phone.flush()

        assertEquals(ERegistrationState.Registered, carol.state)
        assertEquals(listOf(3, 1), listOf(carol.getInt(EAccountSetting.NewVMCount), carol.getInt(EAccountSetting.SavedVMCount)))
        // The new and saved counts and the waiting flag arrive together in one update request.
        assertEquals(setOf(EAccountSetting.NewVMCount, EAccountSetting.SavedVMCount, EAccountSetting.MwiWaitingMsg), updates.last())
        assertSame(carol, changes.last().updatedAccounts.single())
        // A fresh Accounts reads 3, so the count was stored and not only held in memory.
        assertEquals(3, Accounts(context).getAccount(carol.id)!!.getInt(EAccountSetting.NewVMCount))

        assertEquals(ERegistrationState.RegistrationFailed, dave.state)
        // The error text carries the SIP status code, 400 here.
        assertEquals("Registration failed (SIP 400).", dave.getError(ERegistrationChannel.Sip, 0)!!.getMessage(context, dave.data))
        phone.destroy()
    }

    @Test
    fun dialPlanRulesApplyInOrder() {
        // Rules are separated by ';' and the first matching rule applies. "004420" matches the
        // first rule: its two leading characters are dropped and "+" is added, giving "+4420".
        // "123" matches only the second rule, whose trailing t sets useTimer. "12" matches neither
        // rule and comes back unchanged.
        val plan = ProvisioningDialPlan("^00[0-9]+,2,+; ^[0-9]{3}$,0,*,t")
        assertEquals("+4420", plan.getTransformedNumber("004420"))
        assertTrue(plan.apply("123").value.useTimer)
        assertEquals("12", plan.getTransformedNumber("12"))
        // A plan built from null applies no rule, so apply gives a result without a value.
        assertNull(ProvisioningDialPlan(null as String?).apply("1").takeIf { it.hasValue })
    }
}
