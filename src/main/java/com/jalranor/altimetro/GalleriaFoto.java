package com.jalranor.altimetro;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

//===============================================================================================================================================================
//=====  GALLERIA FOTO: costruisce una pagina per ogni scatto del percorso, con la foto ricoperta dai dati di "FotoRicordo" 
//=====  (tipo di attivita', distanza, durata, dislivello, disegnino del percorso e posizione dello scatto) e un pulsante per condividerla.
//=====  Le foto si decodificano e si compongono in un thread a parte.
//===============================================================================================================================================================
public class GalleriaFoto {
	//===========================================
	//=====  CAMPI
	//===========================================
	private static final ExecutorService CODA_FOTO = Executors.newSingleThreadExecutor();
	/**
	 * Completions from the photo thread are posted here so that views are only touched on the main
	 * thread.
	 */
	private static final Handler MAIN = new Handler(Looper.getMainLooper());
	//===========================================
	//=====  METODI
	//===========================================
	public static FotoRicordo.Dati PreparaDati(Context context, String tipoAttivita, String tracciatoMemo, float tempoPercorrenzaSecondi, float dislivelloAttivita)
	{
		//PREPARA I DATI COMUNI A TUTTI GLI SCATTI DEL PERCORSO: attivita', distanza, salita, durata e la lista dei punti per il percorsino.
		FotoRicordo.Dati dati = new FotoRicordo.Dati();
		try
		{
			dati.attivita = FotoPercorso.EtichettaTipo(context, tipoAttivita);
			String UnitaSalvata = MainActivity.CaricaImpostazioni("UnitaMisuraAltitudine");
			// Only the saved value "ft" switches to imperial units; anything else, including null,
			// gives km and m.
			boolean isFeet = "ft".equals(UnitaSalvata);
			//--------  DISTANZA E SALITA
			double distanzaKm = Uty.CalcolaDistanzaPercorsa_double(tracciatoMemo);
			if (isFeet)
			{
				// 0.621371 miles per kilometre: 10 km becomes "6.21".
				dati.distanza = String.format("%.2f", distanzaKm * 0.621371);
				dati.unitaDistanza = "mi";
				dati.salita = String.format("%.0f", Uty.ConvertiMetriInFeet(dislivelloAttivita));
				dati.unitaSalita = "ft";
			}
			else
			{
				dati.distanza = String.format("%.2f", distanzaKm);
				dati.unitaDistanza = "km";
				dati.salita = String.format("%.0f", dislivelloAttivita);
				dati.unitaSalita = "m";
			}
			//--------  DURATA
			dati.durata = Uty.getTimeLabel((int) tempoPercorrenzaSecondi);
			//--------  PUNTI DEL PERCORSINO
			dati.punti = EstraiPunti(tracciatoMemo);
			//--------  ETICHETTE
			FotoRicordo.etichette = new String[]
			{
				context.getString(R.string.FotoDistanza),
				context.getString(R.string.FotoDurata),
				context.getString(R.string.FotoSalita)
			};
		}
		catch (Exception ignored)
		{
			//--------  in caso d'imprevisto resta quello che si e' riusciti a preparare
		}
		// Fields not reached before an exception stay at their defaults.
		return dati;
	}
	
	public static void AggiungiPagine(Fragment fragment, LinearLayout fotoPager, List<FotoPercorso.Scatto> scatti, FotoRicordo.Dati dati)
	{
		//AGGIUNGE AL FOTOPAGER UNA PAGINA PER OGNI SCATTO (la foto composta con i dati e il pulsante di condivisione).
		//Ogni scatto riceve una copia dei dati comuni con la sua posizione.
		try
		{
			if (fragment == null || fotoPager == null || scatti == null || scatti.isEmpty()) { return; }
			for (FotoPercorso.Scatto scatto : scatti)
			{
				// Photos without a uri are skipped without a page.
				if (scatto == null || scatto.uri == null) { continue; }
				// Each page gets its own copy so the per-photo position does not overwrite the
				// shared data.
				FotoRicordo.Dati datiPunto = ConPosizione(dati, scatto);
				View pagina = CreaPagina(fragment, scatto.uri, datiPunto);
				if (pagina != null)
				{
					fotoPager.addView(pagina);
				}
			}
		}
		catch (Exception ignored)
		{
		}
	}
	
