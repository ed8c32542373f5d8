/*
 * Checks that IByteDoctor's binder plumbing carries calls unchanged. A Recorder stub logs each
 * call as a string. A Binder that looks remote forwards transactions to it, so asInterface must
 * build a parceling proxy whose calls reach the stub with identical arguments. A second test makes
 * that binder refuse every transaction and expects the call to reach the default implementation
 * instead.
 */
package android.os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IByteDoctorTest {
    private final List<String> calls = new ArrayList<>();

    private class Recorder extends IByteDoctor.Stub {
        @Override
        public void sendMsg(String type, String data) {
            calls.add(type + "|" + data);
        }

        @Override
        public void sendFps(String type, long pid, long uid, String name, double fps) {
            calls.add(type + "|" + pid + "|" + uid + "|" + name + "|" + fps);
        }
    }

    /** A remote-looking binder: no local interface, transactions handed to the target or refused. */
    private static IBinder remote(IBinder target) {
        return new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return null;
            }

            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // With a null target this returns false, which tells the proxy the transaction was
                // not handled.
                return target != null && target.transact(code, data, reply, flags);
            }
        };
    }

    @Test
    public void proxyCallsArriveAtStubWithSameArguments() throws Exception {
        Recorder stub = new Recorder();
        // A local binder's asInterface returns the stub itself, so this path involves no
        // parceling.
        assertSame(stub, IByteDoctor.Stub.asInterface(stub));
        // queryLocalInterface returns null, so asInterface has to wrap the binder in a proxy.
        IByteDoctor proxy = IByteDoctor.Stub.asInterface(remote(stub));
        assertNotSame(stub, proxy);
        proxy.sendMsg("fps", "{\"a\":1}");
        proxy.sendFps("game", 42L, 10086L, "com.x", 59.5);
        assertEquals(List.of("fps|{\"a\":1}", "game|42|10086|com.x|59.5"), calls);
    }

    @Test
    public void refusedTransactionGoesToDefaultImpl() throws Exception {
        // The default implementation is also a Recorder, so the call that falls back to it lands
        // in the same list.
        IByteDoctor.Stub.setDefaultImpl(new Recorder());
        IByteDoctor.Stub.asInterface(remote(null)).sendFps("t", 1L, 2L, "n", 3.0);
        assertEquals(List.of("t|1|2|n|3.0"), calls);
    }
}
