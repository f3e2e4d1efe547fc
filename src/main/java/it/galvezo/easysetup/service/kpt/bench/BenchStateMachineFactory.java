/*
 * Builds a lookup table of bench test steps, keyed by integer id, for BenchStateMachine to walk
 * through. Each BenchState holds up to three hooks found by reflection on BenchStateMachine: a
 * pre-request method with optional fixed arguments, a response handler stored only by name, and an
 * execute method. It also holds the id of the step that follows. getInstance creates the single
 * factory on first use, its constructor fills the table through populateStates and addState, and
 * getStates hands the filled map to callers. Following the next-id links, sections run temperature
 * (50s), battery (60s), modem (80s), analog inputs (500s), cn2 (200s), cn6 (600s), cn4 (400s),
 * pressure (1010s), manual checks (1020s to 1199) and results at 9999, which is not the numeric
 * order of the ids.
 */
package it.galvezo.easysetup.service.kpt.bench;

import java.util.TreeMap;

public class BenchStateMachineFactory {
	/**
	 * Null until the first getInstance call; after that it holds the one factory whose table every
	 * caller shares.
	 */
	private static BenchStateMachineFactory instance = null;
	
	/**
	 * Maps each step id to its BenchState. TreeMap keeps keys ascending, so iteration gives
	 * numeric order (0, 1, 5, 10, 50, ... 9999), which differs from the order the next-id links
	 * visit; for example 599 links to 200 and 699 links to 400. The field is package-private, so
	 * other classes in this package can reach it directly.
	 */
	TreeMap<Integer, BenchState> states = new TreeMap<Integer, BenchState>();
	
