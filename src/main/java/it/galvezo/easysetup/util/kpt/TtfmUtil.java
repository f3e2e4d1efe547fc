/*
 * Models the setup menus of a device driven through its LCD and keypad: a fixed table of TtfmMenu
 * entries built in the constructor, each with a numeric index, the exact label the display shows,
 * a string resource and a value type. Readings come in through setMenuValueFromLCD (a 40-character
 * display line) or setMenuValue (user text), which parse the text by value type and store the
 * value and a validity flag on the matching entry. getValueKeySequence turns a stored value back
 * into the key codes to press. isEnabled and isDisabled make one menu's availability depend on the
 * stored position of another, so those menus must be read first.
 */
package it.galvezo.easysetup.util.kpt;

import android.util.Log;

import androidx.annotation.VisibleForTesting;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.service.kpt.TtfmMenu;
import it.galvezo.easysetup.service.kpt.TtfmMenuValue;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

public class TtfmUtil {

    private static final String TAG                                 = "TtfmUtil";

    /**
     * Menu indices shared by the table entries, the lookups and the enable/disable conditions; the
     * numbers have gaps, and only the indices that the constructor registers can be looked up.
     */
    public static final  int    MENU_CIRCUMFERENCE                  = 10;
    public static final  int    MENU_EXTERNAL_DIAMETER              = 11;
    public static final  int    MENU_THICKNESS                      = 12;
    public static final  int    MENU_INTERNAL_DIAMETER              = 13;
    public static final  int    MENU_PIPE_MATERIAL                  = 14;
    public static final  int    MENU_PIPE_SOUND_SPEED               = 15;
    public static final  int    MENU_COATING_MATERIAL               = 16;
    public static final  int    MENU_COATING_SOUND_SPEED            = 17;
    public static final  int    MENU_COATING_THICKNESS              = 18;
    public static final  int    MENU_LIQUID_TYPE                    = 20;
    public static final  int    MENU_LIQUID_SOUND_SPEED             = 21;
    public static final  int    MENU_TRANSDUCER_TYPE                = 23;
    public static final  int    MENU_MOUNTING_MODE                  = 24;
    public static final  int    MENU_TRANSDUCER_DISTANCE            = 25;
    public static final  int    MENU_HOLD_LOW_SIGNAL                = 28;
    public static final  int    MENU_EMPTY_PIPE                     = 29;
    public static final  int    MENU_MEASURE_SYSTEM                 = 30;
    public static final  int    MENU_MEASURE_UNIT                   = 31;
    public static final  int    MENU_TOTE_MULTIPLIER                = 33;
    public static final  int    MENU_TOTE_NET                       = 34;
    public static final  int    MENU_TOTE_POSITIVE                  = 35;
    public static final  int    MENU_TOTE_NEGATIVE                  = 36;
    public static final  int    MENU_RESET_TOTE                     = 37;
    public static final  int    MENU_LANGUAGE                       = 39;
    public static final  int    MENU_DAMPING                        = 40;
    public static final  int    MENU_LOW_FLOW_CUTOFF                = 41;
    public static final  int    MENU_ZERO_SET                       = 42;
    public static final  int    MENU_SCALE_FACTOR                   = 45;
    public static final  int    MENU_LOCK_STATE                     = 47;
    public static final  int    MENU_OUTPUT_SETTING                 = 55;
    public static final  int    MENU_OUTPUT_ZERO_SCALE              = 56;
    public static final  int    MENU_OUTPUT_FULL_SCALE              = 57;

    /**
     * Fixed display texts kept for comparison with LCD output; MENU_STR_TOTE_OFF is also the label
     * of the first choice in the three totaliser menus.
     */
    public static final String  MENU_LBL_LANGUAGE_1                  = "Language   DIL";
    public static final String  MENU_LBL_LANGUAGE_2                  = "Language   LINGUA";
    public static final String  MENU_ZERO_SET_NORMAL_PREFIX         = "PORT.";
    public static final String  MENU_ZERO_SET_NORMAL_READING        = "*R";
    public static final String  MENU_ZERO_SET_FLOW_ERR              = "Q NO IN STOP";
    public static final String  MENU_ZERO_SET_END                   = "SETTAGG. ZERO FINITO";
    public static final String  MENU_LBL_LOCK_STATE                 = "BLOCCO SISTEMA";
    public static final String  MENU_STR_LOCK_STATE_UNLOCKED        = "oooo SBLOCCATO  oooo";
    public static final String  MENU_STR_TOTE_OFF                    = "SPENTO";

