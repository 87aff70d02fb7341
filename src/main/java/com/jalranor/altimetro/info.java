/*
 * Shows a live status screen for GPS, the pressure sensor and altitude, and lets the user set a
 * calibration offset with a SeekBar. onViewCreated runs in a fixed order: apply the skin, load the
 * saved offset, wire the listeners, fill the labels, then start a one-second Timer. Each tick of
 * the Timer posts AggiornaLabel(false) to the main thread, which rereads static values from
 * MainActivity and DatiAltitudine. The bar chart shows either the stored hourly pressure history
 * or the per-satellite signal strength. Calibration state lives in static fields shared with the
 * rest of the app, and onDestroyView cancels the Timer.
 */
package com.jalranor.altimetro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;

import com.facebook.ads.AdView;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class info  extends Fragment  {

    /**
     * Created by AvviaTimer; onDestroyView cancels it and sets it to null.
     */
    Timer timer;
    /**
     * Set from requireView in onViewCreated; every findViewById call goes through it, so no other
     * method here may run before onViewCreated.
     */
    private View view;

    public Context contesto;
    private Activity activity;
    private AdView adViewFB;
    /**
     * Offset in metres added to the base altitude; it is the SeekBar progress minus 200, so a
     * progress of 250 gives +50 and 150 gives -50.
     */
    public static int ValoreCalibrazione=0;
    /**
     * Raw SeekBar progress, written only by the SeekBar listener.
     */
    public static int ValoreSeek=0;
    /**
     * Calibrated altitude in metres (base altitude plus ValoreCalibrazione), shown by the
     * calibration label.
     */
    public static double alt=0.0;
    /**
     * Set by InizializzaValori when the base altitude is unknown; AggiornaLabel then disables the
     * SeekBar.
     */
    public static boolean BloccaCalibrazione=false;
    /**
     * Countdown that throttles CaricaGraficoSegnaleGPS: after a redraw it is set to 4 and the next
     * four calls return early, so at one tick per second the chart redraws every fifth second.
     */
    private static int aggiornaGrafiTot=0;
    /**
     * Set by RenderizzaGraficaInBaseASkin and read by both chart methods to pick white or
     * dark-grey bars and axis text.
     */
    private static boolean isDarkMode = false;

    /**
     * X-axis labels by bar index: index 0 reads "24" and index 23 reads "1", so a bar at index i
     * is labelled 24 minus i.
     */
    final String[] etichetteOre = new String[] { "24", "23", "22", "21", "20", "19", "18","17","16","15","14","13","12","11","10","9","8","7","6","5","4","3","2","1" };

    /**
     * Maps an x value to its hour label; an index outside 0..23 throws, and the catch turns that
     * into "-".
     */
    IAxisValueFormatter formatter = new IAxisValueFormatter() {

        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            try{
                return etichetteOre[(int) value];
            }catch(Exception e){
                return "-";
            }

        }
    };

    /**
     * Slot i holds the bar colour of satellite entry i; getDataSetSatelliti fills the slots and
     * CaricaGraficoSegnaleGPS passes the whole array to the data set.
     */
    int color_sat[]=new int[100];
    /**
     * Slot i holds the satellite id text for bar i, which formatter_sat shows on the x axis.
     */
    String nomi_satx[]=new String[100];
    /**
     * Maps a bar index to its satellite id; an out-of-range index gives "-".
     */
    IAxisValueFormatter formatter_sat = new IAxisValueFormatter() {

        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            try{
                return nomi_satx[(int) value];
            }catch(Exception e){
                return "-";
            }

        }
    };

    /**
     * Factory with no arguments; it returns a new fragment with default state.
     */
    public static info newInstance() {
        return new info();
    }

    public info(){

    }

    /**
     * Reads the "SkinSport" setting. "OK" selects the dark skin: dark background, white text, a
     * half-transparent black top bar and a white back icon. Any other value, null included,
     * selects the light skin. It also sets isDarkMode, so it must run before the charts are drawn.
     */
    private void RenderizzaGraficaInBaseASkin() {
        RelativeLayout LLGlobale=view.findViewById(R.id.LLGlobale );

        String skinSport = MainActivity.CaricaImpostazioni("SkinSport");
        TextView  TextView01=view.findViewById(R.id.TextView01);
        TextView  TextViewGpsStatus=view.findViewById(R.id.TextViewGpsStatus);
        TextView  TWSatelliti=view.findViewById(R.id.TWSatelliti);
        TextView  TextViewErroreVerticale=view.findViewById(R.id.TextViewErroreVerticale);
        TextView  TextViewLatLong=view.findViewById(R.id.TextViewLatLong);
        TextView  TWAltitudineMappa=view.findViewById(R.id.TWAltitudineMappa);
        TextView  TWAltitudineEllissoide=view.findViewById(R.id.TWAltitudineEllissoide);
        TextView  TWVarPressione=view.findViewById(R.id.TWVarPressione);
        TextView  TWDebug=view.findViewById(R.id.TWDebug);
        TextView  TextView03=view.findViewById(R.id.TextView03);
        TextView  TextViewAltitudineCalibrazione=view.findViewById(R.id.TextViewAltitudineCalibrazione);
        TextView  TextViewStatoSensorediPressione=view.findViewById(R.id.TextViewStatoSensorediPressione);
        Button  ButtonResetCalibration=view.findViewById(R.id.ButtonResetCalibration);
        LinearLayout  LLBarraTop=view.findViewById(R.id.LLBarraTop);
        ImageView imgBack=view.findViewById(R.id.imgBack);
        TextView  textView3=view.findViewById(R.id.textView3);




        if(skinSport!=null&& skinSport.equals("OK")){
            LLGlobale.setBackgroundResource(R.drawable.sfondo4);
            TextView01.setTextColor(Color.parseColor("#FFFFFF"));
            TextViewGpsStatus.setTextColor(Color.parseColor("#FFFFFF"));
            TWSatelliti.setTextColor(Color.parseColor("#FFFFFF"));
            TextViewErroreVerticale.setTextColor(Color.parseColor("#FFFFFF"));
            TextViewLatLong.setTextColor(Color.parseColor("#FFFFFF"));
            TWAltitudineMappa.setTextColor(Color.parseColor("#FFFFFF"));
            TWAltitudineEllissoide.setTextColor(Color.parseColor("#FFFFFF"));
            TWVarPressione.setTextColor(Color.parseColor("#FFFFFF"));
            TWDebug.setTextColor(Color.parseColor("#FFFFFF"));
            TextView03.setTextColor(Color.parseColor("#FFFFFF"));
            TextViewAltitudineCalibrazione.setTextColor(Color.parseColor("#FFFFFF"));
            TextViewStatoSensorediPressione.setTextColor(Color.parseColor("#FFFFFF"));
            ButtonResetCalibration.setTextColor(Color.parseColor("#FFFFFF"));
            // ARGB colour whose 0x88 alpha makes the bar about half transparent over the
            // background.
            LLBarraTop.setBackgroundColor(Color.parseColor("#88000000"));
            imgBack.setImageResource(R.drawable.back_w);
            textView3.setTextColor(Color.parseColor("#FFFFFF"));
            isDarkMode = true;
        }else{
            LLGlobale.setBackgroundResource(R.drawable.sfondo3);
            TextView01.setTextColor(Color.parseColor("#333333"));
            TextViewGpsStatus.setTextColor(Color.parseColor("#333333"));
            TWSatelliti.setTextColor(Color.parseColor("#333333"));
            TextViewErroreVerticale.setTextColor(Color.parseColor("#333333"));
            TextViewLatLong.setTextColor(Color.parseColor("#333333"));
            TWAltitudineMappa.setTextColor(Color.parseColor("#333333"));
            TWAltitudineEllissoide.setTextColor(Color.parseColor("#333333"));
            TWVarPressione.setTextColor(Color.parseColor("#333333"));
            TWDebug.setTextColor(Color.parseColor("#333333"));
            TextView03.setTextColor(Color.parseColor("#333333"));
            TextViewAltitudineCalibrazione.setTextColor(Color.parseColor("#333333"));
            TextViewStatoSensorediPressione.setTextColor(Color.parseColor("#333333"));
            ButtonResetCalibration.setTextColor(Color.parseColor("#154a5d"));
            LLBarraTop.setBackgroundColor(Color.parseColor("#88FFFFFF"));
            imgBack.setImageResource(R.drawable.back);
            textView3.setTextColor(Color.parseColor("#333333"));
            isDarkMode = false;
        }
    }

    /**
     * Closes this screen by popping the parent fragment manager's back stack.
     */
    private void chiudi() {
        getParentFragmentManager().popBackStack();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.info, container, false);
    }



    /**
     * Cancelling here stops new ticks. A runnable that was already posted is still stopped by the
     * isAdded check in RemindTask.
     */
    @Override
    public void onDestroyView() {
        try{
            if (timer != null){
                timer.cancel();
                timer=null;
            }

        }catch(Exception e){

        }

        super.onDestroyView();
    }

    /**
     * Runs on the Timer's own thread, so it posts the work to the main looper, because views may
     * only be changed on the UI thread.
     */
    class RemindTask extends TimerTask {
        public void run() {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            Runnable myRunnable = new Runnable() {

                @Override
                public void run() {

                    // A posted runnable can run after the fragment is detached; returning here
                    // avoids using getResources or the views at that point.
                    if (!isAdded())  return ;
                    // false keeps the pressure chart from being rebuilt every second; the
                    // satellite chart still updates, subject to the aggiornaGrafiTot throttle.
                    AggiornaLabel(false);
                }
            };
            mainHandler.post(myRunnable);

        }

    }

    /**
     * The first run comes with no delay, and later runs follow every secondi*1000 ms, so
     * AvviaTimer(1) ticks once a second.
     */
    public void AvviaTimer(int secondi){
        timer = new Timer();
        timer.schedule(new RemindTask(),0, secondi*1000);
    }

    /**
     * Rebuilds every label from the static state in MainActivity and DatiAltitudine. The
     * "UnitaMisuraAltitudine" setting picks feet when it equals "ft" and metres otherwise.
     * aggiornaGrafico is true only from onViewCreated, and that is the only case in which the
     * pressure-history chart is reloaded.
     */
    public void AggiornaLabel(boolean aggiornaGrafico){

        // The leading space separates the state from the text it is placed into.
        String statoGps= MainActivity.isGPSEnabled?" ON":" off";

        TextView TextViewGpsStatus= view.findViewById(R.id.TextViewGpsStatus);
        TextViewGpsStatus.setText(String.format(getResources().getString(R.string.StatoGPS),statoGps));

        //--------------------------------------- LABEL 03
        String AccuratezzaVerticale=MainActivity.CaricaImpostazioni("UnitaMisuraAltitudine").equals("ft")?String.format("(+/-) %.1f ft", Uty.ConvertiMetriInFeet((float)MainActivity.accuratezza)):String.format("(+/-) %.1f m",(float)MainActivity.accuratezza);
        TextView TextViewErroreVerticale= view.findViewById(R.id.TextViewErroreVerticale);
        TextViewErroreVerticale.setText(String.format(getResources().getString(R.string.Erroreverticale),AccuratezzaVerticale));

        //--------------------------------------- LABEL 04
        String LatLong=(MainActivity.latitudine!=-1&&MainActivity.longitudine!=-1)?
                String.format("%.4f",MainActivity.latitudine)+" lat,   "+String.format("%.4f", MainActivity.longitudine)+" long":" ---- , ----";

        TextView TextViewLatLong = view.findViewById(R.id.TextViewLatLong);
        TextViewLatLong.setText(String.format(getResources().getString(R.string.LATLONG),LatLong));

        //--------------------------------------- LABEL 05
        TextView TWAltitudineMappa=view.findViewById(R.id.TWAltitudineMappa);
        String strAltiMappa=MainActivity.CaricaImpostazioni("UnitaMisuraAltitudine").equals("ft")?getResources().getString(R.string.AltitudineInMappa)+": "+Uty.ConvertiMetriInFeet((float)DatiAltitudine.getAltitudineMappa())+" ft": getResources().getString(R.string.AltitudineInMappa)+": "+DatiAltitudine.getAltitudineMappa()+" m";
        // A map altitude of -10000 or less marks a missing value and shows "--.-". The metre
        // branch above prints the raw double without rounding.
        TWAltitudineMappa.setText(DatiAltitudine.getAltitudineMappa()<=-10000?getResources().getString(R.string.AltitudineInMappa)+": --.-":strAltiMappa);

        //--------------------------------------- LABEL 06
        TextView TWAltitudineEllissoide=view.findViewById(R.id.TWAltitudineEllissoide);
        float AltitudineGPS_Ellissoide = (float) DatiAltitudine.getAltitudineGps_Ellissoide();

        String strAltiEllissoide=MainActivity.CaricaImpostazioni("UnitaMisuraAltitudine").equals("ft")?getResources().getString(R.string.AltitudineEllissoide)+": "+String.format("%.1f ft",Uty.ConvertiMetriInFeet(AltitudineGPS_Ellissoide)): getResources().getString(R.string.AltitudineEllissoide)+": "+String.format("%.1f m",AltitudineGPS_Ellissoide);

        // Unlike the map altitude, this test uses exact equality with -10000f to detect a missing
        // value.
        TWAltitudineEllissoide.setText(AltitudineGPS_Ellissoide== -10000f ? getResources().getString(R.string.AltitudineEllissoide) + ": --.-" : strAltiEllissoide);


        //--------------------------------------- LABEL 07
        TextView TWSatelliti=view.findViewById(R.id.TWSatelliti);
        // Shown as the satellites used in the fix over the total, for example "7 / 12".
        TWSatelliti.setText(getResources().getString(R.string.Satelliti)+": "+MainActivity.nSatellitiFix +" / "+MainActivity.nSatelliti);


        //--------------------------------------- LABEL 08
        TextView TWVarPressione= view.findViewById(R.id.TWVarPressione);
        // Converts the pressure change since the frozen reference reading into metres with Uty;
        // the feet branch then converts that result again.
        double pressione=Uty.CalcolaMetriDaVariazionePressione(MainActivity.pressure_value-MainActivity.pressure_value_Congelato);

        // Only the metre text also adds MainActivity.debug_time_diff in milliseconds.
        String strVarPressione=MainActivity.CaricaImpostazioni("UnitaMisuraAltitudine").equals("ft")?"Variazione Pressione:"+String.format("%.1f ft",Uty.ConvertiMetriInFeet((float)pressione)):"Variazione Pressione:"+String.format("%.1f",pressione)+" m  ("+MainActivity.debug_time_diff+" ms Geoid)";

        TWVarPressione.setText(strVarPressione);

        //--------------------------------------- LABEL 09
        String debug="";
        TextView TWDebug= view.findViewById(R.id.TWDebug);
        // The debug lines are joined with "\n\r"; each one shows a source altitude and its update
        // value in brackets. The MGP line reuses the pressure update value.
        debug="AGPS: "+String.format("%.1f", DatiAltitudine.getAltitudineGps())+" m ("+DatiAltitudine.AltitudineGps_update+")\n\r";
        debug+="AMAP: "+String.format("%.1f", DatiAltitudine.getAltitudineMappa())+" m ("+DatiAltitudine.AltitudineMappa_update+")\n\r";
        debug+="APRE: "+String.format("%.1f", DatiAltitudine.getAltitudinePressione())+" m ("+DatiAltitudine.AltitudinePressione_update+")\n\r";
        debug+="MGP: "+String.format("%.1f", DatiAltitudine.getAltitudineMappaEGPS())+" m ("+DatiAltitudine.AltitudinePressione_update+")\n\r";
        debug+=MainActivity.mCurGGAString;
        debug+="\n\r"+"locationgps=" + MainActivity.DEBUG_Altitudine_GPS_Location+ "    -   "+"nmea=" + MainActivity.DEBUG_Altitudine_NMEA;

        String vv="";
        // Joins the recent speeds with '#', so the speeds 1.2 and 3.4 become "#1.2#3.4".
        for(Float v:DatiAltitudine.list_ultimeVelocita){
            vv+="#"+String.format("%.1f",v);
        }
        debug+="\n\r"+"VEL:"+vv;

        TWDebug.setText(debug);

        // This only hides the label; nothing here makes it visible again.
        if(DatiAltitudine.isDebugEnable==false){
            TWDebug.setVisibility(View.GONE);
        }

        //--------------------------------------- LABEL 10
        String statoPressione= DatiAltitudine.isSensorePressioneOn()? " ON":" off";
        TextView TextViewStatoSensorediPressione= view.findViewById(R.id.TextViewStatoSensorediPressione);
        TextViewStatoSensorediPressione.setText(String.format(getResources().getString(R.string.StatoSensorePressione),statoPressione));

        //--------------------------------------- LABEL 11
        String strStoricoPressioni= MainActivity.CaricaImpostazioni("ServiceStorico");
        // When the "ServiceStorico" history string is longer than 10 characters, the pressure
        // chart is drawn, and only on the first call. Otherwise the satellite chart is drawn on
        // every tick, subject to the throttle.
        TextView TextViewPressione12h= view.findViewById(R.id.TextViewPressione12h);
        TextViewPressione12h.setText(String.format(getResources().getString(R.string.Pressione12h),strStoricoPressioni));

        if(strStoricoPressioni.length()>10) {
            if(aggiornaGrafico) CaricaGrafico(12, strStoricoPressioni);
        }else{
            CaricaGraficoSegnaleGPS();
        }
//--------------------------------------- LABEL 12
        TextView TextViewAltitudineCalibrazione= view.findViewById(R.id.TextViewAltitudineCalibrazione);
        if(MainActivity.CaricaImpostazioni("UnitaMisuraAltitudine").equals("ft")){
            TextViewAltitudineCalibrazione.setText(String.format("%.1f ft",Uty.ConvertiMetriInFeet((float)alt)));
        }else {
            TextViewAltitudineCalibrazione.setText(String.format("%.1f m", alt));
        }




        //--------------------------------------- Sblocco Barra Calibrazione
        SeekBar seekBarCalibra= view.findViewById(R.id.seekBarCalibra);
        // When calibration is blocked, " -- " replaces the altitude text set just above.
        if(BloccaCalibrazione){

            seekBarCalibra.setEnabled(false);
            TextViewAltitudineCalibrazione.setText(" -- ");
        }else{
            seekBarCalibra.setEnabled(true);
        }
        // This reverses the listener's mapping, so the progress normally matches the current
        // value. SeekBar fires onProgressChanged only on a real change, so this call does not loop
        // back into AggiornaLabel.
        seekBarCalibra.setProgress(ValoreCalibrazione+200);

    }

    /**
     * Builds one bar data set from the history, labelled with the hour count. The bars are white
     * on the dark skin and dark grey on the light skin, and the x axis uses the hour labels. The
     * bars then animate in over 1000 ms.
     */
    public void CaricaGrafico(int ultime_ore,String str_pressioni12h){

        BarChart chart = view.findViewById(R.id.graficoAndamento);
        ArrayList<BarEntry> dataVals=getDataSet(ultime_ore , str_pressioni12h);
        BarDataSet set1 = new BarDataSet(dataVals, getResources().getText(R.string.AndamentoUltime)+" "+ultime_ore+" "+getResources().getText(R.string.ore));

        if(isDarkMode==true){
            set1.setColor(Color.WHITE);
        }else{
            set1.setColor(Color.DKGRAY);
        }
        BarData data = new BarData(set1);
        chart.setData(data);
        XAxis xAxis = chart.getXAxis();
        // A granularity of 1 keeps the axis labels on whole indices, so each label matches one
        // bar.
        xAxis.setGranularity(1f);
        xAxis.setValueFormatter(formatter);
        chart.setDescription(null);
        chart.animateX(1000);

    }

    /**
     * Returns early while aggiornaGrafiTot is above zero and lowers it by one. It then draws a bar
     * for each satellite, coloured by whether the satellite is used in the fix, on a y axis fixed
     * at 0 to 60.
     */
    public void CaricaGraficoSegnaleGPS(){
        if(aggiornaGrafiTot>0){
            aggiornaGrafiTot-=1;
            return;
        }

        BarChart chart = view.findViewById(R.id.graficoAndamento);
        ArrayList<BarEntry> dataVals= getDataSetSatelliti();
        BarDataSet set1 = new BarDataSet(dataVals, (String)getResources().getText(R.string.Satelliti));
        // The colours are matched to the entries by index, because entry i uses color_sat[i].
        set1.setColors(color_sat);

        BarData data = new BarData(set1);
        chart.setData(data);
        XAxis xAxis = chart.getXAxis();

        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

        if(isDarkMode==true){
            xAxis.setTextColor(Color.WHITE);
        }else{
            xAxis.setTextColor(Color.DKGRAY);
        }

        xAxis.setValueFormatter(formatter_sat);
        chart.setDescription(null);



        YAxis leftAxis = chart.getAxisLeft();
        // The fixed range keeps the bar scale steady from tick to tick, so that heights can be
        // compared over time.
        leftAxis.setAxisMinimum(0.0f);
        leftAxis.setAxisMaximum(60.0f);
        if(isDarkMode==true){
            leftAxis.setTextColor(Color.WHITE);
        }else{
            leftAxis.setTextColor(Color.DKGRAY);
        }

        chart.invalidate();
        aggiornaGrafiTot=4;
    }

    /**
     * Splits the history on '#', so a string with no '#' yields no entries. Only indices of
     * 24-ultime_ore or more are kept, which for 12 means indices 12 to 23, labelled "12" to "1".
     * Values of zero or less are skipped. For example, "1010#0#1012" with 24 hours gives bars at 0
     * and 2. TWNoData is shown when nothing is kept.
     */
    private ArrayList<BarEntry> getDataSet(int ultime_ore , String str_pressioni12h) {
        ArrayList<BarEntry> dataVals = new ArrayList<BarEntry>();
        String[] vals;
        if(str_pressioni12h.contains("#")){
            vals=str_pressioni12h.split("#");
        }else{
            vals=null;
        }
        double pp;
        int count=0;
        int nH=24-ultime_ore;
        if(vals!=null) {
            for (int i = 0; i < vals.length; i++) {
                if (i >= nH) {
                    pp=Uty.ConvertToDouble(vals[i]);

                    if(pp>0){
                        count++;
                        dataVals.add(new BarEntry(i, (float) pp));
                    }

                }
            }

        }

        TextView TWNoData= view.findViewById(R.id.TWNoData);
        if(count==0){
            TWNoData.setVisibility(View.VISIBLE);
        }else{
            TWNoData.setVisibility(View.GONE);
        }


        return dataVals;
    }

    /**
     * Reads each satellite's fix use, id and getCn0DbHz value into the shared colour and name
     * arrays and into the bars. Any exception ends the loop early, and the entries added up to
     * that point are returned.
     */
    private ArrayList<BarEntry> getDataSetSatelliti( ) {
        ArrayList<BarEntry> dataVals = new ArrayList<BarEntry>();
        try{
            if(MainActivity.StatoSatelliti!=null) {
                int tot =MainActivity.StatoSatelliti.getSatelliteCount() ;
                for(int i=0;i<tot;i++){
                    // Satellites used in the fix are blue; all the others are grey.
                    if(MainActivity.StatoSatelliti.usedInFix(i)){
                        // SOLO SE UTILIZZATO NEL FIX
                        color_sat[i]=Color.parseColor("#2d96bd");// blue
                    }else{
                        color_sat[i]=Color.parseColor("#8d8d8d");
                    }
                    nomi_satx[i]=MainActivity.StatoSatelliti.getSvid(i)+"";
                    dataVals.add(new BarEntry(i, MainActivity.StatoSatelliti.getCn0DbHz(i)));
                }
            }
        }catch(Exception e){}
        return dataVals;
    }

    /**
     * Must run after view is set, because every handler looks up its widget through it.
     */
    public void InizializzaEventi(){

        SeekBar seekBarCalibra= view.findViewById(R.id.seekBarCalibra);
        seekBarCalibra.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int valore, boolean fromUser) {
                ValoreSeek=valore;
                // Progress 200 means no offset and 180 means -20. The listener ignores fromUser,
                // so the setProgress calls made in code also save the offset and set
                // MainActivity.aggiornaCalibrazione.
                ValoreCalibrazione=valore-200;// RANGE
                MainActivity.SalvaImpostazioniFloat("ValoreCalibrazione",ValoreCalibrazione);
                alt=Uty.getAltitudine(null,false)+ValoreCalibrazione;
                AggiornaLabel(false);
                MainActivity.aggiornaCalibrazione=true;
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override public void onStopTrackingTouch(SeekBar seekBar)  { }

        });

        Button ButtCreditiLingue= view.findViewById(R.id.ButtCreditiLingue);
        ButtCreditiLingue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast needs the host activity to be a MainPage; otherwise onClick throws
                // ClassCastException.
                MainPage main = (MainPage) requireActivity();

                main.openFragmentAboveMain(new Credits(), "CREDITS");
            }
        });

        Button ButtonResetCalibration= view.findViewById(R.id.ButtonResetCalibration);
        ButtonResetCalibration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Saves a zero offset. setProgress(200) then runs the SeekBar listener if the
                // progress changes, which also resets ValoreCalibrazione.
                MainActivity.SalvaImpostazioniFloat("ValoreCalibrazione",0f);
                alt=Uty.getAltitudine(null,false);
                SeekBar seekBarCalibra= view.findViewById(R.id.seekBarCalibra);
                seekBarCalibra.setProgress(200);
                AggiornaLabel(false);

            }
        });

        LinearLayout LLBarometro=view.findViewById(R.id.LLBarometro);
        LLBarometro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens an external store page through an ACTION_VIEW intent.
                Uri uri = Uri.parse( "https://play.google.com/store/apps/details?id=ffz.com.barometerprofree");
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(it);
            }
        });

        LinearLayout LLQualitaAria=view.findViewById(R.id.LLQualitaAria);
        LLQualitaAria.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same ACTION_VIEW pattern as the barometer link, for a different store page.
                Uri uri = Uri.parse( "https://play.google.com/store/apps/details?id=ffz.it.airquality");
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(it);
            }
        });

        ImageView imgBack=view.findViewById(R.id.imgBack);
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                chiudi();
            }
        });
    }

    /**
     * The saved float offset is cast to int, which truncates it, so 12.7 becomes 12. Here alt is
     * the base altitude plus that offset.
     */
    public void InizializzaValori(){
        ValoreCalibrazione=(int) MainActivity.CaricaImpostazioniFloat("ValoreCalibrazione");
        alt = Uty.getAltitudine(null,false)+ValoreCalibrazione;
        // A base altitude at the missing-value marker, before adding the offset, blocks calibration
        // so the user cannot adjust an unknown altitude.
        if (alt-ValoreCalibrazione <=-10000) {
            BloccaCalibrazione=true;
            return;
        }else{
            BloccaCalibrazione=false;
        }
    }

    /**
     * Pads a space-separated list on the left with "0 " until it holds 12 values. For example, "5
     * 6 7" gives nine zeros followed by "5 6 7". The value " nA" becomes twelve zeros, one leading
     * space is removed first, and lists of 12 or more values are returned unchanged.
     */
    public String NormalizzaDatiMeteo(String ValoreDatoStazioneMeteo) {
        int totaleValori=12;
        String nullFill="";
        String datiNormalizzati="";

        if(ValoreDatoStazioneMeteo.equals(" nA")){
            ValoreDatoStazioneMeteo="0 0 0 0 0 0 0 0 0 0 0 0";
            return ValoreDatoStazioneMeteo;
        }

        // SE PRECEDE SPACCIO DI 1 --> O 1 DO UN ERRORE
        if(ValoreDatoStazioneMeteo.charAt(0)==' '){
            ValoreDatoStazioneMeteo=ValoreDatoStazioneMeteo.substring(1,ValoreDatoStazioneMeteo.length());
        }

        String []vv=ValoreDatoStazioneMeteo.split(" ");
        int differenza=0;
        if(vv.length<totaleValori) differenza = totaleValori-vv.length;

        for(int i=0;i<differenza;i++){
            nullFill+="0 ";
        }

        datiNormalizzati=nullFill+ValoreDatoStazioneMeteo;

        return  datiNormalizzati ;
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Caches the context and the host activity; onViewCreated sets both again.
        contesto= requireContext();
        activity =requireActivity();

    }


    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {

        // Order matters here. The skin sets isDarkMode for the chart colours, InizializzaValori
        // sets alt and BloccaCalibrazione before the labels read them, and the listeners are
        // registered before AggiornaLabel calls setProgress.
        view= requireView();
        contesto= requireContext();
        activity =requireActivity();

        RenderizzaGraficaInBaseASkin();

        InizializzaValori();
        InizializzaEventi();
        AggiornaLabel(true);

        AvviaTimer(1);

        // Bound to the view lifecycle, so the callback is removed with the view. It disables
        // itself before calling onBackPressed so that the dispatcher goes on to the default back
        // handling instead of calling this callback again.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(),
                new OnBackPressedCallback(true) { // true = enabled
                    @Override
                    public void handleOnBackPressed() {
                        setEnabled(false); // disabilita temporaneamente
                        requireActivity().onBackPressed(); // comportamento normale (torna indietro)


                    }
                });
    }

}
