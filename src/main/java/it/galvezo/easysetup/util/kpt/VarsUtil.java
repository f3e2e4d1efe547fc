/*
 * Builds and serves the table of measured variables for one instrument profile, and filters and
 * sorts it for callers. The constructor picks one of five private table builders from the
 * instrument family (Kaptor Mini or Bjong), its kind (flow or standard) and, for Kaptor Mini flow
 * only, the firmware version. The chosen builder fills the shared list of VarInfo entries.
 * setProfile then asks every entry to load its data from the profile's structures. The lookup and
 * filter methods only read that list, so getInstance or setProfile must run before their results
 * mean anything. One static instance is shared, with getNewInstance to rebuild it and
 * getUninitializedInstance for a detached copy.
 */
package it.galvezo.easysetup.util.kpt;

import it.galvezo.easysetup.dao.bean.kpt.FwInfo;
import it.galvezo.easysetup.dao.entity.kpt.Profile;
import it.galvezo.easysetup.dao.entity.kpt.structures.HwCfgStruct;
import it.galvezo.easysetup.dao.enumeration.Instrument;
import it.galvezo.easysetup.dao.enumeration.kpt.FwVersion;
import it.galvezo.easysetup.service.kpt.FieldFormat;
import it.galvezo.easysetup.service.kpt.ProfileService;
import it.galvezo.easysetup.service.kpt.VarInfo;
import it.galvezo.easysetup.service.kpt.VarInfo.VarType;
import it.galvezo.easysetup.service.kpt.comparator.VarInfoPriorityComparator;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Holds one variable table plus the profile it was last bound to. The static factories decide
 * whether that pair is shared through the single static instance or owned by one caller.
 */
public class VarsUtil {

	/**
	 * Keys that get(Var) compares by name() against each entry. Every table builder attaches at
	 * most one VarInfo per key, but each table uses only a subset: flow tables have no VAR1–VAR20,
	 * standard tables have no Doppler or TTFM keys, and the older Kaptor Mini flow table has no
	 * AN1I or AN2I.
	 */
	public static enum Var {
		/**
		 * Vbatt: Tensione batteria livello batteria in Volt
		 */
		VBATT,
		/**
		 * UMIDITA in Percentuale
		 */
		HUM,
		/**
		 * TEMP Temperatura interna in C
		 */
		TBRD,
		/**
		 * AN1 INGRESSO ANALOGICO AN1
		 */
		AN1,
		/**
		 * AN2 INGRESSO ANALOGICO AN2
		 */
		AN2,
		/**
		 * AN1I INGRESSO ANALOGICO AN1I
		 */
		AN1I,
		/**
		 * AN2I INGRESSO ANALOGICO AN2I
		 */
		AN2I,
		/**
		 * DI1 STATO INGRESSO DIGITALE 1
		 */
		DI1,
		/**
		 * DI2 STATO INGRESSO DIGITALE 2
		 */
		DI2,
		/**
		 * DI3 STATO INGRESSO DIGITALE 3
		 */
		DI3,
		/**
		 * DI4 STATO INGRESSO DIGITALE 4
		 */
		DI4,
		/**
		 * TOT1 STATO TOTALIZZATORE DI1
		 */
		TOT1,
		/**
		 * TOT2 STATO TOTALIZZATORE DI2
		 */
		TOT2,
		/**
		 * TOT3 STATO TOTALIZZATORE DI3
		 */
		TOT3,
		/**
		 * TOT4 STATO TOTALIZZATORE DI4
		 */
		TOT4,
		/**
		 * DI1EV CONTEGGIO EVENTI DI1
		 */
		DIEV1,
		/**
		 * DI2EV CONTEGGIO EVENTI DI2
		 */
		DIEV2,
		/**
		 * DI3EV CONTEGGIO EVENTI DI3
		 */
		DIEV3,
		/**
		 * PRES Pressione in mBar
		 */
		PRES,
		/**
		 * Doppler
		 * Q1. Flow
		 */
		Q1,
		/**
		 * Doppler
		 * V1. Velocita'
		 */
		V1,
		/**
		 * Doppler
		 * L1. MIX1. Livello
		 */
		L1,
		/**
		 * Doppler
		 * T1.MIX2. temperatura dal sensore Doppler
		 */
		T1,
		/**
		 * Doppler 
		 * QL1 MIX3. Qualita’
		 */
		QL1,
		/**
		 * RS485
		 * FMS. Stato Sensore
		 */
		FMS,
		/**
		 * RS485
		 * NET. E’ il Totale netto
		 */
		NET,
		/**
		 * RS485
		 * POS. E’ il ParTotale Positivo
		 */
		POS,
		/**
		 * RS485
		 * NEG. E’ il ParTotale Negativo (valore assoluto)
		 */
		NEG,
		
		// TTFM
		/**
		 * TTFM
		 * Q. Flow
		 */
		Q,
		/**
		 * TTFM
		 * VEL. Velocita’
		 */
		VEL,
		/**
		 * TTFM
		 * MIX1. TT. Tempo allo zero
		 */
		TT,
		/**
		 * TTFM
		 * QUAL. MIX2. Qualità
		 */
		QUAL,
		/**
		 * TTFM
		 * DAYT. MIX3. Totalizzatore parziale giornaliero
		 */
		DAYT,
		/**
		 * LEVEL. Livello sensore di livello
		 */
		LS1,
		
		// STND
		// non opportunamente individuate sul profilo
		// in quanto si considera il profilo come array di bytes,
		// ciascuna variabile deve essere identificata con un indice
		VAR1,
		/**
		 * VAR1 to VAR20 are looked up only by their position. In both standard tables they are
		 * built with consecutive numbers, VAR1 with 19 and 20, up to VAR20 with 38 and 39.
		 */
		VAR2,
		VAR3,
		VAR4,
		VAR5,
		VAR6,
		VAR7,
		VAR8,
		VAR9,
		VAR10,
		VAR11,
		VAR12,
		VAR13,
		VAR14,
		VAR15,
		VAR16,
		VAR17,
		VAR18,
		VAR19,
		VAR20
	};
	
	/**
	 * Equals the first number given to VAR1 in both standard tables, where the RS485_STND block
	 * starts after the 19 fixed entries numbered 0 to 18.
	 */
	public static final int FIRST_MODBUS_VAR_ID = 19;
	
	/**
	 * Equals the second and third numbers given to VAR1 in both standard tables, one past the 19
	 * that PRES uses.
	 */
	public static final int FIRST_MODBUS_ALARM_INDEX = 20;

	/**
	 * Shared instance created lazily by getInstance. It is reset to null only by getNewInstance.
	 */
	private static VarsUtil instance = null;
	
	/**
	 * Profile last passed to setProfile. It stays null on a detached instance until setProfile is
	 * called, and getFromAlarmIndex reads it.
	 */
	private Profile profile;
	
	/**
	 * Starts as an empty list, so an instrument that matches no builder still yields empty results
	 * from every filter instead of failing. Each builder replaces it with a new list.
	 */
	private ArrayList<VarInfo> vars = new ArrayList<VarInfo>();