    /**
     * Single-byte key codes used to build keypad sequences.
     */
    public static final byte    KEY_DOT                             = 0x2E;
    public static final byte    KEY_0                               = 0x30;
    public static final byte    KEY_1                               = 0x31;
    public static final byte    KEY_2                               = 0x32;
    public static final byte    KEY_3                               = 0x33;
    public static final byte    KEY_4                               = 0x34;
    public static final byte    KEY_5                               = 0x35;
    public static final byte    KEY_6                               = 0x36;
    public static final byte    KEY_7                               = 0x37;
    public static final byte    KEY_8                               = 0x38;
    public static final byte    KEY_9                               = 0x39;
    /**
     * Digit keys ordered so that KEY_NMBR[d] is the key for digit d, which lets callers index it
     * with a digit value or a choice number from 0 to 9.
     */
    public static final byte    KEY_NMBR[]                          = {KEY_0,KEY_1,KEY_2,KEY_3,KEY_4,
                                                                       KEY_5,KEY_6,KEY_7,KEY_8,KEY_9};
    public static final byte    KEY_CANC                            = 0x0E;
    public static final byte    KEY_ESC                             = 0x14;
    public static final byte    KEY_ENTER                           = 0x0D;
    public static final byte    KEY_MINUS                           = 0x02;
    public static final byte    KEY_MENU                            = 0x06;
    public static final byte    KEY_UP                              = 0x0A;
    public static final byte    KEY_DN                              = 0x02;

    /**
     * Built once by the constructor and never replaced; every lookup scans this list, and values
     * parsed later are stored on its entries.
     */
    private ArrayList<TtfmMenu> menus;

    /**
     * Returns the live list itself, so changes made by a caller show up in every later lookup and
     * key sequence.
     */
    public ArrayList<TtfmMenu> getMenus() {
        return menus;
    }

    /**
     * Parses one full display line, whose first 20 characters hold the menu label and whose rest
     * holds the value, and stores the result on the menu with the given index. It throws on a line
     * shorter than 40 characters, an unknown index or a label mismatch; a value that does not
     * parse does not throw but is stored as a type-specific placeholder with the valid flag
     * cleared.
     */
    public void setMenuValueFromLCD(int menuIndex, String lcdString) throws Exception {

        if(lcdString.length() < 40) {
            throw new Exception("Invalid string lenght");
        }

        TtfmMenu menu       = getTtfmMenuFromIndex(menuIndex);
        Object   menuValue  = 0;
        boolean  menuValid  = false;
        // Both halves are trimmed, so padding on the display does not affect the label comparison
        // or value parsing.
        String   lcdIndex   = lcdString.substring(0,20).trim();
        String   lcdValue   = lcdString.substring(20).trim();
        String   strMenuVal = "";

        // Guards against storing a value under the wrong menu when the display is not showing the
        // expected page; the label must equal the table label exactly after trimming.
        if(menu.getLabel().equals(lcdIndex) == false) {
            throw new Exception("Menu index doesn't match with label readed");
        }

        strMenuVal = lcdValue.trim();
        // Placeholders on parse failure differ by type: DOUBLE stores null, INTEGER stores 0, and
        // both selection types store -1, a position that no choice list uses.
        switch (menu.getVarType()) {
            case DOUBLE : {
                try {
                    menuValue  = doubleFromString(strMenuVal);
                    menuValid  = true;
                } catch (Exception e) {
                    menuValue  = null;
                    menuValid  = false;
                }
                break;
            }
            case INTEGER : {
                try {
                    menuValue  = integerFromString(strMenuVal);
                    menuValid  = true;
                } catch (Exception e) {
                    menuValue  = new Integer(0);
                    menuValid  = false;
                }
                break;
            }
            case MULTI_SELECT : {
                try {
                    menuValue  = positionFromString(strMenuVal, menuIndex);
                    menuValid  = true;
                } catch (Exception e) {
                    menuValue  = new Integer(-1);
                    menuValid  = false;
                }
                break;
            }
            // A combined reading such as "l/h" is stored as 1*100 + 2 = 102, not as a position in
            // the admitted list.
            case MULTI_SELECT_COMBINED : {
                try {
                    menuValue  = positionFromCombinedString(strMenuVal, menuIndex);
                    menuValid  = true;
                } catch (Exception e) {
                    menuValue  = new Integer(-1);
                    menuValid  = false;
                }
                break;
            }
            // Any other value type stores an empty string and leaves the valid flag false.
            default : menuValue = "";
        }

        // Value and flag are both overwritten on every call, so a failed read replaces a
        // previously valid value.
        menu.setValue(menuValue);
        menu.setValid(menuValid);
    }

    /**
     * Stores a value typed by the user rather than read from the display, so the text is parsed
     * with the plain Double and Integer parsers and no label check is made. On a parse failure the
     * selection types keep the initial value 0 while the flag is cleared, unlike
     * setMenuValueFromLCD.
     */
    public void setMenuValue(int menuIndex, String menuValueString) throws Exception {

        TtfmMenu menu       = getTtfmMenuFromIndex(menuIndex);
        Object   menuValue  = 0;
        boolean  menuValid  = false;

        switch (menu.getVarType()) {
            case DOUBLE : {
                try {
                    menuValue  = Double.valueOf(menuValueString);
                    menuValid  = true;
                } catch (Exception e) {
                    menuValue  = null;
                    menuValid  = false;
                }
                break;
            }
            case INTEGER : {
                try {
                    menuValue  = Integer.valueOf(menuValueString);
                    menuValid  = true;
                } catch (Exception e) {
                    menuValue  = new Integer(0);
                    menuValid  = false;
                }
                break;
            }
            case MULTI_SELECT : {
                try {
                    menuValue  = Integer.valueOf(menuValueString);
                    // A negative position is stored as given but flagged invalid, matching the -1
                    // placeholder used for bad display readings.
                    if((Integer)menuValue < 0) {
                        menuValid = false;
                    } else {
                        menuValid = true;
                    }
                } catch (Exception e) {
                    menuValid  = false;
                }
                break;
            }
            // Expects the already combined number, for example "102" for volume 1 and time 2; only
            // parsing is checked, not the range.
            case MULTI_SELECT_COMBINED : {
                try {
                    menuValue  = Integer.valueOf(menuValueString);
                    menuValid  = true;
                } catch (Exception e) {
                    menuValid  = false;
                }
                break;
            }
            default : menuValue = "";
        }

        menu.setValue(menuValue);
        menu.setValid(menuValid);
    }