	private static FotoRicordo.Dati ConPosizione(FotoRicordo.Dati datiComuni, FotoPercorso.Scatto scatto)
	{
		//COPIA "SUPERFICIALE" dei datiComuni del percorso intero, con in piu' la posizione e l'indice di QUESTO SCATTO; i datiComuni 
		//restano intatti (le copie condividono gli stessi punti).
		FotoRicordo.Dati copia = new FotoRicordo.Dati();
		//--------  i dati comuni a tutti gli scatti del percorso (da PreparaDati)
		copia.attivita = datiComuni.attivita;
		copia.distanza = datiComuni.distanza;
		copia.unitaDistanza = datiComuni.unitaDistanza;
		copia.durata = datiComuni.durata;
		copia.salita = datiComuni.salita;
		copia.unitaSalita = datiComuni.unitaSalita;
		// The list of points is shared, not copied, so no copy should modify it.
		copia.punti = datiComuni.punti;
		//--------  questo scatto: posizione e indice
		copia.latScatto = scatto.lat;
		copia.lonScatto = scatto.lon;
		copia.haPosizioneScatto = scatto.haPosizione;
		copia.indiceScatto = scatto.indice;
		return copia;
	}

	private static View CreaPagina(Fragment fragment, String uriFoto, FotoRicordo.Dati dati) {
		try {
			Context contesto = fragment.requireContext();
			Context app = contesto.getApplicationContext();

			//--------  la pagina, larga quanto lo schermo
			LinearLayout Pagina = new LinearLayout(contesto);
			Pagina.setOrientation(LinearLayout.VERTICAL);
			Pagina.setGravity(Gravity.CENTER_HORIZONTAL);
			// Each page is exactly one screen wide so the pager shows one photo at a time.
			LinearLayout.LayoutParams Pparam = new LinearLayout.LayoutParams(MainActivity.ScreenWidth, ViewGroup.LayoutParams.MATCH_PARENT);
			Pagina.setLayoutParams(Pparam);
			Pagina.setMinimumWidth(MainActivity.ScreenWidth);

			//--------  il contenitore della foto: occupa tutto il resto (peso 1), cosi' il pulsante sta appena sotto la foto
			FrameLayout ContenitoreFoto = new FrameLayout(contesto);
			// Height 0 with weight 1 lets the photo take the space left after the button.
			Pagina.addView(ContenitoreFoto, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

			//--------  l'immagine
			ImageView ImmagineFoto = new ImageView(contesto);
			ImmagineFoto.setScaleType(ImageView.ScaleType.FIT_CENTER);
			ContenitoreFoto.addView(ImmagineFoto, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

			//--------  la rotellina visibile finche' la foto non e' pronta
			ProgressBar Rotellina = new ProgressBar(contesto);
			FrameLayout.LayoutParams Rparam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			Rparam.gravity = Gravity.CENTER;
			ContenitoreFoto.addView(Rotellina, Rparam);

			// One-slot array so the click listener sees the bitmap set later on the main thread;
			// it stays null until composition succeeds.
			Bitmap[] Versione = new Bitmap[1]; //--------  la composta pronta: la condivisione la usa se non riesce a ricomporla

			//--------  il pulsante per condividere SOLO questa foto
			Button CondividiQuesta = new Button(contesto);
			CondividiQuesta.setText(contesto.getString(R.string.CondividiFoto));
			CondividiQuesta.setBackgroundResource(R.drawable.butt_azzurro_bucato);
			CondividiQuesta.setTextColor(Color.parseColor("#FFFFFF"));
			LinearLayout.LayoutParams ParC = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			ParC.leftMargin = 30; ParC.rightMargin = 30; ParC.topMargin = 10; ParC.bottomMargin = 20;
			CondividiQuesta.setLayoutParams(ParC);
			CondividiQuesta.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					// Reads the slot at click time, so it picks up the composed bitmap once it has
					// arrived.
					CondividiAQualitaPiena(fragment, uriFoto, dati, Versione[0]);
				}
			});
			Pagina.addView(CondividiQuesta);
			
			//--------  la composizione gira in coda al thread, la foto si mostra quando e' pronta (se non riesce la pagina si toglie)
			CODA_FOTO.execute(new Runnable() {
				@Override public void run() {
					Bitmap composta = ComponiRidotta(app, uriFoto, dati);
					MAIN.post(new Runnable() {
						@Override public void run() {
							//--------  se il fragment non e' piu' attaccato o la pagina non e' a schermo la foto si scarta
							if (!fragment.isAdded() || !Pagina.isAttachedToWindow())
							{
								if (composta != null) { composta.recycle(); }
								return;
							}
							if (composta != null)
							{
								Versione[0] = composta;
								ImmagineFoto.setImageBitmap(composta);
								Rotellina.setVisibility(View.GONE);
							}
							else
							{
								// A failed composition removes the whole page from the pager
								// instead of leaving a spinner forever.
								ViewGroup vg = (ViewGroup) Pagina.getParent();
								if (vg != null) { vg.removeView(Pagina); }
							}
						}
					});
				}
			});
			return Pagina;
		} catch (Exception e) { return null; }
	}

	private static Bitmap ComponiRidotta(Context context, String uriStringa, FotoRicordo.Dati dati)
	{
		//DECODIFICA LA FOTO ALLA LARGHEZZA DELLO SCHERMO E CI COMPONE SOPRA I DATI (FotoRicordo.Componi). Bitmap composta o null.
		try
		{
			// Decoding at screen width keeps the displayed bitmap small.
			Bitmap bitmap = DecodificaRidotta(context, Uri.parse(uriStringa), MainActivity.ScreenWidth);
			if (bitmap == null) { return null; }
			Bitmap composta = FotoRicordo.Componi(context, bitmap, dati);
			if (composta == null) { return null; }
			// Componi may return the same bitmap it received; recycling it in that case would
			// destroy the result.
			if (composta != bitmap) { bitmap.recycle(); } //--------  l'originale non serve piu'
			return composta;
		}
		catch (Exception | OutOfMemoryError ignored)
		{
			return null;
		}
	}

	private static void CondividiAQualitaPiena(Fragment fragment, String uriStringa, FotoRicordo.Dati dati, Bitmap versioneMostrata)
	{
		//RICOMPONE LA FOTO A 1440 PX PER LA CONDIVISIONE; se non riesce condivide la versione gia' mostrata nella pagina (versioneMostrata).
		Bitmap composta = null;
		Bitmap inLavorazione = null;
		try
		{
			Context context = fragment.requireContext();
			// 1440 is the decode width for sharing, larger than the screen-width decode used for
			// display.
			inLavorazione = DecodificaRidotta(context, Uri.parse(uriStringa), 1440);
			if (inLavorazione != null)
			{
				composta = FotoRicordo.Componi(context, inLavorazione, dati);
			}
		}
		catch (Exception | OutOfMemoryError ignored)
		{
		}
		// Falls back to the on-screen version; if that is also null (composition not finished or
		// failed) nothing is shared.
		if (composta == null) { composta = versioneMostrata; }
		if (composta != null) { Condividi(fragment, composta); }
		try //--------  si ricicla la decodificata solo se non e' essa stessa la composta
		{
			// If Componi returned the decoded bitmap itself, or the fallback was used, recycling
			// is skipped so the shared image stays valid.
			if (inLavorazione != null && inLavorazione != composta && !inLavorazione.isRecycled())
				inLavorazione.recycle();
		}
		catch (Exception ignored) {}
	}

	private static Bitmap DecodificaRidotta(Context context, Uri uri, int larghezzaMassimaPx)
	{
		//DECODIFICA LA FOTO RIDOTTA: inSampleSize a potenze di 2 finche' la larghezza non supera la misura richiesta 
		//(1080 se la misura non e' valida), poi la raddrizza secondo l'exif. null se non riesce.
		int dimensioneMassima = (larghezzaMassimaPx > 0) ? larghezzaMassimaPx : 1080;
		InputStream flusso = null;
		try
		{
			ContentResolver contentResolver = context.getContentResolver();
			//--------  PRIMO PASSAGGIO: solo la misura, nessun pixel
			BitmapFactory.Options opzioniMisura = new BitmapFactory.Options();
			opzioniMisura.inJustDecodeBounds = true;
			flusso = contentResolver.openInputStream(uri);
			if (flusso == null) { return null; }
			BitmapFactory.decodeStream(flusso, null, opzioniMisura);
			// The first stream is closed here because decodeStream consumed it; the second pass
			// reopens the uri from the start.
			try { flusso.close(); } catch (Exception ignored) {}
			
			//--------  quanto ridurre: si raddoppia finche' la larghezza non rientra nella misura (1 se va gia' bene)
			int campione = 1;
			// Example: a 4000 px wide photo with a 1080 limit goes 1, 2, 4, so it decodes at 1000
			// px; a width already within the limit keeps 1.
			while (opzioniMisura.outWidth / campione > dimensioneMassima) { campione *= 2; }
			
			//--------  SECONDO PASSAGGIO: i pixel veri, ridotti
			BitmapFactory.Options opzioniCarico = new BitmapFactory.Options();
			opzioniCarico.inSampleSize = campione;
			flusso = contentResolver.openInputStream(uri);
			if (flusso == null) { return null; }
			Bitmap bitmap = BitmapFactory.decodeStream(flusso, null, opzioniCarico);
			// Rotation according to exif comes after sampling, so it works on the reduced image.
			bitmap = Uty.RaddrizzaSecondoExif(context, uri, bitmap);
			return bitmap;
		}
		catch (Exception | OutOfMemoryError ignored)
		{
			return null;
		}
		finally
		{
			if (flusso != null) { try { flusso.close(); } catch (Exception ignored) {} }
		}
	}

	private static void Condividi(Fragment fragment, Bitmap bitmap)
	{
		//SALVA LA FOTO IN UN FILE JPEG NELLA CARTELLA "Pictures" DELL'APP E LA CONDIVIDE TRAMITE IL FILEPROVIDER; in caso d'errore mostra un avviso.
		try
		{
			String nomeFile = "condivisione-altimetro.jpg";
			Context context = fragment.requireContext();
			File cartella = new File(context.getExternalFilesDir(null), "Pictures");
			// mkdirs may fail silently; the following write then throws and the toast is shown.
			if (!cartella.exists()) cartella.mkdirs();  //--------  la cartella potrebbe mancare
			// A fixed name, so each share overwrites the previous file.
			File file = new File(cartella, nomeFile);
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 92, out);
				out.flush();
			}
			finally {
				if (out != null) try { out.close(); } catch (Exception ignored) {} //--------  il file va chiuso prima di condividerlo
			}

			// The authority must match the provider declared with package name plus
			// ".fileprovider".
			Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("image/jpeg");
			shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
			// The receiving app can read the content uri only through this temporary grant.
			shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			fragment.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.CondividiFoto)));
		} catch (Exception ignored) {
			try {
				// The error toast reuses the share label text.
				Toast.makeText(fragment.requireContext(), fragment.getString(R.string.CondividiFoto), Toast.LENGTH_SHORT).show();
			} catch (Exception ignored2) {}
		}
	}

	private static List<double[]> EstraiPunti(String tracciatoMemo)
	{
		//ESTRAE DAL TRACCIATO (lisciato) LE COPPIE LAT/LON PER IL DISEGNINO DEL PERCORSO, scartando i punti a zero.
		List<double[]> Punti = new ArrayList<>();
		try
		{
			// Traces shorter than 10 characters give an empty list.
			if (tracciatoMemo == null || tracciatoMemo.length() < 10) { return Punti; }
			// Points are separated by "@", lat and lon within a point by "#".
			for (String InfoPunto : Uty.LisciaTracciato(tracciatoMemo).split("@"))
			{
				if (InfoPunto == null || InfoPunto.length() < 5) { continue; }
				String[] infoValore = InfoPunto.split("#");
				if (infoValore.length < 2) { continue; }
				double lat = Uty.ConvertToDouble(infoValore[0]);
				double lon = Uty.ConvertToDouble(infoValore[1]);
				// Points with both coordinates exactly zero are skipped; a single zero is kept.
				if (lat == 0.0 && lon == 0.0) { continue; }  //--------  punto senza coordinate
				Punti.add(new double[]{ lat, lon });
			}
		}
		catch (Exception ignored)
		{
			//--------  in caso d'imprevisto restano i punti gia' estratti
		}
		return Punti;
	}
}