	/**
	 * Chooses exactly one table, or none when the instrument is neither Kaptor Mini nor Bjong, or
	 * neither flow nor standard. The profile is not bound here; the caller must still call
	 * setProfile.
	 */
	private VarsUtil(Instrument instrument, FwInfo fwInfo){
		if(instrument.isKaptorMini()){
			if(instrument.isFlow()){
				// A null fwInfo falls through to the newer table. Only a known firmware earlier
				// than the 1.2.2 constant selects the older layout without AN1I and AN2I.
				if(fwInfo != null && fwInfo.isPriorThan(FwVersion.MKP_FLOW_V1R1__1_2_2))
					vars_MKP_FLOW_FwV1R1__1_1_1();
				else
					vars_MKP_FLOW_FwV1R1__1_2_2();
			} else
			if(instrument.isStnd()){
				// Kaptor Mini and Bjong standard tables differ in their field numbers, and Bjong
				// entries carry an extra name and flag.
				vars_MKP_STND_FwV1R1__1_0_0();
			}
		} else
		if (instrument.isBjong()){
			// Bjong flow has a single table with no firmware check, so fwInfo is ignored on this
			// branch.
			if(instrument.isFlow()){
				vars_BJN_FLOW_FwV1R1__1_0_0();	
			} else
			if(instrument.isStnd()){
				vars_BJN_STND_FwV1R1__1_0_0();
			}
		}
	}
	
	/**
	 * The table is chosen only when the shared instance is first built. A later call with a
	 * profile of another instrument or firmware keeps the old table and only rebinds it, so use
	 * getNewInstance when the instrument changes.
	 */
	public static VarsUtil getInstance (Profile profile){
		if(instance == null)
			instance = new VarsUtil(profile.getInstrument(), profile.getFwInfo());
		// Runs on every call, the first one included, so each getInstance refreshes all entries
		// from the given profile's structures.
		instance.setProfile(profile);
		return instance;
	}

	/**
	 * Esegue il reset della variabile
	 * con cui possono essere usate le classi di utilita'
	 * @param profile
	 */
	public static VarsUtil getNewInstance (Profile profile){
		// Dropping the shared reference forces getInstance to rebuild the table from this
		// profile's instrument and firmware before binding it.
		instance = null;
		return getInstance(profile);
	}

	/**
	 * instance di riserva per funzioni 
	 * che operano SENZA che sia stato
	 * mai istanziato un profilo valido
	 * 
	 * CHIARAMENTE L'INSTANCE CHE E' FORNITA
	 * DOVRA' ESSERE LIBERATA AL MANEGGIO
	 * CHI L'HA PRENDUTA LA UTILIZZA
	 * 
	 * @param instrument
	 */
	public static VarsUtil getUninitializedInstance(Instrument instrument, FwInfo fwInfo){
		// The object is not stored in the static field, so it never replaces or disturbs the
		// shared instance. Its profile remains null until the caller invokes setProfile.
		return new VarsUtil(instrument, fwInfo);					
	}

	/**
	 * Returns the internal list itself, not a copy. Adding to, removing from or reordering it
	 * changes the table that every filter method reads.
	 */
	public ArrayList<VarInfo> getVars() {
		return vars;
	}

	/**
	 * Dato il 
	 * nome di una varibile (noto a priori dal codice di implementazione)
	 * individua la varibile corrispondente e la restituisce se 
	 * esistente sul corrente profilo e significativo 
	 * (e comunque assicurato dal caller),
	 * altrimenti null
	 */
	public VarInfo get(Var var) {
		// Linear scan in table order that returns the first entry whose log struct field has the
		// same name as var. It returns null when the current table has no such key, for example
		// VAR1 asked of a flow table.
		for(VarInfo v : vars){
			if(v.getVarLogStructField().name() == var.name())
				return v;
		}
		return null;
	}
	
	/**
	 * Restituisce in una lista le variabili
	 * Disponibili sullo strumento per il dato profilo
	 */
	public ArrayList<VarInfo> getUsableVars() {
		// Builds a new list on each call and keeps table order, so callers may modify the result
		// freely.
		ArrayList<VarInfo> list = new ArrayList<VarInfo>();
		for(VarInfo v : vars){
			if(v.isUsable())
				list.add(v);
		}
		return list;
	}
	
	/**
	 * Restituisce la variabile individuata
	 * dall'index rappresentante il field della struttura 
	 * che la descrive
	 * @param index
	 */
	public VarInfo getFromLogFieldIndex(int index) throws Exception{
		// Matches on the varlog id, not on the position in the list. In the newer Kaptor Mini flow
		// table, for example, LS1 is the last Doppler entry in the list but is built with 33 as
		// its first number.
		for(VarInfo v : vars){
			if(v.getVarLogId() == index)
				return v;
		}
		// No match is an error here, unlike get and getFromAlarmIndex, which return null; callers
		// must catch the checked Exception.
		throw new Exception("Invalid index");
	}

	/**
	 * Restituisce in una lista le variabili
	 * Attive sullo strumento per il dato profilo
	 */
	public ArrayList<VarInfo> getEnabledVars() {
		ArrayList<VarInfo> list = new ArrayList<VarInfo>();
		for(VarInfo v : vars){
			// An entry must be both usable and enabled. Table order is kept, which the sort in
			// getSortedEnabledVars relies on for ties.
			if(v.isUsable() && v.isEnabled()) list.add(v);
		}
		return list;
	}
	
	/**
	 * Restituisce, riordinate in base alla priorita'  
	 * le variabili abilitate e usabili sul dato profilo dello strumento
	 */
	public ArrayList<VarInfo> getSortedEnabledVars(){
		ArrayList<VarInfo> list = getEnabledVars();
		// The anonymous subclass overrides compare, so ordering is ascending priority regardless
		// of the base comparator. Collections.sort is stable: with priorities 3, 1, 1 the two 1s
		// keep their table order and the 3 goes last.
		Collections.sort(list, new VarInfoPriorityComparator() {
			public int compare(VarInfo lhs, VarInfo rhs) {
				return (lhs.getPriority() - rhs.getPriority());
			}
		});
		return list;
	}

	/**
	 * Restituisce in una lista le variabili (su un certo profilo)
	 * che sono sottoposte ad allarme,
	 * Attive sullo strumento per il dato profilo
	 */
	public ArrayList<VarInfo> getAlarmVars() {
		ArrayList<VarInfo> list = new ArrayList<VarInfo>();
		for(VarInfo v : vars){
			// Only a strictly positive alarm index counts, so entries with 0 or a negative index
			// are never listed even when enabled and usable.
			if(v.isEnabled() && v.isUsable() && v.getAlarmIndex()>0) 
				list.add(v);
		}
		return list;
	}

	/**
	 * Restituisce, riordinate in base alla priorita'  
	 * le variabili sottoposte ad allarme su un dato profilo 
	 * dello strumento
	 */
	public ArrayList<VarInfo> getSortedAlarmVars() {
		// The list is already filtered by getAlarmVars, so the sort only reorders enabled, usable
		// entries that carry an alarm index, lowest priority value first.
		ArrayList<VarInfo> list = getAlarmVars();
		Collections.sort(list, new VarInfoPriorityComparator() {
			public int compare(VarInfo lhs, VarInfo rhs) {
				return (lhs.getPriority() - rhs.getPriority());
			}
		});

		return list;
	}
	
