/*
 * Holds every app-wide module in public static fields and builds them all in one pass. init
 * constructs the modules in dependency order, so each one is created only after the modules handed
 * to its constructor; settings, the SIP stack manager and accounts come first because most later
 * modules take them. The getters and the fields give the same objects, whatever init last stored,
 * and both read null until init has run. appScope and sipStackObservable are created with the
 * class itself; init replaces the subject but keeps the scope.
 */
package com.lanvino.common.modules;

import android.content.ContentResolver;
import android.content.Context;
import android.hardware.SensorManager;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationManagerCompat;

import com.lanvino.common.BriaApplication;
import com.lanvino.common.androidcontacts.AndroidContactsChangeNotifier;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.R;
import com.lanvino.common.briaapi.WebApiController;
import com.lanvino.common.controller.accounts.core.AccountsController;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.accounts.core.mwi.Mwi;
import com.lanvino.common.controller.billing.BillingCtrl;
import com.lanvino.common.controller.billing.BillingService;
import com.lanvino.common.controller.contacts.buddy.SipBuddies;
import com.lanvino.common.controller.contacts.buddy.XmppBuddyNameFormatterHolder;
import com.lanvino.common.controller.contacts.ldap.LdapContactNameFormatterHolder;
import com.lanvino.common.controller.contacts.local.Contact;
import com.lanvino.common.controller.contacts.local.ContactManager;
import com.lanvino.common.controller.contacts.local.ContactNameFormatterHolder;
import com.lanvino.common.controller.contacts.local.favorites.FavoritesApiImpl;
import com.lanvino.common.controller.collaboration.CollaborationController;
import com.lanvino.common.controller.contacts.CommonNameFormatterHolder;
import com.lanvino.common.controller.contacts.buddy.XmppBuddies;
import com.lanvino.common.controller.contacts.ldap.LdapModule;
import com.lanvino.common.controller.broadworks.BroadworksModule;
import com.lanvino.common.controller.calllog.repository.CallLogRepository;
import com.lanvino.common.controller.coordinatedevents.CoordinatedEventAggregator;
import com.lanvino.common.controller.im.ImData;
import com.lanvino.common.controller.coordinatedevents.ICoordinatedEventAggregatorListenerSide;
import com.lanvino.common.controller.coordinatedevents.ICoordinatedEventAggregatorPublishSide;
import com.lanvino.common.controller.im.ChatApi;
import com.lanvino.common.controller.license.LicenseController;
import com.lanvino.common.controller.license.LicenseServer;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.contacts.local.FindContactResult;
import com.lanvino.common.controller.phone.CallControlByDeviceOrientation;
import com.lanvino.common.controller.phone.PhoneController;
import com.lanvino.common.controller.onboarding.OnboardingModule;
import com.lanvino.common.controller.provisioning.core.Provisioning;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.controller.video.VideoController;
import com.lanvino.common.controller.settings.gui.GuiVisibilityStore;
import com.lanvino.common.modules.android.BackgroundOrForegroundObservable;
import com.lanvino.common.messagingandpresence.UseCaseReplyToOneOnOneConversationFromNotification;
import com.lanvino.common.modules.android.PermissionChecker;
import com.lanvino.common.modules.android.SystemServices;
import com.lanvino.common.modules.android.Toaster;
import com.lanvino.common.network.NetworkStateReceiver;
import com.lanvino.common.pushtotalk.PttConversations;
import com.lanvino.common.notification.NotificationChannelGroups;
import com.lanvino.common.notification.NotificationIncomingCall;
import com.lanvino.common.pushtotalk.PushToTalk;
import com.lanvino.common.pushtotalk.aina.AinaPttVoiceResponderRxLe;
import com.lanvino.common.pushtotalk.aina.IAinaPttVoiceResponder;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.teams.TeamsModule;
import com.lanvino.common.uiframework.branding.Branding;
import com.lanvino.common.uiframework.theme.Theme;
import com.lanvino.common.util.AccountsFlowable;
import com.lanvino.common.util.phone.SingleTouchToCallHelper;
import com.lanvino.common.wizard.WizardManager;

import io.reactivex.subjects.BehaviorSubject;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;

/**
 * The app-wide service locator. {@link BriaApplication} builds it at start; each module is
 * created here, once, with the arguments its constructor names. Read as {@code BriaGraph.x} or
 * {@code BriaGraph.getX()}.
 */
