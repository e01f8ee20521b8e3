/*
 * Sends raw request bytes to a vendor FIDO daemon over its HIDL interface and reads back the key
 * status. execute converts the request to a Byte list, calls authenticate with a callback, and
 * returns what onExecuteResult stored in mResponse. getHalService gates the cached FidoDaemon
 * handle on isHalAvailable. getKeyStatus fetches its own daemon handle by reflection on each call
 * instead of using the cached one.
 */
package app.fido.daemon;

import android.os.RemoteException;

import app.fido.hal.FidoDaemon;
import app.util.FidoLogger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

/** Manager class for fido over HIDL fido. */
public class FidoHidlManager
{
    public static volatile FidoHidlManager sInstance;
    /**
     * Result slot written by onExecuteResult and read by execute; every call on the instance
     * shares it.
     */
    public byte[] mResponse;
    public volatile FidoDaemon hidlService;

    public FidoHidlManager()
    {
    }

    public static FidoHidlManager getInstance()
    {
        if ( sInstance == null )
        {
            synchronized ( FidoHidlManager.class )
            {
                if ( sInstance == null ) sInstance = new FidoHidlManager();
            }
        }
        return sInstance;
    }

    public byte[] writeKeyOnline()
    {
        FidoLogger.error( "FidoDaemonManagerHIDL", "not support write key online");
        return null;
    }

    /**
     * Resets mResponse to null before calling, so a failed lookup, a non-zero error code or a
     * callback that has not run all give null. Exceptions are logged and turned into null instead
     * of being thrown.
     */
    public byte[] execute( byte[] request )
    {
        FidoLogger.debug( "FidoDaemonManagerHIDL", "fido service execute" );
        mResponse = null;
        try
        {
            if ( getHalService() != null)
            {
                ArrayList<Byte> requestBytes = new ArrayList<>();
                // The HIDL byte vector is an ArrayList<Byte>, so each byte is boxed one by one.
                for ( int i = 0; i < request.length; i++ ) requestBytes.add( request[i] );
                FidoLogger.debug( "FidoDaemonManagerHIDL", "fido service execute request length:" + requestBytes.size() );
                FidoDaemon finalHidlService = getHalService();
                finalHidlService.authenticate( requestBytes, ( errorcode, response) -> onExecuteResult( errorcode, response ));
                return mResponse;
            }
        }
        catch ( Exception e )
        {
            FidoLogger.warn( "FidoDaemonManagerHIDL", "fido service execute error e:" + e.toString() );
            return null;
        }
        return null;
    }

    /**
     * Caches the handle after the first successful lookup; after a RemoteException the field stays
     * null and the next call tries again.
     */
    public final FidoDaemon getHalService()
    {
        if ( !isHalAvailable() ) return null;
        if ( hidlService == null )
        {
            try
            {
                hidlService = FidoDaemon.getService();
            }
            catch ( RemoteException e )
            {
                FidoLogger.error( "FidoDaemonManagerHIDL", "fido service get failed" );
            }
        }
        return hidlService;
    }

    /**
     * Only checks that the HIDL interface class can be loaded, not that a daemon is running.
     */
    public final boolean isHalAvailable()
    {
        try
        {
            Class.forName( "vendor.oplus.hardware.fido.fido2ca.V1_0.IFidoDaemon" );
            return true;
        }
        catch ( Exception e )
        {
            FidoLogger.error( "FidoDaemonManagerHIDL", "getFido2Daemon failed : " + e);
            return false;
        }
    }

    /**
     * Copies the response only on error code 0; any other code leaves mResponse null, which
     * execute then returns.
     */
    public final void onExecuteResult( byte errorcode, ArrayList<Byte> response )
    {
        if ( errorcode == (byte) 0 )
        {
            FidoLogger.debug( "FidoDaemonManagerHIDL", "success length:" + response.size() );
            mResponse = new byte[response.size()];
            for ( int i = 0; i < response.size(); i++ ) {mResponse[i] = response.get( i );}
        }
    }

    public int getKeyStatus() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException
    {
        Object fido2Daemon = null;
        try
        {
            Class< ? > clazz = Class.forName( "vendor.oplus.hardware.fido.fido2ca.V1_0.IFidoDaemon" );
            // getService is static, so invoke ignores the Class passed as receiver.
            fido2Daemon = clazz.getMethod( "getService", (Class[]) null ).invoke( clazz, (Object[]) null );
        } catch ( Exception e )
        {
            FidoLogger.error( "FidoDaemonManagerHIDL", "getFido2Daemon failed : " + e);
            throw e;
        }
        try
        {
            Class< ? > fidoDaemonClass = Class.forName( "vendor.oplus.hardware.fido.fido2ca.V1_0.IFidoDaemon" );
            Method method = fidoDaemonClass.getMethod( "get_fido2key_status", (Class[]) null );
            Object ret   = method.invoke( fido2Daemon, (Object[]) null );
            // Unboxed as Integer: a null or non-Integer result throws and is logged before being
            // rethrown.
            int    result = ((Integer) ret).intValue();
            FidoLogger.info( "FidoDaemonManagerHIDL", "getFido2keyStatus result : " + result );
            return result;
        }
        catch ( Exception e )
        {
            FidoLogger.errorWithCause( "FidoDaemonManagerHIDL", "getFido2keyStatus", e );
            throw e;
        }
    }
}