    /**
     * Reads the leading numeric part of a display value. Characters are collected from the start
     * while they are digits, '-', 'e', 'E' or '.', and collection stops at the first other
     * character, so a trailing unit is dropped. A trailing 'e' or 'E' is then removed. For example
     * "12.5e mm" collects "12.5e", drops the 'e' and returns 12.5. It throws if no leading
     * character qualifies, and the Double constructor throws a NumberFormatException on collected
     * text that is not a number.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    public Double doubleFromString(String lcdString) throws Exception {

        String handledString = lcdString.trim();
        String tempString = "";

        //see if is a double
        for(int i = 0; i < handledString.length(); i++) {
            char charAtI = handledString.charAt(i);
            boolean cond_0_9 = (charAtI >= '0') && (charAtI <= '9');
            boolean cond_invalid = (charAtI == '-') || (charAtI == 'e') || (charAtI == 'E') || (charAtI == '.');
            if(cond_0_9 || cond_invalid) {
                tempString += charAtI;
            } else {
                break;
            }
        }

        // An empty collection means the value starts with a non-numeric character, for example a
        // text choice shown on a numeric menu.
        if(tempString.length() == 0) {
            throw new Exception("Invalid lcd string");
        }

        //remove 'e' at the end
        boolean cond_last_letter = (tempString.charAt(tempString.length()-1) == 'e') || (tempString.charAt(tempString.length()-1) == 'E');
        if(cond_last_letter){
            tempString = tempString.substring(0, tempString.length()-1);
        }

        return new Double(tempString);
    }

    /**
     * Removes every character except digits and dots, then parses what is left, so "25 s" yields
     * 25. A '-' is removed too, and text keeping a dot such as "1.5", or with no digits at all,
     * makes the Integer constructor throw a NumberFormatException.
     */
    @VisibleForTesting
    public Integer integerFromString(String lcdString) throws Exception {

        String tempStr = lcdString;

        tempStr = tempStr.replaceAll("[^\\d.]", "");

        return new Integer(tempStr);
    }

    /**
     *
     * @param lcdString String readed from LCD
     * @param menuIndex Menu index
     * @return Zero-based position according to admitted values in menu
     */
    private Integer positionFromString(String lcdString, int menuIndex) throws Exception {

        // Matching is on the full display text of each choice, and the result is the list
        // position, not the choice index: "ACQUA CALDA A 125C" in the liquid menu gives 2 although
        // its index is 15.
        ArrayList<TtfmMenuValue> menuValuesList = getTtfmMenuFromIndex(menuIndex).getAdmittedValues();

        for(int i = 0; i < menuValuesList.size(); i++) {
            if(lcdString.equals(menuValuesList.get(i).getLabel())) {
                return i;
            }
        }
        throw new Exception("Invalid value: "+lcdString);
    }

    /**
     *
     * @param lcdString String readed from LCD
     * @param menuIndex Menu index
     * @return Combined position: volume unit * 100 + time unit
     */
    private Integer positionFromCombinedString(String lcdString, int menuIndex) throws Exception {

        // The returned menu is discarded; the call only makes an unknown index throw before
        // parsing.
        getTtfmMenuFromIndex(menuIndex);
        // The display shows volume and time units separated by a slash, for example "m3/h"; text
        // without exactly one slash yields other than two parts and is rejected below.
        String[] volTimSeq = lcdString.split("/");
        int      pos = 0;

        if(volTimSeq.length != 2) {
            throw new Exception("Invalid value: "+lcdString);
        }
        // Volume unit gives the hundreds: m3 is 0 and l is 1.
        switch (volTimSeq[0]) {
            case "m3" : {   pos += 0*100;
                            break;
            }
            case "l"  : {   pos += 1*100;
                            break;
            }
            default : throw new Exception("Invalid volume value: "+volTimSeq[0]);
        }
        // Time unit gives the units digit: s is 0, m is 1 and h is 2, so "m3/m" gives 1 and "l/s"
        // gives 100.
        switch (volTimSeq[1]) {
            case "s"  : {   pos += 0;
                            break;
            }
            case "m"  : {   pos += 1;
                            break;
            }
            case "h"  : {   pos += 2;
                            break;
            }
            default : throw new Exception("Invalid volume value: "+volTimSeq[1]);
        }
        return pos;
    }

