package it.galvezo.easysetup.activity.kpt;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import it.galvezo.easysetup.R;

/**
 * Base of the dashboards: a 4x3 grid of buttons (rows A to D, columns 1 to 3) under the connection
 * box. Subclasses set each button's text, icon and visibility in onCreate, after super, and route
 * the grid's clicks in doClick.
 */
public abstract class ActivityDash extends ActivityConnected {

    protected Button btnA1, btnA2, btnA3;
    protected Button btnB1, btnB2, btnB3;
    protected Button btnC1, btnC2, btnC3;
    protected Button btnD1, btnD2, btnD3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set here, before the subclass body runs and before ActivityConnected looks up the
        // connection box in onPostCreate.
        setContentView(R.layout.activity_kpt_dash);

        btnA1 = findViewById(R.id.btnA1);
        btnA2 = findViewById(R.id.btnA2);
        btnA3 = findViewById(R.id.btnA3);
        btnB1 = findViewById(R.id.btnB1);
        btnB2 = findViewById(R.id.btnB2);
        btnB3 = findViewById(R.id.btnB3);
        btnC1 = findViewById(R.id.btnC1);
        btnC2 = findViewById(R.id.btnC2);
        btnC3 = findViewById(R.id.btnC3);
        btnD1 = findViewById(R.id.btnD1);
        btnD2 = findViewById(R.id.btnD2);
        btnD3 = findViewById(R.id.btnD3);
    }

    /**
     * Click handler of every grid button (android:onClick="doClick" in activity_kpt_dash).
     */
    public abstract void doClick(View view);
}
