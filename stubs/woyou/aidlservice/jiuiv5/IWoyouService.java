// Hand-written in stubs/ for the Sunmi printer service's interface, which no registry here serves:
// only the members that SunmiPrintService calls. The service is called in the same process, so
// there is no parcel code.
package woyou.aidlservice.jiuiv5;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IWoyouService extends IInterface {
    void printerInit(ICallback callback) throws RemoteException;

    void printBitmap(Bitmap bitmap, ICallback callback) throws RemoteException;

    void sendRAWData(byte[] data, ICallback callback) throws RemoteException;

    void lineWrap(int n, ICallback callback) throws RemoteException;

    void cutPaper(ICallback callback) throws RemoteException;

    void setAlignment(int alignment, ICallback callback) throws RemoteException;

    void printText(String text, ICallback callback) throws RemoteException;

    void getPrinterStatus(ICallback callback) throws RemoteException;

    abstract class Stub extends Binder implements IWoyouService {
        private static final String DESCRIPTOR = "woyou.aidlservice.jiuiv5.IWoyouService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service's local interface behind the binder that bindService handed over. */
        public static IWoyouService asInterface(IBinder binder) {
            return binder == null ? null : (IWoyouService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