	/**
	 * trova la variabile che ha l'indice di allarme dato
	 * (da usarsi esclusivamente in riferimento al modbus)
	 * @param alarmIndex
	 */
	public VarInfo getFromAlarmIndex(int alarmIndex){
		// Needs a bound profile: on a detached instance, setProfile must run first. Instruments
		// that are neither flow nor standard fall through and get null.
		Instrument ins = profile.getInstrument();
		if(ins.isFlow()){
			// Zero matches neither 1 nor 2, so if it stayed 0 both Doppler and TTFM entries would
			// be excluded.
			int sensorType = 0;	// indefinito
			try{
				// Any failure here is swallowed and turns into a null result, including a missing
				// CFG_HW structure, a value that is not an Integer, or a null value that cannot be
				// unboxed.
				sensorType = (Integer)((HwCfgStruct)profile.getStructure(ProfileService.AvailableStructs.CFG_HW)).getValue("SENSOR_TYPE");
			}catch(Exception e){
				e.printStackTrace();
				return null;
			}

			// le variabili DOPPLER valgono solo con SENSOR_TYPE 1, le TTFM solo con SENSOR_TYPE 2
			for(VarInfo v : vars){
				// Doppler and TTFM entries in the flow tables reuse the same numbers (Q1 and Q,
				// for example, both carry 5 and 20), so the sensor type decides which family can
				// answer. With SENSOR_TYPE 2 a Doppler entry with the index is skipped and the
				// TTFM one is returned. RS485_STND entries are not in the allowed set.
				if(v.getAlarmIndex() == alarmIndex && (v.getVarType() == VarInfo.VarType.GENERAL ||
														v.getVarType() == VarInfo.VarType.ANALOG ||
														v.getVarType() == VarInfo.VarType.DIGITAL ||
														v.getVarType() == VarInfo.VarType.DIG_EVT ||
														v.getVarType() == VarInfo.VarType.PRESSURE||
														v.getVarType() == VarInfo.VarType.RS485 ||
														(sensorType == 1 && v.getVarType() == VarInfo.VarType.DOPPLER) ||
														(sensorType == 2 && v.getVarType() == VarInfo.VarType.TTFM)))
					return v;
			}
		} else
		if(ins.isStnd()){
			// Standard tables have no Doppler or TTFM entries, so the first entry in table order
			// with the index is returned without any type filter.
			for(VarInfo v : vars){
				if(v.getAlarmIndex() == alarmIndex)
					return v;
			}			
		}
		return null;
	}

	/**
	 * Restituisce, riordinate in base al varLog ID  
	 * le variabili sottoposte a registrazione attiva (varlog) 
	 * su un dato profilo dello strumento
	 * (NB. NON OPERA L'ORDINE DI PRIORITA') 
	 */
	public ArrayList<VarInfo> getSortedVarlogVars(){
		// Unlike the other filters this one ignores the usable and enabled flags and keeps only
		// entries with a varlog id of 0 or more, excluding those with a negative id.
		ArrayList<VarInfo> list = new ArrayList<VarInfo>();
		for(VarInfo v : vars){
			if(v.getVarLogId() >= 0) 
				list.add(v);
		}
		// Sorts ascending by varlog id instead of priority. In the newer Kaptor Mini flow table
		// this puts FMS (24) ahead of the TTFM entries (28–32), even though they come first in the
		// list.
		Collections.sort(list, new VarInfoPriorityComparator() {
			public int compare(VarInfo lhs, VarInfo rhs) {
				return (lhs.getVarLogId() - rhs.getVarLogId());
			}
		});
		
		return list;
	}

	/**
	 * The profile is stored before the refresh because the entries read their data from it.
	 * Calling this again rebinds the same table to another profile without rebuilding it.
	 */
	public void setProfile(Profile profile){
		this.profile = profile;
		updateFromProfile();
	}
	
	private void updateFromProfile(){
		for(int i=0; i<vars.size(); i++){
			// Each entry reads its own values from the profile's structures. The table's size and
			// order are not changed, so indexes and ids stay valid across rebinding.
			vars.get(i).setDataFromStructs(profile);
		}
	}
	
	
	/***************************************************************** 
	 * METODI AUSILIARI UTILIZZATI PER DEFINIRE LE VARIABILI 
	 *****************************************************************/

	// Kaptor Mini FLOW, firmware precedente alla 1.2.2
	private void vars_MKP_FLOW_FwV1R1__1_1_1() {
		// Every builder starts from a fresh list, so calling one replaces the whole table instead
		// of appending to the earlier one. Entry order matters because get, getFromAlarmIndex and
		// the sort ties all favour the earlier entry.
		vars = new ArrayList<VarInfo>();

		vars.add(new VarInfo(VarType.GENERAL, Var.VBATT, 0, 
							 "BATTERIA", "BATT", 
							 FieldFormat.FLOAT, 1, 1, false, 1, 3));
		vars.add(new VarInfo(VarType.GENERAL, Var.HUM, 1, 
							 "UMIDITA", "HUM", 
							 FieldFormat.FLOAT, 40, 2, true, 2, 2));
		vars.add(new VarInfo(VarType.GENERAL, Var.TBRD, 2, 
							 "TEMP", "TEMP", 
							 FieldFormat.FLOAT, 41, 3, true, 2, 2));
		
		    // This older layout has only AN1 and AN2, so every entry after them is numbered two
		    // lower than in the 1.2.2 table: DI1 starts at 5 here and at 7 there.
		    vars.add(new VarInfo(VarType.ANALOG, Var.AN1, 3, 
					 		 	 "AN1", "AN1", 
					 		 	 FieldFormat.FLOAT, 20, 4, true, 0, 4));		 
		    vars.add(new VarInfo(VarType.ANALOG, Var.AN2, 4, 
					 		 	 "AN2", "AN2", 
					 		 	 FieldFormat.FLOAT, 21, 5, true, 0, 4));
		
		vars.add(new VarInfo(VarType.DIGITAL, Var.DI1, 5, 
				 		 	 "DI1", "DI1", 
				 		 	 FieldFormat.FLOAT, 30, 6, true, 0, 4));
		vars.add(new VarInfo(VarType.DIGITAL, Var.DI2, 6, 
		 		 	 		 "DI2", "DI2", 
		 		 	 		 FieldFormat.FLOAT, 31, 7, true, 0, 4));
		vars.add(new VarInfo(VarType.DIGITAL, Var.DI3, 7, 
		  				 	 "DI3", "DI3", 
		  				 	 FieldFormat.FLOAT, 32, 8, true, 0, 4));
		vars.add(new VarInfo(VarType.DIGITAL, Var.DI4, 8, 
		 	 		 		 "DI4", "DI4", 
		 	 		 		 FieldFormat.FLOAT, 33, 9, true, 0, 4));
		
		vars.add(new VarInfo(VarType.DIGITAL, Var.TOT1, 9, 
				 		 	 "DI1T", "D1T", 
				 		 	 FieldFormat.FLOAT, 34, 10, true, 0, 4));
		vars.add(new VarInfo(VarType.DIGITAL, Var.TOT2, 10, 
		 		 	 		 "DI2T", "D2T", 
		 		 	 		 FieldFormat.FLOAT, 35, 11, true, 0, 4));
		vars.add(new VarInfo(VarType.DIGITAL, Var.TOT3, 11, 
 	 		 	 			 "DI3T", "D3T", 
 	 		 	 			 FieldFormat.FLOAT, 36, 12, true, 0, 4));
		vars.add(new VarInfo(VarType.DIGITAL, Var.TOT4, 12, 
					 		 "DI4T", "D4T", 
					 		 FieldFormat.FLOAT, 37, 13, true, 0, 4));

		vars.add(new VarInfo(VarType.DIG_EVT, Var.DIEV1, 13, 
				 		 "DIEV1", "DIEV1", 
				 		 FieldFormat.FLOAT, 25, 14, true, 0, 0));
		vars.add(new VarInfo(VarType.DIG_EVT, Var.DIEV2, 14, 
		 		 "DIEV2", "DIEV2", 
		 		 FieldFormat.FLOAT, 26, 15, true, 0, 0));
		vars.add(new VarInfo(VarType.DIG_EVT, Var.DIEV3, 15, 
	   	 		 "DIEV3", "DIEV3", 
	   	 		 FieldFormat.FLOAT, 27, 16, true, 0, 0));

		vars.add(new VarInfo(VarType.PRESSURE, Var.PRES, 16,
				 "PRESSION", "PRESSION", 
				 FieldFormat.FLOAT, 15, 17, true, 0, 4));

		vars.add(new VarInfo(VarType.DOPPLER, Var.Q1, 17,
				 "FLOW", "Q", 
				 FieldFormat.FLOAT, 5, 18, false, 0, 4));
		vars.add(new VarInfo(VarType.DOPPLER, Var.V1, 18,
				 "VEL","VEL", 
				 FieldFormat.FLOAT, 6, 19, false, 0, 4));
		
		vars.add(new VarInfo(VarType.DOPPLER, Var.L1, 19,
				 "MIX1", "LVL", 
				 FieldFormat.FLOAT, 7, 20, false, 0, 3));
		vars.add(new VarInfo(VarType.DOPPLER, Var.T1, 20, 
				 "MIX2", "TEMP_SENS",
				 FieldFormat.FLOAT, 8, 21, false, 0, 3));
		vars.add(new VarInfo(VarType.DOPPLER, Var.QL1, 21, 
				 "MIX3", "QUAL", 
				 FieldFormat.FLOAT, 9, 22, true, 0, 0));
		
		// LS1 is numbered 31, after the TTFM block (26–30), even though it is listed before it. It
		// is also the only Doppler entry built with -1 in the position where the newer tables give
		// 28.
		vars.add(new VarInfo(VarType.DOPPLER, Var.LS1, 31,  
				 "LS1", "LSENS", 
				 FieldFormat.FLOAT, 10, -1, false, 0, 4));						 

		// The TTFM entries reuse the field numbers of the Doppler entries (5–9 and 18–22), so
		// getFromAlarmIndex relies on SENSOR_TYPE to pick between the two families.
		vars.add(new VarInfo(VarType.TTFM, Var.Q, 26, 
				 "FLOW", "Q", 
				 FieldFormat.FLOAT, 5, 18, false, 0, 4));
		vars.add(new VarInfo(VarType.TTFM, Var.VEL, 27, 
						 "VEL","VEL", 
						 FieldFormat.FLOAT, 6, 19, true, 0, 4));						 
		vars.add(new VarInfo(VarType.TTFM, Var.TT, 28, 
				 "MIX1", "TOMTOS", 
				 FieldFormat.FLOAT, 7, 20, true, 0, 4));
		vars.add(new VarInfo(VarType.TTFM, Var.QUAL, 29, 
				 "MIX2", "QUAL", 
				 FieldFormat.FLOAT, 8, 21, true, 0, 0));
		vars.add(new VarInfo(VarType.TTFM, Var.DAYT, 30, 
				 "MIX3", "DAYTOTAL", 
				 FieldFormat.FLOAT, 9, 22, false, 0, 4));
				 
		// FMS is the only entry read as an ASCII string, and it is built with -1 where the other
		// RS485 entries carry 23–25.
		vars.add(new VarInfo(VarType.RS485, Var.FMS, 22,
				 "SENSOR_STATE", "FLOWSTATE", 
				 FieldFormat.ASCII_STRING, 45, -1, true, 0, 0));
		vars.add(new VarInfo(VarType.RS485, Var.NET, 23,
				 "NET", "NET", 
				 FieldFormat.FLOAT, 46, 23, false, 0, 4));
		vars.add(new VarInfo(VarType.RS485, Var.POS, 24,
				 "POS", "POS", 
				 FieldFormat.FLOAT, 47, 24, false, 0, 4));
		vars.add(new VarInfo(VarType.RS485, Var.NEG, 25,
				 "NEG", "NEG", 
				 FieldFormat.FLOAT, 48, 25, false, 0, 4));
		
	
		
	}
	
