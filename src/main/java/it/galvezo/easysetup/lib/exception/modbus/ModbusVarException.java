package it.galvezo.easysetup.lib.exception.modbus;

/**
 * Eccezione relativa alla gestione delle variabili Modbus.
 */
public class ModbusVarException extends Exception {

    protected int code;
    protected String message;

    /**
     * ModbusVarException
     *
     * @param code identifica il codice dell'eccezione
     * @param message messaggio da restituire
     */
    public ModbusVarException (int code, String message){
        // Throwable's own message holds only the code. getMessage returns the separate message
        // field instead.
        super("ModbusVarException " + code);
        this.code = code;
        this.message = message;
    }

    /**
     * Returns the int code boxed as an Object.
     */
    public Object getCode (){
        return code;
    }

    @Override
    public String getMessage (){
        return message;
    }
}
