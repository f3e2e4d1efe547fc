/*
 * Base for background tasks that read a source file from a Uri and write a file in the format sent
 * to the instrument; each subclass supplies doInBackground. convert stores the request id and
 * starts the task with the Uri as first parameter and the destination path as second, and
 * doInBackground reads them by position. Progress values and the final AsyncResponse go to the
 * AsyncManager taken from the Builder. Builder.create chooses the subclass from the instrument's
 * firmware capabilities. checksum gives the per-record check both subclasses use.
 */
package it.galvezo.easysetup.service.kpt;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import it.galvezo.easysetup.core.App;
import it.galvezo.easysetup.lib.AsyncResponse;
import it.galvezo.easysetup.lib.iface.AsyncManager;
import it.galvezo.easysetup.util.HexUtil;
import it.galvezo.easysetup.util.kpt.FwFunctionAvailabilityUtil;

/**
 * Task asincrono che permette di convertire un file ricevuto come Uri dentro al formato compatibile per l'invio allo strumento.
 */
public abstract class MhxConverter extends AsyncTask<Object, Object, AsyncResponse> {
    private final String TAG = "MHX_CONVERTER";
    protected Context ctx;
    protected final AsyncManager delegate;
    protected int idRequest;


    protected MhxConverter(Builder builder) {
        this.delegate = builder.getDelegate();
        this.ctx = App.getContext();
    }

    //params: uri del file sorgente e percorso del file di destinazione
    public void convert(Uri uri, String fileDest, int idRequest) {
        // idRequest must be set before execute, because the subclasses copy it into the
        // AsyncResponse that onPostExecute routes. An AsyncTask instance runs only once, so each
        // conversion needs a fresh converter from Builder.create.
        this.idRequest = idRequest;
        execute(uri, fileDest);
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        super.onProgressUpdate(values);
        delegate.onProcessUpdate(idRequest, values);
    }

    /**
     * Permette di gestire il risultato dell'operazione in async
     *
     * @param result
     */
    @Override
    protected void onPostExecute(AsyncResponse result) {
        delegate.onProcessFinish(result, result.getIdRequest());
    }

    protected String checksumAsString(int lineLength, byte[] address, byte[] data) {
        return HexUtil.byteToHexString(checksum(lineLength, address, data));
    }

    protected byte checksum(int lineLength, byte[] address, byte[] data) {
        // Adds lineLength and every data and address byte read as unsigned, keeps one byte of the
        // sum via longToByteArray, and returns its bitwise complement. If that byte is 0x15, the
        // result is 0xEA. A record is valid when this equals the checksum byte it declares.
        long sum = lineLength;
        for (byte b : data) {
            sum += HexUtil.byteToLongUnsigned(b);
        }
        //indirizzo: somma ogni byte dell'indirizzo
        for (byte b : address) {
            sum += HexUtil.byteToLongUnsigned(b);
        }
        byte[] bytes = HexUtil.longToByteArray(sum, 1);
        return (byte) ~bytes[0];
    }

    public static class Builder {
        private InstrumentConnection instrumentConnection;
        private AsyncManager delegate;

        public Builder(InstrumentConnection instrumentConnection, AsyncManager delegate) {
            this.instrumentConnection = instrumentConnection;
            this.delegate = delegate;
        }

        public MhxConverter create() {
            // Firmware that supports the light upload protocol gets MhxConverterV2, whose line
            // size depends on the WiFi module; any other firmware gets MhxConverterV1.
            if (FwFunctionAvailabilityUtil.supportsUploadFwLightProtocol(instrumentConnection.getInstrument(), instrumentConnection.getFwInfo())) {
                FactoryConfig.WifiModuleType wifiModuleType = instrumentConnection.getWifiModuleType();
                return new MhxConverterV2(this, wifiModuleType);
            } else {
                return new MhxConverterV1(this);
            }
        }

        public InstrumentConnection getInstrumentConnection() {
            return instrumentConnection;
        }

        public AsyncManager getDelegate() {
            return delegate;
        }
    }

}
