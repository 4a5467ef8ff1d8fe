/*
 * Defines one cross-process call that hands an image-processing request to a Binder service: two
 * strings, eight ints and nine floats. A client turns a raw IBinder into an IBitmapService with
 * Stub.asInterface. That returns the service object itself when it lives in the same process, and
 * otherwise a Proxy that flattens the arguments into a Parcel. The service side extends Stub,
 * whose onTransact reads the Parcel back in the same order and calls the concrete
 * transferBitmapFile. One process-wide fallback, set through setDefaultImpl, is used by the Proxy
 * when the remote end does not handle the call; Default is an implementation that does nothing.
 */
package com.hp.marykay.utils.imagehandle;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** 图片处理服务接口 */
public interface IBitmapService extends IInterface {
    /** 图片处理 */
    void transferBitmapFile(
            String paramString,
            String paramString2,
            int paramInt1,
            int paramInt2,
            int paramInt3,
            int paramInt4,
            float paramFloat1,
            float paramFloat2,
            float paramFloat3,
            float paramFloat4,
            float paramFloat5,
            float paramFloat6,
            float paramFloat7,
            float paramFloat8,
            float paramFloat9,
            int paramInt5,
            int paramInt6,
            int paramInt7,
            int paramInt8) throws RemoteException;

    /**
     * Base for the receiving side: a subclass supplies transferBitmapFile, and incoming
     * transactions for it arrive through onTransact.
     */
    abstract class Stub extends Binder implements IBitmapService {
        /**
         * Interface token written first by every Proxy call and checked by enforceInterface, so
         * both ends must use the same string or the call is rejected.
         */
        private static final String DESCRIPTOR = "com.hp.marykay.utils.imagehandle.IBitmapService";
        /**
         * Transaction code shared by Proxy and onTransact; it equals
         * IBinder.FIRST_CALL_TRANSACTION, the first code open to user calls.
         */
        static final int TRANSACTION_transferBitmapFile = 1;

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in the same
            // process finds it and asInterface can skip marshalling.
            attachInterface(this, DESCRIPTOR);
        }

        public static IBitmapService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // In the owning process the binder is this Stub and the cast avoids the Parcel round
            // trip; from another process the lookup gives null and a Proxy wraps the binder.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IBitmapService) {
                return (IBitmapService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Answers the framework's descriptor query with the interface token.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_transferBitmapFile: {
                    // Rejects a parcel whose interface token is not DESCRIPTOR before any argument
                    // is read.
                    data.enforceInterface(DESCRIPTOR);
                    // Reads must mirror the Proxy's writes exactly: 2 strings, 4 ints, 9 floats,
                    // then 4 ints. Changing or reordering a parameter on one side only shifts
                    // every later value.
                    transferBitmapFile(data.readString(), data.readString(),
                            data.readInt(), data.readInt(),
                            data.readInt(), data.readInt(),
                            data.readFloat(), data.readFloat(), data.readFloat(),
                            data.readFloat(), data.readFloat(), data.readFloat(),
                            data.readFloat(), data.readFloat(), data.readFloat(),
                            data.readInt(), data.readInt(),
                            data.readInt(), data.readInt());
                    // Marks success in the reply so the caller's readException returns normally.
                    reply.writeNoException();
                    return true;
                }
            }
            // Unknown codes go to Binder, which returns false for them; the Proxy reads false as
            // its cue to try the default implementation.
            return super.onTransact(code, data, reply, flags);
        }

        public static boolean setDefaultImpl(IBitmapService impl) {
            // Only one default can ever be installed: a second call throws even when its argument
            // is null, while a first call with null leaves it unset and returns false.
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static IBitmapService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Client-side implementation used across processes; each call becomes one synchronous
         * transaction on mRemote.
         */
        private static class Proxy implements IBitmapService {
            /**
             * Fallback shared by every Proxy in the process, written only through
             * Stub.setDefaultImpl.
             */
            public static IBitmapService sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            /**
             * The parameter names here label the slots that the interface declaration leaves
             * numbered; the arguments are written after the token in exactly the order onTransact
             * reads them.
             */
            @Override
            public void transferBitmapFile(
                    String paramString1,
                    String paramString2,
                    int paramLeftU,
                    int paramTopU,
                    int paramWidthU,
                    int paramHeightU,
                    float paramScaleU,

                    float paramContrastU,
                    float paramBrightU,
                    float paramSaturU,

                    float paramBlurU,
                    float paramWaterMarkDarkerU,
                    float paramWaterMarkTransparencyU,
                    float paramRotateU,
                    float paramTextTransparencyU,
                    int paramFilterU,
                    int paramTypeU,
                    int paramShapeU,
                    int paramWaterU
            ) throws RemoteException {
                // Both parcels come from the shared pool and go back in the finally block, whether
                // the call returns, falls back or throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // The token goes first because onTransact checks it before reading any
                    // argument.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(paramString1);
                    _data.writeString(paramString2);

                    _data.writeInt(paramLeftU);
                    _data.writeInt(paramTopU);
                    _data.writeInt(paramWidthU);
                    _data.writeInt(paramHeightU);

                    _data.writeFloat(paramScaleU);

                    _data.writeFloat(paramContrastU);
                    _data.writeFloat(paramBrightU);
                    _data.writeFloat(paramSaturU);

                    _data.writeFloat(paramBlurU);
                    _data.writeFloat(paramWaterMarkDarkerU);
                    _data.writeFloat(paramWaterMarkTransparencyU);
                    _data.writeFloat(paramRotateU);
                    _data.writeFloat(paramTextTransparencyU);

                    _data.writeInt(paramFilterU);
                    _data.writeInt(paramTypeU);
                    _data.writeInt(paramShapeU);
                    _data.writeInt(paramWaterU);

                    // Flag 0 makes the call two-way, so it blocks until the service has run and
                    // filled _reply.
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_transferBitmapFile, _data, _reply, 0);
                    // false means the remote side did not recognise the code; the call is then
                    // repeated locally on the default implementation, if one is set, and _reply is
                    // never read.
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().transferBitmapFile(paramString1, paramString2,
                                paramLeftU, paramTopU,
                                paramWidthU, paramHeightU,

                                paramScaleU,
                                paramContrastU, paramBrightU, paramSaturU,
                                paramBlurU, paramWaterMarkDarkerU, paramWaterMarkTransparencyU, paramRotateU, paramTextTransparencyU,
                                paramFilterU, paramTypeU, paramShapeU, paramWaterU
                        );
                        return;
                    }
                    // Rethrows an exception the service wrote into the reply, or returns after
                    // writeNoException.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    /**
     * Implementation whose method does nothing; asBinder gives null, so it has no Binder identity.
     */
    class Default implements IBitmapService {

        @Override
        public void transferBitmapFile(
                String paramString1,
                String paramString2,
                int paramInt1,
                int paramInt2,
                int paramInt3,
                int paramInt4,

                float paramFloat1,

                float paramFloat2,
                float paramFloat3,
                float paramFloat4,

                float paramFloat5,
                float paramFloat6,
                float paramFloat7,
                float paramFloat8,
                float paramFloat9,

                int paramInt5,
                int paramInt6,
                int paramInt7,
                int paramInt8
        ) throws RemoteException {

        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