    /**
     * Linear search over the table returning the first entry with the index; an index with no
     * entry throws instead of returning null.
     */
    public TtfmMenu getTtfmMenuFromIndex(int menuIndex) throws Exception {

        for(TtfmMenu menu: menus) {
            if(menu.getIndex() == menuIndex) {
                return menu;
            }
        }
        throw new Exception("Invalid menu index");
    }

    public String getDoubleMenuValueAsText(int menuIndex) throws Exception {
        return getDoubleMenuValueAsText(getTtfmMenuFromIndex(menuIndex));
    }
    /**
     * Casts the stored value, so a menu holding a non-Double value throws ClassCastException; a
     * null value, the DOUBLE failure placeholder, is shown as an empty string.
     */
    public String getDoubleMenuValueAsText(TtfmMenu menu) throws Exception {

        Double val = (Double)menu.getValue();

        if(val == null) {
            return "";
        }

        return String.valueOf(val);
    }

    public String getIntegerMenuValueAsText(int menuIndex) throws Exception {
        return getIntegerMenuValueAsText(getTtfmMenuFromIndex(menuIndex));
    }
    /**
     * Same pattern as the double variant; an INTEGER menu that failed to parse holds 0 rather than
     * null, so it prints "0".
     */
    public String getIntegerMenuValueAsText(TtfmMenu menu) throws Exception {

        Integer val = (Integer)menu.getValue();

        if(val == null) {
            return "";
        }

        return String.valueOf(val);
    }

    public int getPositionMenuValue(int menuIndex) throws Exception {
        return getPositionMenuValue(getTtfmMenuFromIndex(menuIndex));
    }
    /**
     * Unboxes the stored value, which is -1 after a failed selection read; a null value throws
     * NullPointerException and a non-Integer value throws ClassCastException.
     */
    public int getPositionMenuValue(TtfmMenu menu) {
        return (Integer) menu.getValue();
    }

    /**
     * Builds the key presses that enter the menu's stored value. The first switch turns the value
     * into text or into selection numbers, logging and swallowing conversion errors; the second
     * switch maps that into key codes. Unknown types and negative combined positions return an
     * empty list.
     */
    public static ArrayList<Byte> getValueKeySequence(TtfmMenu menu) {

        ArrayList<Byte> keySeq       = new ArrayList<>();
        String          tempStr      = "";
        Integer         selectedPos  = 0;
        Integer         selectedVol  = 0;
        Integer         selectedTim  = 0;

        switch (menu.getVarType()) {
            case INTEGER : {
                try {
                    tempStr   = String.valueOf((Integer)menu.getValue());
                } catch (Exception e) {
                    Log.e(TAG, "Integer conversione error");
                    e.printStackTrace();
                }
                break;
            }
            case DOUBLE : {
                try {
                    Double tempD        = (Double) menu.getValue();
                    String patterString = "0";
                    // The "0" pattern disables grouping, English symbols force '.' as the decimal
                    // separator whatever the device locale, and 340 fraction digits avoid
                    // rounding. Unlike String.valueOf, which gives "1.0E-4" for 0.0001, this
                    // prints "0.0001", which contains only characters that map to keys.
                    DecimalFormat df    = new DecimalFormat(patterString, DecimalFormatSymbols.getInstance(Locale.ENGLISH));
                    df.setMaximumFractionDigits(340);
                    tempStr   = df.format(tempD);
                } catch (Exception e) {
                    Log.e(TAG, "Float conversione error");
                    e.printStackTrace();
                }
                break;
            }
            case MULTI_SELECT : {
                try {
                    int tempPos = (Integer) menu.getValue();
                    // Converts the stored list position into the choice index the device expects,
                    // for example position 2 in the liquid menu becomes 15.
                    selectedPos = menu.getAdmittedValues().get(tempPos).getIndex();
                } catch (Exception e) {
                    Log.e(TAG, "Integer conversione error");
                    e.printStackTrace();
                }
                break;
            }
            case MULTI_SELECT_COMBINED : {
                try {
                    int tempPos = (Integer) menu.getValue();
                    if(tempPos < 0) {
                        Log.e(TAG, "Invalid combined position");
                        return keySeq;
                    }
                    // Splits the combined number back into its two selections: 102 gives volume 1
                    // and time 2.
                    selectedVol = tempPos / 100;
                    selectedTim = tempPos % 100;
                } catch (Exception e) {
                    Log.e(TAG, "Integer conversione error");
                    e.printStackTrace();
                }
                break;
            }
            default : {
                Log.e(TAG, "Invalid vartype");
                return keySeq;
            }
        }
        switch (menu.getVarType()) {
            case INTEGER :
            case DOUBLE : {
                // Each character becomes one key: '.' and '-' have their own keys, and anything
                // else is taken as a digit and indexed into KEY_NMBR. For -12.5 the sequence is
                // KEY_MINUS, KEY_1, KEY_2, KEY_DOT, KEY_5.
                for(int i = 0; i < tempStr.length(); i++) {
                    switch (tempStr.charAt(i)) {
                        case '.': {
                            keySeq.add(KEY_DOT);
                            break;
                        }
                        case '-': {
                            keySeq.add(KEY_MINUS);
                            break;
                        }
                        default: {
                            int tempI = Character.getNumericValue(tempStr.charAt(i));
                            keySeq.add(KEY_NMBR[tempI]);
                        }
                    }
                }
                break;
            }
            case MULTI_SELECT : {
                // Choices 0 to 9 are entered with a single digit key.
                if(selectedPos < 10) {
                    keySeq.add(KEY_NMBR[selectedPos]);
                } else {
                    // positions above 9 are reached by scrolling down from 9
                    keySeq.add(KEY_9);
                    // One KEY_DN per step beyond 9: choice 15 gives KEY_9 followed by six KEY_DN
                    // presses.
                    for(int i = 9; i < selectedPos; i++) {
                        keySeq.add(KEY_DN);
                    }
                }
                break;
            }
            case MULTI_SELECT_COMBINED : {
                // Volume digit, ENTER, then time digit: 102 gives KEY_1, KEY_ENTER, KEY_2.
                keySeq.add(KEY_NMBR[selectedVol]);
                keySeq.add(KEY_ENTER);
                keySeq.add(KEY_NMBR[selectedTim]);
                break;
            }
            default : {
                Log.e(TAG, "Invalid vartype");
                break;
            }
        }
        return keySeq;
    }

