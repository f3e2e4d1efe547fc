/*
 * Describes an RS485 configuration structure of thirteen integer fields in U8, U16 and S16 types,
 * plus the SQL to create or drop its table. validate checks the fields in the order the
 * constructor adds them and applies two policies. Some out-of-range values are quietly replaced by
 * a fixed value through setValue. V_MIN, V_MAX, DAMPING and PERMANENCE instead raise
 * StructureFieldInvalidException with a localized message built from a Context captured when the
 * class loads.
 */
package it.galvezo.easysetup.dao.entity.kpt.structures;

import android.content.Context;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.core.App;
import it.galvezo.easysetup.dao.bean.kpt.FwInfo;
import it.galvezo.easysetup.dao.entity.kpt.Structure;
import it.galvezo.easysetup.dao.enumeration.Instrument;
import it.galvezo.easysetup.service.kpt.Field;
import it.galvezo.easysetup.service.kpt.FieldFormat;
import it.galvezo.easysetup.service.kpt.FieldType;
import it.galvezo.easysetup.service.kpt.exception.StructureFieldInvalidException;

import java.util.Map;

public class Rs485KdoStruct extends Structure  {

    public static final String FIELD_V_SOUND          = "V_SOUND";
    public static final String FIELD_BEAM_ANGLE       = "BEAM_ANGLE";
    public static final String FIELD_SEND_FREQUENCY   = "SEND_FREQUENCY";
    public static final String FIELD_V_MIN            = "V_MIN";
    public static final String FIELD_V_MAX            = "V_MAX";
    public static final String FIELD_DAMPING          = "DAMPING";
    public static final String FIELD_BUFFER_SIZE      = "BUFFER_SIZE";
    public static final String FIELD_MIN_Q_DIR       = "MIN_Q_DIR";
    public static final String FIELD_PEAK_WIDTH    = "PEAK_WIDTH";
    public static final String FIELD_MIN_Q_HP        = "MIN_Q_HP";
    public static final String FIELD_PERMANENCE       = "PERMANENCE";
    public static final String FIELD_AMPLIFICATION    = "AMPLIFICATION";
    public static final String FIELD_CTRL_BITS        = "CTRL_BITS";

    private static final Context ctx = App.getContext();

