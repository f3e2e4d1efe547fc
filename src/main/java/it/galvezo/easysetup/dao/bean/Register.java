package it.galvezo.easysetup.dao.bean;

import it.galvezo.easysetup.util.HexUtil;

import java.util.Arrays;

/**
 * A Modbus register address specification.
 *
 */
public class Register {

	/* modbus data function */
	public enum Function {
		/**
		 * Each pair is the Modbus read and write function code. The leading zeros make these octal
		 * literals, which is fine for digits up to 7, but 08 or 09 would not compile.
		 */
		SINGLE_COIL(01, 05),			/* single coil (read / write) */
		SINGLE_REGISTER(03, 06),		/* single holding / input register */
		MULTIPLE_COIL(01, 15),			/* multiple coils */
		MULTIPLE_REGISTER(03, 16);		/* multiple holding / input register */

		private int read;
		private int write;

		Function(int r, int w){
			read = r;
			write = w;
		}

		public int getReadValue() {
			return read;
		}

		public int getWriteValue() {
			return write;
		}
	}

	/* modbus data type */
	public enum DataType {
		SHORT_SIGNED(0),		/* signed short integer (16 bits) */
		SHORT_UNSIGNED(1),		/* unsigned short integer (16 bits) */
		LONG_ABCD(2),			/* long integer (32 bits) */
		LONG_CDAB(3),			/* long with words swapped */
		LONG_BADC(4),			/* long swapped bytes in words */
		LONG_DCBA(5),			/* long byte reversed order */
		FLOAT_ABCD(6),			/* float (32 bits) */
		FLOAT_CDAB(7),			/* float with words swapped */
		FLOAT_BADC(8),			/* float swapped bytes in words */
		FLOAT_DCBA(9);			/* float byte reversed order */

		private int fwCode;

		/**
		 * fwCode is kept apart from ordinal(), so reordering the constants does not change the
		 * codes.
		 */
		DataType(int fwcode){
			this.fwCode = fwcode;
		}

		public int getFwCode() {
			return fwCode;
		}

	}

	/* coarse-grained data type family */
	public enum DataTypeFamily {COIL, SHORT, LONG, FLOAT};

	/* register function */
	private Function function;

	/* register data type */
	private DataType dataType;

	/* register address */
	private int address;

	/* PLC addressing? */
	private boolean plc;

	/* register size */
	private int size;

	public Register(){};

	public Register(Function function, DataType dataType, int address, int size){
		// Addresses default to non-PLC addressing.
		this(function, dataType, address, size, false);
	}

	public Register(Function function, DataType dataType, int address, int size, boolean plc){
		this.function = function;
		this.dataType = dataType;
		this.address = address;
		this.plc = plc;
		this.size = size;
	}

	/**
	 * @return the function
	 */
	public Function getFunction() {
		return function;
	}

	/**
	 * @return the dataType
	 */
	public DataType getDataType() {
		return dataType;
	}

	/**
	 * @return the dataTypeFamily
	 */
	public DataTypeFamily getDataTypeFamily(){
		// COIL is never returned here. A null dataType throws NullPointerException at the switch.
		switch (dataType) {
			case SHORT_SIGNED:
			case SHORT_UNSIGNED:
				return DataTypeFamily.SHORT;
			case LONG_ABCD:
			case LONG_CDAB:
			case LONG_BADC:
			case LONG_DCBA:
				return DataTypeFamily.LONG;
			case FLOAT_ABCD:
			case FLOAT_CDAB:
			case FLOAT_BADC:
			case FLOAT_DCBA:
				return DataTypeFamily.FLOAT;
			default:
				return null;
		}
	}

	/**
	 * @return the address
	 */
	public int getAddress() {
		return address;
	}

	/**
	 * @return the register size
	 */
	public int getSize() {
		return size;
	}
	
	/**
	 * @return is register PLC addressed?
	 */
	public boolean isPlc() {
		return plc;
	}

	/**
	 * Utility to convert MODBUS response data to native data types.
	 * Only holding and input register functions are supported.
	 * @param output register value as returned by gateway
	 * @return native java object
	 * @throws Exception
	 */
	public Object convertModbusValue(byte[] output) throws Exception{

		// Only register functions pass. SINGLE_COIL and MULTIPLE_COIL throw.
		DataType type = getDataType();
		Function function = getFunction();

		// UNKNOWN (unmanaged?)
		if(function != Function.SINGLE_REGISTER && function != Function.MULTIPLE_REGISTER)
			throw new Exception("unmanaged function " + function.name());

		// HOLDING or INPUT
		return getHoldingOrInputRegisterValue(output, type);

	};

	/**
	 * Reads the bits of each byte least significant first
	 * and returns the first <code>length</code> of them as a string.
	 */
	private String getCoilOrDiscreteRegisterValue(byte[] output, int length){
		String binaryStr = "";
		for (byte b : output) {
			// The mask stops sign extension and the format pads to 8 digits, then the loop
			// reverses them. For example, 0x05 becomes "00000101" and is added as "10100000". A
			// length longer than 8 times the byte count throws.
			String bin = String.format("%8s", Integer.toBinaryString(b & 0xFF)).replace(' ', '0');
			for(int pos = 7; pos >= 0; pos--){
				binaryStr += bin.charAt(pos);
			}
		}
		return binaryStr.substring(0, length);
	}

	/**
	 * Converts response output buffer to appropriate ::dataType
	 * @param output
	 * @return an object of actual ::dataType
	 * @throws Exception
	 */
	private Object getHoldingOrInputRegisterValue(byte[] output, DataType dataType) throws Exception{

		// short value
		long longValue;
		float floatValue;

		switch(dataType) {
			/* 16 bits short */
			case SHORT_SIGNED:
				// read the last two bytes only when four are given
				if(output.length == 4)
					longValue = HexUtil.byteArrayToLongSigned(Arrays.copyOfRange(output, 2, 4));
				else
					longValue = HexUtil.byteArrayToLongSigned(output);
				// Short types also come back as a boxed Long.
				return longValue;
			case SHORT_UNSIGNED:
				if(output.length == 4)
					longValue = HexUtil.byteArrayToLongUnsigned(Arrays.copyOfRange(output, 2, 4));
				else
					longValue = HexUtil.byteArrayToLongUnsigned(output);
				return longValue;
			/* 32 bits long */
			case LONG_ABCD:
			// All four byte orders take the same call, and no reordering happens here, so output
			// must already be in the order HexUtil expects.
			case LONG_CDAB:
			case LONG_BADC:
			case LONG_DCBA:
				longValue = HexUtil.byteArrayToLongSigned(output);
				return longValue;
			/* float */
			case FLOAT_ABCD:
			// As with longs, the byte-order variants are not told apart here.
			case FLOAT_CDAB:
			case FLOAT_BADC:
			case FLOAT_DCBA:
				// Non-finite values come back as the String "INFINITY", so callers can get either
				// a Float or a String.
				if(!HexUtil.isFiniteFloat(output))
					return "INFINITY";
				floatValue = HexUtil.byteArrayToFloat(output);
				return floatValue;
		}

		throw new Exception("Invalid Data Type: " + dataType.name());

	}
}
