/*
 * Builds the list of saved tracks from key-value settings and lets the user open or soft-delete
 * each one. CreaLista walks track ids from the newest down to 1, reads each TRACK48_<id>_info
 * record and hands the live ones to CreaRiga, which splits the record on '#' and builds a card
 * row. The row's tap and trash handlers write the track id into the static IdPercorsoSelezionato.
 * Opening copies the matching _data record into static fields of andamento before pushing that
 * fragment. Deleting prefixes the info record with '-' and rebuilds the list.
 */
package com.jalranor.altimetro;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.facebook.ads.AdView;

import java.util.regex.Pattern;

public class ListaPercorsi extends Fragment {

    private View view;
    private Context contesto;
    /**
     * Static, so it is shared by every instance; RenderizzaGraficaInBaseASkin sets it, and
     * CreaRiga, IconaAttivita and CaricaPercorsoSuAndamento read it to choose white or dark icons
     * and colours.
     */
    private static boolean isDarkMode = false;
    /**
     * Static track id written by the row and trash click handlers, then read by the confirm-delete
     * button and by CaricaPercorsoSuAndamento; it stays -1 until a row or trash icon is tapped.
     */
    private static int IdPercorsoSelezionato = -1;  //Id del percorso di cui mostrare i dettagli
    private Activity activity;
    private AdView adViewFB;


    public ListaPercorsi() {
        // Required empty public constructor
    }

