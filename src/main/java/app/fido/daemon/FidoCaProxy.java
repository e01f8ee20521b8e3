/*
 * Lazily creates one shared AkProcessor and feeds it commands with the leading byte removed; the
 * Context passed to the first getInstance call is the one kept, and later ones are ignored.
 */
package app.fido.daemon;

import android.content.Context;

import com.garletra.fido2.transport.AkProcessor;
import com.garletra.fido2.transport.DefaultAuthenticatorInfo;

public class FidoCaProxy
{
    public static volatile FidoCaProxy instance;
    public AkProcessor client;

    public FidoCaProxy( Context context )
    {
        client = new AkProcessor( context, new DefaultAuthenticatorInfo() );
    }

    public static FidoCaProxy getInstance( Context context )
    {
        if ( instance == null )
        {
            synchronized ( FidoCaProxy.class )
            {
                if ( instance == null ) instance = new FidoCaProxy( context );
            }
        }
        return instance;
    }

    // forwards the command without its first byte
    public byte[] sendCommand( byte[] command )
    {
        // For {0x05, 0x01, 0x02} the processor gets {0x01, 0x02}; an empty array gives a negative
        // size and throws.
        byte[] request = new byte[command.length-1];
        System.arraycopy( command, 1, request, 0, command.length - 1 );
        return client.process( request );
    }
}
