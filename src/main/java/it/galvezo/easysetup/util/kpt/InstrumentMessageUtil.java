package it.galvezo.easysetup.util.kpt;

import android.content.Context;
import android.content.res.Resources;

import it.galvezo.easysetup.core.App;

/**
 * Turns the instrument's coded strings into readable text. Every "$NN$" token (digits between two
 * '$') is replaced by the string resource msg_kpt_instrument_NN, digits taken as written; the rest
 * of the text is kept. For example "$13$:$1$:[OK]" gives the two messages joined by ":" and
 * followed by ":[OK]". Plain text passes unchanged.
 */
public class InstrumentMessageUtil {

    private static final String RESOURCE_PREFIX = "msg_kpt_instrument_";

    private final Context context;

    public InstrumentMessageUtil() {
        this.context = App.getContext();
    }

    /**
     * A token with no matching resource is left as it is. Null gives "".
     */
    public String decodeInstrumentMessage(String message) {
        if (message == null) {
            return "";
        }
        if (message.indexOf('$') == -1) {
            return message;
        }

        StringBuilder sb = new StringBuilder(message.length() * 2);
        int i = 0;
        while (i < message.length()) {
            char c = message.charAt(i);
            if (c == '$') {
                int end = message.indexOf('$', i + 1);
                if (end > i + 1 && isDigits(message, i + 1, end)) {
                    String code = message.substring(i + 1, end);
                    String text = getMessage(code);
                    sb.append(text != null ? text : message.substring(i, end + 1));
                    i = end + 1;
                    continue;
                }
            }
            sb.append(c);
            i++;
        }
        return sb.toString();
    }

    /**
     * The text of msg_kpt_instrument_{code}, or null when there is no such string.
     */
    private String getMessage(String code) {
        Context ctx = context != null ? context : App.getContext();
        if (ctx == null) {
            return null;
        }
        Resources res = ctx.getResources();
        int id = res.getIdentifier(RESOURCE_PREFIX + code, "string", ctx.getPackageName());
        if (id == 0) {
            return null;
        }
        try {
            return res.getString(id);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    private static boolean isDigits(String s, int begin, int end) {
        for (int i = begin; i < end; i++) {
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
