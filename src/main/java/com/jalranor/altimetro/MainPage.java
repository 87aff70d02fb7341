package com.jalranor.altimetro;

import prinerel.sdk.PrineRelView;
import prinerel.sdk.PrineRelViewBinder;
import prinerel.sdk.base.PrineRel;
import prinerel.sdk.base.PrineRelConfiguration;
import prinerel.sdk.listener.PrineRelBannerCallBack;
import prinerel.sdk.listener.PrineRelFullScreenCallBack;
import prinerel.sdk.listener.PrineRelInitListener;
import prinerel.sdk.listener.PrineRelViewListener;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowMetrics;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.facebook.ads.AdSize;
import com.facebook.ads.AudienceNetworkAds;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

/**
 * Single activity hosting MAIN_FRAGMENT and any fragment opened above it. The static fields are
 * shared by the whole app: activity and contesto always point at the last instance that ran
 * onCreate, and the static helpers below act on that instance.
 */
public class MainPage extends AppCompatActivity {

    public static Activity activity;
    private static Context contesto;

    public static final String EXTRA_APRI_PERCORSI = "apri_lista_percorsi";
    /**
     * With 10 retries spaced 5000 ms apart, PrineRel gets at most 11 init calls, spread over roughly
     * 50 seconds after the first failure.
     */
    private static final int    MAX_TENTATIVI_PRINEREL   = 10;
    private static final long   ATTESA_TRA_TENTATIVI_MS = 5000L;

    public static boolean    isBannerTest   = false;
    public static boolean    isDebugEnable  = false;
    public static boolean    isFree         = true;
    public static boolean    isAbbonamento  = false;
    private static boolean   isBannerCacheAttiva = false;
    public static GestoreAbbonamento gestoreAbbonamento;

    //i flag vanno in AND: la finestra di consenso UMP esce solo quando Google ha risposto
    //ed e stato eseguito il wizard di start
    private static boolean infoConsensoPronta = false;
    private static boolean wizardCompletato   = false;
    private static boolean formConsensoMostrato = false;

    private static FirebaseAnalytics mFirebaseAnalytics;
    private static View BannerCache;

    private PrineRelView BANNER;
    private FrameLayout   adContainerView;
    private AdView        adView;
    private PrineRelView  mNativeBannerAd;
    private ConsentInformation  consentInformation;
    private WindowInsetsControllerCompat insetsController;

    private Handler  handlerPrineRel;
    private Runnable ritentaPrineRel;
    private int      tentativiPrineRel = 0;
    private boolean  mobileAdsInizializzato = false;

    // onCreate: applica all'intent di avvio ApriPercorsiSeRichiesto
    // onNewIntent(): riceve una nuova intent con setIntent() e gli riapplica ApriPercorsiSeRichiesto
    @Override
    protected void onCreate ( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_page);

        // These are set first because the static helpers and the fragment read them, and any of
        // those may run as soon as the later steps start.
        contesto = this;
        activity = this;
        MainActivity.contesto = this;

        //reset dei flag del consenso per questa sessione
        infoConsensoPronta = false;
        wizardCompletato   = false;
        formConsensoMostrato = false;

//il contenuto resta dentro le barre di sistema
        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);

//controller delle insets
        insetsController = WindowCompat.getInsetsController( getWindow(), getWindow().getDecorView() );

//nascondo la barra di navigazione
        hideNavigationBarOnly();

//verifico abbonamento
        gestoreAbbonamento = new GestoreAbbonamento(contesto);
        gestoreAbbonamento.ConnettiAServiceBillingGoogle();
        // Only the saved preference decides free vs. subscriber here. The billing connection above
        // is not awaited, so its result does not change this branch.
        if(GestoreAbbonamento.getSubscribeValueFromPref()){
            isFree = false;
            isAbbonamento = true;
        }else{
            isFree = true;
            isAbbonamento = false;
        }

//prinerel
        PrineRelConfiguration.Builder builder = new PrineRelConfiguration.Builder( this, "YOUR_PRINEREL_APP_ID");
        builder.showUIWarningsForDebuggableBuild(false);

//inizio googlo ump
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false).build();
        consentInformation = UserMessagingPlatform.getConsentInformation(contesto);
        // Both callbacks run later. The success callback only raises infoConsensoPronta; the form
        // still waits for SegnalaWizardCompletato.
        consentInformation.requestConsentInfoUpdate(
                this,
                params,
                () -> {
                    //Google ha risposto, ora serve anche il wizard di start eseguito
                    infoConsensoPronta = true;
                    MostraFormConsensoSePronto();
                },
                (FormError error) -> Log.w("ContentValues", String.format("%s: %s", error.getErrorCode(), error.getMessage()))
        );