	// Kaptor Mini FLOW, firmware dalla 1.2.2
	private void vars_MKP_FLOW_FwV1R1__1_2_2() {
		// Same order as the older Kaptor Mini flow table, with AN1I and AN2I inserted after AN1
		// and AN2, which shifts every later number up by two.
		vars = new ArrayList<VarInfo>();

		vars.add(new VarInfo(VarType.GENERAL, Var.VBATT, 0, 
							 "BATTERIA", "BATT", 
							 FieldFormat.FLOAT, 1, 1, false, 1, 3));
		vars.add(new VarInfo(VarType.GENERAL, Var.HUM, 1, 
							 "UMIDITA", "HUM", 
							 FieldFormat.FLOAT, 40, 2, true, 2, 2));
		vars.add(new VarInfo(VarType.GENERAL, Var.TBRD, 2, 
							 "TEMP", "TEMP", 
							 FieldFormat.FLOAT, 41, 3, true, 2, 2));
		
		    vars.add(new VarInfo(VarType.ANALOG, Var.AN1, 3, 
					 		 	 "AN1", "AN1", 
					 		 	 FieldFormat.FLOAT, 20, 4, true, 0, 4));		 
		    // Inserting AN1I between AN1 and AN2 moves AN2 to field 22 and position 5, so the
		    // analog inputs keep consecutive numbers 20–23.
		    vars.add(new VarInfo(VarType.ANALOG, Var.AN1I, 4, 
					 		 	 "AN1I", "AN1I", 
					 		 	 FieldFormat.FLOAT, 21, 5, true, 0, 4));		 
		    vars.add(new VarInfo(VarType.ANALOG, Var.AN2, 5, 
					 		 	 "AN2", "AN2", 
					 		 	 FieldFormat.FLOAT, 22, 6, true, 0, 4));
		vars.add(new VarInfo(VarType.ANALOG, Var.AN2I, 6, 
					 		 "AN2I", "AN2I", 
					 		 FieldFormat.FLOAT, 23, 7, true, 0, 4));
		
		vars.add(new VarInfo(VarType.DIGITAL, Var.DI1, 7, 
				 		 	 "DI1", "DI1", 
				 		 	 FieldFormat.FLOAT, 30, 8, true, 0, 4));
		vars.add(new VarInfo(VarType.DIGITAL, Var.DI2, 8, 
		 		 	 		 "DI2", "DI2", 
		 		 	 		 FieldFormat.FLOAT, 31, 9, true, 0, 4));
		vars.add(new VarInfo(VarType.DIGITAL, Var.DI3, 9, 
		  				 	 "DI3", "DI3", 
		  				 	 FieldFormat.FLOAT, 32, 10, true, 0, 4));
		vars.add(new VarInfo(VarType.DIGITAL, Var.DI4, 10, 
		 	 		 		 "DI4", "DI4", 
		 	 		 		 FieldFormat.FLOAT, 33, 11, true, 0, 4));
		
		vars.add(new VarInfo(VarType.DIGITAL, Var.TOT1, 11, 
				 		 	 "DI1T", "D1T", 
				 		 	 FieldFormat.FLOAT, 34, 12, true, 0, 4));
		vars.add(new VarInfo(VarType.DIGITAL, Var.TOT2, 12, 
		 		 	 		 "DI2T", "D2T", 
		 		 	 		 FieldFormat.FLOAT, 35, 13, true, 0, 4));
		vars.add(new VarInfo(VarType.DIGITAL, Var.TOT3, 13, 
 	 		 	 			 "DI3T", "D3T", 
 	 		 	 			 FieldFormat.FLOAT, 36, 14, true, 0, 4));
		vars.add(new VarInfo(VarType.DIGITAL, Var.TOT4, 14, 
					 		 "DI4T", "D4T", 
					 		 FieldFormat.FLOAT, 37, 15, true, 0, 4));

		vars.add(new VarInfo(VarType.DIG_EVT, Var.DIEV1, 15, 
				 		 "DIEV1", "DIEV1", 
				 		 FieldFormat.FLOAT, 25, 16, true, 0, 0));
		vars.add(new VarInfo(VarType.DIG_EVT, Var.DIEV2, 16, 
		 		 "DIEV2", "DIEV2", 
		 		 FieldFormat.FLOAT, 26, 17, true, 0, 0));
		vars.add(new VarInfo(VarType.DIG_EVT, Var.DIEV3, 17, 
	   	 		 "DIEV3", "DIEV3", 
	   	 		 FieldFormat.FLOAT, 27, 18, true, 0, 0));

		vars.add(new VarInfo(VarType.PRESSURE, Var.PRES, 18,
				 "PRESSION", "PRESSION", 
				 FieldFormat.FLOAT, 15, 19, true, 0, 4));

		vars.add(new VarInfo(VarType.DOPPLER, Var.Q1, 19,
				 "FLOW", "Q", 
				 FieldFormat.FLOAT, 5, 20, false, 0, 4));
		vars.add(new VarInfo(VarType.DOPPLER, Var.V1, 20,
				 "VEL","VEL", 
				 FieldFormat.FLOAT, 6, 21, false, 0, 4));
		
		vars.add(new VarInfo(VarType.DOPPLER, Var.L1, 21,
				 "MIX1", "LVL", 
				 FieldFormat.FLOAT, 7, 22, false, 0, 3));
		vars.add(new VarInfo(VarType.DOPPLER, Var.T1, 22, 
				 "MIX2", "TEMP_SENS",
				 FieldFormat.FLOAT, 8, 23, false, 0, 3));
		vars.add(new VarInfo(VarType.DOPPLER, Var.QL1, 23, 
				 "MIX3", "QUAL", 
				 FieldFormat.FLOAT, 9, 24, true, 0, 0));
		
		// Here LS1 gets a real number (28) where the older table had -1, so it now appears in the
		// sorted varlog list, since its varlog id is 33.
		vars.add(new VarInfo(VarType.DOPPLER, Var.LS1, 33,  
				 "LS1", "LSENS", 
				 FieldFormat.FLOAT, 10, 28, false, 0, 4));						 

		// Each TTFM entry has the same two numbers as the Doppler entry with the same role (Q with
		// Q1, VEL with V1, and so on), while its first number continues from LS1's position at
		// 28–32.
		vars.add(new VarInfo(VarType.TTFM, Var.Q, 28, 
				 "FLOW", "Q", 
				 FieldFormat.FLOAT, 5, 20, false, 0, 4));
		vars.add(new VarInfo(VarType.TTFM, Var.VEL, 29, 
						 "VEL","VEL", 
						 FieldFormat.FLOAT, 6, 21, true, 0, 4));						 
		vars.add(new VarInfo(VarType.TTFM, Var.TT, 30, 
				 "MIX1", "TOMTOS", 
				 FieldFormat.FLOAT, 7, 22, true, 0, 4));
		vars.add(new VarInfo(VarType.TTFM, Var.QUAL, 31, 
				 "MIX2", "QUAL", 
				 FieldFormat.FLOAT, 8, 23, true, 0, 0));
		vars.add(new VarInfo(VarType.TTFM, Var.DAYT, 32, 
				 "MIX3", "DAYTOTAL", 
				 FieldFormat.FLOAT, 9, 24, false, 0, 4));
				 
		vars.add(new VarInfo(VarType.RS485, Var.FMS, 24,
				 "SENSOR_STATE", "FLOWSTATE", 
				 FieldFormat.ASCII_STRING, 45, -1, true, 0, 0));
		vars.add(new VarInfo(VarType.RS485, Var.NET, 25,
				 "NET", "NET", 
				 FieldFormat.FLOAT, 46, 25, false, 0, 4));
		vars.add(new VarInfo(VarType.RS485, Var.POS, 26,
				 "POS", "POS", 
				 FieldFormat.FLOAT, 47, 26, false, 0, 4));
		vars.add(new VarInfo(VarType.RS485, Var.NEG, 27,
				 "NEG", "NEG", 
				 FieldFormat.FLOAT, 48, 27, false, 0, 4));
		
	
		
	}
	