    /**
     * Lookup by index, then the same check as the overload below.
     */
    public boolean isEnabled(int menuIndex) throws Exception {
        return isEnabled(getTtfmMenuFromIndex(menuIndex));
    }
    /**
     * Menus without an enable condition are always enabled. Otherwise the menu is enabled only
     * when the referenced menu's stored value equals the configured number, which for a selection
     * menu is a list position, not a choice index. The referenced menu must be registered and hold
     * an Integer, or this throws.
     */
    public boolean isEnabled(TtfmMenu menu) throws Exception {

        if(menu.isEnableOnCondition() == false) {
            return true;
        }

        // Unboxing a null value here throws NullPointerException, so the referenced menu should be
        // read before this check.
        int enableOnValue = (Integer)getTtfmMenuFromIndex(menu.getEnableOnMenuIndex()).getValue();

        if(menu.getEnableOnMenuValueIndex() == enableOnValue) {
            return true;
        }

        return false;
    }

    public boolean isDisabled(int menuIndex) throws Exception {
        return isDisabled(getTtfmMenuFromIndex(menuIndex));
    }
    /**
     * Mirror of isEnabled: menus without a disable condition are never disabled, and otherwise the
     * menu is disabled when the referenced menu's stored value equals the configured number.
     */
    public boolean isDisabled(TtfmMenu menu) throws Exception {

        if(menu.isDisableOnCondition() == false) {
            return false;
        }

        int disableOnValue = (Integer)getTtfmMenuFromIndex(menu.getDisableOnMenuIndex()).getValue();

        if(menu.getDisableOnMenuValueIndex() == disableOnValue) {
            return true;
        }

        return false;
    }


