package it.galvezo.easysetup.activity.kpt;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.lib.Utils;

/**
 * Communication dashboard: opens the connection, SIM and data transmission screens. Only the back
 * button and the three row B buttons are shown; every other grid button is hidden.
 */
public class KptDashCommunicationActivity extends ActivityDash {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Row A
        btnA1.setText(R.string.btn_go_back);
        Drawable res = getResources().getDrawable(R.drawable.ico64_arrow_left);
        btnA1.setCompoundDrawablesWithIntrinsicBounds(null, res, null, null);
        // INVISIBLE rather than GONE keeps the empty cells, so the grid positions do not shift.
        btnA2.setVisibility(View.INVISIBLE);
        btnA3.setVisibility(View.INVISIBLE);

        // Row B
        btnB1.setText(R.string.act_kpt_dash_btn_connection);
        res = getResources().getDrawable(R.drawable.ico64_network_config);
        btnB1.setCompoundDrawablesWithIntrinsicBounds(null, res, null, null);
        btnB2.setText(R.string.act_kpt_dash_btn_sim);
        res = getResources().getDrawable(R.drawable.ico64_communication);
        btnB2.setCompoundDrawablesWithIntrinsicBounds(null, res, null, null);
        btnB3.setText(R.string.act_kpt_dash_btn_data_transmission);
        res = getResources().getDrawable(R.drawable.ico64_data);
        btnB3.setCompoundDrawablesWithIntrinsicBounds(null, res, null, null);

        // Row C
        btnC1.setVisibility(View.INVISIBLE);
        btnC2.setVisibility(View.INVISIBLE);
        btnC3.setVisibility(View.INVISIBLE);
        // Row D
        btnD1.setVisibility(View.INVISIBLE);
        btnD2.setVisibility(View.INVISIBLE);
        btnD3.setVisibility(View.INVISIBLE);
    }

    /**
     * The three screens edit the current profile, so they open while disconnected too; each one
     * enables its own instrument commands from the connection state.
     */
    public void doClick(View v) {
        int id = v.getId();
        if (id == R.id.btnA1) {
            this.finish();
        } else if (id == R.id.btnB1) {
            startActivity(new Intent(this, KptConnectionActivity.class));
        } else if (id == R.id.btnB2) {
            startActivity(new Intent(this, KptSimActivity.class));
        } else if (id == R.id.btnB3) {
            startActivity(new Intent(this, KptDataTrasmissionActivity.class));
        } else {
            Utils.errorToast(R.string.dialog_not_managed);
        }
    }
}