public final class BriaGraph {
    /**
     * Set first in init, because the reply intent creator and getContentResolver read it later.
     */
    public static BriaApplication application;
    /**
     * Handed to most modules built in init, so init sets it before building any of them.
     */
    public static Settings settings;
    public static GuiVisibilityStore guiVisibilityStore;
    public static IAccounts accounts;
    public static AccountsFlowable accountsFlowable;
    public static Mwi mwi;
    /**
     * A single receiver that init hands to both CollaborationController and BroadworksModule.
     */
    public static NetworkStateReceiver networkStateReceiver;
    public static ImData imData;
    public static SystemServices systemServices;
    public static Toaster toaster;
    public static BackgroundOrForegroundObservable backgroundOrForegroundObservable;
    /**
     * This field and the listener side point at one CoordinatedEventAggregator, seen through its
     * publishing and its listening interface.
     */
    public static ICoordinatedEventAggregatorPublishSide coordinatedEventAggregatorPublishSide;
    public static ICoordinatedEventAggregatorListenerSide coordinatedEventAggregatorListenerSide;
    public static Branding branding;
    public static Theme theme;
    public static BillingService billingService;
    public static BillingCtrl billingCtrl;
    public static LicenseController licenseController;
    /**
     * Built before accounts, phoneCtrl and videoController, which take its SIP phone, the manager
     * itself and its call manager.
     */
    public static SipStackManager sipStackManager;
    public static ClientConfig clientConfig;
    public static CollaborationController collaborationController;
    /** Null when LDAP is off ({@link ESetting#LdapEnabled}). */
    public static LdapModule ldapModule;
    public static XmppBuddies xmppBuddies;
    public static CommonNameFormatterHolder commonNameFormatterHolder;
    public static WebApiController webApiController;
    public static UseCaseReplyToOneOnOneConversationFromNotification useCaseReplyToOneOnOneConversationFromNotification;
    /** Coroutines that live as long as the app; one failing does not cancel the others. */
    public static CoroutineScope appScope =
            CoroutineScopeKt.CoroutineScope(Dispatchers.getDefault().plus(SupervisorKt.SupervisorJob(null)));
    public static PhoneController phoneCtrl;
    public static NotificationManagerCompat notificationManager;
    public static PermissionChecker permissionChecker;
    public static NotificationIncomingCall notificationIncomingCall;
    public static ChatApi chatApi;
    public static Provisioning provisioning;
    public static OnboardingModule onboardingModule;
    public static WizardManager wizardManager;
    public static ContactManager contactsManager;
    public static AndroidContactsChangeNotifier androidContactsChangeNotifier;
    public static ContactNameFormatterHolder contactNameFormatterHolder;
    public static XmppBuddyNameFormatterHolder xmppBuddyNameFormatterHolder;
    public static LdapContactNameFormatterHolder ldapContactNameFormatterHolder;
    public static SipBuddies sipBuddies;
    public static FavoritesApiImpl favoritesApi;
    public static TeamsModule teams;
    public static PttConversations pttConversations;
    public static SingleTouchToCallHelper singleTouchToCallHelper;
    /** Emits the stack manager once the SIP stack is up. */
    public static BehaviorSubject<SipStackManager> sipStackObservable = BehaviorSubject.create();
    public static IAinaPttVoiceResponder ainaPttVoiceResponder;
    public static PushToTalk pushToTalk;
    public static VideoController videoController;
    public static CallControlByDeviceOrientation callControlByDeviceOrientation;
    public static CallLogRepository callLogRepo;
    public static BroadworksModule broadWorksModule;

    /**
     * Only static members are used; no instance is ever made.
     */
    private BriaGraph() {
    }

