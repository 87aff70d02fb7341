package com.jalranor.altimetro;

import android.app.IntentService;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.ImageView;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Random;

/**
 * Classe che gestisce il servizio di elaborazione di altitudine e dati per il widget
 * 
 */
public class ServizioBackground extends IntentService implements SensorEventListener {
	
	public static Context contesto;
	
    private static final int LOCATION_INTERVAL = 30000;
    private static final float LOCATION_DISTANCE = 50;
    private static final String TAG = "BOOMBOOMTESTGPS";
	
    public static double accuratezza = 0.0,altitudine_gps=0.0,altitudine_pressioneV=-1000.0,pressure_value=0.0;
    public static float altitudine_max = -1,ValCalibrazione=0;
    public static boolean isAcquisizioneVeloce=false,isUtilizzaPressione=false;
    public static double latitudine=-1,longitudine=-1;
    public static int correzione=30;
    public static boolean isPressioneSensoreEnabled=false;
    private static boolean isUtilizzaAltitudineInMappa=false;
	public static int ultimaora=0;
	
	
	private static boolean AltitudinePrelevata=false;
	
	
	//DICHIARAZIONI SENSORE PRESSIONE//
	LocationManager lm;
	LocationListener locationListener;
	private SensorManager mSensorManager;
	private Sensor mSensorePressione;
	//FINE DICHIARAZIONI SENSORE PRESSIONE//
	
	
	public ServizioBackground()
	{
		super("ServizioBackground");
		// The static context is set in the constructor. The static preference helpers use it and
		// fail quietly if it is still null.
		contesto=this;
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Log.e("ServizioBackground", "onHandleIntent");
		InizializzaValori();
		AggiornaWidget();
		Uty.AlarmServiceProcess(contesto, false);
		
		
	}
	
	
	
	
	public void InizializzaValori()
	{
		try
		{
			//prelevo altitudine max
			altitudine_max=CaricaImpostazioniFloat("AltitudineMAX");
			
			String datoM=CaricaImpostazioni("UtilizzaPressione");
			if(datoM.equals("OK"))
				isUtilizzaPressione=true;
			else isUtilizzaPressione=false;
			
			//prelevo il valore di calibrazione altitudine
			ValCalibrazione=CaricaImpostazioniFloat("ValoreCalibrazione");
			// An unset calibration is treated as 0 so it does not shift the altitude.
			if(ValCalibrazione==-10000)
				ValCalibrazione=0;
			
			//verifico se utilizzo o meno altitudine in mappa
			datoM=CaricaImpostazioni("UtilizzaAltitudineInMappa");
			if(datoM.equals("OK"))
				isUtilizzaAltitudineInMappa=true;
			else isUtilizzaAltitudineInMappa=false;
			
			//qui effettuo il rilevamento stavolta della pressione!!!
			AvviaSensore();
			
		}
		catch(Exception e)
		{
			Log.e("ServizioBackground", "Eccezione: " + e.toString());		}
	}
	
	
	
