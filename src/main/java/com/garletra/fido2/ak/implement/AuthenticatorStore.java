/*
 * Keeps the authenticator's credential registration records in memory and stores them on disk as
 * one encrypted JSON file in app-private storage. The constructor loads the file at once. Each
 * method that changes the records edits mDb.regs and then calls save, which serializes the whole
 * Database, encrypts it through the CipherOperations and overwrites the file. If the file cannot
 * be read or decrypted, eraseDatabase deletes keystore keys for any records in memory and writes
 * an empty database. Lookups filter by rpId, and removal matches rpId plus the user id.
 */
package com.garletra.fido2.ak.implement;

import android.content.Context;

import androidx.annotation.Keep;

import com.garletra.fido2.param.model.PublicKeyCredentialUserEntity;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import auth.model.CipherOperations;

import app.util.ByteUtils;
import app.util.FidoLogger;
import app.util.JsonConverter;

import keystore.CryptoHelper;

public class AuthenticatorStore {

    private static final String TAG = "AuthenticatorStore";
    /**
     * Name of the file inside the app's private files directory; load and save both use it.
     */
    public final String fileName;

    /**
     * load and eraseDatabase replace this object as a whole. After the constructor it is set,
     * because load either assigns the parsed database or falls through to eraseDatabase, which
     * assigns a new empty one.
     */
    public Database mDb;
    public final CipherOperations mCm;
    public final Context mContext;

    public AuthenticatorStore(String fileName, CipherOperations cm, Context context) {
        this.fileName = fileName;
        this.mCm = cm;
        this.mContext = context;
        // Runs before construction returns, so the fields it reads must already be assigned above.
        load();
    }

    /**
     * Appends without looking for an existing credentialId; updateOrAddRegistration is the path
     * that replaces a record with a matching id.
     */
    public void addRegistration(RegistrationRecord r) {
        mDb.regs.add(r);
        save();
    }

