/*
 * Serves as the base for the Type 804 Modbus wizard screens: right after the parent's onCreate it
 * fills two register lists that subclasses use. The preliminary list holds registers paired with
 * fixed values. The parameter list holds the registers the screens read and write, and most of
 * them carry no value. Each entry ties a Register to a RegisterName and a ParameterName. Leaving
 * any subclass screen suppresses the transition animation.
 */
package it.galvezo.easysetup.activity.kpt.wizard.valeportType804;

import android.os.Bundle;

import it.galvezo.easysetup.activity.kpt.wizard.ActivityModbusWizard;
import it.galvezo.easysetup.dao.bean.Register;

import java.util.ArrayList;

public abstract class WizardValeportType804 extends ActivityModbusWizard {
	protected final String TAG = "MDB_T804";

	/**
	 * Keys for values as the screens handle them; besides every RegisterName it has
	 * INSERTION_POSITION_VALUE, which the insertion-position register is filed under, plus VARS,
	 * CUT_OFF and GAIN_FACTOR, which get no register entry here.
	 */
	public enum ParameterName {
		USER_PASSWORD,
		SINGLE_REGISTERS,
		SERIAL_OUTPUT,
		DIGITAL_OUTPUT,
		MODBUS_MODE,
		SLEEP_MODE,
		PIPE_DIAMETER,
		INSERTION_POSITION,
		INSERTION_POSITION_VALUE,
		PROFILE_FACTOR,
		INSERTION_FACTOR,
		DIRECTION,
		CYCLE_TIME,
		SAMPLES,
		VARS,
		VELOCITY_DISTANCE_UNIT,
		VELOCITY_TIME_UNIT,
		FLOW_VOLUME_UNIT,
		FLOW_TIME_UNIT,
		TEMPERATURE_UNIT,
		TOTES_UNIT,
		CUT_OFF,
		GAIN_FACTOR
	}

	/**
	 * Package-private keys for the registers themselves, each with a ParameterName constant of the
	 * same name.
	 */
	enum RegisterName {
		USER_PASSWORD,
		SINGLE_REGISTERS,
		SERIAL_OUTPUT,
		DIGITAL_OUTPUT,
		MODBUS_MODE,
		SLEEP_MODE,

		PIPE_DIAMETER,
		INSERTION_POSITION,
		PROFILE_FACTOR,
		INSERTION_FACTOR,
		DIRECTION,
		CYCLE_TIME,
		SAMPLES,

		VELOCITY_DISTANCE_UNIT,
		VELOCITY_TIME_UNIT,
		FLOW_VOLUME_UNIT,
		FLOW_TIME_UNIT,
		TEMPERATURE_UNIT,
		TOTES_UNIT,
	}

	protected final boolean WAKEUP_CHAR = true;