    public static final String TABLE_NAME         = "KPT_" + Rs485KdoStruct.class.getSimpleName();
    public static final String SQL_CREATE_TABLE   = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" + SQLGetColumns() + ");";
    public static final String SQL_DELETE_TABLE   = "DROP TABLE IF EXISTS " + TABLE_NAME + ";";

    public Rs485KdoStruct() {
        this(Instrument.GENERIC, null);
    }
    public Rs485KdoStruct(Rs485KdoStruct s) {
        super(s);
    }
    /**
     * BEAM_ANGLE, V_MIN, V_MAX and AMPLIFICATION are signed S16, so the negative bounds that
     * validate checks can be stored.
     */
    public Rs485KdoStruct(Instrument i, FwInfo fwInfo) {
        super(i, fwInfo);
        this.addBaseField(new Field(FieldType.U16,  FIELD_V_SOUND,            FieldFormat.INTEGER, 1));
        this.addBaseField(new Field(FieldType.S16,  FIELD_BEAM_ANGLE,         FieldFormat.INTEGER, 1));
        this.addBaseField(new Field(FieldType.U16,  FIELD_SEND_FREQUENCY,     FieldFormat.INTEGER, 1));
        this.addBaseField(new Field(FieldType.S16,  FIELD_V_MIN,              FieldFormat.INTEGER, 1));
        this.addBaseField(new Field(FieldType.S16,  FIELD_V_MAX,              FieldFormat.INTEGER, 1));
        this.addBaseField(new Field(FieldType.U16,  FIELD_DAMPING,            FieldFormat.INTEGER, 1));
        this.addBaseField(new Field(FieldType.U16,  FIELD_BUFFER_SIZE,        FieldFormat.INTEGER, 1));
        this.addBaseField(new Field(FieldType.U8,  FIELD_MIN_Q_DIR,          FieldFormat.INTEGER, 1));
        this.addBaseField(new Field(FieldType.U8,  FIELD_PEAK_WIDTH,       FieldFormat.INTEGER, 1));
        this.addBaseField(new Field(FieldType.U8,  FIELD_MIN_Q_HP,           FieldFormat.INTEGER, 1));
        this.addBaseField(new Field(FieldType.U8,  FIELD_PERMANENCE,          FieldFormat.INTEGER, 1));
        this.addBaseField(new Field(FieldType.S16,  FIELD_AMPLIFICATION,       FieldFormat.INTEGER, 1));
        this.addBaseField(new Field(FieldType.U16,  FIELD_CTRL_BITS,           FieldFormat.INTEGER, 1));
    }
    @Override
    public void validate(Map<String, Object> composedFields) throws StructureFieldInvalidException {
        // Checks run top to bottom and stop at the first exception. Resets already made stay in
        // place, while later fields are neither checked nor reset; for example, BUFFER_SIZE is
        // untouched after DAMPING fails.
        try {
            // A V_SOUND outside 100..10000, e.g. 50, is replaced by 1483 instead of being
            // rejected.
            int val = (int) getValue(FIELD_V_SOUND);
            if (val < 100 || val > 10000)
                setValue(FIELD_V_SOUND, 1483, null);
            // A BEAM_ANGLE of -10 or 901 becomes 450, and SEND_FREQUENCY below uses the same
            // 100..10000 range as V_SOUND with 1000 as its replacement.
            val = (int) getValue(FIELD_BEAM_ANGLE);
            if (val < 0 || val > 900)
                setValue(FIELD_BEAM_ANGLE, 450, null);
            val = (int) getValue(FIELD_SEND_FREQUENCY);
            if (val < 100 || val > 10000)
                setValue(FIELD_SEND_FREQUENCY, 1000, null);
            // V_MIN must lie in -6000..0. A V_MIN of 1 throws, and both bounds are formatted into
            // the message.
            val = (int) getValue(FIELD_V_MIN);
            if (val < -6000 || val > 0) {
                String msg = ctx.getString(R.string.exc_kpt_integer_value_not_in_range, -6000, 0);
                throw new StructureFieldInvalidException(FIELD_V_MIN, msg);
            }
            val = (int) getValue(FIELD_V_MAX);
            if (val < 0 || val > 6000) {
                String msg = ctx.getString(R.string.exc_kpt_integer_value_not_in_range, 0, 6000);
                throw new StructureFieldInvalidException(FIELD_V_MAX, msg);
            }
            // DAMPING above 200 throws rather than being reset, unlike BUFFER_SIZE just after it.
            val = (int) getValue(FIELD_DAMPING);
            if (val < 0 || val > 200) {
                String msg = ctx.getString(R.string.exc_kpt_integer_value_not_in_range, 0, 200);
                throw new StructureFieldInvalidException(FIELD_DAMPING, msg);
            }
            val = (int) getValue(FIELD_BUFFER_SIZE);
            // A BUFFER_SIZE of 5 or 300 becomes 200.
            if (val < 10 || val > 250)
                setValue(FIELD_BUFFER_SIZE, 200, null);
            val = (int) getValue(FIELD_MIN_Q_DIR);
            if (val < 10 || val > 80)
                setValue(FIELD_MIN_Q_DIR, 20, null);
            val = (int) getValue(FIELD_PEAK_WIDTH);
            // Only 10, 20 and 30 are accepted, so 15 or 25 becomes 20.
            if (val != 10 && val != 20 && val!= 30)
                setValue(FIELD_PEAK_WIDTH, 20, null);
            val = (int) getValue(FIELD_MIN_Q_HP);
            if (val < 10 || val > 30)
                setValue(FIELD_MIN_Q_HP, 20, null);
            val = (int) getValue(FIELD_PERMANENCE);
            // PERMANENCE is the last field that throws; 61 fails with the bounds 0 and 60 in the
            // message.
            if (val < 0 || val > 60) {
                String msg = ctx.getString(R.string.exc_kpt_integer_value_not_in_range, 0, 60);
                throw new StructureFieldInvalidException(FIELD_PERMANENCE, msg);
            }
            val = (int) getValue(FIELD_AMPLIFICATION);
            // Values out of range on either side become the upper bound, so both -60 and 600 end
            // up as 550.
            if (val < -50 || val > 550)
                setValue(FIELD_AMPLIFICATION, 550, null);
            val = (int) getValue(FIELD_CTRL_BITS);
            // CTRL_BITS is U16, but anything above 7, e.g. 8, is replaced by 7.
            if (val < 0 || val > 7)
                setValue(FIELD_CTRL_BITS, 7, null);
        } catch (StructureFieldInvalidException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