    public static ListaPercorsi newInstance() {
        ListaPercorsi fragment = new ListaPercorsi();
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Captured here and captured again in onViewCreated, so helpers that build views always
        // have a context once the view exists.
        contesto= requireContext();
        activity= requireActivity();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.listapercorsi, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View viewParam, Bundle savedInstanceState) {

        // Every helper below looks up widgets through this field, so it must be assigned before
        // RenderizzaGraficaInBaseASkin, InizializzaEventi or CreaLista run.
        view=requireView();
        contesto = requireContext();
        activity= requireActivity();


        // Runs before CreaLista because it sets isDarkMode, which decides the icons and palette of
        // every row built afterwards.
        RenderizzaGraficaInBaseASkin();


        //STAMPA LOG
        String Testo =  MainActivity.CaricaImpostazioni("LogService");
        // Shows the raw text stored under the "LogService" setting, unchanged.
        TextView t=view.findViewById(R.id.TWLog);
        t.setText(Testo);

        InizializzaEventi();
        CreaLista();

        // Tied to the view lifecycle, so the callback is removed with the view; it disables itself
        // before forwarding so the activity's back handling skips it instead of calling it again.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                setEnabled(false);

                // non richiamare super
                requireActivity().onBackPressed();
            }
        });
    }





    /**
     * Wires the header back icon and the Yes/No buttons of the LLDomanda confirmation panel;
     * CreaRiga's trash icon is what makes that panel visible.
     */
    public void InizializzaEventi(){

        //Tocco pulsante BACK
        ImageView Back = view.findViewById(R.id.imgBack);
        Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chiudi();
            }
        });

        //MESSAGGIO "ELIMINARE IL TRACCIATO?"-> NO
        Button ButtNo = view.findViewById(R.id.buttNo);
        ButtNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinearLayout LLDomanda = view.findViewById(R.id.LLDomanda);
                LLDomanda.setVisibility(View.GONE);
            }
        });

        //MESSAGGIO "ELIMINARE IL TRACCIATO?"-> SI
        Button ButtSi = view.findViewById(R.id.buttSi);
        ButtSi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //AGGIUNGO "-" DAVANTI A INFO PER SEGNARE IL PERCORSO COME ELIMINATO
                String Info = MainActivity.CaricaImpostazioni("TRACK48_"+IdPercorsoSelezionato+"_info");
                if (Info != "" && Info.length()>5) {
                    Info = "-" + Info;
                    MainActivity.SalvaImpostazioni("TRACK48_" + IdPercorsoSelezionato + "_info", Info);

                    //ricarico la lista
                    final LinearLayout layoutLista = view.findViewById(R.id.LLListaPercorsi); layoutLista.removeAllViews();
                    CreaLista();
                }

                //NASCONDO IL MENU
                LinearLayout LLDomanda = view.findViewById(R.id.LLDomanda);
                LLDomanda.setVisibility(View.GONE);
            }
        });
    }


    //Carica su andamento un percorso che tracciamo in memoria
    private void CaricaPercorsoSuAndamento() {

        // Snapshot of the static selection used for every key built below.
        final int IDPercorso = IdPercorsoSelezionato;

        //CARICO TRACCIATO salvato su memoria in andamento.
        String TracciatoSalvatoMem =  MainActivity.CaricaImpostazioni("TRACK48_"+IDPercorso+"_data");

        if (TracciatoSalvatoMem!="" && TracciatoSalvatoMem.length()>5) {

            // Pattern.quote is needed because split takes a regex and the braces in "{X}" are
            // regex metacharacters; indexes 0 to 7 are read, so the record must hold at least
            // eight fields.
            String[] Dati = TracciatoSalvatoMem.split(Pattern.quote("{X}"));

            //FORZO LA MEMORIA!
            andamento.isMappaInMemoria  = true;
            andamento.IdPercorsoCaricato = IDPercorso;
            andamento.StoricoPosizioniGPS_Percorso = Dati[0];
            andamento.ServiceStoricoAltitudine = Dati[1];
            andamento.StoricoVelocita = Dati[2];
            andamento.ServiceStoricoAltitudineTime = Dati[3];
            // Times, gain and loss are parsed as double and narrowed to float to fit andamento's
            // fields.
            andamento.TempoEffettivo=(float)Uty.ConvertToDouble(Dati[4]);
            andamento.TempoTotale=(float)Uty.ConvertToDouble(Dati[5]);
            andamento.AltitudineGain=(float)Uty.ConvertToDouble(Dati[6]);
            andamento.AltitudineLoss=(float)Uty.ConvertToDouble(Dati[7]);
        }

        //SALVO TipoPercorso
        String Info = MainActivity.CaricaImpostazioni("TRACK48_"+IDPercorso+"_info");
        if (Info!="" && Info.length()>5) {
            // Info layout as read here and in CreaRiga: 0 id, 1 activity type, 2 name, 3 distance,
            // 4 date, 5 time in seconds, 6 elevation difference; the type alone needs only two
            // fields.
            String[] Dati = Info.split("#");
            if (Dati.length>1) {
                 andamento.TipoPercorso=Dati[1];
            }
            
            //SETTAGGIO DATI UTILI PER L'ACQUISITO PERCORSO
            if (Dati.length>=7) {
                if (isDarkMode) {
                    if (Dati[1].equals("CORSA")) {
                        andamento.PercorsoMem_icona = R.drawable.corsa_w;
                    }
                    else if (Dati[1].equals("BICI")) {
                        andamento.PercorsoMem_icona = R.drawable.bike_w;
                    }
                    else if (Dati[1].equals("ARRAMPICATA")) {
                        andamento.PercorsoMem_icona = R.drawable.arrampicata_w;
                    }
                    else if (Dati[1].equals("MOTO")) {
                        andamento.PercorsoMem_icona = R.drawable.moto_w;
                    }
                    else if (Dati[1].equals("CAR")) {
                        andamento.PercorsoMem_icona = R.drawable.car_w;
                    }
                    else {
                        andamento.PercorsoMem_icona = R.drawable.walk_w;
                    }
                }
                else {
                    if (Dati[1].equals("CORSA")) {
                        andamento.PercorsoMem_icona = R.drawable.corsa;
                    }
                    else if (Dati[1].equals("BICI")) {
                        andamento.PercorsoMem_icona = R.drawable.bike;
                    }
                    else if (Dati[1].equals("ARRAMPICATA")) {
                        andamento.PercorsoMem_icona = R.drawable.arrampicata;
                    }
                    else if (Dati[1].equals("MOTO")) {
                        andamento.PercorsoMem_icona = R.drawable.moto;
                    }
                    else if (Dati[1].equals("CAR")) {
                        andamento.PercorsoMem_icona = R.drawable.car;
                    }
                    else {
                        andamento.PercorsoMem_icona = R.drawable.walk;
                    }
                }
                andamento.PercorsoMem_Nome = Dati[2];
                andamento.PercorsoMem_Data = Dati[4];
            }
        }

        // The cast requires the hosting activity to be a MainPage; any other host throws
        // ClassCastException here.
        MainPage host = (MainPage) requireActivity();

        host.openFragmentAboveMain(
                new andamento(),
                "ANDAMENTO",
                () -> {
                    // reset di sicurezza
                    andamento.isMappaInMemoria = false;
                }
        );
    }


    //Aggiunge un percorso al LayOut
    private void CreaRiga(String Info){
        // Records with fewer than seven '#' fields produce no row.
        String[] Dati = Info.split("#");
        if (Dati.length < 7) return;

        // The parsed id becomes the view id of both the row and the trash icon, so their click
        // handlers recover the track with v.getId() without capturing Dati.
        final int IDPercorso = Uty.ConvertToInt32(Dati[0]);
        // Only the exact value "ft" switches the elevation summary to feet; any other value keeps
        // metres.
        final boolean isUnitaFt = "ft".equals(MainActivity.CaricaImpostazioni("UnitaMisuraAltitudine"));

        // Palette dinamica in base al tema
        int colPrimario = Color.parseColor(isDarkMode ? "#FFFFFF" : "#222222");
        int colSecondario = Color.parseColor(isDarkMode ? "#B9C4CA" : "#6E7B84");
        // Colours carry an alpha channel, so cards and dividers stay translucent over the page
        // background.
        int colCard = isDarkMode ? Color.parseColor("#26FFFFFF") : Color.parseColor("#BBFFFFFF");
        int colDivisore = isDarkMode ? Color.parseColor("#26FFFFFF") : Color.parseColor("#22000000");

        // ===== RIGA =====
        LinearLayout Riga = new LinearLayout(contesto);
        Riga.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        Riga.setOrientation(LinearLayout.HORIZONTAL);
        Riga.setGravity(Gravity.CENTER_VERTICAL);
        Riga.setPadding(dp(14), dp(12), dp(6), dp(12));
        Riga.setBackgroundColor(colCard);
        Riga.setId(IDPercorso);    // tocco sull'id --> apre il percorso
        Riga.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IdPercorsoSelezionato = v.getId();
                CaricaPercorsoSuAndamento();
            }
        });

        // ===== ICONA ATTIVITA' =====
        ImageView Immagine = new ImageView(contesto);
        Immagine.setImageResource(IconaAttivita(Dati[1]));
        LinearLayout.LayoutParams param0 = new LinearLayout.LayoutParams(dp(38), dp(38));
        param0.rightMargin = dp(14);
        Immagine.setLayoutParams(param0);
        Immagine.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // ===== COLONNA SINISTRA: NOME + DATA (+ FOTO) =====
        LinearLayout Sinistra = new LinearLayout(contesto);
        // Zero width with weight 1 lets this column take the leftover space, pushing the distance
        // column and trash icon to the right edge.
        Sinistra.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        Sinistra.setOrientation(LinearLayout.VERTICAL);
        Sinistra.setGravity(Gravity.CENTER_VERTICAL);

        TextView Nome = new TextView(contesto);
        Nome.setText(Dati[2]);
        Nome.setTextSize(16);
        Nome.setTypeface(null, android.graphics.Typeface.BOLD);
        Nome.setSingleLine(true);
        Nome.setEllipsize(android.text.TextUtils.TruncateAt.END);
        Nome.setTextColor(colPrimario);

        TextView Data = new TextView(contesto);
        String Riga2 = Dati[4];
        // The photo count is appended only when positive; for example date text "X" with 3 photos
        // becomes "X  ·  3 " followed by the GalleriaFoto label.
        int numFoto = FotoPercorso.FotoDiPercorso(IDPercorso).size();
        if (numFoto > 0) Riga2 += "  ·  " + numFoto + " " + getString(R.string.GalleriaFoto);
        Data.setText(Riga2);
        Data.setTextSize(12);
        Data.setSingleLine(true);
        Data.setEllipsize(android.text.TextUtils.TruncateAt.END);
        Data.setTextColor(colSecondario);

        Sinistra.addView(Nome);
        Sinistra.addView(Data);

        // ===== COLONNA DESTRA: DISTANZA + RIEPILOGO (tempo / dislivello) =====
        LinearLayout Destra = new LinearLayout(contesto);
        Destra.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        Destra.setOrientation(LinearLayout.VERTICAL);
        Destra.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        Destra.setPadding(dp(10), 0, dp(6), 0);

        TextView Distanza = new TextView(contesto);
        // Distance is parsed as an integer and formatted by Uty according to the altitude unit
        // setting.
        Distanza.setText(Uty.DistanzaInFormato(Uty.ConvertToInt32(Dati[3]),
                MainActivity.CaricaImpostazioni("UnitaMisuraAltitudine")));
        Distanza.setTextSize(15);
        Distanza.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
        Distanza.setTextColor(colPrimario);

        StringBuilder Riepilogo = new StringBuilder();
        // Parsed as double and truncated to whole seconds; zero or negative time leaves the
        // summary without a time part.
        int tempoSec = (int) Uty.ConvertToDouble(Dati[5]);
        if (tempoSec > 0) Riepilogo.append(Uty.getTimeLabel(tempoSec));
        int dislivello = Uty.ConvertToInt32(Dati[6]);
        // A zero difference is left out; the sign becomes an arrow and only the magnitude is
        // printed, so -120 in metres gives "▼120 m", and in feet the value is converted and cast
        // to int before abs.
        if (dislivello != 0) {
            if (Riepilogo.length() > 0) Riepilogo.append("   ");
            Riepilogo.append(dislivello > 0 ? "▲" : "▼").append(Math.abs(isUnitaFt ? (int) Uty.ConvertiMetriInFeet(dislivello) : dislivello))
                    .append(isUnitaFt ? " ft" : " m");
        }
        TextView RiepilogoTxt = new TextView(contesto);
        RiepilogoTxt.setText(Riepilogo.toString());
        RiepilogoTxt.setTextSize(12);
        RiepilogoTxt.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
        RiepilogoTxt.setTextColor(colSecondario);
        // With neither time nor elevation the summary view is removed, leaving only the distance
        // in the right column.
        if (Riepilogo.length() == 0) RiepilogoTxt.setVisibility(View.GONE);

        Destra.addView(Distanza);
        Destra.addView(RiepilogoTxt);

        // ===== PULSANTE CESTINO (48dp --> area tocco ampia) =====
        ImageView Cestino = new ImageView(contesto);
        Cestino.setImageResource(R.drawable.delete);
        Cestino.setLayoutParams(new LinearLayout.LayoutParams(dp(48), dp(48)));
        Cestino.setPadding(dp(12), dp(12), dp(12), dp(12));
        Cestino.setScaleType(ImageView.ScaleType.FIT_CENTER);
        Cestino.setContentDescription(getString(R.string.VuoiEliminareTracciato));
        // Same id as the row, but this view has its own listener, so a tap on it shows the
        // confirmation panel instead of opening the track.
        Cestino.setId(IDPercorso);   // tocco sull'id --> cancella il percorso dopo conferma
        Cestino.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IdPercorsoSelezionato = v.getId();
                LinearLayout LLDomanda = view.findViewById(R.id.LLDomanda);
                LLDomanda.setVisibility(View.VISIBLE);
            }
        });

        // ===== ASSEMBLA RIGA =====
        Riga.addView(Immagine);
        Riga.addView(Sinistra);
        Riga.addView(Destra);
        Riga.addView(Cestino);

        // Appends to whatever the container already holds; clearing it is left to the caller.
        LinearLayout layoutLista = view.findViewById(R.id.LLListaPercorsi);
        layoutLista.addView(Riga);

        // Divisore sottile tra le card
        View Divisore = new View(contesto);
        // Math.max keeps the divider at least one pixel tall: dp(0.7f) gives round(0.7) = 1 at
        // density 1.0 but round(0.35) = 0 at density 0.5.
        Divisore.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Math.max(1, dp(0.7f))));
        Divisore.setBackgroundColor(colDivisore);
        layoutLista.addView(Divisore);
    }

    //Restituisce l'icona adeguata all'attivita' del percorso (in base al tema)
    private int IconaAttivita(String tipo){
        // A null type is treated like any unknown type and gets the walk icon.
        if (tipo == null) tipo = "";
        if (isDarkMode) {
            if (tipo.equals("CORSA")) return R.drawable.corsa_w;
            else if (tipo.equals("BICI")) return R.drawable.bike_w;
            else if (tipo.equals("ARRAMPICATA")) return R.drawable.arrampicata_w;
            else if (tipo.equals("MOTO")) return R.drawable.moto_w;
            else if (tipo.equals("CAR")) return R.drawable.car_w;
            else return R.drawable.walk_w;
        }
        if (tipo.equals("CORSA")) return R.drawable.corsa;
        else if (tipo.equals("BICI")) return R.drawable.bike;
        else if (tipo.equals("ARRAMPICATA")) return R.drawable.arrampicata;
        else if (tipo.equals("MOTO")) return R.drawable.moto;
        else if (tipo.equals("CAR")) return R.drawable.car;
        else return R.drawable.walk;
    }

    //Crea la lista-->Scorro tutti i possibili percorsi tracciati in memoria
    private void CreaLista(){
        // Counts rows handed to CreaRiga, used below to toggle the empty-list placeholder.
        int RigheAggiunte=0;
        //IdPercorso è una costante che si incrementa quindi con un for decrescente partendo dall'ultimo salvato vado a ritroso
        for (int i= Uty.getIDPercorso(); i>=1; i--) {
            String Info =  MainActivity.CaricaImpostazioni("TRACK48_"+i+"_info");
            // Empty, short (five characters or fewer) and '-'-marked records are skipped, so gaps
            // in the id sequence just produce no row.
            if (Info!="" && Info.length()>5 && Info.charAt(0)!='-') {
                CreaRiga(Info);
                RigheAggiunte++;
            }
        }
        LinearLayout LLNessunRegistrato = view.findViewById(R.id.LLNessunPercorsoRegistrato);
        // The "no tracks recorded" placeholder is visible only when no row was added.
        int Visibilita = RigheAggiunte>0 ? View.GONE : View.VISIBLE;
        LLNessunRegistrato.setVisibility(Visibilita);
    }

    //Imposta la pagina in modalita' light/dark in base all'impostazione della skin
    private void RenderizzaGraficaInBaseASkin() {
        //carico tema
        RelativeLayout Globale    = view.findViewById(R.id.LLGlobale);

        //settaggio tema dark/light
        final String Skin =  MainActivity.CaricaImpostazioni("SkinSport");

        LinearLayout LLBarraTop   = view.findViewById(R.id.LLBarraTop);
        ImageView iconaBack       = view.findViewById(R.id.imgBack);
        TextView titolo           = view.findViewById(R.id.textView3);
        ImageView empty           = view.findViewById(R.id.imageView5);
        TextView tw               = view.findViewById(R.id.textView36);

        // Dark skin is chosen only when the setting is exactly "OK"; null or any other value gives
        // the light skin.
        if (Skin!=null && Skin.equals("OK")) {
            //SKIN SCURA
            Globale.setBackgroundResource(R.drawable.sfondo4);
            empty.setImageResource(R.drawable.empty_w);
            tw.setTextColor(Color.parseColor("#FFFFFF"));
            LLBarraTop.setBackgroundColor(Color.parseColor("#88000000"));
            iconaBack.setImageResource(R.drawable.back_w);
            titolo.setTextColor(Color.parseColor("#FFFFFF"));

            isDarkMode = true;
        }
        else {
            //SKIN CHIARA
            Globale.setBackgroundResource(R.drawable.sfondo3);
            empty.setImageResource(R.drawable.empty);
            tw.setTextColor(Color.parseColor("#333333"));
            LLBarraTop.setBackgroundColor(Color.parseColor("#88FFFFFF"));
            iconaBack.setImageResource(R.drawable.back);
            titolo.setTextColor(Color.parseColor("#333333"));

            isDarkMode = false;
        }

    }

    // converte dp in px in base alla densita' dello schermo
    private int dp(float dp) {
        // Rounds to the nearest pixel, e.g. dp(14) at density 2.75 is round(38.5) = 39 px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }


    private void chiudi() {
        // Pops the top entry of the parent fragment manager's back stack, the same effect as the
        // header back icon.
        getParentFragmentManager().popBackStack();
    }

    //VISUALIZZAZIONE PERCORSO DA FILE IN MEMORIA//
    private void VisualizzaSuMappa(){
        // Passes the saved _data record unchanged to MappaPercorso through its static fields, then
        // opens that fragment.
        final int IDPercorso = IdPercorsoSelezionato;

        //SETTO POSIZIONI
        String TracciatoSalvatoMem =  MainActivity.CaricaImpostazioni("TRACK48_"+IDPercorso+"_data");
        if (TracciatoSalvatoMem != "" && TracciatoSalvatoMem.length()>5) {

            //SETTAGGIO DATI UTILI PER IL PASSAGGIO A MAPPA PERCORSO
            MappaPercorso.PuntiCaricatiDaPercorsoSalvato = TracciatoSalvatoMem;
            String Tempi =  MainActivity.CaricaImpostazioni("TRACK48_"+IDPercorso+"_time")  ;

            // The _time record must split into exactly two '#' parts; otherwise MappaPercorso
            // keeps whatever time values it already held.
            if (Tempi.contains("#")) {
                String[] Dati = Tempi.split("#");
                if (Dati.length==2) {
                    long TempoEffettivo=Uty.ConvertToLong(Dati[0]);
                    long TempoEffettivoTOT=Uty.ConvertToLong(Dati[1]);
                    MappaPercorso.TempoRealeDaPercorsoSalvato  = TempoEffettivo;
                    MappaPercorso.TempoTotaleDaPercorsoSalvato = TempoEffettivoTOT;
                }
            }

            MainPage host = (MainPage) requireActivity();

            // The close callback clears andamento.isMappaInMemoria, the same reset used when
            // opening andamento.
            host.openFragmentAboveMain(
                    new MappaPercorso(),
                    "MAPPA_PERCORSO",
                    () -> {
                        // reset di sicurezza
                        andamento.isMappaInMemoria = false;
                    }
            );
        }

    }


}
