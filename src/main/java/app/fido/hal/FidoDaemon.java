/*
 * Provides a client for a hardware service reached through HIDL binder calls. Its one
 * service-specific call sends a byte vector and hands back a status byte and a byte vector.
 * getService looks the service up by instance name and passes the binder to asInterface.
 * asInterface returns an in-process implementation as it is, or wraps a remote one in
 * FidoDaemonProxy after checking that its interface chain lists kInterfaceName. Each proxy call
 * writes a token and arguments into an HwParcel, transacts with a fixed method code, checks the
 * reply and reads the results in order; a finally block always releases the reply.
 */
package app.fido.hal;

import android.hidl.base.V1_0.IBase;
import android.os.HidlSupport;
import android.os.HwBlob;
import android.os.IHwBinder;
import android.os.IHwInterface;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Objects;

public interface FidoDaemon extends android.hidl.base.V1_0.IBase {

   /**
    * The service must report this descriptor in its interface chain for asInterface to accept it.
    * authenticate also writes it as its token, so the receiving side can check which interface the
    * parcel targets.
    */
   public static final String kInterfaceName = "vendor.oplus.hardware.fido.fido2ca@1.0::IFidoDaemon";

   /**
    * Returns null for a null binder, for a remote object whose chain lacks kInterfaceName, and
    * when the chain query throws RemoteException, so callers must null-check the result.
    */
   static public FidoDaemon asInterface(IHwBinder binder) {
      if (binder == null) {
         return null;
      }

      // A binder in this process can hand back its own implementation, which is returned with no
      // proxy and no remote call.
      IHwInterface iface =
         binder.queryLocalInterface(FidoDaemon.kInterfaceName);

      if ((iface != null) && (iface instanceof FidoDaemon)) {
         return (FidoDaemon)iface;
      }

      FidoDaemon proxy = new FidoDaemon.FidoDaemonProxy(binder);

      try {
         // This remote call confirms that the object implements this interface before the proxy is
         // handed out.
         for (String descriptor : (ArrayList<String>) proxy.interfaceChain()) {

            if (descriptor.equals(FidoDaemon.kInterfaceName)) {
               return proxy;
            }
         }
      } catch (RemoteException ex) {
      }

      return null;
   }

   /**
    * The instance name picks among registrations of one descriptor. The result passes through
    * asInterface, so it can be null even when the lookup itself succeeds.
    */
   static public FidoDaemon getService(String serviceName) throws android.os.RemoteException {
      return FidoDaemon.asInterface(android.os.HwBinder.getService(
         "vendor.oplus.hardware.fido.fido2ca@1.0::IFidoDaemon", serviceName));
   }

   static public FidoDaemon getService() throws android.os.RemoteException {
      return getService("default");
   }

   @Override
   public ArrayList interfaceChain()
         throws android.os.RemoteException;

   /**
    * For the proxy this is a blocking call: the callback runs on the calling thread before the
    * method returns.
    */
   public void authenticate(ArrayList buffer, ResultCallback result)
         throws android.os.RemoteException;

   final public static class FidoDaemonProxy implements FidoDaemon {
      public FidoDaemonProxy(IHwBinder binder) {
         Objects.requireNonNull(binder);
         this.binder = binder;
      }

      // Methods from ::android::hidl::base::V1_0::IBase follow.

      public IHwBinder binder;

      /**
       * A base-interface query, so its token is IBase.kInterfaceName rather than this interface's
       * descriptor; asInterface relies on its result.
       */
      public ArrayList interfaceChain()
            throws android.os.RemoteException {
         final int _hidl_flag = 0;
         ArrayList _hidl_out_descriptors;

         android.os.HwParcel _hidl_args = new android.os.HwParcel();
         _hidl_args.writeInterfaceToken(IBase.kInterfaceName);

         android.os.HwParcel _hidl_reply = new android.os.HwParcel();
         try {
            // The service dispatches on this method code, so the code must stay paired with this
            // method; flag 0 makes the call wait for the reply.
            binder.transact(256067662 /* interfaceChain */, _hidl_args, _hidl_reply, _hidl_flag);
            // Throws if the service reported failure, before any output is read.
            _hidl_reply.verifySuccess();
            _hidl_args.releaseTemporaryStorage();

            _hidl_out_descriptors = _hidl_reply.readStringVector();

         } finally {
            _hidl_reply.release();
         }

         return _hidl_out_descriptors;
      }

