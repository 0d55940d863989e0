/*
 * Performs one synchronous binder transaction on the vendor video-output service and returns the
 * raw reply bytes. The binder is cached on the owner client and is fetched again only when it is
 * missing or dead. Code 71 is checked as a control access and every other code as a read, once
 * before the lookup and again before the transaction.
 */
package app.diagnostics;

import android.content.Context;
import android.os.IBinder;
import android.os.Parcel;

import info.syvolix.g2svision.R;

import java.util.concurrent.Callable;

public final class VoutUtilCall implements Callable {

    public final RealtekPqClient owner;
    public final int code;
    public final int[] args;

    public VoutUtilCall(final RealtekPqClient owner, final int code, final int[] args) {
        this.owner = owner;
        this.code = code;
        this.args = args;
    }

    @Override
    public final Object call() throws Exception {
        String operation;
        if (this.code == 71) {
            operation = "control";
        }
        else {
            operation = "read";
        }
        final Context context = this.owner.context;
        DiagnosticsHelper.checkAccess(context, operation);
        // The vendor service is fetched through the hidden ServiceManager API
        if (this.owner.binder == null || !this.owner.binder.isBinderAlive()) {
            this.owner.binder = (IBinder)Class.forName("android.os.ServiceManager").getMethod("getService", String.class).invoke(null, "vendor.realtek.voututil.IVoutUtil/default");
            // A null lookup or an interface descriptor that does not match aborts the call with
            // the localized denial message.
            if (this.owner.binder == null || !"vendor.realtek.voututil.IVoutUtil".equals(this.owner.binder.getInterfaceDescriptor())) {
                throw new Exception(DiagnosticsHelper.localizedString(context, R.string.profile_service_denied));
            }
        }
        final Parcel data = Parcel.obtain();
        final Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("vendor.realtek.voututil.IVoutUtil");
            // The arguments follow the interface token as ints in array order; an empty array
            // sends the token alone.
            for (int i = 0; i < this.args.length; ++i) {
                data.writeInt(this.args[i]);
            }
            if (this.code == 71) {
                operation = "control";
            }
            else {
                operation = "read";
            }
            DiagnosticsHelper.checkAccess(context, operation);
            // Flag 0 makes the call wait for the reply; a false return means the service did not
            // handle the code.
            if (this.owner.binder.transact(this.code, data, reply, 0)) {
                return reply.marshall();
            }
            throw new Exception("Unsupported Realtek transaction");
        }
        finally {
            // Both parcels are recycled even when an access check or the transaction throws.
            data.recycle();
            reply.recycle();
        }
    }
}
