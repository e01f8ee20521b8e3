/*
 * Reaches a vendor FIDO daemon over AIDL through reflection and hands it raw request bytes. One
 * shared instance from getInstance holds the binder and the proxy object built from it. connect
 * fills both, and execute, executeDefault, getKeyStatus and ishalAvailable call connect first, so
 * callers need no setup order. isFidocaConnected lets connect skip the lookup, and a death
 * recipient clears the proxy so the next call looks the service up again.
 */
package app.fido.daemon;

import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import app.util.FidoLogger;

/* Manager class for fido over AIDL fido. */
public class FidoAidlManager
{
    public static volatile FidoAidlManager sInstance;
    /**
     * Binder fetched from ServiceManager; it stays set after the daemon dies, so liveness is
     * checked with pingBinder and isBinderAlive rather than by null.
     */
    public volatile IBinder sService;
    /**
     * Proxy from IFidoDaemon.Stub.asInterface, kept as Object because the interface is only
     * reached by reflection; null means not connected.
     */
    public volatile Object sFidoca;
    public static byte[] statusReq = { (byte) 0xff, 0x00, 0x00, 0x01, (byte) 0xff, 0x00 };
    public static byte[] reqDefault = { (byte) 0xff, 0x00, 0x00, 0x03, (byte) 0xff, 0x00 };

    public FidoAidlManager()
    {
    }

    public static FidoAidlManager getInstance()
    {
        if ( sInstance == null )
        {
            synchronized ( FidoAidlManager.class )
            {
                if ( sInstance == null ) sInstance = new FidoAidlManager();
            }
        }
        return sInstance;
    }

    public byte[] executeDefault() throws Exception
    {
        return execute( reqDefault );
    }

    /**
     * Calls IFidoDaemon.execute(byte[]) on the proxy and returns its byte array, or null when the
     * daemon returns null. Failures are logged and rethrown unchanged, so a remote error arrives
     * wrapped in InvocationTargetException.
     */
    public byte[] execute( byte[] request ) throws Exception
    {
        connect();
        FidoLogger.debug( "FidoDaemonManagerAIDL", "fido service execute" );
        if ( sFidoca == null )
        {
            FidoLogger.error( "FidoDaemonManagerAIDL", "execute: no fido ca!" );
            throw new Exception( "no fido ca!" );
        }
        try
        {
            byte[] response = null;
            Class< ? > clazz = Class.forName( "vendor.oplus.hardware.fido.fido2ca.IFidoDaemon" );
            Method method = clazz.getMethod( "execute", byte[].class );
            Object ret = method.invoke( sFidoca, new Object[] { request } );
            if ( ret != null )
            {
                FidoLogger.debug( "FidoDaemonManagerAIDL", "execute success" );
                response = (byte[]) ret;
            }
            return response;
        }
        catch ( Exception e )
        {
            FidoLogger.errorWithCause( "FidoDaemonManagerAIDL", "execute failed", e );
            throw e;
        }
    }

    /**
     * True only means connect finished without throwing; connect also returns normally when
     * ServiceManager has no such service, leaving sFidoca null.
     */
    public static boolean ishalAvailable()
    {
        try
        {
            FidoAidlManager.getInstance().connect();
            return true;
        }
        catch ( Exception e )
        {
            return false;
        }
    }

    /**
     * Skips all work while the proxy is live. Otherwise it looks up the service registered as the
     * interface name plus "/default", wraps it with asInterface and links a new death recipient.
     * Any failure clears sFidoca before rethrowing, so isFidocaConnected reports false afterwards.
     */
    public final void connect() throws RemoteException, ClassNotFoundException,
            IllegalAccessException, NoSuchMethodException, InvocationTargetException
    {
        if ( isFidocaConnected() ) return;
        try
        {
            Class< ? > stubClass = Class.forName( "vendor.oplus.hardware.fido.fido2ca.IFidoDaemon$Stub" );
            Method asInterface = stubClass.getMethod( "asInterface", IBinder.class );
            sService = ServiceManager.getService( "vendor.oplus.hardware.fido.fido2ca.IFidoDaemon" + "/default" );
            if ( sService != null )
            {
                sFidoca = asInterface.invoke( stubClass, sService );
                FidoAidlManager.BinderDeathRecipient recipient = new FidoAidlManager.BinderDeathRecipient();
                sService.linkToDeath( recipient, 0 );
            }
            else
            {
                sFidoca = null;
            }
        }
        catch ( ClassNotFoundException e )
        {
            FidoLogger.error( "FidoDaemonManagerAIDL", "getting aidl service failed" );
            sFidoca = null;
            throw e;
        }
        catch ( Exception e )
        {
            FidoLogger.error( "FidoDaemonManagerAIDL", "getting hal service failed" );
            sFidoca = null;
            throw e;
        }
    }

    /**
     * sService is dereferenced only after sFidoca is non-null, and connect sets sFidoca only from
     * a non-null sService.
     */
    public final boolean isFidocaConnected()
    {
        FidoLogger.debug( "FidoDaemonManagerAIDL", "checkFidocaConnected()" );
        if ( sFidoca == null )
        {
            FidoLogger.error( "FidoDaemonManagerAIDL", "sFidoca is Null" );
            return false;
        }
        if ( !sService.pingBinder() )
        {
            FidoLogger.error( "FidoDaemonManagerAIDL", "pingBinder false" );
            return false;
        }
        if ( !sService.isBinderAlive() )
        {
            FidoLogger.error( "FidoDaemonManagerAIDL", "isBinderAlive false" );
            return false;
        }
        return true;
    }

    public class BinderDeathRecipient implements IBinder.DeathRecipient
    {
        @Override
        public void binderDied()
        {
            // Clearing the proxy makes the next isFidocaConnected return false, forcing connect to
            // fetch and link a fresh binder.
            FidoLogger.error("FidoDaemonManagerAIDL", "aidl sFidoca hal died, reset hal proxy!");
            sFidoca = null;
        }
    }

    public int getKeyStatus() throws Exception
    {
        connect();
        FidoLogger.debug("FidoDaemonManagerAIDL", "fido get key status");
        if ( sFidoca == null )
        {
            FidoLogger.error("FidoDaemonManagerAIDL", "execute: no fido ca!");
            throw new Exception("no fido ca!");
        }
        Class< ? > clazz = Class.forName( "vendor.oplus.hardware.fido.fido2ca.IFidoDaemon$Stub" );
        // Reflective no-argument call of get_fido2key_status; the result is unboxed as Integer, so
        // a null or non-Integer return throws.
        Object ret = clazz.getMethod( "get_fido2key_status", (Class[]) null ).invoke( sFidoca, (Object[]) null );
        int result = ((Integer) ret).intValue();
        FidoLogger.info( "FidoDaemonManagerAIDL", "getFido2keyStatus result : " + result );
        return result;
    }
}
