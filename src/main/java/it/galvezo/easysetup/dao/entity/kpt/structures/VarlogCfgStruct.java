/*
 * Builds one VarCfgStruct per loggable variable of the instrument, naming each nested field after
 * the variable's log-struct enum constant. The variable list comes from an uninitialized VarsUtil
 * instance for the same instrument and firmware, in its sorted order. validate is overridden with
 * an empty body, so saving this structure checks nothing itself.
 */
package it.galvezo.easysetup.dao.entity.kpt.structures;

import it.galvezo.easysetup.dao.bean.kpt.FwInfo;
import it.galvezo.easysetup.dao.entity.kpt.Structure;
import it.galvezo.easysetup.dao.enumeration.Instrument;
import it.galvezo.easysetup.service.kpt.VarInfo;
import it.galvezo.easysetup.service.kpt.exception.StructureFieldInvalidException;
import it.galvezo.easysetup.util.kpt.VarsUtil;

import java.util.Map;

public class VarlogCfgStruct extends Structure{
	public static final String TABLE_NAME = "KPT_" + VarlogCfgStruct.class.getSimpleName();
	
	public static final String SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" + SQLGetColumns() + ");";
	public static final String SQL_DELETE_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME + ";";
	
	public VarlogCfgStruct() {
		this(Instrument.GENERIC, null);
	}
	public VarlogCfgStruct(VarlogCfgStruct t) {
		super(t);
	}
	public VarlogCfgStruct(Instrument instrument, FwInfo fwInfo) {
		super(instrument, fwInfo);
		// RS485 standard vars get no config struct
		for(VarInfo varInfo : VarsUtil.getUninitializedInstance(instrument, fwInfo).getSortedVarlogVars()) {
			if(varInfo.getVarType() != VarInfo.VarType.RS485_STND)
				addStructField(new VarCfgStruct(instrument, fwInfo), varInfo.getVarLogStructField().name());
		}
	}
	
	@Override
	public void validate(Map<String, Object> saveParams) throws StructureFieldInvalidException {
	}
	}
