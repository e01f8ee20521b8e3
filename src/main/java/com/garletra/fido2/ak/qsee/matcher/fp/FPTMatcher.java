/*
 * Turns an authenticator make-credential or get-assertion command into a fingerprint prompt, and
 * blocks the calling thread until the prompt reports an outcome. register and authenticate strip
 * the command byte and CBOR-decode the rest to get the client data hash. They may also read a
 * base64 CBOR "GMCert" extension through getCertTrans for a title and transaction text, and then
 * call showUI. showUI starts FPTActivity with a Messenger that wraps a CallbackHandler on the main
 * looper, then waits in lock. The handler maps the reported code into the static mResult and
 * userId and calls unlock, so every instance shares the last reported outcome.
 */
package com.garletra.fido2.ak.qsee.matcher.fp;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;

import co.nstant.in.cbor.CborDecoder;
import co.nstant.in.cbor.CborException;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.UnicodeString;

import com.garletra.fido2.ak.qsee.AuthenticatorConstants;
import com.garletra.fido2.ak.qsee.matcher.IMatcher;
import com.garletra.fido2.ak.qsee.matcher.IMatcherResult;
import com.garletra.fido2.ak.qsee.utils.TlvHelper;
import com.garletra.fido2.client.logical.AkException;
import com.garletra.fido2.param.authenticator.AuthenticatorGetAssertionRequest;
import com.garletra.fido2.param.authenticator.AuthenticatorMakeCredentialRequest;
import com.garletra.fido2.param.client.PublicKeyCredentialCreationOptions;
import com.garletra.fido2.param.client.PublicKeyCredentialRequestOptions;
import app.util.FidoLogger;
import app.util.ByteUtils;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class FPTMatcher implements IMatcher {
	static final String TAG = FPTMatcher.class.getSimpleName();
	
	private final Context mContext;
	private final FPTHelper fptHelper;

	/**
	 * Static and written from the main-thread handler; showUI reads it after lock returns, so it
	 * holds whatever the most recent callback stored.
	 */
	private static RESULT mResult;
	private static String userId = null;
	
	private final Object lockObject = new Object();
	/**
	 * Wait condition guarded by lockObject: showUI clears it before starting the activity and
	 * unlock sets it, so a callback that arrives before lock begins waiting is not lost.
	 */
	private boolean mDone = false;
	
	public FPTMatcher(Context context) {
		FidoLogger.debug("context", "application ECCMatcher context:"+context.toString());
		mContext = context;
		FidoLogger.debug("context", "application ECCMatcher mContext:"+context.toString());
		fptHelper = new FPTHelper(mContext);
		// The default result is set here and again by showUI before each request, so a callback
		// with an unknown code returns that default.
		mResult = RESULT.ERRORAUTH;
		userId = null;
	}
	
	/**
	 * Holds what getCertTrans extracts; isTransaction stays false and the strings stay null unless
	 * the extension supplies them.
	 */
	private static class CertTrans {
		protected boolean isTransaction = false;
		protected String transactionText;
		protected String rpAlias;
	}
	
	/**
	 * Only the rpAlias from a GMCert extension is used here; its transaction fields are dropped,
	 * and showUI is always called with isTransaction false and no text. A CBOR failure in the
	 * command or the extension surfaces as AkException with code 16.
	 */
	@Override
	public RESULT register(final Context context, final PublicKeyCredentialCreationOptions options, byte[] tmRequest) throws AkException {
		FidoLogger.debug(TAG, "register start");
		
		AuthenticatorMakeCredentialRequest request = new AuthenticatorMakeCredentialRequest();
		try {
			// skip the leading command byte
			byte[] originRequest = new byte[tmRequest.length-1];
			System.arraycopy(tmRequest, 1, originRequest, 0, originRequest.length);
			
			request.decode(originRequest);
		} catch (CborException e) {
			FidoLogger.errorWithCause(TAG, "decode request error", e);
			throw new AkException((short) 16);
		}
		
		
		String rpAlias = null;
		Map<String, Object> extensions = options.getExtensions();
		if (extensions != null && extensions.containsKey("GMCert")) {
			String certExtensionStr = (String)extensions.get("GMCert");
			byte[] certExtension = ByteUtils.base64Decode(certExtensionStr);
			
			// A malformed extension throws from getCertTrans, which aborts before any UI is shown.
			CertTrans certTrans = getCertTrans(certExtension);
			rpAlias = certTrans.rpAlias;
		}
		
    	return showUI(options.getRp().id, request.clientDataHash, false, null, rpAlias);
    }

    /**
     * Delegates to FPTHelper.stopListening; this method does not itself call unlock, so a thread
     * blocked in lock is released only by a callback message.
     */
    @Override
    public void cancel() {
		fptHelper.stopListening();
	}

    /**
     * Returns ERRORAUTH without showing UI when nothing is enrolled. Extensions are parsed before
     * the command is decoded, so a malformed GMCert fails before a malformed command would.
     */
    @Override
	public RESULT authenticate(final Context context,
                               final PublicKeyCredentialRequestOptions options, final byte[] tmRequest) throws AkException {
		FidoLogger.debug(TAG, "authenticate start");

		if (!fptHelper.hasEnrolledFingerprints()) {
			FidoLogger.debug(TAG, "No Enrolled Fingerprints");
			return RESULT.ERRORAUTH; // ERROR
		}

    	boolean isTransaction = false;
    	String transactionText = null;
    	String rpAlias = null;
    	Map<String, Object> extensions = options.getExtensions();
    	if (extensions != null) {
    		if (extensions.containsKey("GMCert")) {
    			String certExtensionStr = (String)extensions.get("GMCert");
    			byte[] certExtension = ByteUtils.base64Decode(certExtensionStr);
    			
    			CertTrans certTrans = getCertTrans(certExtension);
    			isTransaction = certTrans.isTransaction;
    			transactionText = certTrans.transactionText;
    			rpAlias = certTrans.rpAlias;
    		}
    		// Checked after GMCert, so when both are present this text replaces the certificate's
    		// text and the prompt is always marked as a transaction.
    		if (extensions.containsKey("txAuthSimple")) {
    			isTransaction = true;
    			transactionText = (String)extensions.get("txAuthSimple");
    		}
    	}
    	
    	
    	AuthenticatorGetAssertionRequest request = new AuthenticatorGetAssertionRequest();
		try {
			// skip the leading command byte
			byte[] originRequest = new byte[tmRequest.length-1];
			System.arraycopy(tmRequest, 1, originRequest, 0, originRequest.length);
			
			request.decode(originRequest);
		} catch (CborException e) {
			FidoLogger.errorWithCause(TAG, "decode request error", e);
			throw new AkException((short) 16);
		}
        return showUI(options.getRpId(), request.clientDataHash, isTransaction, transactionText, rpAlias);
	}

	/**
	 * Reports hardware presence only; enrollment is checked separately in authenticate.
	 */
	@Override
	public boolean isSupport(Context context) {
		return fptHelper.isHardwareDetected();
	}
	
	/**
	 * Keeps only a weak reference to the matcher, so the Messenger handed to the activity does not
	 * keep the matcher alive; if it was collected, the result is still stored but no waiter is
	 * released.
	 */
	private static class CallbackHandler extends Handler {
		private WeakReference<FPTMatcher> wake = null;
		
		public CallbackHandler(Looper loop) {
			super(loop);
		}
		public void setMatcher(FPTMatcher fptMatcher) {
			wake = new WeakReference<>(fptMatcher);
			if ( wake.get() != null)
				FidoLogger.error(TAG, "init wake is:" + wake.get());
			else {
				FidoLogger.error(TAG, "init wake is null");
			}
		}
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			FidoLogger.debug(TAG, "handleMessage");
			IMatcherResult result = (IMatcherResult) msg.obj;
			// Codes 0 to 5 map onto RESULT values, so result 2 gives MISMATCH; any other code
			// leaves mResult at the ERRORAUTH that showUI set before starting the activity.
			switch (result.result) {
			case 0:
				mResult = RESULT.SUCCESS;
				break;
			case 1:
				mResult = RESULT.CANCEL;
				break;
			case 2:
				mResult = RESULT.MISMATCH;
				break;
			case 3:
				mResult = RESULT.TOOMANYATTEMPTS;
				break;
			case 4:
				mResult = RESULT.TIMEOUT;
				break;
			case 5:
				mResult = RESULT.ERRORAUTH;
				break;
			default:
				break;
			}

			// Overwritten on every callback, whatever the result code.
			userId = result.userId;
			if (wake != null && wake.get() != null) {
				FPTMatcher fptMatcher = wake.get();
				fptMatcher.unlock();
			} else {
				FidoLogger.error(TAG, "wake is null");
			}

		}
	}
	
	/**
	 * Blocks until a callback arrives, and that callback is delivered on the main looper, so the
	 * caller must be on another thread for the message to be handled.
	 */
	public RESULT showUI(final String rpId, final byte[] finalChallenge, final boolean isTransaction, final String transactionText, final String title) {
		FidoLogger.debug(TAG, "showUI");
		
		FidoLogger.debug("context", "application showUI:"+mContext.toString());
		FidoLogger.debug(TAG, "finalChallenge:"+ByteUtils.toHex(finalChallenge));
    	
		Intent intent = new Intent(mContext, FPTActivity.class);

		intent.putExtra("rpId", rpId);
		intent.putExtra("finalChallenge", finalChallenge);
		intent.putExtra("isTransaction", isTransaction);
		intent.putExtra("transactionText", transactionText);
		intent.putExtra("title", title);
		
		// A fresh handler and Messenger per call tie each prompt's reply to the matcher that
		// started it.
		CallbackHandler handler = new CallbackHandler(Looper.getMainLooper());
		handler.setMatcher(this);
		Messenger mService = new Messenger(handler);
		intent.putExtra("callback", mService);
		
		// Resetting under the lock before startActivity keeps a leftover mDone from the previous
		// request from letting lock return at once.
		synchronized (lockObject) {
			mDone = false;
			mResult = RESULT.ERRORAUTH;
		}
		mContext.startActivity(intent);
		FidoLogger.debug(TAG, "showUI prepare lock");
		// block until the activity reports back through the callback handler
		lock();
		FidoLogger.debug(TAG, "showUI prepare going");

    	// Read after lock returns; the handler stored it before calling unlock.
    	return mResult;
	}
	
	/**
	 * Loops on mDone so that spurious wakeups keep waiting. If interrupted, it prints the stack
	 * trace and returns even when mDone is still false, and showUI then returns the current
	 * mResult.
	 */
	public void lock() {
		FidoLogger.debug(TAG, "lock lockObject:" + lockObject);
		synchronized (lockObject) {
			try {
				while (!mDone) {
					lockObject.wait();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Sets the flag before notifying, so the waiter's loop condition is already true when it
	 * wakes.
	 */
	public synchronized void unlock() {
		FidoLogger.debug(TAG, "unlock lockObject:" + lockObject);
		synchronized (lockObject) {
			mDone = true;
			lockObject.notify();
		}
	}
	
	/**
	 * Expects exactly one CBOR map. The string keys p7SourceData and rpAliasName are read, and
	 * other keys are skipped. Without p7SourceData, only the alias is returned.
	 */
	private CertTrans getCertTrans(byte[] certExtension) throws AkException {
		FidoLogger.debug(TAG, "getCertTrans");
		CertTrans certTrans = new CertTrans();

		String p7SourceDataStr = null;
		List<DataItem> list;
		try {
			list = CborDecoder.decode(certExtension);
		} catch (CborException e) {
			FidoLogger.errorWithCause(TAG, "certExtension not cbor", e);
			throw new AkException((short) 16);
		}
		
		if (list.size() != 1 || !(list.get(0) instanceof co.nstant.in.cbor.model.Map)) {
			FidoLogger.error(TAG, "certExtension cbor not fit request");
			throw new AkException((short) 16);
		}
		
		co.nstant.in.cbor.model.Map map = (co.nstant.in.cbor.model.Map)list.get(0);
		Collection<DataItem> keySet = map.getKeys();
		for (DataItem key : keySet) {
			if (key instanceof UnicodeString) {
				if (((UnicodeString)key).getString().equals("p7SourceData")) {
					UnicodeString value = (UnicodeString)map.get(key);
					p7SourceDataStr = value.getString();
				}
				
				if (((UnicodeString)key).getString().equals("rpAliasName")) {
				
					UnicodeString value = (UnicodeString)map.get(key);
					certTrans.rpAlias = value.getString();
				}
				
			}
		}
		
		if (TextUtils.isEmpty(p7SourceDataStr)) { 
			FidoLogger.info(TAG, "certExtension p7 empty , don't need trans");
			return certTrans;
		}
		
		// little-endian TLV structure: outer tag 0x8A01 wrapping the transaction fields
		byte[] p7SourceData = ByteUtils.base64Decode(p7SourceDataStr);
		ByteBuffer buffer  = ByteBuffer.wrap(p7SourceData);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		// The outer tag and length are read first; if the tag is not the transaction tag, the rest
		// is left unparsed and the defaults are returned.
		TlvHelper.TagLength tagLength = TlvHelper.readTagAndLength(buffer);
		if (tagLength.Tag() == AuthenticatorConstants.TAG_CERT_AUTH_TRANSACTION) {
			// Each pass consumes one inner TLV, advancing by its value length, until no bytes
			// remain.
			while (buffer.hasRemaining()) {
				TlvHelper.TagLength tmp = TlvHelper.readTagAndLength(buffer);
				switch(tmp.Tag()) {
				// Read only to advance past it; the value is not kept.
				case AuthenticatorConstants.TAG_CERT_AUTH_TRADE_BASE:
					checkAvailable(buffer, tmp.Length());
					byte[] tradeBase = new byte[tmp.Length()];
					buffer.get(tradeBase);
					break;
				case AuthenticatorConstants.TAG_CERT_AUTH_TRADE_ISHOW:
					short isTmanyTransaction = 0;
					// Always reads two bytes, whatever the declared length. Little-endian bytes 01
					// 00 give 1 and mark a transaction, while 00 01 give 256 and do not.
					checkAvailable(buffer, 2);
					isTmanyTransaction = buffer.getShort();
					certTrans.isTransaction = isTmanyTransaction == 1 ? true : false;
					break;
				case AuthenticatorConstants.TAG_CERT_AUTH_TRADE_SHOWDATA:
					checkAvailable(buffer, tmp.Length());
					byte[] transactionTextBytes = new byte[tmp.Length()];
					buffer.get(transactionTextBytes);
					// Decoded with the platform default charset.
					certTrans.transactionText = new String(transactionTextBytes);
					break;
				default:
					// Unknown tags are skipped by their declared length after the same bounds
					// check.
					checkAvailable(buffer, tmp.Length());
					buffer.position(buffer.position() + tmp.Length());
					break;
				}
			}
		}
		
		return certTrans;
	}

	/**
	 * Guards every read in the TLV loop. With 4 bytes remaining, a length of 5 or -1 throws
	 * AkException, while 4 is accepted.
	 */
	private static void checkAvailable(ByteBuffer buffer, int length) throws AkException {
		if (length < 0 || length > buffer.remaining()) {
			FidoLogger.error(TAG, "certExtension p7 length out of range");
			throw new AkException((short) 16);
		}
	}
}
