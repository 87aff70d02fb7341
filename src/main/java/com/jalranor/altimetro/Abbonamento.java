/*
 * Shows a subscription page as a Fragment and drives a Google Play Billing purchase from it. When
 * the view is created, the fragment resets the chosen plan to box 2, wires click listeners and
 * applies the light or dark skin. It then asks the shared client in GestoreAbbonamento for details
 * of three subscription products, keeps them in the static listaProdotti and writes their prices
 * into the three boxes on the main thread. The subscribe button maps BoxSelezionato to a product
 * ID, takes that product's first offer and launches the billing flow. ApriMaschera shows the
 * result overlay; it posts to the main looper, so any thread can call it.
 */
package com.jalranor.altimetro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Abbonamento extends Fragment {

    // Stato attuale della grafica (dark = sfondo sport, false = sfondo bianco)
    private static boolean isDarkMode = false;

    /**
     * Root view of the page, set in onViewCreated. Every helper finds its widgets through it, so
     * none of them may run before onViewCreated.
     */
    private View view;
    /**
     * Set in onCreate; the subscribe listener does not read it and calls requireActivity itself.
     */
    private Activity activity;

    // ---------------------------------------------------------------------
    // Variabili globali
    // ---------------------------------------------------------------------
    public static List<ProductDetails> listaProdotti = new ArrayList<>();
    /**
     * Plan index: 1 = yearly, 2 = six months, 3 = monthly. Reset to 2 on each opening, to match
     * the box the layout highlights.
     */
    public static int BoxSelezionato = 2;   // <-- valore di default


    /**
     * Static context whose main looper posts UI work from billing callbacks. It is overwritten in
     * both onCreate and onViewCreated, so it belongs to the most recently created fragment.
     */
    private static Context contesto;
    /**
     * Set in onViewCreated and returned by getInstance, so other code can reach the page that
     * created a view most recently, for example to call ApriMaschera.
     */
    public static Abbonamento instance;



    /**
     * Product matching the chosen box. It is resolved in the query callback and again on each
     * subscribe click, and stays null when Play returned no product with that ID.
     */
    ProductDetails ProdottoSelezionato;


    // =========================================================================
    // CICLO DI VITA
    // =========================================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The Fragment contract requires the call to super first.
        super.onCreate(savedInstanceState);

        // contesto e activity
        contesto = requireContext();
        // requireContext and requireActivity throw if the fragment is not attached, and in
        // onCreate it always is.
        activity = requireActivity();
    }

    /**
     * Passing false for attachToRoot is required here, because the FragmentManager adds the
     * returned view to the container itself. Attaching it in this method as well would add the
     * view twice.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Fragment carica il suo XML (layout del pannello)
        return inflater.inflate(R.layout.abbonamento, container, false);
    }

    /**
     * Order matters in this method: view and contesto must be set before the listeners, skin and
     * overlay code read them. The product query and the subscribed check run one after the other,
     * and neither waits for the other.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        // requireView returns the same view that was passed in, now stored in the field for the
        // helpers.
        this.view = requireView();

        instance = this;
        contesto = requireContext();
        // BoxSelezionato is static, so without this reset it would keep the choice made the last
        // time the page was open.
        BoxSelezionato = 2;

        // Inizializza eventi (click) e grafica
        InizializzaEventi();
        // Reads the skin preference and recolours every text on the page.
        RenderizzaGraficaInBaseASkin();

        // Legge prodotti da Google Play
        if (GestoreAbbonamento.billingClientisReady) {
            // Queries prices only when the shared billing client reports that it is ready.
            LeggiProdotti();
        } else {

            // Type 1 shows the billing-not-supported error. Only the cancel button stays visible,
            // and it closes the page.
            ApriMaschera(1, true);
        }

        // Se l’utente è già abbonato → mostra box dedicato
        if (GestoreAbbonamento.getSubscribeValueFromPref()) {
            // When the stored subscribed flag is true, the plan boxes and buttons are hidden and
            // the valid-subscription box is shown. The price query above still runs and fills the
            // hidden texts.
            LinearLayout llPlan = view.findViewById(R.id.LLBoxSceltaPiano);
            llPlan.setVisibility(View.GONE);
            LinearLayout llButt = view.findViewById(R.id.LLBoxButton);
            llButt.setVisibility(View.GONE);
            LinearLayout llSub = view.findViewById(R.id.LLBoxAbbonamentoValido);
            llSub.setVisibility(View.VISIBLE);

            // Switches the header icon to the OK image for subscribed users.
            ImageView ic = view.findViewById(R.id.imgIcona2);
            ic.setImageResource(R.drawable.ico_ok);
        }

        // Back gestuale del sistema
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(),
                new OnBackPressedCallback(true) {
                    // The callback is bound to the view lifecycle owner, so it is removed when
                    // this view is destroyed.
                    @Override
                    public void handleOnBackPressed() {
                        // The callback disables itself first so that the dispatcher does not route
                        // the following onBackPressed back here in an endless loop. The default
                        // back handling then runs.
                        setEnabled(false);
                        requireActivity().onBackPressed();
                    }
                });
    }

    // =========================================================================
    // INIZIALIZZAZIONE COMPONENTI / EVENTI (solo listener, niente scaling)
    // =========================================================================


    private void InizializzaEventi() {

        // Box dei piani
        LinearLayout LLBox_1 = view.findViewById(R.id.LL_Box1);
        // The three plan boxes map to BoxSelezionato 1, 2 and 3, in that order.
        LinearLayout LLBox_2 = view.findViewById(R.id.LL_Box2);
        LinearLayout LLBox_3 = view.findViewById(R.id.LL_Box3);

        // Seleziona Piano 1 Anno
        LLBox_1.setOnClickListener(new View.OnClickListener() {
            // Each box listener highlights its own box, clears the other two and records its
            // index.
            @Override
            public void onClick(View v) {
                // Color.parseColor reads "#AARRGGBB", so the highlight is a partly transparent
                // tint and "#00000000" is fully transparent.
                LLBox_1.setBackgroundColor(Color.parseColor("#5533b5e5"));
                LLBox_2.setBackgroundColor(Color.parseColor("#00000000"));
                LLBox_3.setBackgroundColor(Color.parseColor("#00000000"));
                // Read later by idProdottoSelezionato when the subscribe button is pressed, not
                // here.
                BoxSelezionato = 1;
            }
        });

        // Seleziona Piano 6 Mesi
        LLBox_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LLBox_1.setBackgroundColor(Color.parseColor("#00000000"));
                LLBox_2.setBackgroundColor(Color.parseColor("#5533b5e5"));
                LLBox_3.setBackgroundColor(Color.parseColor("#00000000"));
                BoxSelezionato = 2;
            }
        });

        // Seleziona Piano 1 Mese
        LLBox_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LLBox_1.setBackgroundColor(Color.parseColor("#00000000"));
                LLBox_2.setBackgroundColor(Color.parseColor("#00000000"));
                LLBox_3.setBackgroundColor(Color.parseColor("#5533b5e5"));
                BoxSelezionato = 3;
            }
        });

        // Icona Back (top-left)
        final ImageView imgBack = view.findViewById(R.id.imgBack);
        // The top-left back icon closes the page the same way as the cancel buttons.
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chiudi();
            }
        });

        // Bottone "Sottoscrivi"
        final Button ButtSottoscriviAbbonamento_A = view.findViewById(R.id.ButtSottoscriviAbbonamento);
        // Subscribe click: resolve the product for the chosen box, show the wait overlay, pick the
        // first offer and hand the purchase to Play.
        ButtSottoscriviAbbonamento_A.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // This local shadows the activity field; requireActivity throws if the fragment is
                // detached.
                final Activity activity = requireActivity();

                // identifica quale prodotto c'è in base al box selezionato dall'utente

                ProdottoSelezionato = prodottoPerId(idProdottoSelezionato());

                // The product is null when the query has not finished, failed, or did not return
                // this ID. In those cases the invalid-order error (type 2) is shown.
                if (ProdottoSelezionato == null) {
                    ApriMaschera(2, true); // ERRORE
                    return;
                }

                // The wait overlay hides both of its buttons. The overlay is posted to the main
                // looper, so it is drawn after this click handler returns.
                ApriMaschera(98, false); // WAIT

                        // Any exception thrown below is caught and ignored, and the wait overlay
                        // shown just above stays on screen.
                        try {

                            // Recupera la prima offerta dell'abbonamento
                            ProductDetails.SubscriptionOfferDetails offer = offertaDi(ProdottoSelezionato);

                            // se non presente offerta subscription: errore
                            if(offer == null){ApriMaschera(2, true); return;} //ERRORE

                                // Play Billing needs an offer token for a subscription, so the
                                // purchase uses a single product paired with the token of its
                                // first offer.
                                List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                                        Collections.singletonList(
                                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                                .setProductDetails(ProdottoSelezionato)
                                                .setOfferToken(offer.getOfferToken())
                                                .build());

                                // The flow parameters carry only that single product entry.
                                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                        .setProductDetailsParamsList(productDetailsParamsList)
                                        .build();

                                // The response code is read and discarded. The outcome of the
                                // purchase reaches whatever PurchasesUpdatedListener the billing
                                // client was built with, not this handler.
                                GestoreAbbonamento.billingClient.launchBillingFlow(activity, billingFlowParams).getResponseCode();
                            } catch(Exception e){
                                // niente
                            }
            }
        });

        // Bottone "Annulla" (chiudi pagina)
        Button ButtAnnulla = view.findViewById(R.id.ButtAnnulla);
        // Cancel pops this fragment from the parent back stack.
        ButtAnnulla.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chiudi();
            }
        });

        // Overlay messaggi: buttOkMasch/buttAnnullaMasch chiudono entrambi la pagina
        final Button buttOk = view.findViewById(R.id.buttOkMasch);
        // Both overlay buttons close the whole page, so dismissing any message also leaves the
        // subscription screen.
        buttOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {chiudi();}
        });
        // This button is the only way out left on the error overlays, because ApriMaschera hides
        // OK for types 1 to 4.
        final Button buttAnnulla = view.findViewById(R.id.buttAnnullaMasch);
        buttAnnulla.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {chiudi();}

        });

        // Link "Gestione Abbonamenti" in fondo
        TextView TWGestioneAbbonamenti = view.findViewById(R.id.TWGestioneAbbonamenti);
        // The footer link opens the Play account subscriptions page.
        TWGestioneAbbonamenti.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The ACTION_VIEW intent for this URL is handled by whichever app on the device
                // resolves it.
                Uri uri = Uri.parse("https://play.google.com/store/account/subscriptions");
                Intent iLink = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(iLink);

            }
        });
    }

    // =========================================================================
    //  GRAFICA : applica sfondo/colori secondo skin
    // =========================================================================

    /**
     * Imposta sfondo e colori in base allo skin salvato in Preferences:
     *  - dark = "OK" -> sfondo4 + testi bianchi + back_w
     *  - light        -> sfondo3 + testi grigio scuro + back
     */
    private void RenderizzaGraficaInBaseASkin() {
        // LLTotaleScreen is an AbsoluteLayout in the inflated layout, so the cast type must match
        // it.
        AbsoluteLayout llTotale = view.findViewById(R.id.LLTotaleScreen);
        LinearLayout   topBar   = view.findViewById(R.id.LLBarraTop);

        // CaricaImpostazioni returns the stored value for the key "SkinSport". Only the exact
        // string "OK" selects the dark skin; null or any other value gives the light one.
        String skinSport = MainActivity.CaricaImpostazioni("SkinSport");
        boolean IsDark = skinSport != null && skinSport.equals("OK");

        ImageView imgBack = view.findViewById(R.id.imgBack);

        // Both branches colour the same set of widgets, so a text added to the layout must be
        // added to both lists.
        if (IsDark) {
            // ------- DARK / SPORT ----------
            llTotale.setBackgroundResource(R.drawable.sfondo4);   // sfondo scuro
            // The "#88" alpha prefix keeps the top bar semi-transparent over the background image.
            topBar.setBackgroundColor(Color.parseColor("#88000000")); // barra trasparente nera

            // A white back icon is used so it stays visible on the dark background.
            imgBack.setImageResource(R.drawable.back_w); // icona bianca

            // Colori testo bianchi su tutti i testi/button secondari
            ((TextView) view.findViewById(R.id.textView3)).setTextColor(Color.parseColor("#FFFFFF"));
            ((TextView) view.findViewById(R.id.TWTitolo)).setTextColor(Color.parseColor("#FFFFFF"));
            ((TextView) view.findViewById(R.id.TWAbbonamento_desc)).setTextColor(Color.parseColor("#FFFFFF"));

            ((TextView) view.findViewById(R.id.textView31)).setTextColor(Color.parseColor("#FFFFFF"));
            ((TextView) view.findViewById(R.id.textView32)).setTextColor(Color.parseColor("#FFFFFF"));
            ((TextView) view.findViewById(R.id.TWPrezzoMens_1)).setTextColor(Color.parseColor("#FFFFFF"));
            ((TextView) view.findViewById(R.id.TWPrezzo_1)).setTextColor(Color.parseColor("#FFFFFF"));

            ((TextView) view.findViewById(R.id.textView26)).setTextColor(Color.parseColor("#FFFFFF"));
            ((TextView) view.findViewById(R.id.textView25)).setTextColor(Color.parseColor("#FFFFFF"));
            ((TextView) view.findViewById(R.id.TWPrezzoMens_2)).setTextColor(Color.parseColor("#FFFFFF"));
            ((TextView) view.findViewById(R.id.TWPrezzo_2)).setTextColor(Color.parseColor("#FFFFFF"));

            ((TextView) view.findViewById(R.id.textView29)).setTextColor(Color.parseColor("#FFFFFF"));
            ((TextView) view.findViewById(R.id.textView30)).setTextColor(Color.parseColor("#FFFFFF"));
            ((TextView) view.findViewById(R.id.TWPrezzoMens_3)).setTextColor(Color.parseColor("#FFFFFF"));
            ((TextView) view.findViewById(R.id.TWPrezzo_3)).setTextColor(Color.parseColor("#FFFFFF"));

            ((TextView) view.findViewById(R.id.TWAbbonamento_desc2)).setTextColor(Color.parseColor("#FFFFFF"));

            ((Button) view.findViewById(R.id.ButtAnnulla)).setTextColor(Color.parseColor("#FFFFFF"));
            ((Button) view.findViewById(R.id.ButtSottoscriviAbbonamento)).setTextColor(Color.parseColor("#FFFFFF"));

            // Records the skin that was applied; this method only writes the flag and never reads
            // it.
            isDarkMode = true;
        } else {
            // ------- LIGHT ----------
            llTotale.setBackgroundResource(R.drawable.sfondo3);
            // Same semi-transparent alpha as in the dark branch, but over white.
            topBar.setBackgroundColor(Color.parseColor("#88FFFFFF")); // barra trasparente bianca

            // The dark back icon is used for the light background.
            imgBack.setImageResource(R.drawable.back); // icona nera

            // The colour is parsed once and reused for every text in the light branch.
            int dark = Color.parseColor("#333333");
            ((TextView) view.findViewById(R.id.textView3)).setTextColor(dark);
            ((TextView) view.findViewById(R.id.TWTitolo)).setTextColor(dark);
            ((TextView) view.findViewById(R.id.TWAbbonamento_desc)).setTextColor(dark);

            ((TextView) view.findViewById(R.id.textView31)).setTextColor(dark);
            ((TextView) view.findViewById(R.id.textView32)).setTextColor(dark);
            ((TextView) view.findViewById(R.id.TWPrezzoMens_1)).setTextColor(dark);
            ((TextView) view.findViewById(R.id.TWPrezzo_1)).setTextColor(dark);

            ((TextView) view.findViewById(R.id.textView26)).setTextColor(dark);
            ((TextView) view.findViewById(R.id.textView25)).setTextColor(dark);
            ((TextView) view.findViewById(R.id.TWPrezzoMens_2)).setTextColor(dark);
            ((TextView) view.findViewById(R.id.TWPrezzo_2)).setTextColor(dark);

            ((TextView) view.findViewById(R.id.textView29)).setTextColor(dark);
            ((TextView) view.findViewById(R.id.textView30)).setTextColor(dark);
            ((TextView) view.findViewById(R.id.TWPrezzoMens_3)).setTextColor(dark);
            ((TextView) view.findViewById(R.id.TWPrezzo_3)).setTextColor(dark);

            ((TextView) view.findViewById(R.id.TWAbbonamento_desc2)).setTextColor(dark);

            ((Button) view.findViewById(R.id.ButtAnnulla)).setTextColor(dark);
            ((Button) view.findViewById(R.id.ButtSottoscriviAbbonamento)).setTextColor(dark);

            // Reset so the flag matches the light skin that was just applied.
            isDarkMode = false;
        }
    }

    // =========================================================================
    // CARICA PREZZI DA GOOGLE PLAY (mappatura → box)
    // =========================================================================

    /**
     * Legge i prodotti configurati in Play Console e li mappa ai 3 box:
     *  - abbonamento_1_anno  -> box 1
     *  - abbonamento_6_mesi  -> box 2
     *  - abbonamento_1_mese  -> box 3
     *
     * Mostra prezzo totale (fase ricorrente) e prezzo/mese (derivato).
     */
    private void LeggiProdotti() {
        // "subscriptions" is the value of BillingClient.FeatureType.SUBSCRIPTIONS. Devices without
        // subscription support get the type 1 error, and no query is made.
        if (GestoreAbbonamento.billingClient
                .isFeatureSupported("subscriptions").getResponseCode() != BillingClient.BillingResponseCode.OK) {
            ApriMaschera(1, true); //Errore supporto pagamenti google play
            return;
        }

        // The order of the IDs does not matter, because results are matched to boxes by product
        // ID.
        List<String> ids = new ArrayList<>();
        ids.add("abbonamento_1_mese");
        ids.add("abbonamento_6_mesi");
        ids.add("abbonamento_1_anno");

        // "subs" is BillingClient.ProductType.SUBS, which must match how the products are defined
        // in Play.
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String id : ids) {
            products.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(id).setProductType("subs").build());
        }

        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(products).build();

        // The callback may run off the main thread, so every view update inside it is posted to
        // the main looper.
        GestoreAbbonamento.billingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(@NonNull BillingResult result,
                                                 @Nullable QueryProductDetailsResult queryResult) {
                // A null query result is treated like an empty product list.
                List<ProductDetails> allProducts =
                        (queryResult == null) ? null : queryResult.getProductDetailsList();


                if (allProducts != null) {
                    // Replaces the shared static list and resolves the product for the current box
                    // right away.
                    listaProdotti = allProducts;
                    ProdottoSelezionato = prodottoPerId(idProdottoSelezionato());
                } else {
                    // An empty list makes prodottoPerId return null, so a later subscribe click
                    // shows the invalid-order error.
                    listaProdotti = new ArrayList<>();
                }

                // Posted to the main looper because views may only be touched on the UI thread.
                new Handler(contesto.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {

                        // Quando Fragment è a video AGGIORNA LA GRAFICA !

                        if (!isAdded()) return;

                        // Hides any overlay, including the type 1 error when it was shown before
                        // the query.
                        NascondiMaschera();

                        // Products whose ID matches none of the three below are ignored.
                        for (ProductDetails p : listaProdotti) {
                            ProductDetails.SubscriptionOfferDetails off = offertaDi(p);
                            ProductDetails.PricingPhase phase = fasePrezzo(off);

                            // A product without a usable pricing phase keeps the price text from
                            // the layout.
                            if (phase == null) continue; // niente fase valida → salta

                            if (p.getProductId().equals("abbonamento_1_anno")) {
                                // 1 anno
                                ((TextView)view.findViewById(R.id.TWPrezzo_1)).setText(phase.getFormattedPrice());
                                // Prices arrive in micros, millionths of the currency unit. For
                                // example, 23,990,000 micros gives 23.99, and 23.99 / 12 =
                                // 1.9991…, which %.2f prints as "2.00". String.format uses the
                                // default locale, so the decimal separator may be a comma, and no
                                // currency symbol is added.
                                double importoMensile = ((double) phase.getPriceAmountMicros() / 1_000_000) / 12.0;
                                ((TextView)view.findViewById(R.id.TWPrezzoMens_1)).setText(String.format("(%.2f/%s)", importoMensile,getResources().getString(R.string.Mese)));

                            } else if (p.getProductId().equals("abbonamento_6_mesi")) {
                                // 6 mesi
                                ((TextView)view.findViewById(R.id.TWPrezzo_2)).setText(phase.getFormattedPrice());
                                // The six-month price is divided by 6; for example, 6,000,000
                                // micros gives 6.00 / 6 = 1.00, shown as "(1.00/" followed by the
                                // month string and ")".
                                double importoMensile = ((double) phase.getPriceAmountMicros() / 1_000_000) / 6.0;
                                ((TextView)view.findViewById(R.id.TWPrezzoMens_2)).setText(String.format("(%.2f/%s)", importoMensile,getResources().getString(R.string.Mese)));

                            } else if (p.getProductId().equals("abbonamento_1_mese")) {
                                // 1 mese
                                ((TextView)view.findViewById(R.id.TWPrezzo_3)).setText(phase.getFormattedPrice());
                                // The monthly plan needs no division: 4,990,000 micros shows as
                                // "4.99".
                                double importoMensile = (double) phase.getPriceAmountMicros() / 1_000_000;
                                ((TextView)view.findViewById(R.id.TWPrezzoMens_3)).setText(String.format("(%.2f/%s)", importoMensile,getResources().getString(R.string.Mese)));
                            }

                        }
                    }
                });
            }
        });
    }

    // =========================================================================
    // HELPERS
    // =========================================================================

    /** Ritorna la prima SubscriptionOfferDetails disponibile per base plan/offerta. */
    private static ProductDetails.SubscriptionOfferDetails offertaDi(@Nullable ProductDetails p) {
        // Returns the first offer in the order Play listed them, or null when the product is null
        // or has no subscription offers.
        if (p == null) return null;
        List<ProductDetails.SubscriptionOfferDetails> offers = p.getSubscriptionOfferDetails();
        return (offers == null || offers.isEmpty()) ? null : offers.get(0);
    }

    /** Seleziona dinamicamente la fase di prezzo: preferisce quella "ricorrente", con fallback sull’ultima. */
    private static ProductDetails.PricingPhase fasePrezzo(@Nullable ProductDetails.SubscriptionOfferDetails off) {
        // Returns null when there are no offers or no phases, which makes the callers skip the
        // product.
        if (off == null || off.getPricingPhases() == null) return null;
        List<ProductDetails.PricingPhase> phases = off.getPricingPhases().getPricingPhaseList();
        if (phases == null || phases.isEmpty()) return null;

        // preferisci RECURRING
        for (ProductDetails.PricingPhase ph : phases) {
            // Finite phases, such as a trial or an intro price, are skipped in favour of the
            // infinitely recurring one. For phases [finite trial, infinite recurring], the second
            // is returned; when every phase is finite, the last one is returned.
            if (ph.getRecurrenceMode() == ProductDetails.RecurrenceMode.INFINITE_RECURRING) {
                return ph;
            }
        }
        // fallback: ultima fase
        return phases.get(phases.size() - 1);
    }

    /** Ritorna il ProductDetails matching con id. */
    @Nullable
    private static ProductDetails prodottoPerId(@Nullable String id) {
        // A linear search that returns the first product whose ID is equal, or null when the list
        // or the ID is null.
        if (listaProdotti == null || id == null) return null;
        for (ProductDetails p : listaProdotti) {
            if (id.equals(p.getProductId())) return p;
        }
        return null;
    }

    /** Piano scelto dall’utente → productId Google Play. */
    private static String idProdottoSelezionato() {
        // Any value other than 1 or 3 falls back to the six-month product, matching the default
        // box 2.
        if (BoxSelezionato == 1) return "abbonamento_1_anno";
        if (BoxSelezionato == 3) return "abbonamento_1_mese";
        return "abbonamento_6_mesi";
    }

    /** Chiude questo Fragment tornando al precedente. */
    private void chiudi() {
        // popBackStack only queues the pop, which runs asynchronously on the parent manager's
        // latest back-stack entry.
        getParentFragmentManager().popBackStack();
    }

    /**
     * It runs only inside the main-thread runnable of the price query, so it touches the view
     * without posting.
     */
    private void NascondiMaschera() {
        LinearLayout mMascheraMess = view.findViewById(R.id.LLMascheraMess);
        mMascheraMess.setVisibility(View.GONE);
    }

        //tipo1 è errore supporto billing google
        //tipo2 è ordine non valido
        //tipo3 è errore generico pagamento
        //tipo4 è pagamento annullato
        //tipo98 è wait attesa processamento ordine
        //tipo99 è ok
        //tipo100 è ok min

    //bool isErrore è per differenziare messaggi
    public void ApriMaschera(final int tipo, final boolean isErrore) {
        // Posting to the main looper lets billing callbacks on any thread call this method, and
        // the isAdded check drops the update when the fragment is no longer attached.
        new Handler(contesto.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {

                // Quando Fragment è a video AGGIORNA LA GRAFICA !
                if (!isAdded()) return;

                // Both buttons are made visible first and each type then hides what it does not
                // need. A tipo outside the handled values keeps both buttons and the previous icon
                // and text.
                final Button buttOk = view.findViewById(R.id.buttOkMasch);
                final Button buttAnnulla = view.findViewById(R.id.buttAnnullaMasch);
                buttOk.setVisibility(View.VISIBLE);
                buttAnnulla.setVisibility(View.VISIBLE);
                final ImageView imgicona = view.findViewById(R.id.IconaMessaggio);
                TextView TWMessaggio_Titolo = view.findViewById(R.id.TWMessaggio_Titolo);

                // isErrore only picks the title, so the icon and text are set by tipo alone.
                if (isErrore) {
                    TWMessaggio_Titolo.setText(getResources().getString(R.string.Errore));
                } else {
                    TWMessaggio_Titolo.setText(getResources().getString(R.string.Messaggio));
                }

                // Types 1 to 4 are errors that hide OK, which leaves only the button that closes
                // the page.
                if(tipo==1) { //TIPO ERRORE SUPPORTO BILLING
                    imgicona.setImageResource(R.drawable.ico_error);
                    ((TextView) view.findViewById(R.id.TWMessaggio_Testo)).setText(getResources().getString(R.string.Errore_BillNonSupportato));
                    buttOk.setVisibility(View.GONE);
                }
                else if (tipo==2) { //TIPO ORDINE NON VALIDO
                    // Type 2 is used by the subscribe button when no product or no offer is found.
                    imgicona.setImageResource(R.drawable.ico_error);
                    ((TextView) view.findViewById(R.id.TWMessaggio_Testo)).setText(getResources().getString(R.string.Ordine_ERR_NonValido));
                    buttOk.setVisibility(View.GONE);
                }
                else if (tipo==3) { //TIPO ERRORE GENERICO PAGAMENTO
                    // Type 3 uses the same layout as the other errors, with the invalid-payment
                    // text.
                    imgicona.setImageResource(R.drawable.ico_error);
                    ((TextView) view.findViewById(R.id.TWMessaggio_Testo)).setText(getResources().getString(R.string.Ordine_ERR_PagamentoNonValido));
                    buttOk.setVisibility(View.GONE);
                }
                else if (tipo==4) { //TIPO ERRORE PAGAMENTO ANNULLATO
                    // Type 4 uses the same layout as the other errors, with the cancelled-order
                    // text.
                    imgicona.setImageResource(R.drawable.ico_error);
                    ((TextView) view.findViewById(R.id.TWMessaggio_Testo)).setText(getResources().getString(R.string.Ordine_ERR_Annullato));
                    buttOk.setVisibility(View.GONE);
                }
                else if (tipo==98) { //TIPO WAIT ORDINE
                    // Type 98 hides both buttons, so the overlay stays until another ApriMaschera
                    // or NascondiMaschera call replaces it.
                    imgicona.setImageResource(R.drawable.ico_wait);
                    ((TextView) view.findViewById(R.id.TWMessaggio_Testo)).setText(getResources().getString(R.string.Ordine_WAIT));
                    buttAnnulla.setVisibility(View.GONE);
                    buttOk.setVisibility(View.GONE);
                }
                else if (tipo==99) { //TIPO OK ORDINE
                    // Types 99 and 100 show the same icon and text, and both hide only the cancel
                    // button.
                    imgicona.setImageResource(R.drawable.ico_ok);
                    ((TextView) view.findViewById(R.id.TWMessaggio_Testo)).setText(getResources().getString(R.string.Ordine_OK));
                    buttAnnulla.setVisibility(View.GONE);
                }
                else if (tipo==100) { //TIPO OK ORDINE MINIMO
                    imgicona.setImageResource(R.drawable.ico_ok);
                    ((TextView) view.findViewById(R.id.TWMessaggio_Testo)).setText(getResources().getString(R.string.Ordine_OK));
                    buttAnnulla.setVisibility(View.GONE);
                }

                // Making the overlay visible comes last, after every part of it is set.
                LinearLayout mMascheraMess = view.findViewById(R.id.LLMascheraMess);
                mMascheraMess.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Returns the fragment that last ran onViewCreated, or null if none has yet.
     */
    public static Abbonamento getInstance(){
        return instance;
    }

    // Crea una nuova istanza del Fragment
    public static Abbonamento newInstance() {
        // Creates the fragment without arguments; everything it needs is read in the lifecycle
        // methods.
        return new Abbonamento();
    }



}