    /**
     * Convert byte array to a hexadecimal string
     * @param bytes The input byte array
     * @return Hexadecimal string representation
     */
    public String toHex(byte[] bytes) {
        // A null array becomes an empty string; removeRegistrations checks both ids for null
        // before calling, so that case never decides a match there.
        if (bytes == null) {
            return "";
        }

        StringBuilder buffer = new StringBuilder(bytes.length * 2);

        char hexChars[] = { '0', '1', '2', '3', '4', '5', '6', '7',
                '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

        for (byte b : bytes) {
            // Masking before the shift keeps the index in 0..15 even for negative bytes; for
            // example byte 0xA3 (-93) gives high 10 -> 'A' and low 3 -> '3', appending "A3".
            int highIndex = (b & 0xF0) >> 4;
            int lowIndex = (b & 0x0F);

            buffer.append(hexChars[highIndex]);
            buffer.append(hexChars[lowIndex]);
        }

        return buffer.toString();
    }

    /**
     * Removes all registrations for given RP ID and user.
     *
     * @param rpId RP identifier.
     * @param user user entity.
     */
    public void removeRegistrations(String rpId, PublicKeyCredentialUserEntity user) {

        if (rpId == null || user == null) {
            FidoLogger.warn(TAG, "params is null");
            return;
        }

        FidoLogger.debug(TAG, "getRegistrations: count=" + mDb.regs.size());
        final ArrayList<RegistrationRecord> res = new ArrayList<>();
        for (RegistrationRecord r : mDb.regs) {
            // Locate the registrationRecord that matches rpId and user.id
            if ((r.rpId != null && r.rpId.equals(rpId)) && (r.user != null && r.user.id != null && user.id != null)) {
                // Converting both ids to hex compares them by content, since equal byte arrays
                // give equal strings.
                final String dbUser = toHex(r.user.id);
                final String reqUser = toHex(user.id);

                FidoLogger.debug(TAG, "dbUserId:" + dbUser + " reqUserId:" + reqUser);

                if(reqUser.equals(dbUser)) {
                    res.add(r);
                }
            }
        }

        // Matches are collected first and removed in one call after the loop; save still runs when
        // nothing matched.
        mDb.regs.removeAll(res);
        FidoLogger.debug(TAG, "getRegistrations:" + rpId + ",count=" + res.size());
        save();
    }

    @Keep
    public static class Database {
        /**
         * Iterators of this list work on a snapshot, so adding or removing elements while another
         * loop walks it does not throw ConcurrentModificationException.
         */
        public CopyOnWriteArrayList<RegistrationRecord> regs;

        public Database() {
            regs = new CopyOnWriteArrayList<>();
        }
    }

    @Keep
    public static class RegistrationRecord {
        public String rpId;
        public byte[] credentialId;
        public long timeStamp;
        public HashMap<String, String> exts;
        public int signCount = 0;
        public PublicKeyCredentialUserEntity user;

        public RegistrationRecord() {
            exts = new HashMap<>();
        }

        /**
         * Shallow copy: credentialId, exts and user are shared with source, not duplicated. Returns
         * this so it can be chained after construction.
         */
        public RegistrationRecord clone(RegistrationRecord source) {
            this.rpId = source.rpId;
            this.credentialId = source.credentialId;
            this.timeStamp = source.timeStamp;
            this.exts = source.exts;
            this.user = source.user;
            this.signCount = source.signCount;
            return this;
        }
    }

    // Erase the database
    public void eraseDatabase() {
        FidoLogger.debug(TAG, "eraseDB");
        // Erase all the key material associated with each credentialId
        if (mDb != null) {
            for (RegistrationRecord r : mDb.regs) {
                // The credentialId bytes, read as UTF-8 text, name the key to delete. This loop
                // must run before mDb is replaced, since the old list is the only record of which
                // keys exist. During construction mDb is still null, so no keys are deleted then.
                CryptoHelper.deleteKey(ByteUtils.toUtf8String(r.credentialId));
            }
        }

        mDb = new Database();

        // Writes the empty database so the file on disk matches memory.
        save();

    }

    // Saves the database to disk
    public final void save() {
        FidoLogger.info(TAG, "SaveEncFile");

        FileOutputStream outputStream = null;

        try {
            // The whole database is serialized on every save, and null is passed as the key
            // argument to encrypt.
            final byte[] cred_db = JsonConverter.toJson(mDb).getBytes(StandardCharsets.UTF_8);

            FidoLogger.info(TAG, "size of database: " + cred_db.length);
            final byte[] enc = mCm.encrypt(cred_db, null);

            // MODE_PRIVATE replaces any existing file contents rather than appending.
            outputStream = mContext.openFileOutput(fileName, Context.MODE_PRIVATE);
            outputStream.write(enc);

        } catch (Exception ex) {
            // Failures are only logged: callers are not told, and the in-memory change stays in
            // place.
            FidoLogger.error(TAG, ex.toString());
        } finally {
            try {
                if (null != outputStream) {
                    outputStream.close();
                }
            } catch (IOException ex){
                FidoLogger.errorWithCause(TAG, ex.getMessage(), ex);
            }
        }
    }

    /**
     * Retrieves all registrations for given RP ID.
     *
     * @param rpId RP identifier, optional.
     * @return list of registration records.
     */
    public List<RegistrationRecord> getRegistrations(String rpId) {
        final List<RegistrationRecord> res;
        if (rpId == null) {
            // With no rpId the live list itself is returned, so changes made through it reach the
            // store. With an rpId, shallow copies are returned instead.
            res = mDb.regs;
        } else {
            res = new ArrayList<>();
            for (RegistrationRecord r : mDb.regs) {
                if (r.rpId.equals(rpId)) {
                    res.add(new RegistrationRecord().clone(r));
                }
            }
        }
        FidoLogger.debug(TAG, "getRegistrations:" + rpId + ",count=" + res.size());
        return res;
    }

    // Loads the database from disk
    public final void load() {
        FidoLogger.info(TAG, "load: " + fileName);

        FileInputStream inputStream = null;
        try {
            inputStream = mContext.openFileInput(fileName);

            final BufferedInputStream bis = new BufferedInputStream(inputStream);
            // The byte count reported as available is used as the full file length.
            final int inputStreamAvailable = bis.available();
            final byte[] inputBuffer = new byte[inputStreamAvailable];

            bis.read(inputBuffer, 0, inputStreamAvailable);
            bis.close();

            final byte[] decrypt = mCm.decrypt(inputBuffer, null);
            // A null decrypt result, like any exception below, ends with an erased, empty
            // database.
            if (decrypt == null) {
                eraseDatabase();
                return;
            }
            FidoLogger.debug(TAG, "load :" + new String(decrypt, StandardCharsets.UTF_8));
            mDb = JsonConverter.fromJson(new String(decrypt, StandardCharsets.UTF_8), Database.class);
            FidoLogger.debug(TAG, "load mDb:" + JsonConverter.toJson(mDb));
        } catch (Exception ex) {
            FidoLogger.error(TAG, "ASMDatabase.Load( " + ex.getMessage() + " )");
            eraseDatabase();
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException ex) {
                FidoLogger.errorWithCause(TAG, ex.getMessage(), ex);
            }
        }
    }

    public void updateOrAddRegistration(RegistrationRecord regToSave) {
        boolean found = false;
        for (RegistrationRecord r : mDb.regs) {
            // Records are matched by credentialId content. Each match has its fields overwritten
            // in place through clone, and the new record is appended only when none matched.
            if (Arrays.equals(r.credentialId, regToSave.credentialId)) {
                r.clone(regToSave);
                found = true;
            }
        }
        if (!found) {
            mDb.regs.add(regToSave);
        }
        save();
    }
}
