package it.galvezo.easysetup.dao.bean;

import android.util.Log;

import it.galvezo.easysetup.util.integration.modbus.ModbusProbeJsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the representation of a set of pre-defined ::ModbusProbe combinations.
 *
 */
public class ModbusProbeCombination {

	// singleton pattern
	private static ModbusProbeCombination instance;

	private final String TAG = "MDB_PROBE_COMB";

	/**
	 * Holds a set of I/O variables and ::model
	 * - name -
	 * - composition (I/O variables indeces) for each ::model
	 *
	 */
	public class Combination {
		
		private ModbusProbe[] modbusProbes;		// modbus probes
		private int[][] usedVarTags;			// used i/o variables
		private String label;					// user label
		
		/**
		 * In the built combinations usedVarTags has one row of I/O variable indexes per probe, in
		 * the same order as modbusProbes.
		 */
		public Combination(String label, int[][] usedVarTags, ModbusProbe... modbusProbes) {
			this.label = label;
			this.usedVarTags = usedVarTags;
			this.modbusProbes = modbusProbes;
		}
		
		public String getLabel(){
			return label;
		}

		public int[][] getUsedVarTags(){
			return usedVarTags;
		}

		public ModbusProbe[] getModbusProbes(){
			return modbusProbes;
		}

		public int getSize(){
			return modbusProbes.length;
		}
		
		/**
		 * Checks if <code>modbusProbes</code> is included in this combination
		 * @param modbusProbes A set of ::ModbusProbe 
		 * @return
		 */
		public boolean contains(ModbusProbe[] modbusProbes){
			// A query longer than this combination can never be contained in it.
			if(modbusProbes.length > this.modbusProbes.length) return false;
			// Matching is by id only and does not count repeats beyond the length check: two
			// probes of one id are contained in a combination holding that id once plus one other
			// probe.
			for (int i = 0; i < modbusProbes.length; i++) {
				boolean found = false;
				for(int j = 0; j < this.modbusProbes.length && !found; j++)
					if((modbusProbes[i].getId() == this.modbusProbes[j].getId())) found = true;
				if(!found) return false;
			}
			return true;
		}
	}
	
	/* combination pool */
	private ArrayList<Combination> combinations;

	/**
	 * Singleton pattern constructor, builds known probe combinations.
	 */
	private ModbusProbeCombination(){
		// A failure is only logged. If it happens before the list is created, combinations stays
		// null and every lookup fails. If it happens later, only the entries added so far are
		// kept.
		try {
			initData();
		} catch (Exception e){
			Log.e(TAG, "Error initializing probe combinations");
			e.printStackTrace();
		}
	}
	
	/**
	 * Singleton pattern
	 * @return
	 */
	public static ModbusProbeCombination getInstance(){
		// Built lazily on first use, and that first call also runs initData through the parser.
		if(instance == null) instance = new ModbusProbeCombination();
		return instance;
	}

	/**
	 * Finds the ::Combination made of exactly <code>size</code> probes
	 * and including the specified ::ModbusProbe.
	 * @param size Number of ::ModbusProbe in the matched ::Combination.
	 * @param modbusProbes An array of ::ModbusProbe to be included in
	 * the corresponding ::Combination(s).
	 * @return
	 */
	public ArrayList<Combination> getContaining(int size, ModbusProbe[] modbusProbes){
		// This local list hides the field. It comes back empty when nothing matches.
		ArrayList<Combination> combinations = new ArrayList<>();
		for(Combination c : this.combinations){
			if(c.getSize() == size && c.contains(modbusProbes)) combinations.add(c);
		}
		return combinations;
	}

	/**
	 * Finds the unique ::Combination including exactly
	 * the specified ::ModbusProbe array.
	 * @param modbusProbes An array of ::ModbusProbe (possibly)
	 * identifying a unique ::Combination.
	 *
	 * @return
	 * @throws Exception
	 */
	public Combination getConsisting(ModbusProbe[] modbusProbes) throws Exception {

		// Probes are compared position by position, so the order matters. An empty array matches
		// none of the built combinations and ends in the exception.
		int modbusProbesSize = modbusProbes.length;

		// search all available combinations
		for(int i = 0; i < combinations.size(); i++){
			Combination c = combinations.get(i);

			// first check the sizes
			if(c.getSize() != modbusProbesSize) continue;	// NO

			// then the model set
			ModbusProbe[] mProbes = c.getModbusProbes();
			boolean equal = true;
			for(int j = 0; j < mProbes.length && equal; j++){
				if(mProbes[j].getId() != modbusProbes[j].getId()) equal = false;
			}
			// The first match in pool order is returned.
			if(equal) return c;	// match if every probe matches

		}

		// NO MATCHING COMBINATION EXCEPTION
		throw new Exception("not found");
	}

