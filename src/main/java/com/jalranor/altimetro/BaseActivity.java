package com.jalranor.altimetro;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

/**
 * Base di Gdpr e vote: contenuto sotto le barre di sistema e barra di navigazione nascosta.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Lets the content draw under the status and navigation bars, so each layout has to leave room
     * for the insets itself.
     */
    public void enableEdgeToEdge() {
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
    }

    // come MainPage.hideNavigationBarOnly
    public void NascondiLaBarraDeiPulsanti() {
        WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        insetsController.hide(WindowInsetsCompat.Type.navigationBars());
        // With the bar hidden, a swipe from the screen edge shows it only briefly, and then it
        // hides again on its own.
        insetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
}
