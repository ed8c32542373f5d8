/*
 * Defines a Binder interface with two one-way calls, sendMsg and sendFps, together with the
 * marshalling for both ends. A caller turns an IBinder into an IByteDoctor with Stub.asInterface:
 * within the same process it gets the Stub itself, otherwise a Proxy that writes the interface
 * token and arguments into a Parcel and transacts without waiting for a reply. On the receiving
 * side Stub.onTransact checks the token, reads the arguments back in the same order and calls the
 * implementation's method. A process-wide default implementation, set once through setDefaultImpl,
 * takes over a proxied call when transact returns false.
 */
package android.os;

public interface IByteDoctor extends IInterface
{
    public static abstract class Stub extends Binder implements IByteDoctor
    {
        /**
         * The descriptor is the key for queryLocalInterface and also the token each Proxy writes
         * first and onTransact checks, so both ends must use the same string.
         */
        private static final String DESCRIPTOR = "android.os.IByteDoctor";

        public static IByteDoctor asInterface(android.os.IBinder obj)
        {
          // A null binder yields null rather than a Proxy, so callers must check the result.
          if ((obj==null)) {
            return null;
          }
          // queryLocalInterface finds an object only when the binder is in this process and was
          // attached under DESCRIPTOR by the constructor; calls then go straight to it with no
          // parceling.
          android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
          if (((iin!=null)&&(iin instanceof IByteDoctor))) {
            return ((IByteDoctor)iin);
          }
          return new Proxy(obj);
        }
        public android.os.IBinder asBinder()
        {
          return this;
        }
        public Stub()
        {
          // Registers this object under DESCRIPTOR so asInterface in the same process returns it
          // directly instead of wrapping it in a Proxy.
          this.attachInterface(this, DESCRIPTOR);
        }
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
        {
          switch (code)
          {
            // Answers the framework's descriptor query by writing DESCRIPTOR into the reply.
            case INTERFACE_TRANSACTION:
            {
              reply.writeString (DESCRIPTOR);
              return true;
            }
            case TRANSACTION_sendMsg:
            {
              // enforceInterface rejects a parcel whose leading token is not DESCRIPTOR before any
              // argument is read; nothing is written to reply because the Proxy sends this call
              // one-way.
              data.enforceInterface(DESCRIPTOR);
              String _arg0;
              _arg0 = data.readString();
              String _arg1;
              _arg1 = data.readString();
              this.sendMsg(_arg0, _arg1);
              return true;
            }
            case TRANSACTION_sendFps:
            {
              // Reads string, long, long, string, double in exactly the order Proxy.sendFps writes
              // type, pid, uid, name and fps; changing the order on either side shifts every later
              // field.
              data.enforceInterface(DESCRIPTOR);
              String type;
              type = data.readString();
              long _arg1;
              _arg1 = data.readLong();
              long _arg2;
              _arg2 = data.readLong();
              String _arg3;
              _arg3 = data.readString();
              double _arg4;
              _arg4 = data.readDouble();
              this.sendFps(type, _arg1, _arg2, _arg3, _arg4);
              return true;
            }
            default:
            {
              // Codes other than the two calls and the descriptor query are left to Binder's own
              // handling.
              return super.onTransact(code, data, reply, flags);
            }
          }
        }
        private static class Proxy implements IByteDoctor
        {
          /**
           * Every call is sent through this binder, and asBinder hands it back so the proxy can be
           * passed on.
           */
          private android.os.IBinder mRemote;
          Proxy(android.os.IBinder remote)
          {
            mRemote = remote;
          }
          public android.os.IBinder asBinder()
          {
            return mRemote;
          }
          public String getInterfaceDescriptor()
          {
            return DESCRIPTOR;
          }

          public void sendMsg(String type, String data) throws android.os.RemoteException
          {
            // The Parcel comes from the pool and goes back in the finally block, also on the
            // fallback return and when transact throws.
            android.os.Parcel _data = android.os.Parcel.obtain();
            try {
              _data.writeInterfaceToken(DESCRIPTOR);
              _data.writeString(type);
              _data.writeString(data);
              // FLAG_ONEWAY with a null reply means transact returns without waiting for the
              // remote method, so no result or remote exception comes back.
              boolean _status = mRemote.transact(Stub.TRANSACTION_sendMsg, _data, null, android.os.IBinder.FLAG_ONEWAY);
              // When transact reports false and a default implementation has been set, the same
              // arguments are passed to it locally.
              if (!_status && getDefaultImpl() != null) {
                getDefaultImpl().sendMsg(type, data);
                return;
              }
            }
            finally {
              _data.recycle();
            }
          }

          public void sendFps(String type, long pid, long uid, String name, double fps) throws android.os.RemoteException
          {
              android.os.Parcel _data = android.os.Parcel.obtain();
              try {
                  _data.writeInterfaceToken(DESCRIPTOR);
                  _data.writeString(type);
                  _data.writeLong(pid);
                  _data.writeLong(uid);
                  _data.writeString(name);
                  _data.writeDouble(fps);
                  // Same one-way send and default fallback as sendMsg, using the second
                  // transaction code.
                  boolean _status = mRemote.transact(Stub.TRANSACTION_sendFps, _data, null, android.os.IBinder.FLAG_ONEWAY);
                  if (!_status && getDefaultImpl() != null) {
                      getDefaultImpl().sendFps(type, pid, uid, name, fps);
                      return;
                  }
              }
              finally {
                  _data.recycle();
              }
          }

          /**
           * Shared by every Proxy in the process and written only through setDefaultImpl.
           */
          public static IByteDoctor sDefaultImpl;
        }
        /**
         * The codes are offsets from FIRST_CALL_TRANSACTION and onTransact switches on the same
         * constants, so renumbering changes which method a peer built with the old numbers
         * reaches.
         */
        static final int TRANSACTION_sendMsg = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_sendFps = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);

        public static boolean setDefaultImpl(IByteDoctor impl) {
          // Once a default is set, any further call throws, even with null; a null impl leaves the
          // slot empty and returns false, so a later call can still set it.
          if (Stub.Proxy.sDefaultImpl != null) {
            throw new IllegalStateException("setDefaultImpl() called twice");
          }
          if (impl != null) {
            Stub.Proxy.sDefaultImpl = impl;
            return true;
          }
          return false;
        }

        public static IByteDoctor getDefaultImpl() {
          return Stub.Proxy.sDefaultImpl;
        }
    }

    void sendMsg(String type, String data) throws android.os.RemoteException;

    void sendFps(String type, long pid, long uid, String name, double fps) throws android.os.RemoteException;

    /**
     * No-op implementation of both calls; asBinder returns null, so it has no binder to hand to
     * another process.
     */
    public static class Default implements IByteDoctor
    {
      public void sendMsg(String type, String data) throws android.os.RemoteException
      {
      }
      public void sendFps(String type, long pid, long uid, String name, double fps) throws android.os.RemoteException
      {
      }

      @Override
      public android.os.IBinder asBinder() {
        return null;
      }
    }

}