	/**
	 * Both lists are rebuilt by initRegisterInfo on each onCreate; the preliminary one keeps its
	 * entries in the order they are added.
	 */
	protected ArrayList<RegisterNameValue> mParameterRegisterList;
	protected ArrayList<RegisterNameValue> mPreliminaryWriteRegisterList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs once the parent's onCreate has returned, so a subclass's onCreate code after its
		// super call already sees both lists filled.
		initRegisterInfo();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Zero for both enter and exit animation resources gives no transition when a wizard
		// screen is left.
		overridePendingTransition(0, 0);
	}

	private void initRegisterInfo() {
		// Replaces whatever the inherited field held before this point with an empty list.
		mRegisterNameValueList = new ArrayList<>();
		mPreliminaryWriteRegisterList = new ArrayList<>();
		mParameterRegisterList = new ArrayList<>();

		/* Preliminary write */
		mPreliminaryWriteRegisterList.add(new RegisterNameValue(new Register(
				Register.Function.MULTIPLE_REGISTER, Register.DataType.LONG_ABCD, 4, 4),
				RegisterName.USER_PASSWORD, ParameterName.USER_PASSWORD,
				Long.parseLong("52455441", 16),
				Long.parseLong("570D0A00", 16))); // "RETAW\r\n\0" in hex

		// The password entry above carries two long values over a size of 4, while this LONG_ABCD
		// entry carries one over a size of 2; the SHORT_UNSIGNED entries use 1 and the FLOAT_ABCD
		// ones 2.
		mPreliminaryWriteRegisterList.add(new RegisterNameValue(new Register(
				Register.Function.MULTIPLE_REGISTER, Register.DataType.LONG_ABCD, 598, 2),
				RegisterName.SINGLE_REGISTERS, ParameterName.SINGLE_REGISTERS,
				(long) 0x06040500));

		mPreliminaryWriteRegisterList.add(new RegisterNameValue(new Register(
				Register.Function.MULTIPLE_REGISTER, Register.DataType.SHORT_UNSIGNED, 561, 1),
				RegisterName.SERIAL_OUTPUT, ParameterName.SERIAL_OUTPUT,
				0));

		mPreliminaryWriteRegisterList.add(new RegisterNameValue(new Register(
				Register.Function.MULTIPLE_REGISTER, Register.DataType.SHORT_UNSIGNED, 254, 1),
				RegisterName.DIGITAL_OUTPUT, ParameterName.DIGITAL_OUTPUT,
				0x00));

		mPreliminaryWriteRegisterList.add(new RegisterNameValue(new Register(
				Register.Function.MULTIPLE_REGISTER, Register.DataType.SHORT_UNSIGNED, 482, 1),
				RegisterName.MODBUS_MODE, ParameterName.MODBUS_MODE,
				(long) 0x0100));

		mPreliminaryWriteRegisterList.add(new RegisterNameValue(new Register(
				Register.Function.MULTIPLE_REGISTER, Register.DataType.SHORT_UNSIGNED, 505, 1),
				RegisterName.SLEEP_MODE, ParameterName.SLEEP_MODE,
				0));

		mPreliminaryWriteRegisterList.add(new RegisterNameValue(new Register(
				Register.Function.MULTIPLE_REGISTER, Register.DataType.SHORT_UNSIGNED, 228, 1),
				RegisterName.VELOCITY_DISTANCE_UNIT, ParameterName.VELOCITY_DISTANCE_UNIT,
				1));

		mPreliminaryWriteRegisterList.add(new RegisterNameValue(new Register(
				Register.Function.MULTIPLE_REGISTER, Register.DataType.SHORT_UNSIGNED, 232, 1),
				RegisterName.VELOCITY_TIME_UNIT, ParameterName.VELOCITY_TIME_UNIT,
				0));

		mPreliminaryWriteRegisterList.add(new RegisterNameValue(new Register(
				Register.Function.MULTIPLE_REGISTER, Register.DataType.SHORT_UNSIGNED, 434, 1),
				RegisterName.TEMPERATURE_UNIT, ParameterName.TEMPERATURE_UNIT,
				0));

		mPreliminaryWriteRegisterList.add(new RegisterNameValue(new Register(
				Register.Function.MULTIPLE_REGISTER, Register.DataType.SHORT_UNSIGNED, 234, 1),
				RegisterName.TOTES_UNIT, ParameterName.TOTES_UNIT,
				2));

		/* Custom parameters for screen */
		mParameterRegisterList.add(new RegisterNameValue(new Register(
				Register.Function.MULTIPLE_REGISTER, Register.DataType.LONG_ABCD, 4, 4),
				RegisterName.USER_PASSWORD, ParameterName.USER_PASSWORD,
				Long.parseLong("52455441", 16),
				Long.parseLong("570D0A00", 16)).skipRead(true).skipWriteIfUnmodified(false));

		// The password entry above repeats the preliminary one but is flagged skipRead(true) and
		// skipWriteIfUnmodified(false), so it is not read back and is written even when left
		// unchanged; this entry and the ones after it pass no value.
		mParameterRegisterList.add(new RegisterNameValue(new Register(
				Register.Function.MULTIPLE_REGISTER, Register.DataType.FLOAT_ABCD, 185, 2),
				RegisterName.PIPE_DIAMETER, ParameterName.PIPE_DIAMETER));

		// Filed under RegisterName.INSERTION_POSITION but ParameterName.INSERTION_POSITION_VALUE.
		// It is not read back, and a nonexistent-register error for it is ignored.
		mParameterRegisterList.add(new RegisterNameValue(new Register(
				Register.Function.MULTIPLE_REGISTER, Register.DataType.SHORT_UNSIGNED, 613, 1),
				RegisterName.INSERTION_POSITION, ParameterName.INSERTION_POSITION_VALUE)
				.skipRead(true).ignoreNonexistentError(true));

		mParameterRegisterList.add(new RegisterNameValue(new Register(
				Register.Function.MULTIPLE_REGISTER, Register.DataType.FLOAT_ABCD, 190, 2),
				RegisterName.INSERTION_FACTOR, ParameterName.INSERTION_FACTOR));

		mParameterRegisterList.add(new RegisterNameValue(new Register(
				Register.Function.MULTIPLE_REGISTER, Register.DataType.FLOAT_ABCD, 194, 2),
				RegisterName.PROFILE_FACTOR, ParameterName.PROFILE_FACTOR));

		mParameterRegisterList.add(new RegisterNameValue(new Register(
				Register.Function.MULTIPLE_REGISTER, Register.DataType.SHORT_UNSIGNED, 208, 1),
				RegisterName.DIRECTION, ParameterName.DIRECTION));

		mParameterRegisterList.add(new RegisterNameValue(new Register(
				Register.Function.MULTIPLE_REGISTER, Register.DataType.SHORT_UNSIGNED, 206, 1),
				RegisterName.CYCLE_TIME, ParameterName.CYCLE_TIME));

		mParameterRegisterList.add(new RegisterNameValue(new Register(
				Register.Function.MULTIPLE_REGISTER, Register.DataType.SHORT_UNSIGNED, 204, 1),
				RegisterName.SAMPLES, ParameterName.SAMPLES));

		mParameterRegisterList.add(new RegisterNameValue(new Register(
				Register.Function.MULTIPLE_REGISTER, Register.DataType.SHORT_UNSIGNED, 230, 1),
				RegisterName.FLOW_VOLUME_UNIT, ParameterName.FLOW_VOLUME_UNIT));

		mParameterRegisterList.add(new RegisterNameValue(new Register(
				Register.Function.MULTIPLE_REGISTER, Register.DataType.SHORT_UNSIGNED, 236, 1),
				RegisterName.FLOW_TIME_UNIT, ParameterName.FLOW_TIME_UNIT));
	}

}