	/**
	 * Finds all the larger ::Combination containing
	 * at least the ::ModbusProbe in <code>modbusProbes</code>.
	 *
	 * @param modbusProbes
	 * @return
	 */
	public ArrayList<Combination> getExtending(ModbusProbe[] modbusProbes) {
		ArrayList<Combination> combinations = new ArrayList<>();
		// Only strictly larger combinations qualify. Equal size is handled by getConsisting.
		int probesNumber = modbusProbes.length;

		// transform the probes into a {id:nbProbes} map
		HashMap<Integer, Integer> probesMap = new HashMap<Integer, Integer>();
		// Repeats are counted so each id must appear at least as often in the candidate. For
		// example, two 804 probes give {id:2}, which matches only the three-probe 804 combination.
		for(int i = 0; i < modbusProbes.length; i++){
			int id = modbusProbes[i].getId();
			if(probesMap.containsKey(id)) probesMap.put(id, probesMap.get(id) + 1);
			else probesMap.put(id, 1);
		}

		// search all available combinations
		for(int i = 0; i < this.combinations.size(); i++){
			Combination c = this.combinations.get(i);

			// first check the sizes
			if(c.getSize() <= probesNumber) continue;	// NO

			// then check if probes are included
			ModbusProbe[] mProbes = c.getModbusProbes();

			// ...transform the probes into a {id:nbProbes} map
			HashMap<Integer, Integer> mProbesMap = new HashMap<Integer, Integer>();
			for(int j = 0; j < mProbes.length; j++){
				int id = mProbes[j].getId();
				if(mProbesMap.containsKey(id)) mProbesMap.put(id, mProbesMap.get(id) + 1);
				else mProbesMap.put(id, 1);
			}

			// ...compare the maps
			boolean superset = true;
			for(Map.Entry<Integer, Integer> entry : probesMap.entrySet()){
				int id = entry.getKey();
				int nb = entry.getValue();
				// A candidate fails if an id is missing or appears fewer times than requested.
				if(!mProbesMap.containsKey(id) || mProbesMap.get(id) < nb) {
					superset = false;
					break;
				}
			}
			if(superset) combinations.add(c);

		}
		return combinations;
	}

	/**
	 * Builds the known probe combinations.
	 *
	 * @throws Exception
	 */
	private void initData() throws Exception {

		// Probes are resolved by name through the parser, so its data must be loaded and hold
		// these names.
		ModbusProbeJsonParser parser = ModbusProbeJsonParser.getInstance();

		combinations = new ArrayList<>();

		// ----- 1 x Magnetico Valeport Modello 804 -----
		int[][] usedVarTags = {
			{0,1,2,3,4,5}
		};
		// Insertion order here is the order every lookup scans and returns.
		combinations.add(new Combination(
				"Magnetico Valeport Type 804",
				usedVarTags,
				parser.getProbeByName("MODBUS_VALEPORT_TYPE_804")
				));
		
		// ----- 2 x Magnetico Valeport Modello 804 -----
		usedVarTags = new int[][]{
			{0,1,2,3,4,5},
			{6,7,8,9,10,11}
		};
		combinations.add(new Combination(
				"2x Magnetico Valeport Type 804",
				usedVarTags,
				parser.getProbeByName("MODBUS_VALEPORT_TYPE_804"),
				parser.getProbeByName("MODBUS_VALEPORT_TYPE_804")
				));
		
		// ----- 3 x Magnetico Valeport Modello 804 -----
		usedVarTags = new int[][]{
			{0,1,2,3,4,5},
			{6,7,8,9,10,11},
			{12,13,14,15,16,17}
		};
		combinations.add(new Combination(
				"3x Magnetico Valeport Type 804",
				usedVarTags,
				parser.getProbeByName("MODBUS_VALEPORT_TYPE_804"),
				parser.getProbeByName("MODBUS_VALEPORT_TYPE_804"),
				parser.getProbeByName("MODBUS_VALEPORT_TYPE_804")
				));
		
	}

}