    /**
     * Each statement may use only modules built above it, so moving a construction above one of
     * its arguments would pass null. Calling init again replaces the modules of the previous call;
     * appScope is kept.
     */
    public static void init(BriaApplication app) {
        application = app;
        // Settings.get keys its instance to the application context, so running init again keeps
        // the same Settings and the observers attached to it.
        settings = Settings.get(app);
        clientConfig = new ClientConfig(app);
        sipStackManager = new SipStackManager(app);
        // This start's own stack: what waited on an earlier graph's stack is not handed this one.
        sipStackObservable = BehaviorSubject.create();
        guiVisibilityStore = new GuiVisibilityStore(app);
        networkStateReceiver = new NetworkStateReceiver(app);
        backgroundOrForegroundObservable = new BackgroundOrForegroundObservable(app);
        // Built before accounts exist; its push channels are watched only later, once accounts is
        // built.
        imData = new ImData();
        // Takes the SIP phone of the manager built above, settings and the foreground observable,
        // so all three must come first.
        accounts = new AccountsController(app, sipStackManager.getSipPhone(), settings,
                backgroundOrForegroundObservable);
        // Both wrap the accounts just built; Mwi takes the accounts and this flowable.
        accountsFlowable = new AccountsFlowable(accounts);
        mwi = new Mwi(accounts, accountsFlowable);
        systemServices = new SystemServices(app);
        toaster = new Toaster(app);
        // One aggregator serves both sides; init hands only the publish side to modules
        // (BillingCtrl and CollaborationController), and the listener side is reachable only
        // through its field and getter.
        CoordinatedEventAggregator coordinatedEventAggregator = new CoordinatedEventAggregator();
        coordinatedEventAggregatorPublishSide = coordinatedEventAggregator;
        coordinatedEventAggregatorListenerSide = coordinatedEventAggregator;
        branding = new Branding(app);
        theme = new Theme(app);
        billingService = new BillingService();
        billingCtrl = new BillingCtrl(billingService, coordinatedEventAggregatorPublishSide);
        licenseController = new LicenseController(app, new LicenseServer());
        xmppBuddies = new XmppBuddies();
        commonNameFormatterHolder = new CommonNameFormatterHolder();
        // Read once here: LdapModule exists only when LdapEnabled was true at this init, and
        // changing the setting later does not build it until init runs again. With the default
        // true it is built unless "false" has been stored.
        if (settings.getBool(ESetting.LdapEnabled)) {
            ldapModule = new LdapModule(settings);
        }
        phoneCtrl = new PhoneController(app, accounts, sipStackManager);
        notificationManager = NotificationManagerCompat.from(app);
        permissionChecker = new PermissionChecker(app);
        webApiController = new WebApiController();
        // The channel of the IM notifications shown from push.
        notificationManager.createNotificationChannel(new NotificationChannelCompat.Builder(
                "im_channel_id_updated_updated", NotificationManagerCompat.IMPORTANCE_HIGH)
                .setName(app.getString(R.string.tNotificationChannelImTitle)).build());
        // Takes the accounts, so it can only run after AccountsController exists.
        imData.watchPushChannels(accounts);
        // The reply Receiver reaches this use case through this static field, so init has to have
        // run before a notification reply is handled.
        useCaseReplyToOneOnOneConversationFromNotification =
                new UseCaseReplyToOneOnOneConversationFromNotification(imData, notificationManager);
        // The contact lookup is passed as a lambda, so each incoming number is looked up, with app
        // as context, at the moment the notification asks for it.
        notificationIncomingCall = new NotificationIncomingCall(app, notificationManager,
                new NotificationChannelGroups(app, notificationManager), phoneCtrl,
                number -> FindContactResult.findByNumber(app, number), branding, systemServices);
        chatApi = new ChatApi(accounts);
        // OnboardingModule and CollaborationController take this same instance, so it must be
        // built before both.
        provisioning = new Provisioning(settings);
        onboardingModule = new OnboardingModule(app, settings, provisioning);
        wizardManager = new WizardManager(app, billingCtrl, licenseController);
        contactsManager = new ContactManager(app);
        androidContactsChangeNotifier = new AndroidContactsChangeNotifier(app);
        contactNameFormatterHolder = new ContactNameFormatterHolder();
        xmppBuddyNameFormatterHolder = new XmppBuddyNameFormatterHolder();
        ldapContactNameFormatterHolder = new LdapContactNameFormatterHolder();
        // Takes the contact manager and the change notifier built just above.
        sipBuddies = new SipBuddies(contactsManager, androidContactsChangeNotifier);
        favoritesApi = new FavoritesApiImpl(app);
        teams = new TeamsModule(accounts);
        pttConversations = new PttConversations();
        singleTouchToCallHelper = new SingleTouchToCallHelper(settings);
        // Takes phoneCtrl, networkStateReceiver, provisioning and the publish side, all built
        // above.
        collaborationController = new CollaborationController(app, settings, accounts, provisioning, phoneCtrl,
                networkStateReceiver, coordinatedEventAggregatorPublishSide);
        // Subscribing before onNext makes the controller receive the manager at once; because the
        // subject is a BehaviorSubject, a later subscriber, such as one made from the subject
        // handed to CallControlByDeviceOrientation, still gets this latest value when it
        // subscribes.
        sipStackObservable.subscribe(collaborationController::onStackManagerInitialized);
        sipStackObservable.onNext(sipStackManager);
        // PushToTalk takes this responder, so it is built first.
        ainaPttVoiceResponder = new AinaPttVoiceResponderRxLe(app);
        pushToTalk = new PushToTalk(settings, ainaPttVoiceResponder);
        // Its constructor attaches to the call manager's observable, so it starts recording video
        // calls from this point on.
        videoController = new VideoController(sipStackManager.getCallManager());
        // Takes videoController, phoneCtrl's calls API, the sensor manager fetched from app and
        // the subject, so it comes after all of them.
        callControlByDeviceOrientation = new CallControlByDeviceOrientation(app, settings, phoneCtrl,
                videoController, phoneCtrl.getCallsApi(), (SensorManager) app.getSystemService(Context.SENSOR_SERVICE),
                sipStackObservable);
        // broadWorksModule is assigned only in the next statement, so CallLogRepository gets the
        // getter as a method reference instead of the value; the getter reads the field when the
        // repository calls it, by which time it is set. Passing the field itself here would hand
        // over null.
        callLogRepo = new CallLogRepository(settings, BriaGraph::getBroadWorksModule);
        // Gets its own scope on the IO dispatcher with its own SupervisorJob, apart from appScope:
        // a failing coroutine there does not cancel its siblings, and cancelling appScope does not
        // cancel it.
        broadWorksModule = new BroadworksModule(settings, app, accounts, billingCtrl, toaster, networkStateReceiver,
                CoroutineScopeKt.CoroutineScope(SupervisorKt.SupervisorJob(null).plus(Dispatchers.getIO())));
    }

