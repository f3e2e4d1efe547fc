/*
 * Turns a failed kpt answer code into a user-readable message by reading the matching localized
 * string from the app resources through the application context; each listed Operation has its own
 * string.
 */
package it.galvezo.easysetup.util.kpt;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.core.App;
import it.galvezo.easysetup.service.kpt.Operation;

public class AnswUtil
{
    /**
     * gets feedback message to be displayed in case answer is not positive
     * @param answ answer code of the kpt answer
     * @return user readable message
     */
    public static  String    getAnswerMessage(Operation answ)
    {
        // Any Operation without a case below, such as a positive answer, leaves ret null, so
        // callers get null and must check for it.
        String  ret = null;

        // Switching on a null answ throws NullPointerException, because a Java switch on an enum
        // calls ordinal().
        switch (answ)
        {
            case ANSW_WRONG_MDM:
                // Each lookup goes through App.getContext(), so the app context has to be set up
                // before this method runs.
                ret = App.getContext().getString(R.string.act_kpt_sim_err_modem);
                break;

            case ANSW_SIM_ERR:
                ret = App.getContext().getString(R.string.act_kpt_sim_err_sim);
                break;

            case ANSW_QUAL_ERR:
                ret = App.getContext().getString(R.string.act_kpt_sim_err_quality);
                break;

            case ANSW_GSM_ERR:
                ret = App.getContext().getString(R.string.act_kpt_sim_err_gsm);
                break;

            case ANSW_GPRS_ERR:
                ret = App.getContext().getString(R.string.act_kpt_sim_err_gprs);
                break;

            case ANSW_IP_ERR:
                ret = App.getContext().getString(R.string.act_kpt_sim_err_ip);
                break;

            case ANSW_SOCKET_ERR:
                ret = App.getContext().getString(R.string.act_kpt_sim_err_socket);
                break;

            case ANSW_CFG_ERR:
                ret = App.getContext().getString(R.string.act_kpt_sim_err_send_configuration);
                break;

            case ANSW_SEND_ERR:
                ret = App.getContext().getString(R.string.act_kpt_sim_err_send_data);
                break;

            case ANSW_HTTP_ERR:
                ret = App.getContext().getString(R.string.act_kpt_sim_err_http);
                break;

            case ANSW_TEST_ERR:
                ret = App.getContext().getString(R.string.act_kpt_sim_err_test);
                break;

            case ANSW_OPR_ERR:
                ret = App.getContext().getString(R.string.act_kpt_sim_err_search_operators);
                break;

            // The CREG and CGREG answers map to separate denial messages, kept apart from the GSM
            // and GPRS errors above.
            case ANSW_CREG_ERR:
                ret = App.getContext().getString(R.string.act_kpt_sim_err_creg_denied);
                break;

            case ANSW_CGREG_ERR:
                ret = App.getContext().getString(R.string.act_kpt_sim_err_cgreg_denied);
                break;

            case ANSW_MDM_OFF_ERR:
                ret = App.getContext().getString(R.string.act_kpt_sim_err_modem_off);
                break;
        }

        // Either the resolved message, or null when answ had no case.
        return ret;
    }
}