//se ho il consenso attivo e inizializzo il servizio di prinerel
        if (consentInformation.canRequestAds()) {
            builder.canRequestAds(consentInformation.canRequestAds());
            initializeMobileAdsSdkGooglePrinerel(); //inizializzo subito admob se consenso già dato
        }
//fine google ump



        // se non ho la configurazione di mediazione in memoria, o è giorno diverso da ultimo download, la scarico in background
        if (! Uty.CaricaMediazioneMEM() || Uty.isGiornoCambiatoDaUltimoDownloadConfig()) {
            // The download runs off the main thread so onCreate is not blocked by network work.
            Thread threadDownloadConfig = new Thread(new Runnable() {
                @Override
                public void run() {
                    Uty.ThreadScaricamentoConfigMediazioneManuale();
                }
            });
            threadDownloadConfig.start();
        }


//log su firebase e altri sdk
        if (mFirebaseAnalytics == null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(contesto);
        }
        AudienceNetworkAds.initialize(contesto);
        AppLovinPrivacySettings.setHasUserConsent(true, contesto);

//ADMOB TEST
        if (isBannerTest) {
            try {
                String android_id = Settings.Secure.getString(contesto.getContentResolver(), Settings.Secure.ANDROID_ID);
                List<String> testDeviceIds = new ArrayList<>();
                testDeviceIds.add(android_id);
                RequestConfiguration configuration = new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
                MobileAds.setRequestConfiguration(configuration);
            } catch (Exception e) {}
        }


//prinerel e pubblicita'
        if (isFree) {
            InizializzaPrineRel( builder.build() );
        }

// Inject the fragment
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fr = fragmentManager.findFragmentByTag("MAIN_FRAGMENT");
        // After a recreation the fragment manager restores the tagged fragment on its own. Adding
        // it again would stack a second MAIN_FRAGMENT.
        if (fr == null) {
            MainActivity mainFragment = new MainActivity();
            fragmentManager.beginTransaction().add(R.id.fragment_container, mainFragment, "MAIN_FRAGMENT").commit();
        }

//se l'activity e' stata avviata dalla notifica, apro direttamente la lista
        ApriPercorsiSeRichiesto(getIntent());
    }

    @Override
    protected void onNewIntent ( Intent intent ) {
        super.onNewIntent(intent);
        // Without setIntent, later getIntent calls would still return the original launch intent.
        setIntent(intent); //riaggancia l'intent nuovo all'activity già viva
        ApriPercorsiSeRichiesto(intent); //la notifica puo riprendere una activity ancora attiva
    }

    @Override
    protected void onDestroy () {
        // Pending retries are removed before super so a queued InizializzaPrineRel cannot fire on a
        // destroyed activity.
        annullaRitentativiPrineRel(); //tolgo i ritentativi pendenti per non toccare una activity morta
        handlerNativoExit.removeCallbacksAndMessages(null);
        super.onDestroy();
    }




//--------------------------------------[PRINEREL]-------------------------
    //inizializza PrineRel riprovando, a intervalli regolari, se l'inizializzazione fallisce:
    //i ritentativi si fermano a MAX_TENTATIVI_PRINEREL o quando l'init riesce
    private void InizializzaPrineRel ( PrineRelConfiguration configuration ) {

        // Each failed init schedules one new attempt, so there is never more than one retry
        // pending.
        PrineRel.getInstance().init( configuration, new PrineRelInitListener() {
            @Override
            public void onInitCompleted () {
                if (isDebugEnable)
                    Log.e("PRINEREL", "PrineRel onInitCompleted");
                //inizializzazione riuscita: annullo eventuali ritentativi pendenti e parto con pubblicita
                annullaRitentativiPrineRel();
                // The banner type comes from the mediation configuration: 0 AdMob, 1 native
                // PrineRel, 2 PrineRel banner.
                CaricaBanner(Uty.getTipoCircuitoADV(0));
                CaricaBannerNativoPrineRel();
                if (isDebugEnable)
                    PrineRel.getInstance().startTestSuite();
            }

            @Override
            public void onInitFailed ( int errorCode ) {
                if (isDebugEnable)
                    Log.e("PRINEREL", "PrineRel onInitFailed: status code " + errorCode + " (tentativo " + tentativiPrineRel + "/" + MAX_TENTATIVI_PRINEREL + ")");
                //si riprova dopo una breve attesa
                if (tentativiPrineRel >= MAX_TENTATIVI_PRINEREL) {
                    if (isDebugEnable)
                        Log.e("PRINEREL", "PrineRel: tentativi esauriti, rinuncio");
                    return;
                }
                tentativiPrineRel++;
                // Created lazily on the main looper so the retry runs on the UI thread, whichever
                // thread reports the failure.
                if (handlerPrineRel == null)
                    handlerPrineRel = new Handler( android.os.Looper.getMainLooper() );
                // Only the latest runnable is stored, and that is the one annullaRitentativiPrineRel
                // can remove.
                ritentaPrineRel = new Runnable() {
                    @Override
                    public void run () {
                        // The delayed run may fire after the activity has finished. In that case
                        // it stops and schedules nothing further.
                        if (isFinishing() || isDestroyed())
                            return;
                        InizializzaPrineRel(configuration);
                    }
                };
                handlerPrineRel.postDelayed(ritentaPrineRel, ATTESA_TRA_TENTATIVI_MS);
            }
        });
    }




    //annulla l'eventuale tentativo di inizializzazione PrineRel gia programmato
    private void annullaRitentativiPrineRel () {
        // Both must be set. Once the reference is cleared, a second call does nothing.
        if (handlerPrineRel != null && ritentaPrineRel != null) {
            handlerPrineRel.removeCallbacks(ritentaPrineRel);
            ritentaPrineRel = null;
        }
    }

