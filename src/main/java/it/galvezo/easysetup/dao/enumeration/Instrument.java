/*
 * Lists the supported instrument models, each with a numeric id, a firmware name and two display
 * labels. The two static lookups map stored ids or firmware-reported names back to a constant and
 * throw when nothing matches. The predicates group models into families; GENERIC belongs to none
 * of them.
 */
package it.galvezo.easysetup.dao.enumeration;

public enum Instrument{
	GENERIC (0, "GENERIC", "Generic", "Generic"),
	KAPTOR_MINI (1, "KAPTOR MINI", "Kaptor Mini", "Kaptor Mini"),
	KAPTOR_MINI_FLOW (2, "KAPTOR MINI FLOW", "Kaptor Mini Flow", "Kaptor Mini"),
	KAPTOR_MINI_STND (3, "KAPTOR MINI STND", "Kaptor Mini Standard", "Kaptor Mini"),
	BJONG_FLOW (4, "BJONG FLOW", "Bjong Flow", "Bjong"),
	BJONG_STND (5, "BJONG STND", "Bjong Standard", "Bjong")
	;
	
	private int id;
	/**
	 * getInstrumentByFwName matches this with a case-sensitive equals, for example "KAPTOR MINI
	 * FLOW".
	 */
	private String fwName;
	private String label;
	private String shortLabel;
	
	private Instrument(int id, String fwName, String label, String shortLabel) {
		this.id = id;
		this.fwName = fwName;
		this.label = label;
		this.shortLabel = shortLabel;
	}
	
	public int getId() {
		return id;
	}
	
	public String getLabel() {
		return label;
	}
	
	public String getShortLabel() {
		return shortLabel;
	}
	
	/**
	 * A linear scan over values(): for example, 5 returns BJONG_STND and 6 throws.
	 */
	public static Instrument getInstrumentById(int id) throws Exception {
		for(Instrument instr: Instrument.values()) {
			if(instr.id == id) {
				return instr;
			}
		}
		throw new Exception("Invalid instrument id");
	}
	
	public static Instrument getInstrumentByFwName(String fwName) throws Exception {
		for(Instrument instr: Instrument.values()) {
			// A null fwName makes every equals return false, so it ends in the exception.
			if(instr.fwName.equals(fwName)) {
				return instr;
			}
		}
		throw new Exception("Invalid instrument name");
	}
	
	public boolean isFlow() {
		// Plain KAPTOR_MINI counts as a flow model, as does KAPTOR_MINI_FLOW.
		return this == KAPTOR_MINI || this == KAPTOR_MINI_FLOW || this == BJONG_FLOW;
	}
	
	public boolean isStnd() {
		return this == KAPTOR_MINI_STND || this == BJONG_STND;
	}
	
	public boolean isKaptorMini() {
		return this == KAPTOR_MINI || this == KAPTOR_MINI_FLOW || this == KAPTOR_MINI_STND;
	}
	
	public boolean isBjong() {
		return this == BJONG_FLOW || this == BJONG_STND;
	}
	
	
	public boolean isKaptorMiniFlow() {
		// The same set as isFlow, minus BJONG_FLOW.
		return this == KAPTOR_MINI || this == KAPTOR_MINI_FLOW;
	}
	
	public boolean isKaptorMiniStnd() {
		return this == KAPTOR_MINI_STND;
	}
	
	public boolean isBjongFlow() {
		return this == BJONG_FLOW;
	}
	
	public boolean isBjongStnd() {
		return this == BJONG_STND;
	}
}