	//*****************************************AGGIORNAMENTO WIDGET**********************************
	private void AggiornaWidget()
	{
		//aggiorno widget
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);			
		RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.widget_layout);		
		ComponentName thisWidget = new ComponentName(this, MyAppWidgetProvider.class);
		
		AggiornaSpie();//aggiorno le spie
		
		String registra="";
		//aggiorno lo storico altitudine
		registra=CaricaImpostazioni("RecordAbilita");
		if(registra.equals("OK"))
		{
			AnalizzaEMemorizzaAltitudineStorico(getAltitudine());
		}
		
		//verifico se usare acquisizione veloce per il GPS
		String dato=CaricaImpostazioni("AcquisizioneVeloce");
		isAcquisizioneVeloce=false;
		if(dato.equals("OK"))
			isAcquisizioneVeloce=true;	
		
			//verifico lo stato della base del widget
			dato=CaricaImpostazioni("UsaFeet");
			boolean isInFeet=false;
			if(dato.equals("OK"))
			{
				isInFeet=true;
			}
		
		
	    //formatto altitudine
		String altitudine="";
		altitudine=String.format("%.0f",getAltitudine())+" m";
		if(isInFeet)
			altitudine=String.format("%.0f", Uty.ConvertiMetriInFeet((float)getAltitudine()))+" ft";
		
		//Logica per scegliere la base del widget
		//verifico se la registrazione è abilitata
		String aR=CaricaImpostazioni("RecordAbilita");		
		if(aR!=null && aR.equals("OK"))
		{			
			if(isInFeet)
				remoteViews.setImageViewBitmap(R.id.imgBaseWidget,
						BitmapFactory.decodeResource(contesto.getResources(),
								R.drawable.basewnuovo_feet_rec));
			else remoteViews.setImageViewBitmap(R.id.imgBaseWidget,
					BitmapFactory.decodeResource(contesto.getResources(),
							R.drawable.basewnuovo_rec));
		}
		else//altrimenti se è disabilitata la registrazione
		{
			if(isInFeet)
			remoteViews.setImageViewBitmap(R.id.imgBaseWidget,
					BitmapFactory.decodeResource(contesto.getResources(),
							R.drawable.basewnuovo_feet));			
			else
			remoteViews.setImageViewBitmap(R.id.imgBaseWidget,
			BitmapFactory.decodeResource(contesto.getResources(),
						R.drawable.basewnuovo));
		}
		
		
	    //aggiorno altitudine MAX
		if(getAltitudine()>altitudine_max)
		{
			altitudine_max=(float)getAltitudine();
			SalvaImpostazioniFloat("AltitudineMAX",altitudine_max);
		}		
	    
	    //imposto la lancetta altitudine
		ImageView img = new ImageView(contesto);
		String skinSport=CaricaImpostazioni("SkinSport");
		if(skinSport!=null && skinSport.equals("OK"))
			img.setImageResource(R.drawable.lancettaarancionewidget);
		else  img.setImageResource(R.drawable.lancettawidget);
		
		Bitmap bitmap_lancetta=((BitmapDrawable) img.getDrawable()).getBitmap();
		Bitmap lancetta=ruotaImg(bitmap_lancetta,getAltitudine());
		remoteViews.setImageViewBitmap(R.id.imageViewLancettaWidget,lancetta);
		
		//imposto la lancetta altitudine MAX
		float max=0;
		max=CaricaImpostazioniFloat("AltitudineMAX");
		if(max>-10000)
		{
			img = new ImageView(contesto);
			img.setImageResource(R.drawable.lancetta_max_widget);
			bitmap_lancetta=((BitmapDrawable) img.getDrawable()).getBitmap();
			lancetta=ruotaImg(bitmap_lancetta,max);
			remoteViews.setImageViewBitmap(R.id.imageViewLancettaWidgetMax,lancetta);
		}
		
		//imposto testo altitudine
		remoteViews.setTextViewText(R.id.textViewAltitudineWidget, altitudine);
		
		//spia segnale GPS
		Bitmap bitmapsegnale=null;
		if(isUtilizzaPressione)
		{
			
			//per ora la barra del segnale la usiamo per controllare l'età del dato di calibrazione
			bitmapsegnale=BitmapFactory.decodeResource(contesto.getResources(),R.drawable.rosso);
			// In pressure mode the colour shows the age of the calibration data, by minpassati in
			// minutes: green for 0..60, yellow for 61..119, red otherwise. In this class
			// minpassati is never changed from 0.
			if(minpassati>60 && minpassati<120)
				bitmapsegnale=BitmapFactory.decodeResource(contesto.getResources(),R.drawable.giallo);
			if(minpassati>=0 && minpassati<=60)
				bitmapsegnale=BitmapFactory.decodeResource(contesto.getResources(),R.drawable.verde);
		}
		else {
			bitmapsegnale=BitmapFactory.decodeResource(contesto.getResources(),R.drawable.rosso);
			// In GPS mode the colour follows accuratezza: green for above 0 up to 12, yellow for
			// above 12 and below 30, red otherwise, including 0.
			if(accuratezza>12 && accuratezza<30)
				bitmapsegnale=BitmapFactory.decodeResource(contesto.getResources(),R.drawable.giallo);
			if(accuratezza>0 && accuratezza<=12)
			bitmapsegnale=BitmapFactory.decodeResource(contesto.getResources(),R.drawable.verde);
		}		
		remoteViews.setImageViewBitmap(R.id.imageViewBarraSegnaleWidget,bitmapsegnale);
		
		//aggiorno widget
		try
		{
			appWidgetManager.updateAppWidget(thisWidget, remoteViews);
			Log.e("UpdateWidget","OK");
		}
		catch(Exception e)
		{
			Log.e("UpdateWidget","ERRORE 1 -"+e.toString());
			   // PARTIAL UPDATE //
			  int appWidgetId = AppWidgetManager.getInstance(this).getAppWidgetIds(thisWidget)[0];  // get appwidgetid //
			   
			   
			  appWidgetManager.partiallyUpdateAppWidget(appWidgetId, remoteViews); 
			
			
		}
	}
	
	
	
	
	//fornisco l'img della lancetta che ruota in base all'altitudine
		public Bitmap ruotaImg(Bitmap source,double altitudine) 
		{
			
			//calcolo angolo rotazione
			float angolo_r=(float)((360*altitudine)/3500);
			
			//verifico se l'utente vuole usare i piedi come unità di misura
			boolean isInFeet=false;
			String d=CaricaImpostazioni("UsaFeet");
			if(d.equals("OK"))
			{
				isInFeet=true;
			}
			
			if(isInFeet)
			{
				float alt_feet=Uty.ConvertiMetriInFeet((float)altitudine);				
				angolo_r=(360*alt_feet)/13100;
				
			}
			else {
				
				//calcolo valore corretto
				if(angolo_r >= 110 && angolo_r < 150)
					angolo_r+=0.7f;
				else if(angolo_r >= 150 && angolo_r < 185)
					angolo_r+=1.1f;
				else if(angolo_r >= 185 && angolo_r < 280)
					angolo_r+=1.7f;
				else if(angolo_r >= 280 && angolo_r < 300)
					angolo_r+=1.4f;
				else if(angolo_r >= 300 && angolo_r < 350)
					angolo_r+=0.7f;
			
			}
			
			
			return ruotaLancetta(angolo_r,source);
		}
		
		
		
		//ruoto la lancetta di angolo (in gradi) 
		private Bitmap ruotaLancetta(float angolo,Bitmap src)
		{
			int dimensione=src.getWidth();
			Matrix matrix = new Matrix();
			matrix.postRotate(angolo, 0, 0);
			
			Bitmap b=Bitmap.createBitmap(src, 0, 0, src.getWidth(),src.getHeight(), matrix, true);
			//ritaglio al centro un quadrato della dimensione originale
			int posx=(b.getWidth()/2)-(dimensione/2);
			
			return Bitmap.createBitmap(b, posx, posx,dimensione,dimensione);
		}
		
		
		
		

		//*************************************************NUOVA GESTIONE AGGIORNAMENTO WIDGET**********************************************
		//qui gestisto le spie del GPS e di rete
		int contasecondi_ScaricaMeteoWeb=29;
		int minpassati=0;
		int v=0;
		public void AggiornaSpie()
		{
			//verifico il tempo sul sito web
			contasecondi_ScaricaMeteoWeb=(int)CaricaImpostazioniFloat("secondi_checkM");
			if(contasecondi_ScaricaMeteoWeb<0) contasecondi_ScaricaMeteoWeb=0;
			// A counter kept in preferences goes up once per call. The weather download runs only
			// when it reaches exactly 30, then resets to 0 and is incremented to 1. An unset key
			// reads as -10000 and starts from 0.
			if(contasecondi_ScaricaMeteoWeb==30)
			{
				
				//*******prelevo l'ultima lat e lon dalla memoria la prima volta*******
				if(latitudine==-1 && longitudine==-1)
				{
					String datiMem=CaricaImpostazioni("UltimaPosizione");
					if(datiMem!=null && datiMem.length()>3)
					{								
						String elem[]=datiMem.split("#");
						if(elem.length == 3)
						{
							long mValidita=Uty.ConvertToLong(elem[2]);
							long t=Uty.ConvertToLong(Uty.getTimeTotaleMinuti());
							long diff=t-mValidita;
							//se ti è meno di 240 min fa
							if(diff < 240)
							{
							latitudine =Uty.ConvertToDouble(elem[0]);
							longitudine=Uty.ConvertToDouble(elem[1]);
							}
						}
					}
					else
					{
						// With no saved position the counter is stored as 14 and the method returns,
						// so the next try comes after 16 more calls.
						contasecondi_ScaricaMeteoWeb=14;
						SalvaImpostazioniFloat("secondi_checkM",contasecondi_ScaricaMeteoWeb);
						return;
					}
				}
				//*******FINE*******	
				
				if(latitudine!=-1 && longitudine!=-1)
				Uty.ThreadScaricamentoMeteoDaWidget(contesto,""+latitudine,""+longitudine);
				
				contasecondi_ScaricaMeteoWeb=0;	
			}
			
			contasecondi_ScaricaMeteoWeb++;
			SalvaImpostazioniFloat("secondi_checkM",contasecondi_ScaricaMeteoWeb);
				
		}
		
		//*******************************************************FINE GESTIONE SPIE***************************************************
		

		public static Bitmap scaleDown(Bitmap realImage, float maxImageSize,boolean filter) {
		        float ratio = Math.min(maxImageSize / realImage.getWidth(), maxImageSize / realImage.getHeight());
		        int width = Math.round(ratio * realImage.getWidth());
		        int height = Math.round(ratio * realImage.getHeight());

		        Bitmap newBitmap = Bitmap.createScaledBitmap(realImage, width, height, filter);
		        return newBitmap;
		    }	
		
		
		
		
		
		
		
	//***************************LOGICHE CALCOLO ALTITUDINE**************************************
		
	//prendo e analizzo i dati GPS
	private void AnalizzaDatiGPS(Location l)
	{
		// The accuracy limit widens from 25 to 250 in fast acquisition. It is compared with the
		// accuracy of this fix, kept in the static accuratezza field for the signal indicator.
		accuratezza=l.getAccuracy();
		int valrif=25;
		if(isAcquisizioneVeloce)
			valrif=250;		
		
		//********RECUPERO ALTITUDINE DAL GPS********
		if(accuratezza<=valrif) //se la precisione è valida
		{
			altitudine_gps=l.getAltitude();
			// Order matters here. The fixed correction is subtracted first, and the user
			// calibration is added after the position is saved.
			altitudine_gps-=correzione;						
			latitudine=l.getLatitude();
			longitudine=l.getLongitude();
			//salvo la lat e lon per l'ultima lettura via GPS
			SalvaImpostazioni("UltimaPosizione",Uty.ComponiDatiPosizione(""+latitudine, ""+longitudine));
			
			//modifico l'altitudine in base al valore di calibrazione
			altitudine_gps+=ValCalibrazione;
			SalvaImpostazioniFloat("UltimaAltitudineService",(float)altitudine_gps);
			
		}
		
		
		//carico se utilizzare o meno l'altitudine
		String datoM=CaricaImpostazioni("UtilizzaAltitudineInMappa");
		if(datoM.equals("OK"))
			isUtilizzaAltitudineInMappa=true;
		else isUtilizzaAltitudineInMappa=false;
		
		if(isUtilizzaAltitudineInMappa)
		{
			Uty.ThreadAltitudineGoogleMap(contesto,latitudine, longitudine);
			
			//recupero altitudine da google
			float altitudine_Google_df = -10000;
			altitudine_Google_df=CaricaImpostazioniFloat("AltitudineInMappa");
			// An elevation stored by the map thread, when present (above -10000), replaces the GPS
			// altitude. The thread is started just before the read, so the value read may come
			// from an earlier run.
			if(altitudine_Google_df>-10000)
			{
				altitudine_gps=altitudine_Google_df;
				SalvaImpostazioniFloat("UltimaAltitudineService",(float)altitudine_gps);				
			}
		}
		
		//aggiorno il widget
		AggiornaWidget();
			
		AltitudinePrelevata = true;
			
	}
	
	
	//********************************************FUNZIONI PER IL PROPERTY BAG*********************************
	
	//AGGIORNA IMPOSTAZIONI CON DATO PASSATO
	public static void SalvaImpostazioni(String ID,String dato)
	{
		try
		 {
			 SharedPreferences prefs = contesto.getSharedPreferences("SETTINGS",Context.MODE_PRIVATE);
			 SharedPreferences.Editor editor = prefs.edit();
			 editor.putString(ID, dato);
			 editor.commit();    //rendiamo effettive le modifiche!
		 }
		 catch(Exception e)
		 {
			 	
		 }
	}
	  
	//CARICA LA VOCE DI MEMORIA PASSATA 
	public static String CaricaImpostazioni(String ID)
	{
		 // Returns "" for a missing key or on failure, never null, so callers can call equals
		 // without a null check.
		 String rit="";
		 try
		 {
			 SharedPreferences prefs = contesto.getSharedPreferences("SETTINGS",Context.MODE_PRIVATE);
			 rit=prefs.getString(ID, "");  //se non trova la voce allora mi restituisce ""
		 }
		 catch(Exception e)
		 {
			 	
		 }
		 
		 return rit;
		  
	}
	
	
	/**
	 * Returns -10000 when the key is missing. Callers treat any value at or below -10000 as unset.
	 * A failure reading preferences returns 0 instead.
	 */
	public static float CaricaImpostazioniFloat(String ID)
	{
		 float rit=0;
		 try
		 {
			 SharedPreferences prefs = contesto.getSharedPreferences("SETTINGS",Context.MODE_PRIVATE);
			 rit=prefs.getFloat(ID, -10000);  //se non trova la voce allora mi restituisce -10000
		 }
		 catch(Exception e)
		 {
			 	
		 }
		 
		 return rit;
		  
	}
	
	//AGGIORNA IMPOSTAZIONI CON DATO FLOAT PASSATO
	public static void SalvaImpostazioniFloat(String ID,float dato)
	{
		try
		 {
			 SharedPreferences prefs = contesto.getSharedPreferences("SETTINGS",Context.MODE_PRIVATE);
			 SharedPreferences.Editor editor = prefs.edit();
			 editor.putFloat(ID, dato);
			 editor.commit();
		 }
		 catch(Exception e)
		 {
			 	
		 }
	}
	
	//********************************************FINE FUNZIONI PER IL PROPERTY BAG*********************************
		
	
	//********************GESTIONE SENSORI***************
	public void AvviaSensore()
	{	
		
		try
		 {
			mSensorManager = (SensorManager) contesto.getSystemService(Context.SENSOR_SERVICE);
		    mSensorePressione = mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
		    
		    mSensorManager.registerListener(this,
				           mSensorePressione, SensorManager.SENSOR_DELAY_NORMAL);
		 }
		 catch(Exception e)
		 {
			  	Log.e("ServizioBackground","Eccezione AvviaSensore(): "+e.toString());
		 }
	}
	
    public void onResume() 
    {
    	try
    	{
    		mSensorManager.registerListener(this, mSensorePressione, SensorManager.SENSOR_DELAY_NORMAL);
    	}
    	catch(Exception e)
    	{}
    }
    
    public void onPause() 
    {
    	try
    	{
    		mSensorManager.unregisterListener(this);
    	}
    	catch(Exception e)
    	{}
    }

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}
	@Override
	public void onSensorChanged(SensorEvent event) 
	{
		if (Sensor.TYPE_PRESSURE == event.sensor.getType()) 
		{          	
			pressure_value = event.values[0];  
			isPressioneSensoreEnabled = true;
            CalcolaAltitudineConSensorePressione(pressure_value);
            float alt=CaricaImpostazioniFloat("UltimaAltitudineService");
            // Sea-level pressure is recorded only once a GPS or map altitude has been saved.
            if(alt>-10000)
            AnalizzaEMemorizzaPressione(Uty.PressioneSLM(pressure_value,alt));
            AggiornaWidget();
            
		}
		else 
		{
			isPressioneSensoreEnabled = false;
		}
		
		// Only one pressure reading is taken per start. Unregistering and stopSelf end the service
		// after the first event.
		mSensorManager.unregisterListener(this); // to prevent repeated calculation!!

		this.stopSelf(); // this would stop the service after sensor event is
							// handled
	}
	 /**
	  * With pressure use on, turns the raw sensor reading into an altitude. A stored or fresh
	  * offset from 1013.25 hPa is added first. With pressure use off, altitudine_pressioneV keeps
	  * its last value.
	  */
	 private static void CalcolaAltitudineConSensorePressione(double pressione)
	   {
	   	 //se è abilitato l'uso della pressione effettuo 
	   	 //i calcoli, altrimenti lascio tutto invariato
		   	 if(isUtilizzaPressione)
			 {		   	 		
		   		 	//*******LOGICA ULTIMO DATO VALIDO**********
		         //modifico pressione in base ai dati del sito web
		     	 double val=Uty.getPressioneMeteo();		     	
		     	 
		     	 //verifico se ho il dato meteo fresco
		     	 if(val>500 && Uty.DatiMeteoFreschi)
		     	 {
		     		 //salvo in memoria la nuovo pressione fresca
		     		SalvaImpostazioni("UltimaPressione", Uty.ComponiDatoPressione(""+val));
		     		// Stored as an offset from standard pressure, then added to the sensor
		     		// reading. Example: a forecast of 1003.25 gives val 10, so a sensor reading of
		     		// 990 becomes p = 1000.
		     		val=1013.25 - val;	
		     		//è il parametro per calcolare il valore di riferimento
		     		//ed è usato nel caso il dato meteo non sia aggiornato
		     		//ma abbia un dato vecchio il quale permette di calcolare l'altitudine
		     		Uty.differenza_di_pressione=Uty.ConvertToDouble(Uty.Pressione_Forecast)-pressure_value;
		     		Uty.DatiMeteoFreschi=false;//abbasso il livello di fresco del dato meteo
		     	 }
		     	 else //altrimenti se non ho il dato fresco, allora carico l'ultimo valore memorizzato
		     	 {
		     		 String pMem=CaricaImpostazioni("UltimaPressione");
					 if(pMem!=null && pMem.length()>3)
					 {
						String elem[]=pMem.split("#");
						//se so per certo che ho solo 2 elementi allora non ho bisogno di fare ulteriori controli
						//ma posso andare tranquillamente ad estrarre il valore numerico e a calcolare la variazione di pressione
						if(elem.length == 2)
							val=1013.25 - Uty.ConvertToDouble(elem[0]);
					 }
					 else
					 {
						 //altrimenti se non ho nulla in memoria, allora imposto il valore 0
						 val=0;  							
						 //se sono arrivato qui vuol dire che non ho ne un dato meteo vecchio e nemmeno uno fresco
						 //per cui uso la pressione del sensore così com'è, che può essere calibrata
					 }
		     	 }
				 //********FINE LOGICA ULTIMO DATO VALIDO*********
		   		 
		     	//addiziono il valore pressione	
		     	double p=pressione+val;
			       // Linear rule of about 8.45 m per hPa below 1013.25. Example: p = 1000 gives
			       // (13.25 * 8.4545) ≈ 112 m, before calibration is added.
			       altitudine_pressioneV = ((1013.25 - p) * 8.4545f);     
			       //modifico l'altitudine in base alla calibrazione
			       altitudine_pressioneV+=ValCalibrazione;
			       instantfoto.altitudine=altitudine_pressioneV;//se l'altitudine è acquisita allora sulla foto direttamente
			       
			   	}                     
	   }
	 
	 
	 /**
	  * The pressure altitude wins once it rises above its start value of -1000. Until then the GPS
	  * altitude is returned. An altitude at or below -1000 m from pressure can never be shown.
	  */
	 public static double getAltitudine()
	 {
		double altitudine=0;
		
		if(altitudine_pressioneV>-1000)
		{
			altitudine=altitudine_pressioneV;
		}
		else altitudine=altitudine_gps;
		
		return altitudine;
	 }
		
		//************************************FINE GESTIONE SENSORI********************************************
		
          
	
	//memorizzo gli ultimi 12 dati di pressione come statistiche
		 public void AggiornaStatoMeteo()
		 {
			 try
			 {
				//aggiorno lo stato Meteo per la previsione Meteo dell'altimetro
				 //lo storico lo recupero da un dato custom memorizzato di 12 numeri 
				 //separati da un "#"
				int pv=(int)(pressure_value * 10);
			
				//recupero i dati memorizzati
				String datiMeteo=CaricaImpostazioni("Meteo");
				String ndato="";
				
				//li divido se sono presenti e li memorizzo in un array
				String[] elementi=datiMeteo.split("#");
					int nelem=elementi.length;
					// Keeps a window of 12 entries of pressure times 10. When full, the oldest is
					// shifted out and pv is written into the last slot, with ndato left empty.
					if(nelem==12)//significa che ho già i 12 valori e quindi dovrò fare shifting
					{
						//shifting a sinistra
						for(int s=0;s<11;s++)
						{
							elementi[s]=elementi[s+1];
						}
						elementi[11]=""+pv;
					}
					else 
					{
						// Splitting "" gives one empty element, so a short stored string counts as
						// no entries.
						if(datiMeteo.length() < 2)//dato vuoto
							nelem=0;
						ndato=""+pv; //salvo il nuovo dato da aggiungere in coda
					}
					
					//ricostruisco la stringa
					datiMeteo="";
					int s=0;
					while(nelem>0)
					{						
						if(nelem>1)
							datiMeteo+=elementi[s]+"#";
						else datiMeteo+=elementi[s];
						nelem--;
						s++;
					}
					// For fewer than 12 entries, ndato is added at the end. If no entries were
					// rebuilt, ndato becomes the whole string.
					if(s==0)
						datiMeteo=ndato;
					else if(s<12)
						datiMeteo+="#"+ndato;
					
					//scrivo nella memoria
					SalvaImpostazioni("Meteo",datiMeteo);
				
			 }
			 catch(Exception e)
			 {}
		 }
		
	//*********************************FINE LOGICHE CALCOLO ALTITUDINE**************************************		
		
		
	//***********************************PRESA DATI GPS***************************************	
	
	
	@Override
	public IBinder onBind(Intent arg0) 
	{
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		Log.e("ServizioBackground", "onStartCommand");
		// The service is restarted after the process is killed. onStartCommand does not call the
		// superclass, so onHandleIntent never runs from a start command.
		return START_STICKY;
	}
	@Override
	public void onCreate() 
	{
		Log.e("ServizioBackground", "onCreate");
		InizializzaValori();
	    AggiornaWidget();
		Uty.AlarmServiceProcess(contesto, false);

		initializeLocationManager();
		
		
		
		try {
			mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE,mLocationListeners[1]);
		} catch (java.lang.SecurityException ex) {
			Log.i(TAG, "fail to request location update, ignore", ex);
		} catch (IllegalArgumentException ex) {
			Log.d(TAG, "network provider does not exist, " + ex.getMessage());
		}
		try {
			mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE,mLocationListeners[0]);
		} catch (java.lang.SecurityException ex) {
			Log.i(TAG, "fail to request location update, ignore", ex);
		} catch (IllegalArgumentException ex) {
			Log.d(TAG, "gps provider does not exist " + ex.getMessage());
		}
	}
	
	//gestisco fine servizio e rimuovo gli update solo se sono riusciuto ad aver la prima altitudine
	@Override
	public void onDestroy() 
	{
		// Location updates are removed only after a first altitude has been taken. Otherwise the
		// listeners stay registered after the service is destroyed.
		if(AltitudinePrelevata)
		{
			Log.e("ServizioBackground", "onDestroy");
			if (mLocationManager != null) {
				for (int i = 0; i < mLocationListeners.length; i++) {
					try {
						mLocationManager.removeUpdates(mLocationListeners[i]);
					} catch (Exception ex) {
						Log.i(TAG, "fail to remove location listners, ignore", ex);
					}
				}
			}
		}		
	}
	
	private void initializeLocationManager() 
	{
		if (mLocationManager == null) 
		{
			mLocationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		}
	}
	 private LocationManager mLocationManager =null;
	 LocationListener [] mLocationListeners = new LocationListener []{	
			    new LocationListener(LocationManager.GPS_PROVIDER),
			    new LocationListener(LocationManager.NETWORK_PROVIDER)
	};
	
	 
	private class LocationListener implements android.location.LocationListener
	{
		 Location mLastLocation;
		 public LocationListener(String provider) 
		 {
			 mLastLocation = new Location(provider);
		 }
		
		@Override
		public void onLocationChanged(Location location) 
		{
			
			//prendo i dati ed aggiorno
			AnalizzaDatiGPS(location);
			
			 mLastLocation.set(location);
			 //rimuovo gli aggiornamenti di posizione
			 onDestroy();
		}
		@Override
		public void onProviderDisabled(String provider) 
		{
			//errore
		}
		@Override
		public void onProviderEnabled(String provider) {
			//OK
		}
		@Override
		public void onStatusChanged(String provider, int status,Bundle extras) 
		{
			//Stato modificato
		}		
	}	
	//********************************************************FINE PRESA DATI GPS***************************************	
	
	
	//memorizza la pressione rilevata e dopo almeno 1h aggiorna lo storico delle pressioni
	public static void AnalizzaEMemorizzaPressione(double pressure_val)
	{		
		SalvaImpostazioni("UltimaPressioneRilevata",""+pressure_val);
		
		//recupero timestamp ultimo dato
		String val=CaricaImpostazioni("ServiceNow");
		if(val.contains("#"))
		{			
			String[] elem=val.split("#");
			if(elem.length == 2)
			{
				long t=Uty.ConvertToLong(elem[0]);//restituisco il timestamp passato in minuti
				long tm=Uty.ConvertToLong(Uty.getTimeTotaleMinuti());
				if(tm - t >= 60 )//dopo 1 ora valorizzo il dato 1
				{
					SalvaImpostazioni("Service1h",""+val);
					
					int temp1=(int)(100.0 * pressure_val);
					
					if(!isPressioneSensoreEnabled)//se il sensore non è abilitato aggiungo una variazione casuale
						temp1+=getRandom(20,90);
					float pressure=temp1/100.0f;
					
					//Torno a scrivere il dato attuale come nuovo
					SalvaImpostazioni("ServiceNow",""+ Uty.getTimeTotaleMinuti()+"#"+pressure);
								
					//una volta che ho il dato attuale prima valorizzo il dato della 1h fra quella precdentemente passata
					//con il dato corretto
					ProcessaStorico(elem[1]);					
				}
			}
		}
		else //prima volta
		{
			SalvaImpostazioni("ServiceNow",""+ Uty.getTimeTotaleMinuti()+"#"+pressure_val);
			// Seeds the history with 24 zeros. ProcessaStorico shifts only when it finds exactly
			// 24 fields.
			String init_serie="0#0#0#0#0#0#0#0#0#0#0#0#0#0#0#0#0#0#0#0#0#0#0#0";
			SalvaImpostazioni("ServiceStorico",init_serie);
		}	
	}
	//ritorna un random tra min (compreso) e max (escluso)
	public static int getRandom(int min,int max)
	{
		// genera numero random
		Random r = new Random();
		return r.nextInt(max - min) + min;
	}
	
	public static void ProcessaStorico(String press)
	{
		String dati=CaricaImpostazioni("ServiceStorico");
		if(dati.contains("#"))
		{
			String[] elem=dati.split("#");
			// The oldest value drops off the left and press goes in at slot 23. Any other length
			// leaves the stored data unchanged.
			if(elem.length==24)//significa che ho già i 24 valori e quindi dovrò fare shifting
			{
				//shifting a sinistra
				for(int s=0;s<23;s++)
				{
					elem[s]=elem[s+1];
				}
				elem[23]=press;
				String ris="";
				for(int s=0;s<24;s++)
				{
					if(s==0)
						ris+=elem[s];
					else ris+="#"+elem[s];
				}
				SalvaImpostazioni("ServiceStorico",ris);
			}
		}
	}
	
	
	
	
	
	//************************************************STORICO ALTITUDINE*********************************************	
	
	 //analizza l'altitudine passata
	    public static void AnalizzaEMemorizzaAltitudineStorico(double altitudine)
	    {				
			//recupero timestamp ultimo dato
			String val=CaricaImpostazioni("ServiceNowTempoAltitudine");
						long t=0;
						// This compares references, not contents, so "" loaded from preferences
						// may not match. An empty timestamp then goes to ConvertToLong.
						if(val!="")
							t=Uty.ConvertToLong(val);
					long tm=Uty.ConvertToLong(Uty.getTimeTotaleMinuti());
					
					//recupero l'ultima impostazione del numero di minuti per l'update/record
					int minDiff=(int)CaricaImpostazioniFloat("RecordMinuti");
					
					minDiff=Uty.getMinuteUpdate(minDiff);
					
					//se sono passati almeno minDiff minuti
					if(tm - t >= minDiff )//dopo minDiff minuti valorizzo il dato
					{
						ProcessaStoricoAltitudine(""+altitudine);
						
						//Torno a scrivere il dato attuale come nuovo
						SalvaImpostazioni("ServiceNowTempoAltitudine",""+ Uty.getTimeTotaleMinuti());
					}
		}
		public static void ProcessaStoricoAltitudine(String altitudine)
		{
			//carico solo int. i dati dopo la virgola NON mi servono
			int t = Uty.ConvertToInt32(altitudine);
			
			//prendo l'ora attuale
			Calendar cal = Calendar.getInstance();
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
			String ora = sdf.format(cal.getTime());
			
			//carico dati altitudine
			String dati=CaricaImpostazioni("ServiceStoricoAltitudine");
			
			//carico dati orario
			String dati_T=CaricaImpostazioni("ServiceStoricoAltitudineTime");
					
					//SE HO I DATI VUOTI
					if(dati=="")
					{
						dati=""+t;
						dati_T=""+ora;
					}
					else //ALTRIMENTI
					{
						dati+="#"+t;
						dati_T+="#"+ora;
					}					
					
					
					SalvaImpostazioni("ServiceStoricoAltitudine",dati);
					SalvaImpostazioni("ServiceStoricoAltitudineTime",dati_T);
		}
	
}