	// Kaptor Mini STND
	private void vars_MKP_STND_FwV1R1__1_0_0() {
		// Standard Kaptor Mini table: the fixed entries use field numbers in the 70–91 range where
		// the flow tables use 20–41. PRES keeps 15, and the RS485 flow block is replaced by twenty
		// RS485_STND slots.
		vars = new ArrayList<VarInfo>();

		vars.add(new VarInfo(VarType.GENERAL, Var.VBATT, 0, 
				 "BATTERIA", "BATT", 
				 FieldFormat.FLOAT, 1, 1, false, 1, 3));
vars.add(new VarInfo(VarType.GENERAL, Var.HUM, 1, 
	 "UMIDITA", "HUM", 
	 FieldFormat.FLOAT, 90, 2, true, 2, 2));
vars.add(new VarInfo(VarType.GENERAL, Var.TBRD, 2, 
	 "TEMP", "TEMP", 
	 FieldFormat.FLOAT, 91, 3, true, 2, 2));

vars.add(new VarInfo(VarType.ANALOG, Var.AN1, 3, 
	 "AN1", "AN1", 
	 FieldFormat.FLOAT, 70, 4, true, 0, 4));
vars.add(new VarInfo(VarType.ANALOG, Var.AN1I, 4, 
	 "AN1I", "AN1I", 
	 FieldFormat.FLOAT, 71, 5, true, 0, 4));
vars.add(new VarInfo(VarType.ANALOG, Var.AN2, 5, 
	 "AN2", "AN2", 
	 FieldFormat.FLOAT, 72, 6, true, 0, 4));
vars.add(new VarInfo(VarType.ANALOG, Var.AN2I, 6, 
	 "AN2I", "AN2I", 
	 FieldFormat.FLOAT, 73, 7, true, 0, 4));

		vars.add(new VarInfo(VarType.DIGITAL, Var.DI1, 7, 
				 "DI1", "DI1", 
				 FieldFormat.FLOAT, 80, 8, true, 0, 4));
		vars.add(new VarInfo(VarType.DIGITAL, Var.DI2, 8, 
				 "DI2", "DI2", 
				 FieldFormat.FLOAT, 81, 9, true, 0, 4));
		vars.add(new VarInfo(VarType.DIGITAL, Var.DI3, 9, 
				 "DI3", "DI3", 
				 FieldFormat.FLOAT, 82, 10, true, 0, 4));
		vars.add(new VarInfo(VarType.DIGITAL, Var.DI4, 10, 
				 "DI4", "DI4", 
				 FieldFormat.FLOAT, 83, 11, true, 0, 4));

vars.add(new VarInfo(VarType.DIGITAL, Var.TOT1, 11, 
	 "DI1T", "D1T", 
	 FieldFormat.FLOAT, 84, 12, true, 0, 4));
vars.add(new VarInfo(VarType.DIGITAL, Var.TOT2, 12, 
	 "DI2T", "D2T", 
	 FieldFormat.FLOAT, 85, 13, true, 0, 4));
vars.add(new VarInfo(VarType.DIGITAL, Var.TOT3, 13, 
			 "DI3T", "D3T", 
			 FieldFormat.FLOAT, 86, 14, true, 0, 4));
vars.add(new VarInfo(VarType.DIGITAL, Var.TOT4, 14, 
		 "DI4T", "D4T", 
		 FieldFormat.FLOAT, 87, 15, true, 0, 4));

vars.add(new VarInfo(VarType.DIG_EVT, Var.DIEV1, 15, 
	"DIEV1", "DIEV1", 
	FieldFormat.FLOAT, 85, 16, true, 0, 0));
vars.add(new VarInfo(VarType.DIG_EVT, Var.DIEV2, 16, 
"DIEV2", "DIEV2", 
FieldFormat.FLOAT, 86, 17, true, 0, 0));
vars.add(new VarInfo(VarType.DIG_EVT, Var.DIEV3, 17, 
"DIEV3", "DIEV3", 
FieldFormat.FLOAT, 87, 18, true, 0, 0));

		vars.add(new VarInfo(VarType.PRESSURE, Var.PRES, 18,
				 "PRESSION", "PRESSION", 
				 FieldFormat.FLOAT, 15, 19, true, 0, 4));

	// Slots with empty names and RAW format. As the enum notes, they are told apart only by index,
	// with consecutive numbers from 19 and 20 up to 38 and 39.
	vars.add(new VarInfo(VarType.RS485_STND, Var.VAR1, 19,
			 "", "", 
			 FieldFormat.RAW, 20, 20, 
			 true, 0, 4));
	vars.add(new VarInfo(VarType.RS485_STND, Var.VAR2, 20,
			 "", "", 
			 FieldFormat.RAW, 21, 21, 
			 true, 0, 4));
	vars.add(new VarInfo(VarType.RS485_STND, Var.VAR3, 21,
			 "", "", 
			 FieldFormat.RAW, 22, 22, 
			 true, 0, 4));
	vars.add(new VarInfo(VarType.RS485_STND, Var.VAR4, 22,
			 "", "", 
			 FieldFormat.RAW, 23, 23, 
			 true, 0, 4));
	vars.add(new VarInfo(VarType.RS485_STND, Var.VAR5, 23,
			 "", "", 
			 FieldFormat.RAW, 24, 24, 
			 true, 0, 4));
	vars.add(new VarInfo(VarType.RS485_STND, Var.VAR6, 24,
			 "", "", 
			 FieldFormat.RAW, 25, 25, 
			 true, 0, 4));
	vars.add(new VarInfo(VarType.RS485_STND, Var.VAR7, 25,
			 "", "", 
			 FieldFormat.RAW, 26, 26, 
			 true, 0, 4));
	vars.add(new VarInfo(VarType.RS485_STND, Var.VAR8, 26,
			 "", "", 
			 FieldFormat.RAW, 27, 27, 
			 true, 0, 4));
	vars.add(new VarInfo(VarType.RS485_STND, Var.VAR9, 27,
			 "", "", 
			 FieldFormat.RAW, 28, 28, 
			 true, 0, 4));
	vars.add(new VarInfo(VarType.RS485_STND, Var.VAR10, 28,
			 "", "", 
			 FieldFormat.RAW, 29, 29, 
			 true, 0, 4));
	vars.add(new VarInfo(VarType.RS485_STND, Var.VAR11, 29,
			 "", "", 
			 FieldFormat.RAW, 30, 30, 
			 true, 0, 4));
	vars.add(new VarInfo(VarType.RS485_STND, Var.VAR12, 30,
			 "", "", 
			 FieldFormat.RAW, 31, 31, 
			 true, 0, 4));
	vars.add(new VarInfo(VarType.RS485_STND, Var.VAR13, 31,
			 "", "", 
			 FieldFormat.RAW, 32, 32, 
			 true, 0, 4));
	vars.add(new VarInfo(VarType.RS485_STND, Var.VAR14, 32,
			 "", "", 
			 FieldFormat.RAW, 33, 33, 
			 true, 0, 4));
	vars.add(new VarInfo(VarType.RS485_STND, Var.VAR15, 33,
			 "", "", 
			 FieldFormat.RAW, 34, 34, 
			 true, 0, 4));
	vars.add(new VarInfo(VarType.RS485_STND, Var.VAR16, 34,
			 "", "", 
			 FieldFormat.RAW, 35, 35, 
			 true, 0, 4));
	vars.add(new VarInfo(VarType.RS485_STND, Var.VAR17, 35,
			 "", "", 
			 FieldFormat.RAW, 36, 36, 
			 true, 0, 4));
	vars.add(new VarInfo(VarType.RS485_STND, Var.VAR18, 36,
			 "", "", 
			 FieldFormat.RAW, 37, 37, 
			 true, 0, 4));
	vars.add(new VarInfo(VarType.RS485_STND, Var.VAR19, 37,
			 "", "", 
			 FieldFormat.RAW, 38, 38, 
			 true, 0, 4));
	vars.add(new VarInfo(VarType.RS485_STND, Var.VAR20, 38,
			 "", "", 
			 FieldFormat.RAW, 39, 39, 
			 true, 0, 4));
}