      public void debug(android.os.NativeHandle fd, ArrayList options) {
         // Ignored
      }

      public String interfaceDescriptor()
            throws android.os.RemoteException {
         final int _hidl_flag = 0;
         String _hidl_out_descriptor;

         android.os.HwParcel _hidl_args = new android.os.HwParcel();
         _hidl_args.writeInterfaceToken(IBase.kInterfaceName);

         android.os.HwParcel _hidl_reply = new android.os.HwParcel();
         try {
            binder.transact(256136003 /* interfaceDescriptor */, _hidl_args, _hidl_reply, _hidl_flag);
            _hidl_reply.verifySuccess();
            _hidl_args.releaseTemporaryStorage();

            _hidl_out_descriptor = _hidl_reply.readString();

         } finally {
            _hidl_reply.release();
         }

         return _hidl_out_descriptor;
      }

      /**
       * The reply holds a 16-byte vector header: the int at offset 8 is the entry count, and
       * offset 0 refers to a separate buffer of count times 32 bytes. For a count of 3, a 96-byte
       * buffer is read and entries are copied from offsets 0, 32 and 64 into new arrays.
       */
      public ArrayList getHashChain()
            throws android.os.RemoteException {
         final int _hidl_flag = 0;
         ArrayList _hidl_out_hashchain;

         android.os.HwParcel _hidl_args = new android.os.HwParcel();
         _hidl_args.writeInterfaceToken(IBase.kInterfaceName);

         android.os.HwParcel _hidl_reply = new android.os.HwParcel();
         try {
            binder.transact(256398152 /* getHashChain */, _hidl_args, _hidl_reply, _hidl_flag);
            _hidl_reply.verifySuccess();
            _hidl_args.releaseTemporaryStorage();

            _hidl_out_hashchain = new ArrayList();
            HwBlob _hidl_blob = _hidl_reply.readBuffer(16 /* size */);
            {
               int _hidl_vec_size = _hidl_blob.getInt32(0 + 8 /* offsetof(hidl_vec<T>, mSize) */);
               HwBlob childBlob = _hidl_reply.readEmbeddedBuffer(
                     32 * _hidl_vec_size,_hidl_blob.handle(),
                     0 + 0 /* offsetof(hidl_vec<T>, mBuffer) */,true /* nullable */);

               _hidl_out_hashchain.clear();

               for (int _hidl_index_0 = 0; _hidl_index_0 < _hidl_vec_size; ++_hidl_index_0) {
                  byte[] _hidl_vec_element = new byte[32];
                  childBlob.copyToInt8Array(_hidl_index_0 * 32, _hidl_vec_element, 32 /* size */);
                  _hidl_out_hashchain.add(_hidl_vec_element);
               }
            }

         } finally {
            _hidl_reply.release();
         }

         return _hidl_out_hashchain;
      }

      public void setHALInstrumentation()
            throws android.os.RemoteException {
         // One-way: the call returns without waiting, so no reply status is checked and nothing is
         // read back.
         final int _hidl_flag = android.os.IBinder.FLAG_ONEWAY;

         android.os.HwParcel _hidl_args = new android.os.HwParcel();
         _hidl_args.writeInterfaceToken(IBase.kInterfaceName);

         android.os.HwParcel _hidl_reply = new android.os.HwParcel();
         try {
            binder.transact(256462420 /* setHALInstrumentation */, _hidl_args, _hidl_reply, _hidl_flag);
            _hidl_args.releaseTemporaryStorage();

         } finally {
            _hidl_reply.release();
         }
      }

      /**
       * Forwards to the binder so the recipient hears when the service process dies.
       */
      public boolean linkToDeath(IHwBinder.DeathRecipient recipient, long cookie) {
         return binder.linkToDeath(recipient, cookie);
      }