//-----------------------------------------------------------------------









//Pubblicità  funzioni per gestire il codice di errore dell'addmost
    public static String logError(int errorCode, String sourceBanner){
        // Codes not in the table return an empty string, which is still logged and passed to
        // Firebase.
        String message = "";

        switch (errorCode) {
            case 300:
                message = "AD_ERROR_FREQ_CAP";
                break;
            case 301:
                message = "AD_ERROR_FREQ_CAP_ON_SHOWN";
                break;
            case 302:
                message = "AD_ERROR_TAG_PASSIVE";
                break;
            case 303:
                message = "AD_ERROR_ZONE_PASSIVE";
                break;
            case 400:
                message = "AD_ERROR_NO_FILL";
                break;
            case 401:
                message = "AD_ERROR_WATERFALL_EMPTY";
                break;
            case 500:
                message = "AD_ERROR_CONNECTION";
                break;
            case 501:
                message = "AD_ERROR_TOO_MANY_REQUEST";
                break;
        }
        if (MainPage.isDebugEnable)
            Log.e("ERROR CARICAEMNTO BANNER" ,"MainActivity "+ sourceBanner+" onFail errorCode : " + errorCode + " message : " + message);
        return message;
    }



//----------------------------[UTILITA']---------------------------------

    //individua l'activity su cui operare: la passata se viva, altrimenti quella corrente
    private static Activity ActivitaUtilizzabile ( Activity attiva ) {

        // Prefers the caller's activity and falls back to the static one.
        if ( Viva(attiva) )
            return attiva;
        if ( Viva(activity) )
            return activity;

        // May return an activity that is not alive or not a MainPage. Callers must check the
        // result themselves.
        return activity;
    }

    public static void FireBaseLogWrite(String evento, String valore){
        Bundle params = new Bundle();
        params.putString("value", valore);
        if (mFirebaseAnalytics != null)
            mFirebaseAnalytics.logEvent(evento, params);
    }

    public static void SalvaImpostazioni(String key, String value ) {
        try {
            // commit writes synchronously. Any exception is swallowed, including the case where
            // contesto is still null before the first onCreate.
            SharedPreferences settings = contesto.getSharedPreferences("SETTINGS", MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(key, value );
            editor.commit();
        } catch (Exception e) {}
    }

    public static void MostraBanner( boolean set ) {
        Activity currentActivity = activity;

        // Does nothing for subscribers or when the current activity is not a MainPage. This keeps
        // the container hidden after a subscription.
        if ( !(currentActivity instanceof MainPage) || !isFree ) return;

        // Can be called from any thread; the view change always runs on the UI thread.
        currentActivity.runOnUiThread(
                () -> {
                    try {
                        FrameLayout adContainerNativo = ((MainPage) currentActivity).findViewById(R.id.ad_view_container_nativo);
                        if (adContainerNativo != null) { adContainerNativo.setVisibility(set ? View.VISIBLE : View.GONE);}
                    } catch (Exception e) {}
                }
        );
    }

    private static boolean Viva(Activity a) {
        try {
            // instanceof is false for null, so a null activity counts as not alive.
            return a instanceof MainPage
                    && !a.isFinishing() && !a.isDestroyed();
        } catch (Exception e) {
            return false;
        }
    }


    // SegnalaWizardCompletato(): segna il wizard come eseguito e tenta di mostrare la finestra di
    //consenso UMP (non esce finche anche infoConsensoPronta non e arrivato)
    public static void SegnalaWizardCompletato () {
        wizardCompletato = true;
        // The wizard and the consent info can finish in either order. Whichever arrives second
        // actually shows the form.
        if (activity instanceof MainPage)
            ((MainPage) activity).MostraFormConsensoSePronto();
    }

    // ApriPercorsiSeRichiesto(Intent): se l'intent porta l'extra EXTRA_APRI_PERCORSI
    //(impostato dal tap sulla notifica di un percorso), mostra il fragment della lista percorsi
    //sopra MAIN_FRAGMENT. L'extra viene rimosso cosi la stessa intent non riapre la lista.
    // post(): l'apertura parte quando il contenitore dei fragment e pronto; si apre solo su
    //activity viva e se la lista non e gia aperta
    private void ApriPercorsiSeRichiesto ( Intent intent ) {
        try {
            if ( intent == null || !intent.getBooleanExtra(EXTRA_APRI_PERCORSI, false) )
                return;
            // The extra is removed before the post, so a reprocessed or recreated intent does not
            // open the list a second time.
            intent.removeExtra(EXTRA_APRI_PERCORSI);

            View container = findViewById(R.id.fragment_container);
            if (container != null) {
                {
                    // Deferred until the container has been laid out, so the fragment transaction
                    // runs after onCreate has finished.
                    container.post(
                            new Runnable() {
                        @Override
                        public void run () {
                            try {
                                if ( isFinishing() || isDestroyed() )
                                    return;

                                // Guards against duplicates when several notification taps arrive
                                // before the list is closed.
                                if ( getSupportFragmentManager().findFragmentByTag("LISTA_PERCORSI") != null )
                                    return;

                                openFragmentAboveMain(new ListaPercorsi(), "LISTA_PERCORSI");

                            } catch (Exception e) {
                                Log.e("ContentValues", "apertura percorsi da notifica", e);
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            Log.e("ContentValues", "apertura percorsi da notifica", e);
        }
    }
    // ChiudiApp(): chiude l'app, anche da un thread secondario: sceglie la main page utilizzabile,
    //ferma GPS e timer del fragment principale, poi finisce l'activity e il task.
    public static void ChiudiApp () { ChiudiApp(null); }
    /**
     * Safe to call from a background thread because all work is posted with runOnUiThread.
     */
    public static void ChiudiApp (Activity sorgente) {

        Activity target = ActivitaUtilizzabile(sorgente);
        // Gives up with only a log when no MainPage is available, for example before the first
        // onCreate.
        if ( !(target instanceof MainPage) ) {
            Log.e("MainPage", "ChiudiApp: nessuna activity utilizzabile");
            return;
        }
        MainPage mp = (MainPage) target;
        mp.runOnUiThread(
                new Runnable() {
            @Override
            public void run() {
                try {
                    //ferma il servizio Gps gestito dal fragment principale
                    Fragment fr = mp.getSupportFragmentManager().findFragmentByTag("MAIN_FRAGMENT");
                    if (fr instanceof MainActivity) {
                        ((MainActivity) fr).CloseGps();
                        ((MainActivity) fr).FermaTimer();
                    }

                } catch (Exception e) {}

                try {
                    // Also removes the task from recents. Plain finish is the fallback if that
                    // call throws.
                    mp.finishAndRemoveTask();
                } catch (Exception e) {
                    mp.finish();
                }
            }
        });
    }

    // (Consenso UMP) – chiamata quando arrivano le info di consenso e dal wizard di start: mostra il form
    //di consenso, se richiesto, UNA SOLA volta quando sono veri entrambi i flag
    //(info di consenso pronte + wizard completato) e solo se isFree.
    private void MostraFormConsensoSePronto () {

        // Every condition must hold. Subscribers never see the form.
        if ( !isFree || !infoConsensoPronta || !wizardCompletato || formConsensoMostrato )
            return;

        if ( consentInformation == null || isFinishing() || isDestroyed() )
            return;

        // Set before the asynchronous load, so a second call made while the form is loading does
        // not start another one.
        formConsensoMostrato = true;
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                MainPage.this,
                (FormError loadAndShowError) -> {
                    //Consent gathering failed.
                    if (loadAndShowError != null) {
                        Log.w("ContentValues", String.format("%s: %s",
                                loadAndShowError.getErrorCode(),
                                loadAndShowError.getMessage()));
                    }

                    //Consent has been gathered.
                    if (consentInformation.canRequestAds()) {
                        initializeMobileAdsSdkGooglePrinerel();
                    }
                }
        );
    }

    private void initializeMobileAdsSdkGooglePrinerel() {
        //comunico ad PrineRel l esito del consenso ad ogni chiamata
        PrineRel.getInstance().setCanRequestAds(consentInformation.canRequestAds());
        //evito di inizializzare il servizio di Google piu volte
        if (mobileAdsInizializzato) {
            return;
        }
        // Set before initialize, so an exception thrown there does not allow a second attempt.
        mobileAdsInizializzato = true;
        try {
            MobileAds.initialize(contesto, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                    if(isDebugEnable)
                        Log.e("ADMOB", "MobileAds init completata");
                }
            });
        } catch (Exception e) {}
    }



    // carica il banner del tipo indicato (0 AdMob, 1 nativo PrineRel, 2 banner PrineRel)
    //e lo aggiunge al contenitore appena e pronto
    public void CaricaBanner(int bannerType) {

        // The same container is shared by all banner types and by MostraBanner.
        adContainerView = findViewById(R.id.ad_view_container_nativo);

        //se non = a free quindi sono abbonato esco subito
        if(!isFree) {
            adContainerView.setVisibility(View.GONE);
            return;
        }

        // crea un adview AdMob
        adView = new AdView(contesto);

//-------------------------------[BANNER ADMOB]---------------------------------------
        if (bannerType == 0) {

            // Type 0 creates a new AdView on every call and adds it to the container without
            // removing earlier views.
            adContainerView.addView(adView);
            if(isBannerTest){
                // When isBannerTest is set, Google's public sample banner unit is used instead of
                // the real unit.
                adView.setAdUnitId("ca-app-pub-3940256099942544/6300978111");
            }else
                adView.setAdUnitId("YOUR_ADMOB_BANNER_UNIT_ID");


            com.google.android.gms.ads.AdSize adSize = getAdSize();
            adView.setAdSize(adSize);
            AdRequest adRequest = new AdRequest.Builder().build();



            adView.setAdListener(new AdListener() {
                @Override
                public void onAdClicked() {
                    Bundle params = new Bundle();
                    params.putString("value", "Click Banner Main ADMOB");
                    // mFirebaseAnalytics is set in onCreate before any banner can load, so these
                    // callbacks assume it is not null.
                    mFirebaseAnalytics.logEvent("Admob_click_bannerMain", params);
                }

                @Override
                public void onAdClosed() {

                }

                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                    Bundle params = new Bundle();
                    params.putString("value", "Errore Admob Banner CODE=" + adError);
                    mFirebaseAnalytics.logEvent("Admob_bannerError", params);
                    if(isDebugEnable)
                        Log.e("Altimetro ADMOB BANNER ERROR", "error code=" + adError);
                }

                @Override
                public void onAdLoaded() {

                    if(isDebugEnable)
                        Log.e("Altimetro ADMOB BANNER CARICATO", "onAdLoaded");
                }

                @Override
                public void onAdOpened() {
                    Bundle params = new Bundle();

                    params.putString("value", "Impression banner Main ADMOB");
                    mFirebaseAnalytics.logEvent("Admob_view_bannerMain", params);

                    if(isDebugEnable)
                        Log.e("Altimetro ADMOB BANNER IMPRESSION", "onAdOpened");
                }
            });

            // Free status is checked again because it can change while the listener is being set
            // up.
            if (isFree) {
                adView.loadAd(adRequest);
                return ;
            }
        }

//---------------------------------[BANNER PRINEREL FB + GOOGLE ETC]----------------------------------
        else if (bannerType == 1) {
            if (isFree) {

                int banner_layout_size;
                int sizeBanner = getSizeBanner();
                // The 50 layout is used only when getSizeBanner returns exactly 50; any other
                // value gets the 90 layout.
                if(sizeBanner == 50) {
                    banner_layout_size = R.layout.custom_layout_native_50;
                } else {
                    banner_layout_size = R.layout.custom_layout_native_90;
                }

                PrineRelViewBinder binder = new PrineRelViewBinder.Builder( banner_layout_size )
                        .iconImageId( R.id.ad_app_icon )
                        .titleId( R.id.ad_headline )
                        .callToActionId( R.id.ad_call_to_action )
                        .textId( R.id.ad_body )
                        .attributionId( R.id.ad_attribution )
                        .mainImageId( R.id.ad_image )
                        .backImageId( R.id.ad_back )
                        .privacyIconId(R.id.ad_privacy_icon)
                        .isRoundedMode(true)
                        .build();


                // With no cache, or with caching off: if the current native ad is already loaded,
                // the method returns and nothing is reloaded; otherwise the container is cleared
                // and the old ad is destroyed. With a cache, the cached view is shown right away
                // and a fresh load still follows.
                if (BannerCache == null || !isBannerCacheAttiva) {
                    if (mNativeBannerAd == null || !mNativeBannerAd.isAdLoaded()) {
                        ((FrameLayout) findViewById(R.id.ad_view_container_nativo)).removeAllViews();
                        if (mNativeBannerAd != null) {
                            mNativeBannerAd.destroy();
                            mNativeBannerAd = null;
                        }
                    } else
                        return;
                } else {
                    //mostro subito il banner in cache
                    FrameLayout adContainerNativo = findViewById(R.id.ad_view_container_nativo);
                    adContainerNativo.removeAllViews();
                    // A View can have only one parent. It is detached from its old container
                    // first, otherwise addView would throw.
                    if ( BannerCache.getParent() != null && BannerCache.getParent() instanceof ViewGroup )
                        ((ViewGroup)BannerCache.getParent()).removeAllViews();
                    adContainerNativo.addView( BannerCache );
                }



                mNativeBannerAd = new PrineRelView( this,"YOUR_PRINEREL_NATIVE_ZONE_ID", new PrineRelBannerCallBack() {
                    @Override
                    public void onReady( String s, int weight, View view ) {
                        FrameLayout adContainerNativo = findViewById(R.id.ad_view_container_nativo);
                        adContainerNativo.removeAllViews();

                        //cleaning objects
                        if ( view.getParent() != null && view.getParent() instanceof ViewGroup )
                            ((ViewGroup)view.getParent()).removeAllViews();

                        adContainerNativo.addView( view );
                        // BannerCache is replaced only while isBannerCacheAttiva is true.
                        if (isBannerCacheAttiva)
                            BannerCache = view;
                    }

                    @Override
                    public void onFail( int status ) { Log.e("MainActivity", "ERROR -> onFail:" + status); }

                    @Override
                    public void onClick( String s ) {}

                    @Override
                    public void onAdRefreshed( String s, int i, View view ) {}

                    @Override
                    public void onAdRevenuePaid( PrineRelFullScreenCallBack.PrineRelImpressionData impressionData ) {}
                }, binder);

                mNativeBannerAd.load();
            }
        }

        else if(bannerType == 2){

            if (isFree) {
                // The previous PrineRel banner is destroyed before its reference is replaced.
                if(BANNER != null)
                    BANNER.destroy();

                //BANNER PRINEREL
                BANNER = new PrineRelView(this, "YOUR_PRINEREL_BANNER_ZONE_ID", new PrineRelViewListener() {
                    @Override
                    public void onReady(String s, int i, View view) {
                        // Type 2 appends to the container without clearing it first.
                        adContainerView.addView(view);
                        FireBaseLogWrite("PRINEREL_BM_LOAD", s +" ecpm:"+i);
                    }
                    @Override
                    public void onFail(int i) {
                        FireBaseLogWrite("PRINEREL_BM_ERROR", logError(i, "banner"));
                    }

                    @Override
                    public void onClick(String s) {
                        FireBaseLogWrite("PRINEREL_BM_CLICK", s +" CLICK BANNER");
                    }
                }, null);
                BANNER.load();
            }
        }
    }
//---------------------[BANNER_NATIVO_EXIT]---------------------
    //carica il banner nativo della schermata di uscita se non e gia pronto;
    //in caso di errore riprova con attese crescenti
    public void CaricaBannerNativoPrineRel(){

        if(isFree) {

            // A banner view together with a ready view means the exit native ad is already loaded,
            // so nothing is reloaded.
            if(Exit.BANNER_NATIVO_EXIT != null && Exit.PrineRelView != null)
                return;
            else{
                if(Exit.BANNER_NATIVO_EXIT != null) {
                    Exit.BANNER_NATIVO_EXIT.destroy();
                    Exit.BANNER_NATIVO_EXIT = null;
                }
                Exit.PrineRelView = null;
            }

            // Raised only when a new load starts.
            Exit.isBannerInLoading = true;
            //BANNER PRINEREL
            Exit.BANNER_NATIVO_EXIT = new PrineRelView(this, "YOUR_PRINEREL_EXIT_NATIVE_ZONE_ID", new PrineRelViewListener() {
                @Override
                public void onReady(String s, int i, View view) {
                    Exit.PrineRelView = view;
                    Exit.isBannerInLoading = false;
                    // A success resets the retry count, so a later failure starts again from the 5
                    // s wait.
                    tentativiNativoExit = 0;
                    Exit.NativoPronto();
                    FireBaseLogWrite("PRINEREL_BNATIVO_LOAD", s +" ecpm:"+i);
                }

                @Override
                public void onFail(int i) {
                    Exit.isBannerInLoading = false;
                    FireBaseLogWrite("PRINEREL_BM_ERROR", logError(i, "banner"));
                    //ritento con attese crescenti, al massimo una volta per ogni attesa prevista
                    if (tentativiNativoExit < ATTESE_NATIVO_EXIT.length) {
                        long attesa = ATTESE_NATIVO_EXIT[tentativiNativoExit];
                        tentativiNativoExit++;
                        // Posted on handlerNativoExit, whose pending retries onDestroy removes.
                        handlerNativoExit.postDelayed(() -> CaricaBannerNativoPrineRel(), attesa);
                    }
                }

                @Override
                public void onClick(String s) {
                    FireBaseLogWrite("PRINEREL_BM_CLICK", s +" CLICK BANNER");
                }
            }, null);

                Exit.BANNER_NATIVO_EXIT.load();

        }
    }

    //attese tra i tentativi di caricamento del banner nativo di uscita
    private static final long[] ATTESE_NATIVO_EXIT = {5_000L, 15_000L, 30_000L, 60_000L, 120_000L};
    private int tentativiNativoExit = 0;
    private final Handler handlerNativoExit = new Handler(Looper.getMainLooper());

//-----------------------------------------------------------------------------



    //fb size banner
    private AdSize getAdSizeFB() {
        // Determine the screen height to choose the ad height.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float heightPixels = outMetrics.heightPixels;
        float density = outMetrics.density;

        // The 1900 px screen-height threshold is the same one used by getSizeBanner.
        if ((int) heightPixels >= 1900)
            return AdSize.BANNER_HEIGHT_90;
        else
        return AdSize.BANNER_HEIGHT_50;
    }

    //grandezza banner in base ai pixel
    public com.google.android.gms.ads.AdSize getAdSize() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int adWidthPixels = displayMetrics.widthPixels;

        // On API 30 and later the current window bounds are used instead. For example, 1080 px at
        // density 2.625 gives 411 dp for the adaptive size.
        if (Build.VERSION.SDK_INT >= 30) {
            WindowMetrics windowMetrics = getWindowManager().getCurrentWindowMetrics();
            Rect bounds = windowMetrics.getBounds();
            adWidthPixels = bounds.width();
        }

        float density = displayMetrics.density;
        // The int cast truncates, so the width can only round down.
        int adWidth = (int) (adWidthPixels / density);
        return com.google.android.gms.ads.AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(contesto, adWidth);
    }

    public int getSizeBanner() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        float heightPixel = displayMetrics.heightPixels;
        if ((int) heightPixel >= 1900) {
            // DimBanner is saved on every call, so the stored value always matches the last banner
            // height chosen.
            SalvaImpostazioni("DimBanner", "90");
            return 90;
        } else {
            SalvaImpostazioni("DimBanner", "50");

            return 50;
        }
    }
//---------------------------------------------gestione full_screen-----------------------------------------
    public void hideNavigationBarOnly() {
        // Does nothing when called before onCreate has set up the controller.
        if (insetsController == null) return;
        insetsController.hide(WindowInsetsCompat.Type.navigationBars());
        // Comportamento transiente per reagire allo swipe dal bordo
        insetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    //Nasconde  tutta la UI (status bar + nav bar)
    public void hideSystemUI() {
        if (insetsController == null) return;
        insetsController.hide(WindowInsetsCompat.Type.systemBars());
        insetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }


    public void showNavigationBar() {
        if (insetsController == null) return;
        insetsController.show(WindowInsetsCompat.Type.navigationBars());
    }

    // Mostra tutta la UI
    public void showSystemUI() {
        if (insetsController == null) return;
        insetsController.show(WindowInsetsCompat.Type.systemBars());
    }

//------------------------------------------Apri fragment---------------------------
    //Navigazione interna a main page: il fragment principale (MAIN_FRAGMENT) resta sotto ma
    //nascosto, e il nuovo fragment viene soprapposto e messo sullo back stack, cosi il tasto
    //indietro torna esattamente alla situazione precedente senza smontare il fragment principale.
    public void openFragmentAboveMain ( Fragment fragment, String stackTag ) {
        openFragmentAboveMain(fragment, stackTag, null);
    }

    //alRitorno: se valorizzato, viene eseguito quando il fragment soprapposto viene chiuso (pop)
    public void openFragmentAboveMain ( Fragment fragment, String stackTag, Runnable alRitorno ) {

        FragmentManager fm = getSupportFragmentManager();

        //fragment principale corrente: viene soltanto nascosto, non smontato
        Fragment mainFragment = fm.findFragmentByTag("MAIN_FRAGMENT");
        // The depth is read before commit. The commit is asynchronous, so the listener compares
        // later counts against this value.
        int profonditaPrima = fm.getBackStackEntryCount();

        FragmentTransaction ft = fm.beginTransaction();
        if (mainFragment != null) {
            ft.hide(mainFragment);
        }
        // The stackTag doubles as the fragment tag, so findFragmentByTag(stackTag) can find the
        // overlay later.
        ft.add(R.id.fragment_container, fragment, stackTag);
        ft.addToBackStack(stackTag);
        ft.commit();

        //callback alla chiusura del fragment soprapposto: quando lo stack torna alla profondita
        //precedente (pop effettuato), l'activity riceve il controllo e esegue alRitorno
        if (alRitorno != null) {
            fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
                @Override
                public void onBackStackChanged () {
                    // The check uses <= so that any pop back to, or below, the earlier depth runs
                    // alRitorno exactly once; the listener removes itself first.
                    if (getSupportFragmentManager().getBackStackEntryCount() <= profonditaPrima) {
                        getSupportFragmentManager().removeOnBackStackChangedListener(this);
                        alRitorno.run();
                    }
                }
            });
        }
    }



    /**
     * Elimina tutte le pubblicità presenti e annulla i caricamenti pendenti
     */
    public static void RimuoviBannerPerAbbonamento() {

        // Reads the static activity. Does nothing when the current activity is not a MainPage.
        Activity currentActivity = activity;

        if (!(currentActivity instanceof MainPage)) return;

        // Each step has its own try so one failure does not skip the steps after it. All of them
        // run on the UI thread.
        currentActivity.runOnUiThread(
                () -> {
                    // 1. Svuota e nasconde il contenitore dei banner
                    try {
                        MainPage context = (MainPage) currentActivity;
                        FrameLayout adContainerNativo = context.findViewById(R.id.ad_view_container_nativo);
                        if (adContainerNativo != null) {
                            // The container is cleared before the banners are destroyed, so no
                            // destroyed view stays attached.
                            adContainerNativo.removeAllViews();
                            adContainerNativo.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {}

                    // 2. Distrugge i banner
                    try {
                        MainPage context = (MainPage) currentActivity;
                        if (context.BANNER != null) {
                            context.BANNER.destroy();
                            context.BANNER = null;
                        }
                    } catch (Exception e) {}

                    // 3. Distrugge i banner nativo PrineRel
                    try {
                        MainPage context = (MainPage) currentActivity;
                        if (context.mNativeBannerAd != null) {
                            context.mNativeBannerAd.destroy();
                            context.mNativeBannerAd = null;
                        }
                    } catch (Exception e) {}

                    // 4. Distrugge un vecchio eventuale AdMob
                    try {
                        MainPage context = (MainPage) currentActivity;
                        if (context.adView != null) {
                            context.adView.destroy();
                            context.adView = null;
                        }
                    } catch (Exception e) {}

                    // 5. Scarica interstiziali preparati per abbonamento
                    try {
                        if (MainActivity.instance != null) {
                            MainActivity.instance.ScaricaInterstizialiPerAbbonamento();
                        }
                    } catch (Exception e) {}

                    // 6. cancella banner nativo exit
                    try {
                        // The exit native ad is static, so it is released here even though it does
                        // not belong to this instance.
                        if (Exit.BANNER_NATIVO_EXIT != null) {
                            Exit.BANNER_NATIVO_EXIT.destroy();
                            Exit.BANNER_NATIVO_EXIT = null;
                        }
                    } catch (Exception e) {}
                    //cancella ritentativi di inizializzazione PrineRel
                    try {
                        // Stops pending PrineRel init retries, which would otherwise load banners
                        // again for a subscriber.
                        MainPage context = (MainPage) currentActivity;
                        context.annullaRitentativiPrineRel();
                    } catch (Exception e) {}

                }
        );
    }
}
