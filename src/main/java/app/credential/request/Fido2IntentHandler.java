/*
 * Turns incoming Intents into CredentialRequest objects, and turns results and failures back into
 * Intents. retrieveRequest chooses a path from the Intent's action. The four passkey actions mark
 * a provider request whose operation is derived from the action; any other action marks a public
 * request whose operation, SDK version and JSON message come from extras, with a Messenger extra
 * selecting service mode. Each path dispatches on the operation to a request type's factory, then
 * reapplies operation, source and caller fields to whatever object the factory returned. A missing
 * or unknown operation is not thrown but recorded on the request through setException. Other
 * helpers normalise extension values in both directions and build result Intents carrying a
 * status, a JSON message and a version code.
 */
package app.credential.request;

import android.content.Intent;
import android.os.Messenger;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.garletra.fido2.client.Fido2Exception;
import com.garletra.fido2.client.RequestSource;
import com.garletra.fido2.client.logical.AkException;
import com.garletra.fido2.param.authenticator.AuthenticationExtensionsDevicePublicKeyInputs;
import com.garletra.fido2.param.client.AuthenticatorErrorResponse;
import com.garletra.fido2.param.client.AuthenticatorResponse;
import com.garletra.fido2.param.client.ClientStatus;
import com.garletra.fido2.param.client.PlatformSupportOptions;
import com.garletra.fido2.param.client.PublicKeyCredentialCreationOptions;
import com.garletra.fido2.param.client.PublicKeyCredentialRequestOptions;
import com.garletra.fido2.param.client.RequestOptions;
import com.garletra.fido2.param.client.ResetOptions;
import com.garletra.fido2.param.model.AttestationConveyancePreference;
import com.garletra.fido2.param.model.AuthenticatorTransport;
import com.garletra.fido2.param.model.PublicKeyCredentialDescriptor;
import com.garletra.fido2.param.model.PublicKeyCredentialType;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.ByteUtils;
import app.util.FidoLogger;
import app.util.JsonConverter;

public abstract class Fido2IntentHandler
{

    public static boolean isSimpleValue(Object value)
    {
        // Only String and the listed boxed scalars count as simple. Float, BigInteger, BigDecimal
        // and null do not, so convertExtensionValues removes such values.
        return value instanceof String ||
                value instanceof Boolean ||
                value instanceof Integer ||
                value instanceof Long ||
                value instanceof Short ||
                value instanceof Double ||
                value instanceof Byte ||
                value instanceof Character;
    }

    public static boolean isSimpleArray(Object value)
    {
        // Any primitive array, such as byte[] or int[], qualifies, as do arrays of String or of
        // the listed boxed types. Arrays of other objects, including nested arrays, do not.
        if (value == null || !value.getClass().isArray())
            return false;
            
        Class<?> component = value.getClass().getComponentType();
        return component != null && (component.isPrimitive() ||
                component.equals(String.class) ||
                component.equals(Boolean.class) ||
                component.equals(Integer.class) ||
                component.equals(Long.class) ||
                component.equals(Short.class) ||
                component.equals(Double.class) ||
                component.equals(Byte.class) ||
                component.equals(Character.class));
    }

    /**
     * Rewrites the map in place. Simple values, simple arrays and lists whose first element is
     * simple are kept. A device public key input object is replaced by the Base64 of its JSON text
     * in UTF-8. Every other entry, including null values and empty lists, is removed.
     */
    public static void convertExtensionValues(Map<String, Object> extension)
    {
        if (extension == null)
            return;

        // Removals and additions are collected and applied after the loop, because changing the
        // map while iterating its entry set fails with ConcurrentModificationException for the
        // standard map types.
        ArrayList<String> rems = new ArrayList<>();
        Map<String, Object> adds = new ArrayMap<>();
        for (Map.Entry<String, Object> entry : extension.entrySet())
        {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (isSimpleValue(value) || isSimpleArray(value))
                continue;

            if (value instanceof List<?>)
            {
                List<?> list = (List<?>)value;
                // Only the first element is checked, so a list such as ["a", someObject] is kept
                // as it is.
                if (!list.isEmpty() && isSimpleValue(list.get(0)))
                    continue;
            }

            if (value instanceof AuthenticationExtensionsDevicePublicKeyInputs)
            {
                // The key is always added to rems below. Because removals run before putAll, an
                // encoded value survives under the same key, while an empty JSON text leaves the
                // key removed with no replacement.
                String jsText = JsonConverter.toJson(value);
                if (!TextUtils.isEmpty(jsText))
                    adds.put(key, ByteUtils.base64Encode(jsText.getBytes(StandardCharsets.UTF_8)));
            }

            rems.add(key);
        }

        for (String key : rems)
            extension.remove(key);
        extension.putAll(adds);
    }