    /**
     * Registers the menus in display order. Each label must equal what the display shows in the
     * first 20 characters of a line after trimming, or setMenuValueFromLCD rejects the reading,
     * and each selection menu's choice labels must equal the displayed choice text. Indices with
     * no entry here, such as MENU_LANGUAGE or MENU_ZERO_SET, make every lookup throw.
     */
    public TtfmUtil() {
        menus = new ArrayList<>();

        menus.add(new TtfmMenu(MENU_CIRCUMFERENCE,
                "CIRCONFERENZA TUBO",
                R.string.act_kpt_rs485_ttfm_circumference,
                TtfmMenu.VarType.DOUBLE));

        menus.add(new TtfmMenu(MENU_EXTERNAL_DIAMETER,
                "DIAMETRO ESTER. TUBO",
                R.string.act_kpt_rs485_ttfm_external_diameter,
                TtfmMenu.VarType.DOUBLE));

        menus.add(new TtfmMenu(MENU_THICKNESS,
                "SPESSORE DEL TUBO",
                R.string.act_kpt_rs485_ttfm_pipe_thickness,
                TtfmMenu.VarType.DOUBLE));

        menus.add(new TtfmMenu(MENU_INTERNAL_DIAMETER,
                "DIAMETRO INTER. TUBO",
                R.string.act_kpt_rs485_ttfm_internal_diameter,
                TtfmMenu.VarType.DOUBLE));

        {
            // Choices are listed in display order; the list position is what gets stored, and the
            // first constructor argument is the choice number used when keying.
            TtfmMenu ttfmMenu = new TtfmMenu(MENU_PIPE_MATERIAL,
                    "MATERIALE DEL TUBO",
                    R.string.act_kpt_rs485_ttfm_pipe_material,
                    TtfmMenu.VarType.MULTI_SELECT);

            ArrayList<TtfmMenuValue> admittedValues = new ArrayList<>();

            admittedValues.add(new TtfmMenuValue(0, "0. ACCIAIO CARBONIO", 0));
            admittedValues.add(new TtfmMenuValue(1, "1. ACCIAIO INOX", 0));
            admittedValues.add(new TtfmMenuValue(2, "2. GHISA", 0));
            admittedValues.add(new TtfmMenuValue(3, "3. FERRO DOLCE", 0));
            admittedValues.add(new TtfmMenuValue(4, "4. RAME", 0));
            admittedValues.add(new TtfmMenuValue(5, "5. PVC-POLIVINILCL.", 0));
            admittedValues.add(new TtfmMenuValue(6, "6. ALLUMINIO", 0));
            admittedValues.add(new TtfmMenuValue(7, "7. FIBROCEMENTO-AMI", 0));
            admittedValues.add(new TtfmMenuValue(8, "8. FIBRA VETROEPOXY", 0));
            admittedValues.add(new TtfmMenuValue(9, "9. ALTRI MATERIALI", 0));

            ttfmMenu.setAdmittedValues(admittedValues);

            menus.add(ttfmMenu);
        }

        {
            TtfmMenu ttfmMenu = new TtfmMenu(MENU_PIPE_SOUND_SPEED,
                    "VEL.SUONO MAT. TUBO",
                    R.string.act_kpt_rs485_ttfm_pipe_sound_speed,
                    TtfmMenu.VarType.DOUBLE);
            // Enabled only when the pipe material position is 9, the last of the ten choices.
            ttfmMenu.setEnableOnCondition(true);
            ttfmMenu.setEnableOnMenuIndex(MENU_PIPE_MATERIAL);
            ttfmMenu.setEnableOnMenuValueIndex(9);

            menus.add(ttfmMenu);
        }

        {
            TtfmMenu ttfmMenu = new TtfmMenu(MENU_COATING_MATERIAL,
                    "MATER. RIV. INTERNO",
                    R.string.act_kpt_rs485_ttfm_coating_material,
                    TtfmMenu.VarType.MULTI_SELECT);

            ArrayList<TtfmMenuValue> admittedValues = new ArrayList<>();

            admittedValues.add(new TtfmMenuValue(0, "0. NESSUN RIV.INTER", 0));
            admittedValues.add(new TtfmMenuValue(1, "1. CATRAME EPOSSID.", 0));
            admittedValues.add(new TtfmMenuValue(2, "2. GOMMA", 0));
            admittedValues.add(new TtfmMenuValue(3, "3.MALTA-RIV.CEMENTO", 0));
            admittedValues.add(new TtfmMenuValue(4, "4. POLIPROPILENE", 0));
            admittedValues.add(new TtfmMenuValue(5, "5. POLISTIROLO", 0));
            admittedValues.add(new TtfmMenuValue(6, "6. POLISTIRENE", 0));
            admittedValues.add(new TtfmMenuValue(7, "7. POLIESTERE", 0));
            admittedValues.add(new TtfmMenuValue(8, "8. PE-POLIETILENE", 0));
            // Display labels are matched character for character, so this entry must keep its text
            // exactly as the display shows it.
            admittedValues.add(new TtfmMenuValue(9, "EBANITE-GOMMA DURA", 0));
            admittedValues.add(new TtfmMenuValue(10, "10.  TEFLON", 0));
            admittedValues.add(new TtfmMenuValue(11, "11. ALTRI MATERIALI", 0));

            ttfmMenu.setAdmittedValues(admittedValues);

            menus.add(ttfmMenu);
        }

        {
            TtfmMenu ttfmMenu = new TtfmMenu(MENU_COATING_SOUND_SPEED,
                    "VEL. SUONO RIVESTIM.",
                    R.string.act_kpt_rs485_ttfm_coating_sound_speed,
                    TtfmMenu.VarType.DOUBLE);
            // Enabled only at coating position 11, the last of the twelve choices.
            ttfmMenu.setEnableOnCondition(true);
            ttfmMenu.setEnableOnMenuIndex(MENU_COATING_MATERIAL);
            ttfmMenu.setEnableOnMenuValueIndex(11);

            menus.add(ttfmMenu);
        }

        {
            TtfmMenu ttfmMenu = new TtfmMenu(MENU_COATING_THICKNESS,
                    "SPSSORE RIVESTIMENTO",
                    R.string.act_kpt_rs485_ttfm_coating_thickness,
                    TtfmMenu.VarType.DOUBLE);
            // Disabled when the coating position is 0, the first choice.
            ttfmMenu.setDisableOnCondition(true);
            ttfmMenu.setDisableOnMenuIndex(MENU_COATING_MATERIAL);
            ttfmMenu.setDisableOnMenuValueIndex(0);

            menus.add(ttfmMenu);
        }

        {
            TtfmMenu ttfmMenu = new TtfmMenu(MENU_LIQUID_TYPE,
                    "TIPO DI LIQUIDO  [20",
                    R.string.act_kpt_rs485_ttfm_liquid_type,
                    TtfmMenu.VarType.MULTI_SELECT);

            ArrayList<TtfmMenuValue> admittedValues = new ArrayList<>();

            admittedValues.add(new TtfmMenuValue(0, "0. ACQUA NORMALE", 0));
            admittedValues.add(new TtfmMenuValue(1, "1. ACQUA DI MARE", 0));
            // Choice numbers need not follow list order: this entry sits at position 2 but is
            // keyed as choice 15, which getValueKeySequence reaches by scrolling down from 9.
            admittedValues.add(new TtfmMenuValue(15, "ACQUA CALDA A 125C", 0));
            admittedValues.add(new TtfmMenuValue(8, "8. ALTRI LIQUIDI", 0));

            ttfmMenu.setAdmittedValues(admittedValues);

            menus.add(ttfmMenu);
        }

        {
            TtfmMenu ttfmMenu = new TtfmMenu(MENU_LIQUID_SOUND_SPEED,
                    "VEL. SUONO NEL LIQ.",
                    R.string.act_kpt_rs485_ttfm_liquid_sound_speed,
                    TtfmMenu.VarType.DOUBLE);
            ttfmMenu.setEnableOnCondition(true);
            ttfmMenu.setEnableOnMenuIndex(MENU_LIQUID_TYPE);
            // Compared against the liquid list position, so 3 matches the fourth entry, whose
            // choice number is 8.
            ttfmMenu.setEnableOnMenuValueIndex(3);

            menus.add(ttfmMenu);
        }

        {
            TtfmMenu ttfmMenu = new TtfmMenu(MENU_TRANSDUCER_TYPE,
                    "TIPO DI TRASDUTTORI",
                    R.string.act_kpt_rs485_ttfm_transducer_type,
                    TtfmMenu.VarType.MULTI_SELECT);

            ArrayList<TtfmMenuValue> admittedValues = new ArrayList<>();

            // None of these choice numbers equal their positions; positions 1 to 3 are keyed as
            // 16, 19 and 20 by scrolling down from 9.
            admittedValues.add(new TtfmMenuValue(5, "5. INSERZIONE B(45)", 0));
            admittedValues.add(new TtfmMenuValue(16, "16.  CLAMP-ON TM-1", 0));
            admittedValues.add(new TtfmMenuValue(19, "19.  CLAMP-ON TS-2", 0));
            admittedValues.add(new TtfmMenuValue(20, "20.  CLAMP-ON TL-1", 0));

            ttfmMenu.setAdmittedValues(admittedValues);

            menus.add(ttfmMenu);
        }

        {
            TtfmMenu ttfmMenu = new TtfmMenu(MENU_MOUNTING_MODE,
                    "MONTAGGIO TRASDUTT.",
                    R.string.act_kpt_rs485_ttfm_mounting_mode,
                    TtfmMenu.VarType.MULTI_SELECT);

            ArrayList<TtfmMenuValue> admittedValues = new ArrayList<>();

            admittedValues.add(new TtfmMenuValue(0, "0. MONTAGGIO A V", 0));
            admittedValues.add(new TtfmMenuValue(1, "1. MONTAGGIO A Z", 0));
            admittedValues.add(new TtfmMenuValue(2, "2. MONT.N TUBI<DN50", 0));
            admittedValues.add(new TtfmMenuValue(3, "3. MONT.W TUBI<DN20", 0));

            ttfmMenu.setAdmittedValues(admittedValues);

            menus.add(ttfmMenu);
        }

        {
            TtfmMenu ttfmMenu = new TtfmMenu(MENU_TRANSDUCER_DISTANCE,
                    "DISTAN. MONT.TRASDUT",
                    R.string.act_kpt_rs485_ttfm_transducer_distance,
                    TtfmMenu.VarType.DOUBLE);
            // Flagged as not editable; it is still read and parsed like any other DOUBLE menu.
            ttfmMenu.setEditable(false);

            menus.add(ttfmMenu);
        }

        {
            TtfmMenu ttfmMenu = new TtfmMenu(MENU_HOLD_LOW_SIGNAL,
                    "HOLD PER BASSO SEGN.",
                    R.string.act_kpt_rs485_ttfm_hold_low_signal,
                    TtfmMenu.VarType.MULTI_SELECT);

            ArrayList<TtfmMenuValue> admittedValues = new ArrayList<>();

            admittedValues.add(new TtfmMenuValue(0, "NO", 0));
            admittedValues.add(new TtfmMenuValue(1, "SI", 0));

            ttfmMenu.setAdmittedValues(admittedValues);

            menus.add(ttfmMenu);
        }

        menus.add(new TtfmMenu(MENU_EMPTY_PIPE,
                "SETTAGGIO TUBO VUOTO",
                R.string.act_kpt_rs485_ttfm_empty_pipe,
                TtfmMenu.VarType.INTEGER));

        {
            TtfmMenu ttfmMenu = new TtfmMenu(MENU_MEASURE_SYSTEM,
                    "SEL. UNITA'MISURA",
                    R.string.act_kpt_rs485_ttfm_measure_sytem,
                    TtfmMenu.VarType.MULTI_SELECT);

            ArrayList<TtfmMenuValue> admittedValues = new ArrayList<>();

            // Only one choice is listed, so any other display text for this menu fails the label
            // match and is stored as -1.
            admittedValues.add(new TtfmMenuValue(0, "0. METRICO", 0));

            ttfmMenu.setAdmittedValues(admittedValues);

            menus.add(ttfmMenu);
        }

        {
            TtfmMenu ttfmMenu = new TtfmMenu(MENU_MEASURE_UNIT,
                    "UNITA'MIS. Q ISTANT.",
                    R.string.act_kpt_rs485_ttfm_measure_units,
                    TtfmMenu.VarType.MULTI_SELECT_COMBINED);

            ArrayList<TtfmMenuValue> admittedValues = new ArrayList<>();

            // For this combined menu the choice list is not used when parsing, which reads the
            // unit text around the slash instead, nor when keying, which uses the two digits of
            // the stored number.
            admittedValues.add(new TtfmMenuValue(0,"METRI CUBI  (m3)", 0));
            admittedValues.add(new TtfmMenuValue(1,"LITRI       (l)", 0));
            admittedValues.add(new TtfmMenuValue(100,"/SEC.", 0));
            admittedValues.add(new TtfmMenuValue(101,"/MIN.", 0));
            admittedValues.add(new TtfmMenuValue(102,"/ORA", 0));

            ttfmMenu.setAdmittedValues(admittedValues);

            menus.add(ttfmMenu);
        }

        {
            TtfmMenu ttfmMenu = new TtfmMenu(MENU_TOTE_MULTIPLIER,
                    "FATT.MOLTIP.TOTALIZ.",
                    R.string.act_kpt_rs485_ttfm_tote_multiplier,
                    TtfmMenu.VarType.MULTI_SELECT);

            ArrayList<TtfmMenuValue> admittedValues = new ArrayList<>();

            // Positions 0 to 7 coincide with the choice numbers, so each is keyed with one digit.
            admittedValues.add(new TtfmMenuValue(0, "0.   x0.001(1e-3)", 0));
            admittedValues.add(new TtfmMenuValue(1, "1.   x0.01", 0));
            admittedValues.add(new TtfmMenuValue(2, "2.   x0.1", 0));
            admittedValues.add(new TtfmMenuValue(3, "3.   x1", 0));
            admittedValues.add(new TtfmMenuValue(4, "4.   x10", 0));
            admittedValues.add(new TtfmMenuValue(5, "5.   x100", 0));
            admittedValues.add(new TtfmMenuValue(6, "6.   x1000", 0));
            admittedValues.add(new TtfmMenuValue(7, "7.   x10000(1E+4)", 0));

            ttfmMenu.setAdmittedValues(admittedValues);

            menus.add(ttfmMenu);
        }

        {
            TtfmMenu ttfmMenu = new TtfmMenu(MENU_TOTE_NET,
                    "TOTALIZZAZ.NETTA TOT",
                    R.string.act_kpt_rs485_ttfm_tote_net,
                    TtfmMenu.VarType.MULTI_SELECT);

            ArrayList<TtfmMenuValue> admittedValues = new ArrayList<>();

            // The off label is shared with MENU_STR_TOTE_OFF so display text and constant stay in
            // step for all three totaliser menus.
            admittedValues.add(new TtfmMenuValue(0, MENU_STR_TOTE_OFF, 0));
            admittedValues.add(new TtfmMenuValue(1, "ACCESO", 0));

            ttfmMenu.setAdmittedValues(admittedValues);

            menus.add(ttfmMenu);
        }

        {
            TtfmMenu ttfmMenu = new TtfmMenu(MENU_TOTE_POSITIVE,
                    "TOTALIZZAZ. POSITIVA",
                    R.string.act_kpt_rs485_ttfm_tote_positive,
                    TtfmMenu.VarType.MULTI_SELECT);

            ArrayList<TtfmMenuValue> admittedValues = new ArrayList<>();

            admittedValues.add(new TtfmMenuValue(0, MENU_STR_TOTE_OFF, 0));
            admittedValues.add(new TtfmMenuValue(1, "ACCESO", 0));

            ttfmMenu.setAdmittedValues(admittedValues);

            menus.add(ttfmMenu);
        }

        {
            TtfmMenu ttfmMenu = new TtfmMenu(MENU_TOTE_NEGATIVE,
                    "TOTALIZZAZ. NEGATIVA",
                    R.string.act_kpt_rs485_ttfm_tote_negative,
                    TtfmMenu.VarType.MULTI_SELECT);

            ArrayList<TtfmMenuValue> admittedValues = new ArrayList<>();

            admittedValues.add(new TtfmMenuValue(0, MENU_STR_TOTE_OFF, 0));
            admittedValues.add(new TtfmMenuValue(1, "ACCESO", 0));

            ttfmMenu.setAdmittedValues(admittedValues);

            menus.add(ttfmMenu);
        }

        // Stored as an integer, so the display value goes through integerFromString, which drops
        // any unit text.
        menus.add(new TtfmMenu(MENU_DAMPING,
                "SMORZAMENTO SEGNALE",
                R.string.act_kpt_rs485_ttfm_damping,
                TtfmMenu.VarType.INTEGER));

        menus.add(new TtfmMenu(MENU_LOW_FLOW_CUTOFF,
                "CUTOFF BASSA PORTATA",
                R.string.act_kpt_rs485_ttfm_low_flow_cutoff,
                TtfmMenu.VarType.DOUBLE));

        // Read with doubleFromString, so a unit suffix after the number is ignored.
        menus.add(new TtfmMenu(MENU_SCALE_FACTOR,
                "FATTORE DI SCALA",
                R.string.act_kpt_rs485_ttfm_scale_factor,
                TtfmMenu.VarType.DOUBLE));

    }
}