	/**
	 * Any exception from populateStates, such as NoSuchMethodException when a named method is not
	 * a public member of BenchStateMachine with the given parameter types, is printed and
	 * swallowed. The factory is still created, but it holds only the states added before the
	 * failing line.
	 */
	private BenchStateMachineFactory(){
		try {
			populateStates();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates the factory on the first call and returns that same object afterwards, so
	 * populateStates runs once per loaded class and every caller works with one table.
	 */
	public static BenchStateMachineFactory getInstance(){
		if(instance == null)
			instance = new BenchStateMachineFactory();
		return instance;
	}
	
	
	/**
	 * Returns the field itself rather than a copy, so a caller that puts or removes entries
	 * changes the table for every other user of the singleton.
	 */
	public TreeMap<Integer, BenchState> getStates() {
		return states;
	}
	
	/**
	 * Keys by the state's own id. put replaces an earlier entry with the same id, so re-adding the
	 * same object keeps one entry, and adding a different state with a reused id drops the older
	 * one without notice.
	 */
	private void addState(BenchState state) {
		states.put(state.getId(), state);
	}

	/**
	 * Reuses the local s for each step. Every lookup uses getMethod with boxed parameter types
	 * such as Integer.class and Boolean.class, so the target must be public and declared with
	 * exactly those wrapper types; a method taking int would not match. A failed lookup throws out
	 * of this method and leaves all later states unadded. Response handlers are stored only as
	 * names, so a misspelled handler name is not caught while the table is built.
	 */
	private void populateStates() throws Exception {
		BenchState s = null;
		// States 0 and 1 carry no hooks and no next id; they are plain table entries under those
		// ids.
		s = new BenchState(0); addState(s);
		s = new BenchState(1); addState(s);
		//start test
		s = new BenchState(5); s.setNextStateId(10); addState(s);
			//set bench aux outputs
		s = new BenchState(10);
			// State 10 sets no next id, so the step after the aux outputs is not fixed by these
			// links, and no state here names 50 as its next id.
			s.setPreRequestMethod(BenchStateMachine.class.getMethod("benchSetAux")); addState(s);
		//check temperature sensor
			//bench read th
		s = new BenchState(50);
			// The bench reading (50) and the instrument reading (51) are each stored through their
			// named response handler before 52 evaluates, so evalTHTest sees both values only if
			// this order is kept.
			s.setPreRequestMethod(BenchStateMachine.class.getMethod("benchReadTH"));
			s.setPreResponseMethodName("benchStoreTH");
			s.setNextStateId(51); addState(s);
			//instrument read th
		s = new BenchState(51);
			s.setPreRequestMethod(BenchStateMachine.class.getMethod("instrumentReadTH"));
			s.setPreResponseMethodName("instrumentStoreTH");
			s.setNextStateId(52); addState(s);
			//check temperature and humidity, set result
		s = new BenchState(52);
			s.setExecuteMethod(BenchStateMachine.class.getMethod("evalTHTest"));
			s.setNextStateId(60); addState(s);
		//calibrate voltage
		s = new BenchState(60);
			// calibBattInit sets no next id. Neither 61 nor the skip state 68 is the next id of
			// any state here, and both paths end at 69.
			s.setExecuteMethod(BenchStateMachine.class.getMethod("calibBattInit")); addState(s);
				//instrument read alim voltage (store result)
		s = new BenchState(61);
			s.setPreRequestMethod(BenchStateMachine.class.getMethod("instrumentReadBatteryVoltage"));
			s.setPreResponseMethodName("instrumentStoreBatteryVoltage");
			s.setNextStateId(62); addState(s);
			//instrument set factor
		s = new BenchState(62);
			s.setPreRequestMethod(BenchStateMachine.class.getMethod("instrumentSetBatteryFactor"));
			s.setNextStateId(63); addState(s);
			//same state also evaluates the calibration
		s.setNextStateId(63); 
			// s still refers to the state 62 object added just above, so these calls change that
			// same entry instead of creating a new one. State 62 ends up with both the
			// instrumentSetBatteryFactor pre-request and the evalCalibBatt execute method, and its
			// next id becomes 69, overriding the 63 set twice before. No state 63 is ever created,
			// and the second addState only re-puts the same object under 62.
			s.setExecuteMethod(BenchStateMachine.class.getMethod("evalCalibBatt")); 
				s.setNextStateId(69); addState(s);

			// Skip path for the battery block: it runs calibBattSkip and links straight to 69,
			// bypassing 61 and 62.
			s = new BenchState(68);
			s.setExecuteMethod(BenchStateMachine.class.getMethod("calibBattSkip"));
			s.setNextStateId(69); addState(s);
		// 69 has no hooks and only forwards to 80, so the calibration path and the skip path leave
		// the battery section the same way. The hookless states 89, 599, 299, 699, 499 and 1019
		// play the same closing role for later sections.
		s = new BenchState(69);
			s.setNextStateId(80); addState(s);
		s = new BenchState(80);
			// modemInit sets no next id, and 83 sets none either, so which of 83, 85 or the skip
			// state 88 runs next is not fixed by these links.
			s.setExecuteMethod(BenchStateMachine.class.getMethod("modemInit")); addState(s);
		//read modem stats
		s = new BenchState(83);
			s.setPreRequestMethod(BenchStateMachine.class.getMethod("instrumentReadModemStats")); addState(s);
		//eval modem result
		s = new BenchState(85);
			// The evaluation (85) and the skip (88) both lead to 89, which forwards to 500, the
			// analog inputs section.
			s.setExecuteMethod(BenchStateMachine.class.getMethod("evalModem")); 
			s.setNextStateId(89); addState(s);
			s = new BenchState(88);
			s.setExecuteMethod(BenchStateMachine.class.getMethod("modemSkip")); 
			s.setNextStateId(89); addState(s);
		s = new BenchState(89);
			s.setNextStateId(500); addState(s);

		//cn5: analog inputs
		s = new BenchState(500);
			// cn5Init sets no next id; 510 starts the calibration chain and 598 is this section's
			// skip state.
			s.setExecuteMethod(BenchStateMachine.class.getMethod("cn5Init")); addState(s);
		//setup instrument analog inputs on current
		s = new BenchState(510);
		// The Boolean selects the input mode: true before the current steps (510 to 518), false
		// before the voltage steps (519 to 527), and true again at 539 before logging. The args
		// array must match the looked-up parameter list in count and type; {true} autoboxes to
		// Boolean.
		s.setPreRequestMethod(BenchStateMachine.class.getMethod("instrumentSetupAnalogCurrentVoltage", Boolean.class));
		s.setPreRequestMethodArgs(new Object[] {true});
		s.setNextStateId(511); addState(s);
			//set bench current to 4 mA on channel 1
		s = new BenchState(511); 
		// Arguments are (channel, level): {1, 4} drives channel 1 at 4 mA. Each bench setting is
		// followed by an instrument step that records the min or max for that channel. The pairs
		// run 4 mA then min and 20 mA then max, first for channel 1 and then for channel 2.
		s.setPreRequestMethod(BenchStateMachine.class.getMethod("benchSetAnalogCurrent", Integer.class, Integer.class));
		s.setPreRequestMethodArgs(new Object[] {1, 4});
		s.setNextStateId(512); addState(s);
			//instrument set ma min
		s = new BenchState(512); 
		// Only the channel number is passed, so the level being recorded is whatever the bench
		// step before it set; this step has to stay right after 511.
		s.setPreRequestMethod(BenchStateMachine.class.getMethod("instrumentSetAnalogCurrentMin", Integer.class));
		s.setPreRequestMethodArgs(new Object[] {1});
		s.setNextStateId(513); addState(s);
			//set bench current to 20 mA on channel 1
		s = new BenchState(513); 
		s.setPreRequestMethod(BenchStateMachine.class.getMethod("benchSetAnalogCurrent", Integer.class, Integer.class));
		s.setPreRequestMethodArgs(new Object[] {1, 20});
		s.setNextStateId(514); addState(s);
			//instrument set ma max
		s = new BenchState(514); 
		s.setPreRequestMethod(BenchStateMachine.class.getMethod("instrumentSetAnalogCurrentMax", Integer.class));
		s.setPreRequestMethodArgs(new Object[] {1});
		s.setNextStateId(515); addState(s);
			//set bench current to 4 mA on channel 2
		s = new BenchState(515); 
		s.setPreRequestMethod(BenchStateMachine.class.getMethod("benchSetAnalogCurrent", Integer.class, Integer.class));
		s.setPreRequestMethodArgs(new Object[] {2, 4});
		s.setNextStateId(516); addState(s);
			//instrument set ma min
		s = new BenchState(516); 
		s.setPreRequestMethod(BenchStateMachine.class.getMethod("instrumentSetAnalogCurrentMin", Integer.class));
		s.setPreRequestMethodArgs(new Object[] {2});
		s.setNextStateId(517); addState(s);
			//set bench current to 20 mA on channel 2
		s = new BenchState(517); 
		s.setPreRequestMethod(BenchStateMachine.class.getMethod("benchSetAnalogCurrent", Integer.class, Integer.class));
		s.setPreRequestMethodArgs(new Object[] {2, 20});
		s.setNextStateId(518); addState(s);
			//instrument set ma max
		s = new BenchState(518); 
		s.setPreRequestMethod(BenchStateMachine.class.getMethod("instrumentSetAnalogCurrentMax", Integer.class));
		s.setPreRequestMethodArgs(new Object[] {2});
		s.setNextStateId(519); addState(s);
			//setup instrument analog inputs on voltage
		s = new BenchState(519);
		s.setPreRequestMethod(BenchStateMachine.class.getMethod("instrumentSetupAnalogCurrentVoltage", Boolean.class));
		s.setPreRequestMethodArgs(new Object[] {false});
		s.setNextStateId(520); addState(s);
			//set bench voltage to 0 V on channel 1
		s = new BenchState(520); 
		// Voltage repeats the current pattern: 0 then min and 10 then max on channel 1, then the
		// same on channel 2, ending at 527.
		s.setPreRequestMethod(BenchStateMachine.class.getMethod("benchSetAnalogVoltage", Integer.class, Integer.class));
		s.setPreRequestMethodArgs(new Object[] {1, 0});
		s.setNextStateId(521); addState(s);
			//instrument set volt min
		s = new BenchState(521); 
		s.setPreRequestMethod(BenchStateMachine.class.getMethod("instrumentSetAnalogVoltageMin", Integer.class));
		s.setPreRequestMethodArgs(new Object[] {1});
		s.setNextStateId(522); addState(s);
			//set bench voltage to 10 V on channel 1
		s = new BenchState(522); 
		s.setPreRequestMethod(BenchStateMachine.class.getMethod("benchSetAnalogVoltage", Integer.class, Integer.class));
		s.setPreRequestMethodArgs(new Object[] {1, 10});
		s.setNextStateId(523); addState(s);
			//instrument set volt max
		s = new BenchState(523); 
		s.setPreRequestMethod(BenchStateMachine.class.getMethod("instrumentSetAnalogVoltageMax", Integer.class));
		s.setPreRequestMethodArgs(new Object[] {1});
		s.setNextStateId(524); addState(s);
			//set bench voltage to 0 V on channel 2
		s = new BenchState(524); 
		s.setPreRequestMethod(BenchStateMachine.class.getMethod("benchSetAnalogVoltage", Integer.class, Integer.class));
		s.setPreRequestMethodArgs(new Object[] {2, 0});
		s.setNextStateId(525); addState(s);
			//instrument set volt min
		s = new BenchState(525); 
		s.setPreRequestMethod(BenchStateMachine.class.getMethod("instrumentSetAnalogVoltageMin", Integer.class));
		s.setPreRequestMethodArgs(new Object[] {2});
		s.setNextStateId(526); addState(s);
			//set bench voltage to 10 V on channel 2
		s = new BenchState(526); 
		s.setPreRequestMethod(BenchStateMachine.class.getMethod("benchSetAnalogVoltage", Integer.class, Integer.class));
		s.setPreRequestMethodArgs(new Object[] {2, 10});
		s.setNextStateId(527); addState(s);
			//instrument set volt max
		s = new BenchState(527); 
		s.setPreRequestMethod(BenchStateMachine.class.getMethod("instrumentSetAnalogVoltageMax", Integer.class));
		s.setPreRequestMethodArgs(new Object[] {2});
		s.setNextStateId(528); addState(s);
		//get instrument calibration (store results)
		s = new BenchState(528);
			// After all eight min and max settings, 528 reads back and stores the calibration
			// values and 530 evaluates them.
			s.setPreRequestMethod(BenchStateMachine.class.getMethod("instrumentReadCalibVals"));
			s.setPreResponseMethodName("instrumentStoreCalibVals");
			s.setNextStateId(530); addState(s);
		//eval results
		s = new BenchState(530);
			s.setExecuteMethod(BenchStateMachine.class.getMethod("evalCalibAns"));
			s.setNextStateId(539); addState(s);
		//instrument setup (current)
		s = new BenchState(539);
			s.setPreRequestMethod(BenchStateMachine.class.getMethod("instrumentSetupAnalogCurrentVoltage", Boolean.class));
			s.setPreRequestMethodArgs(new Object[] {true});
			s.setNextStateId(540); addState(s);
		//instrument set logger period
		s = new BenchState(540); 
			s.setPreRequestMethod(BenchStateMachine.class.getMethod("instrumentSetupAnsLogPeriod"));
			s.setNextStateId(541);addState(s);
		//instrument set logger vars
		s = new BenchState(541); 
			s.setPreRequestMethod(BenchStateMachine.class.getMethod("instrumentSetupAnsLogVars"));
			s.setNextStateId(542);addState(s);
		//set analog (12mA)
		s = new BenchState(542);
		// Same argument layout as at 511, with 12 as the second value and 3 as the first.
		s.setPreRequestMethod(BenchStateMachine.class.getMethod("benchSetAnalogCurrent", Integer.class, Integer.class));
		s.setPreRequestMethodArgs(new Object[] {3, 12});
		s.setNextStateId(543); addState(s);
		//instrument reset log
		s = new BenchState(543);
			// The log is reset only after the logger period and variables are set and the bench
			// level is fixed, so the wait at 545 and the read at 546 cover entries taken under
			// these settings.
			s.setPreRequestMethod(BenchStateMachine.class.getMethod("instrumentResetLog"));
			s.setNextStateId(545); addState(s);
		//wait for log
		s = new BenchState(545); 
			s.setExecuteMethod(BenchStateMachine.class.getMethod("waitLog"));
		s.setNextStateId(546); addState(s);
		//instrument read log info
		s = new BenchState(546); 
			// 546 has a request, a response handler and an execute method but no next id, so the
			// move to 547 is not fixed here. From 547 the chain reads the log, undoes the logger
			// period, the logger vars and the analog output, and then evaluates at 551.
			s.setPreRequestMethod(BenchStateMachine.class.getMethod("instrumentReadLogInfo")); 
			s.setPreResponseMethodName("instrumentStoreLogInfo");
			s.setExecuteMethod(BenchStateMachine.class.getMethod("evalAnsLogInfo")); addState(s);
		//instrument read log
		s = new BenchState(547); 
			s.setPreRequestMethod(BenchStateMachine.class.getMethod("instrumentReadLog"));
			s.setPreResponseMethodName("instrumentStoreAnsLog");
			s.setNextStateId(548); addState(s);
		//instrument reset period
		s = new BenchState(548);
			s.setPreRequestMethod(BenchStateMachine.class.getMethod("instrumentResetAnsLogPeriod"));
			s.setNextStateId(549); addState(s);
		//instrument reset log vars
		s = new BenchState(549);
			s.setPreRequestMethod(BenchStateMachine.class.getMethod("instrumentResetAnsLogVars"));
			s.setNextStateId(550); addState(s);
		//set analog off
		s = new BenchState(550);
			s.setPreRequestMethod(BenchStateMachine.class.getMethod("benchAnalogReset"));
			s.setNextStateId(551); addState(s);
		//eval result
		s = new BenchState(551);
			s.setExecuteMethod(BenchStateMachine.class.getMethod("evalAnsLogTest"));
			s.setNextStateId(581); addState(s);
		//read bench analog alim voltage
		s = new BenchState(581); 
			// The supply check reads and stores the bench value at 581 and evaluates it at 583. It
			// links to 599, and so does the skip state 598.
			s.setPreRequestMethod(BenchStateMachine.class.getMethod("benchReadAnsAlim")); 
			s.setPreResponseMethodName("benchStoreAnsAlim");
			s.setNextStateId(583); addState(s);
		//eval result
		s = new BenchState(583); 
			s.setExecuteMethod(BenchStateMachine.class.getMethod("evalAnsAlimTest"));
			s.setNextStateId(599); addState(s);
		s = new BenchState(598);
			s.setExecuteMethod(BenchStateMachine.class.getMethod("cn5Skip"));
			s.setNextStateId(599); addState(s);
		s = new BenchState(599);
			s.setNextStateId(200); addState(s);
		//cn2
		s = new BenchState(200);
			// cn2Init sets no next id. cn2 holds two rs485 sub-tests, 205 to 208 and 210 to 213,
			// and both close at the evaluation 219. The wait states 206 and 211 set no next id
			// either.
			s.setExecuteMethod(BenchStateMachine.class.getMethod("cn2Init")); addState(s);
		//(cn2) setup instrument rs485
		s = new BenchState(205);
			s.setPreRequestMethod(BenchStateMachine.class.getMethod("instrumentSetupRs485ttfm"));
			s.setNextStateId(206); addState(s);
		//(cn2) wait for rs485 data
		s = new BenchState(206);
		    s.setExecuteMethod(BenchStateMachine.class.getMethod("cn2WaitRs485Flow")); addState(s);
		//(cn2) instrument read data
		s = new BenchState(207);
			s.setPreRequestMethod(BenchStateMachine.class.getMethod("instrumentReadRealTimeData"));
			// The same instrumentReadRealTimeData request serves many states. The response handler
			// name decides which stored result the answer fills: flow data here, standard data at
			// 212.
			s.setPreResponseMethodName("instrumentStoreRs485FlowData");
			s.setNextStateId(208); addState(s);
		//(cn2) reset rs485 (rs485 NONE)
		s = new BenchState(208);
		    s.setPreRequestMethod(BenchStateMachine.class.getMethod("instrumentSetupRs485none"));
		    // Next id 219 passes over the 210 to 213 block, so following links from 205 never
		    // reaches it; both blocks feed the same evaluation.
		    s.setNextStateId(219); addState(s);
		//(cn2) instrument setup rs485 var
		s = new BenchState(210);
			s.setPreRequestMethod(BenchStateMachine.class.getMethod("instrumentSetupRs485var"));
			s.setNextStateId(211); addState(s);
		//(cn2) wait for rs485 data
		s = new BenchState(211);
		    s.setExecuteMethod(BenchStateMachine.class.getMethod("cn2WaitRs485Stnd")); addState(s);
		//(cn2) read real time data and store
		s = new BenchState(212);
		    s.setPreRequestMethod(BenchStateMachine.class.getMethod("instrumentReadRealTimeData"));
		    s.setPreResponseMethodName("instrumentStoreRs485StndData");
		    s.setNextStateId(213); addState(s);
		//(cn2) reset rs485 var
		s = new BenchState(213);
		    s.setPreRequestMethod(BenchStateMachine.class.getMethod("instrumentResetRs485var"));
		    s.setNextStateId(219); addState(s);
		//(cn2) eval result
		s = new BenchState(219);
			s.setExecuteMethod(BenchStateMachine.class.getMethod("evalRs485Test"));
			s.setNextStateId(250); addState(s);
		s = new BenchState(250);
		   // cn2AuxInit sets no next id. The relay block 260 to 269 and the event block 270 to 279
		   // each end at 299, so following links from 260 does not reach 270.
		   s.setExecuteMethod(BenchStateMachine.class.getMethod("cn2AuxInit")); addState(s);
		//(cn2aux) set relay 1 ON
		s = new BenchState(260);
			s.setPreRequestMethod(BenchStateMachine.class.getMethod("instrumentSetRelay", Boolean.class, Boolean.class));
			// The two Booleans switch the two relay outputs: {true, false} here, {false, true} at
			// 660 and {true, true} at 460. Each is followed by a bench read, then {false, false}
			// and a second read, so the evaluation has both an on reading and an off reading.
			s.setPreRequestMethodArgs(new Object[] {true, false});
			s.setNextStateId(261); addState(s);
		//(cn2aux) check relay ON
		s = new BenchState(261);
		    s.setPreRequestMethod(BenchStateMachine.class.getMethod("benchReadAux12relay"));
		    s.setPreResponseMethodName("benchStoreAux12relayOn");
		    s.setNextStateId(262); addState(s);
		//(cn2aux) set relay OFF
		s = new BenchState(262);
		    s.setPreRequestMethod(BenchStateMachine.class.getMethod("instrumentSetRelay", Boolean.class, Boolean.class));
		    s.setPreRequestMethodArgs(new Object[] {false, false});
		    s.setNextStateId(263); addState(s);
		//(cn2aux) check relay OFF
		s = new BenchState(263);
		        s.setPreRequestMethod(BenchStateMachine.class.getMethod("benchReadAux12relay"));
		        s.setPreResponseMethodName("benchStoreAux12relayOff");
		        s.setNextStateId(269); addState(s);
		//eval
		s = new BenchState(269);
		    s.setExecuteMethod(BenchStateMachine.class.getMethod("evalAux12relayTest"));
		    s.setNextStateId(299); addState(s);
		//(cn2aux) set event on
		s = new BenchState(270);
		    // The bench raises the event line (270), the instrument's real-time data is stored
		    // (271), the bench lowers it (273), and 279 evaluates the stored data.
		    s.setPreRequestMethod(BenchStateMachine.class.getMethod("benchSetAux12event", Boolean.class));
		    s.setPreRequestMethodArgs(new Object[] {true});
		    s.setNextStateId(271); addState(s);
		//(cn2aux) read instrument info
		s = new BenchState(271);
		    s.setPreRequestMethod(BenchStateMachine.class.getMethod("instrumentReadRealTimeData"));
		    s.setPreResponseMethodName("instrumentStoreAux12Din89event");
		    s.setNextStateId(273); addState(s);
		//(cn2aux) set event off
		s = new BenchState(273);
		    s.setPreRequestMethod(BenchStateMachine.class.getMethod("benchSetAux12event", Boolean.class));
		    s.setPreRequestMethodArgs(new Object[] {false});
		    s.setNextStateId(279); addState(s);
		//eval
		s = new BenchState(279);
		    s.setExecuteMethod(BenchStateMachine.class.getMethod("evalAux12eventTest"));
		    s.setNextStateId(299); addState(s);
		//cn2aux skip
		s = new BenchState(298);
		    s.setExecuteMethod(BenchStateMachine.class.getMethod("cn2Skip"));
		    s.setNextStateId(299); addState(s);
		s = new BenchState(299);
		    s.setNextStateId(600); addState(s);
		s = new BenchState(600);
		    // cn6Init sets no next id; 610 begins the counter test and 698 is the skip state.
		    s.setExecuteMethod(BenchStateMachine.class.getMethod("cn6Init")); addState(s);
		//(cn6) setup instrument digital counter
		s = new BenchState(610);
		    s.setPreRequestMethod(BenchStateMachine.class.getMethod("instrumentSetupDigitalCounter"));
		    s.setNextStateId(611); addState(s);
		//set period
		s = new BenchState(611);
		    s.setPreRequestMethod(BenchStateMachine.class.getMethod("instrumentSetupDigcLogPeriod"));
		    s.setNextStateId(612); addState(s);
		//set vars
		s = new BenchState(612);
		    s.setPreRequestMethod(BenchStateMachine.class.getMethod("instrumentSetupDigcLogVars"));
		    s.setNextStateId(614); addState(s);
		//reset counter0 to 0
		s = new BenchState(614);
        // The Integer selects a counter from 0 to 3. All four are zeroed before the bench writes
        // counts at 620, so the read at 622 holds only those counts.
        s.setPreRequestMethod(BenchStateMachine.class.getMethod("instrumentResetDigcTotes", Integer.class));
        s.setPreRequestMethodArgs(new Object[] {0});
        s.setNextStateId(615); addState(s);
    //reset counter1 to 0
    s = new BenchState(615);
        s.setPreRequestMethod(BenchStateMachine.class.getMethod("instrumentResetDigcTotes", Integer.class));
        s.setPreRequestMethodArgs(new Object[] {1});
        s.setNextStateId(616); addState(s);
    //reset counter2 to 0
    s = new BenchState(616);
        s.setPreRequestMethod(BenchStateMachine.class.getMethod("instrumentResetDigcTotes", Integer.class));
        s.setPreRequestMethodArgs(new Object[] {2});
        s.setNextStateId(617); addState(s);
    //reset counter3 to 0
    s = new BenchState(617);
        s.setPreRequestMethod(BenchStateMachine.class.getMethod("instrumentResetDigcTotes", Integer.class));
        s.setPreRequestMethodArgs(new Object[] {3});
        s.setNextStateId(620); addState(s);
    //bench update counters
    s = new BenchState(620);
        s.setPreRequestMethod(BenchStateMachine.class.getMethod("benchWriteDigc"));
        s.setNextStateId(621); addState(s);
    //wait for log
    s = new BenchState(621);
        s.setExecuteMethod(BenchStateMachine.class.getMethod("waitLog"));
        s.setNextStateId(622); addState(s);
    //instrument read digital counter data
    s = new BenchState(622);
        s.setPreRequestMethod(BenchStateMachine.class.getMethod("instrumentReadRealTimeData"));
        s.setPreResponseMethodName("instrumentStoreDigcData");
        s.setNextStateId(624); addState(s);
    //instrument reset digital counter
    s = new BenchState(624);
        // After the read, the counter mode, log period and log vars are reset, and 627 to 630 zero
        // all four counters again before evalDigcTest at 631.
        s.setPreRequestMethod(BenchStateMachine.class.getMethod("instrumentResetDigitalCounter"));
        s.setNextStateId(625); addState(s);
    //reset period log
    s = new BenchState(625);
        s.setPreRequestMethod(BenchStateMachine.class.getMethod("instrumentResetDigcLogPeriod"));
        s.setNextStateId(626);addState(s);
    //reset vars
    s = new BenchState(626);
        s.setPreRequestMethod(BenchStateMachine.class.getMethod("instrumentResetDigcLogVars"));
        s.setNextStateId(627); addState(s);
    //set all counters to 0
    s = new BenchState(627);
        s.setPreRequestMethod(BenchStateMachine.class.getMethod("instrumentResetDigcTotes", Integer.class));
        s.setPreRequestMethodArgs(new Object[] {0});
        s.setNextStateId(628); addState(s);
    s = new BenchState(628);
        s.setPreRequestMethod(BenchStateMachine.class.getMethod("instrumentResetDigcTotes", Integer.class));
        s.setPreRequestMethodArgs(new Object[] {1});
        s.setNextStateId(629); addState(s);
    s = new BenchState(629);
        s.setPreRequestMethod(BenchStateMachine.class.getMethod("instrumentResetDigcTotes", Integer.class));
        s.setPreRequestMethodArgs(new Object[] {2});
        s.setNextStateId(630); addState(s);
    s = new BenchState(630);
        s.setPreRequestMethod(BenchStateMachine.class.getMethod("instrumentResetDigcTotes", Integer.class));
        s.setPreRequestMethodArgs(new Object[] {3});
        s.setNextStateId(631); addState(s);
    //eval
    s = new BenchState(631);
        s.setExecuteMethod(BenchStateMachine.class.getMethod("evalDigcTest"));
        s.setNextStateId(640); addState(s);
    //read digital counter GND
    s = new BenchState(640);
        // The request and handler names must match BenchStateMachine's members exactly as written
        // here.
        s.setPreRequestMethod(BenchStateMachine.class.getMethod("benchReadDicgGnd"));
        s.setPreResponseMethodName("benchStoreDicgGnd");
        s.setNextStateId(641); addState(s);
    //eval
    s = new BenchState(641);
        s.setExecuteMethod(BenchStateMachine.class.getMethod("evalDigcGndTest"));
        s.setNextStateId(650); addState(s);
    s = new BenchState(650);
        // cn6AuxInit sets no next id. 669 links to 699, so following links from 660 does not reach
        // the event block 670 to 679.
        s.setExecuteMethod(BenchStateMachine.class.getMethod("cn6AuxInit")); addState(s);
    //(cn6aux) relay 12 OFF relay 34 ON
    s = new BenchState(660);
        s.setPreRequestMethod(BenchStateMachine.class.getMethod("instrumentSetRelay", Boolean.class, Boolean.class));
        s.setPreRequestMethodArgs(new Object[] {false, true});
        s.setNextStateId(661); addState(s);
    //check relay ON
    s = new BenchState(661);
        s.setPreRequestMethod(BenchStateMachine.class.getMethod("benchReadAux34relay"));
        s.setPreResponseMethodName("benchStoreAux34relayOn");
        s.setNextStateId(662); addState(s);
    //set relay OFF
    s = new BenchState(662);
        s.setPreRequestMethod(BenchStateMachine.class.getMethod("instrumentSetRelay", Boolean.class, Boolean.class));
        s.setPreRequestMethodArgs(new Object[] {false, false});
        s.setNextStateId(663); addState(s);
    //check relay OFF
    s = new BenchState(663);
            s.setPreRequestMethod(BenchStateMachine.class.getMethod("benchReadAux34relay"));
            s.setPreResponseMethodName("benchStoreAux34relayOff");
            s.setNextStateId(669); addState(s);
    //eval
    s = new BenchState(669);
        s.setExecuteMethod(BenchStateMachine.class.getMethod("evalAux34relayTest"));
        s.setNextStateId(699); addState(s);
    //set event true
    s = new BenchState(670);
            s.setPreRequestMethod(BenchStateMachine.class.getMethod("benchSetAux34event", Boolean.class));
            s.setPreRequestMethodArgs(new Object[] {true});
            s.setNextStateId(671); addState(s);
    s = new BenchState(671); 
        // This event block stores two readings: 671 uses its own request for the first input, and
        // 672 uses the shared real-time request for the second, each with its own response
        // handler.
        s.setPreRequestMethod(BenchStateMachine.class.getMethod("instrumentReadAux34Din5event")); 
        s.setPreResponseMethodName("instrumentStoreAux34Din5event");
        s.setNextStateId(672); addState(s);
    s = new BenchState(672); 
        s.setPreRequestMethod(BenchStateMachine.class.getMethod("instrumentReadRealTimeData"));
        s.setPreResponseMethodName("instrumentStoreAux34Din6event");
        s.setNextStateId(673); addState(s);
    //set event false
    s = new BenchState(673);
        s.setPreRequestMethod(BenchStateMachine.class.getMethod("benchSetAux34event", Boolean.class));
        s.setPreRequestMethodArgs(new Object[] {false});
        s.setNextStateId(679); addState(s);
    s = new BenchState(679); 
        s.setExecuteMethod(BenchStateMachine.class.getMethod("evalAux34eventTest"));
        s.setNextStateId(699); addState(s);
    s = new BenchState(698);
    	s.setExecuteMethod(BenchStateMachine.class.getMethod("cn6Skip"));
    	s.setNextStateId(699); addState(s);
    s = new BenchState(699);
    	s.setNextStateId(400); addState(s);
    s = new BenchState(400);
        // cn4Init sets no next id. Unlike cn2 and cn6, the relay evaluation at 469 links on to
        // 470, so the cn4 relay and event checks form one chain ending at 499.
        s.setExecuteMethod(BenchStateMachine.class.getMethod("cn4Init")); addState(s);
    //(cn4) read external battery
    s = new BenchState(420);
        // Skip path for cn4, joining the same exit 499 that forwards to the pressure section at
        // 1010.
        s.setPreRequestMethod(BenchStateMachine.class.getMethod("benchReadCn4BattExt"));
        s.setPreResponseMethodName("benchStoreCn4BattExt");
        s.setNextStateId(421); addState(s);
    s = new BenchState(421);
        s.setExecuteMethod(BenchStateMachine.class.getMethod("evalCn4BattExtTest"));
        s.setNextStateId(440); addState(s);
    //read cn4 gnd
    s = new BenchState(440);
        s.setPreRequestMethod(BenchStateMachine.class.getMethod("benchReadCn4Gnd"));
        s.setPreResponseMethodName("benchStoreCn4Gnd");
        s.setNextStateId(441); addState(s);
    //eval
    s = new BenchState(441);
        s.setExecuteMethod(BenchStateMachine.class.getMethod("evalCn4GndTest"));
        s.setNextStateId(460); addState(s);
    //relays ON
    s = new BenchState(460);
        s.setPreRequestMethod(BenchStateMachine.class.getMethod("instrumentSetRelay", Boolean.class, Boolean.class));
        s.setPreRequestMethodArgs(new Object[] {true, true});
        s.setNextStateId(461); addState(s);
    //check relay ON
    s = new BenchState(461);
        s.setPreRequestMethod(BenchStateMachine.class.getMethod("benchReadCn4relay"));
        s.setPreResponseMethodName("benchStoreCn4relayOn");
        s.setNextStateId(462); addState(s);
    //(cn4) set relay OFF
    s = new BenchState(462);
        s.setPreRequestMethod(BenchStateMachine.class.getMethod("instrumentSetRelay", Boolean.class, Boolean.class));
        s.setPreRequestMethodArgs(new Object[] {false, false});
        s.setNextStateId(463); addState(s);
    //check relay OFF
    s = new BenchState(463);
            s.setPreRequestMethod(BenchStateMachine.class.getMethod("benchReadCn4relay"));
            s.setPreResponseMethodName("benchStoreCn4relayOff");
            s.setNextStateId(469); addState(s);
    //eval
    s = new BenchState(469); 
        s.setExecuteMethod(BenchStateMachine.class.getMethod("evalCn4relayTest")); 
        s.setNextStateId(470); addState(s);
    //(cn4) set event ON
    s = new BenchState(470);
        s.setPreRequestMethod(BenchStateMachine.class.getMethod("benchSetCn4event", Boolean.class));
        s.setPreRequestMethodArgs(new Object[] {true});
        s.setNextStateId(471); addState(s);
    //check event ON
    s = new BenchState(471);
        s.setPreRequestMethod(BenchStateMachine.class.getMethod("instrumentReadRealTimeData"));
        s.setPreResponseMethodName("instrumentStoreCn4Din89event");
        s.setNextStateId(473); addState(s);
    //(cn4) set event OFF
    s = new BenchState(473);
        s.setPreRequestMethod(BenchStateMachine.class.getMethod("benchSetCn4event", Boolean.class));
        s.setPreRequestMethodArgs(new Object[] {false});
        s.setNextStateId(479); addState(s);
    //eval
    s = new BenchState(479);
        s.setExecuteMethod(BenchStateMachine.class.getMethod("evalCn4eventTest"));
        s.setNextStateId(499); addState(s);
    s = new BenchState(498);
    	s.setExecuteMethod(BenchStateMachine.class.getMethod("cn4Skip"));
    	s.setNextStateId(499); addState(s);
    s = new BenchState(499);
    	s.setNextStateId(1010); addState(s);
    s = new BenchState(1010);
		// pressureInit sets no next id; 1011 and the skip state 1018 both end at 1019.
		s.setExecuteMethod(BenchStateMachine.class.getMethod("pressureInit")); addState(s);
	//(pressure) setup instrument as pressure
    s = new BenchState(1011);
    	s.setPreRequestMethod(BenchStateMachine.class.getMethod("instrumentSetupPressure"));
    	s.setNextStateId(1012); addState(s);
    //read instrument value
    s = new BenchState(1012);
    	s.setPreRequestMethod(BenchStateMachine.class.getMethod("instrumentReadRealTimeData"));
    	s.setPreResponseMethodName("instrumentStorePressure");
    	s.setNextStateId(1013); addState(s);
    s = new BenchState(1013);
    	// questionPressure runs between storing the pressure reading (1012) and evaluating it
    	// (1015). No state 1014 exists; the link goes straight to 1015.
    	s.setExecuteMethod(BenchStateMachine.class.getMethod("questionPressure"));
    	s.setNextStateId(1015); addState(s);
    s = new BenchState(1015);
    	s.setExecuteMethod(BenchStateMachine.class.getMethod("evalPressure"));
    	s.setNextStateId(1019); addState(s);
    s = new BenchState(1018);
    	s.setExecuteMethod(BenchStateMachine.class.getMethod("pressureSkip"));
    	s.setNextStateId(1019); addState(s);
    s = new BenchState(1019);
    	s.setNextStateId(1020); addState(s);
    s = new BenchState(1020);
		// manualCheckInit sets no next id; 1030 sets up the case alert before the open and close
		// prompts.
		s.setExecuteMethod(BenchStateMachine.class.getMethod("manualCheckInit")); addState(s);
	s = new BenchState(1030);
        s.setPreRequestMethod(BenchStateMachine.class.getMethod("instrumentSetupCaseAlert"));
        s.setNextStateId(1034); addState(s);
	//ask to open the case
	s = new BenchState(1034);
        // Each prompt is followed by a case-state read and an evaluation: opened at 1034 to 1036,
        // then closed at 1037 to 1039. Both reads use the same request and the same response
        // handler, so which check a stored state feeds depends only on this order.
        s.setExecuteMethod(BenchStateMachine.class.getMethod("questionOpenCase"));
        s.setNextStateId(1035); addState(s);
	//instrument read case state
	s = new BenchState(1035);
        s.setPreRequestMethod(BenchStateMachine.class.getMethod("instrumentReadCaseState"));
        s.setPreResponseMethodName("instrumentStoreCaseState");
        s.setNextStateId(1036); addState(s);
	//eval
    s = new BenchState(1036);
        s.setExecuteMethod(BenchStateMachine.class.getMethod("evalCaseOpened"));
        s.setNextStateId(1037); addState(s);
	//ask to close the case
    s = new BenchState(1037);
        s.setExecuteMethod(BenchStateMachine.class.getMethod("questionCloseCase"));
        s.setNextStateId(1038); addState(s);
	//instrument read case state
    s = new BenchState(1038);
        s.setPreRequestMethod(BenchStateMachine.class.getMethod("instrumentReadCaseState"));
        s.setPreResponseMethodName("instrumentStoreCaseState");
        s.setNextStateId(1039); addState(s);
	//eval
    s = new BenchState(1039);
        s.setExecuteMethod(BenchStateMachine.class.getMethod("evalCaseClosed"));
        s.setNextStateId(1050); addState(s);
    //instrument setup working mode
    s = new BenchState(1050);
        // After the working mode is set, 1051 disconnects the instrument, and the remaining steps
        // are questions and evaluations with no instrument requests.
        s.setPreRequestMethod(BenchStateMachine.class.getMethod("instrumentSetupWorkingMode"));
        s.setNextStateId(1051); addState(s);
    s = new BenchState(1051);
		s.setExecuteMethod(BenchStateMachine.class.getMethod("instrumentDisconnect"));
		s.setNextStateId(1052); addState(s);
    //ask to measure consumption
    s = new BenchState(1052);
    	s.setExecuteMethod(BenchStateMachine.class.getMethod("questionConsumption"));
    	// Next id 1025 points back to a lower id, so the manual questions run 1052, 1025, 1026
    	// rather than in numeric order. 1025 sets no next id, so the move to 1026 is not fixed
    	// here.
    	s.setNextStateId(1025); addState(s);
    //ask to check led
    s = new BenchState(1025); 
		s.setExecuteMethod(BenchStateMachine.class.getMethod("questionLed")); addState(s);
    //ask to check reed switch
    s = new BenchState(1026);
		s.setExecuteMethod(BenchStateMachine.class.getMethod("questionReed"));
		s.setNextStateId(1199); addState(s);
    s = new BenchState(1199);
		// evalQuestion runs after the reed switch question and forwards to 9999.
		s.setExecuteMethod(BenchStateMachine.class.getMethod("evalQuestion"));
		s.setNextStateId(9999); addState(s);
	//print results
    s = new BenchState(9999); 
		// 9999 is the highest key and sets no next id, so printResults is the last step reached by
		// following links.
		s.setExecuteMethod(BenchStateMachine.class.getMethod("printResults")); addState(s);
	}
}
