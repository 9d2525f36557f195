// A plain stand-in for the Sunmi device's built-in printer service (the device is not rebuilt here):
// it prints nothing, keeps a readable record of what it was asked, and answers each call through its
// callback as the printer does when it succeeds.
package woyou.aidlservice.jiuiv5;

import android.graphics.Bitmap;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

public class SunmiPrinterStandIn extends IWoyouService.Stub {
    public final List<String> record = new ArrayList<>();

    private void done(String entry, ICallback callback) throws RemoteException {
        record.add(entry);
        callback.onRunResult(true);
    }

    @Override
    public void printerInit(ICallback callback) throws RemoteException {
        done("init", callback);
    }

    @Override
    public void printBitmap(Bitmap bitmap, ICallback callback) throws RemoteException {
        done("bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight(), callback);
    }

    @Override
    public void sendRAWData(byte[] data, ICallback callback) throws RemoteException {
        done("raw " + data.length + " bytes", callback);
    }

    @Override
    public void lineWrap(int n, ICallback callback) throws RemoteException {
        done("feed " + n, callback);
    }

    @Override
    public void cutPaper(ICallback callback) throws RemoteException {
        done("cut", callback);
    }

    @Override
    public void setAlignment(int alignment, ICallback callback) throws RemoteException {
        done("align " + alignment, callback);
    }

    @Override
    public void printText(String text, ICallback callback) throws RemoteException {
        done("text " + text, callback);
    }

    @Override
    public void getPrinterStatus(ICallback callback) throws RemoteException {
        callback.onReturnString("ready, " + record.size() + " call(s) recorded");
        done("status", callback);
    }
}
