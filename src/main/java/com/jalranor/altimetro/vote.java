/*
 * Shows the rating screen and opens the app's store listing when its button is pressed. Free and
 * subscribed users are sent to the free package's listing, everyone else to the paid one.
 */
package com.jalranor.altimetro;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class vote extends BaseActivity {

    private static String URL = "https://market.android.com/details?id=com.jalranor.altimetrofree";

    private static final int PLUS_ONE_REQUEST_CODE = 0;

    public void InizializzaEventi(){

        if (MainPage.isFree){
            URL = "https://market.android.com/details?id=com.jalranor.altimetrofree";
        }else{
            URL = "https://market.android.com/details?id=com.jalranor.altimetro";
        }

        Button buttVota = findViewById(R.id.ImageViewVota);
        buttVota.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri;
                // The address is chosen at click time from the current MainPage flags, so a
                // subscriber is sent to the free listing just like a free user.
                if (MainPage.isFree || MainPage.isAbbonamento){
                    uri = Uri.parse("https://play.google.com/store/apps/details?id=com.jalranor.altimetrofree&reviewId=0");
                }else{
                    uri = Uri.parse("https://play.google.com/store/apps/details?id=com.jalranor.altimetro&reviewId=0");
                }
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(goToMarket);
            }
        });

    }

    public void InizializzaGooglePlus(Context contesto){

    }

    public Context contesto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the context exists before anything in the base class
        // could use it.
        contesto = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vote);
        enableEdgeToEdge();
        NascondiLaBarraDeiPulsanti();

        // Events are wired after setContentView because findViewById needs the layout in place.
        InizializzaEventi();
        InizializzaGooglePlus(contesto);
    }

    @Override
    protected void onResume(){
        super.onResume();
    }


}
