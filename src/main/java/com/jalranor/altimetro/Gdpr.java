/*
 * Shows the consent screen for personal data processing. Accepting or declining stores "OK" or
 * "NO" under the "GDPR" setting, then reveals an in-page message box with the matching
 * description, and the box's OK button closes the activity. A separate link opens the privacy
 * notice in an external viewer.
 */
package com.jalranor.altimetro;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Gdpr extends BaseActivity
{
	public static String url_gdpr = "https://www.app-privacy.example/privacyapp/privacyAltimetro.htm";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.gdpr);
		enableEdgeToEdge();
		NascondiLaBarraDeiPulsanti();
		// Must run after setContentView, because every findViewById inside it needs the inflated
		// layout.
		InizializzaEventi();
	}
	public void InizializzaEventi()
	{
		Button ButtSi = findViewById(R.id.ButtSiAccetto);
		ButtSi.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The choice is saved before the message appears, so it holds even if the user
				// leaves without pressing OK.
				MainActivity.SalvaImpostazioni("GDPR", "OK");
				MessBox_Show(1);
			}
		});
		TextView NoAccetto = findViewById(R.id.TWNonAccetto);
		NoAccetto.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				MainActivity.SalvaImpostazioni("GDPR", "NO");
				MessBox_Show(2);
			}
		});
		TextView MsgOK = findViewById(R.id.MessBox_ButtOK);
		MsgOK.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();    //chiudo
			}
		});
		TextView ScopriDiPiu = findViewById(R.id.TWScopridiPiu);
		ScopriDiPiu.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				//apre una finestra con l'indirizzo dell'informativa GDPR
				Uri uri = Uri.parse(url_gdpr);
				Intent i = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(i);
			}
		});
	}
	private void MessBox_Show(int TipoMessaggio)
	{
		TextView MessBox_Testo = findViewById(R.id.MessBox_Testo);
		// Any value other than 1 or 2 keeps the current text but still shows the box.
		if(TipoMessaggio==1)
		{
			MessBox_Testo.setText(getResources().getString(R.string.GDPR_Si_desc));
		}
		else if(TipoMessaggio==2)
		{
			MessBox_Testo.setText(getResources().getString(R.string.GDPR_No_desc));
		}
		LinearLayout LayMessBox = findViewById(R.id.LayoutMessBox);
		LayMessBox.setVisibility(View.VISIBLE);
	}
	private void MessBox_Hide()
	{
		LinearLayout LayMessBox = findViewById(R.id.LayoutMessBox);
		// GONE rather than INVISIBLE, so the hidden box takes no layout space.
		LayMessBox.setVisibility(View.GONE);
	}
}