	// Bjong FLOW
	private void vars_BJN_FLOW_FwV1R1__1_0_0() {
		// Bjong flow entries use the constructor that takes a third name (the same as the second,
		// with _PD appended) and a second boolean. The first-position numbers match the newer
		// Kaptor Mini flow table.
		vars = new ArrayList<VarInfo>();

		
		// VBATT and HUM are the only Bjong entries built with both booleans false.
		vars.add(new VarInfo(VarType.GENERAL, Var.VBATT, 0, 
							 "BATTERIA", "BATT", "BATT_PD",
							 FieldFormat.FLOAT, 1, 1, false, false, 1, 3));
		vars.add(new VarInfo(VarType.GENERAL, Var.HUM, 1, 
									 "UMIDITA", "HUM", "HUM_PD",
									 FieldFormat.FLOAT, 40, 2, false, false, 2, 2));
		vars.add(new VarInfo(VarType.GENERAL, Var.TBRD, 2, 
							 "TEMP", "TEMP", "TEMP_PD",
							 FieldFormat.FLOAT, 41, 3, true, true, 2, 2));
		
		    vars.add(new VarInfo(VarType.ANALOG, Var.AN1, 3, 
					 		 	 "AN1", "AN1", "AN1_PD",
					 		 	 FieldFormat.FLOAT, 20, 4, true, true, 0, 4));		 
		    vars.add(new VarInfo(VarType.ANALOG, Var.AN1I, 4, 
					 		 	 "AN1I", "AN1I", "AN1I_PD",
					 		 	 FieldFormat.FLOAT, 21, 5, true, true, 0, 4));		 
		    vars.add(new VarInfo(VarType.ANALOG, Var.AN2, 5, 
					 		 	 "AN2", "AN2", "AN2_PD",
					 		 	 FieldFormat.FLOAT, 22, 6, true, true, 0, 4));
		vars.add(new VarInfo(VarType.ANALOG, Var.AN2I, 6, 
					 		 "AN2I", "AN2I", "AN2I_PD",
					 		 FieldFormat.FLOAT, 23, 7, true, true, 0, 4));
		
		vars.add(new VarInfo(VarType.DIGITAL, Var.DI1, 7, 
				 		 	 "DI1", "DI1", "DI1_PD",
				 		 	 FieldFormat.FLOAT, 30, 8, true, true, 0, 4));
		vars.add(new VarInfo(VarType.DIGITAL, Var.DI2, 8, 
		 		 	 		 "DI2", "DI2", "DI2_PD",
		 		 	 		 FieldFormat.FLOAT, 31, 9, true, true, 0, 4));
		vars.add(new VarInfo(VarType.DIGITAL, Var.DI3, 9, 
		  				 	 "DI3", "DI3", "DI3_PD",
		  				 	 FieldFormat.FLOAT, 32, 10, true, true, 0, 4));
		vars.add(new VarInfo(VarType.DIGITAL, Var.DI4, 10, 
		 	 		 		 "DI4", "DI4", "DI4_PD",
		 	 		 		 FieldFormat.FLOAT, 33, 11, true, true, 0, 4));
		
		vars.add(new VarInfo(VarType.DIGITAL, Var.TOT1, 11, 
				 		 	 "DI1T", "D1T", "D1T_PD",
				 		 	 FieldFormat.FLOAT, 34, 12, true, true, 0, 4));
		vars.add(new VarInfo(VarType.DIGITAL, Var.TOT2, 12, 
		 		 	 		 "DI2T", "D2T", "D2T_PD",
		 		 	 		 FieldFormat.FLOAT, 35, 13, true, true, 0, 4));
		vars.add(new VarInfo(VarType.DIGITAL, Var.TOT3, 13, 
 	 		 	 			 "DI3T", "D3T", "D3T_PD",
 	 		 	 			 FieldFormat.FLOAT, 36, 14, true, true, 0, 4));
		vars.add(new VarInfo(VarType.DIGITAL, Var.TOT4, 14, 
					 		 "DI4T", "D4T", "D4T_PD",
					 		 FieldFormat.FLOAT, 37, 15, true, true, 0, 4));

		vars.add(new VarInfo(VarType.DIG_EVT, Var.DIEV1, 15, 
				 		 "DIEV1", "DIEV1", "DIEV1_PD",
				 		 FieldFormat.FLOAT, 25, 16, true, true, 0, 0));
		vars.add(new VarInfo(VarType.DIG_EVT, Var.DIEV2, 16, 
		 		 "DIEV2", "DIEV2", "DIEV2_PD",
		 		 FieldFormat.FLOAT, 26, 17, true, true, 0, 0));
		vars.add(new VarInfo(VarType.DIG_EVT, Var.DIEV3, 17, 
	   	 		 "DIEV3", "DIEV3", "DIEV3_PD",
	   	 		 FieldFormat.FLOAT, 27, 18, true, true, 0, 0));

		vars.add(new VarInfo(VarType.PRESSURE, Var.PRES, 18,
				 "PRESSION", "PRESSION", "PRESSION_PD",
				 FieldFormat.FLOAT, 15, 19, true, true, 0, 4));

		vars.add(new VarInfo(VarType.DOPPLER, Var.Q1, 19,
				 "FLOW", "Q", "Q_PD",
				 FieldFormat.FLOAT, 5, 20, false, true, 0, 4));
		vars.add(new VarInfo(VarType.DOPPLER, Var.V1, 20,
				 "VEL","VEL", "VEL_PD",
				 FieldFormat.FLOAT, 6, 21, false, true, 0, 4));
		
		vars.add(new VarInfo(VarType.DOPPLER, Var.L1, 21,
				 "MIX1", "LVL", "LVL_PD",
				 FieldFormat.FLOAT, 7, 22, false, true, 0, 3));
		vars.add(new VarInfo(VarType.DOPPLER, Var.T1, 22, 
				 "MIX2", "TEMP_SENS", "TEMP_SENS_PD",
				 FieldFormat.FLOAT, 8, 23, false, true, 0, 3));
		vars.add(new VarInfo(VarType.DOPPLER, Var.QL1, 23, 
				 "MIX3", "QUAL", "QUAL_PD",
				 FieldFormat.FLOAT, 9, 24, true, true, 0, 0));
		
		vars.add(new VarInfo(VarType.DOPPLER, Var.LS1, 33,  
				 "LS1", "LSENS", "LSENS_PD",
				 FieldFormat.FLOAT, 10, 28, false, true, 0, 4));						 

		// The RS485 totals come before the TTFM block here, and FMS is added last. Lists that keep
		// table order therefore differ from the Kaptor Mini table, though getSortedVarlogVars and
		// get do not depend on it.
		vars.add(new VarInfo(VarType.RS485, Var.NET, 25,
				 "NET", "NET", "NET_PD",
				 FieldFormat.FLOAT, 46, 25, false, true, 0, 4));
		vars.add(new VarInfo(VarType.RS485, Var.POS, 26,
				 "POS", "POS", "POS_PD",
				 FieldFormat.FLOAT, 47, 26, false, true, 0, 4));
		vars.add(new VarInfo(VarType.RS485, Var.NEG, 27,
				 "NEG", "NEG", "NEG_PD",
				 FieldFormat.FLOAT, 48, 27, false, true, 0, 4));

		vars.add(new VarInfo(VarType.TTFM, Var.Q, 28, 
				 "FLOW", "Q", "Q_PD",
				 FieldFormat.FLOAT, 5, 20, false, true, 0, 4));
		vars.add(new VarInfo(VarType.TTFM, Var.VEL, 29, 
						 "VEL","VEL", "VEL_PD",
						 FieldFormat.FLOAT, 6, 21, true, true, 0, 4));						 
		vars.add(new VarInfo(VarType.TTFM, Var.TT, 30, 
				 "MIX1", "TOMTOS", "TOMTOS_PD",
				 FieldFormat.FLOAT, 7, 22, true, true, 0, 4));
		vars.add(new VarInfo(VarType.TTFM, Var.QUAL, 31, 
				 "MIX2", "QUAL", "QUAL_PD",
				 FieldFormat.FLOAT, 8, 23, true, true, 0, 0));
		vars.add(new VarInfo(VarType.TTFM, Var.DAYT, 32, 
				 "MIX3", "DAYTOTAL", "DAYTOTAL_PD",
				 FieldFormat.FLOAT, 9, 24, false, true, 0, 4));
				 
		// FMS keeps the -1 and ASCII string format of the Kaptor Mini tables and is the final
		// entry of the Bjong flow table.
		vars.add(new VarInfo(VarType.RS485, Var.FMS, 24,
				 "SENSOR_STATE", "FLOWSTATE", "FLOWSTATE_PD",
				 FieldFormat.ASCII_STRING, 45, -1, true, true, 0, 0));
		
	}
	