    /** True when video calls may be made from {@code account}: video is offered, and on for the app and the account. */
    public static boolean canUseVideoWithAccount(Account account) {
        // All three must be true, and the account is read only when both app-level checks pass.
        // With the defaults (FeatureVideo true, app VideoEnabled true, account VideoEnabled true)
        // it returns true; storing "false" for any one of them makes it false.
        return settings.getBool(ESetting.FeatureVideo) && settings.getBool(ESetting.VideoEnabled)
                && account.getBool(EAccountSetting.VideoEnabled);
    }

    /** The address-book contact {@code id}, or null when it is gone. */
    public static Contact getContactById(String id) {
        // Delegates to the contact manager built in init, so init has to have run.
        return contactsManager.getContactById(id);
    }

    /**
     * Like every getter below, returns the field as init last set it, and null before init.
     */
    public static ContactManager getContactsManager() {
        return contactsManager;
    }

    public static AndroidContactsChangeNotifier getAndroidContactsChangeNotifier() {
        return androidContactsChangeNotifier;
    }

    public static ContactNameFormatterHolder getContactNameFormatterHolder() {
        return contactNameFormatterHolder;
    }

    public static XmppBuddyNameFormatterHolder getXmppBuddyNameFormatterHolder() {
        return xmppBuddyNameFormatterHolder;
    }

    public static LdapContactNameFormatterHolder getLdapContactNameFormatterHolder() {
        return ldapContactNameFormatterHolder;
    }

    public static SipBuddies getSipBuddies() {
        return sipBuddies;
    }

    public static FavoritesApiImpl getFavoritesApi() {
        return favoritesApi;
    }

    public static TeamsModule getTeams() {
        return teams;
    }

    public static PttConversations getPttConversations() {
        return pttConversations;
    }

    public static SingleTouchToCallHelper getSingleTouchToCallHelper() {
        return singleTouchToCallHelper;
    }

    public static BriaApplication getApplication() {
        return application;
    }

    public static Settings getSettings() {
        return settings;
    }

    public static GuiVisibilityStore getGuiVisibilityStore() {
        return guiVisibilityStore;
    }

    public static IAccounts getAccounts() {
        return accounts;
    }