    /**
     * Converts one parsed JSON extension value into the client library's form, recursing into
     * arrays. Simple values pass through unchanged. A JSONArray becomes a List with null results
     * skipped, so under id "x" the array ["a", 1, {}] yields ["a", 1]. A JSONObject is converted
     * only when id is devicePubKey. Every other value, including JSONObject.NULL, returns null.
     * The declared exception comes from the AttestationConveyancePreference.fromString call.
     */
    public static Object parseExtensionValue(String id, Object value) throws AttestationConveyancePreference.UnsupportedException
    {
        if (isSimpleValue(value))
            return value;

        if (value instanceof  JSONArray)
        {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray)value).length(); i++)
            {
                Object item = parseExtensionValue(id, ((JSONArray)value).opt(i));
                if (item != null)
                    list.add(item);
            }
            return list;
        }
        else if (value instanceof JSONObject && "devicePubKey".equals(id))
        {
            AttestationConveyancePreference attestation = AttestationConveyancePreference.fromString(((JSONObject)value).optString("attestation"));
            String[] attestationFormats = null;
            JSONArray jsonArray = ((JSONObject)value).optJSONArray("attestationFormats");
            if (jsonArray != null)
            {
                // The array keeps the JSON array's full length, so a position whose parsed item is
                // not a String stays null.
                attestationFormats = new String[jsonArray.length()];
                for (int i = 0; i < jsonArray.length(); i++)
                {
                    Object item = parseExtensionValue(id, jsonArray.opt(i));
                    if (item instanceof String)
                        attestationFormats[i] = (String)item;
                }
            }
            return new AuthenticationExtensionsDevicePublicKeyInputs(attestation, attestationFormats);
        }
        return null;
    }

    /**
     * Maps the two create actions to reg and the two get actions to sign. Any other action,
     * including a null one, gives the empty string, which retrieveRequestFromProvider treats as a
     * missing operation.
     */
    public static String getOperation(Intent intent)
    {
        String action = intent.getAction();
        if (ACTION_CREATE_PASSKEY.equals(action) || ACTION_CREATE_REMOTE_PASSKEY.equals(action))
            return "reg";
        else if (ACTION_GET_PASSKEY.equals(action) || ACTION_GET_REMOTE_PASSKEY.equals(action))
            return "sign";
        else
            return "";
    }

    /**
     * Only the four passkey actions select PROVIDER, and everything else, with no look at the
     * extras, selects PUBLIC. These are the only two sources this method returns.
     */
    public static RequestSource getRequestSource(Intent intent)
    {
        String action = intent.getAction();
        if (ACTION_CREATE_PASSKEY.equals(action) || ACTION_CREATE_REMOTE_PASSKEY.equals(action)
                || ACTION_GET_PASSKEY.equals(action) || ACTION_GET_REMOTE_PASSKEY.equals(action))
            return RequestSource.PROVIDER;
        else
            return RequestSource.PUBLIC;
    }

    /**
     * Null options, a null relying party or a null id all give false, so callers need no null
     * checks of their own.
     */
    public static boolean isCheckSupportRequest(PublicKeyCredentialCreationOptions options)
    {
        return options != null && options.getRp() != null && options.getRp().id != null && CHECK_RP_ID.equals(options.getRp().id);
    }

    /**
     * Other RequestOptions types, or null, leave the map null and so give false. When the map
     * exists, the presence of either key is enough, whatever value it holds.
     */
    public static boolean hasGmKeyExtension(RequestOptions options)
    {
        Map<String, Object> extension = null;
        if (options instanceof PublicKeyCredentialCreationOptions)
            extension = ((PublicKeyCredentialCreationOptions)options).getExtensions();
        else if (options instanceof PublicKeyCredentialRequestOptions)
            extension = ((PublicKeyCredentialRequestOptions)options).getExtensions();
        return extension != null && (extension.containsKey("GMKeyID") || extension.containsKey("GMKeyIDCert"));
    }

    public static Intent buildResultIntent(ClientStatus status, AuthenticatorResponse response)
    {
        Intent intent = new Intent();
        if (response != null)
            intent.putExtra("message", JsonConverter.toJson(response));
        // The message extra is written only when a response exists. The status extra, converted
        // through ByteUtils.fromBcd, and a fixed versionCode of 211 are always written.
        intent.putExtra("status", ByteUtils.fromBcd(status.getStatus()));
        intent.putExtra("versionCode", 211);
        return intent;
    }

    public static Intent buildErrorIntent(Exception ex)
    {
        // A Fido2Exception keeps its own status and message. An AkException reports OTHER together
        // with its numeric error code. Any other exception keeps UNKNOWN and reports only its
        // toString text.
        ClientStatus status = ClientStatus.UNKNOWN;
        AuthenticatorResponse response = null;
        if (ex instanceof Fido2Exception)
        {
            status = ((Fido2Exception)ex).getStatus();
            response = new AuthenticatorErrorResponse(ex.getMessage());
        }
        else if (ex instanceof AkException)
        {
            status = ClientStatus.OTHER;
            response = new AuthenticatorErrorResponse(((AkException)ex).getErrorCode(), ex.getMessage());
        }
        else
        {
            response = new AuthenticatorErrorResponse(ex.toString());
        }
        return buildResultIntent(status, response);
    }

    public static Messenger getMessenger(Intent requestIntent)
    {
        // Returns null when the messenge extra is absent. A non-null result is what makes
        // retrieveRequestFromPublicService treat the caller as a service.
        return requestIntent.getParcelableExtra("messenge");
    }

    /**
     * Returns null rather than an empty list when json is null or has no entries. Every entry must
     * be a JSON object, or getJSONObject throws JSONException. The id string is Base64-decoded
     * into the credential id, and every descriptor is typed as a public key.
     */
    public static List<PublicKeyCredentialDescriptor> parseCredentialDescriptors(JSONArray json) throws JSONException
    {
        List<PublicKeyCredentialDescriptor> list = null;
        if (json != null && json.length() != 0)
        {
            list = new ArrayList<>();
            for (int j = 0; j < json.length(); ++j)
            {
                JSONObject item = json.getJSONObject(j);
                String id = item.optString("id");

                JSONArray jsonTrans = item.optJSONArray("transports");

                ArrayList<AuthenticatorTransport> transports = null;
                // A missing or empty transports array leaves transports null. Empty strings inside
                // the array are skipped, so ["usb", ""] gives a one-element list.
                if (jsonTrans != null && jsonTrans.length() > 0)
                {
                    transports = new ArrayList<>();
                    for (int i = 0; i < jsonTrans.length(); i++) {
                        String jsonTran = jsonTrans.optString(i);
                        if (!TextUtils.isEmpty(jsonTran)) {
                            transports.add(AuthenticatorTransport.decode(jsonTran));
                        }
                    }
                }

                list.add(new PublicKeyCredentialDescriptor(PublicKeyCredentialType.PUBLIC_KEY, ByteUtils.base64Decode(id), transports));
            }
        }

        return list;
    }

    public static CredentialRequest retrieveRequest(Intent requestIntent, String callOriginPkg)
    {
        // The PROVIDER branch reads the operation from the action. The PUBLIC branch reads it from
        // extras and uses callOriginPkg as the origin unless a Messenger extra replaces it.
        RequestSource source = Fido2IntentHandler.getRequestSource(requestIntent);

        CredentialRequest credentialRequest = null;

        if (RequestSource.PROVIDER == source) {
            FidoLogger.info(TAG,"mean from Provider");
            credentialRequest = retrieveRequestFromProvider(requestIntent);
        } else if (RequestSource.PUBLIC == source) {
            credentialRequest = retrieveRequestFromPublicService(requestIntent, callOriginPkg);
        } else {
            credentialRequest = new CredentialRequest(requestIntent);
            credentialRequest.setException(new Fido2Exception(
                    ClientStatus.NOT_SUPPORTED_ERR, String.format("The RequestSource is not supported(%1$s)", source)));
        }

        return credentialRequest;
    }

    /**
     * Accepts only the reg operation, built through CreateRequest.fromAccountJson. Any other
     * non-empty operation is recorded as NOT_SUPPORTED_ERR on the placeholder request. No
     * Messenger or mode is set on this path.
     */
    public static CredentialRequest retrieveRequestFromPublic(Intent intent, String callerPackageName)
    {
        int fidoSdkVersion = intent.getIntExtra("versionCode", 0);

        FidoLogger.info(TAG,"retrieveRequestFromPublic fidoSdkVersion:" + fidoSdkVersion);

        String operation = intent.getStringExtra("operation");

        FidoLogger.info(TAG,"retrieveRequestFromPublic operation:" + operation);

        // Returned as is when the operation is missing or unsupported. For reg it is replaced by
        // the factory's object, which is why the version, operation, origin and source are set
        // again after the branch.
        CredentialRequest credentialRequest = new CredentialRequest(intent);

        credentialRequest.setOperation(operation);
        credentialRequest.setSdkVersion(fidoSdkVersion);

        if (TextUtils.isEmpty(operation)) {
            credentialRequest.setSource(RequestSource.PUBLIC);
            credentialRequest.setException(new Fido2Exception(ClientStatus.NOT_SUPPORTED_ERR, "operation parameter not found in RequestIntent"));
            return credentialRequest;
        }

        String requestMessage = intent.getStringExtra("message");

        FidoLogger.info(TAG,"message:" + requestMessage);

        if ("reg".equals(operation)) {
            credentialRequest = CreateRequest.fromAccountJson(intent, requestMessage);
        } else {
            credentialRequest.setException(new Fido2Exception(ClientStatus.NOT_SUPPORTED_ERR, "operation parameter("
                    + operation + ") not matched in RequestIntent"));
        }

        credentialRequest.setSdkVersion(fidoSdkVersion);
        credentialRequest.setOperation(operation);
        credentialRequest.setOrigin(callerPackageName);
        credentialRequest.setSource(RequestSource.PUBLIC);
        return credentialRequest;
    }

    public static CredentialRequest retrieveRequestFromProvider(Intent intent)
    {
        CredentialRequest credentialRequest = null;

        // The operation is derived from the action, not from an operation extra, so it depends
        // only on which of the four actions arrived.
        String operation = getOperation(intent);

        FidoLogger.info(TAG,"retrieveRequestFromProvider operation:" + operation);

        credentialRequest = new CredentialRequest(intent);
        credentialRequest.setOperation(operation);

        if (TextUtils.isEmpty(operation)) {
            credentialRequest.setSource(RequestSource.PROVIDER);
            credentialRequest.setException(new Fido2Exception(ClientStatus.NOT_SUPPORTED_ERR,
                    "operation parameter not found in RequestIntent"));
            return credentialRequest;
        }

        // Each known operation is handed to its request type's Intent-based factory. An unknown
        // one keeps the placeholder and records NOT_SUPPORTED_ERR.
        switch (operation) {
            case "reg":
                credentialRequest = CreateRequest.createFromIntent(intent);
                break;

            case "sign":
                credentialRequest = GetCredentialRequest.createGetRequest(intent);
                break;
            case "delete":
                credentialRequest = DeleteRequest.fromIntent(intent);
                break;
            case "query":
                credentialRequest = QueryCredentialRequest.createQueryRequest(intent);
                break;
            default:
                credentialRequest.setException(new Fido2Exception(ClientStatus.NOT_SUPPORTED_ERR, "operation parameter("
                        + operation + ") not matched in RequestIntent"));
                break;

        }
        // The switch may have replaced credentialRequest, so operation and source are reapplied to
        // whichever object is returned.
        credentialRequest.setOperation(operation);
        credentialRequest.setSource(RequestSource.PROVIDER);
        return credentialRequest;
    }

    public static CredentialRequest retrieveRequestFromPublicService(Intent intent, String callerPackageName)
    {
        Messenger messenger = getMessenger(intent);
        // A Messenger extra marks a service caller: mode becomes 0 and the origin is taken from
        // the caller_pkg_name extra instead of the argument. Without one, mode is 1 and the
        // argument stays as the origin.
        int type = 1;
        if (messenger == null)
        {
            FidoLogger.info(TAG,"mean from Activity");
            type = 1;
        }
        else
        {
            FidoLogger.info(TAG,"mean from Service");
            callerPackageName = intent.getStringExtra("caller_pkg_name");
            type = 0;
        }

        int fidoSdkVersion = intent.getIntExtra("versionCode", 0);

        FidoLogger.info(TAG,"retrieveRequestFromPublic fidoSdkVersion:" + fidoSdkVersion);

        String operation = intent.getStringExtra("operation");

        FidoLogger.info(TAG,"retrieveRequestFromPublic operation:" + operation);

        CredentialRequest credentialRequest = new CredentialRequest(intent);

        credentialRequest.setOperation(operation);
        credentialRequest.setSdkVersion(fidoSdkVersion);

        if (TextUtils.isEmpty(operation)) {
            credentialRequest.setSource(RequestSource.PUBLIC);
            credentialRequest.setException(new Fido2Exception(ClientStatus.NOT_SUPPORTED_ERR, "operation parameter not found in RequestIntent"));
            return credentialRequest;
        }

        String requestMessage = intent.getStringExtra("message");

        FidoLogger.info(TAG,"message:" + requestMessage);

        // reg, delete, sign and query build a new request from the JSON message. platform_support
        // and reset read no message and only attach a fresh options object to the placeholder.
        // Anything else records NOT_SUPPORTED_ERR.
        switch (operation)
        {
            case "reg":
                credentialRequest = CreateRequest.fromRegistrationJson(intent, requestMessage);
                break;
            case "delete":
                credentialRequest = DeleteRequest.fromDeleteJson(intent, requestMessage);
                break;
            case "sign":
                credentialRequest = GetCredentialRequest.createFromJson(intent, requestMessage);
                break;
            case "platform_support":
                credentialRequest.setOptions(new PlatformSupportOptions());
                break;
            case "query":
                credentialRequest = QueryCredentialRequest.createQueryFromJson(intent, requestMessage);
                break;
            case "reset":
                credentialRequest.setOptions(new ResetOptions());
                break;
            default:
                credentialRequest.setException(new Fido2Exception(ClientStatus.NOT_SUPPORTED_ERR, "operation parameter("
                        + operation + ") not matched in RequestIntent"));
                break;
        }

        // Applied after the switch so that the version, operation, source, Messenger, origin and
        // mode are all set on whichever object the switch produced.
        credentialRequest.setSdkVersion(fidoSdkVersion);
        credentialRequest.setOperation(operation);
        credentialRequest.setSource(RequestSource.PUBLIC);
        credentialRequest.setMessenger(messenger);
        credentialRequest.setOrigin(callerPackageName);
        credentialRequest.setMode(type);

        return credentialRequest;
    }

    public static void copyRequestId(Intent original, Intent result)
    {
        // A missing requestid extra is copied to the result as 0.
        result.putExtra("requestid", original.getIntExtra("requestid", 0));
    }

    private static final String TAG = "Fido2IntentHandler";

    /**
     * These four actions are the only ones getOperation and getRequestSource recognise. The two
     * create actions mean reg and the two get actions mean sign.
     */
    private static final String ACTION_CREATE_PASSKEY = "com.garletra.fido2.credential.action.CREATE_PASSKEY";

    private static final String ACTION_CREATE_REMOTE_PASSKEY = "com.garletra.fido2.credential.action.CREATE_REMOTE_PASSKEY";

    private static final String ACTION_GET_PASSKEY = "com.garletra.fido2.credential.action.GET_PASSKEY";

    private static final String ACTION_GET_REMOTE_PASSKEY = "com.garletra.fido2.credential.action.GET_REMOTE_PASSKEY";

    /**
     * Compared by isCheckSupportRequest with the relying party id of creation options.
     */
    private static final String CHECK_RP_ID = "com.fido2.checksupport";
}