	// Bjong STND
	private void vars_BJN_STND_FwV1R1__1_0_0() {
		// Standard Bjong table laid out like the Kaptor Mini one, with the extra _PD name and
		// second flag per entry. HUM and TEMP use 95 and 96, and DIEV1 to DIEV3 use 88 to 90.
		vars = new ArrayList<VarInfo>();

		
		vars.add(new VarInfo(VarType.GENERAL, Var.VBATT, 0, 
				 "BATTERIA", "BATT", "BATT_PD",
				 FieldFormat.FLOAT, 1, 1, false, false, 1, 3));
vars.add(new VarInfo(VarType.GENERAL, Var.HUM, 1, 
	 "UMIDITA", "HUM", "HUM_PD",
	 FieldFormat.FLOAT, 95, 2, false, false, 2, 2));
vars.add(new VarInfo(VarType.GENERAL, Var.TBRD, 2, 
	 "TEMP", "TEMP", "TEMP_PD",
	 FieldFormat.FLOAT, 96, 3, true, true, 2, 2));

vars.add(new VarInfo(VarType.ANALOG, Var.AN1, 3, 
	 "AN1", "AN1", "AN1_PD",
	 FieldFormat.FLOAT, 70, 4, true, true, 0, 4));
vars.add(new VarInfo(VarType.ANALOG, Var.AN1I, 4, 
	 "AN1I", "AN1I", "AN1I_PD",
	 FieldFormat.FLOAT, 71, 5, true, true, 0, 4));
vars.add(new VarInfo(VarType.ANALOG, Var.AN2, 5, 
	 "AN2", "AN2", "AN2_PD",
	 FieldFormat.FLOAT, 72, 6, true, true, 0, 4));
vars.add(new VarInfo(VarType.ANALOG, Var.AN2I, 6, 
	 "AN2I", "AN2I", "AN2I_PD",
	 FieldFormat.FLOAT, 73, 7, true, true, 0, 4));

		vars.add(new VarInfo(VarType.DIGITAL, Var.DI1, 7, 
				 "DI1", "DI1", "DI1_PD",
				 FieldFormat.FLOAT, 80, 8, true, true, 0, 4));
		vars.add(new VarInfo(VarType.DIGITAL, Var.DI2, 8, 
				 "DI2", "DI2", "DI2_PD",
				 FieldFormat.FLOAT, 81, 9, true, true, 0, 4));
		vars.add(new VarInfo(VarType.DIGITAL, Var.DI3, 9, 
				 "DI3", "DI3", "DI3_PD",
				 FieldFormat.FLOAT, 82, 10, true, true, 0, 4));
		vars.add(new VarInfo(VarType.DIGITAL, Var.DI4, 10, 
				 "DI4", "DI4", "DI4_PD",
				 FieldFormat.FLOAT, 83, 11, true, true, 0, 4));

vars.add(new VarInfo(VarType.DIGITAL, Var.TOT1, 11, 
	 "DI1T", "D1T", "D1T_PD",
	 FieldFormat.FLOAT, 84, 12, true, true, 0, 4));
vars.add(new VarInfo(VarType.DIGITAL, Var.TOT2, 12, 
	 "DI2T", "D2T", "D2T_PD",
	 FieldFormat.FLOAT, 85, 13, true, true, 0, 4));
vars.add(new VarInfo(VarType.DIGITAL, Var.TOT3, 13, 
			 "DI3T", "D3T", "D3T_PD",
			 FieldFormat.FLOAT, 86, 14, true, true, 0, 4));
vars.add(new VarInfo(VarType.DIGITAL, Var.TOT4, 14, 
		 "DI4T", "D4T", "D4T_PD",
		 FieldFormat.FLOAT, 87, 15, true, true, 0, 4));

vars.add(new VarInfo(VarType.DIG_EVT, Var.DIEV1, 15, 
	"DIEV1", "DIEV1", "DIEV1_PD",
	FieldFormat.FLOAT, 88, 16, true, true, 0, 0));
vars.add(new VarInfo(VarType.DIG_EVT, Var.DIEV2, 16, 
"DIEV2", "DIEV2", "DIEV2_PD",
FieldFormat.FLOAT, 89, 17, true, true, 0, 0));
vars.add(new VarInfo(VarType.DIG_EVT, Var.DIEV3, 17, 
"DIEV3", "DIEV3", "DIEV3_PD",
FieldFormat.FLOAT, 90, 18, true, true, 0, 0));

		vars.add(new VarInfo(VarType.PRESSURE, Var.PRES, 18,
				 "PRESSION", "PRESSION", "PRESSION_PD",
				 FieldFormat.FLOAT, 15, 19, true, true, 0, 4));

	// The twenty RS485_STND slots keep the same numbering as in the Kaptor Mini standard table
	// (19/20 through 38/39), with an empty third name and both flags true.
	vars.add(new VarInfo(VarType.RS485_STND, Var.VAR1, 19,
			 "", "", "", 
			 FieldFormat.RAW, 20, 20, 
			 true, true, 0, 4));
	vars.add(new VarInfo(VarType.RS485_STND, Var.VAR2, 20,
			 "", "", "", 
			 FieldFormat.RAW, 21, 21, 
			 true, true, 0, 4));
	vars.add(new VarInfo(VarType.RS485_STND, Var.VAR3, 21,
			 "", "", "", 
			 FieldFormat.RAW, 22, 22, 
			 true, true, 0, 4));
	vars.add(new VarInfo(VarType.RS485_STND, Var.VAR4, 22,
			 "", "", "", 
			 FieldFormat.RAW, 23, 23, 
			 true, true, 0, 4));
	vars.add(new VarInfo(VarType.RS485_STND, Var.VAR5, 23,
			 "", "", "", 
			 FieldFormat.RAW, 24, 24, 
			 true, true, 0, 4));
	vars.add(new VarInfo(VarType.RS485_STND, Var.VAR6, 24,
			 "", "", "", 
			 FieldFormat.RAW, 25, 25, 
			 true, true, 0, 4));
	vars.add(new VarInfo(VarType.RS485_STND, Var.VAR7, 25,
			 "", "", "", 
			 FieldFormat.RAW, 26, 26, 
			 true, true, 0, 4));
	vars.add(new VarInfo(VarType.RS485_STND, Var.VAR8, 26,
			 "", "", "", 
			 FieldFormat.RAW, 27, 27, 
			 true, true, 0, 4));
	vars.add(new VarInfo(VarType.RS485_STND, Var.VAR9, 27,
			 "", "", "", 
			 FieldFormat.RAW, 28, 28, 
			 true, true, 0, 4));
	vars.add(new VarInfo(VarType.RS485_STND, Var.VAR10, 28,
			 "", "", "", 
			 FieldFormat.RAW, 29, 29, 
			 true, true, 0, 4));
	vars.add(new VarInfo(VarType.RS485_STND, Var.VAR11, 29,
			 "", "", "", 
			 FieldFormat.RAW, 30, 30, 
			 true, true, 0, 4));
	vars.add(new VarInfo(VarType.RS485_STND, Var.VAR12, 30,
			 "", "", "", 
			 FieldFormat.RAW, 31, 31, 
			 true, true, 0, 4));
	vars.add(new VarInfo(VarType.RS485_STND, Var.VAR13, 31,
			 "", "", "", 
			 FieldFormat.RAW, 32, 32, 
			 true, true, 0, 4));
	vars.add(new VarInfo(VarType.RS485_STND, Var.VAR14, 32,
			 "", "", "", 
			 FieldFormat.RAW, 33, 33, 
			 true, true, 0, 4));
	vars.add(new VarInfo(VarType.RS485_STND, Var.VAR15, 33,
			 "", "", "", 
			 FieldFormat.RAW, 34, 34, 
			 true, true, 0, 4));
	vars.add(new VarInfo(VarType.RS485_STND, Var.VAR16, 34,
			 "", "", "", 
			 FieldFormat.RAW, 35, 35, 
			 true, true, 0, 4));
	vars.add(new VarInfo(VarType.RS485_STND, Var.VAR17, 35,
			 "", "", "", 
			 FieldFormat.RAW, 36, 36, 
			 true, true, 0, 4));
	vars.add(new VarInfo(VarType.RS485_STND, Var.VAR18, 36,
			 "", "", "", 
			 FieldFormat.RAW, 37, 37, 
			 true, true, 0, 4));
	vars.add(new VarInfo(VarType.RS485_STND, Var.VAR19, 37,
			 "", "", "", 
			 FieldFormat.RAW, 38, 38, 
			 true, true, 0, 4));
	vars.add(new VarInfo(VarType.RS485_STND, Var.VAR20, 38,
			 "", "", "", 
			 FieldFormat.RAW, 39, 39, 
			 true, true, 0, 4));
		
	}
		

}