    public static AccountsFlowable getAccountsFlowable() {
        return accountsFlowable;
    }

    public static Mwi getMwi() {
        return mwi;
    }

    public static NetworkStateReceiver getNetworkStateReceiver() {
        return networkStateReceiver;
    }

    public static ImData getImData() {
        return imData;
    }

    public static SystemServices getSystemServices() {
        return systemServices;
    }

    public static Toaster getToaster() {
        return toaster;
    }

    public static BackgroundOrForegroundObservable getBackgroundOrForegroundObservable() {
        return backgroundOrForegroundObservable;
    }

    public static ICoordinatedEventAggregatorPublishSide getCoordinatedEventAggregatorPublishSide() {
        return coordinatedEventAggregatorPublishSide;
    }

    public static ICoordinatedEventAggregatorListenerSide getCoordinatedEventAggregatorListenerSide() {
        return coordinatedEventAggregatorListenerSide;
    }

    public static Branding getBranding() {
        return branding;
    }

    public static Theme getTheme() {
        return theme;
    }

    public static BillingService getBillingService() {
        return billingService;
    }

    public static BillingCtrl getBillingCtrl() {
        return billingCtrl;
    }

    public static LicenseController getLicenseController() {
        return licenseController;
    }

    public static ClientConfig getClientConfig() {
        return clientConfig;
    }

    public static CollaborationController getCollaborationController() {
        return collaborationController;
    }

    public static SipStackManager getSipStackManager() {
        return sipStackManager;
    }

    public static WebApiController getWebApiController() {
        return webApiController;
    }

    public static PhoneController getPhoneCtrl() {
        return phoneCtrl;
    }

    public static UseCaseReplyToOneOnOneConversationFromNotification getUseCaseReplyToOneOnOneConversationFromNotification() {
        return useCaseReplyToOneOnOneConversationFromNotification;
    }

    /** Builds the broadcasts of the IM notifications' reply action. */
    public static UseCaseReplyToOneOnOneConversationFromNotification.IntentCreator useCaseReplyToOneOnOneConversationFromNotificationIntentCreator() {
        // Builds a new creator on each call, bound to the application that init stored.
        return new UseCaseReplyToOneOnOneConversationFromNotification.IntentCreator(application);
    }

    public static CoroutineScope getAppScope() {
        return appScope;
    }

    public static NotificationManagerCompat getNotificationManager() {
        return notificationManager;
    }

    public static PermissionChecker getPermissionChecker() {
        return permissionChecker;
    }

    public static NotificationIncomingCall getNotificationIncomingCall() {
        return notificationIncomingCall;
    }

    public static ContentResolver getContentResolver() {
        // Asks the application on each call, so init has to have set it.
        return application.getContentResolver();
    }

    public static BehaviorSubject<SipStackManager> getSipStackObservable() {
        // Returns the subject of the latest init; a subject fetched before a later init stays the
        // earlier one and never receives the new stack manager.
        return sipStackObservable;
    }

    public static LdapModule getLdapModule() {
        // Null when LdapEnabled was false at the last init, so callers check for null.
        return ldapModule;
    }

    public static XmppBuddies getXmppBuddies() {
        return xmppBuddies;
    }

    public static CommonNameFormatterHolder getCommonNameFormatterHolder() {
        return commonNameFormatterHolder;
    }

    public static IAinaPttVoiceResponder getAinaPttVoiceResponder() {
        return ainaPttVoiceResponder;
    }

    public static PushToTalk getPushToTalk() {
        return pushToTalk;
    }

    public static VideoController getVideoController() {
        return videoController;
    }

    public static CallControlByDeviceOrientation getCallControlByDeviceOrientation() {
        return callControlByDeviceOrientation;
    }

    public static CallLogRepository getCallLogRepo() {
        return callLogRepo;
    }

    public static BroadworksModule getBroadWorksModule() {
        // CallLogRepository reads the module through this getter, by the method reference that
        // init passes it, each time it needs it.
        return broadWorksModule;
    }

    public static ChatApi getChatApi() {
        return chatApi;
    }

    public static Provisioning getProvisioning() {
        return provisioning;
    }

    public static OnboardingModule getOnboardingModule() {
        return onboardingModule;
    }

    public static WizardManager getWizardManager() {
        return wizardManager;
    }
}