      public void ping()
            throws android.os.RemoteException {
         final int _hidl_flag = 0;

         android.os.HwParcel _hidl_args = new android.os.HwParcel();
         _hidl_args.writeInterfaceToken(IBase.kInterfaceName);

         android.os.HwParcel _hidl_reply = new android.os.HwParcel();
         try {
            binder.transact(256921159 /* ping */, _hidl_args, _hidl_reply, _hidl_flag);
            _hidl_reply.verifySuccess();
            _hidl_args.releaseTemporaryStorage();

         } finally {
            _hidl_reply.release();
         }
      }

      public android.hidl.base.V1_0.DebugInfo getDebugInfo()
            throws android.os.RemoteException {
         final int _hidl_flag = 0;
         android.hidl.base.V1_0.DebugInfo _hidl_out_info;

         android.os.HwParcel _hidl_args = new android.os.HwParcel();
         _hidl_args.writeInterfaceToken(IBase.kInterfaceName);

         android.os.HwParcel _hidl_reply = new android.os.HwParcel();
         try {
            binder.transact(257049926 /* getDebugInfo */, _hidl_args, _hidl_reply, _hidl_flag);
            _hidl_reply.verifySuccess();
            _hidl_args.releaseTemporaryStorage();

            _hidl_out_info = new android.hidl.base.V1_0.DebugInfo();
            _hidl_out_info.readFromParcel(_hidl_reply);

         } finally {
            _hidl_reply.release();
         }

         return _hidl_out_info;
      }

      public void notifySyspropsChanged()
            throws android.os.RemoteException {
         final int _hidl_flag = android.os.IBinder.FLAG_ONEWAY;

         android.os.HwParcel _hidl_args = new android.os.HwParcel();
         _hidl_args.writeInterfaceToken(IBase.kInterfaceName);

         android.os.HwParcel _hidl_reply = new android.os.HwParcel();
         try {
            binder.transact(257120595 /* notifySyspropsChanged */, _hidl_args, _hidl_reply, _hidl_flag);
            _hidl_args.releaseTemporaryStorage();

         } finally {
            _hidl_reply.release();
         }
      }

      public boolean unlinkToDeath(IHwBinder.DeathRecipient recipient) {
         return binder.unlinkToDeath(recipient);
      }

      public IHwBinder asBinder() {
         return binder;
      }

      // Methods from IFidoDaemon follow.
      public void authenticate(ArrayList buffer, final ResultCallback result)
            throws android.os.RemoteException {
         final int _hidl_flag = 0;

         android.os.HwParcel _hidl_args = new android.os.HwParcel();
         // Here the token is this interface's descriptor, followed by the caller's bytes written
         // as an int8 vector.
         _hidl_args.writeInterfaceToken(FidoDaemon.kInterfaceName);
         _hidl_args.writeInt8Vector(buffer);

         android.os.HwParcel _hidl_reply = new android.os.HwParcel();
         try {
            binder.transact(1 /* authenticate */, _hidl_args, _hidl_reply, _hidl_flag);
            _hidl_reply.verifySuccess();
            _hidl_args.releaseTemporaryStorage();

            // The status byte is read before the data vector, matching the service's write order.
            // The callback runs while the reply is still held, and the finally block frees it even
            // if onResult throws.
            result.onResult(_hidl_reply.readInt8(), _hidl_reply.readInt8Vector());
         } finally {
            _hidl_reply.release();
         }
      }

      public final boolean equals(Object other) {
         return HidlSupport.interfacesEqual(this, other);
      }

      public final int hashCode() {
         // Hashing the wrapped binder gives proxies around the same binder the same hash,
         // consistent with equals.
         return asBinder().hashCode();
      }

      public String toString() {
         // Makes a remote call; if that fails, it falls back to a fixed label built from
         // kInterfaceName instead of throwing.
         try {
            return this.interfaceDescriptor() + "@Proxy";
         } catch (RemoteException ex) {
            /* ignored; handled below. */
         }
         return "[class or subclass of " + FidoDaemon.kInterfaceName + "]@Proxy";
      }
   }

   public static interface ResultCallback {
      public void onResult(byte status, ArrayList data);
   }
}
